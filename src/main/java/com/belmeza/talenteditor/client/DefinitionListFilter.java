/*
 * Filters the summary lists carried by an EditorBootstrap by source, by enabled and available
 * state, and by a free-text query, and builds the choices for the state and source popups. Each
 * public list method hands the generic filter the text to search, how to read enabled and
 * available, and the source. Rarities, pools and layouts pass a constant true for availability, so
 * they never match UNAVAILABLE. Source lists drop blanks and duplicates and are sorted without
 * regard to case. Throughout, an empty source string means all sources.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DefinitionListFilter {
    private DefinitionListFilter() {}

    enum State {
        ALL("all"),
        ACTIVE("active"),
        DISABLED("disabled"),
        UNAVAILABLE("unavailable");

        private final String translationSuffix;

        State(String translationSuffix) { this.translationSuffix = translationSuffix; }

        String translationSuffix() { return this.translationSuffix; }

        /**
         * Wraps around by ordinal, so UNAVAILABLE.next() is ALL.
         */
        State next() {
            State[] values = values();
            return values[(this.ordinal() + 1) % values.length];
        }

        /**
         * For kinds without availability, DISABLED.next(false) skips UNAVAILABLE and returns ALL.
         */
        State next(boolean supportsUnavailable) {
            State next = this.next();
            return !supportsUnavailable && next == UNAVAILABLE ? ALL : next;
        }
    }

    static List<EditorBootstrap.TalentSummary> talents(EditorBootstrap bootstrap, String query, State state, String source) {
        // Fields are joined with spaces into one string, so a query word can match any of them,
        // including category ids and the source.
        return filter(bootstrap.talents(), query, state, source,
            value -> join(value.id().toString(), value.name(), value.rarity().toString(), ids(value.categories()), value.source()),
            EditorBootstrap.TalentSummary::enabled,
            EditorBootstrap.TalentSummary::available,
            EditorBootstrap.TalentSummary::source);
    }

    static List<EditorBootstrap.RaritySummary> rarities(EditorBootstrap bootstrap, String query, State state, String source) {
        return filter(bootstrap.rarities(), query, state, source,
            value -> join(value.id().toString(), value.name(), value.source()),
            EditorBootstrap.RaritySummary::enabled,
            value -> true,
            EditorBootstrap.RaritySummary::source);
    }

    static List<EditorBootstrap.PoolSummary> pools(EditorBootstrap bootstrap, String query, State state, String source) {
        return filter(bootstrap.pools(), query, state, source,
            value -> join(value.id().toString(), value.name(), ids(value.rarityWeights().keySet()), value.source()),
            EditorBootstrap.PoolSummary::enabled,
            value -> true,
            EditorBootstrap.PoolSummary::source);
    }

    static List<EditorBootstrap.CounterSummary> counters(EditorBootstrap bootstrap, String query, State state, String source) {
        return filter(bootstrap.counters(), query, state, source,
            value -> join(value.id().toString(), value.name(), value.event(), value.visibility(), ids(value.categories()), value.source()),
            EditorBootstrap.CounterSummary::enabled,
            EditorBootstrap.CounterSummary::available,
            EditorBootstrap.CounterSummary::source);
    }

    static List<EditorBootstrap.LayoutSummary> layouts(EditorBootstrap bootstrap, String query, State state, String source) {
        return filter(bootstrap.layouts(), query, state, source,
            value -> join(value.id().toString(), value.background().map(ResourceLocation::toString).orElse(""),
                Integer.toString(value.priority()), Integer.toString(value.freeSlotCount()), Integer.toString(value.pageCount()), value.source()),
            EditorBootstrap.LayoutSummary::enabled,
            value -> true,
            EditorBootstrap.LayoutSummary::source);
    }

    static List<EditorBootstrap.ConfiguredItemSummary> configuredItems(EditorBootstrap bootstrap, String query, State state, String source) {
        return filter(bootstrap.configuredItems(), query, state, source,
            value -> join(value.id().toString(), value.name(), Integer.toString(value.customModelData()), value.source()),
            EditorBootstrap.ConfiguredItemSummary::enabled,
            EditorBootstrap.ConfiguredItemSummary::available,
            EditorBootstrap.ConfiguredItemSummary::source);
    }

    /**
     * Gathers sources from all six kinds; the set removes duplicates before the case-insensitive
     * sort.
     */
    static List<String> sources(EditorBootstrap bootstrap) {
        Set<String> sources = new LinkedHashSet<>();
        bootstrap.rarities().forEach(value -> addSource(sources, value.source()));
        bootstrap.talents().forEach(value -> addSource(sources, value.source()));
        bootstrap.pools().forEach(value -> addSource(sources, value.source()));
        bootstrap.counters().forEach(value -> addSource(sources, value.source()));
        bootstrap.layouts().forEach(value -> addSource(sources, value.source()));
        bootstrap.configuredItems().forEach(value -> addSource(sources, value.source()));
        return sources.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    static List<String> talentSources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.talents().stream().map(EditorBootstrap.TalentSummary::source).toList());
    }

    static List<String> raritySources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.rarities().stream().map(EditorBootstrap.RaritySummary::source).toList());
    }

    static List<String> poolSources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.pools().stream().map(EditorBootstrap.PoolSummary::source).toList());
    }

    static List<String> counterSources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.counters().stream().map(EditorBootstrap.CounterSummary::source).toList());
    }

    static List<String> layoutSources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.layouts().stream().map(EditorBootstrap.LayoutSummary::source).toList());
    }

    static List<String> configuredItemSources(EditorBootstrap bootstrap) {
        return sortedSources(bootstrap.configuredItems().stream().map(EditorBootstrap.ConfiguredItemSummary::source).toList());
    }

    /**
     * Cycles from blank to the first source, and from the last source back to blank (all); a
     * current value that is not in the list also gives blank. With [a, b], "" gives a, a gives b,
     * and b gives "".
     */
    static String nextSource(String current, List<String> sources) {
        if (sources.isEmpty()) return "";
        if (current == null || current.isBlank()) return sources.get(0);
        int index = sources.indexOf(current);
        return index >= 0 && index + 1 < sources.size() ? sources.get(index + 1) : "";
    }

    static void chooseState(EditorOptionPopup options, State current, boolean supportsUnavailable, int height, Consumer<State> select) {
        // Without availability support UNAVAILABLE is dropped, and indexOf then returns -1 for it,
        // which Math.max turns into the first choice, ALL.
        List<State> choices = Arrays.stream(State.values()).filter(value -> supportsUnavailable || value != State.UNAVAILABLE).toList();
        options.open(
            Component.m_237115_("screen.talent_editor.option.choose"),
            choices.stream().map(value -> Component.m_237115_("screen.talent_editor.filter.state." + value.translationSuffix())).toList(),
            Math.max(0, choices.indexOf(current)),
            index -> select.accept(choices.get(index)),
            height);
    }

    static void chooseSource(EditorOptionPopup options, String current, List<String> sources, int height, Consumer<String> select) {
        List<String> choices = new ArrayList<>();
        // The empty string comes first and stands for all sources; it gets the "all" label instead
        // of a source name.
        choices.add("");
        choices.addAll(sources);
        options.open(
            Component.m_237115_("screen.talent_editor.option.choose"),
            choices.stream().map(value -> value.isBlank()
                ? Component.m_237115_("screen.talent_editor.filter.source.all")
                : Component.m_237110_("screen.talent_editor.filter.source", compactSource(value))).toList(),
            Math.max(0, choices.indexOf(current)),
            index -> select.accept(choices.get(index)),
            height);
    }

    /**
     * Shows only the last path segment, split on either slash: "a/b\c" gives "c", "dir/" is
     * returned whole because nothing follows the slash, and blank gives "?".
     */
    static String compactSource(String source) {
        if (source == null || source.isBlank()) return "?";
        int slash = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
        return slash >= 0 && slash + 1 < source.length() ? source.substring(slash + 1) : source;
    }

    private static <T> List<T> filter(List<T> values, String query, State state, String source,
                                      Function<T, String> searchableText,
                                      Function<T, Boolean> enabled,
                                      Function<T, Boolean> available,
                                      Function<T, String> sourceGetter) {
        // A null source is treated like blank, meaning no source filter.
        String selectedSource = source == null ? "" : source;
        return values.stream()
            .filter(value -> selectedSource.isBlank() || selectedSource.equals(sourceGetter.apply(value)))
            .filter(value -> matchesState(state, enabled.apply(value), available.apply(value)))
            .filter(value -> matchesQuery(query, searchableText.apply(value)))
            .toList();
    }

    /**
     * ACTIVE needs both flags; DISABLED ignores availability; UNAVAILABLE needs enabled, so a
     * disabled and unavailable entry shows only under DISABLED.
     */
    private static boolean matchesState(State state, boolean enabled, boolean available) {
        return switch (state) {
            case ALL -> true;
            case ACTIVE -> enabled && available;
            case DISABLED -> !enabled;
            case UNAVAILABLE -> enabled && !available;
        };
    }

    /**
     * Every whitespace-separated word must appear somewhere in the text, case-insensitively and in
     * any order; "iron common" matches text holding both, even as parts of longer words.
     */
    private static boolean matchesQuery(String query, String searchableText) {
        if (query == null || query.isBlank()) return true;
        String haystack = searchableText.toLowerCase(Locale.ROOT);
        for (String token : query.strip().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!haystack.contains(token)) return false;
        }
        return true;
    }

    /**
     * Joins ids with spaces so they can be searched as part of the joined text.
     */
    private static String ids(Iterable<ResourceLocation> ids) {
        List<String> values = new ArrayList<>();
        ids.forEach(id -> values.add(id.toString()));
        return String.join(" ", values);
    }

    private static String join(String... values) {
        return Arrays.stream(values).collect(Collectors.joining(" "));
    }

    /**
     * Blank and null sources are skipped so they never become a separate choice.
     */
    private static void addSource(Set<String> sources, String source) {
        if (source != null && !source.isBlank()) sources.add(source);
    }

    /**
     * Keeps the first of each duplicate, then sorts case-insensitively like sources.
     */
    private static List<String> sortedSources(List<String> values) {
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        values.forEach(value -> addSource(sources, value));
        return sources.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }
}
