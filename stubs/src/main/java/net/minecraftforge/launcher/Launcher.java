// Stand-in's launcher: starts a Game and plays it from standard input, one thing the player does per line, printing what the player sees after each.
package net.minecraftforge.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    /** Arguments: [gameDir] [--no-op]; the game folder defaults to run, the player is an operator unless --no-op. */
    public static void main(String[] args) throws IOException {
        String gameDir = "run";
        boolean operator = true;
        for (String arg : args) {
            if (arg.equals("--no-op")) {
                operator = false;
            } else {
                gameDir = arg;
            }
        }
        Game game = Game.start(Path.of(gameDir), operator);
        System.out.println(game.seen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                System.out.println(play(game, line));
            } catch (RuntimeException failure) {
                System.out.println("error: " + failure.getMessage());
            }
            System.out.flush();
        }
        System.out.println(game.quit());
    }

    /** One line: /command, tick [n], key, click, type, scroll, hurt, attack, interact, use, xp, walk, give, equip, loot, creative, tooltip, respawn. */
    private static String play(Game game, String line) {
        if (line.startsWith("/")) {
            return game.command(line);
        }
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        return switch (words[0]) {
            case "tick" -> game.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "key" -> game.key(words[1]);
            case "click" -> words.length > 2
                    ? game.click(Integer.parseInt(words[1]), Integer.parseInt(words[2]))
                    : game.click(Integer.parseInt(words[1]));
            case "type" -> game.type(Integer.parseInt(words[1]), rest);
            case "scroll" -> game.scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Double.parseDouble(words[3]));
            case "hurt" -> game.hurt(Float.parseFloat(words[1]));
            case "attack" -> game.attack(words[1], words.length > 2 ? Float.valueOf(words[2]) : null);
            case "interact" -> game.interact(words[1]);
            case "use" -> game.use();
            case "xp" -> game.xp(Integer.parseInt(words[1]));
            case "walk" -> game.walk(Double.parseDouble(words[1]));
            case "give" -> game.give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "equip" -> game.equip(words[1]);
            case "loot" -> game.loot(words[1]);
            case "creative" -> game.creative();
            case "tooltip" -> game.tooltip();
            case "respawn" -> game.respawn();
            default -> throw new IllegalArgumentException("Unknown action " + words[0]);
        };
    }
}
