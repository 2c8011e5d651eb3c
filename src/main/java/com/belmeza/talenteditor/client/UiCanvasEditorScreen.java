/*
 * Runs an interactive canvas editor for a UI layout document, with move, resize, pan, zoom, a
 * layer list, undo/redo and a preview mode. Every edit goes through a JSON round trip: the current
 * document is serialized, the JSON is changed, and the result is parsed back through the codec and
 * committed to the edit history. During a mouse drag, an uncommitted document is rebuilt from the
 * drag's starting snapshot on each move event. That drag document is committed as one history
 * entry by finishDrag, which almost every other action calls first. Selection is a set of element
 * ids plus a primary index; `selected` points at one of the selected elements, or is -1.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Holds all editor state for one editing session. It returns its result through `save` and then
 * shows `parent` again.
 */
final class UiCanvasEditorScreen extends EditorScreen {
    /**
     * `history` owns the committed documents. `initial` is kept for the reset option and for the
     * unsaved-changes check on cancel. `options` is the single popup menu shared by every menu
     * action.
     */
    private final LayoutEditScreen parent; final boolean draw; private final Consumer<Optional<UiDocument>> save; private final UiDocument initial; private final UiEditHistory history; private final UiPreviewContext preview; private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * `dragging` is the live, uncommitted document while a drag is active, and `dragBase` is the
     * committed document it started from. `scene` is a render cache that is set to null whenever
     * the document changes. `viewport` is recomputed every frame and read by the mouse handlers.
     */
    private UiDocument dragging, dragBase; private Set<String> dragSelection = Set.of(); private int selected = -1, grid = 4; private boolean resizing, previewOnly; private double startX, startY; private UiDocument.Element startElement; private String status = ""; private UiDocument.Viewport viewport; private UiScene scene; private final Map<String, Button> controls = new HashMap<>(); private int layerScroll; private double zoom = 1, panX, panY; private boolean panning; private boolean layersExpanded = true; private final Set<String> selection = new LinkedHashSet<>(); private JsonObject copiedStyle;

    /**
     * The side layer panel appears only when f_96543_ is at least 600 and the panel has not been
     * collapsed.
     */
    private boolean showLayers() { return f_96543_ >= 600 && layersExpanded; }
    /**
     * Adds the primary index to the selection if the selection is empty but an index is set. It
     * returns an immutable copy, so callers cannot change the live set through it.
     */
    private Set<String> selectedIds() { if (selection.isEmpty() && selected >= 0 && selected < document().elements().size()) selection.add(document().elements().get(selected).id()); return Set.copyOf(selection); }
    /**
     * Without multiple, selection becomes just this element. With multiple, the element's id is
     * toggled. If toggling removes the clicked element, the primary index moves to the first
     * still-selected element in document order, or to -1 when nothing is left.
     */
    private void select(int index, boolean multiple) { selected = index; var id = document().elements().get(index).id(); if (!multiple) selection.clear(); if (multiple && selection.contains(id)) selection.remove(id); else selection.add(id); if (selection.isEmpty()) selected = -1; else if (!selection.contains(id)) selected = IntStream.range(0, document().elements().size()).filter(i -> selection.contains(document().elements().get(i).id())).findFirst().orElse(-1); }
    private String layerLabel(UiDocument.Element e) { return (e.locked() ? "[L] " : "") + (e.label().isBlank() ? e.id() : e.label()); }
    /**
     * Duplicating is blocked if any selected element is locked or of type offer. Deleting is also
     * blocked for a slot whose index is below `parent.requiredPageSlots()`; for example, with 3
     * required slots, slot 2 cannot be deleted but slot 3 can.
     */
    private boolean protectedSelection(boolean deleting) { return document().elements().stream().filter(e -> selectedIds().contains(e.id())).anyMatch(e -> e.locked() || e.type().equals("offer") || deleting && e.type().equals("slot") && e.index() < parent.requiredPageSlots()); }
    /**
     * The canvas starts right of the layer panel when it is shown. For example, with f_96543_=800
     * and f_96544_=480 it is Rect(164, 56, 628, 375); each size is at least 1.
     */
    private UiDocument.Rect canvasBounds() { int x = showLayers() ? 164 : 8; return new UiDocument.Rect(x, 56, Math.max(1, f_96543_ - x - 8), Math.max(1, f_96544_ - 105)); }
    /**
     * Takes the scale that fits the whole document into the canvas, multiplies it by `zoom`,
     * centers the scaled document in the canvas and then offsets it by the pan. For example, fit
     * scale 2 with zoom 1.5 draws at scale 3.
     */
    private UiDocument.Viewport canvasViewport() { var r = canvasBounds(); var fit = UiDocument.Viewport.fit(document(), r.x(), r.y(), r.width(), r.height()); double scale = fit.scale() * zoom; return new UiDocument.Viewport(r.x() + r.width() / 2.0 - document().width() * scale / 2 + panX, r.y() + r.height() / 2.0 - document().height() * scale / 2 + panY, scale); }
    /**
     * Counts how many 20-pixel layer rows fit, with at least one; for f_96544_=480 that is 16.
     */
    private int layerRows() { return Math.max(1, (f_96544_ - 160) / 20); }
    private void fit() { finishDrag(); zoom = 1; panX = panY = 0; }

    /**
     * The history starts with `initial` as its only state, so nothing can be undone until the
     * first commit.
     */
    UiCanvasEditorScreen(LayoutEditScreen parent, boolean draw, UiDocument initial, Consumer<Optional<UiDocument>> save) { super(tr("editor")); this.parent = parent; this.draw = draw; this.initial = initial; this.save = save; this.history = new UiEditHistory(initial); this.preview = new UiPreviewContext(draw, parent.pages()); }
    static Component tr(String key, Object... args) { return Component.m_237110_("screen.talent_editor.ui." + key, args); }
    /**
     * While a drag is active this returns the uncommitted drag document, so rendering and hit
     * tests show the element's live position.
     */
    UiDocument document() { return dragging == null ? history.value() : dragging; }
    LayoutEditScreen parent() { return parent; }
    /**
     * Commits any drag first, so the drag is not lost underneath the new state. It then drops
     * selected ids that no longer exist and clamps the primary index; the index becomes -1 if the
     * document is empty.
     */
    void replace(UiDocument next) { finishDrag(); history.commit(next); selection.removeIf(id -> next.elements().stream().noneMatch(e -> e.id().equals(id))); selected = Math.min(selected, next.elements().size() - 1); scene = null; }

    /**
     * Rebuilds two toolbar rows of six buttons each and a bottom row of four. `controls` maps each
     * translation key to its button, and updateControls looks buttons up by those exact keys.
     */
    @Override protected void m_7856_() {
        // The toolbar width splits the space into six columns with a minimum of 32; for example,
        // f_96543_=800 gives (800-22)/6 = 129.
        finishDrag(); controls.clear(); int toolbarWidth = Math.max(32, (f_96543_ - 22) / 6);
        tool(0, 0, toolbarWidth, "add", this::add); tool(1, 0, toolbarWidth, "layers", this::layers); tool(2, 0, toolbarWidth, "properties", () -> properties(false)); tool(3, 0, toolbarWidth, "canvas", () -> properties(true)); tool(4, 0, toolbarWidth, "undo", () -> restore(false)); tool(5, 0, toolbarWidth, "redo", () -> restore(true));
        // The snap button cycles the grid through 1, 4, 8 and back to 1.
        tool(0, 1, toolbarWidth, "duplicate", this::duplicate); tool(1, 1, toolbarWidth, "delete", this::delete); tool(2, 1, toolbarWidth, "arrange", this::arrange); tool(3, 1, toolbarWidth, "lock", this::toggleLock); tool(4, 1, toolbarWidth, "snap", () -> grid = grid == 1 ? 4 : grid == 4 ? 8 : 1); tool(5, 1, toolbarWidth, "preview", this::previewMenu);
        int y = f_96544_ - 25, bw = Math.max(42, (f_96543_ - 22) / 4);
        button(7, y, bw, "cancel", this::m_7379_); button(12 + bw, y, bw, "fit", this::fit); button(17 + bw * 2, y, bw, "more", this::more); button(22 + bw * 3, y, bw, "apply_layout", this::apply);
    }

    /**
     * Places a button on the toolbar grid: x = 7 + col*(width+2) and y = 7 for row 0 or 30 for row
     * 1.
     */
    private void tool(int col, int row, int width, String key, Runnable action) { button(7 + col * (width + 2), 7 + row * 23, width, key, action); }
    /**
     * Registers the widget with the screen and stores it under its key, replacing any previous
     * button with that key.
     */
    private void button(int x, int y, int w, String key, Runnable action) { controls.put(key, m_142416_(EditorWidgets.button(tr(key), b -> action.run()).m_252987_(x, y, w, 20).m_253136_())); }
    /**
     * The recovery menu's four entries map to indices 0 to 3. The last entry saves the current
     * document before handing control to the parent's page-contents editor.
     */
    private void more() { finishDrag(); options.open(tr("recovery"), List.of(tr("reset"), tr("rebuild_base"), tr("legacy"), tr("edit_page_contents")), 0, i -> {
        // Reset and rebuild commit through replace, so they can be undone. A confirm dialog
        // returns here, except when the legacy choice is confirmed: that saves an empty result and
        // goes back to the parent.
        if (i == 0) f_96541_.m_91152_(new EditorConfirmScreen(yes -> { if (yes) replace(initial); f_96541_.m_91152_(this); }, tr("reset"), tr("reset_confirm")));
        else if (i == 1) f_96541_.m_91152_(new EditorConfirmScreen(yes -> { if (yes) { replace(parent.baseUi(draw)); fit(); } f_96541_.m_91152_(this); }, tr("rebuild_base"), tr("rebuild_confirm")));
        else if (i == 2) f_96541_.m_91152_(new EditorConfirmScreen(yes -> { if (yes) { save.accept(Optional.empty()); f_96541_.m_91152_(parent); } else f_96541_.m_91152_(this); }, tr("legacy"), tr("legacy_confirm")));
        else { save.accept(Optional.of(document())); parent.editPageContents(); }
    }, f_96544_); }
    /**
     * Runs every frame so button states follow the selection, the preview mode and the history.
     * Duplicate and delete are first enabled by the shared rule and then narrowed by
     * protectedSelection, which uses the stricter delete rule for delete.
     */
    private void updateControls() { controls.get("undo").f_93623_ = history.canUndo() && !previewOnly; controls.get("redo").f_93623_ = history.canRedo() && !previewOnly; for (String key : List.of("properties", "duplicate", "delete", "arrange", "lock")) controls.get(key).f_93623_ = selected >= 0 && !previewOnly; controls.get("duplicate").f_93623_ = selected >= 0 && !previewOnly && !protectedSelection(false); controls.get("delete").f_93623_ = selected >= 0 && !previewOnly && !protectedSelection(true); controls.get("duplicate").m_257544_(Tooltip.m_257550_(tr("selection_limits"))); controls.get("delete").m_257544_(Tooltip.m_257550_(tr("selection_limits"))); controls.get("add").f_93623_ = controls.get("canvas").f_93623_ = !previewOnly; controls.get("snap").m_93666_(tr("snap_value", grid)); controls.get("layers").m_93666_(tr(f_96543_ >= 600 ? layersExpanded ? "collapse_layers" : "expand_layers" : "layers")); controls.get("preview").m_93666_(tr(previewOnly ? "edit_mode" : "preview")); }
    /**
     * finishDrag runs first so a drag still in progress is included in the saved value.
     */
    private void apply() { finishDrag(); save.accept(Optional.of(history.value())); f_96541_.m_91152_(parent); }
    /**
     * After undo or redo, removes selected ids that no longer exist. The primary index becomes the
     * first remaining selected element in document order, because old indices may no longer be
     * valid.
     */
    private void restore(boolean redo) { finishDrag(); if (redo) history.redo(); else history.undo(); selection.removeIf(id -> document().elements().stream().noneMatch(item -> item.id().equals(id))); selected = selection.isEmpty() ? -1 : IntStream.range(0, document().elements().size()).filter(i -> selection.contains(document().elements().get(i).id())).findFirst().orElse(-1); scene = null; }
    /**
     * Index -1 opens the properties screen for the canvas itself rather than for an element.
     */
    private void properties(boolean canvas) { finishDrag(); if (canvas || selected >= 0) f_96541_.m_91152_(new UiElementPropertiesScreen(this, canvas ? -1 : selected)); }
    /**
     * On wide screens this toggles the side panel and resets zoom and pan, because the canvas
     * bounds change. On narrow screens it lists every element in a popup, and choosing one selects
     * it and leaves preview mode.
     */
    private void layers() { finishDrag(); if (f_96543_ >= 600) { layersExpanded = !layersExpanded; fit(); return; } var list = document().elements(); options.open(tr("layers"), list.stream().map(e -> Component.m_237113_(layerLabel(e) + " · ").m_7220_(tr("type." + e.type()))).toList(), Math.max(0, selected), index -> { select(index, false); previewOnly = false; }, f_96544_); }

    /**
     * Draw mode offers only four element types. A new element is placed at 40,60 with size 100x28,
     * or 100x100 for details. A new slot takes index slotCount, which puts it after the existing
     * slots. The element is selected only if the codec accepts the new document.
     */
    private void add() { finishDrag(); List<String> types = draw ? List.of("panel", "image", "text", "button") : List.of("panel", "image", "text", "button", "slot", "details"); options.open(tr("add"), types.stream().map(t -> tr("type." + t)).toList(), 0, i -> { String type = types.get(i); JsonObject e = UiTemplates.element(uniqueId(type), type, 40, 60, 100, type.equals("details") ? 100 : 28); if (type.equals("text")) e.addProperty("text", tr("new_text").getString()); if (type.equals("slot")) e.addProperty("index", document().slotCount()); JsonObject root = UiDocumentCodec.toJson(document()); root.getAsJsonArray("elements").add(e); if (commitJson(root)) select(document().elements().size() - 1, false); }, f_96544_); }
    /**
     * Picks the first free numbered id; for example, if panel_1 and panel_2 exist, it returns
     * panel_3.
     */
    private String uniqueId(String prefix) { Set<String> ids = new java.util.HashSet<>(); document().elements().forEach(e -> ids.add(e.id())); int i = 1; while (ids.contains(prefix + "_" + i)) i++; return prefix + "_" + i; }
    /**
     * Relies on the JSON element array matching document order, because element i is copied from
     * array index i. Copy ids try type_copy, then type_copy_1, type_copy_2 and so on. Each copy is
     * offset by 8 and capped at 4096, and each slot copy gets the next free slot index. On success
     * the copies become the selection, with the last appended copy as primary.
     */
    private void duplicate() { finishDrag(); if (selected < 0 || protectedSelection(false)) return; var ids = selectedIds(); JsonObject root = UiDocumentCodec.toJson(document()); var array = root.getAsJsonArray("elements"); Set<String> used = new java.util.HashSet<>(); document().elements().forEach(e -> used.add(e.id())); Set<String> created = new LinkedHashSet<>(); int slot = document().slotCount(); for (int i = 0; i < document().elements().size(); i++) { var e = document().elements().get(i); if (!ids.contains(e.id())) continue; JsonObject copy = array.get(i).getAsJsonObject().deepCopy(); String id = e.type() + "_copy"; for (int n = 1; used.contains(id); ) id = e.type() + "_copy_" + n++; used.add(id); created.add(id); copy.addProperty("id", id); copy.addProperty("x", Math.min(4096, e.x() + 8)); copy.addProperty("y", Math.min(4096, e.y() + 8)); if (e.type().equals("slot")) copy.addProperty("index", slot++); array.add(copy); } if (commitJson(root)) { selection.clear(); selection.addAll(created); selected = document().elements().size() - 1; } }
    /**
     * Removes entries from the end backwards so later indices stay valid. It then renumbers the
     * remaining slots densely in their old index order; for example, slots 0, 2 and 3 become 0, 1
     * and 2.
     */
    private void delete() { finishDrag(); if (selected < 0 || protectedSelection(true)) return; var ids = selectedIds(); JsonObject root = UiDocumentCodec.toJson(document()); var array = root.getAsJsonArray("elements"); for (int i = array.size() - 1; i >= 0; i--) if (ids.contains(array.get(i).getAsJsonObject().get("id").getAsString())) array.remove(i); var slots = new java.util.ArrayList<JsonObject>(); for (var value : array) { JsonObject e = value.getAsJsonObject(); if (e.get("type").getAsString().equals("slot")) slots.add(e); } slots.sort(java.util.Comparator.comparingInt(e -> e.get("index").getAsInt())); for (int i = 0; i < slots.size(); i++) slots.get(i).addProperty("index", i); if (commitJson(root)) { selection.clear(); selected = -1; } }
    /**
     * Swaps the primary element with its neighbor in list order. Hit tests check later elements
     * first, so a later position acts as higher in the stack.
     */
    private void reorder(int delta) { finishDrag(); if (selected < 0 || selected + delta < 0 || selected + delta >= document().elements().size()) return; JsonObject root = UiDocumentCodec.toJson(document()); var elements = root.getAsJsonArray("elements"); JsonElement other = elements.get(selected + delta); elements.set(selected + delta, elements.get(selected)); elements.set(selected, other); if (commitJson(root)) selected += delta; }
    /**
     * Parsing the JSON through the codec validates it. On failure the exception message is shown
     * as the status, and the document and history stay unchanged.
     */
    boolean commitJson(JsonObject root) { try { replace(UiDocumentCodec.read(root.toString(), draw)); status = ""; return true; } catch (RuntimeException ex) { status = ex.getMessage(); return false; } }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
        // The viewport is stored every frame so the mouse handlers convert screen coordinates with
        // the same transform that was drawn.
        m_280273_(g); updateControls(); var area = canvasBounds(); viewport = canvasViewport(); g.m_280509_(area.x(), area.y(), area.right(), area.bottom(), 0xFF202838);
        // The scene is rebuilt only when it was cleared or its document differs from the current
        // one; for example, after each drag update.
        if (scene == null || !scene.document().equals(document())) scene = new UiScene(document(), preview);
        // The finally block makes sure m_280618_ runs after m_280588_ even if rendering throws. In
        // edit mode, selected elements get a gold outline plus a 5-pixel square at the
        // bottom-right corner, which is the resize handle that mouse clicks test for. Other
        // elements get a faint outline.
        g.m_280588_(area.x(), area.y(), area.right(), area.bottom()); try { scene.render(g, mx, my, viewport); if (!previewOnly) for (int i = 0; i < document().elements().size(); i++) { var e = document().elements().get(i); var r = e.bounds(document().width(), document().height()); int x = (int) (viewport.x() + r.x() * viewport.scale()), y = (int) (viewport.y() + r.y() * viewport.scale()), w = Math.max(1, (int) (r.width() * viewport.scale())), h = Math.max(1, (int) (r.height() * viewport.scale())); g.m_280637_(x, y, w, h, selectedIds().contains(e.id()) ? 0xFFFFCD66 : 0x306EA2CC); if (selectedIds().contains(e.id())) g.m_280509_(x + w - 5, y + h - 5, x + w, y + h, 0xFFFFCD66); } } finally { g.m_280618_(); }
        // Rows list the last element first, so the top row is the element drawn on top.
        // layerScroll is clamped here because elements may have been removed; for example, 20
        // elements with 16 rows allow a scroll of 0 to 4.
        if (showLayers()) { EditorTheme.panel(g, 8, 56, 148, f_96544_ - 105); g.m_280614_(f_96547_, tr("layers"), 14, 62, 0xFFE6EEF7, false); int count = document().elements().size(); layerScroll = Math.max(0, Math.min(layerScroll, Math.max(0, count - layerRows()))); for (int row = 0; row < layerRows() && layerScroll + row < count; row++) { int i = count - 1 - layerScroll - row, y = 78 + row * 20; var e = document().elements().get(i); EditorTheme.row(g, 12, y - 1, 140, 19, selectedIds().contains(e.id()), mx >= 12 && mx < 152 && my >= y - 1 && my < y + 18); g.m_280056_(f_96547_, f_96547_.m_92834_(layerLabel(e), 130), 16, y + 4, i == selected ? 0xFFFFFFFF : 0xFF9AAFC4, false);} if (selected >= 0) { var e = document().elements().get(selected); g.m_280056_(f_96547_, "X " + e.x() + "  Y " + e.y(), 14, f_96544_ - 80, 0xFFE6EEF7, false); g.m_280056_(f_96547_, e.width() + " × " + e.height(), 14, f_96544_ - 67, 0xFF9AAFC4, false);} }
        // The zoom is shown as a percentage, and the primary element's id is prefixed in edit
        // mode. A non-blank status, such as a codec error, is drawn on the line below.
        super.m_88315_(g, mx, my, tick); String hint = previewOnly ? tr("preview_hint").getString() : tr("canvas_hint", Math.round(zoom * 100)).getString(); if (selected >= 0 && !previewOnly) hint = document().elements().get(selected).id() + " · " + hint; g.m_280056_(f_96547_, f_96547_.m_92834_(hint, f_96543_ - 16), 8, f_96544_ - 46, 0xFF9AAFC4, false); if (!status.isBlank()) g.m_280056_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 16), 8, f_96544_ - 36, 0xFFAA66, false);
        options.render(g, f_96547_, f_96543_, f_96544_);
    }

    /**
     * Checks run in order: the popup, the layer panel rows, then the canvas. A layer row maps to
     * the same reversed index used when drawing. On the canvas, the middle button starts panning.
     * A left press within 7 screen pixels of a single unlocked selection's bottom-right corner
     * starts a resize; otherwise locked elements are skipped and the topmost element is hit-tested
     * first. With m_96637_ the hit element is toggled. Clicking an already selected element keeps
     * the group selected so it can be dragged together, and clicking empty canvas clears the
     * selection.
     */
    @Override public boolean m_6375_(double mx, double my, int button) { finishDrag(); if (options.mouseClicked(mx, my, button, f_96543_, f_96544_)) return true; if (showLayers() && mx >= 8 && mx < 156 && my >= 78 && my < 78 + layerRows() * 20) { int i = document().elements().size() - 1 - layerScroll - (int) ((my - 78) / 20); if (i >= 0 && i < document().elements().size()) { select(i, m_96637_()); previewOnly = false; if (button == 1) properties(false); } return true; } if (canvasBounds().contains(mx, my) && viewport != null) { m_7522_(null); if (button == 2) { panning = true; return true; } if (previewOnly) { scene.click(mx, my, button); return true; } double x = viewport.localX(mx), y = viewport.localY(my); if (button == 0 && selected >= 0 && selectedIds().size() == 1 && !document().elements().get(selected).locked()) { var r = document().elements().get(selected).bounds(document().width(), document().height()); if (Math.abs(x - r.right()) < 7 / viewport.scale() && Math.abs(y - r.bottom()) < 7 / viewport.scale()) { startDrag(x, y, true); return true; } } for (int i = document().elements().size() - 1; i >= 0; i--) { if (document().elements().get(i).locked()) continue; var r = document().elements().get(i).bounds(document().width(), document().height()); if (r.contains(x, y)) { if (m_96637_()) { select(i, true); return true; } if (!selectedIds().contains(document().elements().get(i).id())) select(i, false); else selected = i; if (button == 1) properties(false); else if (button == 0) startDrag(x, y, false); return true; } } selected = -1; selection.clear(); return true; } return super.m_6375_(mx, my, button); }
    /**
     * Records the press point in document units and snapshots the committed document and the
     * selection. Every later move is computed from these values, not from the previous move.
     */
    private void startDrag(double x, double y, boolean resize) { finishDrag(); if (selected < 0 || selected >= document().elements().size()) return; startX = x; startY = y; startElement = document().elements().get(selected); resizing = resize; dragBase = history.value(); dragging = dragBase; dragSelection = selectedIds(); }
    /**
     * Commits the whole drag as one history entry, so a single undo reverses it.
     */
    private void finishDrag() { if (dragging == null) return; history.commit(dragging); dragging = null; dragBase = null; dragSelection = Set.of(); startElement = null; scene = null; }
    @Override public void m_7861_() { finishDrag(); panning = false; super.m_7861_(); }
    /**
     * The offset is measured from the press point to the current point and snapped to the grid, or
     * to 1 while m_96638_ is held. Resizing rebuilds from dragBase, with width and height kept
     * between 4 and 4096. It shifts x and y to keep the anchored edge fixed; for example, with an
     * anchor ending in right, widening 100 to 120 adds 20 to x, and with one ending in center it
     * adds 10. If the dragged element is gone from dragBase, the drag ends.
     */
    @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) { if (panning && button == 2) { panX += dx; panY += dy; return true; } if (dragging == null || dragBase == null || viewport == null || button != 0) return super.m_7979_(mx, my, button, dx, dy); int step = m_96638_() ? 1 : grid; int dxGrid = UiEditHistory.snap(viewport.localX(mx) - startX, step), dyGrid = UiEditHistory.snap(viewport.localY(my) - startY, step); int index = IntStream.range(0, dragBase.elements().size()).filter(i -> dragBase.elements().get(i).id().equals(startElement.id())).findFirst().orElse(-1); if (index < 0) { finishDrag(); return true; } JsonObject root = UiDocumentCodec.toJson(dragBase); JsonObject e = root.getAsJsonArray("elements").get(index).getAsJsonObject(); if (resizing) { int w = Math.max(4, Math.min(4096, startElement.width() + dxGrid)), h = Math.max(4, Math.min(4096, startElement.height() + dyGrid)); e.addProperty("width", w); e.addProperty("height", h); e.addProperty("x", clamp(startElement.x() + (startElement.anchor().endsWith("right") ? w - startElement.width() : startElement.anchor().endsWith("center") ? (w - startElement.width()) / 2 : 0))); e.addProperty("y", clamp(startElement.y() + (startElement.anchor().startsWith("bottom") ? h - startElement.height() : startElement.anchor().startsWith("middle") ? (h - startElement.height()) / 2 : 0))); dragging = UiDocumentCodec.read(root.toString(), draw); scene = null; return true; } dragging = UiSelectionOps.move(dragBase, dragSelection, dxGrid, dyGrid, draw); scene = null; return true; }
    /**
     * Keeps positions within ±4096, the same bound the width and height use in the other
     * direction.
     */
    private static int clamp(int value) { return Math.max(-4096, Math.min(4096, value)); }
    /**
     * Releasing the left button commits the drag, so a second click is not needed to finish it.
     */
    @Override public boolean m_6348_(double mx, double my, int button) { if (button == 2) { panning = false; return true; } if (button == 0 && dragging != null) { finishDrag(); return true; } return super.m_6348_(mx, my, button); }
    /**
     * Over the layer panel, each scroll notch moves 3 rows within the valid range. Zooming with
     * m_96637_ multiplies zoom by 1.15 per notch, limited to 0.5 to 4. It then adjusts the pan so
     * the document point under the cursor stays under the cursor; for example, zoom 1 becomes 1.15
     * after one notch up.
     */
    @Override public boolean m_6050_(double mx, double my, double delta) { if (options.mouseScrolled(delta, f_96544_)) return true; if (showLayers() && mx >= 8 && mx < 156 && my >= 56 && my < f_96544_ - 49) { layerScroll = Math.max(0, Math.min(Math.max(0, document().elements().size() - layerRows()), layerScroll - (int) Math.signum(delta) * 3)); return true; } if (canvasBounds().contains(mx, my) && viewport != null) { if (m_96637_()) { finishDrag(); double ux = viewport.localX(mx), uy = viewport.localY(my); zoom = Math.max(0.5, Math.min(4.0, zoom * Math.pow(1.15, delta))); var next = canvasViewport(); panX += mx - (next.x() + ux * next.scale()); panY += my - (next.y() + uy * next.scale()); return true; } if (previewOnly && scene != null) return scene.scroll(mx, my, delta); } return super.m_6050_(mx, my, delta); }

    // Key codes are GLFW: 340-347 modifiers, 90 Z, 89 Y, 83 S, 68 D, 65 A, 268 Home, 257 Enter, 261 Delete, 262-265 arrows
    @Override public boolean m_7933_(int key, int scan, int mods) { if (key < 340 || key > 347) finishDrag(); if (options.keyPressed(key, f_96544_)) return true; if (!previewOnly && m_96637_() && key == 90) { restore(m_96638_()); return true; } if (!previewOnly && m_96637_() && key == 89) { restore(true); return true; } if (m_96637_() && key == 83) { apply(); return true; } if (!previewOnly && m_96637_() && key == 68) { duplicate(); return true; } if (!previewOnly && m_96637_() && key == 65) { selection.clear(); selected = -1; for (int i = 0; i < document().elements().size(); i++) { var e = document().elements().get(i); if (!e.locked()) { selection.add(e.id()); selected = i; } } return true; } if (key == 268) { fit(); return true; } if (key == 257 && !previewOnly && selected >= 0) { properties(false); return true; } if (key == 261 && !previewOnly) { delete(); return true; } if (selected >= 0 && !previewOnly && key >= 262 && key <= 265) { int step = m_96638_() ? 10 : 1; replace(UiSelectionOps.move(document(), selectedIds(), key == 262 ? step : key == 263 ? -step : 0, key == 264 ? step : key == 265 ? -step : 0, draw)); return true; } return super.m_7933_(key, scan, mods); }
    /**
     * Swallows typed characters while the popup is open so they do not reach the screen's widgets.
     */
    @Override public boolean m_5534_(char c, int mods) { return options.isOpen() || super.m_5534_(c, mods); }
    /**
     * Asks for confirmation only when the committed document differs from `initial`. Choosing no
     * returns to this editor with its state intact.
     */
    @Override public void m_7379_() { finishDrag(); if (!history.value().equals(initial)) f_96541_.m_91152_(new EditorConfirmScreen(yes -> f_96541_.m_91152_(yes ? parent : this), tr("discard"), tr("discard_confirm"))); else f_96541_.m_91152_(parent); }

    /**
     * If preview mode is already on, the preview button simply returns to edit mode instead of
     * opening the menu.
     */
    private void previewMenu() { finishDrag(); if (previewOnly) { previewOnly = false; scene = null; return; } options.open(tr("preview"), List.of(tr("preview_mode"), tr("fullscreen")), 0, i -> { if (i == 0) { previewOnly = true; scene = null; } else f_96541_.m_91152_(new UiLayoutPreviewScreen(this, document(), draw, parent.pages())); }, f_96544_); }
    /**
     * If any selected element is unlocked, all selected elements are locked; only when every
     * selected element is already locked does this unlock them.
     */
    private void toggleLock() { finishDrag(); if (selected < 0) return; var ids = selectedIds(); boolean lock = document().elements().stream().anyMatch(e -> ids.contains(e.id()) && !e.locked()); JsonObject root = UiDocumentCodec.toJson(document()); for (var value : root.getAsJsonArray("elements")) { JsonObject e = value.getAsJsonObject(); if (ids.contains(e.get("id").getAsString())) e.addProperty("locked", lock); } commitJson(root); }
    /**
     * Menu indices are the alignment modes first, then lower, raise, copy style and paste style.
     * The enable check requires at least one unlocked selected element for the first six modes and
     * at least three for the modes after them. Lower and raise need exactly one unlocked element
     * with a neighbor in that direction. Copy style stores the primary element's full JSON. Errors
     * from any action appear in the status line.
     */
    private void arrange() { finishDrag(); if (selected < 0) return; var modes = UiSelectionOps.Align.values(); List<Component> labels = new java.util.ArrayList<>(); for (var mode : modes) labels.add(tr("align_selection." + mode.name().toLowerCase(java.util.Locale.ROOT))); labels.add(tr("lower")); labels.add(tr("raise")); labels.add(tr("copy_style")); labels.add(tr("paste_style")); options.open(tr("arrange"), labels, 0, i -> { try { if (i < modes.length) replace(UiSelectionOps.align(document(), selectedIds(), modes[i], draw)); else if (i == modes.length) reorder(-1); else if (i == modes.length + 1) reorder(1); else if (i == modes.length + 2) copiedStyle = UiDocumentCodec.toJson(document()).getAsJsonArray("elements").get(selected).getAsJsonObject().deepCopy(); else if (copiedStyle != null) replace(UiSelectionOps.pasteStyle(document(), selectedIds(), copiedStyle, draw)); } catch (RuntimeException error) { status = error.getMessage(); } }, f_96544_, i -> { long unlocked = document().elements().stream().filter(e -> selectedIds().contains(e.id()) && !e.locked()).count(); return i < modes.length ? unlocked > 0 && (i < 6 || unlocked >= 3) : i == modes.length ? selectedIds().size() == 1 && unlocked == 1 && selected > 0 : i == modes.length + 1 ? selectedIds().size() == 1 && unlocked == 1 && selected < document().elements().size() - 1 : i == modes.length + 2 ? selectedIds().size() == 1 : copiedStyle != null && unlocked > 0; }); }
}
