/*
 * Edits one advanced action of a talent as a JSON object, through a form whose visible fields,
 * toggles and labels depend on the chosen action kind. The constructor picks the JSON, either an
 * existing action from the owner's draft or the kind's defaults, and loadState reads the toggles,
 * operation and selector out of it. The widget-building method then fills the text fields through
 * loadFields and shows or hides widgets through updateWidgets. Child screens for resource picking
 * and entity selection open only after snapshot has saved the typed values back into draft,
 * because the fields are refilled from draft. Done serializes strictly, stores the result in the
 * owner's draft and returns; Cancel or closing returns without storing.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.NumericExpression;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TalentAdvancedActionScreen extends EditorScreen {
    private final Screen returnScreen;
    private final TalentEditScreen owner;
    private final TalentDraft.AdvancedActionLocation location;
    /**
     * Raw index of the trigger the action belongs to; passed unchanged to the owner's draft when
     * reading and storing.
     */
    private final int triggerRawIndex;
    /**
     * Position of the action in its list; a negative value means a new action, built from defaults
     * instead of read from the owner's draft.
     */
    private final int actionIndex;
    /**
     * Kinds permitted at location, in enum order; the first one is the default for new actions and
     * for drafts whose type is unknown or not permitted here.
     */
    private final List<ActionKind> allowedKinds;
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Working JSON copy of the action. The fields are refilled from it whenever the widgets are
     * built, so anything that must survive leaving this screen is written here first; enabledWhen
     * and disabledWhen are copied from it on serialize.
     */
    private JsonObject draft;
    private ActionKind kind;
    private SelectorDraft selector;
    /**
     * Value of the operation property; it is written only for kinds whose operation list is
     * non-empty.
     */
    private String operation;
    /**
     * The meaning of the three toggles depends on kind: loadState reads and serialize writes a
     * different JSON property for each kind, e.g. retainEffects, retainCategoryContribution and
     * retainTriggers for REVOKE_TALENT.
     */
    private boolean firstToggle;
    private boolean secondToggle;
    private boolean thirdToggle;
    private Button typeButton;
    private EditBox resourceField;
    private Button chooseResourceButton;
    private EditBox expressionField;
    private EditBox valueAField;
    private EditBox valueBField;
    private Button operationButton;
    private Button firstToggleButton;
    private Button secondToggleButton;
    private Button thirdToggleButton;
    private Button selectorButton;
    /**
     * Error text from the last failed Done; any edit in a text field clears it.
     */
    private String status = "";

    TalentAdvancedActionScreen(Screen returnScreen, TalentEditScreen owner,
            TalentDraft.AdvancedActionLocation location, int triggerRawIndex, int actionIndex) {
        super(Component.m_237115_("screen.talent_editor.advanced_action.title"));
        this.returnScreen = returnScreen;
        this.owner = owner;
        this.location = location;
        this.triggerRawIndex = triggerRawIndex;
        this.actionIndex = actionIndex;
        // Filtering keeps enum order; ActionKind.allowedAt decides which kinds each location
        // permits.
        allowedKinds = Arrays.stream(ActionKind.values()).filter(value -> value.allowedAt(location)).toList();
        draft = actionIndex < 0
                ? defaults(allowedKinds.get(0))
                : owner.draft().advancedAction(location, triggerRawIndex, actionIndex);
        // from returns null for a missing or unknown type. That case, like a type not permitted at
        // this location, falls back to the first allowed kind while keeping the rest of the draft.
        kind = ActionKind.from(draft);
        if (kind == null || !allowedKinds.contains(kind)) kind = allowedKinds.get(0);
        // Only reads state; the text widgets do not exist yet and are filled later by loadFields.
        loadState();
    }

    /**
     * Builds the form centred on a width of at most 700 pixels, with two equal columns separated
     * by a 6 pixel gap, then fills it from draft. Every widget is created for every kind, and
     * updateWidgets hides the ones the current kind does not use. For example, a screen 500 wide
     * gives formWidth 468, x 16 and half 231.
     */
    @Override
    protected void m_7856_() {
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        int gap = 6;
        int half = (formWidth - gap) / 2;
        typeButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseType())
                .m_252987_(x, 29, formWidth, 20).m_253136_());
        // Leaves 92 pixels on the right for the 86 pixel choose button plus a 6 pixel gap;
        // updateWidgets widens the field again when the kind has no picker.
        resourceField = field(x, 61, formWidth - 92, 256);
        chooseResourceButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_action.choose"),
                button -> chooseResource()).m_252987_(x + formWidth - 86, 61, 86, 20).m_253136_());
        expressionField = field(x, 91, formWidth, 512);
        valueAField = field(x, 121, half, 512);
        valueBField = field(x + half + gap, 121, formWidth - half - gap, 512);
        operationButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseOperation())
                .m_252987_(x, 211, half, 20).m_253136_());
        // Each toggle only flips its flag and refreshes the labels; the value reaches draft or the
        // owner only through serialize.
        firstToggleButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            firstToggle = !firstToggle;
            updateWidgets();
        }).m_252987_(x + half + gap, 211, formWidth - half - gap, 20).m_253136_());
        secondToggleButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            secondToggle = !secondToggle;
            updateWidgets();
        }).m_252987_(x, 241, half, 20).m_253136_());
        thirdToggleButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
            thirdToggle = !thirdToggle;
            updateWidgets();
        }).m_252987_(x + half + gap, 241, formWidth - half - gap, 20).m_253136_());
        // Shares its slot with thirdToggleButton. The third toggle shows only for REVOKE_TALENT,
        // which has no selector, so the two never appear together.
        selectorButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> openSelector())
                .m_252987_(x + half + gap, 241, formWidth - half - gap, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> returnParent())
                .m_252987_(x, this.f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> apply())
                .m_252987_(x + 86, this.f_96544_ - 28, formWidth - 86, 20).m_253136_());
        // Runs last because it needs every field and button to exist; it also refreshes visibility
        // and labels.
        loadFields();
    }

    /**
     * Creates a 20 pixel high text field. Its responder clears status on every text change, so an
     * old error disappears as soon as the user edits.
     */
    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94199_(maxLength);
        field.m_94151_(value -> status = "");
        return m_142416_(field);
    }

    /**
     * Reads each toggle from the JSON property the current kind stores it under. The kind's
     * default is used when the property is absent or cannot be read as a boolean.
     */
    private void loadState() {
        operation = string(draft, "operation", kind.defaultOperation());
        firstToggle = switch (kind) {
            case GRANT_TALENT -> bool(draft, "onlyIfNeverAcquired", true);
            case REVOKE_TALENT -> bool(draft, "retainEffects", false);
            case GIVE_ITEM -> bool(draft, "dropOverflow", true);
            case AFFECT_HEALTH_EXPRESSION -> bool(draft, "invertNegative", false);
            case HUD_RESOURCE -> bool(draft, "showWhenFull", true);
            case PLAYER_RENDER -> bool(draft, "hideNameplate", false);
            case OPEN_ITEM_SUBMISSION -> bool(draft, "consume", true);
            default -> false;
        };
        // Only REVOKE_TALENT and GRANT_TALENT use the second toggle, each under its own property;
        // every other kind resets it to false.
        secondToggle = kind == ActionKind.REVOKE_TALENT
                ? bool(draft, "retainCategoryContribution", false) : false;
        if (kind == ActionKind.GRANT_TALENT) secondToggle = bool(draft, "synthesized", false);
        thirdToggle = kind == ActionKind.REVOKE_TALENT ? bool(draft, "retainTriggers", false) : false;
        // A missing target defaults to event_entity at trigger-scoped locations and to self
        // elsewhere, matching defaults.
        selector = SelectorDraft.from(draft, location.triggerScoped() ? "event_entity" : "self");
    }

    /**
     * Kinds without a resource or expression have a null property name there, and string returns
     * empty text for it, so the hidden fields are blanked. The value fields follow the kind:
     * bounds kinds fill minimum and maximum, others fill their own properties, and unused value
     * fields are cleared so text from a previous kind does not remain.
     */
    private void loadFields() {
        resourceField.m_94144_(string(draft, kind.resourceField(), kind.defaultResource()));
        expressionField.m_94144_(string(draft, kind.expressionField(), kind.defaultExpression()));
        switch (kind) {
            // Defaults apply only when draft lacks minimum or maximum; for example, a new
            // MODIFY_COUNTER shows 0 and 1000000000000.
            case MODIFY_STATE -> bounds("-1000000000000", "1000000000000");
            case MODIFY_DAMAGE_EXPRESSION -> bounds("0", "1000000000");
            case AFFECT_HEALTH_EXPRESSION -> {
                valueAField.m_94144_(string(draft, "maximum", "1000000000"));
                valueBField.m_94144_("");
            }
            case MODIFY_ATTRIBUTE_BASE_EXPRESSION -> bounds("-1000000000", "1000000000");
            case TIMED_ATTRIBUTE_MODIFIER -> {
                valueAField.m_94144_(string(draft, "modifierKey", "advanced_modifier"));
                valueBField.m_94144_(string(draft, "durationTicks", "100"));
            }
            case MODIFY_COUNTER -> bounds("0", "1000000000000");
            case HUD_RESOURCE -> {
                valueAField.m_94144_(string(draft, "color", "5614335"));
                valueBField.m_94144_(string(draft, "order", "0"));
            }
            case PLAYER_RENDER -> {
                valueAField.m_94144_(string(draft, "alpha", "1.0"));
                valueBField.m_94144_(string(draft, "scale", "1.0"));
            }
            case OPEN_ITEM_SUBMISSION -> {
                valueAField.m_94144_(string(draft, "timeoutTicks", "600"));
                valueBField.m_94144_("");
            }
            default -> {
                valueAField.m_94144_("");
                valueBField.m_94144_("");
            }
        }
        updateWidgets();
    }

    private void bounds(String minimum, String maximum) {
        valueAField.m_94144_(string(draft, "minimum", minimum));
        valueBField.m_94144_(string(draft, "maximum", maximum));
    }

    /**
     * Returns early until the widget-building method has run, because the widgets are still null
     * before then. Each widget's visibility follows the current kind's flags.
     */
    private void updateWidgets() {
        if (typeButton == null) return;
        typeButton.m_93666_(Component.m_237110_("screen.talent_editor.advanced_action.type",
                Component.m_237115_("screen.talent_editor.advanced_action.type." + kind.serializedName())));
        boolean resource = kind.hasResource();
        resourceField.f_93624_ = resource;
        resourceField.m_94186_(resource);
        boolean picker = resource && kind.resourceSource() != null;
        chooseResourceButton.f_93624_ = picker;
        // Recomputes the form width the same way the building method does, so switching to a kind
        // without a picker gives the field the full form width.
        resourceField.m_93674_(picker ? Math.min(700, this.f_96543_ - 32) - 92
                : Math.min(700, this.f_96543_ - 32));
        boolean expression = kind.hasExpression();
        expressionField.f_93624_ = expression;
        expressionField.m_94186_(expression);
        boolean values = kind.hasValues();
        valueAField.f_93624_ = values;
        valueAField.m_94186_(values);
        // AFFECT_HEALTH_EXPRESSION and OPEN_ITEM_SUBMISSION use only the first value field, for
        // maximum and timeoutTicks.
        boolean secondValue = values && kind != ActionKind.AFFECT_HEALTH_EXPRESSION
                && kind != ActionKind.OPEN_ITEM_SUBMISSION;
        valueBField.f_93624_ = secondValue;
        valueBField.m_94186_(secondValue);
        boolean operationVisible = !kind.operations().isEmpty();
        operationButton.f_93624_ = operationVisible;
        operationButton.m_93666_(Component.m_237110_(
                "screen.talent_editor.advanced_action.operation", operationName(operation)));
        firstToggleButton.f_93624_ = kind.firstToggleKey() != null;
        if (kind.firstToggleKey() != null) {
            firstToggleButton.m_93666_(toggleLabel(kind.firstToggleKey(), firstToggle));
        }
        secondToggleButton.f_93624_ = kind.secondToggleKey() != null;
        if (kind.secondToggleKey() != null) {
            secondToggleButton.m_93666_(toggleLabel(kind.secondToggleKey(), secondToggle));
        }
        thirdToggleButton.f_93624_ = kind == ActionKind.REVOKE_TALENT;
        if (thirdToggleButton.f_93624_) {
            thirdToggleButton.m_93666_(toggleLabel("retain_triggers", thirdToggle));
        }
        selectorButton.f_93624_ = kind.selector();
        selectorButton.m_93666_(Component.m_237110_("screen.talent_editor.advanced_action.selector",
                Component.m_237115_("screen.talent_editor.advanced_selector.target." + selector.target())));
    }

    /**
     * Builds a label from the advanced action key prefix plus key, with the on or off word as its
     * argument.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.m_237110_("screen.talent_editor.advanced_action." + key,
                Component.m_237115_(value ? "options.on" : "options.off"));
    }

    /**
     * Opens the popup listing the allowed kinds with the current one preselected; the chosen index
     * maps back through the same list.
     */
    private void chooseType() {
        options.open(Component.m_237115_("screen.talent_editor.advanced_action.choose_type"),
                allowedKinds.stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.advanced_action.type." + value.serializedName())).toList(),
                allowedKinds.indexOf(kind), index -> selectType(allowedKinds.get(index)), this.f_96544_);
    }

    /**
     * Choosing the current kind again does nothing, so its edits are kept. Any other kind replaces
     * draft with that kind's defaults, which drops every typed value and also the enabledWhen and
     * disabledWhen entries. It then reloads state and fields.
     */
    private void selectType(ActionKind next) {
        if (kind == next) return;
        kind = next;
        draft = defaults(kind);
        loadState();
        loadFields();
        status = "";
    }

    /**
     * Preselects the current operation, or the first entry when operation is not in the kind's
     * list (index -1 becomes 0).
     */
    private void chooseOperation() {
        List<String> operations = kind.operations();
        if (operations.isEmpty()) return;
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                operations.stream().map(TalentAdvancedActionScreen::operationName).toList(),
                Math.max(0, operations.indexOf(operation)), index -> {
                    operation = operations.get(index);
                    updateWidgets();
                }, this.f_96544_);
    }

    /**
     * Operations of the value actions and of attribute modifiers use two separate translation
     * namespaces; any other string is shown as literal text.
     */
    private static Component operationName(String value) {
        return switch (value) {
            case "set", "add", "multiply", "damage", "heal" ->
                    Component.m_237115_("screen.talent_editor.advanced_action.operation_value." + value);
            case "addition", "multiply_base", "multiply_total" ->
                    Component.m_237115_("screen.talent_editor.operation." + value);
            default -> Component.m_237113_(value);
        };
    }

    /**
     * Only MODIFY_STATE and HUD_RESOURCE pass the owner's numeric state ids to the picker; every
     * other source gets an empty list.
     */
    private void chooseResource() {
        if (this.f_96541_ == null || kind.resourceSource() == null) return;
        snapshot();
        this.f_96541_.m_91152_(new ResourceReferencePickerScreen(this, kind.resourceSource(),
                owner.bootstrap(), kind == ActionKind.MODIFY_STATE || kind == ActionKind.HUD_RESOURCE
                ? owner.draft().numericStateIds() : List.of(), id -> {
                    // The chosen id goes into draft as well as the field, because the fields are
                    // refilled from draft when this screen's widgets are built again.
                    draft.addProperty(kind.resourceField(), id.toString());
                    resourceField.m_94144_(id.toString());
                }));
    }

    /**
     * Does nothing for kinds without a selector. The selector screen receives this screen and the
     * current selector, and applySelector is the entry point for storing its result.
     */
    private void openSelector() {
        if (this.f_96541_ == null || !kind.selector()) return;
        snapshot();
        this.f_96541_.m_91152_(new TalentEntitySelectorScreen(this, selector));
    }

    /**
     * Writes into draft immediately, so the choice survives a later loadState; serialize writes
     * the selector again from this field.
     */
    void applySelector(SelectorDraft value) {
        selector = value;
        writeSelector(draft, selector);
    }

    /**
     * Serializes leniently, so typed values, even unparsable ones, reach draft before the fields
     * are rebuilt. Bad numbers become 0, and any other failure leaves draft as it was.
     */
    private void snapshot() {
        try { draft = serialize(false); } catch (RuntimeException ignored) { }
    }

    /**
     * Strict serialization validates everything first, so the owner's draft changes only when
     * every field passes. Any failure message becomes status, and the screen stays open.
     */
    private void apply() {
        try {
            JsonObject serialized = serialize(true);
            owner.draft().putAdvancedAction(location, triggerRawIndex, actionIndex, serialized);
            ClientEditorState.clearValidation();
            returnParent();
        } catch (RuntimeException exception) {
            status = exception.getMessage() == null
                    ? "Invalid value" : exception.getMessage();
        }
    }

    /**
     * Builds a fresh object from the widgets instead of editing draft, so properties of other
     * kinds never leak into the result. With strict false, nothing is rejected and numbers fall
     * back to 0. With strict true, the first invalid value throws an IllegalArgumentException, or
     * whatever the expression compiler throws.
     */
    private JsonObject serialize(boolean strict) {
        JsonObject result = new JsonObject();
        result.addProperty("type", "talent_editor:" + kind.serializedName());
        if (kind.hasResource()) {
            String raw = resourceField.m_94155_().strip();
            // The colon check requires an explicit namespace, so diamond is rejected even when the
            // parser accepts it, while minecraft:diamond passes.
            if (strict && (ResourceLocation.m_135820_(raw) == null || !raw.contains(":"))) {
                throw new IllegalArgumentException(Component.m_237115_(
                        "screen.talent_editor.advanced_action.invalid_resource").getString());
            }
            result.addProperty(kind.resourceField(), raw);
        }
        if (kind.hasExpression()) {
            String expression = expressionField.m_94155_().strip();
            // Compiled only to validate the text; the stored value is the stripped source text.
            if (strict) NumericExpression.compile(expression);
            result.addProperty(kind.expressionField(), expression);
        }
        if (!kind.operations().isEmpty()) result.addProperty("operation", operation);
        switch (kind) {
            // The bounds are checked against each other after parsing; for example, minimum 5 with
            // maximum 2 is rejected. MODIFY_COUNTER stores them as longs, so 1.5 fails in strict
            // mode, while the other kinds keep doubles.
            case MODIFY_STATE, MODIFY_DAMAGE_EXPRESSION, MODIFY_ATTRIBUTE_BASE_EXPRESSION, MODIFY_COUNTER -> {
                double minimum = number(valueAField.m_94155_(), strict);
                double maximum = number(valueBField.m_94155_(), strict);
                if (strict && minimum > maximum) {
                    throw new IllegalArgumentException(Component.m_237115_(
                            "screen.talent_editor.advanced_action.invalid_bounds").getString());
                }
                if (kind == ActionKind.MODIFY_COUNTER) {
                    result.addProperty("minimum", whole(minimum, strict));
                    result.addProperty("maximum", whole(maximum, strict));
                } else {
                    result.addProperty("minimum", minimum);
                    result.addProperty("maximum", maximum);
                }
            }
            case AFFECT_HEALTH_EXPRESSION -> result.addProperty(
                    "maximum", number(valueAField.m_94155_(), strict));
            case TIMED_ATTRIBUTE_MODIFIER -> {
                String key = valueAField.m_94155_().strip();
                // The key must be 1 to 160 characters of lowercase letters, digits, underscore,
                // dot or hyphen. durationTicks must be a whole number but has no range check here.
                if (strict && !key.matches("[a-z0-9_.-]{1,160}")) {
                    throw new IllegalArgumentException(Component.m_237115_(
                            "screen.talent_editor.advanced_action.invalid_modifier_key").getString());
                }
                result.addProperty("modifierKey", key);
                result.addProperty("durationTicks", whole(number(valueBField.m_94155_(), strict), strict));
            }
            case HUD_RESOURCE -> {
                long color = whole(number(valueAField.m_94155_(), strict), strict);
                long order = whole(number(valueBField.m_94155_(), strict), strict);
                // Colour must fit in 24 bits (0 to 0xFFFFFF), and order must lie between -10000
                // and 10000 inclusive.
                if (strict && (color < 0L || color > 0xFFFFFFL || order < -10000L || order > 10000L)) {
                    throw new IllegalArgumentException("Invalid HUD color or order");
                }
                result.addProperty("color", color);
                result.addProperty("order", order);
            }
            case PLAYER_RENDER -> {
                String alpha = valueAField.m_94155_().strip();
                String scale = valueBField.m_94155_().strip();
                // Alpha and scale are stored as expression text, not numbers, so both 1.0 and a
                // formula are accepted.
                if (strict) { NumericExpression.compile(alpha); NumericExpression.compile(scale); }
                result.addProperty("alpha", alpha);
                result.addProperty("scale", scale);
            }
            case OPEN_ITEM_SUBMISSION -> {
                long timeout = whole(number(valueAField.m_94155_(), strict), strict);
                // The timeout is accepted only from 20 to 72000 ticks inclusive.
                if (strict && (timeout < 20L || timeout > 72_000L)) {
                    throw new IllegalArgumentException("Invalid submission timeout");
                }
                result.addProperty("timeoutTicks", timeout);
            }
            default -> { }
        }
        // Toggles are written only under the properties of the current kind, mirroring loadState.
        if (kind == ActionKind.GRANT_TALENT) {
            result.addProperty("onlyIfNeverAcquired", firstToggle);
            result.addProperty("synthesized", secondToggle);
        }
        if (kind == ActionKind.REVOKE_TALENT) {
            result.addProperty("retainEffects", firstToggle);
            result.addProperty("retainCategoryContribution", secondToggle);
            result.addProperty("retainTriggers", thirdToggle);
        }
        if (kind == ActionKind.GIVE_ITEM) result.addProperty("dropOverflow", firstToggle);
        if (kind == ActionKind.AFFECT_HEALTH_EXPRESSION) result.addProperty("invertNegative", firstToggle);
        if (kind == ActionKind.HUD_RESOURCE) result.addProperty("showWhenFull", firstToggle);
        if (kind == ActionKind.PLAYER_RENDER) result.addProperty("hideNameplate", firstToggle);
        if (kind == ActionKind.OPEN_ITEM_SUBMISSION) result.addProperty("consume", firstToggle);
        if (kind.selector()) writeSelector(result, selector);
        // Conditions are not edited on this screen, so copying them from draft keeps them on save;
        // deepCopy keeps result independent of draft.
        if (draft.has("enabledWhen")) result.add("enabledWhen", draft.get("enabledWhen").deepCopy());
        if (draft.has("disabledWhen")) result.add("disabledWhen", draft.get("disabledWhen").deepCopy());
        return result;
    }

    /**
     * Strips and parses the text. NaN and the infinities parse but are rejected as non-finite.
     * Non-strict mode turns any failure into 0.0; strict mode turns it into an error naming the
     * raw text.
     */
    private static double number(String value, boolean strict) {
        try {
            double parsed = Double.parseDouble(value.strip());
            if (!Double.isFinite(parsed)) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException exception) {
            if (strict) throw new IllegalArgumentException("Invalid number: " + value);
            return 0.0D;
        }
    }

    /**
     * Strict mode rejects values with a fraction, such as 2.5, and values beyond about ±9.22e18.
     * Non-strict mode just casts, which truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
     */
    private static long whole(double value, boolean strict) {
        if (strict && (value != Math.rint(value)
                || value < -9.223372036854775808E18D || value > 9.223372036854775808E18D)) {
            throw new IllegalArgumentException("Expected a whole number");
        }
        return (long) value;
    }

    /**
     * relation, order and limit are written only for the nearby target; other targets get only
     * target and radius.
     */
    private static void writeSelector(JsonObject result, SelectorDraft selector) {
        result.addProperty("target", selector.target());
        result.addProperty("radius", selector.radius());
        if (selector.target().equals("nearby")) {
            result.addProperty("relation", selector.relation());
            result.addProperty("order", selector.order());
            result.addProperty("limit", selector.limit());
        }
    }

    /**
     * Draws the panel, then the widgets through super, then the field labels, help text and
     * status. The popup is drawn last so that it covers everything else.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(700, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // Panel height is capped at 284 and shrinks with the screen height to leave room for the
        // bottom buttons.
        EditorTheme.panel(graphics, x - 7, 24, formWidth + 14, Math.min(284, this.f_96544_ - 56));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        if (kind.hasResource()) label(graphics, kind.resourceLabel(), x, 51);
        if (kind.hasExpression()) label(graphics, kind.expressionLabel(), x, 82);
        if (kind.hasValues()) {
            label(graphics, kind.valueALabel(), x, 112);
            if (kind != ActionKind.AFFECT_HEALTH_EXPRESSION && kind != ActionKind.OPEN_ITEM_SUBMISSION) {
                // The second label starts at the right column, matching valueBField's x from the
                // building method: half plus the 6 pixel gap.
                label(graphics, kind.valueBLabel(), x + (formWidth - 6) / 2 + 6, 112);
            }
        }
        // Help text is drawn only on screens at least 340 high. PLAYER_RENDER gets its own text
        // because its alpha and scale are expressions even though hasExpression is false for it.
        if (this.f_96544_ >= 340 && (kind.hasExpression() || kind == ActionKind.PLAYER_RENDER)) {
            graphics.m_280554_(this.f_96547_, Component.m_237115_(kind == ActionKind.PLAYER_RENDER
                    ? "screen.talent_editor.advanced_action.render_expression_help"
                    : "screen.talent_editor.advanced_action.expression_help"),
                    x, 270, formWidth, -6639676);
        }
        // The status line sits 15 pixels above the bottom buttons.
        if (!status.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(status, formWidth), x, this.f_96544_ - 43,
                    -1008741, false);
        }
        options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    /**
     * The popup gets the first chance at each click; only clicks it does not claim reach the
     * widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, this.f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Keys also go to the popup first, so an open list can consume them.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, this.f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * While the popup is open, typed characters are swallowed so they never reach a text field
     * behind it.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                "screen.talent_editor.advanced_action.field." + key), x, y, -6639676, false);
    }

    /**
     * Builds the minimal JSON a new action of value starts with. Toggles and value fields are
     * absent, so loadState and loadFields supply their own defaults. The selector defaults match
     * SelectorDraft.from's fallbacks.
     */
    private JsonObject defaults(ActionKind value) {
        JsonObject result = new JsonObject();
        result.addProperty("type", "talent_editor:" + value.serializedName());
        if (value.hasResource()) result.addProperty(value.resourceField(), value.defaultResource());
        if (value.hasExpression()) result.addProperty(value.expressionField(), value.defaultExpression());
        if (!value.operations().isEmpty()) result.addProperty("operation", value.defaultOperation());
        if (value.selector()) {
            writeSelector(result, new SelectorDraft(location.triggerScoped() ? "event_entity" : "self",
                    4.0D, "any", "nearest", 64));
        }
        return result;
    }

    /**
     * A null or blank key yields empty text regardless of fallback, which is how kinds without a
     * resource or expression property get blank fields. A missing key gives fallback, and so does
     * a value Gson cannot read as a string, such as an object, array or JSON null.
     */
    private static String string(JsonObject object, String key, String fallback) {
        if (key == null || key.isBlank()) return "";
        JsonElement value = object.get(key);
        try { return value == null ? fallback : value.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A missing or unreadable value gives fallback instead of an exception.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try { return object.has(key) ? object.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Shows returnScreen without writing anything to the owner's draft.
     */
    private void returnParent() { if (this.f_96541_ != null) this.f_96541_.m_91152_(returnScreen); }

    /**
     * Closing behaves like Cancel.
     */
    @Override
    public void m_7379_() { returnParent(); }

    /**
     * Entity selection settings read from and written to the action JSON; only the nearby target
     * writes relation, order and limit.
     */
    record SelectorDraft(String target, double radius, String relation, String order, int limit) {
        /**
         * Each property falls back on its own, so a draft with an unreadable radius still keeps
         * its target.
         */
        static SelectorDraft from(JsonObject object, String defaultTarget) {
            return new SelectorDraft(string(object, "target", defaultTarget), numeric(object, "radius", 4.0D),
                    string(object, "relation", "any"), string(object, "order", "nearest"),
                    integer(object, "limit", 64));
        }

        private static double numeric(JsonObject object, String key, double fallback) {
            try { return object.has(key) ? object.get(key).getAsDouble() : fallback; }
            catch (RuntimeException ignored) { return fallback; }
        }

        private static int integer(JsonObject object, String key, int fallback) {
            try { return object.has(key) ? object.get(key).getAsInt() : fallback; }
            catch (RuntimeException ignored) { return fallback; }
        }
    }

    /**
     * Each constant describes one action type. It carries the JSON type name, whether the type is
     * allowed at locations that are neither ACTIVE_EFFECTS nor trigger-scoped, and whether it has
     * an expression and an entity selector. It also holds the resource and expression property
     * names, labels and defaults, the operations, the toggle label keys, the value field labels
     * and the picker source. A null resourceField means no resource, a blank valueALabel means no
     * value fields, and a null toggle key hides that toggle.
     */
    private enum ActionKind {
        MODIFY_STATE("modify_state", true, true, true, "state", "state", "example:value",
                "expression", "expression", "1", List.of("set", "add", "multiply"), "add",
                null, null, "minimum", "maximum", ResourceReferencePickerScreen.Source.NUMERIC_STATE),
        MODIFY_DAMAGE_EXPRESSION("modify_damage_expression", false, true, false, null, "",
                "", "expression", "expression", "0", List.of("add", "multiply"), "add",
                null, null, "minimum", "maximum", null),
        AFFECT_HEALTH_EXPRESSION("affect_health_expression", false, true, true, null, "",
                "", "expression", "expression", "0", List.of("damage", "heal"), "damage",
                "invert_negative", null, "maximum", "", null),
        MODIFY_ATTRIBUTE_BASE_EXPRESSION("modify_attribute_base_expression", false, true, true,
                "attribute", "attribute", "minecraft:generic.max_health", "expression",
                "expression", "0", List.of("set", "add", "multiply"), "add", null, null,
                "minimum", "maximum", ResourceReferencePickerScreen.Source.ATTRIBUTE),
        TIMED_ATTRIBUTE_MODIFIER("timed_attribute_modifier", false, true, true, "attribute", "attribute",
                "minecraft:generic.movement_speed", "expression", "expression", "0",
                List.of("addition", "multiply_base", "multiply_total"), "addition", null, null,
                "modifier_key", "duration", ResourceReferencePickerScreen.Source.ATTRIBUTE),
        GRANT_TALENT("grant_talent", true, false, false, "talent", "talent", "custom:target",
                null, "", "", List.of(), "", "only_if_never", "synthesized", "", "",
                ResourceReferencePickerScreen.Source.TALENT),
        REVOKE_TALENT("revoke_talent", false, false, false, "talent", "talent", "custom:target",
                null, "", "", List.of(), "", "retain_effects", "retain_category", "", "",
                ResourceReferencePickerScreen.Source.TALENT),
        GIVE_ITEM("give_item", true, true, false, "item", "item", "minecraft:diamond",
                "count", "count", "1", List.of(), "", "drop_overflow", null, "", "",
                ResourceReferencePickerScreen.Source.ITEM),
        GIVE_DRAW_TOKENS("give_draw_tokens", true, true, false, null, "", "",
                "amount", "amount", "1", List.of(), "", null, null, "", "", null),
        MODIFY_COUNTER("modify_counter", true, true, false, "counter", "counter", "custom:counter",
                "expression", "expression", "1", List.of("set", "add", "multiply"), "add",
                null, null, "minimum", "maximum", ResourceReferencePickerScreen.Source.COUNTER),
        TAKE_ITEM("take_item", true, true, false, "item", "item", "minecraft:diamond",
                "count", "count", "1", List.of(), "", null, null, "", "",
                ResourceReferencePickerScreen.Source.ITEM),
        /**
         * HUD_RESOURCE stores its expression under maximum, while colour and order use the two
         * value fields.
         */
        HUD_RESOURCE("hud_resource", false, true, false, "state", "state", "talent_editor:resource",
                "maximum", "maximum_expression", "100", List.of(), "", "show_when_full",
                null, "hud_color", "hud_order", ResourceReferencePickerScreen.Source.NUMERIC_STATE),
        /**
         * PLAYER_RENDER has neither a resource nor an expression; alpha and scale are expressions
         * carried in the two value fields.
         */
        PLAYER_RENDER("player_render", false, false, false, null, "", "", null, "", "",
                List.of(), "", "hide_nameplate", null, "render_alpha", "render_scale", null),
        OPEN_ITEM_SUBMISSION("open_item_submission", false, true, false, "item", "item", "minecraft:emerald",
                "count", "count", "1", List.of(), "", "consume_submission", null,
                "submission_timeout", "", ResourceReferencePickerScreen.Source.ITEM);

        private final String serializedName;
        private final boolean lifecycleAllowed;
        private final boolean expression;
        private final boolean selector;
        private final String resourceField;
        private final String resourceLabel;
        private final String defaultResource;
        private final String expressionField;
        private final String expressionLabel;
        private final String defaultExpression;
        /**
         * An empty list means the kind has no operation: defaultOperation is then empty, the
         * operation button is hidden and no operation property is written.
         */
        private final List<String> operations;
        private final String defaultOperation;
        private final String firstToggleKey;
        private final String secondToggleKey;
        private final String valueALabel;
        private final String valueBLabel;
        /**
         * Null when the resource has no picker, which hides the choose button and gives the
         * resource field the full width.
         */
        private final ResourceReferencePickerScreen.Source resourceSource;

        ActionKind(String serializedName, boolean lifecycleAllowed, boolean expression, boolean selector,
                String resourceField, String resourceLabel, String defaultResource,
                String expressionField, String expressionLabel, String defaultExpression,
                List<String> operations, String defaultOperation, String firstToggleKey,
                String secondToggleKey, String valueALabel, String valueBLabel,
                ResourceReferencePickerScreen.Source resourceSource) {
            this.serializedName = serializedName;
            this.lifecycleAllowed = lifecycleAllowed;
            this.expression = expression;
            this.selector = selector;
            this.resourceField = resourceField;
            this.resourceLabel = resourceLabel;
            this.defaultResource = defaultResource;
            this.expressionField = expressionField;
            this.expressionLabel = expressionLabel;
            this.defaultExpression = defaultExpression;
            this.operations = operations;
            this.defaultOperation = defaultOperation;
            this.firstToggleKey = firstToggleKey;
            this.secondToggleKey = secondToggleKey;
            this.valueALabel = valueALabel;
            this.valueBLabel = valueBLabel;
            this.resourceSource = resourceSource;
        }

        /**
         * Accepts the type with or without the talent_editor prefix, so talent_editor:give_item
         * and give_item both give GIVE_ITEM; anything else returns null.
         */
        static ActionKind from(JsonObject object) {
            String raw = string(object, "type", "");
            String prefix = "talent_editor:";
            if (raw.startsWith(prefix)) raw = raw.substring(prefix.length());
            for (ActionKind value : values()) if (value.serializedName.equals(raw)) return value;
            return null;
        }

        String serializedName() { return serializedName; }
        boolean lifecycleAllowed() { return lifecycleAllowed; }
        /**
         * ACTIVE_EFFECTS permits only HUD_RESOURCE and PLAYER_RENDER, and trigger-scoped locations
         * permit every other kind. Remaining locations permit only kinds with lifecycleAllowed
         * set: MODIFY_STATE, GRANT_TALENT, GIVE_ITEM, GIVE_DRAW_TOKENS, MODIFY_COUNTER and
         * TAKE_ITEM.
         */
        boolean allowedAt(TalentDraft.AdvancedActionLocation location) {
            if (location == TalentDraft.AdvancedActionLocation.ACTIVE_EFFECTS) {
                return this == HUD_RESOURCE || this == PLAYER_RENDER;
            }
            if (location.triggerScoped()) return this != HUD_RESOURCE && this != PLAYER_RENDER;
            if (!lifecycleAllowed) return false;
            return true;
        }
        boolean selector() { return selector; }
        boolean hasResource() { return resourceField != null; }
        boolean hasExpression() { return expression; }
        /**
         * Value fields exist exactly when valueALabel is non-blank; the nine such kinds are the
         * same nine that loadFields and serialize handle in their switches.
         */
        boolean hasValues() { return !valueALabel.isBlank(); }
        String resourceField() { return resourceField; }
        String resourceLabel() { return resourceLabel; }
        String defaultResource() { return defaultResource; }
        String expressionField() { return expressionField; }
        String expressionLabel() { return expressionLabel; }
        String defaultExpression() { return defaultExpression; }
        List<String> operations() { return operations; }
        String defaultOperation() { return defaultOperation; }
        String firstToggleKey() { return firstToggleKey; }
        String secondToggleKey() { return secondToggleKey; }
        String valueALabel() { return valueALabel; }
        String valueBLabel() { return valueBLabel; }
        ResourceReferencePickerScreen.Source resourceSource() { return resourceSource; }
    }
}
