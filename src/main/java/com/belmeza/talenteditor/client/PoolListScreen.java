/*
 * Lists pool summaries from an EditorBootstrap, narrowed by search text, an enable-state filter
 * and a source. Users can open a pool by click or keyboard, or start a new one. filteredPools()
 * rebuilds the list on every render, click, scroll and key press, and scroll and keyboardIndex are
 * positions in that rebuilt list. Choosing a row sends EditorNetwork.requestPool with the pool id.
 * The query, filters, scroll and selection are saved to EditorListMemory under "Pool" by m_7861_
 * and read back in m_7856_. The EditorOptionPopup gets the first chance at clicks, scrolls, keys
 * and characters.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class PoolListScreen extends EditorScreen {
    /**
     * Row pitch shared by drawing, click hit-testing and the scroll row count, so all three agree
     * on where row i sits.
     */
    private static final int ROW_HEIGHT = 28;
    private final EditorBootstrap bootstrap;
    /**
     * Computed once from the bootstrap and offered by the source picker.
     */
    private final List<String> sources;
    private EditBox search;
    private Button stateButton;
    private Button sourceButton;
    private DefinitionListFilter.State filterState = DefinitionListFilter.State.ALL;
    private String selectedSource = "";
    private int scroll;
    /**
     * Position in the filtered list, or -1 when no row is keyboard-selected; reset to -1 whenever
     * the query or a filter changes.
     */
    private int keyboardIndex = -1;
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public PoolListScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.pool_list.title"));
        this.bootstrap = bootstrap;
        this.sources = DefinitionListFilter.poolSources(bootstrap);
    }

    @Override
    protected void m_7856_() {
        // A resize re-runs init without removal, so the live view is kept rather than the stale
        // saved one.
        EditorListMemory.View remembered = search == null ? EditorListMemory.get("Pool")
                : new EditorListMemory.View(search.m_94155_(), filterState, selectedSource, scroll,
                        keyboardIndex);
        this.filterState = remembered.state();
        this.selectedSource = remembered.source();
        this.scroll = remembered.scroll();
        this.keyboardIndex = remembered.selected();
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.pool.new"),
                        button -> openNew()).m_252987_(16, 38, 104, 20).m_253136_());
        // The source button is a sixth of f_96543_, held to 64..92, with the state button 4 pixels
        // left of it; e.g. 480 gives sourceX 384, stateX 314 and a search width of 314 - 130 =
        // 184, never below 40.
        int sourceWidth = Math.min(92, Math.max(64, f_96543_ / 6));
        int stateWidth = 66;
        int sourceX = f_96543_ - 16 - sourceWidth;
        int stateX = sourceX - 4 - stateWidth;
        this.search = new EditBox(f_96547_, 126, 38, Math.max(40, stateX - 130), 20,
                Component.m_237115_("screen.talent_editor.filter.search"));
        this.search.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
        this.search.m_94144_(remembered.query());
        // Installed after the restored query is filled in, so filling it cannot trigger this reset
        // and wipe the restored scroll and selection.
        this.search.m_94151_(ignored -> {
            scroll = 0;
            keyboardIndex = -1;
        });
        m_142416_(search);
        this.stateButton = m_142416_(EditorWidgets.button(stateLabel(), button -> chooseState())
                .m_252987_(stateX, 38, stateWidth, 20).m_253136_());
        this.sourceButton = m_142416_(EditorWidgets.button(sourceLabel(), button -> chooseSource())
                .m_252987_(sourceX, 38, sourceWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnHome())
                .m_252987_(f_96543_ - 86, f_96544_ - 28, 70, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        List<EditorBootstrap.PoolSummary> pools = filteredPools();
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "screen.talent_editor.filter.count", pools.size(), bootstrap.pools().size()),
                16, 66, -6639676, false);
        // Rows fit between top 83 and a 39-pixel bottom margin, at least 1; e.g. f_96544_ 270
        // gives 148 / 28 = 5.
        int top = 83; int rows = Math.max(1, (f_96544_ - top - 39) / ROW_HEIGHT);
        // Re-clamped each frame because the filtered list can shrink below the current scroll.
        scroll = clamp(scroll, pools.size(), rows);
        int end = Math.min(pools.size(), scroll + rows);
        for (int i = scroll; i < end; i++) {
            EditorBootstrap.PoolSummary pool = pools.get(i);
            int y = top + (i - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= 12 && mouseX < f_96543_ - 12 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            String label = pool.id()
                    + "  [" + pool.choices() + "/" + pool.refreshes() + "/" + pool.maxOwned() + "]"
                    + "  {" + DefinitionListFilter.compactSource(pool.source()) + "}";
            EditorTheme.definitionRow(graphics, f_96547_, 12, y, f_96543_ - 24, i == keyboardIndex,
                    hovered, pool.name(), label, pool.enabled() ? -1642761 : -6639676);
        }
        // Tells having no pools at all apart from a filter that hides every pool.
        if (pools.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_(bootstrap.pools().isEmpty()
                    ? "screen.talent_editor.pool_list.empty"
                    : "screen.talent_editor.filter.empty"), f_96543_ / 2, top + 10, 0x808080);
        }
        if (!status.isBlank()) {
            // Trimmed to f_96543_ - 112 so it ends 10 pixels left of the back button at f_96543_ -
            // 86.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 112), 16, f_96544_ - 24,
                    -6639676, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The popup takes the click first, so rows under it are not hit.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        if (button == 0 && mouseX >= 12 && mouseX < f_96543_ - 12
                && mouseY >= 83 && mouseY < f_96544_ - 39) {
            // e.g. mouseY 140 with scroll 2 gives 2 + 57 / 28 = 4.
            int index = scroll + (int) ((mouseY - 83) / ROW_HEIGHT);
            List<EditorBootstrap.PoolSummary> pools = filteredPools();
            // The row must also be one of the whole rows drawn: with f_96544_ 270 the hit area
            // reaches 231 but rows end at 223, so a click at 225 maps to scroll + 5 and is
            // ignored.
            if (index >= 0 && index < pools.size() && index < scroll + Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT)) {
                this.status = Component.m_237115_("screen.talent_editor.pool.loading").getString();
                EditorNetwork.requestPool(pools.get(index).id());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
        // A positive delta moves up three rows, a negative one down three, clamped to 0..size -
        // rows.
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, filteredPools().size(), rows);
        return true;
    }

    /** Opens the editor on a fresh pool draft. */
    private void openNew() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(PoolEditScreen.createNew(bootstrap));
    }

    private List<EditorBootstrap.PoolSummary> filteredPools() {
        return DefinitionListFilter.pools(bootstrap, search == null ? "" : search.m_94155_(),
                filterState, selectedSource);
    }

    private void chooseState() {
        DefinitionListFilter.chooseState(options, filterState, false, f_96544_, value -> {
            // The old scroll and selection point into the previous filtered list, so both are
            // reset before the button is relabelled.
            filterState = value; scroll = 0; keyboardIndex = -1; stateButton.m_93666_(stateLabel());
        });
    }

    private void chooseSource() {
        DefinitionListFilter.chooseSource(options, selectedSource, sources, f_96544_, value -> {
            selectedSource = value; scroll = 0; keyboardIndex = -1; sourceButton.m_93666_(sourceLabel());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        List<EditorBootstrap.PoolSummary> entries = filteredPools();
        if (!entries.isEmpty() && (keyCode == 264 || keyCode == 265)) {
            // 264 adds one and 265 subtracts one, clamped to the list; from -1 either key lands on
            // 0.
            keyboardIndex = Math.max(0, Math.min(entries.size() - 1,
                    keyboardIndex + (keyCode == 264 ? 1 : -1)));
            int rows = Math.max(1, (f_96544_ - 83 - 39) / ROW_HEIGHT);
            // Scrolls just enough to keep the selection visible: never past it, and not so far
            // back that it drops below the last row; e.g. 5 rows and index 7 force scroll to at
            // least 3.
            scroll = Math.max(0, Math.min(scroll, keyboardIndex));
            scroll = Math.max(scroll, keyboardIndex - rows + 1);
            return true;
        }
        if ((keyCode == 257 || keyCode == 335) && keyboardIndex >= 0
                && keyboardIndex < entries.size()) {
            EditorNetwork.requestPool(entries.get(keyboardIndex).id());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, every character is consumed here.
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private Component stateLabel() {
        return Component.m_237115_("screen.talent_editor.filter.state."
                + filterState.translationSuffix());
    }

    private Component sourceLabel() {
        return selectedSource.isBlank()
                ? Component.m_237115_("screen.talent_editor.filter.source.all")
                : Component.m_237110_("screen.talent_editor.filter.source",
                        DefinitionListFilter.compactSource(selectedSource));
    }

    private void returnHome() {
        if (f_96541_ == null) return;
        EditorBootstrap latest = ClientEditorState.bootstrap();
        // Prefers the newest bootstrap held by ClientEditorState over the one this screen was
        // opened with.
        f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() { returnHome(); }

    private static int clamp(int value, int size, int rows) {
        // The largest start is size - rows, never below 0; e.g. size 12 and 5 rows cap at 7, size
        // 3 gives 0.
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }

    @Override
    public void m_7861_() {
        // Saved under the same key m_7856_ reads, so reopening the list restores this view.
        EditorListMemory.put("Pool", new EditorListMemory.View(
                search == null ? "" : search.m_94155_(), filterState,
                selectedSource, scroll, keyboardIndex));
        super.m_7861_();
    }
}
