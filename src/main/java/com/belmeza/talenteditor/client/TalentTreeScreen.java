/*
 * Draws a pannable, zoomable graph of talents and lets the user select a node or a relation edge,
 * then start edits from a sidebar. The constructor copies the bootstrap talents into an id-sorted
 * map, asks TalentTreeLayout for layout positions and builds the edge list once. Rendering and
 * hit-testing turn those layout coordinates into screen pixels through the shared zoom and pan
 * fields, by way of nodeBounds and geometry. Clicks set selectedTalent and selectedEdge, which
 * decide which edges are drawn and which sidebar buttons updateButtons enables. Every edit, add or
 * remove action goes through beginRequest, which records the request in ClientEditorState and asks
 * EditorNetwork for the target talent.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentTreeScreen extends EditorScreen {
    /**
     * Colors are ARGB. The top byte is alpha, so 0xFF means fully opaque.
     */
    private static final int ACQUIRE_COLOR = 0xFF58C7E8;
    private static final int SYNTHESIS_COLOR = 0xFFFFB84D;
    private static final int DISABLED_COLOR = 0xFF6E7785;
    /**
     * These are the lower and upper bounds that setZoom clamps every zoom change to, whether it
     * comes from the buttons or the wheel.
     */
    private static final double MIN_ZOOM = 0.45D;
    private static final double MAX_ZOOM = 1.55D;

    /**
     * Each relation kind carries its line color and the editor page that a request opens for it.
     * serializedName is used only to build its translation key.
     */
    private enum RelationType {
        ACQUISITION("acquisition", ACQUIRE_COLOR, TalentTreeEditRequest.Page.ACQUISITION),
        SYNTHESIS("synthesis", SYNTHESIS_COLOR, TalentTreeEditRequest.Page.SYNTHESIS);

        private final String serializedName;
        private final int color;
        private final TalentTreeEditRequest.Page page;

        RelationType(String serializedName, int color, TalentTreeEditRequest.Page page) {
            this.serializedName = serializedName;
            this.color = color;
            this.page = page;
        }

        int color() { return this.color; }
        TalentTreeEditRequest.Page page() { return this.page; }
        String translationKey() { return "screen.talent_editor.tree.relation." + this.serializedName; }
    }

    /**
     * ALL accepts both relation types. Each of the other two accepts only the type with the same
     * name.
     */
    private enum RelationFilter {
        ALL("all"), ACQUISITION("acquisition"), SYNTHESIS("synthesis");
        private final String serializedName;
        RelationFilter(String serializedName) { this.serializedName = serializedName; }
        String serializedName() { return this.serializedName; }
        boolean includes(RelationType type) {
            return this == ALL || this == ACQUISITION && type == RelationType.ACQUISITION
                    || this == SYNTHESIS && type == RelationType.SYNTHESIS;
        }
    }

    /**
     * Points from a source talent to the target talent whose acquire or synthesis list names that
     * source. For acquisition edges, editable follows the target's acquireRelationsEditable and
     * active is always true. For synthesis edges, editable is always true and active follows
     * synthesisEnabled. Record equality lets buildEdges drop duplicates and lets selection be
     * compared across rebuilt lists.
     */
    private record Edge(ResourceLocation source, ResourceLocation target, RelationType type,
                        boolean editable, boolean active) {}

    /**
     * A screen-space rectangle that is half-open: contains includes the left and top edges and
     * excludes right and bottom.
     */
    private record NodeBounds(int x, int y, int right, int bottom) {
        int width() { return this.right - this.x; }
        int height() { return this.bottom - this.y; }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.right && mouseY >= this.y && mouseY < this.bottom;
        }
    }

    /**
     * Describes an elbow route: horizontal from the source at sourceY to middleX, vertical to
     * targetY, then horizontal to targetX. distance is the smallest distance to any of those three
     * segments.
     */
    private record EdgeGeometry(int sourceX, int sourceY, int middleX, int targetX, int targetY) {
        double distance(double x, double y) {
            return Math.min(distanceToSegment(x, y, this.sourceX, this.sourceY, this.middleX, this.sourceY),
                    Math.min(distanceToSegment(x, y, this.middleX, this.sourceY, this.middleX, this.targetY),
                            distanceToSegment(x, y, this.middleX, this.targetY, this.targetX, this.targetY)));
        }

        /**
         * Projects the point onto the segment and clamps the parameter t to [0,1], so points
         * beyond an end measure to that endpoint. For example, segment (0,0)-(10,0) and point
         * (15,3) give t=1.5, clamped to 1, so the distance is hypot(5,3), about 5.83.
         */
        private static double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
            final double dx = x2 - x1;
            final double dy = y2 - y1;
            // A zero-length segment would divide by zero below, so it falls back to plain point
            // distance.
            if (dx == 0.0D && dy == 0.0D) return Math.hypot(px - x1, py - y1);
            double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
            t = Math.max(0.0D, Math.min(1.0D, t));
            return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
        }
    }

    private final EditorBootstrap bootstrap;
    private final TalentTreeLayout.Result layout;
    /**
     * Insertion order is the id-string sort from the constructor. renderNodes draws in this order
     * and nodeAt searches it in reverse.
     */
    private final Map<ResourceLocation, EditorBootstrap.TalentSummary> talents = new LinkedHashMap<>();
    /**
     * Built once from the bootstrap and never changed, so edits only show up when a new screen is
     * built from fresh data.
     */
    private final List<Edge> edges;

    private EditBox searchField;
    private Button relationFilterButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private Button editTalentButton, editAcquireButton, editSynthesisButton;
    private Button addAcquireButton, addSynthesisButton, editEdgeButton, removeEdgeButton;
    private Button edgeVisibilityButton;

    private ResourceLocation selectedTalent;
    private Edge selectedEdge;
    private RelationFilter relationFilter = RelationFilter.ALL;
    /**
     * When false, only edges touching the focused talent are drawn. When true, every edge passing
     * the filter is drawn, with unrelated ones faded.
     */
    private boolean showAllEdges;

    /**
     * A layout point (wx, wy) appears at canvasLeft + panX + wx*zoom and canvasTop + panY +
     * wy*zoom. Every conversion in this class uses that mapping.
     */
    private double zoom = 1.0D;
    private double panX;
    private double panY;
    /**
     * Lets the init method rebuild widgets, for example after a resize, without resetting the
     * user's pan and zoom.
     */
    private boolean viewInitialized;
    private boolean panning;
    /**
     * Records which button started the pan, so only a drag or release of that same button moves or
     * ends it. -1 means no pan is active.
     */
    private int panButton = -1;
    /**
     * These timestamps, taken from Util's millisecond clock, detect double clicks on the same edge
     * or node.
     */
    private long lastEdgeClick;
    private long lastNodeClick;
    /**
     * Kept outside the EditBox so the typed query survives when the widgets are rebuilt.
     */
    private String searchValue = "";
    /**
     * A message drawn over the top of the canvas. A blank value hides it.
     */
    private String status = "";

    public TalentTreeScreen(EditorBootstrap bootstrap) {
        super(Component.m_237115_("screen.talent_editor.tree.title"));
        this.bootstrap = bootstrap;
        // The ids are sorted as strings, so the node draw order and the search order are stable
        // regardless of the bootstrap's order.
        bootstrap.talents().stream().sorted(Comparator.comparing(value -> value.id().toString()))
                .forEach(talent -> this.talents.put(talent.id(), talent));
        this.layout = TalentTreeLayout.arrange(bootstrap.talents());
        this.edges = buildEdges(bootstrap.talents());
    }

    /**
     * Builds the top toolbar and the sidebar buttons from the current canvas size, then restores
     * view and button state. It can run again on each rebuild, so every field it sets is
     * reassigned here.
     */
    @Override
    protected void m_7856_() {
        final int left = this.canvasLeft();
        final int right = this.canvasRight();
        final int y = 28;
        final int locateWidth = 44;
        final int filterWidth = 92;
        final int small = 24;
        final int resetWidth = 44;
        // Six toolbar controls sit in a row with 4-pixel gaps between them, giving five gaps and
        // 20 pixels in total.
        final int gaps = 20;
        // The search box takes whatever the fixed-width controls leave, but never less than 54.
        // For a canvas from 10 to 500, that is 490 - 248 = 242.
        final int searchWidth = Math.max(54,
                right - left - locateWidth - filterWidth - small * 2 - resetWidth - gaps);
        this.searchField = new EditBox(this.f_96547_, left, y, searchWidth, 20,
                Component.m_237115_("screen.talent_editor.tree.search"));
        this.searchField.m_257771_(Component.m_237115_("screen.talent_editor.tree.search"));
        // Putting the saved text back before attaching the responder restores the query after a
        // rebuild, and every later edit is mirrored into searchValue.
        this.searchField.m_94144_(this.searchValue);
        this.searchField.m_94151_(value -> this.searchValue = value);
        this.m_142416_(this.searchField);

        int x = left + searchWidth + 4;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.tree.locate"),
                button -> locateSearch()).m_252987_(x, y, locateWidth, 20).m_253136_());
        x += locateWidth + 4;
        this.relationFilterButton = this.m_142416_(
                EditorWidgets.button(this.filterLabel(), button -> chooseFilter())
                        .m_252987_(x, y, filterWidth, 20).m_253136_());
        x += filterWidth + 4;
        // The minus factor is the reciprocal of the plus button's 1.2, so one press of each
        // returns to the same zoom unless clamping intervened.
        this.m_142416_(EditorWidgets.button(Component.m_237113_("\u2212"), button -> zoomAtCenter(0.8333333333333334D))
                .m_252987_(x, y, small, 20).m_253136_());
        x += small + 4;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.tree.reset"),
                button -> resetView()).m_252987_(x, y, resetWidth, 20).m_253136_());
        x += resetWidth + 4;
        // The plus button stretches to the canvas right edge, so the row ends flush even when the
        // search box hit its minimum.
        this.m_142416_(EditorWidgets.button(Component.m_237113_("+"), button -> zoomAtCenter(1.2D))
                .m_252987_(x, y, Math.max(small, right - x), 20).m_253136_());

        final int sideX = this.canvasRight() + 9;
        final int sideWidth = Math.max(90, this.f_96543_ - sideX - 8);
        final int gap = 4;
        // Paired buttons share the sidebar width. The right button takes the remainder, so an odd
        // width still fills exactly.
        final int half = (sideWidth - gap) / 2;
        this.editTalentButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.edit_talent"),
                button -> editSelected(TalentTreeEditRequest.Page.TALENT))
                .m_252987_(sideX, 55, sideWidth, 20).m_253136_());
        this.editAcquireButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.edit_acquire"),
                button -> editSelected(TalentTreeEditRequest.Page.ACQUISITION))
                .m_252987_(sideX, 79, half, 20).m_253136_());
        this.editSynthesisButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.edit_synthesis"),
                button -> editSelected(TalentTreeEditRequest.Page.SYNTHESIS))
                .m_252987_(sideX + half + gap, 79, sideWidth - half - gap, 20).m_253136_());
        this.addAcquireButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.add_acquire"),
                button -> addRelation(RelationType.ACQUISITION))
                .m_252987_(sideX, 103, half, 20).m_253136_());
        this.addSynthesisButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.add_synthesis"),
                button -> addRelation(RelationType.SYNTHESIS))
                .m_252987_(sideX + half + gap, 103, sideWidth - half - gap, 20).m_253136_());
        this.editEdgeButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.edit_relation"),
                button -> editSelectedEdge())
                .m_252987_(sideX, 127, half, 20).m_253136_());
        this.removeEdgeButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.tree.remove_relation"),
                button -> removeSelectedEdge())
                .m_252987_(sideX + half + gap, 127, sideWidth - half - gap, 20).m_253136_());
        // The toggle flips the mode and relabels itself. The edge list is filtered on every frame,
        // so no other refresh is needed.
        this.edgeVisibilityButton = this.m_142416_(EditorWidgets.button(this.edgeVisibilityLabel(), button -> {
            this.showAllEdges = !this.showAllEdges;
            this.edgeVisibilityButton.m_93666_(this.edgeVisibilityLabel());
        }).m_252987_(sideX, 151, sideWidth, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> this.returnHome())
                .m_252987_(sideX, this.f_96544_ - 28, sideWidth, 20).m_253136_());

        // Only the first init fits the view to the layout. Later rebuilds keep the current pan and
        // zoom.
        if (!this.viewInitialized) this.resetView();
        // The buttons were just created, so their enabled state has to be synced with the current
        // selection.
        this.updateButtons();
    }

    /**
     * Draws from back to front: background, panels, clipped edges then nodes so nodes cover lines,
     * then widgets, title, sidebar, legend, status text, and the option popup last so it overlays
     * everything.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        final int left = this.canvasLeft();
        final int top = this.canvasTop();
        final int right = this.canvasRight();
        final int bottom = this.canvasBottom();
        EditorTheme.panel(graphics, left - 2, top - 2, Math.max(1, right - left + 4), Math.max(1, bottom - top + 4));
        EditorTheme.panel(graphics, right + 6, 28, Math.max(1, this.f_96543_ - right - 12),
                Math.max(1, this.f_96544_ - 62));

        // Edges and nodes are drawn between this call and the matching one below, which limit
        // drawing to the canvas rectangle so panned content does not spill over the toolbar or
        // sidebar.
        graphics.m_280588_(left, top, right, bottom);
        this.renderEdges(graphics, mouseX, mouseY);
        this.renderNodes(graphics, mouseX, mouseY);
        graphics.m_280618_();

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        this.renderSidebar(graphics, right + 10);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.tree.legend.acquire"), left + 4, bottom - 12,
                ACQUIRE_COLOR, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.talent_editor.tree.legend.synthesis"), left + 112, bottom - 12,
                SYNTHESIS_COLOR, false);
        if (!this.status.isBlank()) {
            // The status line is cut to the canvas width less padding, with at least 40 pixels
            // allowed.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, Math.max(40, right - left - 8)),
                    left + 4, top + 4, 0xFFFFAA55, false);
        }
        this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    /**
     * The focus is the selected talent, or the hovered node when nothing is selected. An edge is
     * only highlighted as hovered when the cursor is not over a node, matching the node-first
     * order in the click handler.
     */
    private void renderEdges(GuiGraphics graphics, int mouseX, int mouseY) {
        final EditorBootstrap.TalentSummary hovered = this.nodeAt(mouseX, mouseY);
        final Edge hoveredEdge = hovered == null ? this.edgeAt(mouseX, mouseY) : null;
        final ResourceLocation focus = this.selectedTalent != null ? this.selectedTalent
                : hovered == null ? null : hovered.id();
        final List<Edge> visible = this.visibleEdges(focus);

        // With all edges shown, pass 0 draws the unrelated edges and pass 1 draws the focused ones
        // on top. In focused mode every visible edge is already related, so all of them are drawn
        // in pass 0 and pass 1 is skipped.
        for (int pass = 0; pass < 2; pass++) {
            for (Edge edge : visible) {
                final boolean related = relatedTo(edge, focus);
                if ((this.showAllEdges && (pass == 0) == related) || (!this.showAllEdges && pass != 0)) continue;
                final EdgeGeometry geometry = this.geometry(edge);
                if (geometry == null) continue;
                final boolean selected = edge.equals(this.selectedEdge) || edge.equals(hoveredEdge);
                int color = edge.active() ? edge.type().color() : DISABLED_COLOR;
                if (this.showAllEdges && !related && !selected) {
                    // Keeps the RGB and replaces alpha with 0x55, so 0xFF58C7E8 becomes
                    // 0x5558C7E8, a faint line behind the focused edges.
                    color = (color & 0x00FFFFFF) | 0x55000000;
                }
                final int thickness = selected ? 3 : 2;
                // Synthesis edges are dashed and acquisition edges are solid, so the two types
                // stay apart even where colors are dimmed or disabled.
                drawSegment(graphics, geometry.sourceX(), geometry.sourceY(), geometry.middleX(),
                        geometry.sourceY(), color, thickness,
                        edge.type() == RelationType.SYNTHESIS);
                drawSegment(graphics, geometry.middleX(), geometry.sourceY(), geometry.middleX(),
                        geometry.targetY(), color, thickness,
                        edge.type() == RelationType.SYNTHESIS);
                drawSegment(graphics, geometry.middleX(), geometry.targetY(), geometry.targetX(),
                        geometry.targetY(), color, thickness,
                        edge.type() == RelationType.SYNTHESIS);
                // A small block sits just outside the target's left edge on the side the line
                // arrives from. With direction -1 it spans targetX-5 to targetX-1 and from
                // targetY-3 to targetY+4.
                final int direction = geometry.targetX() >= geometry.middleX() ? -1 : 1;
                graphics.m_280509_(geometry.targetX() + 5 * direction, geometry.targetY() - 3,
                        geometry.targetX() + direction, geometry.targetY() + 4, color);
            }
        }
    }

    /**
     * Skips nodes that fall entirely outside the canvas. The rest are drawn in map order, so later
     * nodes cover earlier ones where they overlap.
     */
    private void renderNodes(GuiGraphics graphics, int mouseX, int mouseY) {
        for (EditorBootstrap.TalentSummary talent : this.talents.values()) {
            final NodeBounds bounds = this.nodeBounds(talent.id());
            if (bounds == null || bounds.right() < this.canvasLeft() || bounds.x() > this.canvasRight()
                    || bounds.bottom() < this.canvasTop() || bounds.y() > this.canvasBottom()) {
                continue;
            }
            final boolean selected = talent.id().equals(this.selectedTalent);
            final boolean hovered = bounds.contains(mouseX, mouseY);
            final int rarity = this.rarityColor(talent.rarity());
            graphics.m_280509_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    selected ? 0xE02A415D : hovered ? 0xD024344B : 0xD016202F);
            // The left rarity stripe scales with zoom but stays at least 2 pixels wide. It turns
            // grey when the talent is disabled or unavailable.
            graphics.m_280509_(bounds.x(), bounds.y(),
                    bounds.x() + Math.max(2, (int) Math.round(4 * this.zoom)), bounds.bottom(),
                    talent.enabled() && talent.available() ? rarity : DISABLED_COLOR);
            if (selected) {
                graphics.m_280509_(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 2, 0xFF7DCAD6);
                graphics.m_280509_(bounds.x(), bounds.bottom() - 2, bounds.right(), bounds.bottom(), 0xFF7DCAD6);
            }
            // The icon is 22 pixels at zoom 1 and clamped to 10..24. At 0.45 it is round(9.9)=10,
            // and at 1.55 it would be 34 but is capped at 24.
            final int iconSize = Math.max(10, Math.min(24, (int) Math.round(22 * this.zoom)));
            final int iconX = bounds.x() + Math.max(5, (int) Math.round(8 * this.zoom));
            final int iconY = bounds.y() + Math.max(5, (bounds.height() - iconSize) / 2);
            // The texture is drawn only when the client can find the icon resource. Otherwise a
            // placeholder square shows the name's first character, or "?" when the name is blank.
            final boolean iconDrawn = talent.icon().isPresent() && this.f_96541_ != null
                    && this.f_96541_.m_91098_().m_213713_(talent.icon().orElseThrow()).isPresent();
            if (iconDrawn) {
                renderIcon(graphics, talent.icon().orElseThrow(), iconX, iconY, iconSize);
            } else {
                graphics.m_280509_(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF303B4F);
                final String initial = talent.name().isBlank() ? "?" : talent.name().substring(0, 1);
                graphics.m_280137_(this.f_96547_, initial, iconX + iconSize / 2,
                        iconY + Math.max(1, (iconSize - 8) / 2), rarity);
            }
            final int textX = iconX + iconSize + Math.max(4, (int) Math.round(5 * this.zoom));
            final int textWidth = Math.max(10, bounds.right() - textX - 4);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(talent.name(), textWidth), textX,
                    bounds.y() + Math.max(5, (int) Math.round(8 * this.zoom)),
                    talent.available() ? 0xFFE6EEF7 : DISABLED_COLOR, false);
            // The id line appears only from zoom 0.62 upward. There the node is round(54*0.62)=33
            // pixels tall, and the line sits 17 pixels down.
            if (this.zoom >= 0.62D) {
                graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(talent.id().toString(), textWidth), textX,
                        bounds.y() + Math.max(17, (int) Math.round(25 * this.zoom)), 0xFF9AAFC4, false);
            }
        }
    }

    /**
     * Text starts at y 179, below the button stack that ends at 171 (151 + 20). The relation block
     * then follows whatever the talent details used.
     */
    private void renderSidebar(GuiGraphics graphics, int x) {
        final int available = Math.max(80, this.f_96543_ - x - 8);
        final EditorBootstrap.TalentSummary talent = this.selectedSummary();
        int y = 179;
        if (talent == null) {
            graphics.m_280554_(this.f_96547_,
                    Component.m_237115_("screen.talent_editor.tree.select_help"), x, y, available,
                    0xFF9AAFC4);
        } else {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(talent.name(), available), x, y,
                    this.rarityColor(talent.rarity()), false);
            y += 12;
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(talent.id().toString(), available), x, y,
                    0xFF9AAFC4, false);
            y += 14;
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("screen.talent_editor.tree.acquire_summary",
                            talent.acquireTalents().size(), talent.acquireOtherConditions(),
                            Component.m_237115_("screen.talent_editor.tree.mode." + talent.acquireMode())),
                    x, y, ACQUIRE_COLOR, false);
            y += 12;
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("screen.talent_editor.tree.synthesis_summary",
                            talent.synthesisTalents().size(), talent.synthesisOtherCosts()),
                    x, y, talent.synthesisEnabled() ? SYNTHESIS_COLOR : DISABLED_COLOR, false);
            // Warns when the selected talent's acquisition relations cannot be edited from this
            // graph. That same flag disables Add acquire and edge removal.
            if (!talent.acquireRelationsEditable()) {
                y += 14;
                graphics.m_280554_(this.f_96547_,
                        Component.m_237115_("screen.talent_editor.tree.advanced_acquire"), x, y, available,
                        0xFFFFAA55);
            }
        }
        if (this.selectedEdge != null) {
            // Clamped so the relation text never drops into the Back button area at the bottom of
            // the sidebar.
            final int edgeY = Math.min(this.f_96544_ - 62, y + 26);
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("screen.talent_editor.tree.selected_relation",
                            Component.m_237115_(this.selectedEdge.type().translationKey())),
                    x, edgeY, this.selectedEdge.type().color(), false);
            graphics.m_280056_(this.f_96547_,
                    this.f_96547_.m_92834_(this.selectedEdge.source() + " \u2192 " + this.selectedEdge.target(), available),
                    x, edgeY + 12, 0xFF9AAFC4, false);
        }
    }

    /**
     * Priority runs popup, then the normal widgets, then the canvas. Inside the canvas, a node
     * beats an edge, and an edge beats empty space.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) return true;
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (!this.insideCanvas(mouseX, mouseY)) return false;

        final EditorBootstrap.TalentSummary node = this.nodeAt(mouseX, mouseY);
        if (node != null && button == 0) {
            final long now = Util.m_137550_();
            // A second left click on the already selected node within 380 ms counts as a double
            // click and opens the talent page.
            final boolean reopen = node.id().equals(this.selectedTalent) && now - this.lastNodeClick <= 380L;
            this.selectedTalent = node.id();
            this.selectedEdge = null;
            this.lastNodeClick = now;
            this.updateButtons();
            if (reopen) this.editSelected(TalentTreeEditRequest.Page.TALENT);
            return true;
        }

        final Edge edge = this.edgeAt(mouseX, mouseY);
        if (edge != null && (button == 0 || button == 1)) {
            final long now = Util.m_137550_();
            final boolean reopen = edge.equals(this.selectedEdge) && now - this.lastEdgeClick <= 500L;
            this.selectedEdge = edge;
            // Selecting an edge also selects its target, because that target's relation list is
            // the one edge actions edit.
            this.selectedTalent = edge.target();
            this.lastEdgeClick = now;
            this.updateButtons();
            // A right click opens the edge's page at once. A left click does so only on a second
            // click within 500 ms.
            if (button == 1 || reopen) this.editSelectedEdge();
            return true;
        }

        // A left click on empty canvas clears the whole selection before panning. A middle click
        // keeps the selected talent and only drops the edge.
        if (button == 0 || button == 2) {
            this.selectedEdge = null;
            if (button == 0) this.selectedTalent = null;
            this.panning = true;
            this.panButton = button;
            this.updateButtons();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The drag deltas are already in screen pixels and pan is in screen pixels, so they add
        // directly with no zoom scaling.
        if (this.panning && button == this.panButton) {
            this.panX += dragX;
            this.panY += dragY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == this.panButton) {
            this.panning = false;
            this.panButton = -1;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.options.mouseScrolled(delta, this.f_96544_)) return true;
        if (!this.insideCanvas(mouseX, mouseY)) return super.m_6050_(mouseX, mouseY, delta);
        // 0.892857... is 1/1.12, so one notch in and one notch out cancel. The cursor position is
        // the anchor, so the point under it stays put.
        final double factor = delta > 0.0D ? 1.12D : 0.8928571428571428D;
        this.setZoom(factor, mouseX, mouseY);
        return true;
    }

    private void editSelected(TalentTreeEditRequest.Page page) {
        if (this.selectedTalent == null) return;
        this.beginRequest(TalentTreeEditRequest.open(this.selectedTalent, page));
    }

    /**
     * Opens a talent picker. The chosen id comes back as the source for the selected talent.
     * Acquisition is refused with a status message when the target's acquisition relations are not
     * editable, the same rule updateButtons applies.
     */
    private void addRelation(RelationType type) {
        final EditorBootstrap.TalentSummary target = this.selectedSummary();
        if (target == null || this.f_96541_ == null) return;
        if (type == RelationType.ACQUISITION && !target.acquireRelationsEditable()) {
            this.status = Component.m_237115_("screen.talent_editor.tree.advanced_acquire").getString();
            return;
        }
        this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.TALENT,
                this.bootstrap, source -> this.addRelation(type, source)));
    }

    private void addRelation(RelationType type, ResourceLocation source) {
        if (this.selectedTalent == null) return;
        // A talent cannot be its own prerequisite, so a self relation is refused before anything
        // is sent.
        if (this.selectedTalent.equals(source)) {
            this.status = Component.m_237115_("screen.talent_editor.tree.self_relation").getString();
            return;
        }
        // The target is always the selected talent and the picked id is the source, matching the
        // direction buildEdges gives its Edge records.
        this.beginRequest(TalentTreeEditRequest.mutate(this.selectedTalent, type.page(),
                TalentTreeEditRequest.Mutation.ADD, source));
    }

    private void editSelectedEdge() {
        if (this.selectedEdge == null) return;
        // Opens the target's page for the edge's type, since that talent's list holds the
        // relation.
        this.beginRequest(TalentTreeEditRequest.open(this.selectedEdge.target(), this.selectedEdge.type().page()));
    }

    private void removeSelectedEdge() {
        // Acquisition edges on targets with non-editable acquisition relations cannot be removed
        // here.
        if (this.selectedEdge == null || !this.selectedEdge.editable()) return;
        this.beginRequest(TalentTreeEditRequest.mutate(this.selectedEdge.target(),
                this.selectedEdge.type().page(), TalentTreeEditRequest.Mutation.REMOVE,
                this.selectedEdge.source()));
    }

    /**
     * Shows a loading status, records the request in ClientEditorState, then asks the server for
     * the target talent through EditorNetwork.
     */
    private void beginRequest(TalentTreeEditRequest request) {
        this.status = Component.m_237115_("screen.talent_editor.loading_talent").getString();
        ClientEditorState.requestTalentTreeEdit(request);
        EditorNetwork.requestTalent(request.target());
    }

    private void locateSearch() {
        final String query = this.searchField == null ? this.searchValue : this.searchField.m_94155_();
        // The query has surrounding whitespace stripped and is lower-cased in the root locale. An
        // empty result returns without touching status or selection.
        final String normalized = query.strip().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return;
        // Matches a substring of "id name", so the query can hit either part. The first match in
        // id-sorted order wins. For example, " Fire " becomes "fire" and matches "mod:fireball
        // Fireball".
        final EditorBootstrap.TalentSummary found = this.talents.values().stream()
                .filter(talent -> (talent.id() + " " + talent.name()).toLowerCase(Locale.ROOT).contains(normalized))
                .findFirst().orElse(null);
        if (found == null) {
            this.status = Component.m_237115_("screen.talent_editor.tree.not_found").getString();
            return;
        }
        this.selectedTalent = found.id();
        this.selectedEdge = null;
        this.status = "";
        this.centerOn(found.id());
        this.updateButtons();
    }

    private void chooseFilter() {
        final RelationFilter[] values = RelationFilter.values();
        // Popup rows follow the enum's declaration order, so the chosen index maps straight back
        // into values. The current filter's ordinal marks the preselected row.
        this.options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(value -> Component.m_237115_(
                        "screen.talent_editor.tree.filter." + value.serializedName())).toList(),
                this.relationFilter.ordinal(), index -> this.selectFilter(values[index]), this.f_96544_);
    }

    private void selectFilter(RelationFilter value) {
        this.relationFilter = value;
        // The selected edge is dropped because the new filter may hide it, and edge actions would
        // otherwise act on an invisible relation.
        this.selectedEdge = null;
        this.relationFilterButton.m_93666_(this.filterLabel());
        this.updateButtons();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.options.keyPressed(keyCode, this.f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the popup is open, typed characters are swallowed so they do not reach the search
        // box behind it.
        return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private Component filterLabel() {
        return Component.m_237115_("screen.talent_editor.tree.filter." + this.relationFilter.serializedName());
    }

    private Component edgeVisibilityLabel() {
        return Component.m_237115_("screen.talent_editor.tree.edges."
                + (this.showAllEdges ? "all" : "focused"));
    }

    /**
     * If the whole layout fits at a scale of at least 0.75, the view is centered at min(1, fit).
     * Otherwise zoom is 1 and the layout starts 12 pixels in. For example, 400x300 of room and an
     * 800x400 layout give fit 0.5, so zoom is 1 with pan 12,12. A 300x200 layout gives fit 1.33,
     * so zoom is 1 and the layout is centered.
     */
    private void resetView() {
        final int availableWidth = Math.max(80, this.canvasRight() - this.canvasLeft() - 24);
        final int availableHeight = Math.max(60, this.canvasBottom() - this.canvasTop() - 24);
        final double fit = Math.min((double) availableWidth / Math.max(1, this.layout.width()),
                (double) availableHeight / Math.max(1, this.layout.height()));
        this.zoom = fit >= 0.75D ? Math.min(1.0D, fit) : 1.0D;
        this.panX = fit >= 0.75D ? (this.canvasRight() - this.canvasLeft() - this.layout.width() * this.zoom) / 2.0D : 12.0D;
        this.panY = fit >= 0.75D ? (this.canvasBottom() - this.canvasTop() - this.layout.height() * this.zoom) / 2.0D : 12.0D;
        this.viewInitialized = true;
    }

    private void zoomAtCenter(double factor) {
        this.setZoom(factor, (this.canvasLeft() + this.canvasRight()) / 2.0D,
                (this.canvasTop() + this.canvasBottom()) / 2.0D);
    }

    /**
     * Keeps the layout point under the anchor fixed. With zoom 1, panX 0, canvasLeft 10 and
     * anchorX 110, worldX is 100. Zooming to 1.2 gives panX -20, so 10 - 20 + 120 still lands at
     * 110.
     */
    private void setZoom(double factor, double anchorX, double anchorY) {
        final double old = this.zoom;
        final double next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, old * factor));
        // Stops when clamping leaves the zoom unchanged, so pressing against a limit does not move
        // the pan.
        if (Math.abs(next - old) < 0.00000001D) return;
        final double worldX = (anchorX - this.canvasLeft() - this.panX) / old;
        final double worldY = (anchorY - this.canvasTop() - this.panY) / old;
        this.zoom = next;
        this.panX = anchorX - this.canvasLeft() - worldX * next;
        this.panY = anchorY - this.canvasTop() - worldY * next;
    }

    private void centerOn(ResourceLocation id) {
        final TalentTreeLayout.Position position = this.layout.positions().get(id);
        if (position == null) return;
        // 66 and 27 are half of the 132x54 layout-unit node size used in nodeBounds, so the node's
        // center is placed in the canvas center at the current zoom.
        final double centerX = position.x() + 66.0D;
        final double centerY = position.y() + 27.0D;
        this.panX = (this.canvasRight() - this.canvasLeft()) / 2.0D - centerX * this.zoom;
        this.panY = (this.canvasBottom() - this.canvasTop()) / 2.0D - centerY * this.zoom;
    }

    /**
     * The null checks let this run before the init method has created the buttons. The enable
     * rules mirror the early returns in the action methods.
     */
    private void updateButtons() {
        final EditorBootstrap.TalentSummary talent = this.selectedSummary();
        final boolean selected = talent != null;
        if (this.editTalentButton != null) this.editTalentButton.f_93623_ = selected;
        if (this.editAcquireButton != null) this.editAcquireButton.f_93623_ = selected;
        if (this.editSynthesisButton != null) this.editSynthesisButton.f_93623_ = selected;
        if (this.addAcquireButton != null) this.addAcquireButton.f_93623_ = selected && talent.acquireRelationsEditable();
        if (this.addSynthesisButton != null) this.addSynthesisButton.f_93623_ = selected;
        if (this.editEdgeButton != null) this.editEdgeButton.f_93623_ = this.selectedEdge != null;
        if (this.removeEdgeButton != null) this.removeEdgeButton.f_93623_ = this.selectedEdge != null && this.selectedEdge.editable();
    }

    private EditorBootstrap.TalentSummary selectedSummary() {
        return this.selectedTalent == null ? null : this.talents.get(this.selectedTalent);
    }

    private List<Edge> visibleEdges(ResourceLocation focus) {
        return this.edges.stream()
                .filter(edge -> this.relationFilter.includes(edge.type()))
                .filter(edge -> this.showAllEdges || relatedTo(edge, focus))
                .toList();
    }

    /**
     * A null focus matches nothing, so in focused mode no edges show when nothing is selected or
     * hovered.
     */
    private static boolean relatedTo(Edge edge, ResourceLocation focus) {
        return focus != null && (edge.source().equals(focus) || edge.target().equals(focus));
    }

    /**
     * Searches from the end of the draw order, so where nodes overlap the one drawn on top gets
     * the click.
     */
    private EditorBootstrap.TalentSummary nodeAt(double mouseX, double mouseY) {
        final ArrayList<EditorBootstrap.TalentSummary> reversed = new ArrayList<>(this.talents.values());
        for (int index = reversed.size() - 1; index >= 0; index--) {
            final NodeBounds bounds = this.nodeBounds(reversed.get(index).id());
            if (bounds != null && bounds.contains(mouseX, mouseY)) return reversed.get(index);
        }
        return null;
    }

    /**
     * Picks within 6 pixels; the strict comparison means a tie keeps the edge found first in the
     * reverse scan. Candidates come from the selected talent only, not from the hovered node, so
     * in focused mode with no selection, no edge can be picked.
     */
    private Edge edgeAt(double mouseX, double mouseY) {
        final List<Edge> visible = this.visibleEdges(this.selectedTalent);
        Edge closest = null;
        double bestDistance = 6.0D;
        for (int index = visible.size() - 1; index >= 0; index--) {
            final Edge edge = visible.get(index);
            final EdgeGeometry geometry = this.geometry(edge);
            if (geometry == null) continue;
            final double distance = geometry.distance(mouseX, mouseY);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = edge;
            }
        }
        return closest;
    }

    /**
     * Returns null for talents without a layout position. Node size is 132x54 scaled by zoom, with
     * a minimum of 48x24. At zoom 0.45 that gives 59x24.
     */
    private NodeBounds nodeBounds(ResourceLocation id) {
        final TalentTreeLayout.Position position = this.layout.positions().get(id);
        if (position == null) return null;
        final int x = this.canvasLeft() + (int) Math.round(this.panX + position.x() * this.zoom);
        final int y = this.canvasTop() + (int) Math.round(this.panY + position.y() * this.zoom);
        final int nodeWidth = Math.max(48, (int) Math.round(132.0D * this.zoom));
        final int nodeHeight = Math.max(24, (int) Math.round(54.0D * this.zoom));
        return new NodeBounds(x, y, x + nodeWidth, y + nodeHeight);
    }

    private EdgeGeometry geometry(Edge edge) {
        final NodeBounds source = this.nodeBounds(edge.source());
        final NodeBounds target = this.nodeBounds(edge.target());
        if (source == null || target == null) return null;
        final int offset = edge.type() == RelationType.ACQUISITION ? -3 : 3;
        final int sourceX = source.right();
        final int sourceY = source.y() + source.height() / 2 + offset;
        final int targetX = target.x();
        final int targetY = target.y() + target.height() / 2 + offset;
        // Routes through the midpoint when the target lies to the right. Otherwise it loops 18
        // pixels past the farther right edge. For example, a source right edge at 200 with a
        // target at x 300 gives middle 250. With a target spanning 150 to 282, middle is 300.
        final int middleX = targetX > sourceX ? (sourceX + targetX) / 2
                : Math.max(sourceX, target.right()) + 18;
        return new EdgeGeometry(sourceX, sourceY, middleX, targetX, targetY);
    }

    /**
     * Forces full alpha onto the rarity's RGB. Unknown rarities get a light grey. This is a linear
     * scan on every call.
     */
    private int rarityColor(ResourceLocation rarity) {
        return this.bootstrap.rarities().stream()
                .filter(value -> value.id().equals(rarity))
                .findFirst()
                .map(value -> 0xFF000000 | (value.color() & 0x00FFFFFF))
                .orElse(0xFFB8C4D8);
    }

    /**
     * References to ids missing from the talent list are dropped, duplicate references collapse
     * through the set, and the final sort by source, target, then type makes the order independent
     * of input order.
     */
    private static List<Edge> buildEdges(List<EditorBootstrap.TalentSummary> talents) {
        final LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        talents.forEach(talent -> ids.add(talent.id()));
        final LinkedHashSet<Edge> edges = new LinkedHashSet<>();
        for (EditorBootstrap.TalentSummary target : talents) {
            target.acquireTalents().stream()
                    .filter(ids::contains)
                    .forEach(source -> edges.add(new Edge(source, target.id(), RelationType.ACQUISITION,
                            target.acquireRelationsEditable(), true)));
            target.synthesisTalents().stream()
                    .filter(ids::contains)
                    .forEach(source -> edges.add(new Edge(source, target.id(), RelationType.SYNTHESIS,
                            true, target.synthesisEnabled())));
        }
        return edges.stream().sorted(
                Comparator.comparing((Edge edge) -> edge.source().toString())
                        .thenComparing(edge -> edge.target().toString())
                        .thenComparing(edge -> edge.type().ordinal())).toList();
    }

    /**
     * Expects an axis-aligned segment. A solid segment is one rectangle grown by thickness on its
     * far side. A dashed one is 5-pixel dashes every 8 pixels, the last cut at end+1; 0..20 yields
     * 0-5, 8-13 and 16-21.
     */
    private static void drawSegment(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                    int color, int thickness, boolean dashed) {
        if (!dashed) {
            graphics.m_280509_(Math.min(x1, x2), Math.min(y1, y2),
                    Math.max(x1, x2) + thickness, Math.max(y1, y2) + thickness, color);
            return;
        }
        if (y1 == y2) {
            final int start = Math.min(x1, x2);
            final int end = Math.max(x1, x2);
            for (int x = start; x <= end; x += 8) {
                graphics.m_280509_(x, y1, Math.min(end + 1, x + 5), y1 + thickness, color);
            }
        } else {
            final int start = Math.min(y1, y2);
            final int end = Math.max(y1, y2);
            for (int y = start; y <= end; y += 8) {
                graphics.m_280509_(x1, y, x1 + thickness, Math.min(end + 1, y + 5), color);
            }
        }
    }

    /**
     * Draws a 16x16 texture scaled to size inside a push/pop of the pose stack, so the transform
     * does not leak. Size 22 gives scale 1.375.
     */
    private static void renderIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, int size) {
        final float scale = size / 16.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0.0D);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(icon, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Half-open, matching NodeBounds.contains: the right and bottom canvas edges count as outside.
     */
    private boolean insideCanvas(double x, double y) {
        return x >= this.canvasLeft() && x < this.canvasRight()
                && y >= this.canvasTop() && y < this.canvasBottom();
    }

    /**
     * A quarter of the screen width, clamped to 174..250 pixels.
     */
    private int sidebarWidth() {
        return Math.min(250, Math.max(174, this.f_96543_ / 4));
    }

    private int canvasLeft() { return 10; }
    private int canvasTop() { return 54; }
    /**
     * Keeps the canvas at least 80 pixels wide and, below, 40 pixels tall, so layout math never
     * sees a negative extent.
     */
    private int canvasRight() {
        return Math.max(this.canvasLeft() + 80, this.f_96543_ - this.sidebarWidth() - 14);
    }
    private int canvasBottom() { return Math.max(this.canvasTop() + 40, this.f_96544_ - 34); }

    private void returnHome() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new EditorHomeScreen(this.bootstrap));
    }
    /**
     * Closing this screen goes to the editor home screen rather than simply dismissing it.
     */
    @Override public void m_7379_() { this.returnHome(); }
}
