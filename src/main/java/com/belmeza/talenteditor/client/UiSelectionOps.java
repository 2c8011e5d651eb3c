/*
 * Edits a UiDocument for a set of selected element ids by turning it into JSON, patching the
 * chosen elements' x, y or style fields, and reading the result back with the given draw flag.
 * Locked elements are never changed, and when no unlocked element is selected the same document is
 * returned. Elements are matched to JSON entries by their position, so the codec's elements array
 * has to keep the document's order.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class UiSelectionOps {

    enum Align { LEFT, CENTER, RIGHT, TOP, MIDDLE, BOTTOM, HORIZONTAL, VERTICAL }

    static UiDocument move(UiDocument doc, Set<String> ids, int dx, int dy, boolean draw) {
        List<UiDocument.Element> chosen = doc.elements().stream()
                .filter(element -> ids.contains(element.id()) && !element.locked()).toList();
        if (chosen.isEmpty()) return doc;
        // One shared offset is clamped so every moved element stays within -4096 to 4096 on each
        // axis and their spacing is kept; dx -100 with an element at x -4050 becomes -46.
        int x = Math.max(chosen.stream().mapToInt(element -> -4096 - element.x()).max().orElse(0),
                Math.min(dx, chosen.stream().mapToInt(element -> 4096 - element.x()).min().orElse(0)));
        int y = Math.max(chosen.stream().mapToInt(element -> -4096 - element.y()).max().orElse(0),
                Math.min(dy, chosen.stream().mapToInt(element -> 4096 - element.y()).min().orElse(0)));
        JsonObject root = UiDocumentCodec.toJson(doc);
        // Index-based, so the patched JSON entry sits at the same position as the element.
        for (int index = 0; index < doc.elements().size(); index++) {
            UiDocument.Element element = doc.elements().get(index);
            if (!ids.contains(element.id()) || element.locked()) continue;
            JsonObject value = root.getAsJsonArray("elements").get(index).getAsJsonObject();
            value.addProperty("x", element.x() + x);
            value.addProperty("y", element.y() + y);
        }
        return UiDocumentCodec.read(root.toString(), draw);
    }

    static UiDocument align(UiDocument doc, Set<String> ids, Align mode, boolean draw) {
        ArrayList<UiDocument.Element> chosen =
                new ArrayList<>(doc.elements().stream()
                        .filter(element -> ids.contains(element.id()) && !element.locked()).toList());
        if (chosen.isEmpty()) return doc;
        boolean distribute = mode == Align.HORIZONTAL || mode == Align.VERTICAL;
        boolean vertical = mode == Align.VERTICAL;
        // Distributing needs at least three elements: the outer two stay where they are and only
        // the ones between move.
        if (distribute && chosen.size() < 3) return doc;
        // A single element aligns to the canvas edges instead of to the selection's bounding box.
        int left = chosen.size() == 1 ? 0
                : chosen.stream().mapToInt(element -> element.bounds(doc.width(), doc.height()).x()).min().orElse(0);
        int right = chosen.size() == 1 ? doc.width()
                : chosen.stream().mapToInt(element -> element.bounds(doc.width(), doc.height()).right()).max().orElse(0);
        int top = chosen.size() == 1 ? 0
                : chosen.stream().mapToInt(element -> element.bounds(doc.width(), doc.height()).y()).min().orElse(0);
        int bottom = chosen.size() == 1 ? doc.height()
                : chosen.stream().mapToInt(element -> element.bounds(doc.width(), doc.height()).bottom()).max().orElse(0);
        // Elements are distributed in the order of their current position along the axis.
        if (distribute) chosen.sort(Comparator.comparingInt(element -> vertical
                ? element.bounds(doc.width(), doc.height()).y()
                : element.bounds(doc.width(), doc.height()).x()));
        double cursor = vertical ? top : left;
        // The free span is shared over n - 1 gaps; three 20-wide elements across 0 to 100 give
        // (100 - 60) / 2 = 20, placing them at 0, 40 and 80.
        double gap = distribute ? ((double) (vertical ? bottom - top : right - left)
                - chosen.stream().mapToInt(element -> vertical ? element.height() : element.width()).sum())
                / (chosen.size() - 1) : 0D;
        JsonObject root = UiDocumentCodec.toJson(doc);
        for (UiDocument.Element element : chosen) {
            UiDocument.Rect rect = element.bounds(doc.width(), doc.height());
            int x = rect.x();
            int y = rect.y();
            switch (mode) {
                case LEFT -> x = left;
                // Integer division rounds an odd remainder down.
                case CENTER -> x = (left + right - element.width()) / 2;
                case RIGHT -> x = right - element.width();
                case TOP -> y = top;
                case MIDDLE -> y = (top + bottom - element.height()) / 2;
                case BOTTOM -> y = bottom - element.height();
                case HORIZONTAL -> {
                    x = (int) Math.round(cursor);
                    cursor += element.width() + gap;
                }
                case VERTICAL -> {
                    y = (int) Math.round(cursor);
                    cursor += element.height() + gap;
                }
            }
            // The resolved bounds can differ from the stored x and y, so only the change in
            // resolved position is added to the stored values.
            JsonObject value = root.getAsJsonArray("elements").get(doc.elements().indexOf(element)).getAsJsonObject();
            value.addProperty("x", element.x() + x - rect.x());
            value.addProperty("y", element.y() + y - rect.y());
        }
        return UiDocumentCodec.read(root.toString(), draw);
    }

    /**
     * Style keys that pasteStyle copies; id, position, size, text and action are not among them.
     */
    static final Set<String> STYLE = Set.of("opacity", "color", "hoverColor", "textColor", "texture", "hoverTexture",
            "textScale", "iconSize", "iconX", "iconY", "textX", "textY", "rarityY", "bodyY", "align", "buttonStyle");

    static UiDocument pasteStyle(UiDocument doc, Set<String> ids, JsonObject style, boolean draw) {
        JsonObject root = UiDocumentCodec.toJson(doc);
        for (int index = 0; index < doc.elements().size(); index++) {
            UiDocument.Element element = doc.elements().get(index);
            if (!ids.contains(element.id()) || element.locked()) continue;
            JsonObject object = root.getAsJsonArray("elements").get(index).getAsJsonObject();
            // Only the keys the style object has are replaced, and deepCopy gives each element its
            // own copy of every value.
            for (String key : STYLE) if (style.has(key)) object.add(key, style.get(key).deepCopy());
        }
        return UiDocumentCodec.read(root.toString(), draw);
    }
}
