// Stand-in for Minecraft's ServerPlayer: the server's player, with its connection, server and permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    /** connection. */
    public ServerGamePacketListenerImpl f_8906_;
    /** server. */
    public MinecraftServer f_8924_;
    /** Permission level: 2 for an operator (commands), 0 for anyone else (stand-in plumbing for the ops list). */
    public int permissionLevel;

    /** A player of the profile in the level, at its origin; its changed inventory slots go to the client each tick. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        f_36095_.m_150416_((menu, slot, stack) -> {
            Player client = f_8906_.clientPlayer();
            if (client != null) {
                client.m_150109_().m_6836_(slot, stack);
            }
        });
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36095_.m_38946_();
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** sendSystemMessage: sent to the client's chat. */
    @Override
    public void m_213846_(Component message) {
        f_8906_.sendSystemMessage(message, false);
    }

    /** displayClientMessage: sent to the client's chat or action bar. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.sendSystemMessage(message, actionBar);
    }

    /** drop: the thrown item enters the level. */
    @Override
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        ItemEntity entity = super.m_36176_(stack, includeThrowerName);
        if (entity != null) {
            m_9236_().m_7967_(entity);
        }
        return entity;
    }
}
