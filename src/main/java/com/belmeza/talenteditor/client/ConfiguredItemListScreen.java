/*
 * Lists configured-item summaries from the bootstrap, narrowed by a search query, a state filter
 * and a source filter. A click on a row or Enter on the keyboard selection sends a network request
 * for that item's id. m_7856_ restores the query, filters, scroll and keyboard selection from
 * EditorListMemory under "ConfiguredItem", and m_7861_ writes them back, so the view survives
 * leaving and returning. Drawing, clicks, scrolling and arrow keys each recompute the filtered
 * list through filteredItems and share the scroll and keyboardIndex fields. The options popup gets
 * the first chance at every click, scroll, key and character.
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

/** Searchable list of configured items. */
public final class ConfiguredItemListScreen extends EditorScreen {
    /**
     * Pixel height of one row; drawing and click hit-testing both divide by it, so they agree on
     * which row is where.
     */
    private static final int ROW_HEIGHT = 28;

    private final EditorBootstrap bootstrap;
    /**
     * Computed once at construction from the bootstrap; the source picker offers only these
     * values.
     */
    private final List<String> sources;
    private EditBox search;
    private Button stateButton;
    private Button sourceButton;
    private DefinitionListFilter.State filterState = DefinitionListFilter.State.ALL;
    private String selectedSource = "";
    private int scroll;
    /**
     * Position in the filtered list, not the full list; -1 means nothing is selected. It is reset
     * whenever the query, state or source changes because filtered positions shift.
     */
    private int keyboardIndex = -1;
    /**
     * Drawn at the bottom only while non-blank.
     */
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public ConfiguredItemListScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.configured_item_list.title"));
        this.bootstrap = bootstrap;
        this.sources = DefinitionListFilter.configuredItemSources(bootstrap);
    }

    @Override
    protected void m_7856_() {
        // A null search box means this is the first build, so saved memory is used; on a later
        // rebuild the live widget values are carried over so typed text and position are not lost.
        EditorListMemory.View remembered = search == null
                ? EditorListMemory.get("ConfiguredItem")
                : new EditorListMemory.View(search.m_94155_(), filterState, selectedSource, scroll, keyboardIndex);
        filterState = remembered.state();
        selectedSource = remembered.source();
        scroll = remembered.scroll();
        keyboardIndex = remembered.selected();

        m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.configured_item.new"),
                        button -> openNew())
                .m_252987_(16, 38, 112, 20)
                .m_253136_());
        // Source button width is one sixth of f_96543_, kept within 64..92: 480 gives 80, 300
        // gives 64, 900 gives 92.
        int sourceWidth = Math.min(92, Math.max(64, f_96543_ / 6));
        int stateWidth = 66;
        int sourceX = f_96543_ - 16 - sourceWidth;
        int stateX = sourceX - 4 - stateWidth;
        // The search box spans from x=134 to 4 pixels before the state button, with at least 40
        // pixels of width; at f_96543_ 480 the source x is 384, the state x is 314 and the box is
        // 176 wide.
        search = new EditBox(f_96547_, 134, 38, Math.max(40, stateX - 138), 20,
                Component.m_237115_("screen.talent_editor.filter.search"));
        search.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
        search.m_94144_(remembered.query());
        // Editing the query changes the filtered list, so the view returns to the top and the
        // keyboard selection is dropped.
        search.m_94151_(ignored -> {
            scroll = 0;
            keyboardIndex = -1;
        });
        m_142416_(search);
        stateButton = m_142416_(EditorWidgets.button(stateLabel(), button -> chooseState())
                .m_252987_(stateX, 38, stateWidth, 20)
                .m_253136_());
        sourceButton = m_142416_(EditorWidgets.button(sourceLabel(), button -> chooseSource())
                .m_252987_(sourceX, 38, sourceWidth, 20)
                .m_253136_());
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("gui.back"),
                        button -> returnHome())
                .m_252987_(f_96543_ - 86, f_96544_ - 28, 70, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);

        List<EditorBootstrap.ConfiguredItemSummary> items = filteredItems();
        graphics.m_280614_(f_96547_,
                Component.m_237110_("screen.talent_editor.filter.count", items.size(), bootstrap.configuredItems().size()),
                16,
                66,
                -6639676,
                false);

        int top = 83;
        // Visible rows fit between y=83 and a 39-pixel bottom margin, with at least one row:
        // f_96544_ 240 gives 118/28 = 4 rows.
        int rows = Math.max(1, (f_96544_ - top - 39) / ROW_HEIGHT);
        // Clamped on every frame so a shrinking list or a taller window never leaves scroll past
        // the last full page.
        scroll = clamp(scroll, items.size(), rows);
        int end = Math.min(items.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            EditorBootstrap.ConfiguredItemSummary item = items.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= 12 && mouseX < f_96543_ - 12
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // Rows are greyed unless the item is both enabled and available.
            int color = item.enabled() && item.available() ? -1513240 : -8355712;
            // Produces text such as "id  [model=5, glint]  {source}", with the glint part omitted
            // when false.
            String label = item.id()
                    + "  [model=" + item.customModelData()
                    + (item.glint() ? ", glint" : "") + "]"
                    + "  {" + DefinitionListFilter.compactSource(item.source()) + "}";
            EditorTheme.definitionRow(graphics, f_96547_, 12, y, f_96543_ - 24, index == keyboardIndex,
                    hovered, item.name(), label, color);
        }
        if (items.isEmpty()) {
            graphics.m_280653_(f_96547_,
                    Component.m_237115_("screen.talent_editor.filter.empty"),
                    f_96543_ / 2,
                    top + 10,
                    0x808080);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(f_96547_,
                    f_96547_.m_92834_(status, f_96543_ - 112),
                    16,
                    f_96544_ - 24,
                    -6639676,
                    false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open popup consumes the click before the list sees it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        // The hit area repeats the row geometry from drawing: a 12-pixel inset, the top at 83 and
        // a 39-pixel bottom margin.
        if (button == 0 && mouseX >= 12 && mouseX < f_96543_ - 12
                && mouseY >= 83 && mouseY < f_96544_ - 39) {
            // With mouseY 150 and scroll 2, (150-83)/28 = 2, so index 4 is hit.
            int index = scroll + (int) ((mouseY - 83) / ROW_HEIGHT);
            List<EditorBootstrap.ConfiguredItemSummary> items = filteredItems();
            // The last bound limits hits to rows that are actually drawn, so the leftover strip
            // below the final visible row does nothing.
            if (index >= 0 && index < items.size()
                    && index < scroll + Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT)) {
                // No screen is opened here; only the request is sent and a loading message is
                // shown.
                status = Component.m_237115_("screen.talent_editor.configured_item.loading").getString();
                EditorNetwork.requestConfiguredItem(items.get(index).id());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
        // Each wheel notch moves three rows against the sign of delta; the event is always
        // reported as handled.
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, filteredItems().size(), rows);
        return true;
    }

    private List<EditorBootstrap.ConfiguredItemSummary> filteredItems() {
        // Before the first build there is no search box, so an empty query is used.
        return DefinitionListFilter.configuredItems(bootstrap, search == null ? "" : search.m_94155_(),
                filterState, selectedSource);
    }

    private void openNew() {
        if (f_96541_ == null) return;
        // Validation state is cleared before a fresh draft screen replaces this one.
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(ConfiguredItemEditScreen.createNew(bootstrap));
    }

    private void chooseState() {
        DefinitionListFilter.chooseState(options, filterState, true, f_96544_, state -> {
            filterState = state;
            scroll = 0;
            keyboardIndex = -1;
            stateButton.m_93666_(stateLabel());
        });
    }

    private void chooseSource() {
        DefinitionListFilter.chooseSource(options, selectedSource, sources, f_96544_, source -> {
            selectedSource = source;
            scroll = 0;
            keyboardIndex = -1;
            sourceButton.m_93666_(sourceLabel());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        List<EditorBootstrap.ConfiguredItemSummary> entries = filteredItems();
        if (!entries.isEmpty() && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
            // The selection moves one step and stays within 0..size-1; from -1 both Up and Down
            // land on 0.
            keyboardIndex = Math.max(0, Math.min(entries.size() - 1,
                    keyboardIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
            // Scrolls up when the selection is above the view, then down so that a selection below
            // the view becomes the last visible row: rows 4, selection 6 and scroll 0 give scroll
            // 3.
            scroll = Math.max(0, Math.min(scroll, keyboardIndex));
            scroll = Math.max(scroll, keyboardIndex - rows + 1);
            return true;
        }
        // Enter acts only on a valid keyboard selection and sends the same request a click sends.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && keyboardIndex >= 0 && keyboardIndex < entries.size()) {
            EditorNetwork.requestConfiguredItem(entries.get(keyboardIndex).id());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Characters are swallowed while the popup is open, so typing does not reach the search
        // box.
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

    private void returnHome() {
        if (f_96541_ == null) return;
        // The newest bootstrap held by ClientEditorState is preferred, falling back to the one
        // this screen was built with.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        returnHome();
    }

    private static int clamp(int value, int size, int rows) {
        // The largest scroll is size minus rows, never below 0: size 10 with 4 rows allows 0..6,
        // size 3 with 4 rows allows only 0.
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }

    @Override
    public void m_7861_() {
        // Saved under the same key that m_7856_ reads, together with the live query.
        EditorListMemory.put("ConfiguredItem",
                new EditorListMemory.View(search == null ? "" : search.m_94155_(),
                        filterState, selectedSource, scroll, keyboardIndex));
        super.m_7861_();
    }
}
