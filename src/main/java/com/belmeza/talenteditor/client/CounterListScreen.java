/*
 * Shows the bootstrap's counters as a scrollable list narrowed by a search query, an enabled-state
 * filter and a source filter. Clicking a row or pressing Enter on the keyboard selection sends a
 * network request for that counter's id. The query, filters, scroll offset and keyboard selection
 * are saved under "Counter" when the screen is removed and restored when it is laid out again. The
 * option popup gets the first chance at every click, scroll, key and typed character, so an open
 * popup blocks the list beneath it.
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

/**
 * Lists counters with search, state and source filters.
 */
public final class CounterListScreen extends EditorScreen {
    /**
     * Row pitch in pixels, shared by drawing, click hit-testing, scrolling and the visible row
     * count.
     */
    private static final int ROW_HEIGHT = 28;

    private final EditorBootstrap bootstrap;
    /**
     * The source choices are computed once from the bootstrap when the screen is created.
     */
    private final List<String> sources;
    private EditBox search;
    private Button stateButton;
    private Button sourceButton;
    private DefinitionListFilter.State filterState = DefinitionListFilter.State.ALL;
    private String selectedSource = "";
    /**
     * Index of the first visible row in the filtered list, not a pixel offset.
     */
    private int scroll;
    /**
     * Index into the filtered list of the keyboard-selected row, with -1 meaning no selection.
     */
    private int keyboardIndex = -1;
    private String status = "";
    private final EditorOptionPopup options = new EditorOptionPopup();

    public CounterListScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.counter_list.title"));
        this.bootstrap = bootstrap;
        this.sources = DefinitionListFilter.counterSources(bootstrap);
    }

    @Override
    protected void m_7856_() {
        // The view is restored under the key "Counter". It must match the key used when the view
        // is stored on removal. A resize re-runs init without removal, so the live view is kept.
        EditorListMemory.View remembered = search == null ? EditorListMemory.get("Counter")
                : new EditorListMemory.View(search.m_94155_(), filterState, selectedSource, scroll, keyboardIndex);
        filterState = remembered.state();
        selectedSource = remembered.source();
        scroll = remembered.scroll();
        keyboardIndex = remembered.selected();
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.counter.new"), button -> openNew())
                .m_252987_(16, 38, 104, 20).m_253136_());
        // The source button is width/6 clamped to 64..92; at width 480 it is 80 wide at x 384, the
        // state button sits at 314, and the search box gets max(40, 314 - 130) = 184 from x 126.
        int sourceWidth = Math.min(92, Math.max(64, this.f_96543_ / 6));
        int stateWidth = 66;
        int sourceX = this.f_96543_ - 16 - sourceWidth;
        int stateX = sourceX - 4 - stateWidth;
        search = new EditBox(this.f_96547_, 126, 38, Math.max(40, stateX - 130), 20,
                Component.m_237115_("screen.talent_editor.filter.search"));
        search.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
        search.m_94144_(remembered.query());
        // Any change to the query changes the filtered list, so scroll and selection reset to the
        // top.
        search.m_94151_(ignored -> {
            scroll = 0;
            keyboardIndex = -1;
        });
        m_142416_(search);
        stateButton = m_142416_(EditorWidgets.button(stateLabel(), button -> chooseState())
                .m_252987_(stateX, 38, stateWidth, 20).m_253136_());
        sourceButton = m_142416_(EditorWidgets.button(sourceLabel(), button -> chooseSource())
                .m_252987_(sourceX, 38, sourceWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnHome())
                .m_252987_(this.f_96543_ - 86, this.f_96544_ - 28, 70, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        List<EditorBootstrap.CounterSummary> counters = filteredCounters();
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.talent_editor.filter.count", counters.size(), bootstrap.counters().size()),
                16, 66, 0xFF9AAFC4, false);
        int top = 83;
        // The visible row count fills the space between y 83 and 39 pixels above the bottom, and
        // is at least 1; at height 240 it is 118 / 28 = 4.
        int rows = Math.max(1, (this.f_96544_ - top - 39) / ROW_HEIGHT);
        // Clamping here keeps the scroll valid after the list shrinks, for example after a filter
        // change or a resize.
        scroll = clamp(scroll, counters.size(), rows);
        int end = Math.min(counters.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            EditorBootstrap.CounterSummary counter = counters.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= 12 && mouseX < this.f_96543_ - 12
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // Rows are grey unless the counter is both enabled and available.
            int color = counter.enabled() && counter.available() ? 0xE8E8E8 : 0x808080;
            // Each row shows id, event name, visibility, category count and the compact source.
            String label = counter.id() + "  [" + eventName(counter.event()) + " · "
                    + visibilityName(counter.visibility()) + " · " + counter.categories().size()
                    + "]  {" + DefinitionListFilter.compactSource(counter.source()) + "}";
            EditorTheme.definitionRow(graphics, this.f_96547_, 12, y, this.f_96543_ - 24,
                    index == keyboardIndex, hovered, counter.name(), label, color);
        }

        if (counters.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.talent_editor.filter.empty"),
                    this.f_96543_ / 2, top + 10, 0x808080);
        }
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, this.f_96543_ - 112),
                    16, this.f_96544_ - 24, 0xFF9AAFC4, false);
        }
        options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) return true;
        // The clickable region matches the drawn list area, y 83 to height - 39.
        if (button == 0 && mouseX >= 12 && mouseX < this.f_96543_ - 12
                && mouseY >= 83 && mouseY < this.f_96544_ - 39) {
            // Maps the click to a row; at mouseY 130, (130 - 83) / 28 = 1, so it is the row after
            // the first visible one.
            int index = scroll + (int) ((mouseY - 83) / ROW_HEIGHT);
            List<EditorBootstrap.CounterSummary> counters = filteredCounters();
            // The last check rejects clicks in the leftover strip below the final full row that is
            // drawn.
            if (index >= 0 && index < counters.size()
                    && index < scroll + Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT)) {
                status = Component.m_237115_("screen.talent_editor.counter.loading").getString();
                EditorNetwork.requestCounter(counters.get(index).id());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, this.f_96544_)) return true;
        int rows = Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT);
        // Each wheel notch moves three rows; a positive delta moves toward the top, and the event
        // is always consumed.
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, filteredCounters().size(), rows);
        return true;
    }

    private String eventName(String event) {
        return Component.m_237115_("screen.talent_editor.counter.event." + event).getString();
    }

    /**
     * Before the first layout there is no search box, so an empty query is used.
     */
    private List<EditorBootstrap.CounterSummary> filteredCounters() {
        return DefinitionListFilter.counters(bootstrap, search == null ? "" : search.m_94155_(),
                filterState, selectedSource);
    }

    /**
     * Picking a state resets scroll and selection and relabels the button so it shows the new
     * filter.
     */
    private void chooseState() {
        DefinitionListFilter.chooseState(options, filterState, true, this.f_96544_, value -> {
            filterState = value;
            scroll = 0;
            keyboardIndex = -1;
            stateButton.m_93666_(stateLabel());
        });
    }

    private void chooseSource() {
        DefinitionListFilter.chooseSource(options, selectedSource, sources, this.f_96544_, value -> {
            selectedSource = value;
            scroll = 0;
            keyboardIndex = -1;
            sourceButton.m_93666_(sourceLabel());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, this.f_96544_)) return true;
        List<EditorBootstrap.CounterSummary> entries = filteredCounters();
        if (!entries.isEmpty() && (keyCode == GLFW.GLFW_KEY_DOWN
                || keyCode == GLFW.GLFW_KEY_UP)) {
            // Up and Down move the selection within the list bounds; from no selection (-1),
            // either key selects row 0.
            keyboardIndex = Math.max(0, Math.min(entries.size() - 1,
                    keyboardIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            int rows = Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT);
            // These two lines scroll just enough to keep the selection visible; with 4 rows,
            // selection 6 and scroll 0, scroll becomes max(0, 6 - 4 + 1) = 3, showing rows 3 to 6.
            scroll = Math.max(0, Math.min(scroll, keyboardIndex));
            scroll = Math.max(scroll, keyboardIndex - rows + 1);
            return true;
        }
        // Enter only acts on a selection that is still inside the current filtered list.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && keyboardIndex >= 0 && keyboardIndex < entries.size()) {
            EditorNetwork.requestCounter(entries.get(keyboardIndex).id());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed so they do not reach the search
        // box.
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

    private String visibilityName(String visibility) {
        return Component.m_237115_("screen.talent_editor.counter.visibility."
                + visibility).getString();
    }

    /**
     * Validation state is cleared before opening a blank counter editor.
     */
    private void openNew() {
        if (this.f_96541_ == null) return;
        ClientEditorState.clearValidation();
        this.f_96541_.m_91152_(CounterEditScreen.createNew(bootstrap));
    }

    private void returnHome() {
        if (this.f_96541_ == null) return;
        // The newest bootstrap from the client state is preferred, falling back to the one this
        // list was built with.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        this.f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    @Override
    public void m_7379_() {
        returnHome();
    }

    /**
     * Limits the scroll to 0..size - rows; with 10 counters and 4 rows the maximum is 6, and with
     * fewer counters than rows it stays 0.
     */
    private static int clamp(int value, int size, int rows) {
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }

    @Override
    public void m_7861_() {
        // Stored under the same key that the layout reads back, so reopening the list restores
        // this view.
        EditorListMemory.put("Counter", new EditorListMemory.View(
                search == null ? "" : search.m_94155_(), filterState, selectedSource,
                scroll, keyboardIndex));
        super.m_7861_();
    }
}
