/*
 * Chat visibility timing: stay ticks clamp to 200..12000, and opacity squares a linear fade over
 * the last 20 visible ticks, so 10 ticks left gives 0.5 squared, 0.25.
 */
package com.belmeza.talenteditor.domain;

public final class PresentationChatTiming {
    private PresentationChatTiming() {
    }

    public static int visibleTicks(int stayTicks) {
        return Math.max(200, Math.min(12_000, stayTicks));
    }

    public static int timestampOffset(int stayTicks) {
        return visibleTicks(stayTicks) - 200;
    }

    public static double opacity(int elapsed, int stayTicks) {
        double factor = Math.max(0.0D, Math.min(1.0D,
                (visibleTicks(stayTicks) - elapsed) / 20.0D));
        return factor * factor;
    }
}
