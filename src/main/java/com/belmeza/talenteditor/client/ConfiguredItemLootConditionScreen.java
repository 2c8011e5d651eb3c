/*
 * Edits the condition part of one loot-rule draft: dimensions, an entity target cycled through two
 * fixed values, entity types, entity tags and a chance-per-luck factor. The fields are filled from
 * the rule only on the first build and are reused on later builds, so typed text survives. The
 * picker buttons open ResourceReferencePickerScreen with a callback that appends the chosen id to
 * the matching field. apply parses and checks every field, derives a new rule through
 * withConditions and hands it to the parent's replaceSelectedConditions, leaving only if the
 * parent accepts it. While drawing, the screen previews the resulting chance at luck 0, 1 and 10.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Editor for the conditions of the selected loot rule of the parent screen. */
public final class ConfiguredItemLootConditionScreen extends EditorScreen {
    /**
     * The order sets the cycle of the target button, and targetIndex indexes into it.
     */
    private static final List<String> TARGETS = List.of("this_entity", "killer_entity");

    private final ConfiguredItemLootScreen parent;
    private final EditorBootstrap bootstrap;
    /**
     * Never changed here; apply derives a new draft from it, so cancelling leaves the rule as it
     * was.
     */
    private final ConfiguredItemDraft.LootRuleDraft original;
    private int targetIndex;
    private EditBox dimensionsField;
    private EditBox entityTypesField;
    private EditBox entityTagsField;
    private EditBox chancePerLuckField;
    private Button targetButton;
    private String status = "";

    ConfiguredItemLootConditionScreen(
            ConfiguredItemLootScreen parent,
            EditorBootstrap bootstrap,
            ConfiguredItemDraft.LootRuleDraft rule) {
        super(Component.m_237115_(
                "screen.talent_editor.configured_item.loot.conditions.title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        this.original = rule;
        // A target not in TARGETS gives indexOf -1, which falls back to the first entry.
        this.targetIndex = Math.max(0, TARGETS.indexOf(rule.entityTarget()));
    }

    @Override
    protected void m_7856_() {
        // The form is at most 680 wide with a 16-pixel margin each side and is centred: f_96543_
        // 400 gives width 368 at x 16.
        int formWidth = Math.min(680, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;
        // A null field means the first build; only then are the fields filled from the original
        // rule.
        boolean firstInit = dimensionsField == null;
        dimensionsField = place(dimensionsField, x, 38, formWidth, 2048);
        targetButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            // Wraps around, so the index alternates 0, 1, 0.
            targetIndex = (targetIndex + 1) % TARGETS.size();
            updateTargetButton();
        }).m_252987_(x, 68, formWidth, 20).m_253136_());
        // Narrowed by 92 to leave room for the 86-pixel picker button plus a 6-pixel gap.
        entityTypesField = place(entityTypesField, x, 98, formWidth - 92, 4096);
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.configured_item.loot.conditions.choose_type"),
                        button -> choose(ResourceReferencePickerScreen.Source.ENTITY_TYPE, entityTypesField))
                .m_252987_(x + formWidth - 86, 98, 86, 20).m_253136_());
        entityTagsField = place(entityTagsField, x, 128, formWidth - 92, 4096);
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.configured_item.loot.conditions.choose_tag"),
                        button -> choose(ResourceReferencePickerScreen.Source.ENTITY_TYPE_TAG, entityTagsField))
                .m_252987_(x + formWidth - 86, 128, 86, 20).m_253136_());
        chancePerLuckField = place(chancePerLuckField, x, 158, formWidth, 32);
        int gap = 6;
        // Cancel and apply split the width around the gap: formWidth 680 gives half 337, cancel
        // 337 wide at x and apply 337 wide at x+343.
        int half = (formWidth - gap) / 2;
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("screen.talent_editor.configured_item.loot.conditions.apply"),
                        button -> apply())
                .m_252987_(x + half + gap, f_96544_ - 28, formWidth - half - gap, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"),
                        button -> returnParent())
                .m_252987_(x, f_96544_ - 28, half, 20).m_253136_());

        if (firstInit) {
            dimensionsField.m_94144_(join(original.dimensions()));
            entityTypesField.m_94144_(join(original.entityTypes()));
            entityTagsField.m_94144_(join(original.entityTags()));
            chancePerLuckField.m_94144_(formatDecimal(original.chancePerLuck()));
        }
        updateTargetButton();
    }

    private EditBox place(EditBox existing, int x, int y, int width, int maxLength) {
        // The first call creates the field; later calls move and resize the existing one and
        // register it again, keeping its text.
        if (existing == null) return field(x, y, width, maxLength);
        existing.m_252865_(x);
        existing.m_253211_(y);
        existing.m_93674_(width);
        return m_142416_(existing);
    }

    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        // Any edit clears the error, so the help text returns in the footer.
        field.m_94151_(ignored -> status = "");
        return m_142416_(field);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(680, f_96543_ - 32);
        int x = (f_96543_ - formWidth) / 2;
        EditorTheme.panel(graphics, x - 8, 27, formWidth + 16, 187);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        label(graphics, "dimensions", x, 27);
        label(graphics, "entity_target", x, 57);
        label(graphics, "entity_types", x, 87);
        label(graphics, "entity_tags", x, 117);
        label(graphics, "chance_per_luck", x, 147);
        // The preview appears only when the factor parses to a finite number; invalid text hides
        // it without an error.
        Double factor = parseDecimal(chancePerLuckField == null ? "" : chancePerLuckField.m_94155_());
        if (factor != null && Double.isFinite(factor)) {
            // With base 0.1 and factor 0.05 the preview reads 10.00%, 15.00% and 60.00% for luck
            // 0, 1 and 10.
            graphics.m_280614_(f_96547_, Component.m_237110_(
                    "screen.talent_editor.configured_item.loot.conditions.preview",
                    percent(effectiveChance(original.chance(), factor, 0.0)),
                    percent(effectiveChance(original.chance(), factor, 1.0)),
                    percent(effectiveChance(original.chance(), factor, 10.0))), x, 183, 0x80D8FF, false);
        }
        // The help text is shown while there is no status; otherwise the status is shown in a
        // different colour.
        String footer = status.isBlank()
                ? Component.m_237115_(
                        "screen.talent_editor.configured_item.loot.conditions.help").getString()
                : status;
        // Drawn at y 196 at most, and moved higher on short screens so it stays above the buttons
        // at f_96544_-28.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(footer, formWidth),
                x, Math.min(196, f_96544_ - 47),
                status.isBlank() ? 0x808080 : 0xFF7777, false);
    }

    private void label(GuiGraphics graphics, String suffix, int x, int y) {
        graphics.m_280614_(f_96547_,
                Component.m_237115_("screen.talent_editor.configured_item.loot.conditions." + suffix),
                x, y, -6639676, false);
    }

    private void updateTargetButton() {
        // Skipped when no button exists yet.
        if (targetButton != null) {
            targetButton.m_93666_(Component.m_237115_(
                    "screen.talent_editor.configured_item.loot.conditions.target."
                            + TARGETS.get(targetIndex)));
        }
    }

    private void choose(ResourceReferencePickerScreen.Source source, EditBox destination) {
        if (f_96541_ == null) return;
        // The picker receives this screen and a callback that writes into the given field.
        f_96541_.m_91152_(new ResourceReferencePickerScreen(
                this, source, bootstrap, appendTo(destination)));
    }

    private Consumer<ResourceLocation> appendTo(EditBox field) {
        // The field is parsed again when the pick arrives; if its text is invalid or already holds
        // the id, it is left unchanged, otherwise the id is appended.
        return id -> {
            List<ResourceLocation> current = parseIds(field.m_94155_());
            if (current == null || current.contains(id)) return;
            ArrayList<ResourceLocation> updated = new ArrayList<>(current);
            updated.add(id);
            field.m_94144_(join(updated));
        };
    }

    private void apply() {
        List<ResourceLocation> dimensions = parseIds(dimensionsField.m_94155_());
        List<ResourceLocation> entityTypes = parseIds(entityTypesField.m_94155_());
        List<ResourceLocation> entityTags = parseIds(entityTagsField.m_94155_());
        // Any invalid id list blocks the whole apply and only sets the error status.
        if (dimensions == null || entityTypes == null || entityTags == null) {
            status = Component.m_237115_(
                    "screen.talent_editor.configured_item.loot.conditions.invalid_ids").getString();
            return;
        }
        Double chancePerLuck = parseDecimal(chancePerLuckField.m_94155_());
        // The factor must be finite and within -1..1, so 1.5 or "NaN" is rejected.
        if (chancePerLuck == null || !Double.isFinite(chancePerLuck)
                || chancePerLuck < -1.0 || chancePerLuck > 1.0) {
            status = Component.m_237115_(
                    "screen.talent_editor.configured_item.loot.conditions.invalid_luck").getString();
            return;
        }
        ConfiguredItemDraft.LootRuleDraft updated = original.withConditions(
                chancePerLuck, dimensions, TARGETS.get(targetIndex), entityTypes, entityTags);
        // If the parent refuses the update, this screen stays open with the input intact.
        if (parent.replaceSelectedConditions(updated)) returnParent();
    }

    private static List<ResourceLocation> parseIds(String value) {
        // Blank text is an empty list, not an error.
        if (value == null || value.isBlank()) return List.of();
        ArrayList<ResourceLocation> result = new ArrayList<>();
        HashSet<ResourceLocation> seen = new HashSet<>();
        for (String part : value.split(",")) {
            // Parts are trimmed and lowercased, and empty parts are skipped, so "a:b, ,c:d,"
            // parses as two ids.
            String raw = part.strip().toLowerCase(Locale.ROOT);
            if (raw.isBlank()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            // One bad part rejects the whole list: an unparsable part, a part without an explicit
            // namespace or a repeated id. For example "minecraft:zombie, zombie" gives null
            // because the second part has no colon.
            if (id == null || !raw.contains(":") || !seen.add(id)) return null;
            result.add(id);
        }
        return List.copyOf(result);
    }

    private static String join(List<ResourceLocation> values) {
        // Joins with ", ", which parseIds splits again; an empty list gives "".
        return values.stream()
                .map(ResourceLocation::toString)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    private static Double parseDecimal(String value) {
        // Any runtime exception, including one from null text, yields null; "NaN" and "Infinity"
        // parse without error, so callers check isFinite.
        try {
            return Double.parseDouble(value.strip());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Adds luck times factor to the base and clamps the result to 0..1; non-finite luck counts as
     * 0. Base 0.5, factor -0.1 and luck 10 give -0.5, which is clamped to 0.
     */
    static double effectiveChance(double base, double chancePerLuck, double luck) {
        if (!Double.isFinite(luck)) luck = 0.0;
        return Math.max(0.0, Math.min(1.0, base + luck * chancePerLuck));
    }

    private static String percent(double value) {
        // Two decimals with a percent sign: 0.125 gives "12.50%".
        return String.format(Locale.ROOT, "%.2f%%", value * 100.0);
    }

    private static String formatDecimal(double value) {
        if (!Double.isFinite(value)) return Double.toString(value);
        // Drops trailing zeros without exponent notation: 0.050 gives "0.05", 1.0 gives "1" and
        // 1e-5 gives "0.00001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private void returnParent() {
        // Returns to the same parent instance, so its state is kept.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        returnParent();
    }
}
