/*
 * Shows a scrolling list of header rows and option rows, each option row carrying a key, a summary
 * and an edit button bound to an action. Opening a row records its key in selectedKey and selects
 * the row before running the action. Because the key is kept as a string, the selection can be
 * reapplied after the list is refilled: addOption reselects a matching row as it is added, and
 * restoreSelectedKey searches the rows already present. Rows are 30 high, m_5759_ clamps the row
 * width, and m_5756_ places the scrollbar just right of the centred rows.
 */
package com.belmeza.talenteditor.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

final class TalentEditOptionList extends ContainerObjectSelectionList<TalentEditOptionList.Row> {
    /**
     * The same width sizes the edit button, places it at the row's right edge, and is reserved out
     * of the text width.
     */
    private static final int EDIT_WIDTH = 72;
    /**
     * An empty string means no remembered key; keys are compared with equals.
     */
    private String selectedKey = "";

    TalentEditOptionList(Minecraft minecraft, int width, int height, int top, int bottom) {
        // Header and option rows share this height of 30.
        super(minecraft, width, height, top, bottom, 30);
        m_93488_(false);
        m_93496_(false);
    }

    void addHeader(Component label) {
        m_7085_(new HeaderRow(label));
    }

    void addOption(String key, Component label, Component summary, boolean configured, boolean advanced, Runnable action) {
        OptionRow row = new OptionRow(key, label, summary, configured, advanced, action);
        m_7085_(row);
        // After restoreSelectedKey, a rebuilt list selects the matching row as soon as it is
        // added.
        if (key.equals(selectedKey)) {
            m_6987_(row);
        }
    }

    void restoreSelectedKey(String key) {
        // null becomes "", so the equals comparisons below cannot fail.
        selectedKey = key == null ? "" : key;
        m_6702_().stream()
                .filter(OptionRow.class::isInstance)
                .map(OptionRow.class::cast)
                .filter(row -> row.key.equals(selectedKey))
                .findFirst()
                .ifPresent(this::m_6987_);
    }

    String selectedKey() {
        Row selected = m_93511_();
        // When nothing or a header is selected, the last opened or restored key is returned.
        return selected instanceof OptionRow option ? option.key : selectedKey;
    }

    @Override
    public int m_5759_() {
        // The width is clamped to 160..720: f_93388_ = 400 gives 364, 150 gives 160, and 1000
        // gives 720.
        return Math.min(720, Math.max(160, f_93388_ - 36));
    }

    @Override
    protected int m_5756_() {
        // The scrollbar sits 5 right of the centred rows: 400 / 2 + 364 / 2 + 5 = 387.
        return f_93388_ / 2 + m_5759_() / 2 + 5;
    }

    static abstract class Row extends ContainerObjectSelectionList.Entry<Row> {
    }

    private final class HeaderRow extends Row {
        private final Component label;

        private HeaderRow(Component label) {
            this.label = label;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            // 9 is the font's line height
            int textY = top + (height - 9) / 2;
            graphics.m_280614_(TalentEditOptionList.this.f_93386_.f_91062_, label, left + 4, textY, 0xFF7DCAD6, false);
            // The rule starts 8 after the label's end and is drawn only if it starts inside the
            // row.
            int lineX = left + 12 + TalentEditOptionList.this.f_93386_.f_91062_.m_92852_(label);
            if (lineX < left + width) {
                graphics.m_280509_(lineX, top + height / 2, left + width, top + height / 2 + 1, 0x504A6B8E);
            }
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of();
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // Headers have no children, so they take no clicks or keys.
            return List.of();
        }
    }

    private final class OptionRow extends Row {
        private final String key;
        private final Component label;
        private final Component summary;
        private final boolean configured;
        private final boolean advanced;
        private final Runnable action;
        private final Button edit;

        private OptionRow(String key, Component label, Component summary, boolean configured,
                boolean advanced, Runnable action) {
            this.key = key;
            this.label = label;
            this.summary = summary;
            this.configured = configured;
            this.advanced = advanced;
            this.action = action;
            edit = EditorWidgets.button(Component.m_237115_("screen.talent_editor.overview.edit"),
                    button -> open()).m_252987_(0, 0, EDIT_WIDTH, 20).m_253136_();
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean selected = TalentEditOptionList.this.m_93511_() == this;
            EditorTheme.row(graphics, left, top + 1, width, height - 2, selected, hovered);
            // The button is moved every frame because the row's position changes with scrolling.
            edit.m_252865_(left + width - EDIT_WIDTH - 3);
            edit.m_253211_(top + 5);
            edit.m_88315_(graphics, mouseX, mouseY, partialTick);
            // The text leaves room for the button and margins, and is at least 20 wide.
            int contentWidth = Math.max(20, width - EDIT_WIDTH - 16);
            graphics.m_280056_(TalentEditOptionList.this.f_93386_.f_91062_,
                    TalentEditOptionList.this.f_93386_.f_91062_.m_92834_(label.getString(), contentWidth),
                    left + 6, top + 4, 0xFFE6EEF7, false);
            // advanced takes precedence over configured, and the summary colour below follows the
            // same order.
            String status = advanced
                    ? Component.m_237115_("screen.talent_editor.overview.advanced_config").getString()
                    : configured ? Component.m_237115_("screen.talent_editor.overview.configured").getString() : "";
            String summaryText = summary.getString();
            if (!status.isBlank()) summaryText += "  " + status;
            graphics.m_280056_(TalentEditOptionList.this.f_93386_.f_91062_,
                    TalentEditOptionList.this.f_93386_.f_91062_.m_92834_(summaryText, contentWidth),
                    left + 6, top + 16, advanced ? 0xFFE8C383 : configured ? 0xFF98D6B0 : 0xFF9AAFC4, false);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // The edit button gets the click first; any other left click on the row also opens it.
            if (edit.m_6375_(mouseX, mouseY, button)) return true;
            if (button == 0) {
                open();
                return true;
            }
            return false;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // These three key codes open the row; other keys go to the default handling.
            if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
                open();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        /**
         * The key is stored and the row selected before the action runs, so the action can read
         * this key through selectedKey().
         */
        private void open() {
            selectedKey = key;
            TalentEditOptionList.this.m_6987_(this);
            action.run();
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of(edit);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return List.of(edit);
        }
    }
}
