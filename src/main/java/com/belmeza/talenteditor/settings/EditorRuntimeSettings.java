/*
 * Holds the editor's runtime options: whether synthesis runs automatically, who hears synthesis
 * sounds and sees synthesis messages, and how overlapping sounds are handled. Every constructor
 * ends in the compact one, which replaces each null enum with PERSONAL or IMMEDIATE, so no enum
 * field is ever null. Each nested enum pairs a serialized name with a two-value toggle in next()
 * and a case-insensitive parse that throws on unknown text.
 */
package com.belmeza.talenteditor.settings;

public record EditorRuntimeSettings(
        boolean automaticSynthesis,
        SynthesisSoundAudience synthesisSoundAudience,
        SynthesisMessageAudience synthesisMessageAudience,
        SoundOverlapPolicy soundOverlapPolicy
) {
    /**
     * Automatic synthesis on, personal sound and message audiences, immediate overlap; these match
     * the null fallbacks below.
     */
    public static final EditorRuntimeSettings DEFAULT =
            new EditorRuntimeSettings(
                    true,
                    SynthesisSoundAudience.PERSONAL,
                    SynthesisMessageAudience.PERSONAL,
                    SoundOverlapPolicy.IMMEDIATE
            );

    /**
     * Only the three enums get defaults; automaticSynthesis is a primitive and cannot be null.
     */
    public EditorRuntimeSettings {
        synthesisSoundAudience = synthesisSoundAudience == null ? SynthesisSoundAudience.PERSONAL : synthesisSoundAudience;
        synthesisMessageAudience = synthesisMessageAudience == null ? SynthesisMessageAudience.PERSONAL : synthesisMessageAudience;
        soundOverlapPolicy = soundOverlapPolicy == null ? SoundOverlapPolicy.IMMEDIATE : soundOverlapPolicy;
    }

    /**
     * Shorthand that keeps only the synthesis switch and gives the three enums their default
     * values.
     */
    public EditorRuntimeSettings(boolean automaticSynthesis) {
        this(
                automaticSynthesis,
                SynthesisSoundAudience.PERSONAL,
                SynthesisMessageAudience.PERSONAL,
                SoundOverlapPolicy.IMMEDIATE
        );
    }

    /**
     * This form has no message-audience parameter, so the message audience is always PERSONAL.
     */
    public EditorRuntimeSettings(
            boolean automaticSynthesis,
            SynthesisSoundAudience synthesisSoundAudience,
            SoundOverlapPolicy soundOverlapPolicy
    ) {
        this(automaticSynthesis, synthesisSoundAudience, SynthesisMessageAudience.PERSONAL, soundOverlapPolicy);
    }

    public enum SynthesisSoundAudience {
        PERSONAL("personal"),
        GLOBAL("global");

        private final String serializedName;

        SynthesisSoundAudience(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Flips between the two values, so calling it twice returns the starting value: PERSONAL
         * gives GLOBAL, which gives PERSONAL.
         */
        public SynthesisSoundAudience next() {
            return this == PERSONAL ? GLOBAL : PERSONAL;
        }

        /**
         * Compares ignoring case, so "Global" parses to GLOBAL; null matches no name, because
         * equalsIgnoreCase returns false for it, and so reaches the throw.
         */
        public static SynthesisSoundAudience parse(String value) {
            for (SynthesisSoundAudience candidate : values()) {
                if (candidate.serializedName.equalsIgnoreCase(value)) return candidate;
            }
            throw new IllegalArgumentException("Unknown synthesis sound audience: " + value);
        }
    }

    public enum SynthesisMessageAudience {
        PERSONAL("personal"),
        GLOBAL("global");

        private final String serializedName;

        SynthesisMessageAudience(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        public SynthesisMessageAudience next() {
            return this == PERSONAL ? GLOBAL : PERSONAL;
        }

        /**
         * Same case-insensitive lookup as the sound audience; unmatched text, null included,
         * throws IllegalArgumentException.
         */
        public static SynthesisMessageAudience parse(String value) {
            for (SynthesisMessageAudience candidate : values()) {
                if (candidate.serializedName.equalsIgnoreCase(value)) return candidate;
            }
            throw new IllegalArgumentException("Unknown synthesis message audience: " + value);
        }
    }

    public enum SoundOverlapPolicy {
        IMMEDIATE("immediate"),
        QUEUE("queue");

        private final String serializedName;

        SoundOverlapPolicy(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * IMMEDIATE gives QUEUE and QUEUE gives IMMEDIATE.
         */
        public SoundOverlapPolicy next() {
            return this == IMMEDIATE ? QUEUE : IMMEDIATE;
        }

        /**
         * "QUEUE" and "queue" both parse to QUEUE; anything else throws.
         */
        public static SoundOverlapPolicy parse(String value) {
            for (SoundOverlapPolicy candidate : values()) {
                if (candidate.serializedName.equalsIgnoreCase(value)) return candidate;
            }
            throw new IllegalArgumentException("Unknown sound overlap policy: " + value);
        }
    }
}
