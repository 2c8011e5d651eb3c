// Stand-in for Minecraft's CommandSourceStack: a player running a command, with its permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The source of a command a player runs, with the player's permission level (0 for a plain player, 2+ for ops). */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player, permissionLevel);
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        player.m_213846_(message);
    }

    /** sendSuccess(supplier, broadcastToOps): here only this source is told. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        player.m_213846_(message.get());
    }

    /** getEntity: the player. */
    public Entity m_81373_() {
        return player;
    }

    /** getPlayerOrException: the player (every stand-in source has one). */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        return player;
    }

    /** hasPermission(level). */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return player.f_8924_;
    }
}
