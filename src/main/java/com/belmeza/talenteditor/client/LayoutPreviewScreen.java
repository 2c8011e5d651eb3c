/*
 * Renders a read-only preview of a TalentBookLayoutDefinition, stepping previewPage through the
 * layout's configured pages plus one extra position past the last page that shows the layout's own
 * slots and background. previewSlots, previewBackground and previewPageLabel all choose between
 * page data and this fallback with the same index test. changePage and updatePageButtons keep the
 * index between 0 and pages().size(). Drawing lays out a uniform rows-by-columns grid when the
 * chosen slot list is empty, or free-placed slots scaled to fit the left panel otherwise. Sample
 * detail text fills the right panel.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class LayoutPreviewScreen extends Screen {
    private final Screen parent;
    private final TalentBookLayoutDefinition layout;
    /**
     * Ranges from 0 to pages().size() inclusive; the value equal to the page count selects the
     * fallback view.
     */
    private int previewPage;
    private Button previousPageButton;
    private Button nextPageButton;

    public LayoutPreviewScreen(Screen parent, TalentBookLayoutDefinition layout) {
        super(Component.m_237115_("screen.talent_editor.layout.preview_title"));
        this.parent = parent;
        this.layout = layout;
    }

    @Override protected void m_7856_() {
        // The arrow buttons are kept in fields so updatePageButtons can toggle them; the call at
        // the end sets their first state, so with zero pages both start disabled because
        // previewPage is 0 and equals the page count.
        previousPageButton = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> changePage(-1)).m_252987_(16, this.f_96544_ - 28, 28, 20).m_253136_());
        nextPageButton = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> changePage(1)).m_252987_(48, this.f_96544_ - 28, 28, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> returnParent()).m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 28, 80, 20).m_253136_());
        updatePageButtons();
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        Optional<ResourceLocation> background = previewBackground();
        // True only when a background id was chosen but the resource lookup came back empty; the
        // image is then skipped and a warning is drawn near the bottom of the right panel.
        boolean missingTexture = background.isPresent() && this.f_96541_.m_91098_().m_213713_(background.orElseThrow()).isEmpty();
        // The lookup is repeated here so the background is drawn only when the resource actually
        // exists.
        background.flatMap(id -> this.f_96541_.m_91098_().m_213713_(id)).ifPresent(resource -> graphics.m_280163_(background.orElseThrow(), 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_, this.f_96544_));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 9, 0xFFFFFF);
        int left = 18;
        int top = 30;
        int right = this.f_96543_ - 18;
        int bottom = this.f_96544_ - 48;
        graphics.m_280509_(left, top, right, bottom, 0x50000000);
        // Integer math multiplies before dividing: a frame from 18 to 418 with panelPercent 60
        // gives 18 + 400 * 60 / 100 = 258.
        int divider = left + (right - left) * layout.panelPercent() / 100;
        graphics.m_280509_(divider, top, divider + 1, bottom, 0xA0808080);

        // Clamped to at least 1 so the scale divisions below stay positive on a very narrow or
        // short frame.
        int contentWidth = Math.max(1, divider - left - 12);
        int contentHeight = Math.max(1, bottom - top - 28);
        int gridLeft = left + 6;
        int gridTop = top + 20;
        int index = 0;
        Component hover = null;
        List<TalentBookLayoutDefinition.SlotDefinition> slots = previewSlots();
        if (slots.isEmpty()) {
            // Fits the whole grid into the content box but never enlarges it: 5 columns of width
            // 40 into 100 pixels gives 0.5, and 3 rows of height 30 into 200 pixels gives about
            // 2.2, so the scale is 0.5.
            float scale = Math.min(1.0F, Math.min(contentWidth / (float) (layout.columns() * layout.slotWidth()), contentHeight / (float) (layout.rows() * layout.slotHeight())));
            // Slots never shrink below 8 pixels, so a width of 40 at scale 0.5 becomes 20 but a
            // width of 10 stays at 8.
            int slotWidth = Math.max(8, Math.round(layout.slotWidth() * scale));
            int slotHeight = Math.max(8, Math.round(layout.slotHeight() * scale));
            int iconSize = Math.max(3, Math.round(layout.iconSize() * scale));
            for (int row = 0; row < layout.rows(); row++) {
                for (int column = 0; column < layout.columns(); column++) {
                    int x = gridLeft + column * slotWidth;
                    int y = gridTop + row * slotHeight;
                    drawSlot(graphics, x, y, slotWidth, slotHeight, iconSize, index++);
                }
            }
        } else {
            // The logical extent is the furthest right and bottom slot edge, so one scale maps
            // every slot into the content box.
            int logicalWidth = slots.stream().mapToInt(slot -> slot.x() + slot.width()).max().orElse(1);
            int logicalHeight = slots.stream().mapToInt(slot -> slot.y() + slot.height()).max().orElse(1);
            float scale = Math.min(1.0F, Math.min(contentWidth / (float) logicalWidth, contentHeight / (float) logicalHeight));
            for (TalentBookLayoutDefinition.SlotDefinition slot : slots) {
                int x = gridLeft + Math.round(slot.x() * scale);
                int y = gridTop + Math.round(slot.y() * scale);
                int slotWidth = Math.max(8, Math.round(slot.width() * scale));
                int slotHeight = Math.max(8, Math.round(slot.height() * scale));
                drawSlot(graphics, x, y, slotWidth, slotHeight, Math.max(3, Math.round(slot.iconSize() * scale)), index++);
                if (slot.talent().isPresent()) {
                    // A gold strip along the top edge marks slots bound to a fixed talent.
                    graphics.m_280509_(x, y, x + slotWidth - 2, y + 2, 0xFFFFCC55);
                }
                // Later slots overwrite hover, so when slots overlap the last matching one in list
                // order supplies the tooltip.
                if (mouseX >= x && mouseX < x + slotWidth && mouseY >= y && mouseY < y + slotHeight) {
                    hover = slot.talent().isPresent()
                            ? Component.m_237110_("screen.talent_editor.layout.slot.bound", slot.talent().orElseThrow())
                            : Component.m_237115_("screen.talent_editor.layout.slot.auto");
                }
            }
        }

        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(previewPageLabel(), contentWidth), left + 6, top + 6, 0xC0C0C0, false);
        int detailX = divider + 10;
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.layout.preview_talent"), detailX, top + 16, 0x55AAFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.layout.preview_description"), detailX, top + 36, 0xD0D0D0, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(layout.showGeneratedEffects()
                ? "screen.talent_editor.layout.preview_effects_visible"
                : "screen.talent_editor.layout.preview_effects_hidden"), detailX, top + 55, layout.showGeneratedEffects() ? 0x9FE59F : 0x808080, false);
        // The footer summary shows grid dimensions for the grid view, or the slot count for
        // free-placed slots.
        String geometry = slots.isEmpty()
                ? layout.columns() + "×" + layout.rows() + " · " + layout.slotWidth() + "×" + layout.slotHeight()
                : Component.m_237110_("screen.talent_editor.layout.free_slots", slots.size()).getString();
        graphics.m_280056_(this.f_96547_, layout.id() + " · " + previewPageLabel() + " · " + geometry, left + 4, bottom + 5, 0xA0A0A0, false);
        if (missingTexture) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.layout.preview_background_missing"), divider + 10, bottom - 15, 0xFFAA55, false);
        }
        // The tooltip is drawn last so it sits above all other preview content.
        if (hover != null) {
            graphics.m_280557_(this.f_96547_, hover, mouseX, mouseY);
        }
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, int width, int height, int iconSize, int index) {
        // Slot colours alternate by index parity so neighbouring slots are easy to tell apart.
        int slotColor = ((index & 1) == 0) ? 0x8055AAFF : 0x80AA55FF;
        graphics.m_280509_(x, y, x + width - 2, y + height - 2, 0x60404040);
        graphics.m_280509_(x + 2, y + 2, x + 4, y + height - 4, slotColor);
        // Centres the icon vertically with at least 2 pixels above it: height 30 and icon 16 give
        // an inset of 7.
        int topInset = Math.max(2, (height - iconSize) / 2);
        graphics.m_280509_(x + 7, y + topInset, x + 7 + iconSize, y + topInset + iconSize, slotColor);
    }

    private List<TalentBookLayoutDefinition.SlotDefinition> previewSlots() {
        // Any index at or past the page count falls back to the layout's top-level slot list.
        return previewPage < layout.pages().size() ? layout.pages().get(previewPage).slots() : layout.slots();
    }

    private Optional<ResourceLocation> previewBackground() {
        return previewPage < layout.pages().size() ? layout.backgroundForPage(previewPage) : layout.background();
    }

    private String previewPageLabel() {
        if (previewPage < layout.pages().size()) {
            return Component.m_237110_("screen.talent_editor.layout.preview_configured_page", previewPage + 1, layout.pages().get(previewPage).id()).getString();
        }
        return Component.m_237115_("screen.talent_editor.layout.preview_fallback_page").getString();
    }

    private void changePage(int delta) {
        // Clamps to the fallback position at most: with 2 pages, stepping forward from 2 stays at
        // 2.
        previewPage = Math.max(0, Math.min(previewPage + delta, layout.pages().size()));
        updatePageButtons();
    }

    private void updatePageButtons() {
        // Previous is enabled only above page 0, and next only below the fallback position; the
        // null checks guard calls made before the buttons exist.
        if (previousPageButton != null) previousPageButton.f_93623_ = previewPage > 0;
        if (nextPageButton != null) nextPageButton.f_93623_ = previewPage < layout.pages().size();
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    /**
     * Delegates to returnParent, so this path shows the parent screen the same way the back button
     * does.
     */
    @Override public void m_7379_() { returnParent(); }
}
