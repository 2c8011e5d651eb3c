/*
 * Edits the ordered pages of a LayoutEditScreen draft on a private copy of the list. A popup
 * picker selects one page, four buttons add, move up, move down and remove pages, and two text
 * fields edit the selected page's id and background. storeSelected writes the fields into the
 * selected PageDraft, and loadSelected copies that page back into the fields; loadingFields keeps
 * the second step from triggering the first. Slot bindings and background textures are chosen in
 * child screens whose callbacks replace the selected PageDraft. apply validates all pages before
 * passing the list to parent.updatePages, while cancel compares against the starting pages and
 * asks before discarding changes.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.client.LayoutDraft.PageDraft;
import com.belmeza.talenteditor.client.LayoutDraft.SlotDraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Compact manager for ordered LayoutDraft pages; slot bindings open separately.
 */
public final class LayoutPageEditorScreen extends EditorScreen {
    /**
     * Enforced only when adding pages; the constructor accepts any number of pages.
     */
    private static final int MAX_PAGES = 64;
    /**
     * Checked in apply against the slot count summed over all pages, not per page.
     */
    private static final int MAX_TOTAL_SLOTS = 4096;
    private final LayoutEditScreen parent;
    private final List<SlotDraft> defaultSlots;
    /**
     * A working copy: edits replace entries here and never touch the list the caller passed in.
     */
    private final ArrayList<PageDraft> pages;
    /**
     * Snapshot used by returnWithoutApplying to tell whether anything changed.
     */
    private final List<PageDraft> originalPages;
    /**
     * True while loadSelected fills the fields, so the responders skip storing the values it
     * writes.
     */
    private boolean loadingFields;
    /**
     * Index into pages, or -1 when there are no pages.
     */
    private int selected = -1;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private Button pagePicker;
    private Button contents;
    private EditBox idField;
    private EditBox backgroundField;
    private Button backgroundPickerButton;
    private String status = "";

    public LayoutPageEditorScreen(LayoutEditScreen parent, List<PageDraft> pages,
            List<SlotDraft> defaultSlots) {
        super(Component.m_237115_("screen.talent_editor.layout.page_editor.title"));
        this.parent = parent;
        this.pages = new ArrayList<>(pages);
        this.originalPages = List.copyOf(pages);
        this.defaultSlots = List.copyOf(defaultSlots);
        if (!pages.isEmpty()) {
            selected = 0;
        }
    }

    @Override
    protected void m_7856_() {
        int x = 16;
        int w = f_96543_ - 32;
        int gap = 6;
        // The popup lists page ids. Picking one first stores the current fields into the old page,
        // so unsaved typing is not lost when switching.
        pagePicker = m_142416_(EditorWidgets.button(Component.m_237119_(), button ->
                options.open(f_96539_, pages.stream()
                                .map(page -> Component.m_237113_(page.id())).toList(),
                        Math.max(0, selected), index -> {
                            storeSelected();
                            selected = index;
                            loadSelected();
                        }, f_96544_))
                .m_252987_(x, 30, w, 20).m_253136_());
        // Four equal buttons with three gaps between them; for example, w 288 gives (288 - 18) / 4
        // = 67 each.
        int buttonWidth = (w - gap * 3) / 4;
        String[] keys = {"add", "up", "down", "remove"};
        // Parallel to keys: entry i is the action of the button labelled with keys[i].
        Runnable[] actions = {this::addPage, () -> movePage(-1), () -> movePage(1), this::removePage};
        for (int i = 0; i < 4; i++) {
            int at = i;
            m_142416_(EditorWidgets.button(Component.m_237115_(
                            "screen.talent_editor.layout.page." + keys[i]),
                    button -> actions[at].run())
                    .m_252987_(x + i * (buttonWidth + gap), 57, buttonWidth, 20).m_253136_());
        }
        idField = new EditBox(f_96547_, x, 100, w, 20,
                Component.m_237115_("screen.talent_editor.layout.page.id"));
        // Matches the 64-character limit that apply's id pattern enforces.
        idField.m_94199_(64);
        m_142416_(idField);
        backgroundField = new EditBox(f_96547_, x, 136, w - 54, 20,
                Component.m_237115_("screen.talent_editor.layout.page.background"));
        backgroundField.m_94199_(512);
        m_142416_(backgroundField);
        backgroundPickerButton = m_142416_(EditorWidgets.button(Component.m_237113_("…"),
                button -> openBackgroundPicker())
                .m_252987_(x + w - 48, 136, 48, 20).m_253136_());
        contents = m_142416_(EditorWidgets.button(
                        UiCanvasEditorScreen.tr("bindings"), button -> openSlots())
                .m_252987_(x, 166, w, 20).m_253136_());
        int half = (w - gap) / 2;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"),
                        button -> returnWithoutApplying())
                .m_252987_(x, f_96544_ - 28, half, 20).m_253136_());
        m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("apply_layout"), button -> apply())
                .m_252987_(x + half + gap, f_96544_ - 28, w - half - gap, 20).m_253136_());
        // The fields are filled before the responders are attached, so this first load cannot
        // write anything back.
        loadSelected();
        // Every keystroke rebuilds the selected PageDraft and clears any error shown in status.
        idField.m_94151_(value -> {
            if (!loadingFields) {
                storeSelected();
                status = "";
            }
        });
        backgroundField.m_94151_(value -> {
            if (!loadingFields) {
                storeSelected();
                status = "";
            }
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics,
            int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.layout.page.id"),
                16, 88, 0xFF9AAFC4, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("screen.talent_editor.layout.page.background"),
                16, 124, 0xFF9AAFC4, false);
        if (f_96544_ >= 290) {
            graphics.m_280554_(f_96547_, UiCanvasEditorScreen.tr("pages_hint"),
                    16, 195, f_96543_ - 32, 0xFF9AAFC4);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 32),
                    16, f_96544_ - 42, 0xFFAA66, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override public boolean m_6375_(double mx, double my, int b) {
        return options.mouseClicked(mx, my, b, f_96543_, f_96544_) || super.m_6375_(mx, my, b);
    }
    @Override public boolean m_6050_(double mx, double my, double delta) {
        return options.mouseScrolled(delta, f_96544_) || super.m_6050_(mx, my, delta);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        return options.keyPressed(key, f_96544_) || super.m_7933_(key, scan, modifiers);
    }
    @Override public boolean m_5534_(char character, int modifiers) {
        return options.isOpen() || super.m_5534_(character, modifiers);
    }

    private void addPage() {
        // Stored before the limit check, so the current edits are kept even when adding is
        // refused.
        storeSelected();
        if (pages.size() >= MAX_PAGES) {
            status = Component.m_237115_("screen.talent_editor.layout.page.limit").getString();
            return;
        }
        Set<String> ids = new HashSet<>();
        pages.forEach(page -> ids.add(page.id()));
        // Takes the lowest free number, so gaps are filled first: with only page_2 present the new
        // page is page_1, and with page_1 and page_2 it is page_3.
        int suffix = 1;
        while (ids.contains("page_" + suffix)) {
            suffix++;
        }
        // New pages start with the default slots, so they pass apply's empty-slot check without
        // further editing.
        pages.add(new PageDraft("page_" + suffix, "", defaultSlots));
        selected = pages.size() - 1;
        loadSelected();
        status = "";
    }

    private void removePage() {
        // Nothing is stored first, because the selected page is being discarded.
        if (selected < 0 || selected >= pages.size()) {
            return;
        }
        pages.remove(selected);
        // Selection stays at the same index, or moves to the new last page; for example, removing
        // index 2 of 3 selects 1, and removing the only page gives -1.
        selected = Math.min(selected, pages.size() - 1);
        loadSelected();
        status = "";
    }

    private void movePage(int delta) {
        // Stored first, so the swap carries the page's current field values.
        storeSelected();
        int target = selected + delta;
        if (selected < 0 || target < 0 || target >= pages.size()) {
            return;
        }
        Collections.swap(pages, selected, target);
        selected = target;
        loadSelected();
        status = "";
    }

    private void openSlots() {
        if (selected < 0 || selected >= pages.size() || f_96541_ == null) {
            return;
        }
        storeSelected();
        var page = pages.get(selected);
        // Pages without slots open with the default slots as the starting bindings.
        var initial = page.slots().isEmpty() ? defaultSlots : page.slots();
        f_96541_.m_91152_(new LayoutBindingScreen(this, parent.bootstrap(),
                initial, defaultSlots.size(), this::updateSelectedSlots));
    }

    private void openBackgroundPicker() {
        if (selected < 0 || selected >= pages.size() || f_96541_ == null) {
            return;
        }
        storeSelected();
        // The fields are stored before leaving, because chooseBackground rebuilds the page from
        // the stored entry.
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.TEXTURE,
                parent.bootstrap(), this::chooseBackground));
    }

    /**
     * Writes only into pages; the background field shows the new value once loadSelected copies
     * the page back into it.
     */
    private void chooseBackground(ResourceLocation id) {
        if (selected < 0 || selected >= pages.size()) {
            return;
        }
        PageDraft page = pages.get(selected);
        pages.set(selected, new PageDraft(page.id(), id.toString(), page.slots()));
    }

    private void updateSelectedSlots(List<SlotDraft> slots) {
        if (selected < 0 || selected >= pages.size()) {
            return;
        }
        PageDraft page = pages.get(selected);
        pages.set(selected, new PageDraft(page.id(), page.background(), slots));
    }

    private void apply() {
        // Each check stops at the first failing page and reports it in status, leaving the parent
        // untouched.
        storeSelected();
        HashSet<String> ids = new HashSet<>();
        HashSet<String> fixedTalents = new HashSet<>();
        int totalSlots = 0;
        for (PageDraft page : pages) {
            // Only lowercase letters, digits, underscore, dot and hyphen, 1 to 64 characters;
            // "Page 1" fails on the capital letter and the space.
            if (!page.id().matches("[a-z0-9_.-]{1,64}")) {
                status = Component.m_237110_("screen.talent_editor.layout.page.invalid_id",
                        page.id()).getString();
                return;
            }
            if (!ids.add(page.id())) {
                status = Component.m_237110_("screen.talent_editor.layout.page.duplicate_id",
                        page.id()).getString();
                return;
            }
            if (!page.background().isBlank()) {
                ResourceLocation parsed = ResourceLocation.m_135820_(page.background());
                // A blank background is allowed, but a non-blank one must parse and also contain a
                // colon, so an id without a namespace is refused even if it parses.
                if (parsed == null || !page.background().contains(":")) {
                    status = Component.m_237110_(
                            "screen.talent_editor.layout.page.invalid_background",
                            page.id()).getString();
                    return;
                }
            }
            // Every page needs at least one slot.
            if (page.slots().isEmpty()) {
                status = Component.m_237110_(
                        "screen.talent_editor.layout.page.no_slots", page.id()).getString();
                return;
            }
            totalSlots += page.slots().size();
            for (SlotDraft slot : page.slots()) {
                // fixedTalents spans all pages, so a talent may be bound at most once across the
                // whole layout; blank bindings may repeat freely.
                if (!slot.talent().isBlank() && !fixedTalents.add(slot.talent())) {
                    status = Component.m_237110_(
                            "screen.talent_editor.layout.slot.duplicate_binding",
                            slot.talent()).getString();
                    return;
                }
            }
        }
        if (totalSlots > MAX_TOTAL_SLOTS) {
            status = Component.m_237115_("screen.talent_editor.layout.page.slot_limit").getString();
            return;
        }
        // The parent receives the working list and is then shown again.
        parent.updatePages(pages);
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    /**
     * Does nothing before the fields exist or when no page is selected.
     */
    private void storeSelected() {
        if (selected < 0 || selected >= pages.size() || idField == null
                || backgroundField == null) {
            return;
        }
        PageDraft page = pages.get(selected);
        // Surrounding whitespace is stripped, so "  page_1 " is stored as "page_1".
        pages.set(selected, new PageDraft(idField.m_94155_().strip(),
                backgroundField.m_94155_().strip(), page.slots()));
    }

    private void loadSelected() {
        if (idField == null || backgroundField == null) {
            return;
        }
        // Setting field text fires the responders; without this flag they would store half-loaded
        // values. The finally block clears the flag even on the early return.
        loadingFields = true;
        try {
            // For example, "2 / 5 · page_2" for the second of five pages.
            pagePicker.m_93666_(pages.isEmpty()
                    ? UiCanvasEditorScreen.tr("no_pages")
                    : Component.m_237113_((selected + 1) + " / " + pages.size() + " · "
                    + pages.get(selected).id()));
            pagePicker.f_93623_ = !pages.isEmpty();
            contents.f_93623_ = selected >= 0 && selected < pages.size();
            // With no selection the fields are cleared and locked, and the picker, bindings and
            // background buttons are disabled.
            if (selected < 0 || selected >= pages.size()) {
                idField.m_94144_("");
                backgroundField.m_94144_("");
                idField.m_94186_(false);
                backgroundField.m_94186_(false);
                backgroundPickerButton.f_93623_ = false;
                return;
            }
            PageDraft page = pages.get(selected);
            idField.m_94186_(true);
            backgroundField.m_94186_(true);
            backgroundPickerButton.f_93623_ = true;
            idField.m_94144_(page.id());
            backgroundField.m_94144_(page.background());
        } finally {
            loadingFields = false;
        }
    }

    private void returnWithoutApplying() {
        if (f_96541_ == null) {
            return;
        }
        // Pending typing is stored first, so the comparison sees it as a change.
        storeSelected();
        if (pages.equals(originalPages)) {
            f_96541_.m_91152_(parent);
        } else {
            // Yes returns to the parent without applying; no returns here with the working list
            // intact.
            f_96541_.m_91152_(new EditorConfirmScreen(yes ->
                    f_96541_.m_91152_(yes ? parent : this),
                    UiCanvasEditorScreen.tr("discard"),
                    UiCanvasEditorScreen.tr("discard_confirm")));
        }
    }

    @Override
    public void m_7379_() {
        // Closing goes through the same unsaved-change check as Cancel.
        returnWithoutApplying();
    }
}
