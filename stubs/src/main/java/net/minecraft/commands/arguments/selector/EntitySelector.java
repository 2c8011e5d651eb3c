// Stand-in for Minecraft's EntitySelector: a parsed @s, @p, @a or player name that finds the matching online players.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final char type;
    private final String playerName;

    /** A selector of the given type ('s', 'p' or 'a'), or of a player name when playerName is not null. */
    public EntitySelector(char type, String playerName) {
        this.type = type;
        this.playerName = playerName;
    }

    /** findSinglePlayer. */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) {
            throw new CommandSyntaxException("No player was found");
        }
        return players.get(0);
    }

    /** findPlayers: the online players matched; @p is the one nearest the source. */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        if (playerName == null && !source.m_6761_(2)) {
            throw new CommandSyntaxException("Selector not allowed");
        }
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        if (playerName != null) {
            return online.stream().filter(player -> player.m_36316_().getName().equalsIgnoreCase(playerName)).limit(1).toList();
        }
        Entity origin = source.m_81373_();
        return switch (type) {
            case 's' -> origin instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p' -> online.stream()
                    .min(Comparator.comparingDouble(player -> player.m_20280_(origin)))
                    .stream().toList();
            default -> List.copyOf(online);
        };
    }
}
