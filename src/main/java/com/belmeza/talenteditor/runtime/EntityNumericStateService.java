/*
 * Reads and writes named numeric values on a living entity, keyed by `ResourceLocation`. For a
 * `ServerPlayer` both operations defer to `PlayerTalents`; other entities keep their values in a
 * tag named by `ROOT` inside their persistent data.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.player.PlayerTalents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EntityNumericStateService {
    private static final String ROOT = "talent_editor:numeric_states";

    private EntityNumericStateService() {
    }

    public static double get(LivingEntity entity, ResourceLocation id) {
        if (entity instanceof ServerPlayer player) {
            return PlayerTalents.numericState(player, id);
        }
        // A stored value that is NaN or infinite is reported as `0.0`.
        CompoundTag values = entity.getPersistentData().m_128469_(ROOT);
        double value = values.m_128459_(id.toString());
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Returns the value that takes effect. A finite value is clamped to ±1e12, so 5e12 becomes
     * 1e12, while NaN or infinity becomes `0.0`.
     */
    public static double set(LivingEntity entity, ResourceLocation id, double value) {
        if (entity instanceof ServerPlayer player) {
            return PlayerTalents.setNumericState(player, id, value);
        }
        double bounded = Double.isFinite(value) ? Math.max(-1.0e12, Math.min(1.0e12, value)) : 0.0;
        CompoundTag persistent = entity.getPersistentData();
        CompoundTag values = persistent.m_128469_(ROOT);
        // For an id not yet present, when 4096 or more entries already exist, nothing is written
        // and the current value from `get` is returned instead.
        if (!values.m_128441_(id.toString()) && values.m_128431_().size() >= 4096) {
            return get(entity, id);
        }
        // Magnitudes below 1e-12 take the `m_128473_` branch rather than being written with
        // `m_128347_`.
        if (Math.abs(bounded) < 1.0e-12) {
            values.m_128473_(id.toString());
        } else {
            values.m_128347_(id.toString(), bounded);
        }
        if (values.m_128456_()) {
            persistent.m_128473_(ROOT);
        } else {
            persistent.m_128365_(ROOT, values);
        }
        return bounded;
    }
}
