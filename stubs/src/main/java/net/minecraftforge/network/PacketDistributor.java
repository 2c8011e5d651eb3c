// Stand-in for Forge's PacketDistributor: which clients a server-sent packet reaches.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((player, receiver) -> receiver.m_20148_().equals(player.m_20148_()));
    /** The entity itself (when a player) and every player in its level: the stand-in's players track whole levels. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((entity, receiver) ->
            receiver.m_20148_().equals(entity.m_20148_()) || receiver.m_9236_() == entity.m_9236_());

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketDistributor.PacketTarget with(Supplier<T> input) {
        return new PacketTarget(receiver -> reaches.test(input.get(), receiver));
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> reaches;

        private PacketTarget(Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        /** Whether the packet goes to the client of this server-side player. */
        public boolean reaches(ServerPlayer receiver) {
            return reaches.test(receiver);
        }
    }
}
