// Stand-in for Brigadier's Suggestion: one completion for the word being typed.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // Compares text only; Brigadier also compares range and tooltip.
        return this == other || other instanceof Suggestion suggestion && text.equals(suggestion.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
