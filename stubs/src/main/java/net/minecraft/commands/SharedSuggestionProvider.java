// Stand-in for Minecraft's SharedSuggestionProvider: suggests ids matching what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /**
     * suggestResource: typed text with a colon matches the start of "ns:path" or of a part after '_'; without one it
     * matches the namespace that way, or the path of a minecraft id.
     */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean withNamespace = typed.indexOf(':') > -1;
        for (ResourceLocation id : ids) {
            boolean matches = withNamespace
                    ? matchesSubStr(typed, id.toString())
                    : matchesSubStr(typed, id.m_135827_()) || id.m_135827_().equals("minecraft") && matchesSubStr(typed, id.m_135815_());
            if (matches) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    /** suggestResource over a stream. */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        return m_82926_(ids::iterator, builder);
    }

    private static boolean matchesSubStr(String typed, String text) {
        for (int i = 0; !text.startsWith(typed, i); i++) {
            i = text.indexOf('_', i);
            if (i < 0) {
                return false;
            }
        }
        return true;
    }
}
