/*
 * Lays out and draws a UiDocument inside a viewport that fits the document's canvas to the screen,
 * and sends clicks and wheel scrolling back to a Context that supplies text, labels, enabled
 * state, cards and textures. install creates one undrawn Button per visible button element so the
 * screen gets input and focus; render then draws the elements in document order and refreshes
 * those widgets' active state and label every frame. click and scroll walk the elements in reverse
 * so the topmost element wins, and both return false until install or render has set a viewport.
 * Body scroll offsets are kept per element id until resetScroll.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.UiDocument;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class UiScene {

    /**
     * Everything a slot, offer or details element shows; the compact constructor copies body so
     * the card keeps its own list.
     */
    record Card(Component title, Component subtitle, List<Component> body, Optional<ResourceLocation> icon,
                int color, boolean selected) {
        Card {
            body = List.copyOf(body);
        }
    }

    /**
     * card may return null, which hides a card element and makes it ignore clicks and scrolling.
     */
    interface Context {
        Component text(String binding);
        Component label(String action);
        boolean enabled(String action);
        void action(String action, String target);
        Card card(UiDocument.Element element);
        void select(UiDocument.Element element);
        default String texture(UiDocument.Element element) {
            return element.texture();
        }
    }

    private final UiDocument document;
    private final Context context;
    /**
     * Body scroll offset in document units per element id; renderElement clamps it again on each
     * frame.
     */
    private final Map<String, Integer> scrolls = new HashMap<>();
    /**
     * Input widgets from the last install, keyed by element id; render reads them for enabled
     * state, label and focus.
     */
    private final Map<String, Button> buttons = new HashMap<>();
    /**
     * Vanilla-style buttons used only for drawing, created lazily per element id and kept across
     * installs; their bounds are taken when each is first created.
     */
    private final Map<String, Button> nativeVisuals = new HashMap<>();
    /**
     * Set by install and by each render; click and scroll map the mouse into document space
     * through it.
     */
    private UiDocument.Viewport viewport;

    UiScene(UiDocument document, Context context) {
        this.document = document;
        this.context = context;
    }

    UiDocument document() {
        return document;
    }

    void install(int width, int height, Consumer<Button> add) {
        // Widgets live in screen pixels: document bounds times scale plus the viewport origin,
        // with width and height kept at least 1.
        viewport = UiDocument.Viewport.fit(document, 0, 0, width, height);
        buttons.clear();
        List<UiDocument.Element> elements = document.elements();
        // Walks from the last element, so the topmost buttons are handed to the screen first.
        for (int i = elements.size() - 1; i >= 0; i--) {
            UiDocument.Element element = elements.get(i);
            // Buttons with an opacity of exactly zero get no widget.
            if (!element.type().equals("button") || element.opacity() == 0D) continue;
            UiDocument.Rect bounds = element.bounds(document.width(), document.height());
            // The press callback checks enabled again at press time, so a disabled action never
            // runs from keyboard activation.
            Button button = new Button((int) (viewport.x() + bounds.x() * viewport.scale()),
                    (int) (viewport.y() + bounds.y() * viewport.scale()),
                    Math.max(1, (int) (bounds.width() * viewport.scale())),
                    Math.max(1, (int) (bounds.height() * viewport.scale())), label(element),
                    ignored -> { if (context.enabled(element.action())) context.action(element.action(), element.target()); },
                    supplier -> supplier.get()) {
                // Drawn by renderElement; the widget only handles input and focus.
                @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                }
            };
            buttons.put(element.id(), button);
            add.accept(button);
        }
    }

    private Component label(UiDocument.Element element) {
        // A blank text falls back to the context's label for the element's action.
        return element.text().isBlank() ? context.label(element.action()) : Component.m_237113_(element.text());
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, int width, int height) {
        // This overload fills the whole screen with the backdrop and fits the document itself; the
        // other takes the caller's viewport and fills only the canvas.
        graphics.m_280509_(0, 0, width, height, document.backdrop());
        render(graphics, mouseX, mouseY, UiDocument.Viewport.fit(document, 0, 0, width, height), false);
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, UiDocument.Viewport view) {
        render(graphics, mouseX, mouseY, view, true);
    }

    private void render(GuiGraphics graphics, int mouseX, int mouseY, UiDocument.Viewport view, boolean canvasBackdrop) {
        viewport = view;
        graphics.m_280168_().m_85836_();
        // Translate, then scale, so everything below draws in document coordinates; the pop in
        // finally restores the pose even if drawing throws.
        graphics.m_280168_().m_85837_(view.x(), view.y(), 0D);
        graphics.m_280168_().m_85841_((float) view.scale(), (float) view.scale(), 1F);
        try {
            if (canvasBackdrop) {
                graphics.m_280509_(0, 0, document.width(), document.height(), document.backdrop());
            }
            for (UiDocument.Element element : document.elements()) {
                Button button = buttons.get(element.id());
                if (button != null) {
                    // The widget is refreshed before the opacity check, so hidden buttons still
                    // track their enabled state and label.
                    button.f_93623_ = context.enabled(element.action());
                    button.m_93666_(label(element));
                }
                if (element.opacity() <= 0D) continue;
                UiDocument.Rect bounds = element.bounds(document.width(), document.height());
                // Hover is tested in document space by mapping the mouse through the viewport.
                boolean hovered = bounds.contains(view.localX(mouseX), view.localY(mouseY));
                renderElement(graphics, element, bounds, hovered,
                        button != null && button.m_93696_());
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    private void renderElement(GuiGraphics g, UiDocument.Element element, UiDocument.Rect bounds,
                               boolean hovered, boolean focused) {
        // The context is asked for the card on every frame; a null card skips the element
        // completely.
        boolean cardType = List.of("slot", "offer", "details").contains(element.type());
        Card card = cardType ? context.card(element) : null;
        if (cardType && card == null) return;
        // Disabled buttons draw at 40% of their opacity.
        double opacity = element.opacity() * (element.type().equals("button") && !context.enabled(element.action()) ? .4D : 1D);
        // Highlight comes from focus, from hovering an interactive element, or from a selected
        // card; && binds before ||.
        boolean highlight = focused || hovered && element.interactive() || card != null && card.selected();
        boolean nativeButton = element.type().equals("button") && element.buttonStyle().equals("vanilla");
        if (nativeButton) {
            // Vanilla-style buttons are drawn through a real Button widget instead of a flat fill,
            // with its enabled state, opacity and focus copied over just before each draw.
            Button visual = nativeVisuals.computeIfAbsent(element.id(), ignored ->
                    Button.m_253074_(Component.m_237119_(), button -> {})
                            .m_252987_(bounds.x(), bounds.y(), bounds.width(), bounds.height())
                            .m_253136_());
            visual.f_93623_ = context.enabled(element.action());
            visual.m_93650_((float) element.opacity());
            visual.m_93692_(focused);
            // A far-away mouse position keeps the vanilla button unhovered.
            visual.m_88315_(g, hovered ? bounds.x() + 1 : -10000,
                    hovered ? bounds.y() + 1 : -10000, 0F);
        } else {
            g.m_280509_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    alpha(highlight ? element.hoverColor() : element.color(), opacity));
        }
        // A hover texture replaces the context texture only while the element is highlighted.
        String texture = highlight && !element.hoverTexture().isBlank()
                ? element.hoverTexture() : context.texture(element);
        image(g, texture, bounds, opacity);
        // The clip region is in screen pixels, so the bounds are mapped through the viewport; ceil
        // on the top-left and floor on the bottom-right keep it inside the element, so x from 10.4
        // to 50.6 clips to 11 through 50.
        int sx = (int) Math.ceil(viewport.x() + bounds.x() * viewport.scale());
        int sy = (int) Math.ceil(viewport.y() + bounds.y() * viewport.scale());
        g.m_280588_(sx, sy, (int) Math.floor(viewport.x() + bounds.right() * viewport.scale()),
                (int) Math.floor(viewport.y() + bounds.bottom() * viewport.scale()));
        try {
            if (element.type().equals("text") || element.type().equals("button")) {
                Component text = element.type().equals("button") ? label(element)
                        : element.binding().isBlank()
                                ? Component.m_237113_(element.text()) : context.text(element.binding());
                drawText(g, element, bounds, text, element.textX(), element.textY(), opacity);
            } else if (card != null) {
                // A two-unit accent stripe on the left edge in the card colour, with its alpha
                // forced to full before the opacity applies.
                g.m_280509_(bounds.x(), bounds.y(), bounds.x() + 2, bounds.bottom(),
                        alpha(0xFF000000 | card.color() & 0xFFFFFF, opacity));
                if (element.iconSize() > 0)
                    card.icon().ifPresent(icon -> image(g, icon.toString(), new UiDocument.Rect(
                            bounds.x() + element.iconX(), bounds.y() + element.iconY(),
                            element.iconSize(), element.iconSize()), opacity));
                // The title stops above the rarity line, and at least 9 units below its own top;
                // the subtitle likewise stops at bodyY.
                drawText(g, element, bounds, card.title(), element.textX(), element.textY(), opacity,
                        Math.max(element.textY() + 9, element.rarityY()));
                drawText(g, element, bounds, card.subtitle(), element.textX(), element.rarityY(), opacity,
                        Math.max(element.rarityY() + 9, element.bodyY()));
                // Slots show only title and subtitle; offers and details also get a scrolling
                // body.
                if (!element.type().equals("slot")) {
                    // The body clip starts at bodyY, capped at the bottom, so scrolled lines never
                    // cover the title or subtitle.
                    int bodyTop = Math.min(bounds.bottom(), bounds.y() + element.bodyY());
                    g.m_280588_(sx, (int) Math.ceil(viewport.y() + bodyTop * viewport.scale()),
                            (int) Math.floor(viewport.x() + bounds.right() * viewport.scale()),
                            (int) Math.floor(viewport.y() + bounds.bottom() * viewport.scale()));
                try {
                    List<FormattedCharSequence> lines = lines(card, element, bounds);
                    // Eleven units scaled and rounded up, so a scale of 0.75 gives 9.
                    int lineHeight = Math.max(1, (int) Math.ceil(11 * element.textScale()));
                    // The maximum scroll is the body's total height minus the visible height below
                    // bodyY, less 3; ten 11-unit lines in a 100-tall element with bodyY 40 give
                    // 110 - 57 = 53.
                    int maximum = Math.max(0, lines.size() * lineHeight
                            - (bounds.height() - element.bodyY() - 3));
                    // Clamped again because the card text or the size may have changed since
                    // scroll stored the value; the clamped value is written back.
                    int scroll = Math.max(0, Math.min(scrolls.getOrDefault(element.id(), 0), maximum));
                    scrolls.put(element.id(), scroll);
                    int y = element.bodyY() - scroll;
                    for (FormattedCharSequence line : lines) {
                        // Lines wholly outside the visible band are skipped.
                        if (y + lineHeight >= element.bodyY() && y < bounds.height())
                            drawLine(g, element, bounds, line, element.textX(), y, opacity);
                        y += lineHeight;
                    }
                    if (maximum > 0) {
                        int track = Math.max(1, bounds.height() - element.bodyY());
                        // The thumb length is the track squared over the content height, at least
                        // 4; a 60 track and 110 of content give 32.
                        int thumb = Math.max(4, track * track / Math.max(1, lines.size() * lineHeight));
                        // The thumb top moves from bodyTop to bodyTop + track - thumb as the
                        // scroll goes from 0 to maximum.
                        int top = bodyTop + (track - thumb) * scroll / maximum;
                        g.m_280509_(bounds.right() - 2, top, bounds.right(),
                                Math.min(bounds.bottom(), top + thumb), alpha(element.textColor(), opacity));
                    }
                } finally {
                    // Closes the body clip opened above, even if drawing throws.
                    g.m_280618_();
                }
                }
            }
            // Focused elements get a frame in opaque white, drawn last so it sits over the
            // content.
            if (focused) g.m_280637_(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xFFFFFFFF);
        } finally {
            g.m_280618_();
        }
    }

    private List<FormattedCharSequence> lines(Card card, UiDocument.Element element, UiDocument.Rect bounds) {
        List<FormattedCharSequence> result = new ArrayList<>();
        // Each body entry is wrapped to the width right of textX less a 4-unit margin, divided by
        // textScale because lines are drawn scaled; scroll reuses this result for its limit.
        for (Component text : card.body()) {
            result.addAll(Minecraft.m_91087_().f_91062_.m_92923_(text,
                    Math.max(1, (int) ((bounds.width() - element.textX() - 4) / element.textScale()))));
        }
        return result;
    }

    private void drawText(GuiGraphics g, UiDocument.Element element, UiDocument.Rect bounds, Component text,
                          int x, int y, double opacity) {
        drawText(g, element, bounds, text, x, y, opacity, bounds.height());
    }

    private void drawText(GuiGraphics g, UiDocument.Element element, UiDocument.Rect bounds, Component text,
                          int x, int y, double opacity, int bottom) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The width is divided by textScale because lines are drawn scaled; at scale 2, a 100-unit
        // space wraps at 50.
        List<FormattedCharSequence> lines = font.m_92923_(text,
                Math.max(1, (int) ((bounds.width() - x - 2) / element.textScale())));
        for (FormattedCharSequence line : lines) {
            // Stops at the first line whose scaled 9-unit height would pass the element height or
            // the bottom limit, whichever is smaller.
            if (y + 9D * element.textScale() > Math.min(bounds.height(), bottom)) break;
            int textWidth = (int) Math.ceil(font.m_92724_(line) * element.textScale());
            // Center places the line at mid-width shifted by x; right measures from the right
            // edge, inset by x plus 2.
            int lineX = element.align().equals("center") ? (bounds.width() - textWidth) / 2 + x
                    : element.align().equals("right") ? bounds.width() - textWidth - x - 2 : x;
            drawLine(g, element, bounds, line, lineX, y, opacity);
            y += (int) Math.ceil(11 * element.textScale());
        }
    }

    private void drawLine(GuiGraphics g, UiDocument.Element element, UiDocument.Rect bounds,
                          FormattedCharSequence text, int x, int y, double opacity) {
        int color = alpha(element.textColor(), opacity);
        // Text whose alpha comes out below 4 is not drawn.
        if ((color >>> 24) < 4) return;
        g.m_280168_().m_85836_();
        // Moves to the element origin plus the offset, then scales, so the text draws at
        // textScale.
        g.m_280168_().m_252880_(bounds.x() + x, bounds.y() + y, 0F);
        g.m_280168_().m_85841_((float) element.textScale(), (float) element.textScale(), 1F);
        g.m_280649_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    static void image(GuiGraphics g, String texture, UiDocument.Rect bounds, double opacity) {
        // A blank texture or zero opacity draws nothing.
        if (texture.isBlank() || opacity <= 0D) return;
        ResourceLocation id = ResourceLocation.m_135820_(texture);
        // A texture that does not resolve to an existing resource draws a fixed placeholder fill
        // instead.
        if (id == null || Minecraft.m_91087_().m_91098_().m_213713_(id).isEmpty()) {
            g.m_280509_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    alpha(0x807F207F, opacity));
            return;
        }
        g.m_280262_();
        RenderSystem.enableBlend();
        // The alpha follows the opacity; the finally restores full colour and turns blending off
        // so later draws are not tinted.
        g.m_280246_(1F, 1F, 1F, (float) opacity);
        try {
            // The texture size is passed equal to the bounds, so the whole image is stretched over
            // the element.
            g.m_280163_(id, bounds.x(), bounds.y(), 0F, 0F, bounds.width(), bounds.height(),
                    bounds.width(), bounds.height());
            g.m_280262_();
        } finally {
            g.m_280246_(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
        }
    }

    static int alpha(int color, double opacity) {
        // Only the top byte is scaled: 0x80FF0000 at 0.5 gives 0x40FF0000, and the RGB bits pass
        // through unchanged.
        return ((int) Math.round((color >>> 24) * opacity) << 24) | (color & 0xFFFFFF);
    }

    boolean click(double mouseX, double mouseY, int button) {
        // Only button 0 is handled.
        if (button != 0 || viewport == null) return false;
        List<UiDocument.Element> elements = document.elements();
        for (int i = elements.size() - 1; i >= 0; i--) {
            UiDocument.Element element = elements.get(i);
            // The reverse walk picks the topmost interactive element under the mouse; hidden and
            // non-interactive elements let the click fall through.
            if (element.opacity() <= 0D || !element.interactive()) continue;
            if (!element.bounds(document.width(), document.height()).contains(viewport.localX(mouseX), viewport.localY(mouseY)))
                continue;
            // A button takes the click even when disabled, so elements beneath it never get it;
            // when enabled, the widget's press feedback runs before the context action.
            if (element.type().equals("button")) {
                if (context.enabled(element.action())) {
                    Button pressed = buttons.get(element.id());
                    if (pressed != null) pressed.m_7435_(Minecraft.m_91087_().m_91106_());
                    context.action(element.action(), element.target());
                }
                return true;
            }
            // Other elements take the click only when the context supplies a card, and then become
            // the selection.
            if (context.card(element) != null) { context.select(element); return true; }
        }
        return false;
    }

    boolean scroll(double mouseX, double mouseY, double delta) {
        if (viewport == null) return false;
        List<UiDocument.Element> elements = document.elements();
        for (int i = elements.size() - 1; i >= 0; i--) {
            UiDocument.Element element = elements.get(i);
            // Only offers and details scroll; slots draw no body.
            if (!List.of("offer", "details").contains(element.type()) || element.opacity() == 0D) continue;
            UiDocument.Rect bounds = element.bounds(document.width(), document.height());
            Card card = context.card(element);
            if (card == null || !bounds.contains(viewport.localX(mouseX), viewport.localY(mouseY))) continue;
            // The same limit as in renderElement, so a stored value never goes past what render
            // allows.
            int max = Math.max(0, lines(card, element, bounds).size()
                    * (int) Math.ceil(11 * element.textScale()) - (bounds.height() - element.bodyY() - 3));
            // Each notch moves 22 units whatever the delta's size, and a positive delta scrolls
            // toward the top.
            scrolls.put(element.id(), Math.max(0, Math.min(max, scrolls.getOrDefault(element.id(), 0)
                    - (int) Math.signum(delta) * 22)));
            return true;
        }
        return false;
    }

    /**
     * All bodies start at the top again on the next render.
     */
    void resetScroll() {
        scrolls.clear();
    }
}
