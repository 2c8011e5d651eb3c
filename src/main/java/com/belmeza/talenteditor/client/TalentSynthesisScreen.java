/*
 * Edits the synthesis settings of a talent draft: an enabled toggle plus three comma-separated
 * text lists of talents, counter costs and item costs. The constructor copies the parent's draft
 * into strings. The text fields and picker callbacks update those strings. apply parses them back
 * into typed collections and hands them to parent.updateSynthesis. The status string holds the
 * first parse error; while it is set it replaces the reference summary, and typing in any field
 * clears it. Cancel and Apply both go to returnScreen, but only Apply changes the draft.
 */
package com.belmeza.talenteditor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentSynthesisScreen extends EditorScreen {
    /**
     * Supplies the draft and bootstrap data for pickers and diagnostics, and receives the applied
     * result.
     */
    private final TalentEditScreen parent;
    /**
     * Screen shown after Apply or cancel; the public constructor sets it to parent itself.
     */
    private final Screen returnScreen;
    private boolean enabled;
    private Button enabledButton;
    private EditBox talentsField;
    private EditBox countersField;
    private EditBox itemsField;
    /**
     * Each list's text is kept outside the widgets, so picker callbacks can append to it and the
     * next field built from it shows the result.
     */
    private String talentsValue;
    private String countersValue;
    private String itemsValue;
    /**
     * First parse error from apply; empty means no error.
     */
    private String status = "";

    public TalentSynthesisScreen(TalentEditScreen parent) {
        this(parent, parent);
    }

    TalentSynthesisScreen(TalentEditScreen parent, Screen returnScreen) {
        super(Component.m_237115_("screen.talent_editor.synthesis.title"));
        this.parent = parent;
        this.returnScreen = returnScreen;
        TalentDraft.SynthesisDraft synthesis = parent.synthesis();
        this.enabled = synthesis.enabled();
        // Talents are shown as plain ids and the cost maps as id=count pairs, the same form
        // parseCosts reads back.
        this.talentsValue = String.join(", ", synthesis.consumeTalents().stream().map(ResourceLocation::toString).toList());
        this.countersValue = formatCosts(synthesis.consumeCounters());
        this.itemsValue = formatCosts(synthesis.consumeItems());
    }

    @Override
    protected void m_7856_() {
        // The form is at most 540 wide, keeps 16 pixels of margin per side and is centered; the
        // render method repeats this arithmetic so the panels line up with the widgets.
        int formWidth = Math.min(540, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        this.enabledButton = this.m_142416_(EditorWidgets.button(this.enabledLabel(), button -> {
            this.enabled = !this.enabled;
            this.enabledButton.m_93666_(this.enabledLabel());
        }).m_252987_(x, 42, formWidth, 20).m_253136_());
        // Choose buttons take a fifth of the form, clamped to 62..84. At formWidth 540 this is 84
        // and leaves a 450-wide field; at 268 it is 62 with a 200-wide field.
        int chooseWidth = Math.min(84, Math.max(62, formWidth / 5));
        int fieldWidth = formWidth - chooseWidth - 6;
        this.talentsField = field(x, 83, fieldWidth, "screen.talent_editor.synthesis.talents", talentsValue, value -> talentsValue = value);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.TALENT, this::chooseTalent))
                .m_252987_(x + fieldWidth + 6, 83, chooseWidth, 20)
                .m_253136_());

        this.countersField = field(x, 124, fieldWidth, "screen.talent_editor.synthesis.counters", countersValue, value -> countersValue = value);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.COUNTER, this::chooseCounter))
                .m_252987_(x + fieldWidth + 6, 124, chooseWidth, 20)
                .m_253136_());

        this.itemsField = field(x, 165, fieldWidth, "screen.talent_editor.synthesis.items", itemsValue, value -> itemsValue = value);
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.reference_picker.choose"),
                button -> openPicker(ResourceReferencePickerScreen.Source.ITEM, this::chooseItem))
                .m_252987_(x + fieldWidth + 6, 165, chooseWidth, 20)
                .m_253136_());

        // Cancel takes the left half and Apply the rest after a 6-pixel gap; at formWidth 540,
        // half is 267 and Apply is also 267 wide.
        int half = (formWidth - 6) / 2;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.synthesis.apply"), EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(x + half + 6, this.f_96544_ - 28, formWidth - half - 6, 20)
                .m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(x, this.f_96544_ - 28, half, 20)
                .m_253136_());
    }

    /**
     * Builds a field capped at 4096 characters and filled with the stored string; each edit writes
     * back through responder and clears status, so the diagnostics summary returns.
     */
    private EditBox field(int x, int y, int width, String key, String value, Consumer<String> responder) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237115_(key));
        field.m_94199_(4096);
        field.m_94144_(value);
        field.m_94151_(next -> {
            responder.accept(next);
            status = "";
        });
        this.m_142416_(field);
        return field;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int formWidth = Math.min(540, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 8, 31, formWidth + 16, 178);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, "screen.talent_editor.synthesis.talents", x, 72);
        label(graphics, "screen.talent_editor.synthesis.counters", x, 113);
        label(graphics, "screen.talent_editor.synthesis.items", x, 154);
        // The reference summary of all three lists is drawn only while there is no error; talents
        // are summarized with false and the cost lists with true, the same flags appendUnique gets
        // for them.
        if (status.isBlank()) {
            ReferenceDiagnostics.Summary references = ReferenceDiagnostics.summarize(
                            parent.bootstrap(), ResourceReferencePickerScreen.Source.TALENT, talentsValue, false)
                    .plus(ReferenceDiagnostics.summarize(
                            parent.bootstrap(), ResourceReferencePickerScreen.Source.COUNTER, countersValue, true))
                    .plus(ReferenceDiagnostics.summarize(
                            parent.bootstrap(), ResourceReferencePickerScreen.Source.ITEM, itemsValue, true));
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(ReferenceDiagnostics.label(references).getString(), formWidth),
                    x, 193, ReferenceDiagnostics.color(references), false);
        } else {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, formWidth), x, this.f_96544_ - 47, 0xFFF09B9B, false);
        }
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
    }

    /**
     * Validation runs talents, then counters, then items, and stops at the first error, so the
     * parent draft is updated only when all three lists parse.
     */
    private void apply() {
        LinkedHashSet<ResourceLocation> talents = new LinkedHashSet<>();
        // Blank pieces are skipped, so stray or trailing commas are accepted; an id that does not
        // parse or appears twice is rejected.
        for (String raw : talentsField.m_94155_().split(",")) {
            if (raw.isBlank()) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(raw.strip());
            if (id == null || !talents.add(id)) {
                status = Component.m_237110_("screen.talent_editor.synthesis.invalid_talent", raw.strip()).getString();
                return;
            }
        }
        // Counter costs may go up to 10^12 and stay long.
        Map<ResourceLocation, Long> counters = parseCosts(countersField.m_94155_(), 1_000_000_000_000L,
                "screen.talent_editor.synthesis.invalid_counter");
        if (counters == null) {
            return;
        }
        // Item counts are capped at 1,000,000, so the intValue conversion below cannot overflow.
        Map<ResourceLocation, Long> rawItems = parseCosts(itemsField.m_94155_(), 1_000_000L,
                "screen.talent_editor.synthesis.invalid_item");
        if (rawItems == null) {
            return;
        }
        LinkedHashMap<ResourceLocation, Integer> items = new LinkedHashMap<>();
        rawItems.forEach((id, count) -> items.put(id, count.intValue()));
        // The set keeps insertion order, so the list passes talents in the order typed, without
        // duplicates.
        parent.updateSynthesis(enabled, new ArrayList<>(talents), counters, items);
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    // Parses comma-separated "id=count" entries; on the first invalid entry sets the status and returns null.
    private Map<ResourceLocation, Long> parseCosts(String value, long maximum, String errorKey) {
        LinkedHashMap<ResourceLocation, Long> result = new LinkedHashMap<>();
        for (String raw : value.split(",")) {
            if (raw.isBlank()) {
                continue;
            }
            // The -1 limit keeps a trailing empty part. "a:b=" splits into two parts, the empty
            // count fails to parse, and count 0 rejects it; "a:b=1=2" has three parts and gets a
            // null id.
            String[] parts = raw.strip().split("=", -1);
            ResourceLocation id = parts.length == 2 ? ResourceLocation.m_135820_(parts[0].strip()) : null;
            long count;
            try {
                count = parts.length == 2 ? Long.parseLong(parts[1].strip()) : 0L;
            } catch (NumberFormatException ignored) {
                count = 0L;
            }
            // A repeated id is caught by putIfAbsent: for "x:y=3, x:y=5" the second entry finds 3
            // already stored, and the error names "x:y=5".
            if (id == null || count < 1L || count > maximum || result.putIfAbsent(id, count) != null) {
                status = Component.m_237110_(errorKey, raw.strip()).getString();
                return null;
            }
        }
        // Empty input yields an empty map, so null is returned only on an error.
        return Collections.unmodifiableMap(result);
    }

    private Component enabledLabel() {
        return Component.m_237115_(enabled ? "screen.talent_editor.synthesis.enabled_yes" : "screen.talent_editor.synthesis.enabled_no");
    }

    /**
     * The picker gets this screen and a callback that appends the chosen id to the stored string
     * rather than to the widget.
     */
    private void openPicker(ResourceReferencePickerScreen.Source source,
                            Consumer<ResourceLocation> selection) {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, parent.bootstrap(), selection));
        }
    }

    private void chooseTalent(ResourceLocation id) {
        talentsValue = appendUnique(talentsValue, id, false);
    }

    private void chooseCounter(ResourceLocation id) {
        countersValue = appendUnique(countersValue, id, true);
    }

    private void chooseItem(ResourceLocation id) {
        itemsValue = appendUnique(itemsValue, id, true);
    }

    /**
     * Compares each entry's key, the text before '=', with the id as text, so an id already
     * present leaves the list unchanged whatever its count. For example "a:b=2" plus a:c with cost
     * gives "a:b=2, a:c=1", while adding a:b again returns "a:b=2".
     */
    static String appendUnique(String value, ResourceLocation id, boolean withCost) {
        for (String raw : value.split(",")) {
            String entry = raw.strip();
            int equals = entry.indexOf('=');
            String key = equals < 0 ? entry : entry.substring(0, equals).strip();
            if (key.equals(id.toString())) {
                return value;
            }
        }
        String addition = id + (withCost ? "=1" : "");
        // A blank list takes the addition alone, without a leading comma.
        return value.isBlank() ? addition : value.strip() + ", " + addition;
    }

    /**
     * Writes each entry as id=value joined by ", "; an empty map gives an empty string.
     */
    private static String formatCosts(Map<ResourceLocation, ? extends Number> costs) {
        return String.join(", ", costs.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList());
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }
}
