package com.belmeza.talenteditor.player;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Exposes one PlayerTalentData as a Forge capability and saves and loads it as a CompoundTag. The
 * data instance lives as long as the provider. Only its LazyOptional wrapper is invalidated, and
 * the wrapper is rebuilt on the next request, so the same data becomes reachable again after
 * invalidation.
 */
public final class PlayerTalentProvider implements ICapabilitySerializable<CompoundTag> {
    /**
     * Serialization always reads and writes this instance directly, whether or not the wrapper is
     * currently invalidated.
     */
    private final PlayerTalentData data = new PlayerTalentData();
    private LazyOptional<PlayerTalentData> optional = LazyOptional.of(() -> data);
    private boolean invalidated;

    @Override
    public synchronized <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        // Requests for any other capability get an empty optional.
        if (capability != TalentCapabilities.PLAYER_TALENTS) {
            return LazyOptional.empty();
        }
        return talentData().cast();
    }

    synchronized LazyOptional<PlayerTalentData> talentData() {
        // After invalidate, the next call builds a fresh optional over the same data and clears
        // the flag, so the old optional stays dead while new callers get working access.
        if (invalidated) {
            optional = LazyOptional.of(() -> data);
            invalidated = false;
        }
        return optional;
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        data.deserializeNBT(nbt);
    }

    public synchronized void invalidate() {
        // A second invalidate before the next rebuild does nothing, so the current optional is
        // invalidated only once.
        if (invalidated) {
            return;
        }
        optional.invalidate();
        invalidated = true;
    }
}
