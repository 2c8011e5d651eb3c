/*
 * Lists layout summaries from an EditorBootstrap. The list is narrowed by a search box, a state
 * filter and a source filter, all applied through DefinitionListFilter.layouts, which is called
 * again on every render, click, scroll and key press. Rows are ROW_HEIGHT apart starting at y 83.
 * Clicking a row, or pressing Enter on the row picked with the arrow keys, sends
 * EditorNetwork.requestLayout with that layout's id. The query, filters, scroll and keyboard index
 * are saved to EditorListMemory under "Layout" in m_7861_ and read back in m_7856_, so the view
 * survives leaving and reopening the list. The shared EditorOptionPopup gets the first claim on
 * mouse, wheel, key and character input.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class LayoutListScreen extends EditorScreen {
    /**
     * Height of one row. The visible row count, click hit-testing and scroll clamping all divide
     * by it, so changing it changes all three together.
     */
    private static final int ROW_HEIGHT = 28;
    private final EditorBootstrap bootstrap;
    private final List<String> sources;
    private EditBox search;
    private Button stateButton;
    private Button sourceButton;
    private DefinitionListFilter.State filterState = DefinitionListFilter.State.ALL;
    /**
     * A blank value means no source filter, and sourceLabel then shows the "all" label.
     */
    private String selectedSource = "";
    private int scroll;
    /**
     * -1 means no row has been picked with the arrow keys, so Enter does nothing until Up or Down
     * sets it.
     */
    private int keyboardIndex = -1;
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public LayoutListScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.layout_list.title"));
        this.bootstrap = bootstrap;
        // Computed once from the bootstrap this screen was built with; the source popup offers
        // only these values.
        sources = DefinitionListFilter.layoutSources(bootstrap);
    }

    @Override
    protected void m_7856_() {
        // A resize re-runs init without removal, so the live view is kept.
        var remembered = search == null ? EditorListMemory.get("Layout")
                : new EditorListMemory.View(search.m_94155_(), filterState, selectedSource, scroll, keyboardIndex);
        // The restored values are set before the buttons are built, because stateLabel and
        // sourceLabel read filterState and selectedSource.
        filterState = remembered.state();
        selectedSource = remembered.source();
        scroll = remembered.scroll();
        keyboardIndex = remembered.selected();
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.layout.new"), b -> openNew())
                .m_252987_(16, 38, 104, 20).m_253136_());
        // The source button is one sixth of f_96543_, bounded to 64..92, and sits 16 from the
        // right edge with the state button 4 to its left. For example, f_96543_ 480 gives
        // sourceWidth 80, sourceX 384, stateX 314 and a search box 184 wide.
        int sourceWidth = Math.min(92, Math.max(64, this.f_96543_ / 6));
        int stateWidth = 66;
        int sourceX = this.f_96543_ - 16 - sourceWidth;
        int stateX = sourceX - 4 - stateWidth;
        search = new EditBox(this.f_96547_, 126, 38, Math.max(40, stateX - 130), 20,
                Component.m_237115_("screen.talent_editor.filter.search"));
        search.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
        // The text is set before the responder is attached, so restoring the query does not wipe
        // the restored scroll and keyboardIndex.
        search.m_94144_(remembered.query());
        // Any edit changes the filtered list, so old row indices no longer match; scroll and
        // keyboard selection restart from the top.
        search.m_94151_(value -> {
            scroll = 0;
            keyboardIndex = -1;
        });
        m_142416_(search);
        stateButton = m_142416_(EditorWidgets.button(stateLabel(), b -> chooseState())
                .m_252987_(stateX, 38, stateWidth, 20).m_253136_());
        sourceButton = m_142416_(EditorWidgets.button(sourceLabel(), b -> chooseSource())
                .m_252987_(sourceX, 38, sourceWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), b -> returnHome())
                .m_252987_(this.f_96543_ - 86, this.f_96544_ - 28, 70, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        var layouts = filteredLayouts();
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.talent_editor.filter.count",
                layouts.size(), bootstrap.layouts().size()), 16, 66, 0xFF9AAFC4, false);
        int top = 83;
        // At least one row. For example, f_96544_ 240 gives (240 - 83 - 39) / 28 = 4 rows.
        int rows = Math.max(1, (f_96544_ - top - 39) / ROW_HEIGHT);
        // Keeps the last page full: with 10 layouts and 4 rows, scroll can go no higher than 6.
        scroll = clamp(scroll, layouts.size(), rows);
        int end = Math.min(layouts.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            var layout = layouts.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= 12 && mouseX < f_96543_ - 12 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // Active layouts are green whether or not they are enabled, other enabled layouts are
            // light and disabled ones grey.
            int color = layout.active() ? 0x55FFAA : layout.enabled() ? 0xE8E8E8 : 0x808080;
            String marker = layout.active() ? "★ " : "";
            // Shows the free-slot count when the layout has any free slots, otherwise
            // columns×rows; a positive page count then wraps that text in the page summary.
            String geometry = layout.freeSlotCount() > 0
                    ? Component.m_237110_("screen.talent_editor.layout.free_slots",
                            layout.freeSlotCount()).getString()
                    : layout.columns() + "×" + layout.rows();
            if (layout.pageCount() > 0) {
                geometry = Component.m_237110_(
                        "screen.talent_editor.layout.page_summary", layout.pageCount(), geometry).getString();
            }
            // For example: "[4×3 · 24×24 · P0]  {source}".
            String label = "[" + geometry + " · "
                    + layout.slotWidth() + "×" + layout.slotHeight()
                    + " · P" + layout.priority() + "]  {"
                    + DefinitionListFilter.compactSource(layout.source()) + "}";
            EditorTheme.definitionRow(graphics, f_96547_, 12, y, f_96543_ - 24,
                    layout.active(), hovered, marker + layout.id(), label, color);
        }
        if (layouts.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.filter.empty"),
                    f_96543_ / 2, top + 10, 0x808080);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 112),
                    16, f_96544_ - 24, 0xFF9AAFC4, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        // The hit area is the same band the rows are drawn in: 12 in from both sides, and from y
        // 83 down to 39 above the bottom edge.
        if (button == 0 && mouseX >= 12 && mouseX < f_96543_ - 12
                && mouseY >= 83 && mouseY < f_96544_ - 39) {
            // For example, mouseY 140 with scroll 2 gives (140 - 83) / 28 = 2, which selects index
            // 4.
            int index = scroll + (int) ((mouseY - 83) / ROW_HEIGHT);
            var layouts = filteredLayouts();
            // The band can leave a partial row below the last full one, which is not drawn; the
            // visible-rows bound stops clicks there from loading an undrawn layout.
            if (index >= 0 && index < layouts.size()
                    && index < scroll + Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT)) {
                status = Component.m_237115_("screen.talent_editor.layout.loading").getString();
                EditorNetwork.requestLayout(layouts.get(index).id());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
        // Each wheel notch moves three rows in the direction of delta's sign. The method always
        // returns true, so the wheel is consumed even when the list does not move.
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, filteredLayouts().size(), rows);
        return true;
    }

    private List<EditorBootstrap.LayoutSummary> filteredLayouts() {
        return DefinitionListFilter.layouts(bootstrap,
                search == null ? "" : search.m_94155_(), filterState, selectedSource);
    }

    private void chooseState() {
        DefinitionListFilter.chooseState(options, filterState, false, f_96544_, value -> {
            filterState = value;
            scroll = 0;
            keyboardIndex = -1;
            stateButton.m_93666_(stateLabel());
        });
    }

    private void chooseSource() {
        DefinitionListFilter.chooseSource(options, selectedSource, sources, f_96544_, value -> {
            selectedSource = value;
            scroll = 0;
            keyboardIndex = -1;
            sourceButton.m_93666_(sourceLabel());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        var entries = filteredLayouts();
        if (!entries.isEmpty() && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
            // Clamped to 0..size-1, so from -1 both Down and Up land on row 0.
            keyboardIndex = Math.max(0, Math.min(entries.size() - 1,
                    keyboardIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
            // Pulls the view up if the picked row is above it, then down so that the row is the
            // last visible one. For example, with 4 rows, index 7 and scroll 0, scroll becomes 4.
            scroll = Math.max(0, Math.min(scroll, keyboardIndex));
            scroll = Math.max(scroll, keyboardIndex - rows + 1);
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && keyboardIndex >= 0 && keyboardIndex < entries.size()) {
            EditorNetwork.requestLayout(entries.get(keyboardIndex).id());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, every character is swallowed, so typing does not reach the
        // search box behind it.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private Component stateLabel() {
        return Component.m_237115_("screen.talent_editor.filter.state." + filterState.translationSuffix());
    }

    private Component sourceLabel() {
        return selectedSource.isBlank()
                ? Component.m_237115_("screen.talent_editor.filter.source.all")
                : Component.m_237110_("screen.talent_editor.filter.source",
                        DefinitionListFilter.compactSource(selectedSource));
    }

    private void openNew() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(LayoutEditScreen.createNew(bootstrap));
    }

    private void returnHome() {
        if (f_96541_ == null) return;
        // The newest bootstrap held by ClientEditorState is used when there is one, so the home
        // screen does not show the older copy this list was built from.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        returnHome();
    }

    /**
     * Limits value to 0..max(0, size - rows); for example, 3 layouts with 4 rows always gives 0.
     */
    private static int clamp(int value, int size, int rows) {
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }

    @Override
    public void m_7861_() {
        // The search box is null if m_7856_ never ran, so an empty query is saved in that case.
        EditorListMemory.put("Layout", new EditorListMemory.View(search == null ? "" : search.m_94155_(),
                filterState, selectedSource, scroll, keyboardIndex));
        super.m_7861_();
    }
}
