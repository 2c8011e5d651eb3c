/*
 * Lets the user edit a talent's offer settings (enabled flag, numeric weight and a comma-separated
 * list of pool ids), starting from the parent TalentEditScreen's offer draft. Text edits and pool
 * picks go into string mirrors that seed the fields, and a reference summary of the pools text is
 * redrawn every frame. Apply parses weight and then pools, and only when both pass does it call
 * parent.updateOffer and switch to returnScreen. Cancel and the close override return without
 * saving.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentOfferScreen extends EditorScreen {
    private final TalentEditScreen parent;
    private final Screen returnScreen;
    private boolean enabled;
    private Button enabledButton;
    private EditBox weightField;
    private EditBox poolsField;
    private String weightValue;
    private String poolsValue;
    private String status = "";

    public TalentOfferScreen(TalentEditScreen parent) {
        this(parent, parent);
    }

    /**
     * Opens the form for the parent's offer settings; closing it switches to the given return screen.
     */
    TalentOfferScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.offer.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        TalentDraft.OfferDraft offer = parent.offer();
        this.enabled = offer.enabled();
        // Double.toString shows whole weights with a fraction, so 1 appears as "1.0", which apply
        // parses back to the same value.
        this.weightValue = Double.toString(offer.weight());
        this.poolsValue = String.join(", ", offer.pools().stream().map(ResourceLocation::toString).toList());
    }

    /**
     * Centres a form at most 460 wide; the bottom row splits it into halves with a 6-pixel gap, so
     * at 460 cancel sits at x with width 227 and apply at x + 233 with width 227.
     */
    @Override
    protected void m_7856_() {
        int formWidth = Math.min(460, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        this.enabledButton = m_142416_(EditorWidgets.button(enabledLabel(), button -> {
            enabled = !enabled;
            // The lambda updates the label through the enabledButton field rather than its
            // argument; that field is assigned before any click can run.
            enabledButton.m_93666_(enabledLabel());
        }).m_252987_(x, 55, formWidth, 20).m_253136_());
        weightField = new EditBox(f_96547_, x, 98, formWidth, 20, Component.m_237115_("screen.talent_editor.offer.weight"));
        weightField.m_94199_(48); weightField.m_94144_(weightValue); weightField.m_94151_(value -> { weightValue = value; status = ""; }); m_142416_(weightField);
        // The pool chooser width is formWidth / 5 clamped to 62..84; at 460 that is 92, capped to
        // 84, leaving the pools field 460 - 84 - 6 = 370.
        int chooseWidth = Math.min(84, Math.max(62, formWidth / 5));
        poolsField = new EditBox(f_96547_, x, 141, formWidth - chooseWidth - 6, 20, Component.m_237115_("screen.talent_editor.offer.pools")); poolsField.m_94199_(2048); poolsField.m_94144_(poolsValue); poolsField.m_94151_(value -> { poolsValue = value; status = ""; }); m_142416_(poolsField);
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"), button -> openPoolPicker())
                .m_252987_(x + formWidth - chooseWidth, 141, chooseWidth, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.offer.apply"), EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(x + (formWidth + 6) / 2, f_96544_ - 28, (formWidth - 6) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(x, f_96544_ - 28, (formWidth - 6) / 2, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int formWidth = Math.min(460, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 8, 31, formWidth + 16, 176);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.offer.enabled"), x, 44, -6639676, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.offer.weight"), x, 87, -6639676, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.offer.pools"), x, 130, -6639676, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.offer.pool_hint"), x, 169, -6639676, false);
        // Recomputes the pool reference summary from the current mirror text on every frame, so
        // its label and colour follow typing and picks at once.
        ReferenceDiagnostics.Summary references = ReferenceDiagnostics.summarize(this.parent.bootstrap(), ResourceReferencePickerScreen.Source.POOL, this.poolsValue, false);
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(ReferenceDiagnostics.label(references).getString(), formWidth), x, 181,
                ReferenceDiagnostics.color(references), false);
        if (!status.isBlank()) graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth), x, 193, -1008741, false);
    }

    /**
     * Weight must parse as a finite number in 0..1e9; NaN, infinities, negatives and larger values
     * all share the invalid-weight path through the catch.
     */
    private void apply() {
        double weight;
        try { weight = Double.parseDouble(weightField.m_94155_().strip()); if (!Double.isFinite(weight) || weight < 0 || weight > 1_000_000_000.0D) throw new NumberFormatException(); }
        catch (NumberFormatException ignored) { status = Component.m_237115_("screen.talent_editor.offer.invalid_weight").getString(); return; }
        // Unlike category parsing in TalentMetadataScreen, blank entries are skipped and
        // duplicates are collapsed rather than rejected; the linked set keeps first-seen order, so
        // "b:y, a:x, b:y," yields [b:y, a:x].
        LinkedHashSet<ResourceLocation> pools = new LinkedHashSet<>();
        for (String raw : poolsField.m_94155_().split(",")) {
            if (raw.isBlank()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(raw.strip());
            if (id == null) { status = Component.m_237110_("screen.talent_editor.offer.invalid_pool", raw.strip()).getString(); return; }
            pools.add(id);
        }
        parent.updateOffer(enabled, weight, new ArrayList<>(pools));
        // Reached only when every entry parsed, after the parent has already been updated.
        if (f_96541_ != null) f_96541_.m_91152_(returnScreen);
    }

    /**
     * Switches back without calling updateOffer, discarding edits; the cancel button uses this
     * path as well.
     */
    @Override public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(returnScreen); }

    private net.minecraft.network.chat.Component enabledLabel() {
        return Component.m_237115_(this.enabled
                ? "screen.talent_editor.offer.enabled_yes"
                : "screen.talent_editor.offer.enabled_no");
    }

    private void openPoolPicker() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.POOL, this.parent.bootstrap(), this::choosePool));
    }

    /**
     * Reuses the metadata screen's duplicate-skipping append, so picking a pool already in the
     * text leaves it unchanged.
     */
    private void choosePool(ResourceLocation id) {
        this.poolsValue = TalentMetadataScreen.appendUniqueId(this.poolsValue, id);
    }
}
