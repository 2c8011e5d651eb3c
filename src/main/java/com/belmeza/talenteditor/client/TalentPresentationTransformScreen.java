/*
 * Form for one presentation transform action at a given location, with fields for start tick,
 * duration, alpha and scale ranges, an x/y/z offset, and a toggle between two position modes. The
 * constructor loads the existing action JSON for actionIndex, or an empty object for -1, and each
 * field is prefilled from it or from a default. Done serializes the fields with range checks and
 * writes the result into the owner's draft. Preview writes the same result into a copy, so the
 * owner's draft only changes on Done. Parse or range errors become the status line and keep the
 * screen open, and typing in any field clears it.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.PresentationTransformAction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TalentPresentationTransformScreen extends EditorScreen {
    private final Screen parent;
    private final TalentEditScreen owner;
    private final TalentDraft.AdvancedActionLocation location;
    /**
     * -1 means a new action; the value is passed unchanged to putAdvancedAction.
     */
    private final int actionIndex;
    /**
     * Source for field values when fields are built; preview replaces it with the serialized form,
     * so fields rebuilt afterwards show what was typed.
     */
    private JsonObject draft;
    private EditBox atTick;
    private EditBox duration;
    private EditBox alphaFrom;
    private EditBox alphaTo;
    private EditBox scaleFrom;
    private EditBox scaleTo;
    private EditBox x;
    private EditBox y;
    private EditBox z;
    private String positionMode;
    private Button positionModeButton;
    private String status = "";

    TalentPresentationTransformScreen(
            Screen parent,
            TalentEditScreen owner,
            TalentDraft.AdvancedActionLocation location,
            int actionIndex
    ) {
        super(Component.m_237115_("screen.talent_editor.presentation.transform.title"));
        this.parent = parent;
        this.owner = owner;
        this.location = location;
        this.actionIndex = actionIndex;
        this.draft = actionIndex < 0 ? new JsonObject() : owner.draft().advancedAction(location, -1, actionIndex);
        // Any value other than "hold", including a missing or non-string one, becomes "return".
        this.positionMode = value("positionMode", "return");
        if (!this.positionMode.equals("hold")) {
            this.positionMode = "return";
        }
    }

    @Override
    protected void m_7856_() {
        var w = Math.min(600, this.f_96543_ - 32);
        var left = (this.f_96543_ - w) / 2;
        var half = (w - 8) / 2;
        var third = (w - 8 * 2) / 3;
        // Windows shorter than 310 use a compact layout with rows starting at 44 and 34 apart
        // instead of 60 and 40; render repeats these numbers to place the labels.
        var compact = this.f_96544_ < 310;
        var first = compact ? 44 : 60;
        var step = compact ? 34 : 40;
        this.atTick = this.field(left, first, half, this.value("atTick", "0"));
        this.duration = this.field(left + half + 8, first, half, this.value("durationTicks", "40"));
        this.alphaFrom = this.field(left, first + step, half, this.value("alphaFrom", "1"));
        this.alphaTo = this.field(left + half + 8, first + step, half, this.value("alphaTo", "1"));
        this.scaleFrom = this.field(left, first + step * 2, half, this.value("scaleFrom", "1"));
        this.scaleTo = this.field(left + half + 8, first + step * 2, half, this.value("scaleTo", "1"));
        this.x = this.field(left, first + step * 3, third, this.value("offsetX", "0"));
        this.y = this.field(left + third + 8, first + step * 3, third, this.value("offsetY", "0"));
        // The z field takes the remainder: with w=600, x and y are 194 wide and z is 196.
        this.z = this.field(left + (third + 8) * 2, first + step * 3, w - (third + 8) * 2, this.value("offsetZ", "0"));
        // The toggle only flips between the two modes and then refreshes its text.
        this.positionModeButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), b -> {
            this.positionMode = this.positionMode.equals("return") ? "hold" : "return";
            this.updatePositionMode();
        }).m_252987_(left, first + step * 3 + 27, w, 20).m_253136_());
        // The button was created with an empty label, so its text is set here.
        this.updatePositionMode();
        var bottom = this.f_96544_ - 28;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), b -> this.close())
                .m_252987_(left, bottom, 90, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.presentation.preview_full"),
                b -> this.preview()
        ).m_252987_(left + 98, bottom, half - 98, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), b -> this.save())
                .m_252987_(left + half + 8, bottom, half, 20).m_253136_());
    }

    private void updatePositionMode() {
        if (this.positionModeButton != null) {
            this.positionModeButton.m_93666_(Component.m_237115_(
                    "screen.talent_editor.presentation.transform.position_mode." + this.positionMode
            ));
        }
    }

    private EditBox field(int x, int y, int w, String initial) {
        var field = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237119_());
        field.m_94199_(20);
        field.m_94144_(initial);
        // Any edit clears the last error message.
        field.m_94151_(value -> this.status = "");
        this.m_142416_(field);
        return field;
    }

    /**
     * Writes the same keys that value() reads; the first invalid field throws and nothing is
     * returned. Ranges: atTick 0..2400, durationTicks 2..200, alpha 0..1, scale 0.1..4, offsets
     * -3..3.
     */
    private JsonObject serialize() {
        var result = new JsonObject();
        result.addProperty("type", PresentationTransformAction.TYPE.toString());
        result.addProperty("atTick", integer(this.atTick, 0, 2400));
        result.addProperty("durationTicks", integer(this.duration, 2, 200));
        result.addProperty("alphaFrom", decimal(this.alphaFrom, 0.0, 1.0));
        result.addProperty("alphaTo", decimal(this.alphaTo, 0.0, 1.0));
        result.addProperty("scaleFrom", decimal(this.scaleFrom, 0.1, 4.0));
        result.addProperty("scaleTo", decimal(this.scaleTo, 0.1, 4.0));
        result.addProperty("offsetX", decimal(this.x, -3.0, 3.0));
        result.addProperty("offsetY", decimal(this.y, -3.0, 3.0));
        result.addProperty("offsetZ", decimal(this.z, -3.0, 3.0));
        result.addProperty("positionMode", this.positionMode);
        return result;
    }

    private static int integer(EditBox field, int minimum, int maximum) {
        // Surrounding whitespace is ignored; text that is not an integer throws
        // NumberFormatException, whose message callers show as status.
        var value = Integer.parseInt(field.m_94155_().strip());
        if (value < minimum || value > maximum) throw new IllegalArgumentException(minimum + ".." + maximum);
        return value;
    }

    private static double decimal(EditBox field, double minimum, double maximum) {
        var value = Double.parseDouble(field.m_94155_().strip());
        // "NaN" and "Infinity" parse as doubles, so isFinite rejects them here.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            // The message is the range itself, for example "0.1..4.0" for a scale out of bounds.
            throw new IllegalArgumentException(minimum + ".." + maximum);
        }
        return value;
    }

    private void save() {
        try {
            // serialize runs before the write, so an invalid form leaves the draft unchanged and
            // the screen stays open.
            this.owner.draft().putAdvancedAction(this.location, -1, this.actionIndex, this.serialize());
            ClientEditorState.clearValidation();
            this.close();
        } catch (RuntimeException exception) {
            this.status = exception.getMessage();
        }
    }

    private void preview() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.f_91074_ == null) return;
        try {
            // Keeps the previewed values as the field source for the next rebuild.
            this.draft = this.serialize();
            // The preview gets a modified copy; the phase comes from the location, ON_ACQUIRE
            // giving ACQUIRE and any other location SYNTHESIZE.
            var candidate = this.owner.draft().copy();
            candidate.putAdvancedAction(this.location, -1, this.actionIndex, this.draft);
            this.f_96541_.m_91152_(new TalentCinematicPreviewScreen(
                    this,
                    candidate,
                    this.location == TalentDraft.AdvancedActionLocation.ON_ACQUIRE
                            ? TalentDraft.PresentationPhase.ACQUIRE
                            : TalentDraft.PresentationPhase.SYNTHESIZE
            ));
        } catch (RuntimeException exception) {
            this.status = exception.getMessage();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        var w = Math.min(600, this.f_96543_ - 32);
        var left = (this.f_96543_ - w) / 2;
        var half = (w - 8) / 2;
        var third = (w - 8 * 2) / 3;
        var compact = this.f_96544_ < 310;
        var first = compact ? 44 : 60;
        var step = compact ? 34 : 40;
        // Panel height is capped at 205 in compact layout and 235 otherwise, and never exceeds the
        // window height minus 58.
        EditorTheme.panel(graphics, left - 7, 25, w + 14, Math.min(this.f_96544_ - 58, compact ? 205 : 235));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        this.label(graphics, "at", left, first - 12);
        this.label(graphics, "duration", left + half + 8, first - 12);
        this.label(graphics, "alpha_from", left, first + step - 12);
        this.label(graphics, "alpha_to", left + half + 8, first + step - 12);
        this.label(graphics, "scale_from", left, first + step * 2 - 12);
        this.label(graphics, "scale_to", left + half + 8, first + step * 2 - 12);
        this.label(graphics, "x", left, first + step * 3 - 12);
        this.label(graphics, "y", left + third + 8, first + step * 3 - 12);
        this.label(graphics, "z", left + (third + 8) * 2, first + step * 3 - 12);
        // The hint sits 51 below the offset row, under the toggle.
        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.presentation.transform.hint"
        ), left, first + step * 3 + 51, 0xFF9AAFC4, false);
        if (!this.status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), left, this.f_96544_ - 42, 0xFFF09B9B, false);
        }
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.presentation.transform." + key
        ), x, y, 0xFF9AAFC4, false);
    }

    /**
     * Falls back when the key is missing or its value cannot be read as a string, such as an
     * object or array.
     */
    private String value(String key, String fallback) {
        try {
            return this.draft.has(key) ? this.draft.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Nothing is reverted here; the owner's draft is only written by save, which does so before
     * closing.
     */
    private void close() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7379_() {
        this.close();
    }
}
