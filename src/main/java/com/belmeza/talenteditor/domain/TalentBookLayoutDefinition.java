/*
 * Describes a talent book screen layout: a grid size, slot dimensions, optional freeform slots,
 * optional pages that override slots and background, and optional UI documents for the book and
 * draw screens. The shorter constructors chain down to the canonical one, filling empty lists and
 * empty Optionals. The compact constructor turns null Optionals and lists into empty ones and
 * copies lists. The page accessors fall back to the layout-wide values.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record TalentBookLayoutDefinition(
        ResourceLocation id,
        int schema,
        boolean enabled,
        int priority,
        Optional<ResourceLocation> background,
        int panelPercent,
        int columns,
        int rows,
        int slotWidth,
        int slotHeight,
        int iconSize,
        boolean showGeneratedEffects,
        List<SlotDefinition> slots,
        List<PageDefinition> pages,
        Optional<UiDocument> bookUi,
        Optional<UiDocument> drawUi) {
    public static final ResourceLocation DEFAULT_ID =
            new ResourceLocation("talent_editor", "default");
    /**
     * Built-in layout: schema 2, enabled, priority 0, no background, panelPercent 60, a 2 by 3
     * grid of 120 by 56 slots with 48 icons, and no slots, pages or UI documents.
     */
    public static final TalentBookLayoutDefinition DEFAULT =
            new TalentBookLayoutDefinition(
                    DEFAULT_ID, 2, true, 0, Optional.empty(), 60, 2, 3, 120, 56, 48,
                    true, List.of(), List.of());

    public TalentBookLayoutDefinition(
            ResourceLocation id, int schema, boolean enabled, int priority,
            Optional<ResourceLocation> background, int panelPercent, int columns,
            int rows, int slotWidth, int slotHeight, int iconSize,
            boolean showGeneratedEffects, List<SlotDefinition> slots,
            List<PageDefinition> pages) {
        this(id, schema, enabled, priority, background, panelPercent, columns, rows,
                slotWidth, slotHeight, iconSize, showGeneratedEffects, slots, pages,
                Optional.empty(), Optional.empty());
    }

    /**
     * Every constructor passes through here, so these defaults hold for every instance whichever
     * overload built it.
     */
    public TalentBookLayoutDefinition {
        bookUi = bookUi == null ? Optional.empty() : bookUi;
        drawUi = drawUi == null ? Optional.empty() : drawUi;
        background = background == null ? Optional.empty() : background;
        slots = slots == null ? List.of() : List.copyOf(slots);
        pages = pages == null ? List.of() : List.copyOf(pages);
    }

    public TalentBookLayoutDefinition(
            ResourceLocation id,
            int schema,
            boolean enabled,
            int priority,
            Optional<ResourceLocation> background,
            int panelPercent,
            int columns,
            int rows,
            int slotWidth,
            int slotHeight,
            int iconSize,
            boolean showGeneratedEffects
    ) {
        this(
                id, schema, enabled, priority, background, panelPercent, columns, rows,
                slotWidth, slotHeight, iconSize, showGeneratedEffects, List.of(), List.of());
    }

    public TalentBookLayoutDefinition(
            ResourceLocation id,
            int schema,
            boolean enabled,
            int priority,
            Optional<ResourceLocation> background,
            int panelPercent,
            int columns,
            int rows,
            int slotWidth,
            int slotHeight,
            int iconSize,
            boolean showGeneratedEffects,
            List<SlotDefinition> slots
    ) {
        this(
                id, schema, enabled, priority, background, panelPercent, columns, rows,
                slotWidth, slotHeight, iconSize, showGeneratedEffects, slots, List.of());
    }

    /**
     * Counts the freeform slots if any exist, otherwise the grid cells; DEFAULT gives 2 times 3 =
     * 6. Pages are not considered. multiplyExact throws ArithmeticException if the product
     * overflows int.
     */
    public int pageCapacity() {
        return slots.isEmpty()
                ? Math.multiplyExact(columns, rows)
                : slots.size();
    }

    /**
     * An index outside the pages, including any negative one, returns the layout-wide slots. A
     * valid page with no slots returns its empty list, not the fallback.
     */
    public List<SlotDefinition> slotsForPage(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pages.size()
                ? pages.get(pageIndex).slots()
                : slots;
    }

    /**
     * A page's own background wins only when present; otherwise, or for an out-of-range index, the
     * layout background is used.
     */
    public Optional<ResourceLocation> backgroundForPage(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pages.size()) {
            Optional<ResourceLocation> pageBackground = pages.get(pageIndex).background();
            if (pageBackground.isPresent()) return pageBackground;
        }
        return background;
    }

    /**
     * One page of the book with an optional background and its own slot list, both defaulted like
     * the outer record.
     */
    public record PageDefinition(
        String id,
        Optional<ResourceLocation> background,
        List<SlotDefinition> slots) {
        public PageDefinition {
            background = background == null ? Optional.empty() : background;
            slots = slots == null ? List.of() : List.copyOf(slots);
        }
    }

    /**
     * Positioned slot with size and icon size; the talent Optional defaults to empty when null,
     * and the six-argument form leaves it empty.
     */
    public record SlotDefinition(
            String id, int x, int y, int width, int height, int iconSize,
            Optional<ResourceLocation> talent) {
        public SlotDefinition {
            talent = talent == null ? Optional.empty() : talent;
        }

        public SlotDefinition(String id, int x, int y, int width, int height,
                int iconSize) {
            this(id, x, y, width, height, iconSize, Optional.empty());
        }
    }
}
