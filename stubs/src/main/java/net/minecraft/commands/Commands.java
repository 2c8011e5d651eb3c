// Stand-in for Minecraft's Commands: the server's command tree (vanilla /reload plus what mods register) and the builders of its nodes.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The command tree the server builds with each data load: the vanilla commands the stand-in has (/reload), then
     * Forge's RegisterCommandsEvent for the mods' commands.
     */
    public Commands() {
        dispatcher.register(m_82127_("reload").requires(source -> source.m_6761_(2)).executes(context -> {
            CommandSourceStack source = context.getSource();
            MinecraftServer server = source.m_81377_();
            PackRepository packs = server.m_129891_();
            List<String> selected = new ArrayList<>(packs.m_10523_());
            packs.m_10506_();
            packs.m_10514_().stream().filter(id -> !selected.contains(id)).forEach(selected::add);
            source.m_288197_(() -> Component.m_237115_("commands.reload.success"), true);
            server.m_129861_(selected).exceptionally(failure -> {
                LOGGER.warn("Failed to execute reload", failure);
                source.m_81352_(Component.m_237115_("commands.reload.failure"));
                return null;
            });
            return 0;
        }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * performPrefixedCommand: runs the line (a leading '/' dropped) for the source; a line that does not parse, or a
     * command that throws, is reported to the source as the game does.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException failure) {
            source.m_81352_(Component.m_237113_(failure.getMessage()));
        } catch (RuntimeException failure) {
            LOGGER.error("Command exception: /{}", line, failure);
            source.m_81352_(Component.m_237115_("command.failed"));
        }
        return 0;
    }

    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
