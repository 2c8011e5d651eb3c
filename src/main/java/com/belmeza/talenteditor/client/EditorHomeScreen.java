/*
 * Shows the editor's landing screen: rows of buttons that switch to other editor screens, a
 * searchable and filterable list of talent summaries taken from the bootstrap, and a footer row.
 * Rendering and each input handler re-run DefinitionListFilter on the bootstrap with the current
 * query, state and source, so the list, scroll position and keyboard selection refer to the same
 * filtered list. Clicking a row, or pressing enter on the selected row, only sends a talent
 * request over EditorNetwork. The query, filters, scroll and selection are saved to
 * EditorListMemory under "Talent" when the screen is removed and are read back on the next first
 * build. The shared option popup gets the first claim on mouse clicks, wheel scrolls, key presses
 * and typed characters.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class EditorHomeScreen extends EditorScreen {
    /**
     * Pixel height of one talent row. Row placement, click hit-testing, hover tests and the
     * visible row count all use it, so changing it keeps them consistent.
     */
    private static final int ROW_HEIGHT = 28;
    private final EditorBootstrap bootstrap;
    /**
     * Choices for the source filter, computed once from the bootstrap at construction, so they do
     * not change while this screen lives.
     */
    private final List<String> talentSources;
    private EditBox talentSearch;
    private Button talentStateButton;
    private Button talentSourceButton;
    private DefinitionListFilter.State talentState = DefinitionListFilter.State.ALL;
    /**
     * Blank means no source filter, and talentSourceLabel shows the "all" label for it.
     */
    private String talentSource = "";
    /**
     * Index of the first visible row in the filtered list; it is clamped against the current list
     * size on each render and scroll.
     */
    private int talentScroll;
    /**
     * Index into the filtered list of the keyboard-highlighted row, or -1 for none. Any change of
     * query or filter resets it, because the same index would then name a different talent.
     */
    private int keyboardIndex = -1;
    /**
     * Text shown just above the footer buttons; it is set to a loading message when a talent or
     * the history is requested.
     */
    private String localStatus = "";
    /**
     * Popup shared by both filter buttons; it is drawn last and consulted first in each input
     * handler, so it sits over the list.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();

    public EditorHomeScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.home.title"));
        this.bootstrap = bootstrap;
        this.talentSources = DefinitionListFilter.talentSources(bootstrap);
    }

    @Override
    protected void m_7856_() {
        // Restored before any widget is built, so the filter button labels created below already
        // show the remembered state and source.
        // A resize re-runs init without removal, so the live view is kept.
        EditorListMemory.View remembered = talentSearch == null ? EditorListMemory.get("Talent")
                : new EditorListMemory.View(talentSearch.m_94155_(), talentState, talentSource, talentScroll, keyboardIndex);
        talentState = remembered.state();
        talentSource = remembered.source();
        talentScroll = remembered.scroll();
        keyboardIndex = remembered.selected();
        // The content column is at most 900 wide, with at least 16 on each side; for example,
        // f_96543_ 500 gives contentWidth 468 at x 16.
        int contentWidth = Math.min(900, f_96543_ - 32);
        int x = (f_96543_ - contentWidth) / 2;
        int actionGap = 4;
        // Three buttons split the column around two 4-pixel gaps. For 468, each is 153 and the
        // last gets 468 - 314 = 154, so the rounding remainder lands in the last button and the
        // row ends flush.
        int actionWidth = Math.max(55, (contentWidth - actionGap * 2) / 3);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.new_talent"), button -> openNew())
                .m_252987_(x, 45, actionWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.tree.open"), button -> openTalentTree())
                .m_252987_(x + actionWidth + actionGap, 45, actionWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_rarities"), button -> openRarities())
                .m_252987_(x + (actionWidth + actionGap) * 2, 45, contentWidth - (actionWidth + actionGap) * 2, 20).m_253136_());

        // The second row splits into four in the same way: 468 gives 114 each, with the fourth
        // taking whatever is left.
        int managementWidth = Math.max(36, (contentWidth - actionGap * 3) / 4);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_pools"), button -> openPools())
                .m_252987_(x, 69, managementWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_counters"), button -> openCounters())
                .m_252987_(x + managementWidth + actionGap, 69, managementWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_layouts"), button -> openLayouts())
                .m_252987_(x + (managementWidth + actionGap) * 2, 69, managementWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_configured_items"), button -> openConfiguredItems())
                .m_252987_(x + (managementWidth + actionGap) * 3, 69, contentWidth - (managementWidth + actionGap) * 3, 20).m_253136_());

        // The source button is a fifth of the column, held between 58 and 90; the state button
        // sits 4 to its left and the search box fills the rest. For 468 that puts source at x 394,
        // state at 346 and a search box 326 wide.
        int sourceWidth = Math.min(90, Math.max(58, contentWidth / 5));
        int stateWidth = 44;
        int sourceX = x + contentWidth - sourceWidth;
        int stateX = sourceX - 4 - stateWidth;
        talentSearch = new EditBox(f_96547_, x, 94, Math.max(28, stateX - x - 4), 20,
                Component.m_237115_("screen.talent_editor.filter.search"));
        talentSearch.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
        // The remembered query is filled in before the responder below is attached, so restoring
        // it cannot reset the restored scroll and selection.
        talentSearch.m_94144_(remembered.query());
        // Typing changes the filtered list, so scroll and selection go back to the top and to none
        // rather than pointing at different rows.
        talentSearch.m_94151_(value -> {
            talentScroll = 0;
            keyboardIndex = -1;
        });
        m_142416_(talentSearch);
        // Both filter buttons are kept in fields so the popup callbacks can relabel them; each
        // build replaces them with the new widgets.
        talentStateButton = m_142416_(EditorWidgets.button(talentStateLabel(),
                        button -> chooseTalentState()).m_252987_(stateX, 94, stateWidth, 20).m_253136_());
        talentSourceButton = m_142416_(EditorWidgets.button(talentSourceLabel(),
                        button -> chooseTalentSource()).m_252987_(sourceX, 94, sourceWidth, 20).m_253136_());

        int bottomGap = 4;
        // The footer spans f_96543_ minus 16 on each side rather than the content column, with
        // four buttons and the last absorbing the remainder; 500 gives 114 each.
        int bottomWidth = Math.max(40, (f_96543_ - 32 - bottomGap * 3) / 4);
        int bottomX = 16;
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_settings"), button -> openSettings())
                .m_252987_(bottomX, f_96544_ - 28, bottomWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.manage_resources"), button -> openResources())
                .m_252987_(bottomX + bottomWidth + bottomGap, f_96544_ - 28, bottomWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.history.open"), button -> openHistory())
                .m_252987_(bottomX + (bottomWidth + bottomGap) * 2, f_96544_ - 28, bottomWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(bottomX + (bottomWidth + bottomGap) * 3, f_96544_ - 28,
                        f_96543_ - bottomX * 2 - (bottomWidth + bottomGap) * 3, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets through super, then text and the list on top; the popup
        // is drawn at the end so it covers everything else.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        // Shows the bootstrap revision and the first 12 characters of its content hash.
        graphics.m_280653_(f_96547_, Component.m_237110_("screen.talent_editor.revision",
                        bootstrap.revision(), shortHash(bootstrap.contentHash())),
                f_96543_ / 2, 25, 0xA0A0A0);

        int contentWidth = Math.min(900, f_96543_ - 32);
        int x = (f_96543_ - contentWidth) / 2;
        List<EditorBootstrap.TalentSummary> talents = filteredTalents();
        // The header counts the filtered talents against all talents in the bootstrap.
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.talent_editor.talents",
                        Component.m_237110_("screen.talent_editor.filter.count",
                                talents.size(), bootstrap.talents().size())),
                x, 121, 0xFFE6EEF7, false);
        renderTalents(graphics, mouseX, mouseY, x, contentWidth);
        if (!localStatus.isBlank()) {
            // The status sits 40 above the bottom edge, just over the footer row at f_96544_ - 28.
            graphics.m_280056_(f_96547_, fit(localStatus, f_96543_ - 32), 16, f_96544_ - 40, 0xFF9AAFC4, false);
        }
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    private void renderTalents(GuiGraphics graphics, int mouseX, int mouseY, int x, int contentWidth) {
        List<EditorBootstrap.TalentSummary> talents = filteredTalents();
        int top = 137;
        int visibleRows = visibleRows(top);
        // Clamping on each frame also pulls the scroll back when a filter change shrinks the list.
        talentScroll = clampScroll(talentScroll, talents.size(), visibleRows);
        int end = Math.min(talents.size(), talentScroll + visibleRows);
        for (int index = talentScroll; index < end; index++) {
            EditorBootstrap.TalentSummary talent = talents.get(index);
            int y = top + (index - talentScroll) * ROW_HEIGHT;
            // Talents that are disabled or not available are drawn in grey.
            int color = talent.enabled() && talent.available() ? 0xE8E8E8 : 0x909090;
            String label = talent.id() + "  · " + DefinitionListFilter.compactSource(talent.source());
            // keyboardIndex is compared with the absolute list index, so the highlight only
            // appears while the selected row is inside the visible window.
            EditorTheme.definitionRow(graphics, f_96547_, x, y, contentWidth, index == keyboardIndex,
                    hovered(mouseX, mouseY, x, x + contentWidth, y), talent.name(), label, color);
        }
        if (talents.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.filter.empty"),
                    f_96543_ / 2, top + 10, 0x808080);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        if (button == 0) {
            int contentWidth = Math.min(900, f_96543_ - 32);
            int x = (f_96543_ - contentWidth) / 2;
            // The hit area matches the list region, from the list top at 137 down to 38 above the
            // bottom, the same bound visibleRows uses.
            if (mouseX >= x && mouseX < x + contentWidth && mouseY >= 137 && mouseY < f_96544_ - 38) {
                // For example, mouseY 180 is row 1, so with talentScroll 5 the click picks list
                // index 6.
                int row = (int)((mouseY - 137) / ROW_HEIGHT);
                List<EditorBootstrap.TalentSummary> talents = filteredTalents();
                int index = talentScroll + row;
                // Checking row < visibleRows skips the leftover strip below the last full row,
                // where no row is drawn.
                if (row < visibleRows(137) && index >= 0 && index < talents.size()) {
                    localStatus = Component.m_237115_("screen.talent_editor.loading_talent").getString();
                    // Only a request is sent here; this screen stays open and shows the loading
                    // status in the meantime.
                    EditorNetwork.requestTalent(talents.get(index).id());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        // Each wheel notch moves three rows, and a positive delta scrolls toward the top of the
        // list. The event is consumed even when the pointer is outside the list.
        int step = (int)Math.signum(delta) * 3;
        int visibleRows = visibleRows(137);
        talentScroll = clampScroll(talentScroll - step, filteredTalents().size(), visibleRows);
        return true;
    }

    /**
     * This opener and the list and tree openers after it do nothing while f_96541_ is null, and
     * they clear the client validation state before switching screens.
     */
    private void openNew() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(TalentEditScreen.createNew(bootstrap));
    }

    private void openTalentTree() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new TalentTreeScreen(bootstrap));
    }

    private void openPools() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new PoolListScreen(bootstrap));
    }

    private void openRarities() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new RarityListScreen(bootstrap));
    }

    private void openCounters() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new CounterListScreen(bootstrap));
    }

    private void openLayouts() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new LayoutListScreen(bootstrap));
    }

    private void openConfiguredItems() {
        if (f_96541_ == null) return;
        ClientEditorState.clearValidation();
        f_96541_.m_91152_(new ConfiguredItemListScreen(bootstrap));
    }

    /**
     * This does not switch screens; it only sets a loading status and sends a history request over
     * EditorNetwork.
     */
    private void openHistory() {
        localStatus = Component.m_237115_("screen.talent_editor.history.loading").getString();
        EditorNetwork.requestTransactionHistory();
    }

    private void openResources() {
        // Passes this screen itself to the import screen, where the other openers pass the
        // bootstrap, and leaves validation state untouched.
        if (f_96541_ != null) f_96541_.m_91152_(new ClientResourceImportScreen(this));
    }

    private void openSettings() {
        if (f_96541_ != null) f_96541_.m_91152_(new EditorSettingsScreen(bootstrap));
    }

    private List<EditorBootstrap.TalentSummary> filteredTalents() {
        // Before the first build the search box is null, so an empty query is used. The list is
        // recomputed on every call rather than cached, so it reflects the current query and
        // filters.
        return DefinitionListFilter.talents(bootstrap, talentSearch == null ? "" : talentSearch.m_94155_(),
                talentState, talentSource);
    }

    private void chooseTalentState() {
        // Opens the shared popup. The chosen value arrives through the callback, which resets
        // scroll and selection and relabels the button.
        DefinitionListFilter.chooseState(options, talentState, true, f_96544_, value -> {
            talentState = value;
            talentScroll = 0;
            keyboardIndex = -1;
            talentStateButton.m_93666_(talentStateLabel());
        });
    }

    private void chooseTalentSource() {
        // Works the same way as the state chooser, offering the source list captured at
        // construction.
        DefinitionListFilter.chooseSource(options, talentSource, talentSources, f_96544_, value -> {
            talentSource = value;
            talentScroll = 0;
            keyboardIndex = -1;
            talentSourceButton.m_93666_(talentSourceLabel());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        List<EditorBootstrap.TalentSummary> entries = filteredTalents();
        // 264 = down arrow, 265 = up arrow
        if (!entries.isEmpty() && (keyCode == 264 || keyCode == 265)) {
            // Moves the selection by one and clamps it to the list; from no selection (-1), both
            // down and up land on row 0.
            keyboardIndex = Math.max(0, Math.min(entries.size() - 1,
                    keyboardIndex + (keyCode == 264 ? 1 : -1)));
            int rows = visibleRows(137);
            // Scrolls just enough to keep the selection visible. For example, with 4 rows, scroll
            // 0 and the selection moving to 5, the next line sets scroll to 2, so rows 2 to 5
            // show.
            talentScroll = Math.max(0, Math.min(talentScroll, keyboardIndex));
            talentScroll = Math.max(talentScroll, keyboardIndex - rows + 1);
            return true;
        }
        // 257 = enter, 335 = keypad enter
        if ((keyCode == 257 || keyCode == 335)
                && keyboardIndex >= 0 && keyboardIndex < entries.size()) {
            // Enter sends the same request as a click but leaves localStatus unchanged.
            EditorNetwork.requestTalent(entries.get(keyboardIndex).id());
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

    private Component talentStateLabel() {
        return Component.m_237115_("screen.talent_editor.filter.state." + talentState.translationSuffix());
    }

    private Component talentSourceLabel() {
        return talentSource.isBlank() ? Component.m_237115_("screen.talent_editor.filter.source.all")
                : Component.m_237110_("screen.talent_editor.filter.source",
                DefinitionListFilter.compactSource(talentSource));
    }

    private int visibleRows(int top) {
        // Counts the whole rows between top and 38 above the bottom, with a minimum of 1; f_96544_
        // 300 with top 137 gives 125 / 28 = 4.
        return Math.max(1, (f_96544_ - top - 38) / ROW_HEIGHT);
    }

    private static int clampScroll(int scroll, int size, int rows) {
        // Keeps scroll within 0 to size - rows; for example, size 10 and 4 rows cap it at 6, and a
        // list no longer than the window pins it to 0.
        return Math.max(0, Math.min(scroll, Math.max(0, size - rows)));
    }

    private static boolean hovered(double mouseX, double mouseY, int left, int right, int y) {
        return mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_HEIGHT;
    }

    private String fit(String value, int maximumWidth) {
        // Passes a width of at least 20 to the font call, even on very narrow screens.
        return f_96547_.m_92834_(value, Math.max(20, maximumWidth));
    }

    private static String shortHash(String value) {
        // Values of 12 characters or fewer are returned unchanged.
        return value.length() <= 12 ? value : value.substring(0, 12);
    }

    @Override
    public void m_7861_() {
        // Saves the live view under the same "Talent" key the setup method reads, before the base
        // class handles removal.
        EditorListMemory.put("Talent", new EditorListMemory.View(
                talentSearch == null ? "" : talentSearch.m_94155_(), talentState, talentSource, talentScroll, keyboardIndex));
        super.m_7861_();
    }

}
