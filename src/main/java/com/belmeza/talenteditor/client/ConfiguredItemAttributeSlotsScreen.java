/*
 * Lets the user tick the slots for one attribute modifier. Rows come from the fixed SLOTS list,
 * and each click toggles a slot in checked. Done passes the checked slots to the callback and then
 * shows the parent again. An empty selection is refused with a status line, and Cancel or close
 * returns to the parent without calling the callback.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ConfiguredItemAttributeSlotsScreen extends EditorScreen {
    /**
     * Both the on-screen row order and the click-to-row mapping follow this list.
     */
    private static final List<String> SLOTS = List.of(
            "mainhand", "offhand", "head", "chest", "legs", "feet", "curios");
    private static final int ROW_HEIGHT = 24;

    private final ConfiguredItemAttributeScreen parent;
    private final Consumer<List<String>> selection;
    /**
     * Insertion order is kept, so the result follows the order in which slots were given or ticked
     * rather than the SLOTS order; duplicates in the incoming list collapse to one.
     */
    private final LinkedHashSet<String> checked = new LinkedHashSet<>();
    private String status = "";

    ConfiguredItemAttributeSlotsScreen(
            ConfiguredItemAttributeScreen parent,
            List<String> slots,
            Consumer<List<String>> selection
    ) {
        super(Component.m_237115_("screen.talent_editor.configured_item.attributes.slots_title"));
        this.parent = parent;
        this.selection = selection;
        checked.addAll(slots);
    }

    @Override
    protected void m_7856_() {
        // Caps the width at 420 with 16 spare on each side, the same formula used in render and in
        // click handling.
        int w = Math.min(420, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        // Cancel goes on the left and Done on the right, each half of w less a gap of 6.
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(x, f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), b -> apply())
                .m_252987_(x + (w + 6) / 2, f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int w = Math.min(420, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        EditorTheme.panel(graphics, x - 8, 29, w + 16, Math.min(f_96544_ - 65, 230));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.configured_item.attributes.slots_help"),
                x + 4, 39, -6639676, false);
        for (int i = 0; i < SLOTS.size(); i++) {
            int y = 56 + i * ROW_HEIGHT;
            String slot = SLOTS.get(i);
            boolean selected = checked.contains(slot);
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_HEIGHT;
            graphics.m_280509_(x + 2, y, x + w - 2, y + ROW_HEIGHT - 2,
                    selected ? -14134148 : hovered
                    ? -14337713 : -15259848);
            String label = (selected ? "☑ " : "□ ") + Component.m_237115_(
                    "screen.talent_editor.configured_item.attributes.slot." + slot).getString();
            graphics.m_280056_(f_96547_, label, x + 10, y + 7, -1642761, false);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, status, x + 4, 56 + SLOTS.size() * ROW_HEIGHT + 3,
                    -34953, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int w = Math.min(420, f_96543_ - 32);
        int x = (f_96543_ - w) / 2;
        if (button == 0 && mouseX >= x && mouseX < x + w
                && mouseY >= 56 && mouseY < 56 + SLOTS.size() * ROW_HEIGHT) {
            // Works out the row from the y offset; for example, mouseY 105 gives (105 - 56) / 24 =
            // 2, the third slot. The y bound above keeps the index inside SLOTS.
            String slot = SLOTS.get((int) ((mouseY - 56) / ROW_HEIGHT));
            // Toggles the slot: remove returns false when the slot is absent, and the slot is then
            // added at the end.
            if (!checked.remove(slot)) checked.add(slot);
            status = "";
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void apply() {
        if (checked.isEmpty()) {
            status = Component.m_237115_(
                    "screen.talent_editor.configured_item.attributes.invalid_slots").getString();
            return;
        }
        // Passes a fresh list built from checked, then returns to the parent.
        selection.accept(new ArrayList<>(checked));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}
