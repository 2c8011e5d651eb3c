/*
 * Edits the properties of one UI element, or of the canvas itself when the index is negative, as a
 * paged form of text fields. The constructor seeds an insertion-ordered map of field text from a
 * JSON copy of the parent's document, writing colors as eight-digit hex. Tab and relevance rules
 * then filter which keys are shown. build writes the map back into a fresh JSON copy, and apply
 * parses that copy and hands the result to the parent. On wide screens the render pass rebuilds a
 * live preview whenever the map's contents change.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class UiElementPropertiesScreen extends EditorScreen
{
    /**
     * Keys written back as JSON strings by build; keys in neither this set nor COLORS, other than
     * "locked", are parsed as numbers.
     */
    private static final Set<String> STRINGS = Set.of("anchor", "texture", "hoverTexture", "text", "binding", "action", "target", "align", "buttonStyle", "label");
    /**
     * Keys stored as packed ARGB ints and edited as "#AARRGGBB" text, e.g. 0xFF112233 shows as
     * #FF112233.
     */
    private static final Set<String> COLORS = Set.of("color", "hoverColor", "textColor", "backdrop");
    private final UiCanvasEditorScreen parent;
    /**
     * A negative value selects canvas mode, which edits the document root instead of an element
     * and shows no group tabs.
     */
    private final int index;
    /**
     * Current text of every field by key, in allKeys order; its toString also serves as the change
     * key for the live preview.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Every key this element's type supports; keys is the filtered view of it that chooseKeys
     * rebuilds.
     */
    private final List<String> allKeys;
    /**
     * Snapshot compared on exit to decide whether leaving needs a prompt about unsaved edits.
     */
    private final Map<String, String> initialValues;
    /**
     * Preview built from the last changed state, or null when that state failed to parse; liveKey
     * holds the state it was built from.
     */
    private UiScene liveScene;
    private String liveKey = "";
    private List<String> keys;
    /**
     * Selected tab, where 0, 1 and 2 match the values returned by category.
     */
    private int group;
    /**
     * Width of the form column: on screens 700 or wider it is three fifths of the width, capped at
     * 700, so 1000 gives 600 and leaves the right side for the preview. Narrower screens use the
     * full width.
     */
    private int formWidth()
    {
        return this.f_96543_ >= 700 ? Math.min(700, this.f_96543_ * 3 / 5) : this.f_96543_;
    }

    /**
     * Choice popup shared by all list-valued fields; while open it gets the first chance at mouse
     * and key input.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();
    private int page;
    /**
     * Recomputed from the screen height on each layout.
     */
    private int pageSize;
    /**
     * Last build or parse error, shown above the buttons; field edits clear it.
     */
    private String status = "";

    UiElementPropertiesScreen(UiCanvasEditorScreen parent, int index)
    {
        super(UiCanvasEditorScreen.tr(index < 0 ? "canvas" : "properties"));
        this.parent = parent;
        this.index = index;
        // Reads from JSON so the starting values have the same form that build later writes back.
        var root = UiDocumentCodec.toJson(parent.document());
        var object = index < 0 ? root : root.getAsJsonArray("elements").get(index).getAsJsonObject();

        if (index < 0)
        {
            // The canvas exposes only its size and backdrop color.
            this.keys = List.of("width", "height", "backdrop");
        }
        else
        {
            var type = parent.document().elements().get(index).type();
            // Properties every element has; the type-specific ones appended below follow them,
            // which fixes the field order within each tab.
            var list = new ArrayList<>(List.of("label", "locked", "x", "y", "width", "height", "anchor", "opacity", "color", "hoverColor", "texture", "hoverTexture"));

            if (!type.equals("image") && !type.equals("panel")) list.addAll(List.of("textColor", "textScale", "textX", "textY", "align"));
            if (type.equals("text")) list.addAll(List.of("text", "binding"));
            if (type.equals("image") && !parent.draw) list.add("binding");

            if (type.equals("button")) list.addAll(List.of("text", "action", "target", "buttonStyle"));
            if (List.of("slot", "offer", "details").contains(type)) list.addAll(List.of("iconSize", "iconX", "iconY", "rarityY", "bodyY"));
            this.keys = List.copyOf(list);
        }
        // Colors become uppercase hex with alpha; everything else takes its JSON string form, so
        // numbers and booleans become plain text.
        for (var key : this.keys) this.values.put(key, COLORS.contains(key) ? String.format(Locale.ROOT, "#%08X", object.get(key).getAsInt()) : object.get(key).getAsString());
        // allKeys keeps the full list before chooseKeys narrows keys to the first tab.
        this.allKeys = this.keys;
        this.initialValues = Map.copyOf(this.values);
        chooseKeys();
    }

    /**
     * Maps a key to its tab; anything that is neither geometry nor appearance, including every
     * type-specific text and icon key, falls into content.
     */
    private int category(String key)
    {
        if (List.of("x", "y", "width", "height", "anchor", "locked").contains(key)) return 0;
        if (List.of("opacity", "color", "hoverColor", "textColor", "texture", "hoverTexture", "buttonStyle").contains(key)) return 1;
        return 2;
    }

    /**
     * Hides keys that have no effect in the current state. Because it reads values, choosing an
     * action or button style changes which keys appear on the next layout. build also skips hidden
     * keys, so their edits are not saved.
     */
    private boolean relevant(String key)
    {
        if (this.index < 0) return true;
        var type = this.parent.document().elements().get(this.index).type();
        var interactive = List.of("button", "slot", "offer").contains(type);

        if ((key.equals("hoverColor") || key.equals("hoverTexture")) && !interactive) return false;
        // target only matters outside draw mode, when the action is draw.
        if (key.equals("target")) return !this.parent.draw && this.values.getOrDefault("action", "").equals("draw");
        if ((key.equals("color") || key.equals("hoverColor")) && type.equals("button") && this.values.getOrDefault("buttonStyle", "").equals("vanilla")) return false;
        return true;
    }

    private void chooseKeys()
    {
        // Canvas mode skips both the relevance and the tab filters and shows every key.
        this.keys = this.index < 0 ? this.allKeys : this.allKeys.stream().filter(this::relevant).filter(key -> category(key) == this.group).toList();
    }

    /**
     * Vertical space taken by the tab row in element mode.
     */
    private int offset() { return this.index < 0 ? 0 : 28; }

    /**
     * Lays out the whole form from the current state: tabs, the current page of fields, then the
     * bottom button row. Tab, choice and paging handlers call m_232761_ after changing state, and
     * this layout reflects the new group, page and values.
     */
    @Override
    protected void m_7856_()
    {
        chooseKeys();
        // Fields come in rows of two, 38 px per row, below 103 px kept for title and buttons,
        // clamped to 2..12 fields. E.g. height 300 in element mode: (300-103-28)/38 = 4 rows, so 8
        // fields.
        this.pageSize = Math.max(2, Math.min(12, ((this.f_96544_ - 103 - this.offset()) / 38) * 2));
        // Clamps the page after the key list or page size shrank, e.g. 9 keys at 8 per page allow
        // only pages 0 and 1.
        this.page = Math.max(0, Math.min(this.page, (this.keys.size() - 1) / this.pageSize));

        if (this.index >= 0) for (var i = 0; i < 3; i++)
        {
            var chosen = i;
            var groups = new String[]{"geometry", "appearance", "content"};
            // Three equal tabs with 4 px gaps across the form width.
            var tabWidth = (formWidth() - 28) / 3;
            var tab = m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("group." + groups[i]), button ->
                {
                    this.group = chosen;
                    this.page = 0;
                    chooseKeys();
                    m_232761_();
                }).m_252987_(10 + i * (tabWidth + 4), 27, tabWidth, 20).m_253136_());
            // A tab is disabled when none of its keys is relevant for this element.
            tab.f_93623_ = this.allKeys.stream().anyMatch(key -> this.relevant(key) && this.category(key) == chosen);
        }

        var w = (formWidth() - 30) / 2;
        for (var i = this.page * this.pageSize; i < Math.min(this.keys.size(), (this.page + 1) * this.pageSize); i++)
        {
            var key = this.keys.get(i);
            // Two-column grid: even local indices go left and odd ones right, with each row 38 px
            // below the previous.
            var local = i - this.page * this.pageSize;
            var x = 10 + (local % 2) * (w + 10);
            var y = 40 + this.offset() + (local / 2) * 38;
            var choices = choices(key);
            if (!choices.isEmpty())
            {
                m_142416_(EditorWidgets.button(choiceLabel(key, this.values.get(key)), button -> this.options.open(UiCanvasEditorScreen.tr("field." + key), choices.stream().map(value -> choiceLabel(key, value)).toList(), Math.max(0, choices.indexOf(this.values.get(key))), choice ->
                    {
                        var selected = choices.get(choice);
                        // Changing the anchor also rewrites x and y so that the element stays in
                        // place.
                        if (key.equals("anchor")) changeAnchor(selected);
                        else this.values.put(key, selected);
                        m_232761_();
                    }, this.f_96544_)).m_252987_(x, y, w, 20).m_253136_());
            }
            else
            {
                var texture = key.equals("texture") || key.equals("hoverTexture");
                var picker = texture || key.equals("target") || COLORS.contains(key);
                var opacity = key.equals("opacity");
                // Picker fields leave 44 px for the "…" button; the opacity field leaves room for
                // its slider.
                var field = new EditBox(this.f_96547_, x, y, picker ? w - 44 : opacity ? Math.min(64, w / 3) : w, 20, UiCanvasEditorScreen.tr("field." + key));
                field.m_257544_(Tooltip.m_257550_(UiCanvasEditorScreen.tr("field." + key).m_6881_().m_130946_(" · ").m_7220_(fieldHint(key))));
                // Text content allows longer input than any other field.
                field.m_94199_(key.equals("text") ? 2048 : 512);
                field.m_94144_(this.values.get(key));
                field.m_94151_(value ->
                    {
                        this.values.put(key, value);
                        this.status = "";
                    });
                m_142416_(field);
                if (opacity)
                {
                    // Text that cannot be parsed starts the slider at full opacity; the
                    // constructor clamps the value to 0..1.
                    double initial; try { initial = Double.parseDouble(this.values.get(key)); } catch (Exception ignored) { initial = 1; }
                    var fw = Math.min(64, w / 3);
                    class OpacitySlider extends EditorSlider
                    {
                        OpacitySlider(double initialValue) { super(x + fw + 4, y, w - fw - 4, 20, Component.m_237119_(), Math.max(0.0, Math.min(1.0, initialValue))); m_5695_(); }
                        /**
                         * Moves the slider to typed text and ignores text that is not a number.
                         */
                        void sync(String input) { try { this.f_93577_ = Math.max(0.0, Math.min(1.0, Double.parseDouble(input))); m_5695_(); } catch (NumberFormatException ignored) {} }
                        @Override protected void m_5695_() { m_93666_(Component.m_237113_(Math.round(this.f_93577_ * 100) + "%")); }
                        /**
                         * Dragging writes the value back to the field with two decimals, which in
                         * turn runs the field's responder.
                         */
                        @Override protected void m_5697_() { field.m_94144_(String.format(Locale.ROOT, "%.2f", this.f_93577_)); }
                    }
                    var slider = m_142416_(new OpacitySlider(initial));
                    // Replaces the first responder so that typing also moves the slider.
                    field.m_94151_(value ->
                        {
                            this.values.put(key, value);
                            this.status = "";
                            slider.sync(value);
                        });
                    slider.m_257544_(Tooltip.m_257550_(EditorDefinitionScreen.tr("alpha_hint")));
                }
                if (picker) m_142416_(EditorWidgets.button(Component.m_237113_("…"), button ->
                    {
                        // Color keys open a color editor. Texture keys open a resource picker on
                        // textures, and target opens it on the pool.
                        if (COLORS.contains(key)) this.f_96541_.m_91152_(new EditorColorScreen(this, this.values.get(key), value -> this.values.put(key, value)));
                        else this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, texture ? ResourceReferencePickerScreen.Source.TEXTURE : ResourceReferencePickerScreen.Source.POOL, this.parent.parent().bootstrap(), id ->
                            {
                                this.values.put(key, id.toString());
                                this.status = "";
                            }));
                    }).m_252987_(x + w - 40, y, 40, 20).m_257505_(Tooltip.m_257550_(EditorDefinitionScreen.tr(COLORS.contains(key) ? "color" : "choose_resource"))).m_253136_());
            }
        }

        // Bottom row holds cancel, previous, next and apply, each about a quarter of the form
        // width less the gaps.
        var bw = (formWidth() - 40) / 4;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> m_7379_()).m_252987_(10, this.f_96544_ - 26, bw, 20).m_253136_());
        var previous = m_142416_(EditorWidgets.button(Component.m_237113_("<"), button ->
        {
            this.page--;
            m_232761_();
        }).m_252987_(16 + bw, this.f_96544_ - 26, bw, 20).m_253136_());
        previous.f_93623_ = this.page > 0;
        // Paging buttons appear only when the keys exceed one page, and each is disabled at its
        // end.
        previous.f_93624_ = this.keys.size() > this.pageSize;
        var next = m_142416_(EditorWidgets.button(Component.m_237113_(">"), button ->
        {
            this.page++;
            m_232761_();
        }).m_252987_(22 + bw * 2, this.f_96544_ - 26, bw, 20).m_253136_());
        next.f_93623_ = (this.page + 1) * this.pageSize < this.keys.size();
        next.f_93624_ = this.keys.size() > this.pageSize;
        m_142416_(EditorWidgets.button(UiCanvasEditorScreen.tr("apply_canvas"), button -> apply()).m_252987_(28 + bw * 3, this.f_96544_ - 26, bw, 20).m_253136_());
    }

    /**
     * Tooltip text giving the accepted range; the canvas size minimums differ from the element
     * minimums.
     */
    private Component fieldHint(String key)
    {
        if (COLORS.contains(key)) return UiCanvasEditorScreen.tr("color_hint");
        if (key.equals("opacity")) return Component.m_237113_("0–1 · ").m_7220_(EditorDefinitionScreen.tr("alpha_hint"));
        if (key.equals("textScale")) return Component.m_237113_("0.5–3");
        if (List.of("x", "y").contains(key)) return Component.m_237113_("−4096–4096 px");
        if (List.of("width", "height").contains(key)) return Component.m_237113_(this.index < 0 ? (key.equals("width") ? "240–4096 px" : "135–4096 px") : "4–4096 px");
        return UiCanvasEditorScreen.tr("field." + key);
    }

    /**
     * A blank value reads as the literal option. Other values map to a translation key prefixed by
     * the field, and "action." serves any other key.
     */
    private Component choiceLabel(String key, String value)
    {
        if (key.equals("locked")) return Component.m_237115_(Boolean.parseBoolean(value) ? "options.on" : "options.off");
        if (value.isBlank()) return UiCanvasEditorScreen.tr("literal");
        return UiCanvasEditorScreen.tr((key.equals("anchor") ? "anchor." : key.equals("binding") ? "binding." : key.equals("align") ? "align." : key.equals("buttonStyle") ? "buttonStyle." : "action.") + value);
    }
    /**
     * An empty list means a free-text field. Image bindings offer only none or the page
     * background; other bindings depend on draw mode.
     */
    private List<String> choices(String key) { return switch (key) {
        case "anchor" -> UiDocumentCodec.ANCHORS;
        case "locked" -> List.of("false", "true");
        case "action" -> this.parent.draw ? UiDocumentCodec.DRAW_ACTIONS : UiDocumentCodec.BOOK_ACTIONS;
        case "binding" -> this.index >= 0 && this.parent.document().elements().get(this.index).type().equals("image") ? List.of("", "page_background") : this.parent.draw ? UiDocumentCodec.DRAW_BINDINGS : List.of("", "title", "summary", "page");
        case "align" -> List.of("left", "center", "right");
        case "buttonStyle" -> List.of("vanilla", "custom");
        default -> List.of();
    }; }

    /**
     * Reads the element's absolute rectangle from the current values, then stores x and y relative
     * to the new anchor's origin. E.g. canvas width 300 and element width 100 at absolute x 150: a
     * right anchor has origin 200, giving x -50, and a center anchor has origin 100, giving x 50.
     * A parse failure leaves every value unchanged and shows the message.
     */
    private void changeAnchor(String next)
    {
        try
        {
            var current = UiDocumentCodec.read(build().toString(), this.parent.draw);
            var old = current.elements().get(this.index);
            var rect = old.bounds(current.width(), current.height());
            this.values.put("anchor", next);
            // Recompute x/y relative to the new anchor so the element stays where it is on the canvas
            var ax = next.endsWith("right") ? current.width() - rect.width() : next.endsWith("center") ? (current.width() - rect.width()) / 2 : 0;
            var ay = next.startsWith("bottom") ? current.height() - rect.height() : next.startsWith("middle") ? (current.height() - rect.height()) / 2 : 0;
            this.values.put("x", Integer.toString(rect.x() - ax));
            this.values.put("y", Integer.toString(rect.y() - ay));
        }
        catch (RuntimeException exception) { this.status = exception.getMessage(); }
    }

    /**
     * Starts from a fresh JSON copy of the parent's document, so nothing changes until apply, and
     * overwrites the edited object's keys in allKeys order. The first bad color or number throws
     * IllegalArgumentException with a message labelled by field.
     */
    private JsonObject build()
    {
        var root = UiDocumentCodec.toJson(this.parent.document());
        var element = this.index < 0 ? root : root.getAsJsonArray("elements").get(this.index).getAsJsonObject();
        for (var key : this.allKeys)
        {
            var value = this.values.get(key);
            if (!relevant(key)) continue;
            if (key.equals("locked")) element.addProperty(key, Boolean.parseBoolean(value));
            else if (STRINGS.contains(key)) element.addProperty(key, value);
            else if (COLORS.contains(key))
            {
                // The leading # is optional, but exactly eight hex digits are required. E.g.
                // "#80FF0000" parses as a long and the int cast keeps its bits, giving a negative
                // int.
                var hex = value.strip().replaceFirst("^#", "");
                if (!hex.matches("[0-9A-Fa-f]{8}")) throw new IllegalArgumentException(UiCanvasEditorScreen.tr("field." + key).getString() + ": " + UiCanvasEditorScreen.tr("color_hint").getString());
                element.addProperty(key, (int) Long.parseLong(hex, 16));
            }
            else
            {
                try
                {
                    // opacity and textScale are decimals, and the remaining keys are integers.
                    if (key.equals("opacity") || key.equals("textScale")) element.addProperty(key, Double.parseDouble(value.strip()));
                    else element.addProperty(key, Integer.parseInt(value.strip()));
                }
                catch (NumberFormatException exception) { throw new IllegalArgumentException(UiCanvasEditorScreen.tr("field." + key).getString() + ": " + EditorDefinitionScreen.tr("invalid_number").getString()); }
            }
        }
        return root;
    }

    /**
     * Round-trips the JSON through UiDocumentCodec.read so that the codec's own checks apply. Only
     * a successful read replaces the parent's document and returns to it; otherwise the error
     * stays on this screen.
     */
    private void apply()
    {
        try
        {
            var next = UiDocumentCodec.read(build().toString(), this.parent.draw);
            this.parent.replace(next); this.f_96541_.m_91152_(this.parent);
        }
        catch (RuntimeException exception) { this.status = exception.getMessage(); }
    }

    @Override public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        m_280273_(guiGraphics); super.m_88315_(guiGraphics, mouseX, mouseY, partialTick); EditorTheme.title(guiGraphics, this.f_96547_, this.f_96539_, this.f_96543_); if (this.index >= 0) EditorTheme.selectedTab(guiGraphics, 10 + this.group * ((formWidth() - 28) / 3 + 4), 27, (formWidth() - 28) / 3); var w = (formWidth() - 30) / 2;
        for (var i = this.page * this.pageSize; i < Math.min(this.keys.size(), (this.page + 1) * this.pageSize); i++)
        {
            // Labels use the same grid as the fields but sit 11 px higher.
            var local = i - this.page * this.pageSize; var x = 10 + (local % 2) * (w + 10); var y = 29 + this.offset() + (local / 2) * 38; guiGraphics.m_280614_(this.f_96547_, UiCanvasEditorScreen.tr("field." + this.keys.get(i)), x, y, 0xFF9AAFC4,
                    false);
            var key = this.keys.get(i);
            if (key.equals("texture") || key.equals("hoverTexture"))
            {
                var value = this.values.get(key);
                var id = ResourceLocation.m_135820_(value);
                // A non-blank texture value gets a "!" mark when it is not a valid resource
                // location or the lookup finds nothing.
                if (!value.isBlank() && (id == null || this.f_96541_.m_91098_().m_213713_(id).isEmpty())) guiGraphics.m_280056_(this.f_96547_, "!", x + w - 10, y, 0xFFE8C383, false);
            }
        }
        // Page count rounds up and is at least one for an empty key list.
        guiGraphics.m_280614_(this.f_96547_, UiCanvasEditorScreen.tr("property_hint", this.page + 1, Math.max(1, (this.keys.size() + this.pageSize - 1) / this.pageSize)), 10, this.f_96544_ - 53, 0xFF9AAFC4, false);
        if (!this.status.isBlank())
            guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, this.f_96543_ - 20), 10, this.f_96544_ - 40, 0xFFAA66, false);
        // The live preview is drawn only on wide screens, where formWidth leaves room beside the
        // form.
        if (this.f_96543_ >= 700)
        {
            // The map's text form is the change key, so building and parsing happen only when some
            // value differs from the last build.
            var state = this.values.toString();
            if (!state.equals(this.liveKey))
            {
                this.liveKey = state;
                try
                {
                    this.liveScene = new UiScene(UiDocumentCodec.read(build().toString(), this.parent.draw),
                            new UiPreviewContext(this.parent.draw, this.parent.parent().pages()));
                }
                catch (RuntimeException ignored)
                {
                    this.liveScene = null;
                }
            }
            var x = formWidth() + 8;
            EditorTheme.panel(guiGraphics, x, 32, this.f_96543_ - x - 8, this.f_96544_ - 74);
            guiGraphics.m_280614_(this.f_96547_, UiCanvasEditorScreen.tr("preview_mode"), x + 6, 40, 0xFFE6EEF7, false);
            if (this.liveScene != null) this.liveScene.render(guiGraphics, mouseX, mouseY,
                    UiDocument.Viewport.fit(this.liveScene.document(), x + 4, 60.0, this.f_96543_ - x - 16, this.f_96544_ - 110));
        }
        // The popup is drawn last so that it appears over the form and the preview.
        this.options.render(guiGraphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    /**
     * An open popup consumes input first, and typed characters are dropped entirely while it is
     * open.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) { return this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_) || super.m_6375_(mouseX, mouseY, button); }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) { return this.options.mouseScrolled(delta, this.f_96544_) || super.m_6050_(mouseX, mouseY, delta); }
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return this.options.keyPressed(keyCode, this.f_96544_) || super.m_7933_(keyCode, scanCode, modifiers); }
    @Override public boolean m_5534_(char codePoint, int modifiers) { return this.options.isOpen() || super.m_5534_(codePoint, modifiers); }
    /**
     * Returns straight to the parent when nothing changed; otherwise it asks, offering to discard
     * the edits or apply them.
     */
    @Override public void m_7379_()
    {
        if (this.values.equals(this.initialValues)) this.f_96541_.m_91152_(this.parent);
        else this.f_96541_.m_91152_(new EditorLeaveScreen(this, () -> this.f_96541_.m_91152_(this.parent), this::apply));
    }
}
