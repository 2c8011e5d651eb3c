// Stand-in for Minecraft's EntityArgument in its player forms: reads @s, @p, @a or a player name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player(): exactly one player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    /** players(): one or more players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false);
    }

    /** getPlayer. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    /** getPlayers: fails when none is found. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    /** @s, @p or @a (only players; @a not where one player is wanted), or a player name of 1 to 16 characters. */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readUnquotedString();
            // A UUID, which Minecraft also accepts here, is longer than 16 characters and fails
            // this check.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
            }
            return new EntitySelector(' ', name);
        }
        reader.skip();
        char type = reader.canRead() ? reader.read() : ' ';
        // @e and @r fail here as unknown types; Minecraft takes @r as a player selector and
        // rejects @e only for including non-players.
        if (type != 's' && type != 'p' && type != 'a') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type '@" + type + "'", reader.getString(), start);
        }
        // Options in brackets always fail here; Minecraft parses them.
        if (reader.canRead() && reader.peek() == '[') {
            throw new CommandSyntaxException("Selector options are not supported here", reader.getString(), reader.getCursor());
        }
        if (single && type == 'a') {
            reader.setCursor(0);
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one",
                    reader.getString(), 0);
        }
        return new EntitySelector(type, null);
    }
}
