/*
 * Builds the default screen layout as a JSON tree on a fixed 480×270 canvas and turns it into a
 * UiDocument by passing the serialized JSON to UiDocumentCodec.read. The draw flag picks one of
 * two layouts. With draw set, it gives five offer cards and a refresh/confirm/close bar. Otherwise
 * it gives a talent book: a slot grid left of a divider, a details panel right of it, page
 * navigation and a mode/synthesize/draw/close bar. All helpers append to the one shared elements
 * array, so the order of calls is the order in which elements appear.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.List;

final class UiTemplates {
    private UiTemplates() {
    }

    /**
     * Same as the three-argument form with automaticSynthesis false, so the book layout keeps its
     * synthesize button.
     */
    static UiDocument create(boolean draw, TalentBookLayoutDefinition layout) {
        return create(draw, layout, false);
    }

    static UiDocument create(boolean draw, TalentBookLayoutDefinition layout, boolean automaticSynthesis) {
        JsonObject root = new JsonObject();
        root.addProperty("width", 480);
        root.addProperty("height", 270);
        root.addProperty("backdrop", 0xA0101010);
        JsonArray elements = new JsonArray();
        root.add("elements", elements);

        JsonObject bg = element("background", "image", 0, 0, 480, 270);
        bg.addProperty("texture", layout.background().map(Object::toString).orElse(""));
        bg.addProperty("color", 0);
        // Only the book layout binds the background to page_background; the draw screen keeps the
        // static texture.
        if (!draw) {
            bg.addProperty("binding", "page_background");
        }
        elements.add(bg);

        text(elements, "title", 0, 10, 480, 12, "title", true);
        text(elements, "summary", 0, 25, 480, 12, "summary", true);
        if (draw) {
            text(elements, "mechanics", 12, 38, 456, 12, "mechanics", true);
            text(elements, "status", 12, 50, 456, 12, "status", true);
            for (int i = 0; i < 5; i++) {
                // Cards step 92 pixels apart with width 85, leaving a 7-pixel gap; the last card
                // (i = 4) starts at x 380 and ends at 465.
                JsonObject e = element("offer_" + i, "offer", 12 + i * 92, 63, 85, 168);
                e.addProperty("index", i);
                e.addProperty("iconSize", 32);
                e.addProperty("iconX", 26);
                e.addProperty("iconY", 10);
                e.addProperty("textY", 47);
                e.addProperty("rarityY", 61);
                e.addProperty("bodyY", 79);
                e.addProperty("color", 0x30202020);
                e.addProperty("hoverColor", 0x8050A0E8);
                elements.add(e);
            }
            bottomButtons(elements, List.of("refresh", "confirm", "close"));
        } else {
            // Integer percent of the canvas width, floored at 145: panelPercent 50 gives 240,
            // while 20 gives 96 and is raised to 145.
            int divider = Math.max(145, 480 * layout.panelPercent() / 100);
            JsonObject line = element("divider", "panel", divider, 42, 4, 192);
            line.addProperty("width", 4);
            line.addProperty("color", 0x60808080);
            elements.add(line);
            // Explicit slot positions come from the first page when pages exist, otherwise from
            // the layout's own slot list.
            List<TalentBookLayoutDefinition.SlotDefinition> slots = layout.pages().isEmpty() ? layout.slots() : layout.pages().get(0).slots();
            // The slot count covers the page capacity and the fullest page, so no page's slots are
            // cut off.
            int count = Math.max(layout.pageCapacity(), layout.pages().stream().mapToInt(page -> page.slots().size()).max().orElse(0));
            int columns = layout.columns();
            // Ceiling division: 10 slots in 4 columns give 3 rows.
            int rows = (count + columns - 1) / columns;
            // Shrinks the grid to fit width divider − 16 and height 182, never enlarging it. With
            // divider 240, 4 columns of width 70 (280) give 224/280 = 0.8. Three rows of height 40
            // (120) would allow more than 1, so the scale is 0.8.
            double gridScale = Math.min(1.0, Math.min((divider - 16.0) / (columns * layout.slotWidth()), 182.0 / (rows * layout.slotHeight())));
            // Same fit test for explicit slots, using their furthest right and bottom edges
            // instead of grid cells.
            double freeScale = slots.isEmpty() ? 1.0 : Math.min(1.0, Math.min((divider - 16.0)
                / slots.stream().mapToInt(slot -> slot.x() + slot.width()).max().orElse(1),
                182.0 / slots.stream().mapToInt(slot -> slot.y() + slot.height()).max().orElse(1)));
            for (int i = 0; i < count; i++) {
                int x;
                int y;
                int w;
                int h;
                int icon;
                // Slots with an explicit definition use the free scale; any further slots up to
                // count fall back to grid placement.
                if (i < slots.size()) {
                    TalentBookLayoutDefinition.SlotDefinition s = slots.get(i);
                    x = 9 + (int) Math.round(s.x() * freeScale);
                    y = 49 + (int) Math.round(s.y() * freeScale);
                    w = Math.max(4, (int) Math.round(s.width() * freeScale));
                    h = Math.max(4, (int) Math.round(s.height() * freeScale));
                    icon = Math.max(0, (int) Math.round(s.iconSize() * freeScale));
                } else {
                    // Column is i % columns and row is i / columns: with 4 columns, slot 5 sits in
                    // column 1, row 1, offset from the origin (9, 49).
                    x = 9 + (int) Math.round(i % columns * layout.slotWidth() * gridScale);
                    y = 49 + (int) Math.round(i / columns * layout.slotHeight() * gridScale);
                    // Cells lose 3 pixels to leave a gap between neighbours, and are never smaller
                    // than 4.
                    w = Math.max(4, (int) Math.round(layout.slotWidth() * gridScale) - 3);
                    h = Math.max(4, (int) Math.round(layout.slotHeight() * gridScale) - 3);
                    icon = Math.max(0, (int) Math.round(layout.iconSize() * gridScale));
                }
                JsonObject e = element("slot_" + i, "slot", x, y, w, h);
                e.addProperty("index", i);
                e.addProperty("color", 0);
                e.addProperty("hoverColor", 0x704A90E2);
                e.addProperty("iconSize", Math.min(128, icon));
                e.addProperty("iconX", 7);
                // Centers the icon vertically in the slot but keeps it at least 2 pixels from the
                // top; textX then starts just past the icon.
                e.addProperty("iconY", Math.max(2, (h - icon) / 2));
                e.addProperty("textX", 11 + icon);
                e.addProperty("textY", 3);
                e.addProperty("rarityY", 14);
                elements.add(e);
            }
            // The panel starts 13 pixels right of the divider and always ends at x 466: divider
            // 240 gives x 253 and width 213.
            JsonObject detail = element("details", "details", divider + 13, 50, 480 - divider - 27, 184);
            detail.addProperty("color", 0);
            detail.addProperty("hoverColor", 0);
            detail.addProperty("iconSize", 16);
            detail.addProperty("iconX", 0);
            detail.addProperty("iconY", 0);
            detail.addProperty("textX", 22);
            detail.addProperty("textY", 0);
            detail.addProperty("rarityY", 14);
            detail.addProperty("bodyY", 34);
            elements.add(detail);
            text(elements, "page", 58, 26, 120, 12, "page", false);
            button(elements, "previous", 8, 20, 20, "previous");
            button(elements, "next", 32, 20, 20, "next");
            // When synthesis is automatic, the synthesize button is left out and the remaining
            // three buttons share the width.
            bottomButtons(elements, automaticSynthesis
                ? List.of("mode", "draw", "close")
                : List.of("mode", "synthesize", "draw", "close"));
        }
        return UiDocumentCodec.read(root.toString(), draw);
    }

    /**
     * Base element with id, type and bounds; every other helper starts from this and adds
     * type-specific properties.
     */
    static JsonObject element(String id, String type, int x, int y, int w, int h) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("type", type);
        e.addProperty("x", x);
        e.addProperty("y", y);
        e.addProperty("width", w);
        e.addProperty("height", h);
        return e;
    }

    private static void text(JsonArray elements, String id, int x, int y, int w, int h, String binding, boolean centered) {
        JsonObject e = element(id, "text", x, y, w, h);
        e.addProperty("binding", binding);
        e.addProperty("color", 0);
        e.addProperty("textX", 0);
        e.addProperty("textY", 0);
        e.addProperty("align", centered ? "center" : "left");
        elements.add(e);
    }

    /**
     * Splits the canvas minus 8-pixel margins and 6-pixel gaps evenly, giving the remainder one
     * pixel at a time to the first buttons. With three actions, 452 pixels give widths 151, 151
     * and 150 at x 8, 165 and 322, ending at 472. The actions list must be non-empty, because its
     * size is the divisor.
     */
    private static void bottomButtons(JsonArray elements, List<String> actions) {
        int available = 480 - 16 - 6 * (actions.size() - 1);
        int w = available / actions.size();
        int extra = available % actions.size();
        int x = 8;
        for (int i = 0; i < actions.size(); i++) {
            int allocated = w + (i < extra ? 1 : 0);
            button(elements, actions.get(i), x, 242, allocated, actions.get(i));
            x += allocated + 6;
        }
    }

    /**
     * Buttons are always 20 pixels tall, and textY 6 places the label inside that height.
     */
    private static void button(JsonArray elements, String id, int x, int y, int w, String action) {
        JsonObject e = element(id, "button", x, y, w, 20);
        e.addProperty("action", action);
        e.addProperty("buttonStyle", "vanilla");
        e.addProperty("align", "center");
        e.addProperty("textX", 0);
        e.addProperty("textY", 6);
        elements.add(e);
    }
}
