// Stand-in for Minecraft's TranslatableContents: a key with arguments, translated from the classpath's en_us.json files.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Translates through a table of its own, not the game's current Language: a few fixed English
 * strings plus every assets/<ns>/lang/en_us.json the class loader finds, read once and never
 * reloaded.
 */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** getKey. */
    public String m_237508_() {
        return key;
    }

    /** getArgs. */
    public Object[] m_237523_() {
        return args;
    }

    /** The translated template with %s / %n$s / %% filled in; the bare template when it does not fit the arguments. */
    @Override
    public String text() {
        String template = language().getOrDefault(key, key);
        try {
            return format(template);
        } catch (IllegalArgumentException badFormat) {
            return template;
        }
    }

    private String format(String template) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            out.append(plainPart(template.substring(end, matcher.start())));
            String type = matcher.group(2);
            if ("%".equals(type) && "%%".equals(matcher.group())) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                out.append(argument(index));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
            }
            end = matcher.end();
        }
        return out.append(plainPart(template.substring(end))).toString();
    }

    private static String plainPart(String part) {
        if (part.indexOf('%') != -1) {
            throw new IllegalArgumentException("Stray % in " + part);
        }
        return part;
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("No argument " + index);
        }
        Object arg = args[index];
        // The game inserts a Component argument with its own style kept; here only its plain text
        // goes into the result.
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            entries.put("gui.back", "Back");
            entries.put("gui.cancel", "Cancel");
            entries.put("gui.done", "Done");
            entries.put("gui.proceed", "Proceed");
            entries.put("options.on", "ON");
            entries.put("options.off", "OFF");
            entries.put("commands.reload.success", "Reloading!");
            entries.put("commands.reload.failure", "Reload failed; keeping old data");
            entries.put("command.failed", "An unexpected error occurred trying to execute that command");
            try {
                ClassLoader loader = TranslatableContents.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    loadLanguageFiles(roots.nextElement(), entries);
                }
            } catch (IOException | URISyntaxException failure) {
                throw new IllegalStateException("Cannot read language files", failure);
            }
            language = entries;
        }
        return language;
    }

    // An "assets" root is a directory or a jar; every assets/<ns>/lang/en_us.json under it is read.
    private static void loadLanguageFiles(URL root, Map<String, String> entries) throws IOException, URISyntaxException {
        if ("file".equals(root.getProtocol())) {
            try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(in, entries);
                    }
                }
            }
        } else if (root.openConnection() instanceof JarURLConnection connection) {
            JarFile jar = connection.getJarFile();
            for (JarEntry entry : jar.stream().filter(e -> LANG_ENTRY.matcher(e.getName()).matches()).toList()) {
                try (InputStream in = jar.getInputStream(entry)) {
                    read(in, entries);
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> entries) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // A key met again overwrites the earlier string, so later files win over earlier
                // ones and over the fixed entries.
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents
                && key.equals(contents.key) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
