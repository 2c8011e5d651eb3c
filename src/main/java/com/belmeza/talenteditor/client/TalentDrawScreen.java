/*
 * Shows the offers of a draw session as cards, lets the player pick one, and sends confirm or
 * refresh requests through EditorNetwork. It has two modes. If the layout supplies a drawUi
 * document, a UiScene takes over widget install, render, click and scroll, and reads screen state
 * through the Context built here. Otherwise the screen adds three buttons and draws the cards
 * itself. Both modes share the selection, the pending-request flag and the status text. confirm
 * and refresh set the pending flag and disable the actions, and only setResult clears it.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.draw.DrawResult;
import com.belmeza.talenteditor.network.DrawSessionView;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.PlayerTalentState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentDrawScreen extends Screen {
    private final DrawSessionView view;
    private final TalentBookLayoutDefinition layout;
    /**
     * Non-null only when the layout supplies drawUi. Each input and render handler checks it first
     * and, when it is set, hands the event to the scene.
     */
    private UiScene uiScene;
    /**
     * Set by confirm and refresh and cleared only by setResult. While it is true, card clicks and
     * both actions are ignored, which blocks a second request until the first is answered.
     */
    private boolean requestPending;
    /**
     * -1 means nothing is selected. confirm checks the index against the offer list again before
     * sending.
     */
    private int selectedIndex = -1;
    private Button confirmButton;
    private Button refreshButton;
    private boolean showGeneratedEffects;
    /**
     * An empty string hides the status row. It holds the waiting text or the translated result,
     * and a new selection clears it.
     */
    private String status = "";
    /**
     * Holds one pixel scroll offset per offer, indexed by the offer's position in view.offers().
     */
    private final int[] cardScroll;

    public TalentDrawScreen(DrawSessionView view) {
        this(view, TalentBookLayoutDefinition.DEFAULT);
    }

    public TalentDrawScreen(DrawSessionView view, TalentBookLayoutDefinition layout) {
        super(Component.m_237115_("screen.talent_editor.draw.title"));
        this.view = view;
        this.layout = layout;
        // Sized once from the offer count at construction; the scroll handler and the card
        // renderer both index it by offer position.
        this.cardScroll = new int[view.offers().size()];
    }

    @Override
    protected void m_7856_() {
        // In scene mode the built-in buttons are never created and stay null. This is why
        // setResult, confirm and refresh null-check them before touching them.
        if (layout.drawUi().isPresent()) {
            uiScene = new UiScene(layout.drawUi().orElseThrow(), customContext());
            uiScene.install(f_96543_, f_96544_, this::m_142416_);
            return;
        }
        // Each button takes a third of f_96543_ minus 32, clamped to 64..112. For example, with
        // f_96543_ = 320 the width is 288/3 = 96, totalWidth is 300 and startX is 10.
        int buttonWidth = Math.max(64, Math.min(112, (f_96543_ - 32) / 3));
        int gap = 6;
        int totalWidth = buttonWidth * 3 + gap * 2;
        int startX = (f_96543_ - totalWidth) / 2;
        int y = f_96544_ - 28;
        refreshButton = m_142416_(Button.m_253074_(refreshLabel(), ignored -> refresh())
                .m_252987_(startX, y, buttonWidth, 20).m_253136_());
        confirmButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.draw.confirm"), ignored -> confirm())
                .m_252987_(startX + buttonWidth + gap, y, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"),
                        ignored -> m_7379_())
                .m_252987_(startX + (buttonWidth + gap) * 2, y, buttonWidth, 20).m_253136_());
        // Enabled state is derived from the current flags, so freshly built buttons still reflect
        // a pending request or an existing selection.
        confirmButton.f_93623_ = !requestPending && selectedIndex >= 0;
        refreshButton.f_93623_ = !requestPending && canRefresh();
    }

    public void setResult(DrawResult.Status result) {
        // The enum constant's name, lowercased with ROOT locale, becomes the translation key
        // suffix. The text is resolved to a plain String right away.
        status = Component.m_237115_("screen.talent_editor.draw.result." + result.name().toLowerCase(Locale.ROOT))
                .getString();
        requestPending = false;
        // Re-enables the actions once the answer arrives. In scene mode the buttons are null, and
        // the scene asks Context.enabled instead.
        if (confirmButton != null) {
            confirmButton.f_93623_ = selectedIndex >= 0;
        }
        if (refreshButton != null) {
            refreshButton.f_93623_ = canRefresh();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (uiScene != null) {
            uiScene.render(graphics, mouseX, mouseY, f_96543_, f_96544_);
            return;
        }
        // Text rows sit at fixed y offsets of 8, 23, 36 and 48. The card band starts at 63, which
        // is the same top used by the click and scroll hit tests.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237110_(
                "screen.talent_editor.draw.summary_compact", view.drawTokens(), view.refreshesRemaining()),
                f_96543_ / 2, 23, 0xA0A0A0);
        String mechanics = Component.m_237110_("screen.talent_editor.draw.mechanics_compact",
                compact(view.luckValue()), probabilitySummary()).getString();
        // The mechanics line is cut to f_96543_ - 24 pixels. It turns gold while pity is active
        // and stays gray otherwise.
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(mechanics, f_96543_ - 24), f_96543_ / 2, 36,
                view.pityActive() ? 0xFFD955 : 0x808080);
        if (!status.isBlank()) {
            graphics.m_280137_(f_96547_, status, f_96543_ / 2, 48, 0xFFAA55);
        }
        renderCards(graphics, mouseX, mouseY);
    }

    private void renderCards(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clamping to 1 avoids dividing by zero when there are no offers; the loop below then
        // draws nothing.
        int count = Math.max(1, view.offers().size());
        int gap = 7;
        int margin = 12;
        int available = f_96543_ - margin * 2 - gap * (count - 1);
        // Example: f_96543_ = 320 with 3 offers gives available = 320 - 24 - 14 = 282 and
        // cardWidth = 94, so the cards start at x = 12, 113 and 214. The minimum of 42 can push
        // later cards past the margin, and right is clamped to f_96543_ - 12.
        int cardWidth = Math.max(42, available / count);
        int top = 63;
        int bottom = f_96544_ - 39;
        for (int index = 0; index < view.offers().size(); index++) {
            PlayerTalentState.TalentView talent = view.offers().get(index);
            int left = margin + index * (cardWidth + gap);
            int right = Math.min(f_96543_ - margin, left + cardWidth);
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            // Forces full alpha while keeping only the RGB bits of the talent's rarity color.
            int rarity = 0xFF000000 | talent.rarityColor() & 0xFFFFFF;
            // The selected tint wins over the hover tint, which wins over the neutral background.
            int background = index == selectedIndex ? 0x8050A0E8 : hovered ? 0x504A90E2 : 0x30202020;
            graphics.m_280509_(left, top, right, bottom, background);
            graphics.m_280509_(left, top, right, top + 3, rarity);

            boolean hasIcon = talent.icon().isPresent();
            // The icon shrinks to fit the card, and the name, rarity and description rows move
            // down by iconSize.
            int iconSize = hasIcon ? fittedIconSize(view.iconSize(), right - left, bottom - top) : 0;
            if (hasIcon) {
                renderIcon(graphics, talent.icon().orElseThrow(),
                        (left + right - iconSize) / 2, top + 10, iconSize);
            }
            graphics.m_280653_(f_96547_, fit(talent.name(), cardWidth - 8, rarity),
                    (left + right) / 2, hasIcon ? top + 15 + iconSize : top + 12, rarity);
            graphics.m_280653_(f_96547_, fit(talent.rarityName(), cardWidth - 8, 0xA0A0A0),
                    (left + right) / 2, hasIcon ? top + 29 + iconSize : top + 27, 0xA0A0A0);
            int descTop = hasIcon ? top + 47 + iconSize : top + 46;
            List<CardLine> lines = cardLines(talent, cardWidth - 8);
            // The description viewport runs from descTop to 3 pixels above the card bottom, is at
            // least 1, and each line takes 11 pixels.
            int viewport = Math.max(1, bottom - descTop - 3);
            int contentHeight = lines.size() * 11;
            int maxScroll = Math.max(0, contentHeight - viewport);
            // The stored offset is clamped on every frame because content can shrink, for example
            // when effects are hidden or the card gets narrower.
            cardScroll[index] = Math.min(cardScroll[index], maxScroll);
            // Clips the description to the card interior. The clip is released after the lines so
            // the next card and the scrollbar are not cut.
            graphics.m_280588_(left + 3, descTop, right - 3, bottom - 3);
            int lineY = descTop - cardScroll[index];
            for (CardLine line : lines) {
                // Lines that lie wholly above descTop or start below bottom are skipped, although
                // lineY still advances for them.
                if (lineY + 9 >= descTop && lineY < bottom) {
                    graphics.m_280364_(f_96547_, line.text(), (left + right) / 2, lineY, line.color());
                }
                lineY += 11;
            }
            graphics.m_280618_();
            if (maxScroll > 0) {
                renderCardScrollbar(graphics, right - 3, descTop, viewport, contentHeight,
                        cardScroll[index], maxScroll);
            }
        }
    }

    /**
     * Builds the wrapped description rows: paragraphs in light gray, then visible attribute
     * effects in green. The scroll handler calls it too, so its maxScroll agrees with what is
     * drawn.
     */
    private List<CardLine> cardLines(PlayerTalentState.TalentView talent, int width) {
        List<CardLine> lines = new ArrayList<>();
        for (PlayerTalentState.StyledTextView paragraph : talent.description()) {
            for (FormattedCharSequence line : f_96547_.m_92923_(paragraph.component(0xD0D0D0), Math.max(10, width))) {
                lines.add(new CardLine(line, 0xD0D0D0));
            }
        }
        // Effects appear only when both the screen toggle and the talent's own flag are on, and
        // each effect must also allow being shown in the description.
        if (showGeneratedEffects && talent.showGeneratedEffects()) {
            for (PlayerTalentState.AttributeEffectView effect : talent.attributeEffects()) {
                if (!effect.showInDescription()) {
                    continue;
                }
                // A blank formula shows the fixed amount with its sign; any formula shows the
                // generic dynamic-effect text instead of a number.
                String value = effect.formula().isBlank() ? signed(effect.amount())
                        : Component.m_237115_("screen.talent_editor.book.dynamic_effect").getString();
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(effect.attribute());
                // An attribute id that is not in the registry falls back to the unknown-attribute
                // text.
                String name = attribute == null
                        ? Component.m_237115_("screen.talent_editor.book.unknown_attribute").getString()
                        : Component.m_237115_(attribute.m_22087_()).getString();
                Component text = Component.m_237113_(name + " " + value);
                for (FormattedCharSequence line : f_96547_.m_92923_(text, Math.max(10, width))) {
                    lines.add(new CardLine(line, 0x9FE59F));
                }
            }
        }
        return lines;
    }

    private static void renderCardScrollbar(GuiGraphics graphics, int x, int y, int height,
                                            int contentHeight, int scroll, int maxScroll) {
        graphics.m_280509_(x, y, x + 2, y + height, 0x40202020);
        // The thumb is proportional to viewport over content, with a minimum of 8. Example: height
        // 100 and content 250 give a thumb of 40. With maxScroll 150 and scroll 75, thumbY is y +
        // 60 * 75 / 150 = y + 30.
        int thumbHeight = Math.max(8, Math.min(height, height * height / Math.max(1, contentHeight)));
        int thumbY = y + (height - thumbHeight) * scroll / Math.max(1, maxScroll);
        graphics.m_280509_(x, thumbY, x + 2, thumbY + thumbHeight, 0xB0A0A0A0);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scene gets the click first, and the default handling runs only if the scene does not
        // consume it.
        if (uiScene != null) {
            return uiScene.click(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
        }
        // While a request is pending, clicks reach only the widgets and can never change the
        // selection.
        if (requestPending) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // This hit test repeats the renderCards geometry (margin 12, gap 7, minimum width 42, band
        // 63 to f_96543_... height minus 39), so both must change together. confirmButton is
        // non-null here because scene mode returned above.
        if (button == 0 && mouseY >= 63 && mouseY < f_96544_ - 39 && !view.offers().isEmpty()) {
            int count = view.offers().size();
            int gap = 7;
            int cardWidth = Math.max(42, (f_96543_ - 24 - gap * (count - 1)) / count);
            for (int index = 0; index < count; index++) {
                int left = 12 + index * (cardWidth + gap);
                if (mouseX >= left && mouseX < Math.min(f_96543_ - 12, left + cardWidth)) {
                    selectedIndex = index;
                    confirmButton.f_93623_ = true;
                    status = "";
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (uiScene != null) {
            return uiScene.scroll(mouseX, mouseY, delta);
        }
        int index = cardAt(mouseX, mouseY);
        // Outside every card, or in a gap between cards, the event goes to the default handling.
        if (index < 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int count = view.offers().size();
        int gap = 7;
        int cardWidth = Math.max(42, (f_96543_ - 24 - gap * (count - 1)) / Math.max(1, count));
        int top = 63;
        int bottom = f_96544_ - 39;
        PlayerTalentState.TalentView talent = view.offers().get(index);
        boolean hasIcon = talent.icon().isPresent();
        // Recomputes the same descTop, viewport and line count as renderCards to find how far this
        // card can scroll.
        int iconSize = hasIcon ? fittedIconSize(view.iconSize(), cardWidth, bottom - top) : 0;
        int descTop = hasIcon ? top + 47 + iconSize : top + 46;
        int viewport = Math.max(1, bottom - descTop - 3);
        int maxScroll = Math.max(0, cardLines(talent, cardWidth - 8).size() * 11 - viewport);
        // A card whose content fits its viewport reports the event as unhandled.
        if (maxScroll <= 0) {
            return false;
        }
        // Each notch moves 22 pixels, two lines, opposite to the sign of delta, and the result is
        // clamped to 0..maxScroll. Example: offset 30 with delta -1 becomes 52.
        cardScroll[index] = Math.max(0, Math.min(maxScroll, cardScroll[index] - (int) Math.signum(delta) * 22));
        return true;
    }

    /**
     * Returns -1 above or below the card band, when there are no offers, or in the gaps between
     * cards.
     */
    private int cardAt(double mouseX, double mouseY) {
        if (mouseY < 63 || mouseY >= f_96544_ - 39 || view.offers().isEmpty()) {
            return -1;
        }
        int count = view.offers().size();
        int gap = 7;
        int cardWidth = Math.max(42, (f_96543_ - 24 - gap * (count - 1)) / count);
        for (int index = 0; index < count; index++) {
            int left = 12 + index * (cardWidth + gap);
            if (mouseX >= left && mouseX < Math.min(f_96543_ - 12, left + cardWidth)) {
                return index;
            }
        }
        return -1;
    }

    private void confirm() {
        // Rejects a second submit and any stale selection index. The result comes back later
        // through setResult.
        if (requestPending || selectedIndex < 0 || selectedIndex >= view.offers().size()) {
            return;
        }
        requestPending = true;
        if (confirmButton != null) {
            confirmButton.f_93623_ = false;
        }
        if (refreshButton != null) {
            refreshButton.f_93623_ = false;
        }
        status = Component.m_237115_("screen.talent_editor.draw.waiting").getString();
        EditorNetwork.selectDraw(view.sessionId(), view.offers().get(selectedIndex).id());
    }

    private void refresh() {
        // A refresh is allowed when free refreshes remain or when at least 2 draw tokens are held.
        if (requestPending || !canRefresh()) {
            return;
        }
        requestPending = true;
        if (refreshButton != null) {
            refreshButton.f_93623_ = false;
        }
        if (confirmButton != null) {
            confirmButton.f_93623_ = false;
        }
        status = Component.m_237115_("screen.talent_editor.draw.waiting").getString();
        EditorNetwork.refreshDraw(view.sessionId());
    }

    private UiScene.Context customContext() {
        // Maps the scene's binding and action names onto this screen's state. Unknown text
        // bindings give an empty component, and unknown labels fall back to the cancel text.
        return new UiScene.Context() {
            @Override
            public Component text(String binding) {
                return switch (binding) {
                    case "title" -> f_96539_;
                    case "summary" -> Component.m_237110_(
                            "screen.talent_editor.draw.summary_compact",
                            view.drawTokens(), view.refreshesRemaining());
                    case "mechanics" -> Component.m_237110_(
                            "screen.talent_editor.draw.mechanics_compact",
                            compact(view.luckValue()), probabilitySummary());
                    case "status" -> Component.m_237113_(status);
                    default -> Component.m_237119_();
                };
            }

            @Override
            public Component label(String action) {
                return switch (action) {
                    case "confirm" -> Component.m_237115_("screen.talent_editor.draw.confirm");
                    case "refresh" -> refreshLabel();
                    case "effects" -> effectsLabel();
                    default -> Component.m_237115_("gui.cancel");
                };
            }

            @Override
            public boolean enabled(String action) {
                return switch (action) {
                    case "confirm" -> !requestPending && selectedIndex >= 0;
                    case "refresh" -> !requestPending && canRefresh();
                    default -> true;
                };
            }

            @Override
            public void action(String action, String target) {
                // Re-checking enabled here means the scene cannot trigger a confirm or refresh
                // that is currently disabled.
                if (!enabled(action)) {
                    return;
                }
                switch (action) {
                    case "confirm" -> confirm();
                    case "refresh" -> refresh();
                    case "effects" -> {
                        showGeneratedEffects = !showGeneratedEffects;
                        // Toggling effects changes the line count of every card, so the scene's
                        // scroll is reset.
                        uiScene.resetScroll();
                    }
                    case "close" -> m_7379_();
                    default -> {
                    }
                }
            }

            @Override
            public UiScene.Card card(UiDocument.Element element) {
                // An element index at or beyond the offer count yields null instead of a card.
                return element.index() < view.offers().size()
                        ? UiCards.talent(view.offers().get(element.index()),
                        selectedIndex == element.index(),
                        showGeneratedEffects, List.of())
                        : null;
            }

            @Override
            public void select(UiDocument.Element element) {
                // Selection is ignored while a request is pending. Range is checked later in
                // confirm.
                if (!requestPending) {
                    selectedIndex = element.index();
                    status = "";
                }
            }
        };
    }

    private Component refreshLabel() {
        // Shows the remaining free refresh count, or the paid label once none are left.
        return view.refreshesRemaining() > 0
                ? Component.m_237110_("screen.talent_editor.draw.refresh", view.refreshesRemaining())
                : Component.m_237115_("screen.talent_editor.draw.refresh_paid");
    }

    private boolean canRefresh() {
        return view.refreshesRemaining() > 0 || view.drawTokens() >= 2;
    }

    private Component effectsLabel() {
        return Component.m_237115_(showGeneratedEffects
                ? "screen.talent_editor.draw.hide_effects"
                : "screen.talent_editor.draw.show_effects");
    }

    private String fit(String value, int maxWidth) {
        return f_96547_.m_92834_(value, Math.max(10, maxWidth));
    }

    private Component fit(PlayerTalentState.StyledTextView value, int maxWidth, int fallbackColor) {
        Component resolved = value.component(fallbackColor);
        // Truncates the resolved plain text and reapplies the style taken from the resolved
        // component, so styling inside the text is not kept.
        return Component.m_237113_(f_96547_.m_92834_(resolved.getString(), Math.max(10, maxWidth)))
                .m_6270_(resolved.m_7383_());
    }

    private static String shortAttribute(String value) {
        // Keeps the text after the last dot, for example "a.b.c" becomes "c", and keeps the whole
        // string when there is no dot.
        int marker = value.lastIndexOf('.');
        return marker >= 0 ? value.substring(marker + 1) : value;
    }

    private static String signed(double value) {
        // Whole numbers print as integers; other values print with 4 decimals and trailing zeros
        // trimmed. Example: 2.5 becomes "2.5000", then "2.5", then "+2.5". -3.0 becomes "-3", and
        // zero gets "+0".
        String compact = value == Math.rint(value)
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.4f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
        return value >= 0.0 ? "+" + compact : compact;
    }

    private String probabilitySummary() {
        return probabilitySummary(view.rarityProbabilities());
    }

    static String probabilitySummary(Map<ResourceLocation, Double> probabilities) {
        // Skips zero-probability entries and shows each remaining key's path with a one-decimal
        // percent, for example 0.125 gives "12.5%". Entries are joined with " · " in the map's
        // iteration order, and "-" is shown when none remain.
        return probabilities.entrySet().stream()
                .filter(entry -> entry.getValue() > 0.0)
                .map(entry -> entry.getKey().m_135815_()
                        + " " + String.format(Locale.ROOT, "%.1f%%", entry.getValue() * 100.0))
                .reduce((left, right) -> left + " · " + right)
                .orElse("-");
    }

    private static String compact(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // Like signed but with 3 decimals and no sign, for example 1.25 becomes "1.250", then
        // "1.25".
        return String.format(Locale.ROOT, "%.3f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }

    static int fittedIconSize(int configuredSize, int cardWidth, int cardHeight) {
        // The width keeps 4 pixels of padding on each side, and 61 pixels of height are kept for
        // the text rows. Example: configured 32, card 94 by 138 gives min(32, 86, 77) = 32.
        int widthLimit = Math.max(1, cardWidth - 8);
        int heightLimit = Math.max(1, cardHeight - 61);
        return Math.max(1, Math.min(configuredSize, Math.min(widthLimit, heightLimit)));
    }

    private static void renderIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, int size) {
        // The texture is drawn at a fixed 16 by 16 and scaled by size / 16, for example size 24
        // gives 1.5. The transform change is wrapped so it does not affect later drawing.
        float scale = size / 16.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0.0D);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(icon, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Pairs one wrapped line with the color it is drawn in.
     */
    private record CardLine(FormattedCharSequence text, int color) {
    }
}
