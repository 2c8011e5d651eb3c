/*
 * Shows a talent book screen in three modes: owned talents, synthesis targets and counter
 * progress. It draws either through a data-driven UiScene, when the layout supplies a book UI, or
 * through built-in buttons and slot drawing. State arrives as a PlayerTalentState through the
 * constructor or updateState. Each change of state, layout or mode is followed by
 * rebuildPlacement, so the TalentBookPagination placement maps page and slot positions to list
 * indices again. The fields mode, page, scroll and selectedIndex are shared by rendering, click
 * handling and the UiScene context. Talent modes move by page, while counter mode moves by a
 * scroll offset. Button labels and enablement are refreshed through updateButtons after selection
 * or mode changes, and draw and synthesis requests go out through EditorNetwork.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.PlayerTalentState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentBookScreen extends Screen {
    /**
     * nextMode decides the order in which modes cycle. The custom UI action handler also turns the
     * lowercase action names owned, synthesis and counters into these constants with valueOf, so
     * renaming a constant breaks that mapping.
     */
    enum BookMode {
        OWNED,
        SYNTHESIS,
        COUNTERS
    }

    /**
     * Vertical pitch of counter rows. Drawing, hit-testing and scroll limits all use this one
     * value, so they stay consistent when it changes.
     */
    private static final int ROW_HEIGHT = 34;
    /**
     * Pool requested by the built-in draw button, and by a custom draw action whose target is
     * blank.
     */
    private static final ResourceLocation DEFAULT_POOL =
            new ResourceLocation("talent_editor", "default");

    private PlayerTalentState state;
    private UiScene uiScene;
    private TalentBookLayoutDefinition layout;
    private Button drawButton;
    private Button modeButton;
    private Button synthesizeButton;
    private Button closeButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private BookMode mode = BookMode.OWNED;
    /**
     * In talent modes this is an index into visibleTalents(); in counter mode it is an index into
     * the counter list. -1 means nothing is selected. The selection is not tied to the current
     * page.
     */
    private int selectedIndex;
    /**
     * First visible counter index, used only in counter mode. The built-in list clamps it to size
     * minus visible rows, while the custom UI steps it in whole slotCount pages.
     */
    private int scroll;
    /**
     * Zero-based talent page. Rendering clamps it against talentPageCount() because the page count
     * can shrink when state changes.
     */
    private int page;
    /**
     * Built from the current visible talent ids, the layout pages and the overflow capacity. It
     * goes stale after any mode or state change until rebuildPlacement runs again.
     */
    private TalentBookPagination.Placement placement;

    public TalentBookScreen(PlayerTalentState state) {
        this(state, TalentBookLayoutDefinition.DEFAULT);
    }

    public TalentBookScreen(PlayerTalentState state, TalentBookLayoutDefinition layout) {
        super(Component.m_237115_("screen.talent_editor.book.title"));
        this.state = state;
        this.layout = layout;
        // The placement has to exist before firstIndex(0) is read. The initial selection is
        // whatever talent the placement puts first on page 0.
        rebuildPlacement();
        selectedIndex = placement.firstIndex(0);
    }

    public void updateState(PlayerTalentState state) {
        updateState(state, layout);
    }

    /**
     * Keeps the selection on the same entry across updates: the selected id and page are captured
     * before state is replaced, then looked up again in the new lists. When the book UI definition
     * differs, the widgets are cleared and set up again so the new UiScene is installed.
     */
    public void updateState(PlayerTalentState state, TalentBookLayoutDefinition layout) {
        // Read before the state is swapped, because selectedIndex still refers to the old list.
        ResourceLocation selectedId = selectedEntryId();
        int previousPage = page;
        boolean changedUi = !this.layout.bookUi().equals(layout.bookUi());
        this.state = state;
        this.layout = layout;
        rebuildPlacement();
        // The rebuild is skipped before the screen has been initialised, signalled by no client
        // reference or zero width; setup will run later in that case anyway.
        if (changedUi && f_96541_ != null && f_96543_ > 0) {
            m_169413_();
            m_7856_();
        }

        if (mode == BookMode.COUNTERS) {
            // findEntryIndex returns 0 rather than -1 for a counter id that has vanished, so
            // counters fall back to the first entry.
            selectedIndex = findEntryIndex(selectedId);
            if (layout.bookUi().isPresent()) {
                int capacity = layout.bookUi().orElseThrow().slotCount();
                // Clamps scroll to the start of the last slotCount-sized page. For example, with
                // 10 counters and 4 slots, (10 - 1) / 4 = 2, so the largest scroll is 8.
                scroll = Math.max(0, Math.min(scroll, Math.max(0, (state.counters().size() - 1) / capacity) * capacity));
                if (selectedIndex < 0) {
                    selectedIndex = state.counters().isEmpty() ? -1 : scroll;
                }
            }
        } else if (selectedId != null
                && findIndex(visibleTalents(), selectedId) >= 0) {
            selectedIndex = findEntryIndex(selectedId);
            page = pageForTalentIndex(selectedIndex);
        } else {
            // Otherwise the old page is kept, clamped to the new page count, and its first placed
            // talent is selected.
            page = Math.max(0, Math.min(previousPage, talentPageCount() - 1));
            selectedIndex = placement.firstIndex(page);
        }
        updateButtons();
    }

    @Override
    protected void m_7856_() {
        normalizeModeForSettings();
        rebuildPlacement();
        int selectedPage = placement.pageFor(selectedIndex);
        page = mode == BookMode.COUNTERS || selectedPage < 0
                ? Math.max(0, Math.min(page, talentPageCount() - 1)) : selectedPage;
        if (layout.bookUi().isPresent()) {
            uiScene = new UiScene(layout.bookUi().orElseThrow(), customContext());
            uiScene.install(f_96543_, f_96544_, button -> m_142416_(button));
            return;
        }
        uiScene = null;
        // All bottom buttons are created 1 px wide at the same spot; layoutBottomButtons then
        // assigns their real x positions and widths.
        modeButton = m_142416_(
                Button.m_253074_(modeLabel(), button -> toggleMode()).m_252987_(8, f_96544_ - 28, 1, 20).m_253136_());
        synthesizeButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.book.synthesize_manual"),
                button -> synthesizeSelected()).m_252987_(8, f_96544_ - 28, 1, 20).m_253136_());
        drawButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.book.draw"),
                button -> EditorNetwork.requestDraw(DEFAULT_POOL)).m_252987_(8, f_96544_ - 28, 1, 20).m_253136_());
        closeButton = m_142416_(Button.m_253074_(
                Component.m_237115_("gui.done"), button -> m_7379_()).m_252987_(8, f_96544_ - 28, 1, 20).m_253136_());
        // The page arrows stay fixed at the top left of the list area. The page label at x 58 is
        // drawn just right of them.
        previousPageButton = m_142416_(Button.m_253074_(
                Component.m_237113_("<"), button -> changePage(-1)).m_252987_(8, 20, 20, 20).m_253136_());
        nextPageButton = m_142416_(Button.m_253074_(
                Component.m_237113_(">"), button -> changePage(1)).m_252987_(32, 20, 20, 20).m_253136_());
        layoutBottomButtons();
        updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The page is clamped every frame in talent modes, because state can shrink the page count
        // between updates.
        if (mode != BookMode.COUNTERS) {
            page = Math.max(0, Math.min(page, talentPageCount() - 1));
        }
        if (uiScene != null) {
            uiScene.render(graphics, mouseX, mouseY, f_96543_, f_96544_);
            return;
        }
        m_280273_(graphics);
        // The page background is drawn only when the resource manager finds the texture. It is
        // stretched over the full screen, with the texture size set to the screen size so it maps
        // once.
        layout.backgroundForPage(page)
                .flatMap(id -> f_96541_.m_91098_().m_213713_(id))
                .ifPresent(resource -> graphics.m_280163_(layout.backgroundForPage(page).orElseThrow(),
                        0, 0, 0.0F, 0.0F, f_96543_, f_96544_, f_96543_, f_96544_));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237110_(
                        "screen.talent_editor.book.summary_compact", state.talents().size()),
                f_96543_ / 2, 25, 0xA0A0A0);
        if (mode != BookMode.COUNTERS) {
            graphics.m_280614_(f_96547_, Component.m_237110_(
                            "screen.talent_editor.book.page", page + 1, talentPageCount()),
                    58, 26, 0xA0A0A0, false);
        }

        // The divider splits the list column from the details column. It runs from y 42 down to 36
        // px above the bottom.
        int divider = divider();
        graphics.m_280509_(divider, 42, divider + 1, f_96544_ - 36, 0x60808080);
        renderTalentList(graphics, mouseX, mouseY, divider);
        renderDetails(graphics, divider);

        // One shared notice covers all three lists, shown if any of them arrived truncated.
        if (state.truncated() || state.synthesesTruncated() || state.countersTruncated()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                            "screen.talent_editor.book.truncated_any"),
                    12, f_96544_ - 24, 0xFFAA55, false);
        }
    }

    private void renderTalentList(GuiGraphics graphics, int mouseX, int mouseY, int divider) {
        // Walks every slot of the current page and asks the placement which talent index sits
        // there; a negative index marks an empty slot. Empty free-form slots that still name a
        // talent in the layout are shaded and labelled as reserved.
        if (mode == BookMode.COUNTERS) {
            renderCounterList(graphics, mouseX, mouseY, divider);
            return;
        }
        List<PlayerTalentState.TalentView> talents = visibleTalents();
        page = Math.max(0, Math.min(page, talentPageCount() - 1));
        int capacity = talentPageCapacity();

        for (int local = 0; local < capacity; local++) {
            int index = placement.indexAt(page, local);
            SlotBounds bounds = slotBounds(local);
            if (index < 0) {
                // The emptiness check stops grid mode, which has no slot definitions, from
                // indexing into the empty list.
                if (!activeSlots().isEmpty() && activeSlots().get(local).talent().isPresent()) {
                    graphics.m_280509_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0x30303030);
                    graphics.m_280056_(f_96547_, f_96547_.m_92834_(
                            Component.m_237115_("screen.talent_editor.book.reserved_slot").getString(),
                            Math.max(0, bounds.right() - bounds.x() - 6)),
                            bounds.x() + 3, bounds.y() + 3, 0x808080, false);
                }
                continue;
            }

            PlayerTalentState.TalentView talent = talents.get(index);
            int x = bounds.x();
            int y = bounds.y();
            int right = bounds.right();
            int bottom = bounds.bottom();
            boolean selected = selectedIndex == index;
            boolean hovered = mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom;
            // & binds tighter than |, so the rarity colour is cut to 24 bits before full alpha is
            // forced. For example, 0x123366CC becomes 0xFF3366CC.
            int rarity = 0xFF000000 | talent.rarityColor() & 0xFFFFFF;
            if (selected || hovered) {
                graphics.m_280509_(x, y, right, bottom, selected ? 0x704A90E2 : 0x404A90E2);
            }
            graphics.m_280509_(x + 2, y + 2, x + 4, bottom - 2, rarity);
            // Unavailable talents keep their rarity bar but get a grey name.
            int nameColor = talent.available() ? rarity : 0xFF808080;
            int textX = x + 7;
            if (talent.icon().isPresent()) {
                // Centres the icon vertically, never closer than 2 px to the top. A 30 px slot
                // with a 16 px icon gives an offset of (30 - 16) / 2 = 7.
                int iconY = y + Math.max(2, (bounds.height() - bounds.iconSize()) / 2);
                renderIcon(graphics, talent.icon().orElseThrow(),
                        x + 7, iconY, bounds.iconSize());
                // Text moves past the icon plus a 4 px gap.
                textX = x + 11 + bounds.iconSize();
            }

            // The 12 px floor only keeps the width positive; fit raises any width below 20 to 20
            // anyway.
            int textWidth = Math.max(12, right - textX - 3);
            graphics.m_280614_(f_96547_, fit(talent.name(), textWidth, nameColor), textX, y + 3, nameColor, false);
            String subline = talent.rarityName().component(0x909090).getString();
            int sublineColor = 0x909090;
            if (mode == BookMode.SYNTHESIS) {
                // The index works as a synthesis index because visibleTalents() lists synthesis
                // targets in the same order as state.syntheses().
                PlayerTalentState.SynthesisView synthesis = synthesisAt(index);
                subline = Component.m_237115_(synthesis.ready()
                        ? "screen.talent_editor.book.synthesis_ready"
                        : "screen.talent_editor.book.synthesis_blocked").getString();
                sublineColor = synthesis.ready() ? 0x55FF55 : 0xFFAA55;
            }
            // The second line is drawn only when the slot is at least 27 px tall; shorter slots
            // show just the name.
            if (bounds.height() >= 27) {
                graphics.m_280056_(f_96547_, fit(subline, textWidth), textX, y + 14, sublineColor, false);
            }

        }
        // The empty-list message is centred in the list column, and its key depends on whether
        // synthesis targets or owned talents are shown.
        if (talents.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_(
                            mode == BookMode.SYNTHESIS
                                    ? "screen.talent_editor.book.no_syntheses"
                                    : "screen.talent_editor.book.empty"),
                    divider / 2, f_96544_ / 2, 0xA0A0A0);
        }
    }

    /**
     * Pixel rectangle of one slot, with exclusive right and bottom edges, plus the icon size to
     * draw inside it. height() never drops below 1, even when clipping pushes bottom above y.
     */
    private record SlotBounds(int x, int y, int right, int bottom, int iconSize) {
        int height() {
            return Math.max(1, bottom - y);
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom;
        }
    }

    /**
     * Draws the selected entry to the right of the divider. The heading and rarity come first,
     * then status, wrapped description, effects and, in synthesis mode, costs. y advances per
     * line, and each section stops once y passes 48 px above the bottom edge.
     */
    private void renderDetails(GuiGraphics graphics, int divider) {
        if (mode == BookMode.COUNTERS) {
            renderCounterDetails(graphics, divider);
            return;
        }
        List<PlayerTalentState.TalentView> talents = visibleTalents();
        if (talents.isEmpty() || selectedIndex < 0 || selectedIndex >= talents.size()) {
            return;
        }
        PlayerTalentState.TalentView talent = talents.get(selectedIndex);
        int x = divider + 13;
        // The details column keeps at least 40 px even on screens narrower than the divider.
        int contentWidth = Math.max(40, f_96543_ - x - 14);
        int rarityColor = 0xFF000000 | talent.rarityColor() & 0xFFFFFF;
        int headingX = x;
        int headingWidth = contentWidth;
        // The icon takes 22 px of the heading row: 16 px for the icon plus a 6 px gap before the
        // name.
        if (talent.icon().isPresent()) {
            graphics.m_280163_(talent.icon().orElseThrow(), x, 50, 0.0F, 0.0F, 16, 16, 16, 16);
            headingX += 22;
            headingWidth -= 22;
        }
        graphics.m_280614_(f_96547_, fit(talent.name(), headingWidth, rarityColor),
                headingX, 50, rarityColor, false);
        graphics.m_280056_(f_96547_, fit(talent.rarityName()
                .component(0xA0A0A0).getString(), headingWidth),
                headingX, 64, 0xA0A0A0, false);

        int y = 84;
        // A talent without a definition shows only the warning; description and effects are
        // skipped.
        if (!talent.defined()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "screen.talent_editor.book.missing_definition"), x, y, 0xFF7777, false);
            return;
        }

        if (!talent.available()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "screen.talent_editor.book.unavailable"), x, y, 0xFFAA55, false);
            y += 15;
        }

        // Each paragraph is wrapped to the content width, with 11 px per line and 3 px extra
        // between paragraphs. Overflowing the bottom returns from the whole method, so effects and
        // costs are skipped too.
        for (PlayerTalentState.StyledTextView paragraph : talent.description()) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    paragraph.component(0xD0D0D0), contentWidth);
            for (FormattedCharSequence line : lines) {
                if (y > f_96544_ - 48) {
                    return;
                }
                graphics.m_280649_(f_96547_, line, x, y, 0xD0D0D0, false);
                y += 11;
            }
            y += 3;
        }

        // Effects appear only when both the layout and the talent allow generated effects, and
        // only those marked for the description. Otherwise a short note says they are hidden.
        if (layout.showGeneratedEffects() && talent.showGeneratedEffects()) {
            List<PlayerTalentState.AttributeEffectView> visibleEffects = talent.attributeEffects().stream()
                    .filter(PlayerTalentState.AttributeEffectView::showInDescription)
                    .toList();
            if (!visibleEffects.isEmpty() && y <= f_96544_ - 48) {
                graphics.m_280614_(f_96547_, Component.m_237115_(
                        "screen.talent_editor.book.effects"), x, y, 0xFFFFFF, false);
                y += 14;
            }
            for (PlayerTalentState.AttributeEffectView effect : visibleEffects) {
                if (y > f_96544_ - 48) {
                    break;
                }
                // An effect with a formula has no fixed amount to print, so a generic dynamic
                // label replaces the signed number.
                String value = effect.formula().isBlank()
                        ? signed(effect.amount())
                        : Component.m_237115_("screen.talent_editor.book.dynamic_effect").getString();
                // The operation name is appended to a fixed prefix to form the translation key for
                // the operation label.
                String line = attributeName(effect.attribute()) + "  " + value + "  "
                        + Component.m_237115_("screen.talent_editor.operation."
                        + effect.operation()).getString();
                graphics.m_280056_(f_96547_, fit(line, contentWidth), x, y, 0x9FE59F, false);
                y += 12;
            }
        } else if (y <= f_96544_ - 48) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "screen.talent_editor.book.effects_hidden"), x, y, 0x808080, false);
            y += 14;
        }

        if (mode == BookMode.SYNTHESIS) {
            renderSynthesisCosts(graphics, synthesisAt(selectedIndex), x, y, contentWidth);
        }
    }

    /**
     * Continues the details column at the y where the effects ended. Each cost line reads type,
     * name and current/required, green when satisfied and red otherwise. A failed condition adds
     * one red line before the costs.
     */
    private void renderSynthesisCosts(GuiGraphics graphics,
                                      PlayerTalentState.SynthesisView synthesis,
                                      int x, int y, int contentWidth) {
        if (y <= f_96544_ - 48) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "screen.talent_editor.book.synthesis_costs"), x, y, 0xFFFFFF, false);
            y += 14;
        }
        if (!synthesis.conditionMet() && y <= f_96544_ - 48) {
            graphics.m_280614_(f_96547_, Component.m_237115_(
                    "screen.talent_editor.book.other_requirements_missing"), x, y, 0xFF7777, false);
            y += 12;
        }
        for (PlayerTalentState.SynthesisCostView cost : synthesis.costs()) {
            if (y > f_96544_ - 48) {
                break;
            }
            // Locale.ROOT keeps the lower-cased key the same on every system locale. For example,
            // under a Turkish locale a plain toLowerCase would change the letter I.
            String type = Component.m_237115_("screen.talent_editor.book.cost_type." + cost.type()
                    .name().toLowerCase(Locale.ROOT)).getString();
            String line = type + " \u00b7 " + cost.name().component(0xD0D0D0).getString() + "  "
                    + cost.current() + "/" + cost.required();
            graphics.m_280056_(f_96547_, fit(line, contentWidth), x, y,
                    cost.satisfied() ? 0x9FE59F : 0xFF7777, false);
            y += 12;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (uiScene != null) {
            return uiScene.click(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
        }
        if (button == 0 && mouseX >= 9 && mouseX < divider() - 7
                && mouseY >= 49 && mouseY < f_96544_ - 39) {
            int index;
            if (mode == BookMode.COUNTERS) {
                // Counter rows are a fixed ROW_HEIGHT apart, each band starting 3 px above its row
                // as the highlight does. For example, mouseY 120 gives (120 - 46) / 34 = 2, so the
                // row is scroll + 2.
                int row = (int) ((mouseY - 46) / ROW_HEIGHT);
                // Matches the row count that renderCounterList uses, so clicks past the last drawn
                // row map to -1.
                int visibleRows = Math.max(1, (f_96544_ - 49 - 39) / ROW_HEIGHT);
                index = row < visibleRows ? scroll + row : -1;
            } else if (!activeSlots().isEmpty()) {
                // Slots are tested in layout order, and the first match wins where slots overlap.
                int local = -1;
                for (int slot = 0; slot < activeSlots().size(); slot++) {
                    if (slotBounds(slot).contains(mouseX, mouseY)) {
                        local = slot;
                        break;
                    }
                }
                if (local < 0) {
                    return super.m_6375_(mouseX, mouseY, button);
                }
                index = placement.indexAt(page, local);
            } else {
                // Grid cells are found by division. For example, mouseX 100 with slotWidth 40
                // gives (100 - 9) / 40 = 2, the third column. Cells beyond the fitted columns or
                // rows fall through.
                int column = (int) ((mouseX - 9.0) / layout.slotWidth());
                int row = (int) ((mouseY - 49.0) / layout.slotHeight());
                if (column >= talentColumns() || row >= talentRows()) {
                    return super.m_6375_(mouseX, mouseY, button);
                }
                index = placement.indexAt(page, row * talentColumns() + column);
            }
            // A click on an empty talent slot clears the selection and is still consumed.
            if (index < 0 && mode != BookMode.COUNTERS) {
                selectedIndex = -1;
                updateButtons();
                return true;
            }
            // In counter mode, a row past the end of the list leaves the selection unchanged.
            if (index >= 0 && index < visibleSize()) {
                selectedIndex = index;
                updateButtons();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (uiScene != null) {
            if (!uiScene.scroll(mouseX, mouseY, delta)) {
                customPage(delta > 0 ? -1 : 1);
            }
            return true;
        }
        if (mouseX < divider()) {
            if (mode != BookMode.COUNTERS) {
                changePage(delta > 0 ? -1 : 1);
                return true;
            }
            int visibleRows = Math.max(1, (f_96544_ - 49 - 39) / ROW_HEIGHT);
            // Each wheel notch moves three counter rows. For example, scroll 5 with delta 1 gives
            // 5 - 3 = 2, which is then clamped.
            scroll = clampScroll(scroll - (int) Math.signum(delta) * 3, visibleSize(), visibleRows);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * A fixed percentage of the width, but never under 145 px. For example, width 400 at 30 %
     * gives 120, which is raised to 145.
     */
    private int divider() {
        return Math.max(145, f_96543_ * layout.panelPercent() / 100);
    }

    /**
     * Attributes missing from the Forge registry get a generic unknown label instead of failing.
     */
    private static String attributeName(ResourceLocation id) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        return attribute == null
                ? Component.m_237115_("screen.talent_editor.book.unknown_attribute").getString()
                : Component.m_237115_(attribute.m_22087_()).getString();
    }

    /**
     * The highest scroll keeps the last row at the bottom. For example, 10 counters with 4 visible
     * rows allow scroll up to 6. Fewer counters than rows pin scroll to 0.
     */
    private int clampScroll(int value, int size, int visibleRows) {
        return Math.max(0, Math.min(value, Math.max(0, size - visibleRows)));
    }

    /**
     * The texture is drawn at its native 16 px inside a translated and scaled pose, so size 24
     * gives scale 1.5. The pose is pushed before and popped after, so later drawing is not scaled.
     */
    private static void renderIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, int size) {
        float scale = size / 16.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0.0D);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(icon, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Resets page, scroll and selection because indices from the old mode's list mean nothing in
     * the new one. The placement is rebuilt before firstIndex because visibleTalents() changes
     * with the mode.
     */
    private void toggleMode() {
        mode = nextMode(mode, ClientEditorState.editorSettings().automaticSynthesis());
        selectedIndex = 0;
        scroll = 0;
        page = 0;
        rebuildPlacement();
        selectedIndex = mode == BookMode.COUNTERS ? 0 : placement.firstIndex(page);
        updateButtons();
    }

    private void synthesizeSelected() {
        PlayerTalentState.SynthesisView synthesis = currentSynthesis();
        if (synthesis != null) {
            EditorNetwork.requestSynthesis(synthesis.target().id());
        }
    }

    private void updateButtons() {
        // Each built-in button is null-checked, because book UI mode never creates them and
        // updateState may run before setup. Draw needs a token. Synthesize is visible only in
        // manual mode and active only in synthesis mode with a selected entry. The page arrows
        // hide in counter mode.
        if (drawButton != null) {
            drawButton.f_93623_ = state.drawTokens() > 0;
        }
        if (modeButton != null) {
            modeButton.m_93666_(modeLabel());
        }
        if (synthesizeButton != null) {
            synthesizeButton.f_93624_ = synthesisControlsVisible(
                    ClientEditorState.editorSettings().automaticSynthesis());
            synthesizeButton.f_93623_ = synthesizeButton.f_93624_ && mode == BookMode.SYNTHESIS
                    && currentSynthesis() != null;
        }
        if (previousPageButton != null) {
            previousPageButton.f_93624_ = mode != BookMode.COUNTERS;
            previousPageButton.f_93623_ = page > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.f_93624_ = mode != BookMode.COUNTERS;
            nextPageButton.f_93623_ = page + 1 < talentPageCount();
        }
    }

    /**
     * The label names the mode the button will switch to, matching nextMode. With automatic
     * synthesis on, OWNED skips straight to counters, so the synthesis label never appears.
     */
    private Component modeLabel() {
        return switch (mode) {
            case OWNED -> ClientEditorState.editorSettings().automaticSynthesis()
                    ? Component.m_237110_("screen.talent_editor.book.show_counters",
                    state.counters().size())
                    : Component.m_237110_("screen.talent_editor.book.show_syntheses_manual",
                    state.syntheses().size());
            case SYNTHESIS -> Component.m_237110_(
                    "screen.talent_editor.book.show_counters", state.counters().size());
            case COUNTERS -> Component.m_237115_("screen.talent_editor.book.show_owned");
        };
    }

    /**
     * Called when editor settings change while the screen is open. Mode, button layout and states
     * are brought in line without rebuilding widgets.
     */
    public void refreshSettings() {
        normalizeModeForSettings();
        layoutBottomButtons();
        updateButtons();
    }

    private void normalizeModeForSettings() {
        // Synthesis mode cannot stay active once synthesis is automatic, so the screen falls back
        // to owned talents with a fresh placement.
        if (ClientEditorState.editorSettings().automaticSynthesis()
                && mode == BookMode.SYNTHESIS) {
            mode = BookMode.OWNED;
            selectedIndex = 0;
            scroll = 0;
            page = 0;
            rebuildPlacement();
            selectedIndex = placement.firstIndex(page);
        }
    }

    /**
     * Spreads the bottom row evenly across the width with 6 px gaps, giving the leftover pixels to
     * the first buttons. For example, at width 400 with four buttons, 400 - 16 - 18 = 366, so the
     * widths are 92, 92, 91 and 91 at x 8, 106, 204 and 301.
     */
    private void layoutBottomButtons() {
        if (modeButton == null || synthesizeButton == null || drawButton == null
                || closeButton == null) {
            return;
        }
        boolean showSynthesis = synthesisControlsVisible(
                ClientEditorState.editorSettings().automaticSynthesis());
        java.util.List<Button> buttons = showSynthesis
                ? java.util.List.of(modeButton, synthesizeButton, drawButton, closeButton)
                : java.util.List.of(modeButton, drawButton, closeButton);
        int gap = 6;
        // The lower bound of one pixel per button keeps widths positive on very narrow screens.
        int availableWidth = Math.max(buttons.size(), f_96543_ - 16 - gap * (buttons.size() - 1));
        int buttonWidth = availableWidth / buttons.size();
        int remainder = availableWidth % buttons.size();
        int x = 8;
        for (int index = 0; index < buttons.size(); index++) {
            Button button = buttons.get(index);
            int allocatedWidth = buttonWidth + (index < remainder ? 1 : 0);
            button.m_252865_(x);
            button.m_253211_(f_96544_ - 28);
            button.m_93674_(allocatedWidth);
            x += allocatedWidth + gap;
        }
    }

    static boolean synthesisControlsVisible(boolean automaticSynthesis) {
        return !automaticSynthesis;
    }

    static BookMode nextMode(BookMode current, boolean automaticSynthesis) {
        if (automaticSynthesis) {
            return current == BookMode.COUNTERS ? BookMode.OWNED : BookMode.COUNTERS;
        }
        return switch (current) {
            case OWNED -> BookMode.SYNTHESIS;
            case SYNTHESIS -> BookMode.COUNTERS;
            case COUNTERS -> BookMode.OWNED;
        };
    }

    /**
     * In synthesis mode the list is each synthesis target in order, so list indices double as
     * indices into state.syntheses().
     */
    private List<PlayerTalentState.TalentView> visibleTalents() {
        return mode == BookMode.SYNTHESIS
                ? state.syntheses().stream().map(PlayerTalentState.SynthesisView::target).toList()
                : state.talents();
    }

    private PlayerTalentState.TalentView selectedTalent() {
        List<PlayerTalentState.TalentView> talents = visibleTalents();
        return selectedIndex >= 0 && selectedIndex < talents.size()
                ? talents.get(selectedIndex) : null;
    }

    private PlayerTalentState.SynthesisView currentSynthesis() {
        return mode == BookMode.SYNTHESIS ? synthesisAt(selectedIndex) : null;
    }

    private PlayerTalentState.SynthesisView synthesisAt(int index) {
        return index >= 0 && index < state.syntheses().size()
                ? state.syntheses().get(index) : null;
    }

    /**
     * Returns -1 for a null id or an id not in the list.
     */
    private static int findIndex(List<PlayerTalentState.TalentView> talents, ResourceLocation id) {
        if (id != null) {
            for (int index = 0; index < talents.size(); index++) {
                if (talents.get(index).id().equals(id)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the counters from scroll for as many rows as fit, and writes the clamped scroll back.
     * The colour marks active counters green, defined but inactive ones orange and undefined ones
     * grey. The hover band spans y - 3 to y + 28, the same band the click handler maps.
     */
    private void renderCounterList(GuiGraphics graphics, int mouseX, int mouseY, int divider) {
        List<PlayerTalentState.CounterProgressView> counters = state.counters();
        int top = 49;
        int visibleRows = Math.max(1, (f_96544_ - top - 39) / ROW_HEIGHT);
        scroll = clampScroll(scroll, counters.size(), visibleRows);
        int end = Math.min(counters.size(), scroll + visibleRows);
        for (int index = scroll; index < end; index++) {
            PlayerTalentState.CounterProgressView counter = counters.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean selected = selectedIndex == index;
            boolean hovered = mouseX >= 9 && mouseX < divider - 7
                    && mouseY >= y - 3 && mouseY < y + ROW_HEIGHT - 6;
            if (selected || hovered) {
                graphics.m_280509_(9, y - 3, divider - 7, y + ROW_HEIGHT - 6,
                        selected ? 0x704A90E2 : 0x404A90E2);
            }
            int color = counter.active() ? 0xFF55FF55
                    : counter.defined() ? 0xFFFFAA55 : 0xFF808080;
            graphics.m_280509_(12, y, 15, y + 22, color);
            graphics.m_280614_(f_96547_, fit(counter.name(), divider - 32, color),
                    20, y, color, false);
            String value = Long.toString(counter.current());
            graphics.m_280056_(f_96547_, fit(value, divider - 32), 20, y + 12, 0xA0A0A0, false);
        }
        if (counters.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_(
                            "screen.talent_editor.book.no_counters"),
                    divider / 2, f_96544_ / 2, 0xA0A0A0);
        }
    }

    /**
     * Shows the selected counter's name, count, optional event and a status label. Status and
     * colour come from the same defined and active checks as the list.
     */
    private void renderCounterDetails(GuiGraphics graphics, int divider) {
        if (selectedIndex < 0 || selectedIndex >= state.counters().size()) {
            return;
        }
        PlayerTalentState.CounterProgressView counter = state.counters().get(selectedIndex);
        int x = divider + 13;
        int contentWidth = Math.max(40, f_96543_ - x - 14);
        int color = counter.active() ? 0xFF55FF55
                : counter.defined() ? 0xFFFFAA55 : 0xFF808080;
        graphics.m_280614_(f_96547_, fit(counter.name(), contentWidth, color), x, 50, color, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "screen.talent_editor.book.counter_count", counter.current()), x, 70, 0xFFFFFF, false);
        if (!counter.event().isBlank()) {
            graphics.m_280614_(f_96547_, Component.m_237110_(
                            "screen.talent_editor.book.counter_event",
                            Component.m_237115_("screen.talent_editor.counter.event." + counter.event())),
                    x, 86, 0xA0A0A0, false);
        }
        // The status picks the last part of the translation key: missing, active or inactive.
        String status = !counter.defined() ? "missing"
                : counter.active() ? "active" : "inactive";
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "screen.talent_editor.book.counter_status." + status), x, 102, color, false);
    }

    private int visibleSize() {
        return mode == BookMode.COUNTERS
                ? state.counters().size() : visibleTalents().size();
    }

    private ResourceLocation selectedEntryId() {
        if (mode == BookMode.COUNTERS) {
            return selectedIndex >= 0 && selectedIndex < state.counters().size()
                    ? state.counters().get(selectedIndex).id() : null;
        }
        PlayerTalentState.TalentView talent = selectedTalent();
        return talent == null ? null : talent.id();
    }

    /**
     * For talents, a missing id gives -1. For counters it gives 0, so the counter view always has
     * a candidate selection.
     */
    private int findEntryIndex(ResourceLocation id) {
        if (mode != BookMode.COUNTERS) {
            return findIndex(visibleTalents(), id);
        }
        if (id != null) {
            for (int index = 0; index < state.counters().size(); index++) {
                if (state.counters().get(index).id().equals(id)) {
                    return index;
                }
            }
        }
        return 0;
    }

    private int talentColumns() {
        // Columns are limited both by the layout and by how many slots fit beside the divider. For
        // example, divider 145 with slotWidth 40 fits (145 - 16) / 40 = 3, so a four-column layout
        // shows 3.
        int fitting = Math.max(1, (divider() - 16) / layout.slotWidth());
        return Math.max(1, Math.min(layout.columns(), fitting));
    }

    private int talentRows() {
        // Rows are limited in the same way by the list height between y 49 and 39 px above the
        // bottom.
        int fitting = Math.max(1, (f_96544_ - 49 - 39) / layout.slotHeight());
        return Math.max(1, Math.min(layout.rows(), fitting));
    }

    private int talentPageCapacity() {
        return capacityForPage(page);
    }

    private int talentPageCount() {
        return placement.pages().size();
    }

    /**
     * Does nothing when the clamped page equals the current one. Otherwise the first placed talent
     * of the new page becomes selected.
     */
    private void changePage(int delta) {
        int next = Math.max(0, Math.min(page + delta, talentPageCount() - 1));
        if (next == page) return;
        page = next;
        selectedIndex = placement.firstIndex(page);
        updateButtons();
    }

    /**
     * Without slot definitions, slots form a grid with 3 px gaps, clipped to the list area. With
     * definitions, each slot's layout coordinates are scaled by one shared factor and offset to
     * the list origin.
     */
    private SlotBounds slotBounds(int localIndex) {
        List<TalentBookLayoutDefinition.SlotDefinition> slots = activeSlots();
        if (slots.isEmpty()) {
            int columns = talentColumns();
            int column = localIndex % columns;
            int row = localIndex / columns;
            int x = 9 + column * layout.slotWidth();
            int y = 49 + row * layout.slotHeight();
            int right = Math.min(divider() - 7, x + layout.slotWidth() - 3);
            int bottom = Math.min(f_96544_ - 39, y + layout.slotHeight() - 3);
            return new SlotBounds(x, y, right, bottom, layout.iconSize());
        }
        TalentBookLayoutDefinition.SlotDefinition slot = slots.get(localIndex);
        float scale = freeSlotScale(slots);
        int x = 9 + Math.round(slot.x() * scale);
        int y = 49 + Math.round(slot.y() * scale);
        // Scaled slots keep at least 8 px per side and a 3 px icon, so very small scales still
        // leave something clickable.
        int slotWidth = Math.max(8, Math.round(slot.width() * scale));
        int slotHeight = Math.max(8, Math.round(slot.height() * scale));
        int right = Math.min(divider() - 7, x + slotWidth);
        int bottom = Math.min(f_96544_ - 39, y + slotHeight);
        int iconSize = Math.max(3, Math.round(slot.iconSize() * scale));
        return new SlotBounds(x, y, right, bottom, iconSize);
    }

    /**
     * The scale only ever shrinks the layout, never enlarges it. For example, slots reaching 300
     * wide with 129 px available give 129 / 300 = 0.43, unless the height ratio is smaller.
     */
    private float freeSlotScale(List<TalentBookLayoutDefinition.SlotDefinition> slots) {
        int logicalWidth = 1;
        int logicalHeight = 1;
        for (TalentBookLayoutDefinition.SlotDefinition slot : slots) {
            logicalWidth = Math.max(logicalWidth, slot.x() + slot.width());
            logicalHeight = Math.max(logicalHeight, slot.y() + slot.height());
        }
        int availableWidth = Math.max(1, divider() - 16);
        int availableHeight = Math.max(1, f_96544_ - 49 - 39);
        return Math.min(1.0F, Math.min(
                availableWidth / (float) logicalWidth,
                availableHeight / (float) logicalHeight));
    }

    private List<TalentBookLayoutDefinition.SlotDefinition> activeSlots() {
        return layout.slotsForPage(page);
    }

    /**
     * Defined layout pages hold as many talents as they have slots. In book UI mode, pages beyond
     * the defined ones hold slotCount entries. In built-in mode, a page without slots holds one
     * fitted grid.
     */
    private int capacityForPage(int pageIndex) {
        List<TalentBookLayoutDefinition.SlotDefinition> slots = layout.slotsForPage(pageIndex);
        if (layout.bookUi().isPresent()) {
            return pageIndex < layout.pages().size() ? slots.size()
                    : layout.bookUi().orElseThrow().slotCount();
        }
        return slots.isEmpty() ? Math.max(1, talentColumns() * talentRows()) : slots.size();
    }

    private int pageForTalentIndex(int talentIndex) {
        return Math.max(0, placement.pageFor(talentIndex));
    }

    /**
     * Overflow pages past the layout's defined pages use the capacity of the first undefined page
     * index.
     */
    private void rebuildPlacement() {
        placement = TalentBookPagination.place(
                visibleTalents().stream().map(PlayerTalentState.TalentView::id).toList(), layout.pages(), capacityForPage(layout.pages().size()));
    }

    /**
     * Counters page in steps of slotCount, and the selection jumps to the first counter shown. For
     * example, with 10 counters and 4 slots the last start is 8, so 8 + 4 clamps back to 8.
     * Talents use changePage. The scene's own scroll resets either way.
     */
    private void customPage(int delta) {
        if (mode == BookMode.COUNTERS) {
            int capacity = layout.bookUi().orElseThrow().slotCount();
            int last = Math.max(0, (state.counters().size() - 1) / capacity) * capacity;
            scroll = Math.max(0, Math.min(last, scroll + delta * capacity));
            selectedIndex = scroll;
        } else {
            changePage(delta);
        }
        if (uiScene != null) {
            uiScene.resetScroll();
        }
    }

    /**
     * The context reads screen fields on every call, so mode, page and selection changes show up
     * in the scene without re-installing it.
     */
    private UiScene.Context customContext() {
        return new UiScene.Context() {
            @Override
            public String texture(UiDocument.Element e) {
                // Only the page_background binding varies by page. It uses the defined page's
                // background, falling back to the element's own texture.
                if (!e.binding().equals("page_background")) {
                    return e.texture();
                }
                return page < layout.pages().size()
                        ? layout.pages().get(page).background().map(Object::toString).orElse(e.texture())
                        : e.texture();
            }
            @Override
            public Component text(String binding) {
                return switch (binding) {
                    case "title" -> f_96539_;
                    // The summary appends the truncation notice directly to the count when any
                    // list was cut off.
                    case "summary" -> Component.m_237110_("screen.talent_editor.book.summary_compact",
                            state.talents().size())
                            .m_7220_(state.truncated() || state.synthesesTruncated()
                                    || state.countersTruncated()
                                    ? Component.m_237115_("screen.talent_editor.book.truncated_any")
                                    : Component.m_237119_());
                    // Counter pages are derived from scroll. For example, scroll 8 with 4 slots is
                    // page 3 of ceil(10 / 4) = 3 for 10 counters. The total never drops below 1.
                    case "page" -> Component.m_237110_("screen.talent_editor.book.page",
                            mode == BookMode.COUNTERS ? scroll / layout.bookUi().orElseThrow().slotCount() + 1 : page + 1,
                            mode == BookMode.COUNTERS
                                    ? Math.max(1, (state.counters().size() + layout.bookUi().orElseThrow().slotCount() - 1)
                                    / layout.bookUi().orElseThrow().slotCount())
                                    : talentPageCount());
                    default -> Component.m_237119_();
                };
            }
            @Override
            public Component label(String action) {
                return switch (action) {
                    case "mode" -> modeLabel();
                    case "draw" -> Component.m_237115_("screen.talent_editor.book.draw");
                    case "synthesize" -> Component.m_237115_(
                            "screen.talent_editor.book.synthesize_manual");
                    case "previous" -> Component.m_237113_("<");
                    case "next" -> Component.m_237113_(">");
                    case "close" -> Component.m_237115_("gui.done");
                    // Unknown actions fall back to a translation key built from the action name.
                    default -> Component.m_237115_("screen.talent_editor.ui.action." + action);
                };
            }
            @Override
            public boolean enabled(String action) {
                return switch (action) {
                    case "draw" -> state.drawTokens() > 0;
                    case "synthesize" -> !ClientEditorState.editorSettings()
                            .automaticSynthesis()
                            && currentSynthesis() != null && currentSynthesis().ready();
                    case "synthesis" -> !ClientEditorState.editorSettings()
                            .automaticSynthesis();
                    case "previous" -> mode == BookMode.COUNTERS ? scroll > 0 : page > 0;
                    case "next" -> mode == BookMode.COUNTERS
                            ? scroll + layout.bookUi().orElseThrow().slotCount() < state.counters().size()
                            : page + 1 < talentPageCount();
                    default -> true;
                };
            }
            @Override
            public void action(String action, String target) {
                // Actions that enabled() rejects are dropped here as well, not only greyed out in
                // the scene.
                if (!enabled(action)) {
                    return;
                }
                switch (action) {
                    case "close" -> m_7379_();
                    case "draw" -> EditorNetwork.requestDraw(
                            target.isBlank() ? DEFAULT_POOL : new ResourceLocation(target));
                    case "synthesize" -> synthesizeSelected();
                    case "mode" -> toggleMode();
                    case "previous" -> customPage(-1);
                    case "next" -> customPage(1);
                    // Direct mode switches reset paging and selection like toggleMode, but choose
                    // the mode by name.
                    case "owned", "synthesis", "counters" -> {
                        mode = BookMode.valueOf(action.toUpperCase(Locale.ROOT));
                        page = 0;
                        scroll = 0;
                        rebuildPlacement();
                        selectedIndex = mode == BookMode.COUNTERS ? 0 : placement.firstIndex(0);
                    }
                    default -> {}
                }
                if (uiScene != null) {
                    uiScene.resetScroll();
                }
            }
            // Details elements follow the selection. Counter cards are offset by scroll, and
            // talent cards go through the placement, which yields a negative index for empty
            // slots.
            private int index(UiDocument.Element e) {
                return e.type().equals("details") ? selectedIndex
                        : mode == BookMode.COUNTERS ? scroll + e.index()
                        : placement.indexAt(page, e.index());
            }
            @Override
            public UiScene.Card card(UiDocument.Element e) {
                int i = index(e);
                if (mode == BookMode.COUNTERS) {
                    return i >= 0 && i < state.counters().size()
                            ? UiCards.counter(state.counters().get(i), i == selectedIndex) : null;
                }
                List<PlayerTalentState.TalentView> talents = visibleTalents();
                if (i >= 0 && i < talents.size()) {
                    ArrayList<Component> extra = new ArrayList<>();
                    if (mode == BookMode.SYNTHESIS) {
                        PlayerTalentState.SynthesisView s = synthesisAt(i);
                        extra.add(Component.m_237115_(s.ready()
                                ? "screen.talent_editor.book.synthesis_ready"
                                : "screen.talent_editor.book.synthesis_blocked"));
                        if (!s.conditionMet()) {
                            extra.add(Component.m_237115_(
                                    "screen.talent_editor.book.other_requirements_missing"));
                        }
                        for (PlayerTalentState.SynthesisCostView cost : s.costs()) {
                            extra.add(Component.m_237113_(cost.name().component(0xFFFFFF).getString()
                                    + " " + cost.current() + "/" + cost.required())
                                    .m_130938_(style -> style.m_178520_(
                                            cost.satisfied() ? 0x9FE59F : 0xFF7777)));
                        }
                    }
                    return UiCards.talent(talents.get(i), i == selectedIndex,
                            layout.showGeneratedEffects(), extra);
                }
                return null;
            }
            @Override
            public void select(UiDocument.Element e) {
                // Selecting an element sets the selection from that element's resolved index.
                selectedIndex = index(e);
                uiScene.resetScroll();
            }
        };
    }

    /**
     * Truncates to the font width, never below 20 px.
     */
    private String fit(String value, int maximumWidth) {
        return f_96547_.m_92834_(value, Math.max(20, maximumWidth));
    }

    /**
     * Truncates the resolved plain text, then reapplies the resolved component's style, so the cut
     * text keeps its colour.
     */
    private Component fit(PlayerTalentState.StyledTextView value,
                          int maximumWidth, int fallbackColor) {
        Component resolved = value.component(fallbackColor);
        return Component.m_237113_(f_96547_.m_92834_(
                resolved.getString(), Math.max(20, maximumWidth))).m_6270_(resolved.m_7383_());
    }

    /**
     * Whole numbers print without decimals, and others print with trailing zeros removed. For
     * example, 2.0 gives +2, 0.125 goes from 0.125000 to +0.125, and -1.5 stays -1.5.
     */
    private static String signed(double value) {
        String compact = value == Math.rint(value)
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.6f", value).replaceFirst("0+$", "")
                .replaceFirst("\\.$", "");
        return value >= 0.0D ? "+" + compact : compact;
    }
}
