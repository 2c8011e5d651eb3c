/*
 * Parses and validates the semicolon-separated key=value text used by nearby_count lookups into an
 * immutable record. parse walks each entry, fills local defaults, then hands everything to the
 * compact constructor, which does the only radius check and replaces null fields with defaults.
 * Because the local radius starts at -1, a query with no radius entry is always rejected by that
 * check.
 */
package com.belmeza.talenteditor.domain;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record NearbyEntityQuery(double radius,
                                EntityRelation relation,
                                Kind kind,
                                Optional<ResourceLocation> type,
                                Optional<ResourceLocation> tag,
                                boolean includeSelf) {
    /**
     * Radius must lie in 0.5..256 inclusive; NaN and infinities fail isFinite first. Null
     * relation, kind, type or tag become ANY, LIVING and empty Optionals, so those accessors never
     * return null.
     */
    public NearbyEntityQuery {
        if (!Double.isFinite(radius) || radius < 0.5D || radius > 256.0D) {
            throw new IllegalArgumentException("nearby_count radius must be 0.5..256");
        }
        relation = relation == null ? EntityRelation.ANY : relation;
        kind = kind == null ? Kind.LIVING : kind;
        type = type == null ? Optional.empty() : type;
        tag = tag == null ? Optional.empty() : tag;
    }

    public static NearbyEntityQuery parse(String source) {
        double radius = -1.0D;
        EntityRelation relation = EntityRelation.ANY;
        Kind kind = Kind.LIVING;
        ResourceLocation type = null;
        ResourceLocation tag = null;
        boolean includeSelf = false;
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("nearby_count query must not be blank");
        }
        // Empty segments, as from a trailing or doubled semicolon, are skipped. Keys are
        // case-insensitive, and a repeated key overwrites the earlier value. Example: "radius=8;
        // kind=player; type=minecraft:zombie" gives radius 8.0, PLAYER, that type, no tag,
        // relation ANY and includeSelf false.
        for (String rawPart : source.split(";")) {
            String part = rawPart.strip();
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            // Each entry needs a non-empty key and something after the '=': "=5" and "radius="
            // both fail here.
            if (equals <= 0 || equals == part.length() - 1) {
                throw new IllegalArgumentException("Invalid nearby_count entry: " + part);
            }
            String key = part.substring(0, equals).strip().toLowerCase(java.util.Locale.ROOT);
            String value = part.substring(equals + 1).strip();
            try {
                switch (key) {
                    case "radius" -> radius = Double.parseDouble(value);
                    case "relation" -> relation = EntityRelation.parse(value);
                    case "kind" -> kind = Kind.parse(value);
                    case "type" -> type = requiredId(value, "type");
                    case "tag" -> tag = requiredId(value, "tag");
                    case "include_self" -> {
                        // Only true or false in any case are accepted, because
                        // Boolean.parseBoolean would turn any other text into false without
                        // complaint.
                        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                            throw new IllegalArgumentException("include_self must be true or false");
                        }
                        includeSelf = Boolean.parseBoolean(value);
                    }
                    default -> throw new IllegalArgumentException("Unknown nearby_count key: " + key);
                }
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid nearby_count number for " + key, exception);
            }
        }
        return new NearbyEntityQuery(radius, relation, kind, Optional.ofNullable(type), Optional.ofNullable(tag), includeSelf);
    }

    /**
     * Rejects the value when m_135820_ returns null or the text has no colon, so a bare path such
     * as zombie is refused whatever m_135820_ returns.
     */
    private static ResourceLocation requiredId(String value, String field) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null || !value.contains(":")) {
            throw new IllegalArgumentException("nearby_count " + field + " must be a namespaced ID");
        }
        return id;
    }

    public enum Kind {
        LIVING,
        PLAYER;

        /**
         * Matches constant names case-insensitively; any runtime failure from valueOf or
         * toUpperCase is rewrapped with the two accepted words.
         */
        public static Kind parse(String value) {
            try {
                return Kind.valueOf(value.toUpperCase(java.util.Locale.ROOT));
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("nearby_count kind must be living or player", exception);
            }
        }
    }
}
