/*
 * Applies attribute modifiers that expire after a number of ticks, and removes them again from a
 * per-server tick. apply installs a modifier under an id derived from owner, talent and key, and
 * records a lease with its expiry. tick walks the static lease map and drops every lease whose
 * entity has been collected, fails m_6084_ or has reached its expiry, first removing the modifier
 * when the entity is still reachable. The lease holds the entity weakly, so it doesn't keep the
 * entity in memory.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.domain.AttributeOperation;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class TimedAttributeModifierService {
    /**
     * Keyed by entity id, attribute and modifier id, so reapplying the same modifier to the same
     * entity replaces its lease and moves the expiry.
     */
    private static final Map<LeaseKey, Lease> LEASES = new HashMap<>();

    private TimedAttributeModifierService() {
    }

    public static boolean apply(LivingEntity target, ResourceLocation attributeId, double amount,
                                AttributeOperation operation, String modifierKey, UUID owner,
                                ResourceLocation talentId, int durationTicks) {
        // NaN and infinite amounts, unknown attributes and entities without the attribute all
        // return false and record no lease.
        if (!Double.isFinite(amount)) return false;
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
        AttributeInstance instance = attribute == null ? null : target.m_21051_(attribute);
        if (instance == null) return false;
        // Deterministic id per owner, talent and key, so reapplying replaces the previous modifier.
        String discriminator = "talent_editor|timed|" + owner + "|" + talentId + "|" + modifierKey;
        UUID runtimeId = UUID.nameUUIDFromBytes(discriminator.getBytes(StandardCharsets.UTF_8));
        instance.m_22120_(runtimeId);
        instance.m_22118_(new AttributeModifier(runtimeId,
                "talent_editor:timed/" + modifierKey, amount, operation(operation)));
        // For example, applied when the target's level reports 1000 with durationTicks 100, the
        // lease expires at 1100. It is removed by the first tick whose now is 1100 or more.
        long expiresAt = target.m_9236_().m_46467_() + durationTicks;
        LEASES.put(new LeaseKey(target.m_20148_(), attributeId, runtimeId),
                new Lease(new WeakReference<>(target), expiresAt));
        return true;
    }

    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<LeaseKey, Lease>> iterator = LEASES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LeaseKey, Lease> entry = iterator.next();
            Lease lease = entry.getValue();
            LivingEntity target = lease.target().get();
            if (target != null && target.m_6084_() && now < lease.expiresAt()) continue;
            // A cleared weak reference leaves no instance to touch, so only the lease is dropped.
            if (target != null) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(entry.getKey().attribute());
                AttributeInstance instance = attribute == null ? null : target.m_21051_(attribute);
                if (instance != null) instance.m_22120_(entry.getKey().modifier());
            }
            iterator.remove();
        }
    }

    private static AttributeModifier.Operation operation(AttributeOperation operation) {
        return switch (operation) {
            case ADDITION -> AttributeModifier.Operation.ADDITION;
            case MULTIPLY_BASE -> AttributeModifier.Operation.MULTIPLY_BASE;
            case MULTIPLY_TOTAL -> AttributeModifier.Operation.MULTIPLY_TOTAL;
        };
    }

    private record LeaseKey(UUID entity, ResourceLocation attribute, UUID modifier) {
    }

    private record Lease(WeakReference<LivingEntity> target, long expiresAt) {
    }
}
