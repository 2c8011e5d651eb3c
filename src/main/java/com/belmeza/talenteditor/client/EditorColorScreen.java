/*
 * Edits a colour string of the form "#AARRGGBB" with a hex text box, four channel sliders and
 * twelve palette swatches, all kept in step through the value field. Typing or picking a swatch
 * sets the text. The box's responder stores the text and calls sync, which moves the sliders when
 * the text parses. Moving a slider rebuilds the text from its byte with the syncing flag raised,
 * so the responder skips sync for that update. Apply hands the string to the consumer and returns
 * to the parent only when it parses.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EditorColorScreen extends EditorScreen {
    private final Screen parent;
    private final Consumer<String> apply;
    private String value;
    private EditBox hex;
    private boolean syncing;
    private final List<Channel> sliders = new ArrayList<>();

    /**
     * ARGB values, including half-transparent white and black and a fully transparent entry.
     */
    private static final int[] PALETTE = {
        0xFFFFFFFF, 0xFF000000, 0xFF17293C, 0xFF7DCAD6, 0xFF98D6B0, 0xFFE8C383, 0xFFF09B9B, 0xFF897DD6,
        0x80FFFFFF, 0x80000000, 0x00000000, 0xFFDCAB72
    };

    EditorColorScreen(Screen parent, String value, Consumer<String> apply) {
        super(EditorDefinitionScreen.tr("color"));
        this.parent = parent;
        this.value = value;
        this.apply = apply;
    }

    /**
     * Accepts only "#" followed by exactly eight hex digits. Parsing as a long and narrowing keeps
     * all 32 bits, so "#FF000000" gives 0xFF000000 as a negative int. Shorter forms such as "#FFF"
     * return null.
     */
    static Integer parse(String value) {
        try {
            return value.matches("#[0-9a-fA-F]{8}") ? (int) Long.parseLong(value.substring(1), 16) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override
    protected void m_7856_() {
        int w = Math.min(420, this.f_96543_ - 32);
        int x = (this.f_96543_ - w) / 2;
        hex = new EditBox(this.f_96547_, x, 32, w - 78, 20, this.f_96539_);
        // Nine characters: "#" plus eight digits.
        hex.m_94199_(9);
        hex.m_94144_(value);
        hex.m_94151_(v -> {
            value = v;
            if (!syncing) sync();
        });
        m_142416_(hex);
        // Setup can run again, for example on resize, so the old sliders are dropped before new
        // ones are added.
        sliders.clear();
        for (int i = 0; i < 4; i++) {
            Channel s = new Channel(x, 61 + i * 25, w, i);
            sliders.add(s);
            m_142416_(s);
        }
        // Runs after the sliders exist, so they start at the current value. The earlier text
        // setting ran before any slider was added.
        sync();
        // Twelve cells with 2-pixel gaps. For example, w = 420 gives (420 - 22) / 12 = 33.
        int cell = (w - 11 * 2) / 12;
        for (int i = 0; i < PALETTE.length; i++) {
            int color = PALETTE[i];
            // The swatch only writes the text. The responder then updates value and the sliders.
            m_142416_(EditorWidgets.button(
                            Component.m_237119_(), b -> hex.m_94144_(String.format(Locale.ROOT, "#%08X", color)))
                    .m_252987_(x + i * (cell + 2), 166, cell, 20)
                    .m_253136_());
        }
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(x, this.f_96544_ - 28, (w - 6) / 2, 20)
                .m_253136_());
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("apply_color"), EditorTheme.Tone.PRIMARY, b -> {
                    if (parse(value) != null) {
                        apply.accept(value);
                        this.f_96541_.m_91152_(parent);
                    }
                })
                .m_252987_(x + (w + 6) / 2, this.f_96544_ - 28, (w - 6) / 2, 20)
                .m_253136_());
    }

    private void sync() {
        Integer color = parse(value);
        if (color != null) {
            for (Channel s : sliders) s.setChannel(color >>> s.shift() & 0xFF);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
        m_280273_(g);
        super.m_88315_(g, mx, my, tick);
        EditorTheme.title(g, this.f_96547_, this.f_96539_, this.f_96543_);
        int w = Math.min(420, this.f_96543_ - 32);
        int x = (this.f_96543_ - w) / 2;
        Integer color = parse(value);
        // A checkerboard of 8 by 3 cells behind the swatch makes the alpha visible. The swatch is
        // drawn over it only when the value parses.
        for (int i = 0; i < 8; i++) for (int j = 0; j < 3; j++)
            g.m_280509_(x + w - 70 + i * 8, 32 + j * 7, x + w - 62 + i * 8, 39 + j * 7, (i + j) % 2 == 0 ? 0xFFBBBBBB : 0xFF666666);
        if (color != null) g.m_280509_(x + w - 70, 32, x + w - 6, 53, color);
        int cell = (w - 11 * 2) / 12;
        for (int i = 0; i < PALETTE.length; i++)
            g.m_280509_(x + i * (cell + 2) + 4, 171, x + i * (cell + 2) + cell - 4, 181, PALETTE[i]);
        g.m_280056_(
                this.f_96547_,
                this.f_96547_.m_92834_(
                        EditorDefinitionScreen.tr(color == null ? "color_invalid" : "alpha_hint")
                                .getString(),
                        w),
                x,
                196,
                color == null ? 0xFFF09B9B : 0xFF9AAFC4,
                false);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    private final class Channel extends EditorSlider {
        private final int channel;

        Channel(int x, int y, int w, int channel) {
            super(x, y, w, 20, Component.m_237119_(), 0);
            this.channel = channel;
            m_5695_();
        }

        // Channel 0 is alpha in the top byte; R, G and B follow in descending byte order.
        int shift() {
            // For example, channel 2 (G) shifts by 8 and channel 3 (B) by 0.
            return channel == 0 ? 24 : (3 - channel) * 8;
        }

        void setChannel(int v) {
            // The byte 0–255 is mapped to the slider's 0–1 range, and the label is refreshed to
            // match.
            this.f_93577_ = v / 255.0;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(
                    ((channel == 0 ? "A" : channel == 1 ? "R" : channel == 2 ? "G" : "B") + "  "
                            + Math.round(f_93577_ * 255))));
        }

        @Override
        protected void m_5697_() {
            Integer current = parse(value);
            // Invalid text makes the first slider change start from opaque white.
            if (current == null) current = 0xFFFFFFFF;
            // Clears this channel's byte and inserts the rounded slider value. For example, with
            // shift 16 and 0.5, round(127.5) = 128, so red becomes 0x80.
            int color = (current & ~(0xFF << shift())) | ((int) Math.round(f_93577_ * 255) << shift());
            // Raised around the text update so the responder stores the value without calling
            // sync, which would reset the sliders.
            syncing = true;
            hex.m_94144_(String.format(Locale.ROOT, "#%08X", color));
            syncing = false;
        }
    }
}
