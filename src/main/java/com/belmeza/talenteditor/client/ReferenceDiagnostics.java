/*
 * Counts how the ids in a comma-separated text field resolve against the editor bootstrap catalog,
 * client registries or local resources, then turns that count into a translated label and a text
 * color. summarize splits and parses the raw text, calls inspect once per distinct parsed id, and
 * folds each resulting Status into an immutable Summary. label and color read only that Summary.
 * Status also carries its own translation key suffix and color for showing a single entry, and
 * Summary.plus merges counts from separate summaries.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-only, informational reference diagnostics for text fields backed by the bootstrap catalog or
 * locally available assets.
 */
final class ReferenceDiagnostics {
    private ReferenceDiagnostics() {
    }

    /**
     * Tallies one Summary for a whole field. For example, "a=1, b, a=2," with valuesAfterEquals
     * true yields the ids a, b and a; the repeated a is skipped and the trailing empty token is
     * ignored, so inspect runs at most twice.
     */
    static Summary summarize(
            final EditorBootstrap bootstrap,
            final ResourceReferencePickerScreen.Source source,
            final String rawValue,
            final boolean valuesAfterEquals
    ) {
        Summary summary = Summary.EMPTY;
        final Set<ResourceLocation> unique = new LinkedHashSet<>();
        // An empty or all-blank rawValue never reaches inspect and returns the EMPTY summary,
        // whose total is zero.
        for (final String token : rawValue.split(",")) {
            final String trimmed = token.strip();
            if (trimmed.isEmpty()) {
                continue;
            }
            // With valuesAfterEquals, only the text before the first '=' is the id, so "x=5"
            // checks x; a token without '=' is used whole.
            final int separator = valuesAfterEquals ? trimmed.indexOf('=') : -1;
            final String id = separator < 0 ? trimmed : trimmed.substring(0, separator).strip();
            final ResourceLocation parsed = ResourceLocation.m_135820_(id);
            // A null parse result is counted as MALFORMED on every occurrence, because it never
            // enters the unique set.
            if (parsed == null) {
                summary = summary.add(Status.MALFORMED);
            } else if (unique.add(parsed)) {
                summary = summary.add(inspect(bootstrap, source, parsed));
            }
        }
        return summary;
    }

    /**
     * Maps one id to a Status according to which source the field refers to. Catalog lookups match
     * on id, and any id not found yields NOT_PRESENT. ITEM is the exception: when the catalog has
     * no entry, it falls back to the Forge item registry. POOL and RARITY report only enabled or
     * disabled, and ATTRIBUTE reports only whether the attribute is attached to the target. The
     * category sources count an id as available when any talent or counter lists it.
     */
    static Status inspect(
            final EditorBootstrap bootstrap,
            final ResourceReferencePickerScreen.Source source,
            final ResourceLocation id
    ) {
        return switch (source) {
            case TALENT -> bootstrap.talents().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> status(value.enabled(), value.available()))
                    .orElse(Status.NOT_PRESENT);
            case COUNTER -> bootstrap.counters().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> status(value.enabled(), value.available()))
                    .orElse(Status.NOT_PRESENT);
            case NUMERIC_STATE -> bootstrap.numericStates().contains(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case COUNTER_CATEGORY -> bootstrap.counters().stream().anyMatch(value -> value.categories().contains(id))
                    ? Status.AVAILABLE : Status.NOT_PRESENT;
            case CATEGORY -> bootstrap.talents().stream().anyMatch(value -> value.categories().contains(id))
                    ? Status.AVAILABLE : Status.NOT_PRESENT;
            case ITEM -> bootstrap.configuredItems().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> status(value.enabled(), value.available()))
                    .orElseGet(() -> ForgeRegistries.ITEMS.containsKey(id) ? Status.AVAILABLE : Status.NOT_PRESENT);
            case BLOCK -> ForgeRegistries.BLOCKS.containsKey(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case SOUND_EVENT, TEXTURE -> ResourceReferencePickerScreen.clientResourceStatus(source, id);
            case POOL -> bootstrap.pools().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> value.enabled() ? Status.AVAILABLE : Status.DISABLED)
                    .orElse(Status.NOT_PRESENT);
            case RARITY -> bootstrap.rarities().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> value.enabled() ? Status.AVAILABLE : Status.DISABLED)
                    .orElse(Status.NOT_PRESENT);
            case MOB_EFFECT -> ForgeRegistries.MOB_EFFECTS.containsKey(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case ATTRIBUTE -> bootstrap.attributes().stream().filter(value -> value.id().equals(id)).findFirst()
                    .map(value -> value.attachedToTarget() ? Status.AVAILABLE : Status.UNAVAILABLE)
                    .orElse(Status.NOT_PRESENT);
            case ENTITY_TYPE -> ForgeRegistries.ENTITY_TYPES.containsKey(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case ENTITY_TYPE_TAG -> bootstrap.entityTypeTags().contains(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case ITEM_TAG -> bootstrap.itemTags().contains(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case DAMAGE_TYPE_TAG -> bootstrap.damageTypeTags().contains(id) ? Status.AVAILABLE : Status.NOT_PRESENT;
            case BLOCK_TAG -> ResourceReferencePickerScreen.clientBlockTags().contains(id)
                    ? Status.AVAILABLE : Status.NOT_PRESENT;
        };
    }

    /**
     * Disabled wins over availability: enabled false with available true still gives DISABLED.
     */
    static Status status(final boolean enabled, final boolean available) {
        if (!enabled) return Status.DISABLED;
        return available ? Status.AVAILABLE : Status.UNAVAILABLE;
    }

    /**
     * Passes the five counts as translation arguments in a fixed order, which the translation
     * string must follow.
     */
    static Component label(final Summary summary) {
        if (summary.total() == 0) {
            return Component.m_237115_("screen.talent_editor.reference_diagnostics.none");
        }
        return Component.m_237110_(
                "screen.talent_editor.reference_diagnostics.summary",
                summary.available(), summary.disabled(), summary.unavailable(), summary.notPresent(), summary.malformed()
        );
    }

    /**
     * Any disabled, unavailable, not-present or malformed count gives orange. An empty summary has
     * no warnings and is therefore green.
     */
    static int color(final Summary summary) {
        return summary.hasWarnings() ? 0xFFFFAA55 : 0xFF77CC77;
    }

    /**
     * Each constant pairs a translation key suffix with an ARGB color that has full alpha.
     * DISABLED and NOT_PRESENT share the same orange.
     */
    enum Status {
        AVAILABLE("available", 0xFF77CC77),
        DISABLED("disabled", 0xFFFFAA55),
        UNAVAILABLE("unavailable", 0xFFFF7777),
        NOT_PRESENT("not_present", 0xFFFFAA55),
        MALFORMED("malformed", 0xFFFF5555);

        private final String serializedName;
        private final int color;

        Status(final String serializedName, final int color) {
            this.serializedName = serializedName;
            this.color = color;
        }

        Component label() {
            return Component.m_237115_("screen.talent_editor.reference_status." + serializedName);
        }

        int color() {
            return color;
        }
    }

    /**
     * add and plus never change an instance; they return a new one, so callers must reassign the
     * result, as summarize does.
     */
    record Summary(int available, int disabled, int unavailable, int notPresent, int malformed) {
        private static final Summary EMPTY = new Summary(0, 0, 0, 0, 0);

        int total() {
            return available + disabled + unavailable + notPresent + malformed;
        }

        boolean hasWarnings() {
            return disabled > 0 || unavailable > 0 || notPresent > 0 || malformed > 0;
        }

        Summary add(final Status status) {
            return switch (status) {
                case AVAILABLE -> new Summary(available + 1, disabled, unavailable, notPresent, malformed);
                case DISABLED -> new Summary(available, disabled + 1, unavailable, notPresent, malformed);
                case UNAVAILABLE -> new Summary(available, disabled, unavailable + 1, notPresent, malformed);
                case NOT_PRESENT -> new Summary(available, disabled, unavailable, notPresent + 1, malformed);
                case MALFORMED -> new Summary(available, disabled, unavailable, notPresent, malformed + 1);
            };
        }

        /**
         * Adds the two summaries field by field, e.g. (1,0,0,2,0) plus (0,1,0,1,1) gives
         * (1,1,0,3,1). Ids counted in both summaries are not deduplicated.
         */
        Summary plus(final Summary other) {
            return new Summary(
                    available + other.available,
                    disabled + other.disabled,
                    unavailable + other.unavailable,
                    notPresent + other.notPresent,
                    malformed + other.malformed
            );
        }
    }
}
