// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; what it sends reaches the one-process client (its HUD, for titles) at once.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ServerGamePacketListenerImpl {
    /** player. */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** send: the client handles the packet; what it shows or plays is delivered as received by the player. */
    public void m_9829_(Packet<?> packet) {
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            sendSystemMessage(actionBar.getText(), true);
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            deliver(new Player.Received("title", title.getText().getString()));
            if (clientPlayer() != null) {
                Minecraft.m_91087_().f_91065_.m_168711_(title.getText());
            }
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            deliver(new Player.Received("subtitle", subtitle.getText().getString()));
            if (clientPlayer() != null) {
                Minecraft.m_91087_().f_91065_.m_168713_(subtitle.getText());
            }
        } else if (packet instanceof ClientboundSetTitlesAnimationPacket times) {
            deliver(new Player.Received("title_times",
                    times.getFadeIn() + " " + times.getStay() + " " + times.getFadeOut()));
            if (clientPlayer() != null) {
                Minecraft.m_91087_().f_91065_.m_168684_(times.getFadeIn(), times.getStay(), times.getFadeOut());
            }
        } else if (packet instanceof ClientboundSoundPacket sound) {
            deliver(Player.Received.sound(sound.getSound().m_203334_(), sound.getSource(), sound.getX(), sound.getY(),
                    sound.getZ(), sound.getVolume(), sound.getPitch()));
        } else {
            throw new IllegalArgumentException("The stand-in's client cannot handle " + packet.getClass().getName());
        }
    }

    /**
     * Stand-in plumbing for the game's system chat packet: the message goes to the client's chat, or its action bar
     * when overlay is set.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        Player client = clientPlayer();
        if (client != null) {
            client.m_5661_(message, overlay);
        }
    }

    /** Stand-in plumbing: records what reached this player's client on the client's own player (when it plays this one). */
    public void deliver(Player.Received received) {
        Player client = clientPlayer();
        if (client != null) {
            client.received.add(received);
        }
    }

    /** Stand-in plumbing: the client's local player when it has this connection's player's UUID, else null. */
    public Player clientPlayer() {
        Player local = Minecraft.m_91087_().f_91074_;
        return local != null && local != f_9743_ && local.m_20148_().equals(f_9743_.m_20148_()) ? local : null;
    }
}
