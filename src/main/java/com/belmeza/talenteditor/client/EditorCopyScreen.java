/*
 * Lets the user choose a new id for a copy of a definition and then opens the matching typed
 * editor, seeded with the source JSON. The id box starts with a suggested id that is not yet
 * taken. When Create is pressed, the id is checked against the newest known id set for the kind,
 * and the new editor is flagged as an unsaved copy. Cancelling returns to the parent screen, which
 * is left as it was.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class EditorCopyScreen extends EditorScreen {
    private final Screen parent;
    private final EditorBootstrap bootstrap;
    private final DefinitionKind kind;
    private final ResourceLocation source;
    /**
     * Serialized draft of the source editor, handed as is to the chosen copyOf factory.
     */
    private final String json;
    private EditBox id;
    private String status = "";

    EditorCopyScreen(Screen parent, EditorBootstrap bootstrap, DefinitionKind kind,
                     ResourceLocation source, String json) {
        super(EditorDefinitionScreen.tr("copy_definition"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.kind = kind;
        this.source = source;
        this.json = json;
    }

    /**
     * Collects the ids already used by the given kind from the bootstrap summaries. Any kind not
     * listed here yields an empty set, so no id counts as taken for it. EditorDefinitionScreen
     * calls this too, to stop an unsaved copy from being saved over an existing id.
     */
    static Set<ResourceLocation> ids(EditorBootstrap bootstrap, DefinitionKind kind) {
        return switch (kind) {
            case TALENT -> bootstrap.talents().stream().map(EditorBootstrap.TalentSummary::id).collect(java.util.stream.Collectors.toSet());
            case POOL -> bootstrap.pools().stream().map(EditorBootstrap.PoolSummary::id).collect(java.util.stream.Collectors.toSet());
            case RARITY -> bootstrap.rarities().stream().map(EditorBootstrap.RaritySummary::id).collect(java.util.stream.Collectors.toSet());
            case COUNTER -> bootstrap.counters().stream().map(EditorBootstrap.CounterSummary::id).collect(java.util.stream.Collectors.toSet());
            case LAYOUT -> bootstrap.layouts().stream().map(EditorBootstrap.LayoutSummary::id).collect(java.util.stream.Collectors.toSet());
            case ITEM -> bootstrap.configuredItems().stream().map(EditorBootstrap.ConfiguredItemSummary::id).collect(java.util.stream.Collectors.toSet());
            default -> Set.of();
        };
    }

    @Override
    protected void m_7856_() {
        // The box is at most 560 wide with a 16 margin each side, centred. For example, a width of
        // 400 gives w = 368 and x = 16.
        int w = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - w) / 2;
        this.id = new EditBox(this.f_96547_, x, 80, w, 20, this.f_96539_);
        this.id.m_94199_(256);
        var taken = ids(bootstrap, kind);
        // Tries source_copy first and then counts upward from 2 until an id is free. If
        // mod:fire_copy and mod:fire_copy_2 are taken, the box starts with mod:fire_copy_3.
        String candidate = source + "_copy";
        for (int suffix = 2; taken.contains(ResourceLocation.m_135820_(candidate)); suffix++) {
            candidate = source + "_copy_" + suffix;
        }
        this.id.m_94144_(candidate);
        this.m_142416_(id);
        // The two buttons split the width, less a 6 gap, into equal halves along the bottom row.
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> this.m_7379_())
                .m_252987_(x, this.f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("create_copy"), b -> create())
                .m_252987_(x + (w + 6) / 2, this.f_96544_ - 28, (w - 6) / 2, 20).m_253136_());
    }

    private void create() {
        ResourceLocation value = ResourceLocation.m_135820_(id.m_94155_().strip());
        // Prefers the client's current bootstrap, so ids added since this screen opened are also
        // checked. It falls back to the constructor's snapshot when none is held.
        EditorBootstrap latest = ClientEditorState.bootstrap();
        if (latest == null) {
            latest = bootstrap;
        }
        // Text that does not parse, or that has no colon, is rejected. An id must therefore name
        // its namespace explicitly.
        if (value == null || !id.m_94155_().contains(":")) {
            this.status = EditorDefinitionScreen.tr("copy_invalid").getString();
            return;
        }
        if (ids(latest, kind).contains(value)) {
            this.status = EditorDefinitionScreen.tr("copy_exists").getString();
            return;
        }
        // Only the kinds handled here can reach this point with a valid id. Any other kind throws.
        EditorDefinitionScreen next = switch (kind) {
            case TALENT -> TalentEditScreen.copyOf(latest, value, json);
            case RARITY -> RarityEditScreen.copyOf(latest, value, json);
            case POOL -> PoolEditScreen.copyOf(latest, value, json);
            case COUNTER -> CounterEditScreen.copyOf(latest, value, json);
            case ITEM -> ConfiguredItemEditScreen.copyOf(latest, value, json);
            case LAYOUT -> LayoutEditScreen.copyOf(latest, value, json);
            default -> throw new IllegalStateException();
        };
        // Flags the editor as an unsaved copy, so that it shows as unsaved, asks before leaving
        // and refuses an id that now exists.
        next.markCopy();
        this.f_96541_.m_91152_(next);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        EditorTheme.title(g, f_96547_, f_96539_, f_96543_);
        int w = Math.min(560, this.f_96543_ - 32);
        int x = (this.f_96543_ - w) / 2;
        g.m_280554_(f_96547_, EditorDefinitionScreen.tr("copy_hint", source), x, 32, w,
                -6639676);
        // Validation messages from create are clipped to the box width and drawn below the id box.
        g.m_280056_(f_96547_, f_96547_.m_92834_(status, w), x, 110,
                -1008741, false);
    }

    @Override
    public void m_7379_() {
        // Returns to the parent screen without creating anything.
        this.f_96541_.m_91152_(parent);
    }
}
