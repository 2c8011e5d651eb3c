/*
 * Lists every reference that points at one definition and offers deletion of that definition. The
 * constructor picks, from the bootstrap's reference list, the entries whose target has the same
 * kind and id. Rendering shows them in a scrollable list and compares their number with the count
 * the caller passed in. The delete button is enabled only when three things hold: the definition's
 * source is the generated pack, that count is zero, and the kind is file-backed. Pressing it, or
 * calling openDeletionFromActions while it is enabled, opens DeleteDefinitionScreen with this
 * screen as the parent.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DefinitionReferenceScreen extends EditorScreen {
    private static final int ROW_HEIGHT = 28;

    private final Screen parent;
    private final EditorBootstrap bootstrap;
    private final DefinitionKind targetKind;
    private final ResourceLocation targetId;
    /**
     * Inbound count supplied by the caller, never below zero. It can be larger than
     * references.size(), which makes the truncation notice appear.
     */
    private final int totalCount;
    /**
     * Built once in the constructor from the bootstrap snapshot, so it does not follow later
     * changes to the bootstrap.
     */
    private final List<DefinitionReference> references;
    /**
     * Index of the first visible row. Rendering and wheel scrolling both clamp it into range.
     */
    private int scroll;
    private Button deleteButton;

    DefinitionReferenceScreen(
            Screen parent,
            EditorBootstrap bootstrap,
            DefinitionKind targetKind,
            ResourceLocation targetId,
            int totalCount) {
        super(Component.m_237115_("screen.talent_editor.references.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.targetKind = targetKind;
        this.targetId = targetId;
        // A negative count is treated as zero, so the "> 0" and "== 0" checks and the truncation
        // check never see negatives.
        this.totalCount = Math.max(totalCount, 0);
        // A reference is kept only when both the target kind and the target id match.
        this.references = bootstrap.references().stream()
                .filter(reference ->
                        reference.target().kind() == targetKind && reference.target().id().equals(targetId))
                .toList();
    }

    @Override
    protected void m_7856_() {
        String source = source();
        boolean generated = isGeneratedSource(source);
        // Label precedence: a source outside the generated pack reads as read-only, whatever the
        // count. A generated source with a count above zero shows the blocked label with that
        // count. Otherwise the label reads as open.
        Component deleteLabel = !generated
                ? Component.m_237115_("screen.talent_editor.delete.read_only")
                : totalCount > 0
                        ? Component.m_237110_("screen.talent_editor.delete.blocked", totalCount)
                        : Component.m_237115_("screen.talent_editor.delete.open");
        deleteButton = m_142416_(EditorWidgets.button(
                        deleteLabel,
                        button -> openDeletion(source))
                .m_252987_(16, this.f_96544_ - 28, 132, 20)
                .m_253136_());
        // All three conditions must hold. Category kinds report the source "virtual", so they also
        // fail the generated check.
        deleteButton.f_93623_ = generated && totalCount == 0 && fileBacked(targetKind);
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("gui.back"), button -> returnParent())
                .m_252987_(this.f_96543_ - 86, this.f_96544_ - 28, 70, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);

        String target = kindName(targetKind) + " " + targetId;
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(target, f_96543_ - 32), 16, 28, 0xE8E8E8, false);
        graphics.m_280614_(
                this.f_96547_,
                Component.m_237110_(
                        "screen.talent_editor.references.count", references.size(), totalCount),
                16,
                42,
                0xFF9AAFC4,
                false);

        int top = 63;
        // Rows that fit between the header and the footer, with at least one. For example, a
        // height of 240 gives (240 - 63 - 39) / 28 = 4 rows.
        int rows = Math.max(1, (this.f_96544_ - top - 39) / ROW_HEIGHT);
        // Clamped on every frame, so a resize that adds rows cannot leave the scroll past the end.
        scroll = clamp(scroll, references.size(), rows);
        int end = Math.min(references.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            DefinitionReference reference = references.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            // The hover band spans the row from 3 pixels above the text to 5 pixels short of the
            // next row, so neighbouring highlights never overlap.
            if (mouseX >= 12
                    && mouseX < this.f_96543_ - 12
                    && mouseY >= y - 3
                    && mouseY < y + ROW_HEIGHT - 5) {
                graphics.m_280509_(12, y - 3, this.f_96543_ - 12, y + ROW_HEIGHT - 5, 0x404A90E2);
            }
            String source = kindName(reference.sourceKind()) + " " + reference.sourceId();
            graphics.m_280056_(
                    f_96547_,
                    f_96547_.m_92834_(source, f_96543_ - 36),
                    16,
                    y,
                    sourceColor(reference.sourceKind()),
                    false);
            String detail = usageName(reference.usage()) + "  " + reference.path();
            graphics.m_280056_(
                    f_96547_, f_96547_.m_92834_(detail, f_96543_ - 44), 24, y + 11, 0x909090, false);
        }
        if (references.isEmpty()) {
            graphics.m_280653_(
                    f_96547_,
                    Component.m_237115_("screen.talent_editor.references.empty"),
                    this.f_96543_ / 2,
                    top + 8,
                    0x808080);
        }
        // Fewer matching references than the supplied count means the list shown is incomplete, so
        // a warning is drawn above the buttons.
        if (references.size() < totalCount) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_(
                            "screen.talent_editor.references.truncated")
                    .getString(), f_96543_ - 112), 16, this.f_96544_ - 40, 0xFFE8C383, false);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Repeats the row formula from rendering, with top hard-coded as 63. The two must stay in
        // step, or scrolling and drawing will clamp differently.
        int rows = Math.max(1, (this.f_96544_ - 63 - 39) / ROW_HEIGHT);
        // Only the sign of the wheel delta counts. Each event moves three rows, and a positive
        // delta moves toward the top of the list.
        scroll = clamp(
                scroll - (int) Math.signum(delta) * 3, references.size(), rows);
        return true;
    }

    @Override
    public void m_7379_() {
        returnParent();
    }

    static Component buttonLabel(int count) {
        return Component.m_237110_("screen.talent_editor.references.button", Math.max(count, 0));
    }

    /**
     * For file-backed kinds, returns the inboundReferences value of the first summary whose id
     * matches, or 0 if none matches. Category kinds have no summary, so their references are
     * counted directly from the bootstrap list.
     */
    static int inboundCount(
            EditorBootstrap bootstrap, DefinitionKind kind, ResourceLocation id) {
        return switch (kind) {
            case TALENT -> bootstrap.talents().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.TalentSummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case RARITY -> bootstrap.rarities().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.RaritySummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case POOL -> bootstrap.pools().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.PoolSummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case COUNTER -> bootstrap.counters().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.CounterSummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case LAYOUT -> bootstrap.layouts().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.LayoutSummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case ITEM -> bootstrap.configuredItems().stream()
                    .filter(value -> value.id().equals(id))
                    .mapToInt(EditorBootstrap.ConfiguredItemSummary::inboundReferences)
                    .findFirst()
                    .orElse(0);
            case TALENT_CATEGORY, COUNTER_CATEGORY -> (int) bootstrap.references().stream()
                    .filter(reference ->
                            reference.target().kind() == kind
                                    && reference.target().id().equals(id))
                    .count();
        };
    }

    private void returnParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    private void openDeletion(String source) {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(
                    new DeleteDefinitionScreen(this, bootstrap, targetKind, targetId, source));
        }
    }

    /**
     * The button is null before the screen's setup has run, and disabled in the blocked or
     * read-only cases, so this does nothing then. The source is looked up again at call time.
     */
    void openDeletionFromActions() {
        if (deleteButton != null && deleteButton.f_93623_) {
            openDeletion(source());
        }
    }

    /**
     * Yields "unknown" when no summary has the id, and "virtual" for categories. Neither value
     * passes isGeneratedSource, so both keep deletion disabled.
     */
    private String source() {
        return switch (targetKind) {
            case TALENT -> bootstrap.talents().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.TalentSummary::source)
                    .findFirst()
                    .orElse("unknown");
            case RARITY -> bootstrap.rarities().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.RaritySummary::source)
                    .findFirst()
                    .orElse("unknown");
            case POOL -> bootstrap.pools().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.PoolSummary::source)
                    .findFirst()
                    .orElse("unknown");
            case COUNTER -> bootstrap.counters().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.CounterSummary::source)
                    .findFirst()
                    .orElse("unknown");
            case LAYOUT -> bootstrap.layouts().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.LayoutSummary::source)
                    .findFirst()
                    .orElse("unknown");
            case ITEM -> bootstrap.configuredItems().stream()
                    .filter(value -> value.id().equals(targetId))
                    .map(EditorBootstrap.ConfiguredItemSummary::source)
                    .findFirst()
                    .orElse("unknown");
            case TALENT_CATEGORY, COUNTER_CATEGORY -> "virtual";
        };
    }

    private static boolean fileBacked(DefinitionKind kind) {
        return kind == DefinitionKind.TALENT
                || kind == DefinitionKind.RARITY
                || kind == DefinitionKind.POOL
                || kind == DefinitionKind.COUNTER
                || kind == DefinitionKind.LAYOUT
                || kind == DefinitionKind.ITEM;
    }

    // Accepts the generated pack name with or without a "file/" or other path prefix.
    private static boolean isGeneratedSource(String source) {
        // Backslashes are turned into slashes first. For example, "packs\talent_editor_generated"
        // becomes "packs/talent_editor_generated" and matches the suffix test.
        String normalized = source.replace('\\', '/');
        return normalized.equals("talent_editor_generated")
                || normalized.equals("file/talent_editor_generated")
                || normalized.endsWith("/talent_editor_generated");
    }

    private String kindName(DefinitionKind kind) {
        // The translation key is built from the kind's serialized name, so each kind needs a
        // matching language entry.
        return Component.m_237115_("screen.talent_editor.references.kind." + kind.serializedName())
                .getString();
    }

    private String usageName(String usage) {
        // The usage string is appended to the key as is, so each distinct usage value needs its
        // own language entry.
        return Component.m_237115_("screen.talent_editor.references.usage." + usage)
                .getString();
    }

    private static int sourceColor(DefinitionKind kind) {
        // Text colour for a source row, chosen by the kind of the definition that holds the
        // reference.
        return switch (kind) {
            case TALENT -> 0xE8E8E8;
            case RARITY -> 0xE0A0FF;
            case POOL -> 0x80D8FF;
            case COUNTER -> 0xFFD080;
            case LAYOUT -> 0x80FFCC;
            case ITEM -> 0xD8B080;
            case TALENT_CATEGORY, COUNTER_CATEGORY -> 0xA0A0A0;
        };
    }

    /**
     * Limits a start index to 0 through size - rows. For example, with size 10 and rows 4, a value
     * of 8 becomes 6 and -3 becomes 0. With size 2 and rows 4 the result is always 0.
     */
    private static int clamp(int value, int size, int rows) {
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }
}
