/*
 * Supplies sample data to a UiScene so a layout document can be previewed without live gameplay.
 * Texts, labels, cards and page backgrounds come from fixed translation keys, the optional page
 * drafts, and the talent state from ClientEditorState when it has talents. The page and selection
 * are mutable state here: action and select change them, and text, enabled, texture and card read
 * them back, so a click changes what the next render shows. The draw flag switches the title and
 * summary between two sets of keys.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.network.PlayerTalentState;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class UiPreviewContext implements UiScene.Context {

    private final boolean draw;
    private final List<LayoutDraft.PageDraft> pages;
    private int selected;
    /**
     * Zero-based; the page binding shows it plus one.
     */
    private int page;
    private boolean effects;
    private String status = "";

    UiPreviewContext(boolean draw) {
        this(draw, List.of());
    }

    UiPreviewContext(boolean draw, List<LayoutDraft.PageDraft> pages) {
        this.draw = draw;
        // Copied, so later changes to the caller's list do not change the preview's page count.
        this.pages = List.copyOf(pages);
    }

    @Override
    public String texture(UiDocument.Element element) {
        // Only a page_background binding is swapped, and only when the current page has a draft
        // with a non-blank background; other pages, including those past the last draft, keep the
        // element's own texture.
        return element.binding().equals("page_background") && page < pages.size()
                && !pages.get(page).background().isBlank() ? pages.get(page).background() : element.texture();
    }

    @Override
    public Component text(String binding) {
        return switch (binding) {
            case "title" -> Component.m_237115_(draw ? "screen.talent_editor.draw.title" : "screen.talent_editor.book.title");
            case "summary" -> draw
                    ? Component.m_237110_("screen.talent_editor.draw.summary_compact", new Object[]{12, 1})
                    : Component.m_237110_("screen.talent_editor.book.summary_compact", new Object[]{6});
            case "page" -> Component.m_237110_("screen.talent_editor.book.page",
                    new Object[]{page + 1, Math.max(3, pages.size() + 1)});
            case "mechanics" -> Component.m_237115_("screen.talent_editor.ui.sample_mechanics");
            case "status" -> Component.m_237113_(status);
            default -> Component.m_237119_();
        };
    }

    @Override
    public Component label(String action) {
        if (action.equals("previous")) return Component.m_237113_("<");
        if (action.equals("next")) return Component.m_237113_(">");
        return Component.m_237115_("screen.talent_editor.ui.action." + action);
    }

    @Override
    public boolean enabled(String action) {
        return switch (action) {
            case "previous" -> page > 0;
            // The last page index is max(2, drafts), matching the clamp in action, so with no
            // drafts pages 0 to 2 can be reached.
            case "next" -> page < Math.max(2, pages.size());
            default -> true;
        };
    }

    @Override
    public void action(String action, String target) {
        if (action.equals("next")) page = Math.min(Math.max(2, pages.size()), page + 1);
        if (action.equals("previous")) page = Math.max(0, page - 1);
        if (action.equals("effects")) effects = !effects;
        // Every action, unknown ones included, sets a status message naming its label, which the
        // status binding then shows.
        status = Component.m_237110_("screen.talent_editor.ui.preview_action", new Object[]{label(action)}).getString();
    }

    @Override
    public UiScene.Card card(UiDocument.Element element) {
        // Details elements mirror the selected slot; the other card types use their own index.
        int index = element.type().equals("details") ? selected : element.index();
        PlayerTalentState state = ClientEditorState.playerTalentState();
        List<PlayerTalentState.TalentView> talents = state == null ? List.of() : state.talents();
        if (!talents.isEmpty()) {
            // The index wraps by the talent count, so slot 5 with 3 talents shows the talent at
            // index 2.
            return UiCards.talent(talents.get(index % talents.size()), index == selected, effects, List.of());
        }
        // With no talent state or no talents, a placeholder card numbered index + 1 is built
        // instead.
        return new UiScene.Card(Component.m_237110_("screen.talent_editor.ui.sample_talent", new Object[]{index + 1}),
                Component.m_237115_("screen.talent_editor.ui.sample_rarity"),
                List.of(Component.m_237115_("screen.talent_editor.ui.sample_description")),
                Optional.of(new ResourceLocation("minecraft", "textures/item/enchanted_book.png")),
                0x69CBFF, index == selected);
    }

    @Override
    public void select(UiDocument.Element element) {
        selected = element.index();
    }
}
