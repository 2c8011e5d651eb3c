/*
 * Form for creating, copying or editing a configured item definition. The constructor copies the
 * draft's simple settings into screen fields, and the text boxes write typed text into the *Value
 * strings. Sub-screens replace trigger, loot, attribute and use data on the shared draft through
 * the update* callbacks, and each callback clears stale messages. On submit, readValues checks the
 * text fields, and the toggles and text are folded into JSON built from a snapshot of the draft.
 * After a successful commit, committed locks the id and moves the base revision forward, so later
 * saves edit the stored definition.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.ValidationResultPacket;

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

public final class ConfiguredItemEditScreen extends EditorDefinitionScreen {
	/**
	 * Required-mod ids must be a lowercase letter followed by 1 to 63 lowercase letters, digits,
	 * underscores or hyphens, so 2 to 64 characters in total; "a" alone is rejected.
	 */
	private static final String MOD_ID_PATTERN = "[a-z][a-z0-9_-]{1,63}";
	private final EditorBootstrap bootstrap;
	private final ConfiguredItemDraft draft;
	/**
	 * Replaced only after a commit, by re-parsing the id field's text.
	 */
	private ResourceLocation definitionId;
	private boolean existing;
	/**
	 * Taken from the bootstrap at construction and passed to sendDefinition with each submission;
	 * after a commit it becomes the active revision reported back.
	 */
	private long baseRevision;
	private boolean enabled;
	private boolean glint;
	private boolean curiosEquippable;
	private List<String> curiosSlots;
	private boolean mainhandOnly;
	/**
	 * These hold the latest typed text, so each time the widgets are rebuilt the fields are
	 * refilled with it rather than with the draft's original values.
	 */
	private String idValue;
	private String nameValue;
	private String descriptionValue;
	private String modelValue;
	private String modsValue;
	private EditBox idField;
	private EditBox nameField;
	private EditBox descriptionField;
	private EditBox modelField;
	private EditBox modsField;
	private Button referencesButton;
	private Button curiosButton;
	private String localStatus = "";
	/**
	 * One popup is shared by the three option buttons; while it is open it gets mouse, scroll, key
	 * and character input before the form.
	 */
	private final EditorOptionPopup itemOptions = new EditorOptionPopup();

	/**
	 * Draft settings are copied once here; from then on the screen fields are the source of truth
	 * until submit writes them back. Custom model data is kept as text so it can be edited freely
	 * and checked later.
	 */
	private ConfiguredItemEditScreen(EditorBootstrap bootstrap, ConfiguredItemDraft draft,
			ResourceLocation id, boolean existing) {
		super(Component.m_237115_(existing
				? "screen.talent_editor.configured_item.edit.title"
				: "screen.talent_editor.configured_item.create.title"));
		this.bootstrap = bootstrap;
		this.draft = draft;
		this.definitionId = id;
		this.existing = existing;
		this.baseRevision = bootstrap.revision();
		this.enabled = draft.enabled();
		this.glint = draft.glint();
		this.curiosEquippable = draft.curiosEquippable();
		this.curiosSlots = draft.curiosSlots();
		this.mainhandOnly = draft.mainhandOnly();
		this.idValue = id.toString();
		this.nameValue = draft.name();
		this.descriptionValue = draft.descriptionEditorText();
		this.modelValue = Integer.toString(draft.customModelData());
		this.modsValue = draft.requiredMods();
	}

	/**
	 * New definitions start at custom:new_item with a fresh draft, and the id stays editable.
	 */
	public static ConfiguredItemEditScreen createNew(EditorBootstrap bootstrap) {
		return new ConfiguredItemEditScreen(bootstrap, ConfiguredItemDraft.create(),
				new ResourceLocation("custom", "new_item"), false);
	}

	public static ConfiguredItemEditScreen editExisting(EditorBootstrap bootstrap, ResourceLocation id, String json) {
		return new ConfiguredItemEditScreen(bootstrap, ConfiguredItemDraft.parse(json), id, true);
	}

	/**
	 * Parses existing JSON but passes existing=false, so the id stays editable and the references
	 * screen will not open.
	 */
	static ConfiguredItemEditScreen copyOf(EditorBootstrap bootstrap, ResourceLocation id, String json) {
		return new ConfiguredItemEditScreen(bootstrap, ConfiguredItemDraft.parse(json), id, false);
	}

	@Override
	protected void m_7856_() {
		int formWidth = Math.min(680, f_96543_ - 32);
		int x = (f_96543_ - formWidth) / 2;
		// Rows are 34 pixels apart on screens at least 280 tall, otherwise 30; for example, height
		// 300 puts the toggle row at 38 + 34*4 = 174.
		int rowStep = f_96544_ >= 280 ? 34 : 30;
		int toggleY = 38 + rowStep * 4;
		int useY = toggleY + 26;

		idField = field(x, 38, formWidth, idValue, 256, value -> idValue = value);
		// The id can only be typed for definitions that have not been saved yet.
		idField.m_94186_(!existing);
		nameField = field(x, 38 + rowStep, formWidth, nameValue, 512, value -> nameValue = value);
		descriptionField = field(x, 38 + rowStep * 2, formWidth, descriptionValue, 4096,
				value -> descriptionValue = value);
		int gap = 6;
		// The model and mods fields share the fourth row; at formWidth 680 each gets (680-6)/2 =
		// 337 pixels.
		int half = (formWidth - gap) / 2;
		modelField = field(x, 38 + rowStep * 3, half, modelValue, 8, value -> modelValue = value);
		modsField = field(x + half + gap, 38 + rowStep * 3, formWidth - half - gap, modsValue, 2048,
				value -> modsValue = value);

		// With four buttons, the last one absorbs the rounding remainder: at formWidth 680,
		// toggleWidth = 165 and the last button is 680 - 3*171 = 167 wide.
		int toggleWidth = (formWidth - gap * 3) / 4;
		m_142416_(EditorWidgets.button(enabledLabel(), button -> {
			enabled = !enabled;
			button.m_93666_(enabledLabel());
		}).m_252987_(x, toggleY, toggleWidth, 20).m_253136_());
		// The popup's labels are built when the button is pressed, so they reflect the current
		// toggle and list states.
		m_142416_(EditorWidgets.button(tr("item_appearance"),
				button -> itemOptions.open(tr("item_appearance"), List.of(glintLabel(),
						Component.m_237115_("screen.talent_editor.configured_item.import_icon")), 0, choice -> {
					if (choice == 0) glint = !glint;
					else openIconImport();
				}, f_96544_)).m_252987_(x + toggleWidth + gap, toggleY, toggleWidth, 20).m_253136_());
		m_142416_(EditorWidgets.button(tr("item_behavior"),
				button -> itemOptions.open(tr("item_behavior"), List.of(
						attributesLabel(),
						lootLabel(), useLabel()), 0, choice -> {
					if (choice == 0) openAttributeModifiers();
					else if (choice == 1) openLootRules();
					else if (!ConfiguredItem.isSystemDefinitionId(definitionId)) openUseSettings();
				}, f_96544_)).m_252987_(x + (toggleWidth + gap) * 2, toggleY, toggleWidth, 20).m_253136_());
		m_142416_(EditorWidgets.button(tr("item_advanced"),
				button -> itemOptions.open(tr("item_advanced"), List.of(
						triggersLabel(), curiosLabel(), mainhandLabel()), 0, choice -> {
							if (choice == 0) openTriggers();
							else if (choice == 1) openCuriosSlots();
							else {
								// Turning mainhand-only on also clears curios equippability;
								// turning it off does not restore it.
								mainhandOnly = !mainhandOnly;
								if (mainhandOnly) curiosEquippable = false;
							}
						}, f_96544_)).m_252987_(x + (toggleWidth + gap) * 3, toggleY, formWidth - (toggleWidth + gap) * 3, 20).m_253136_());

		int bottomY = f_96544_ - 28;
		int buttonWidth = Math.max(54, (formWidth - gap * 3) / 4);
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnList())
				.m_252987_(x, bottomY, buttonWidth, 20).m_253136_());
		// The count on this label is computed once, from definitionId; the click handler instead
		// parses the id currently in the field.
		referencesButton = m_142416_(EditorWidgets.button(DefinitionReferenceScreen.buttonLabel(
				DefinitionReferenceScreen.inboundCount(bootstrap, DefinitionKind.ITEM, definitionId)),
				button -> definitionActions(bootstrap,
						ResourceLocation.m_135820_(idField.m_94155_().strip()), existing, this::openReferences))
				.m_252987_(x + buttonWidth + gap, bottomY, buttonWidth, 20).m_253136_());
		// The button is always active; openReferences itself does nothing unless the definition
		// already exists.
		referencesButton.f_93623_ = true;
		m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.validate"),
				button -> submit(false)).m_252987_(x + (buttonWidth + gap) * 2, bottomY,
				buttonWidth, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.save"),
				EditorTheme.Tone.PRIMARY, button -> submit(true))
				.m_252987_(x + (buttonWidth + gap) * 3, bottomY,
				formWidth - (buttonWidth + gap) * 3, 20).m_253136_());
		watchDefinition(DefinitionKind.ITEM);
	}

	private EditBox field(int x, int y, int width, String value, int maxLength,
			Consumer<String> responder) {
		// Every edit clears both the server validation result and the local error, so neither
		// message outlives a change.
		EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
		field.m_94199_(maxLength);
		field.m_94144_(value);
		field.m_94151_(text -> {
			responder.accept(text);
			ClientEditorState.clearValidation();
			localStatus = "";
		});
		m_142416_(field);
		return field;
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The panel is drawn before the widgets so it sits behind them, and the popup is drawn
		// last so it covers everything.
		m_280273_(graphics);
		int formWidth = Math.min(680, f_96543_ - 32);
		int x = (f_96543_ - formWidth) / 2;
		EditorTheme.panel(graphics, x - 8, 24, formWidth + 16,
				Math.min(224, f_96544_ - 60));
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		int half = (formWidth - 6) / 2;
		int rowStep = f_96544_ >= 280 ? 34 : 30;
		EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
		label(graphics, "screen.talent_editor.configured_item.id", x, 27);
		label(graphics, "screen.talent_editor.configured_item.name", x, 28 + rowStep);
		label(graphics, "screen.talent_editor.configured_item.description", x, 28 + rowStep * 2);
		label(graphics, "screen.talent_editor.configured_item.model", x, 28 + rowStep * 3);
		label(graphics, "screen.talent_editor.configured_item.required_mods",
				x + half + 6, 28 + rowStep * 3);
		// The help text sits at a fixed y of 230, below the panel, and is only drawn on screens at
		// least 300 tall.
		if (f_96544_ >= 300) {
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(
					Component.m_237115_("screen.talent_editor.configured_item.help").getString(),
					formWidth), x, 230, -6639676, false);
		}
		renderResult(graphics, x, formWidth);
		itemOptions.render(graphics, f_96547_, f_96543_, f_96544_);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// When the popup consumes a click, the form underneath never sees it.
		return itemOptions.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)
				|| super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		return itemOptions.mouseScrolled(delta, f_96544_) || super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int mods) {
		return itemOptions.keyPressed(keyCode, f_96544_) || super.m_7933_(keyCode, scanCode, mods);
	}

	@Override
	public boolean m_5534_(char typed, int mods) {
		// While the popup is open, typed characters are swallowed so they cannot reach a focused
		// text field behind it.
		return itemOptions.isOpen() || super.m_5534_(typed, mods);
	}

	private void label(GuiGraphics graphics, String key, int x, int y) {
		graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, -6639676, false);
	}

	private void renderResult(GuiGraphics graphics, int x, int formWidth) {
		renderSubmissionResult(graphics, x, formWidth, localStatus);
	}

	/**
	 * Returns without sending if a submission is already pending or the fields fail readValues,
	 * which sets the error status itself.
	 */
	private void submit(boolean commit) {
		if (submissionPending()) return;
		Values values = readValues();
		if (values == null) return;
		ClientEditorState.clearValidation();
		localStatus = Component.m_237115_("screen.talent_editor.result.waiting").getString();
		// toJson runs on a draft freshly parsed from the snapshot rather than on this.draft. The
		// name is stripped, but the description is sent exactly as typed.
		sendDefinition(baseRevision, values.id(), ConfiguredItemDraft.parse(draft.snapshot()).toJson(
				values.name(), descriptionField.m_94155_(), enabled, values.customModelData(),
				glint, curiosEquippable, mainhandOnly, curiosSlots, values.requiredMods()), commit);
	}

	private Values readValues() {
		ResourceLocation id = ResourceLocation.m_135820_(idField.m_94155_().strip());
		// An explicit namespace is required: "new_item" would parse in the default namespace but
		// is rejected because it lacks a colon.
		if (id == null || !idField.m_94155_().strip().contains(":")) {
			return invalid("screen.talent_editor.configured_item.invalid_id");
		}
		String name = nameField.m_94155_().strip();
		if (name.isBlank()) return invalid("screen.talent_editor.form.empty_name");
		int customModelData;
		try {
			customModelData = Integer.parseInt(modelField.m_94155_().strip());
			// Valid range is 0 to 16777215; "-1" and "16777216" take the same invalid-model path
			// as non-numeric text.
			if (customModelData < 0 || customModelData > 0x00FFFFFF) throw new NumberFormatException();
		} catch (NumberFormatException ignored) {
			return invalid("screen.talent_editor.configured_item.invalid_model");
		}
		List<String> requiredMods = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		// Entries are comma-separated and blanks are skipped, so "ab, ,cd," yields [ab, cd].
		// Entries are lowercased before checking, so "Ab, ab" counts as a duplicate and is
		// rejected.
		for (String raw : modsField.m_94155_().split(",")) {
			String mod = raw.strip().toLowerCase(Locale.ROOT);
			if (mod.isBlank()) continue;
			if (!mod.matches(MOD_ID_PATTERN) || !seen.add(mod)) {
				return invalid("screen.talent_editor.configured_item.invalid_mods");
			}
			requiredMods.add(mod);
		}
		return new Values(id, name, customModelData, List.copyOf(requiredMods));
	}

	/**
	 * Sets the error status and returns null, so callers can write return invalid(key).
	 */
	private Values invalid(String key) {
		ClientEditorState.clearValidation();
		localStatus = Component.m_237115_(key).getString();
		return null;
	}

	private Component enabledLabel() {
		return Component.m_237115_(enabled
				? "screen.talent_editor.configured_item.enabled_yes"
				: "screen.talent_editor.configured_item.enabled_no");
	}

	private Component glintLabel() {
		return Component.m_237115_(glint
				? "screen.talent_editor.configured_item.glint_yes"
				: "screen.talent_editor.configured_item.glint_no");
	}

	private Component curiosLabel() {
		// Mainhand-only overrides the curios setting; an empty slot list means any slot.
		if (!curiosEquippable || mainhandOnly) {
			return Component.m_237115_("screen.talent_editor.configured_item.curios_no");
		}
		return curiosSlots.isEmpty() ? Component.m_237115_("screen.talent_editor.configured_item.curios_any")
				: Component.m_237110_("screen.talent_editor.configured_item.curios_count", curiosSlots.size());
	}

	private void openCuriosSlots() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new ConfiguredItemCuriosSlotsScreen(this, curiosEquippable, mainhandOnly, curiosSlots));
		}
	}

	void updateCuriosSlots(boolean enabled, List<String> slots) {
		// Keeps curios and mainhand-only from both being on, even if the sub-screen reports curios
		// as enabled.
		curiosEquippable = enabled && !mainhandOnly;
		// An immutable copy, so later changes to the caller's list cannot alter this screen's
		// slots.
		curiosSlots = List.copyOf(slots);
		ClientEditorState.clearValidation();
		localStatus = "";
	}

	private Component mainhandLabel() {
		return Component.m_237115_(mainhandOnly
				? "screen.talent_editor.configured_item.mainhand_only"
				: "screen.talent_editor.configured_item.any_equipment");
	}

	private Component triggersLabel() {
		return Component.m_237110_("screen.talent_editor.configured_item.triggers_button",
				draft.triggers().size());
	}

	private void openTriggers() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new ConfiguredItemTriggerScreen(this, bootstrap, draft.triggers()));
		}
	}

	void updateTriggers(List<JsonObject> triggers) {
		draft.replaceTriggers(triggers);
		ClientEditorState.clearValidation();
		localStatus = "";
	}

	private Component lootLabel() {
		return Component.m_237110_("screen.talent_editor.configured_item.loot_button",
				draft.lootRules().size());
	}

	private Component attributesLabel() {
		return Component.m_237110_("screen.talent_editor.configured_item.attributes_button",
				draft.attributeModifiers().size());
	}

	private void openAttributeModifiers() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new ConfiguredItemAttributeScreen(this, bootstrap, draft.attributeModifiers()));
		}
	}

	void updateAttributeModifiers(List<ConfiguredItemDraft.AttributeModifierDraft> modifiers) {
		draft.replaceAttributeModifiers(modifiers);
		ClientEditorState.clearValidation();
		localStatus = "";
	}

	private Component useLabel() {
		if (ConfiguredItem.isSystemDefinitionId(definitionId)) {
			return Component.m_237115_("screen.talent_editor.configured_item.use_button_system");
		}
		ConfiguredItemDraft.UseDraft use = draft.use();
		if (!use.editable()) {
			return Component.m_237115_("screen.talent_editor.configured_item.use_button_read_only");
		}
		return Component.m_237110_("screen.talent_editor.configured_item.use_button",
				Component.m_237115_("options." + (use.enabled() ? "on" : "off")),
				use.actions().size());
	}

	private void openUseSettings() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new ConfiguredItemUseScreen(this, bootstrap, draft.use()));
		}
	}

	private void openIconImport() {
		if (f_96541_ == null) return;
		ResourceLocation id = ResourceLocation.m_135820_(idField.m_94155_().strip());
		// Unparseable text becomes 0, which then fails the model check. Unlike readValues, 0 is
		// rejected here because icon import needs a positive model number.
		int model; try { model = Integer.parseInt(modelField.m_94155_().strip()); }
		catch (NumberFormatException ignored) { model = 0; }
		if (id == null || !idField.m_94155_().strip().contains(":")) {
			invalid("screen.talent_editor.configured_item.invalid_id");
		} else if (model <= 0 || model > 0x00FFFFFF) {
			invalid("screen.talent_editor.configured_item.icon_requires_model");
		} else f_96541_.m_91152_(new ClientResourceImportScreen(this, id, model));
	}

	void updateUse(ConfiguredItemDraft.UseDraft use) {
		draft.replaceUse(use);
		ClientEditorState.clearValidation();
		localStatus = "";
	}

	private void openLootRules() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new ConfiguredItemLootScreen(this, bootstrap, draft.lootRules()));
		}
	}

	void updateLootRules(List<ConfiguredItemDraft.LootRuleDraft> rules) {
		draft.replaceLootRules(rules);
		ClientEditorState.clearValidation();
		localStatus = "";
	}

	private void openReferences() {
		// The references screen and its count use latestBootstrap's result rather than the
		// bootstrap this screen was built with.
		EditorBootstrap bootstrap = latestBootstrap(this.bootstrap);
		if (existing && f_96541_ != null) {
			f_96541_.m_91152_(new DefinitionReferenceScreen(this, bootstrap, DefinitionKind.ITEM,
				definitionId, DefinitionReferenceScreen.inboundCount(bootstrap,
				DefinitionKind.ITEM, definitionId)));
		}
	}

	/**
	 * Back and close both go through leaveDefinition, with leaveNow as the action it may run.
	 */
	private void returnList() { leaveDefinition(this::leaveNow); }

	private void leaveNow() {
		if (f_96541_ == null) return;
		EditorBootstrap latest = ClientEditorState.bootstrap();
		// Falls back to this screen's own bootstrap when ClientEditorState has none.
		f_96541_.m_91152_(new ConfiguredItemListScreen(latest == null ? bootstrap : latest));
	}

	@Override
	public void m_7379_() {
		returnList();
	}

	private record Values(ResourceLocation id, String name, int customModelData, List<String> requiredMods) { }

	@Override
	protected String draftState() { return fieldsState() + enabled + glint + curiosEquippable + curiosSlots + mainhandOnly + draft.snapshot(); }
	@Override
	protected void saveDraft() { submit(true); }

	@Override
	protected void committed(ValidationResultPacket value) {
		// After a commit, the base revision becomes the active one, the id is locked, and
		// definitionId follows the saved id text, so later saves update that definition.
		baseRevision = value.activeRevision(); existing = true;
		idField.m_94186_(false);
		ResourceLocation saved = ResourceLocation.m_135820_(idField.m_94155_().strip());
		if (saved != null) definitionId = saved;
		if (referencesButton != null) referencesButton.f_93623_ = true;
	}
}
