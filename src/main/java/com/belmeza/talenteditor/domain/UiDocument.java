/*
 * Describes a UI canvas of fixed size with a backdrop value and a list of elements. It provides
 * anchor-based placement, hit-testing rectangles and a viewport that fits the canvas to a screen
 * area and maps screen points back to canvas coordinates.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;

public record UiDocument(int width, int height, int backdrop, List<Element> elements) {
    public record Element(
            String id, String type, String anchor, int x, int y, int width, int height,
            double opacity, int color, int hoverColor, int textColor, String texture,
            String hoverTexture, String text, String binding, String action,
            String target, int index, double textScale, int iconSize, int iconX,
            int iconY, int textX, int textY, int rarityY, int bodyY,
            String align, String buttonStyle, String label, boolean locked) {
        /**
         * Horizontal placement uses the anchor's suffix and vertical placement its prefix,
         * otherwise 0. On a 200 by 100 canvas, a 40 by 20 element with anchor bottom_center and
         * offset 5, -3 gives ax 80, ay 80 and a rect at 85, 77.
         */
        public Rect bounds(int canvasWidth, int canvasHeight) {
            int ax = anchor.endsWith("right") ? canvasWidth - width
                    : anchor.endsWith("center") ? (canvasWidth - width) / 2 : 0;
            int ay = anchor.startsWith("bottom") ? canvasHeight - height
                    : anchor.startsWith("middle") ? (canvasHeight - height) / 2 : 0;
            return new Rect(ax + x, ay + y, width, height);
        }

        public boolean interactive() {
            return type.equals("button") || type.equals("slot") || type.equals("offer");
        }
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        /**
         * Left and top edges are inside and right and bottom edges are outside, so adjacent rects
         * never both contain a point.
         */
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < right() && my < bottom();
        }
    }

    public record Viewport(double x, double y, double scale) {
        /**
         * Uses the smaller of the two axis ratios so the whole canvas fits, then centers it. A 200
         * by 100 document in a 400 by 400 area at 0, 0 gives scale 2, x 0 and y 100. The 0.001
         * floor keeps the scale positive.
         */
        public static Viewport fit(UiDocument doc, double x, double y, double width,
                                   double height) {
            double scale = Math.max(0.001,
                    Math.min(width / doc.width(), height / doc.height()));
            return new Viewport(x + (width - doc.width() * scale) / 2,
                    y + (height - doc.height() * scale) / 2, scale);
        }
        /**
         * Inverse of the fit mapping: screen x 100 with offset 0 and scale 2 maps to canvas x 50.
         */
        public double localX(double screenX) { return (screenX - x) / scale; }
        public double localY(double screenY) { return (screenY - y) / scale; }
    }

    public UiDocument {
        // Copying rejects null elements and makes the list immutable.
        elements = List.copyOf(elements);
    }

    /**
     * Counts only elements whose type is exactly slot; offer and button elements are not included.
     */
    public int slotCount() {
        return (int) elements.stream().filter(e -> e.type().equals("slot")).count();
    }
}
