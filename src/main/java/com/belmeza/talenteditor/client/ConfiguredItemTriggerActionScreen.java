/*
 * Edits one trigger action, held as a JSON object, through a form for the three kinds listed in
 * TYPES; each kind has its own fields and its own allowed operations. The constructor copies the
 * given object and reads its kind and operation from it. Init builds the widgets, then load fills
 * them from that copy, using defaults for absent keys, and updateControls shows only the widgets
 * the current kind uses. Before opening the attribute picker or the raw JSON editor, and before a
 * resize rebuilds the widgets, snapshot writes the field text back into the copy so load can
 * restore it. Apply validates a known kind into a new object, hands it to the parent list screen
 * and returns there; an unknown kind is passed back as it stands.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.NumericExpression;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ConfiguredItemTriggerActionScreen extends EditorScreen {
    /**
     * Only these kinds get a form, and their order is the order shown in the type popup. Any other
     * kind shows its raw name and can be changed only through the raw editor.
     */
    private static final List<String> TYPES = List.of(
            "timed_attribute_modifier", "modify_damage_expression", "affect_health_expression");
    private final ConfiguredItemTriggerActionsScreen parent;
    private final EditorBootstrap bootstrap;
    /**
     * Working copy that the widgets read and write. It is replaced outright when the type changes
     * or when the raw editor returns, so the parent's object is never touched.
     */
    private JsonObject action;
    /**
     * Result of ConfiguredItemTriggerScreen.local on the "type" value; every branch on this screen
     * compares it against the TYPES strings.
     */
    private String kind;
    private String operation;
    private EditBox attributeField;
    private EditBox expressionField;
    private EditBox valueAField;
    private EditBox valueBField;
    private Button attributeButton;
    private Button typeButton;
    private Button operationButton;
    private Button rawButton;
    private final EditorOptionPopup options = new EditorOptionPopup();
    private String status = "";

    ConfiguredItemTriggerActionScreen(
            ConfiguredItemTriggerActionsScreen parent, EditorBootstrap bootstrap, JsonObject action) {
        super(Component.m_237115_("screen.talent_editor.configured_item.triggers.action_title"));
        this.parent = parent;
        this.bootstrap = bootstrap;
        // The deep copy means Cancel leaves the parent list exactly as it was.
        this.action = action.deepCopy();
        this.kind = ConfiguredItemTriggerScreen.local(ConfiguredItemTriggerScreen.string(action, "type", ""));
        this.operation = ConfiguredItemTriggerScreen.string(action, "operation", defaultOperation());
    }

    @Override
    protected void m_7856_() {
        // The form is at most 680 wide and keeps at least 16 px on each side; half splits a row
        // into two columns with a 6 px gap. For example, width 500 gives w 468, x 16 and half 231.
        int w = Math.min(680, this.f_96543_ - 32), x = (this.f_96543_ - w) / 2, half = (w - 6) / 2;
        this.typeButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseType())
                .m_252987_(x, 32, w, 20).m_253136_());
        // The attribute field leaves 92 px for the 86 px picker button and its 6 px gap.
        this.attributeField = field(x, 70, w - 92, 256);
        this.attributeButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.choose_attribute"), button -> chooseAttribute())
                .m_252987_(x + w - 86, 70, 86, 20).m_253136_());
        this.expressionField = field(x, 108, w, 512);
        this.operationButton = this.m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseOperation())
                .m_252987_(x, 146, w, 20).m_253136_());
        this.valueAField = field(x, 184, half, 160);
        this.valueBField = field(x + half + 6, 184, w - half - 6, 32);
        this.rawButton = this.m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.configured_item.triggers.raw"), button -> openRaw())
                .m_252987_(x, 216, w, 20).m_253136_());
        // The raw editor button would overlap the bottom row on short screens
        this.rawButton.f_93624_ = this.f_96544_ >= 270;
        this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> close())
                .m_252987_(x, this.f_96544_ - 28, half, 20).m_253136_());
        this.m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.configured_item.triggers.apply"), button -> apply())
                .m_252987_(x + half + 6, this.f_96544_ - 28, w - half - 6, 20).m_253136_());
        // Runs last because it sets the text and visibility of the widgets just created. After a
        // rebuild it reads back whatever snapshot saved.
        load();
    }

    private EditBox field(int x, int y, int w, int max) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237119_());
        box.m_94199_(max);
        this.m_142416_(box);
        return box;
    }

    /**
     * The two value fields are shared between kinds. Timed modifiers map them to modifierKey and
     * durationTicks (defaults item_modifier and 40), damage maps them to minimum and maximum
     * (defaults 0 and 1000000000), and health maps the first to maximum (default 0).
     */
    private void load() {
        this.attributeField.m_94144_(ConfiguredItemTriggerScreen.string(this.action, "attribute", "minecraft:generic.attack_damage"));
        this.expressionField.m_94144_(ConfiguredItemTriggerScreen.string(this.action, "expression", "0"));
        this.valueAField.m_94144_(ConfiguredItemTriggerScreen.string(this.action, this.kind.equals("timed_attribute_modifier")
                ? "modifierKey" : this.kind.equals("modify_damage_expression") ? "minimum" : "maximum",
                this.kind.equals("timed_attribute_modifier") ? "item_modifier" : "0"));
        this.valueBField.m_94144_(ConfiguredItemTriggerScreen.string(this.action, this.kind.equals("timed_attribute_modifier")
                ? "durationTicks" : "maximum", this.kind.equals("timed_attribute_modifier") ? "40" : "1000000000"));
        // Re-read because chooseType or the raw editor may have replaced action since the
        // constructor ran.
        this.operation = ConfiguredItemTriggerScreen.string(this.action, "operation", defaultOperation());
        updateControls();
    }

    /**
     * Kinds outside TYPES also fall through to "add".
     */
    private String defaultOperation() {
        return this.kind.equals("timed_attribute_modifier") ? "addition"
                : this.kind.equals("affect_health_expression") ? "heal" : "add";
    }

    /**
     * An empty list makes chooseOperation do nothing, so unknown kinds cannot pick an operation.
     */
    private List<String> operations() {
        return switch (this.kind) {
            case "timed_attribute_modifier" -> List.of("addition", "multiply_base", "multiply_total");
            case "modify_damage_expression" -> List.of("add", "multiply");
            case "affect_health_expression" -> List.of("damage", "heal");
            default -> List.of();
        };
    }

    /**
     * Only timed modifiers use the attribute row. Unknown kinds show just the type button, which
     * displays the raw kind text.
     */
    private void updateControls() {
        boolean known = TYPES.contains(this.kind), timed = this.kind.equals("timed_attribute_modifier");
        this.typeButton.m_93666_(known ? Component.m_237115_("screen.talent_editor.advanced_action.type." + this.kind)
                : Component.m_237113_(this.kind));
        this.attributeField.f_93624_ = timed;
        this.attributeButton.f_93624_ = timed;
        this.expressionField.f_93624_ = known;
        this.operationButton.f_93624_ = known;
        this.valueAField.f_93624_ = known;
        // Health actions have a single bound, so the second value field stays hidden.
        this.valueBField.f_93624_ = known && !this.kind.equals("affect_health_expression");
        this.operationButton.m_93666_(operationLabel(this.operation));
    }

    /**
     * The three attribute-modifier operations use the shared operation keys; every other value
     * uses the advanced_action keys.
     */
    private Component operationLabel(String value) {
        return switch (value) {
            case "addition", "multiply_base", "multiply_total" ->
                    Component.m_237115_("screen.talent_editor.operation." + value);
            default -> Component.m_237115_("screen.talent_editor.advanced_action.operation_value." + value);
        };
    }

    /**
     * The popup starts on the current kind, or on the first entry when indexOf returns -1 for an
     * unknown kind. Picking a different kind discards the whole action and starts again from only
     * type and target, while picking the same kind keeps everything.
     */
    private void chooseType() {
        this.options.open(Component.m_237115_("screen.talent_editor.option.choose"), TYPES.stream()
                .map(value -> Component.m_237115_("screen.talent_editor.advanced_action.type." + value)).toList(),
                Math.max(0, TYPES.indexOf(this.kind)), index -> {
                    if (TYPES.get(index).equals(this.kind)) return;
                    this.kind = TYPES.get(index);
                    this.action = new JsonObject();
                    this.action.addProperty("type", this.kind);
                    this.action.addProperty("target", "self");
                    this.operation = defaultOperation();
                    load();
                }, this.f_96544_);
    }

    /**
     * Preselects the current operation, or the first one when it is not in the list.
     */
    private void chooseOperation() {
        List<String> values = operations();
        if (values.isEmpty()) return;
        this.options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                values.stream().map(this::operationLabel).toList(),
                Math.max(0, values.indexOf(this.operation)), index -> {
                    this.operation = values.get(index);
                    updateControls();
                }, this.f_96544_);
    }

    /**
     * Snapshot comes first so that typed text is in action when the widgets are rebuilt. The
     * picker's callback then writes only the attribute key, and load shows it afterwards.
     */
    private void chooseAttribute() {
        if (this.f_96541_ == null) return;
        snapshot();
        this.f_96541_.m_91152_(new ResourceReferencePickerScreen(
                this, ResourceReferencePickerScreen.Source.ATTRIBUTE, this.bootstrap,
                id -> this.action.addProperty("attribute", id.toString())));
    }

    private void openRaw() {
        if (this.f_96541_ == null) return;
        snapshot();
        // The callback replaces both action and kind, and load re-reads the operation from the new
        // object.
        this.f_96541_.m_91152_(new ConfiguredItemJsonScreen(this, this.action, value -> {
            this.action = value.deepCopy();
            this.kind = ConfiguredItemTriggerScreen.local(ConfiguredItemTriggerScreen.string(this.action, "type", ""));
        }));
    }

    // Stores the current field contents so they survive a trip to a sub-screen
    private void snapshot() {
        // An unknown kind has no form fields, so action is left exactly as the raw editor or
        // constructor set it.
        if (!TYPES.contains(this.kind)) return;
        this.action.addProperty("type", this.kind);
        this.action.addProperty("expression", this.expressionField.m_94155_());
        this.action.addProperty("operation", this.operation);
        if (this.kind.equals("timed_attribute_modifier")) {
            this.action.addProperty("attribute", this.attributeField.m_94155_());
            this.action.addProperty("modifierKey", this.valueAField.m_94155_());
            this.action.addProperty("durationTicks", this.valueBField.m_94155_());
        } else if (this.kind.equals("modify_damage_expression")) {
            this.action.addProperty("minimum", this.valueAField.m_94155_());
            this.action.addProperty("maximum", this.valueBField.m_94155_());
        } else {
            this.action.addProperty("maximum", this.valueAField.m_94155_());
        }
    }

    private void apply() {
        // An unknown kind is returned without validation, since only the raw editor can shape it.
        if (!TYPES.contains(this.kind)) {
            this.parent.replaceSelected(this.action);
            close();
            return;
        }
        try {
            String expression = this.expressionField.m_94155_().strip();
            // Compiled only to check the expression; the result is discarded. An exception from
            // here, or from any parse below, lands in the catch and becomes the status line.
            NumericExpression.compile(expression);
            // Starting from a copy of action keeps any extra keys the form does not show.
            JsonObject next = this.action.deepCopy();
            next.addProperty("type", this.kind);
            next.addProperty("expression", expression);
            next.addProperty("operation", this.operation);
            if (this.kind.equals("timed_attribute_modifier")) {
                String id = this.attributeField.m_94155_().strip();
                // A namespace is required: "generic.attack_damage" is rejected because it has no
                // colon, even if it parses.
                if (ResourceLocation.m_135820_(id) == null || !id.contains(":")) throw new IllegalArgumentException("attribute");
                String key = this.valueAField.m_94155_().strip();
                // Keys are 1 to 160 characters, drawn only from lowercase letters, digits,
                // underscore, dot and hyphen.
                if (!key.matches("[a-z0-9_.-]{1,160}")) throw new IllegalArgumentException("modifierKey");
                int duration = Integer.parseInt(this.valueBField.m_94155_().strip());
                // The duration must be 1 to 1,728,000 ticks; a non-numeric value fails earlier in
                // parseInt.
                if (duration < 1 || duration > 1_728_000) throw new IllegalArgumentException("durationTicks");
                next.addProperty("attribute", id);
                next.addProperty("modifierKey", key);
                next.addProperty("durationTicks", duration);
                next.addProperty("target", "self");
            } else if (this.kind.equals("modify_damage_expression")) {
                double minimum = Double.parseDouble(this.valueAField.m_94155_().strip());
                double maximum = Double.parseDouble(this.valueBField.m_94155_().strip());
                // Requires 0 ≤ minimum ≤ maximum ≤ 1e9 with both finite; NaN and infinities fail
                // isFinite. For example, minimum 5 with maximum 2 is rejected.
                if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum < 0.0
                        || maximum > 1_000_000_000.0 || minimum > maximum) throw new IllegalArgumentException("bounds");
                next.addProperty("minimum", minimum);
                next.addProperty("maximum", maximum);
            } else {
                double maximum = Double.parseDouble(this.valueAField.m_94155_().strip());
                if (!Double.isFinite(maximum) || maximum < 0.0 || maximum > 1_000_000_000.0)
                    throw new IllegalArgumentException("maximum");
                next.addProperty("maximum", maximum);
                next.addProperty("target", "self");
            }
            this.parent.replaceSelected(next);
            close();
        } catch (RuntimeException exception) {
            // The message is the name of the failing field, or the parser's own text for a bad
            // number; the fallback covers exceptions without a message.
            this.status = exception.getMessage() == null ? "Invalid action" : exception.getMessage();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int w = Math.min(680, this.f_96543_ - 32), x = (this.f_96543_ - w) / 2, half = (w - 6) / 2;
        // The panel's 213 px height reaches down past the raw button row, which ends at y 236.
        EditorTheme.panel(graphics, x - 7, 27, w + 14, 213);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        if (this.kind.equals("timed_attribute_modifier")) {
            label(graphics, x, 59, "attribute"); label(graphics, x, 173, "modifier_key");
            label(graphics, x + half + 6, 173, "duration");
        } else if (this.kind.equals("modify_damage_expression")) {
            label(graphics, x, 173, "minimum"); label(graphics, x + half + 6, 173, "maximum");
        } else if (this.kind.equals("affect_health_expression")) label(graphics, x, 173, "maximum");
        if (TYPES.contains(this.kind)) { label(graphics, x, 97, "expression"); label(graphics, x, 135, "operation"); }
        // Drawn just above the bottom buttons and trimmed to the form width.
        if (!this.status.isBlank())
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), x, this.f_96544_ - 47, -34953, false);
        // Drawn last so the popup lies over every widget and label.
        this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    private void label(GuiGraphics graphics, int x, int y, String suffix) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.configured_item.triggers." + suffix), x, y, -6639676, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the popup is open it gets first claim on clicks, scrolling and keys, so they do
        // not reach the widgets underneath.
        if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.options.mouseScrolled(delta, this.f_96544_)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.options.keyPressed(keyCode, this.f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters are swallowed while the popup is open.
        return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    private void close() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Field text is saved into action first so that it survives the widgets being rebuilt.
        snapshot();
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public void m_7379_() { close(); }
}
