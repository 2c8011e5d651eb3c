// Stand-in for Minecraft's LocalPlayer: the client's own player, whose messages go to the HUD and whose permission level the server sets.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** connection */
    public final ClientPacketListener f_108617_;
    private final Minecraft minecraft;
    private int permissionLevel;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.minecraft = minecraft;
        this.f_108617_ = connection;
    }

    /** setPermissionLevel: the operator level the server sent. */
    public void m_108648_(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** hasPermissions */
    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** displayClientMessage: the action bar or the chat (and the player's received list). */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        if (actionBar) {
            minecraft.f_91065_.m_93063_(message, false);
        } else {
            minecraft.f_91065_.m_93076_().m_93785_(message);
        }
    }

    /** sendSystemMessage: the chat (and the player's received list). */
    @Override
    public void m_213846_(Component message) {
        super.m_213846_(message);
        minecraft.f_91065_.m_93076_().m_93785_(message);
    }
}
