/*
 * Shows a searchable, scrollable list of every registered particle id whose registry value is a
 * SimpleParticleType, sorted by its id string. Typing filters the list by substring. Clicking a
 * row without dragging passes its id to the selected callback and then returns to parent. Dragging
 * the list or the scrollbar, or turning the wheel, changes scroll. matches() is recomputed from
 * query in each handler, and scroll is clamped against that count before rows are drawn.
 */
package com.belmeza.talenteditor.client;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

final class ParticleTypePickerScreen extends EditorScreen {
    private static final int LIST_TOP = 66;
    private static final int ROW_HEIGHT = 18;
    private static final int SCROLLBAR_WIDTH = 7;

    private final Screen parent;
    private final ResourceLocation current;
    private final Consumer<ResourceLocation> selected;
    /**
     * Built once in the constructor, so it reflects the registry at the time the screen was
     * created.
     */
    private final List<ResourceLocation> registered;
    private EditBox search;
    private String query = "";
    private int scroll;
    /**
     * False until the first setup, which centers the current id; later setups only re-clamp.
     */
    private boolean positioned;
    private boolean draggingScrollbar;
    private boolean draggingList;
    /**
     * Set once a list drag moves more than 4 pixels; a release after that does not select.
     */
    private boolean listMoved;
    private int pressedIndex = -1;
    /**
     * pressY and pressScroll anchor a list drag, so scroll follows the total drag distance rather
     * than the per-event deltas.
     */
    private double pressY;
    private int pressScroll;
    /**
     * Distance from the thumb top to the cursor, kept during a drag so the thumb does not jump.
     */
    private double thumbGrabOffset;

    ParticleTypePickerScreen(
            Screen parent,
            ResourceLocation current,
            Consumer<ResourceLocation> selected
    ) {
        super(Component.m_237115_("screen.talent_editor.particles.search"));
        this.parent = parent;
        this.current = current;
        this.selected = selected;
        registered = ForgeRegistries.PARTICLE_TYPES.getKeys().stream()
                .filter(id -> ForgeRegistries.PARTICLE_TYPES.getValue(id) instanceof SimpleParticleType)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    @Override
    protected void m_7856_() {
        int width = listWidth();
        int x = (f_96543_ - width) / 2;
        search = new EditBox(f_96547_, x, 35, width, 20, Component.m_237119_());
        search.m_94199_(160);
        search.m_94144_(query);
        // Any text change resets scroll to 0, because the old position may lie beyond the new
        // match count.
        search.m_94151_(value -> {
            query = value;
            scroll = 0;
        });
        m_142416_(search);
        // query is still empty on the first setup, so registered equals the matches. Example:
        // current at index 40 with 8 visible rows gives scroll 36, clamped to the maximum.
        if (!positioned) {
            int selectedIndex = registered.indexOf(current);
            if (selectedIndex >= 0) {
                scroll = clamp(selectedIndex - visibleRows() / 2, registered.size());
            }
            positioned = true;
        } else {
            // visibleRows may differ from the last setup, so the kept position is clamped again.
            scroll = clamp(scroll, matches().size());
        }
    }

    private int listWidth() {
        return Math.min(500, f_96543_ - 32);
    }

    private int listBottom() {
        return f_96544_ - 29;
    }

    private int visibleRows() {
        // Example: f_96544_ of 240 gives listBottom 211 and (211 - 66) / 18 = 8 rows. There is
        // always at least one row.
        return Math.max(1, (listBottom() - LIST_TOP) / ROW_HEIGHT);
    }

    private int maxScroll(int matchCount) {
        return Math.max(0, matchCount - visibleRows());
    }

    private int clamp(int position, int matchCount) {
        return Math.max(0, Math.min(position, maxScroll(matchCount)));
    }

    private int scrollbarX() {
        return (f_96543_ - listWidth()) / 2 + listWidth() - SCROLLBAR_WIDTH;
    }

    private List<ResourceLocation> matches() {
        // An empty query matches every id.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        return registered.stream()
                .filter(id -> id.toString().contains(needle))
                .toList();
    }

    private int thumbHeight(int matchCount) {
        int track = Math.max(1, listBottom() - LIST_TOP);
        // Scales the thumb to the visible share, between 16 pixels and the full track. Example:
        // track 145, 8 rows and 100 matches give 11, which is raised to 16.
        return Math.min(track, Math.max(16, track * visibleRows() / Math.max(1, matchCount)));
    }

    private int thumbTop(int matchCount) {
        int travel = Math.max(0, listBottom() - LIST_TOP - thumbHeight(matchCount));
        int maximum = maxScroll(matchCount);
        // Example: travel 129, maxScroll 92 and scroll 46 give 66 + 64 = 130.
        return LIST_TOP + (maximum == 0 ? 0 : travel * scroll / maximum);
    }

    private void scrollToThumb(double mouseY, int matchCount) {
        int travel = Math.max(0, listBottom() - LIST_TOP - thumbHeight(matchCount));
        // Inverse of thumbTop, with the grab offset subtracted. Rounding to the nearest row, then
        // clamping, keeps scroll in range even when the cursor leaves the track.
        scroll = travel == 0
                ? 0
                : clamp((int) Math.round((mouseY - thumbGrabOffset - LIST_TOP)
                        * maxScroll(matchCount) / travel), matchCount);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int listWidth = listWidth();
        int x = (f_96543_ - listWidth) / 2;
        EditorTheme.panel(graphics, x - 7, 25,
                listWidth + 14, f_96544_ - 53);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);

        List<ResourceLocation> matches = matches();
        // Clamps before drawing, because the match count may have shrunk since the last event.
        scroll = clamp(scroll, matches.size());
        for (int index = scroll; index < Math.min(matches.size(), scroll + visibleRows()); index++) {
            int y = LIST_TOP + (index - scroll) * ROW_HEIGHT;
            // Each row's band runs from 2 pixels above its text to 15 below, the same band that
            // the press and release index math uses.
            boolean hovered = mouseX >= x && mouseX < scrollbarX()
                    && mouseY >= y - 2 && mouseY < y + 15;
            boolean currentEntry = matches.get(index).equals(current);
            if (currentEntry || hovered) {
                graphics.m_280509_(x, y - 2, scrollbarX() - 2, y + 15,
                        currentEntry ? 0x9061B3EB : 0x4050A0E8);
            }
            graphics.m_280056_(
                    f_96547_,
                    f_96547_.m_92834_(matches.get(index).toString(), listWidth - 20),
                    x + 5, y, 0xFFE6EEF7, false
            );
        }
        // The scrollbar is drawn only when there are more matches than rows.
        if (maxScroll(matches.size()) > 0) {
            int barX = scrollbarX();
            int top = thumbTop(matches.size());
            graphics.m_280509_(barX, LIST_TOP, barX + SCROLLBAR_WIDTH, listBottom(), 0x80506975);
            graphics.m_280509_(barX, top, barX + SCROLLBAR_WIDTH,
                    top + thumbHeight(matches.size()), 0xFF7DCAD6);
        }
        graphics.m_280056_(
                f_96547_,
                matches.size() + " / " + registered.size(),
                x, f_96544_ - 23, 0xFF9AAFC4, false
        );
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = (f_96543_ - listWidth()) / 2;
            List<ResourceLocation> matches = matches();
            // A press in the scrollbar column starts a scrollbar drag, but only while the list can
            // scroll.
            if (mouseY >= LIST_TOP && mouseY < listBottom()
                    && mouseX >= scrollbarX() && mouseX < x + listWidth()
                    && maxScroll(matches.size()) > 0) {
                draggingScrollbar = true;
                int top = thumbTop(matches.size());
                int bottom = top + thumbHeight(matches.size());
                // A press inside the thumb keeps the cursor's place on it. A press elsewhere on
                // the track centers the thumb on the cursor and scrolls there at once.
                thumbGrabOffset = mouseY >= top && mouseY < bottom
                        ? mouseY - top : thumbHeight(matches.size()) / 2.0;
                scrollToThumb(mouseY, matches.size());
                return true;
            }
            // A press on the rows does not select yet. It only records the anchor for a drag or a
            // later release.
            if (mouseY >= LIST_TOP - 2 && mouseY < listBottom()
                    && mouseX >= x && mouseX < scrollbarX()) {
                draggingList = true;
                listMoved = false;
                pressY = mouseY;
                pressScroll = scroll;
                // May point past the last match. The release handler checks the bound. Each row's
                // band starts 2 pixels above its text, as the highlight does.
                pressedIndex = scroll + (int) ((mouseY - LIST_TOP + 2) / ROW_HEIGHT);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(
            double mouseX, double mouseY, int button, double dragX, double dragY
    ) {
        if (button == 0 && draggingScrollbar) {
            scrollToThumb(mouseY, matches().size());
            return true;
        }
        if (button == 0 && draggingList) {
            // Movements up to 4 pixels still count as a click, so small jitter does not cancel a
            // selection.
            if (Math.abs(mouseY - pressY) > 4) listMoved = true;
            if (listMoved) {
                // Dragging up scrolls forward. Example: pressY 200 and mouseY 164 move the list 2
                // rows past pressScroll.
                scroll = clamp(pressScroll + (int) Math.round((pressY - mouseY) / ROW_HEIGHT),
                        matches().size());
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        if (button == 0 && draggingList) {
            draggingList = false;
            List<ResourceLocation> matches = matches();
            int x = (f_96543_ - listWidth()) / 2;
            // Selects only if the release lands on the same row as the press, inside the list and
            // within the matches and the drawn rows.
            int releasedIndex = scroll + (int) ((mouseY - LIST_TOP + 2) / ROW_HEIGHT);
            // Even a click without movement is cancelled if the release falls outside the press
            // row.
            if (!listMoved && mouseX >= x && mouseX < scrollbarX()
                    && mouseY >= LIST_TOP - 2 && mouseY < listBottom()
                    && releasedIndex == pressedIndex
                    && releasedIndex < matches.size() && releasedIndex < scroll + visibleRows()) {
                selected.accept(matches.get(releasedIndex));
                // The callback runs before the screen switches back to parent.
                m_7379_();
            }
            pressedIndex = -1;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel event moves three rows against the sign of delta. A delta of 0 leaves scroll
        // unchanged.
        scroll = clamp(scroll - (int) Math.signum(delta) * 3, matches().size());
        return true;
    }

    @Override
    public void m_7379_() {
        // Returns to parent only when f_96541_ is not null.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}
