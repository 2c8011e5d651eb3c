/*
 * Colour helpers for particles working on 0xRRGGBB ints, with -1 meaning no colour: parse reads
 * #RRGGBB text, at blends two colours channel by channel by progress, and rotateHue shifts a
 * colour's hue through an HSV round trip.
 */
package com.belmeza.talenteditor.domain;

public final class ParticleTint {
    private ParticleTint() {
    }

    /**
     * Blank or null gives -1; otherwise exactly # plus six hex digits, so #FF8000 yields 0xFF8000
     * = 16744448.
     */
    public static int parse(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        if (!value.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Expected #RRGGBB");
        }
        return Integer.parseInt(value.substring(1), 16);
    }

    /**
     * When one end is -1 the other is used for both, giving a fixed colour; progress is clamped to
     * 0..1. Example: 0x000000 to 0xFFFFFF at 0.5 gives round(127.5) = 128 per channel, 0x808080.
     */
    public static int at(int from, int to, double progress) {
        if (from < 0 && to < 0) {
            return -1;
        }
        if (from < 0) {
            from = to;
        }
        if (to < 0) {
            to = from;
        }
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        int red = channel(from >> 16, to >> 16, t);
        int green = channel(from >> 8, to >> 8, t);
        int blue = channel(from, to, t);
        return red << 16 | green << 8 | blue;
    }

    /**
     * Masks each argument to its low byte, which is why callers can pass unmasked shifts.
     */
    private static int channel(int from, int to, double progress) {
        return Math.max(0, Math.min(255,
                (int) Math.round((from & 0xFF) * (1.0D - progress) + (to & 0xFF) * progress)));
    }

    /**
     * Any alpha byte is dropped. Greys, whose channels differ by under 0.0001 after scaling to
     * 0..1, have no hue and come back unchanged. Example: 0xFF0000 rotated by 120 gives hue 120,
     * chroma 1 and secondary 0, hence 0x00FF00.
     */
    public static int rotateHue(int rgb, float degrees) {
        if (degrees == 0.0F) {
            return rgb & 0xFFFFFF;
        }
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        if (delta < 0.0001F) return rgb & 0xFFFFFF;
        float hue = max == r
                ? ((g - b) / delta) % 6.0F
                : max == g
                ? ((b - r) / delta) + 2.0F
                : ((r - g) / delta) + 4.0F;
        hue = (hue * 60.0F + degrees) % 360.0F;
        // Java's % keeps the sign, so negative rotations and negative hues from the red sector are
        // wrapped into 0..360 here.
        if (hue < 0.0F) hue += 360.0F;
        float saturation = max == 0.0F ? 0.0F : delta / max;
        // chroma works out to max - min and match to min, so the output keeps the input's
        // brightness range.
        float chroma = max * saturation;
        float secondary = chroma * (1.0F - Math.abs((hue / 60.0F) % 2.0F - 1.0F));
        float match = max - chroma;
        float outR;
        float outG;
        float outB;
        if (hue < 60.0F) {
            outR = chroma;
            outG = secondary;
            outB = 0.0F;
        } else if (hue < 120.0F) {
            outR = secondary;
            outG = chroma;
            outB = 0.0F;
        } else if (hue < 180.0F) {
            outR = 0.0F;
            outG = chroma;
            outB = secondary;
        } else if (hue < 240.0F) {
            outR = 0.0F;
            outG = secondary;
            outB = chroma;
        } else if (hue < 300.0F) {
            outR = secondary;
            outG = 0.0F;
            outB = chroma;
        } else {
            outR = chroma;
            outG = 0.0F;
            outB = secondary;
        }
        int red = Math.round((outR + match) * 255.0F);
        int green = Math.round((outG + match) * 255.0F);
        int blue = Math.round((outB + match) * 255.0F);
        return red << 16 | green << 8 | blue;
    }
}
