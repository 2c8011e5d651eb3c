// Stand-in for Minecraft's CommandSourceStack: a player or the server console running a command, with its permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);
    /** The console's level, as the game's server source. */
    private static final int CONSOLE_PERMISSION_LEVEL = 4;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The source of a command a player runs, with the player's permission level (0 for a plain player, 2+ for ops). */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player.f_8924_, player, permissionLevel);
    }

    /** The source of a command the server console runs (level 4, no entity). */
    public static CommandSourceStack forConsole(MinecraftServer server) {
        return new CommandSourceStack(server, null, CONSOLE_PERMISSION_LEVEL);
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        deliver(message);
    }

    /** sendSuccess(supplier, broadcastToOps): here only this source is told. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        deliver(message.get());
    }

    /** getEntity: the player, or null for the console. */
    public Entity m_81373_() {
        return player;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** hasPermission(level). */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** Every message sent to this source so far, oldest first (stand-in plumbing). */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    private void deliver(Component message) {
        messages.add(message);
        if (player != null) {
            player.m_213846_(message);
        } else {
            LOGGER.info(message.getString());
        }
    }
}
