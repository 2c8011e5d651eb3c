// Stand-in for Minecraft's ServerPlayer: the server's player, with its connection, server and permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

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

    /**
     * restoreFrom: what a respawned player keeps of the old one - its inventory, health and experience when
     * keepEverything (back from the End), nothing the stand-in holds after a death - then Forge's PlayerEvent.Clone.
     */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        if (keepEverything) {
            m_150109_().m_36035_(that.m_150109_().m_36026_(new ListTag()));
            m_21153_(that.m_21223_());
            f_36078_ = that.f_36078_;
            f_36079_ = that.f_36079_;
            f_36080_ = that.f_36080_;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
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
