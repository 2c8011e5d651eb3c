/*
 * Edits one particle-spawning action of a talent as JSON. The screen loads an existing action from
 * the owner's draft, or starts empty, and shows edit boxes plus two choice buttons. It rebuilds a
 * JSON object through serialize: leniently before handing off to the particle picker or the color
 * screen, and strictly before preview or save. Color, alpha, size, hue and condition keys are not
 * edited here; they live in draft, are filled by the color screen's callback and are copied
 * through on each serialize. Save writes the result into the owner's draft and clears validation
 * state before returning to the parent.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ParticleTint;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

final class TalentParticleActionScreen extends EditorScreen {
	private final Screen parent;
	private final TalentEditScreen owner;
	/**
	 * Address of the action inside the owner's draft; a negative actionIndex marks a new action
	 * and is passed unchanged to putAdvancedAction on save.
	 */
	private final TalentDraft.AdvancedActionLocation location;
	private final int triggerIndex;
	private final int actionIndex;
	/**
	 * Last serialized state, also holding the keys this screen has no fields for. Each serialize
	 * call and the color screen's callback replace it, so it must stay non-null.
	 */
	private JsonObject draft;
	private final EditorOptionPopup options = new EditorOptionPopup();
	private EditBox particle;
	private EditBox count;
	private EditBox radius;
	private EditBox speed;
	private EditBox duration;
	private EditBox interval;
	private EditBox distance;
	private EditBox cooldown;
	private EditBox previewDistance;
	private EditBox atTick;
	/**
	 * Current choice-button selections, kept as plain strings because they are written to JSON as
	 * they are and only change through the option popup.
	 */
	private String anchor;
	private String motion;
	/**
	 * Error text shown under the form; any edit in a field clears it.
	 */
	private String status = "";

	TalentParticleActionScreen(Screen parent, TalentEditScreen owner,
			TalentDraft.AdvancedActionLocation location, int triggerIndex, int actionIndex) {
		super(Component.m_237115_("screen.talent_editor.particles.title"));
		this.parent = parent;
		this.owner = owner;
		this.location = location;
		this.triggerIndex = triggerIndex;
		this.actionIndex = actionIndex;
		// With a negative index the draft is empty, so value() supplies the default for every
		// field.
		this.draft = actionIndex < 0
				? new JsonObject()
				: owner.draft().advancedAction(location, triggerIndex, actionIndex);
		this.anchor = value("anchor", "body");
		this.motion = value("motion", "burst");
	}

	@Override
	protected void m_7856_() {
		// Content is at most 690 wide with 16 px margins on each side; for a 400-wide screen w =
		// 368, x = 16, half = 180, third = 117 and quarter = 86.
		int w = Math.min(690, this.f_96543_ - 32);
		int x = (this.f_96543_ - w) / 2;
		int half = (w - 8) / 2;
		boolean presentation = presentationLocation();
		int third = (w - 16) / 3;
		// Below 310 px of height the form packs into four columns per row. Render uses the same
		// threshold to place its labels.
		boolean compact = this.f_96544_ < 310;
		int quarter = (w - 24) / 4;
		int particleY = compact ? 43 : 52;
		this.particle = field(x, particleY, w - 112, value("particle", "minecraft:end_rod"));
		m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.particles.search"),
				button -> openPicker()).m_252987_(x + w - 106, particleY, 106, 20).m_253136_());
		if (compact) {
			this.count = field(x, 78, quarter, value("count", "8"));
			this.radius = field(x + quarter + 8, 78, quarter, value("radius", "0.7"));
			this.speed = field(x + (quarter + 8) * 2, 78, quarter, value("speed", "0.03"));
			this.duration = field(x + (quarter + 8) * 3, 78, w - (quarter + 8) * 3,
					value("durationTicks", "1"));
			this.interval = field(x, 113, quarter, value("intervalTicks", "4"));
			this.distance = field(x + quarter + 8, 113, quarter, value("viewDistance", "24"));
			this.cooldown = field(x + (quarter + 8) * 2, 113, quarter, value("cooldownTicks", "10"));
			this.previewDistance = field(x + (quarter + 8) * 3, 113, w - (quarter + 8) * 3,
					value("previewCameraDistance", "4"));
			// The start-tick field exists only for presentation locations; elsewhere atTick stays
			// null and serialize never reads it.
			if (presentation) {
				this.atTick = field(x, 148, half, value("atTick", "0"));
			}
		} else {
			this.count = field(x, 92, half, value("count", "8"));
			this.radius = field(x + half + 8, 92, half, value("radius", "0.7"));
			this.speed = field(x, 132, presentation ? third : half, value("speed", "0.03"));
			this.duration = field(x + (presentation ? third : half) + 8, 132, presentation ? third : half,
					value("durationTicks", "1"));
			if (presentation) {
				this.atTick = field(x + (third + 8) * 2, 132, w - (third + 8) * 2, value("atTick", "0"));
			}
			this.interval = field(x, 172, third, value("intervalTicks", "4"));
			this.distance = field(x + third + 8, 172, third, value("viewDistance", "24"));
			this.cooldown = field(x, 212, half, value("cooldownTicks", "10"));
			this.previewDistance = field(x + half + 8, 212, half, value("previewCameraDistance", "4"));
		}
		// The anchor popup opens at the current choice's index, or 0 if the stored value is not in
		// the list, and the button label is refreshed after a pick.
		m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
			List<String> choices = List.of("feet", "body", "head");
			this.options.open(Component.m_237115_("screen.talent_editor.option.choose"),
					choices.stream().map(value -> choice("anchor", value)).toList(),
					Math.max(0, choices.indexOf(this.anchor)), index -> {
						this.anchor = choices.get(index);
						button.m_93666_(choice("anchor", this.anchor));
					}, this.f_96544_);
		}).m_252987_(compact ? (presentation ? x + half + 8 : x)
				: x + (third + 8) * 2,
				compact ? 148 : 172, compact ? (presentation ? half : w) : w - (third + 8) * 2, 20)
				.m_253136_()).m_93666_(choice("anchor", this.anchor));
		m_142416_(EditorWidgets.button(Component.m_237119_(), button -> {
			// Works like the anchor button, with six motion styles.
			List<String> choices = List.of("burst", "inward", "outward", "spiral", "ring", "fountain");
			this.options.open(Component.m_237115_("screen.talent_editor.option.choose"),
					choices.stream().map(value -> choice("motion", value)).toList(),
					Math.max(0, choices.indexOf(this.motion)), index -> {
						this.motion = choices.get(index);
						button.m_93666_(choice("motion", this.motion));
					}, this.f_96544_);
		}).m_252987_(x, compact ? 183 : 252, half, 20).m_253136_()).m_93666_(choice("motion", this.motion));
		m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.particles.preview"),
				button -> preview()).m_252987_(x + half + 8, compact ? 183 : 252, half, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> close())
				.m_252987_(x, this.f_96544_ - 28, 90, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.particles.color.open"), button -> openColor())
				.m_252987_(x + 98, this.f_96544_ - 28, 110, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> save())
				.m_252987_(x + 216, this.f_96544_ - 28, w - 216, 20).m_253136_());
	}

	private EditBox field(int x, int y, int width, String initial) {
		EditBox box = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
		box.m_94199_(160);
		box.m_94144_(initial);
		// Any keystroke in a field wipes the previous error message.
		box.m_94151_(text -> this.status = "");
		m_142416_(box);
		return box;
	}

	private Component choice(String field, String value) {
		return Component.m_237115_("screen.talent_editor.particles." + field + "." + value);
	}

	private void openPicker() {
		try {
			// A lenient serialize keeps draft in step with the fields before leaving. If a number
			// fails to parse, the older draft is kept and the picker still opens.
			draft = serialize(false);
		} catch (RuntimeException ignored) {
		}
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(new ParticleTypePickerScreen(this,
					ResourceLocation.m_135820_(this.particle.m_94155_().strip()), id -> {
						// The picked id goes into draft as well as the edit box, because the form
						// is rebuilt from draft when this screen is shown again.
						draft.addProperty("particle", id.toString());
						particle.m_94144_(id.toString());
					}));
		}
	}

	private void save() {
		try {
			// Strict serialize throws on any bad value, so nothing reaches the owner's draft
			// unless the whole form is valid.
			owner.draft().putAdvancedAction(location, triggerIndex, actionIndex, serialize(true));
			ClientEditorState.clearValidation();
			close();
		} catch (RuntimeException e) {
			// Parse and range failures become the status line; an exception without a message gets
			// a fixed fallback.
			status = e.getMessage() == null ? "Invalid particle settings" : e.getMessage();
		}
	}

	private void openColor() {
		try {
			draft = serialize(false);
		} catch (RuntimeException ignored) {
		}
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(
					new TalentParticleColorScreen(this, draft, colored -> draft = colored));
		}
	}

	/**
	 * Builds the action JSON from the fields plus the keys carried in draft. The range checks in
	 * integer and decimal run in both modes, so a lenient call can still throw; strict mode adds
	 * the particle, budget and color-key checks.
	 */
	private JsonObject serialize(boolean strict) {
		JsonObject result = new JsonObject();
		result.addProperty("type", "talent_editor:spawn_particles");
		String id = particle.m_94155_().strip();
		ResourceLocation parsed = ResourceLocation.m_135820_(id);
		// In strict mode the id must contain a namespace, parse, and name a SimpleParticleType in
		// the Forge registry.
		if (strict && (!id.contains(":") || parsed == null
				|| !(ForgeRegistries.PARTICLE_TYPES.getValue(parsed) instanceof SimpleParticleType))) {
			throw new IllegalArgumentException(Component.m_237115_(
					"screen.talent_editor.particles.invalid_particle").getString());
		}
		result.addProperty("particle", id);
		result.addProperty("anchor", anchor);
		result.addProperty("motion", motion);
		int countValue = integer(count, 1, 32);
		double radiusValue = decimal(radius, 0.0, 4.0);
		double speedValue = decimal(speed, 0.0, 0.3);
		int durationValue = integer(duration, 1, 60);
		int intervalValue = integer(interval, 1, 20);
		double distanceValue = decimal(distance, 4.0, 64.0);
		double previewDistanceValue = decimal(previewDistance, 2.0, 16.0);
		int cooldownValue = integer(cooldown, 0, 1_200);
		// Caps the total particles spawned over all emission ticks.
		if (strict && countValue * (1 + (durationValue - 1) / intervalValue) > 256) {
			throw new IllegalArgumentException(Component.m_237115_(
					"screen.talent_editor.particles.budget").getString());
		}
		result.addProperty("count", countValue);
		result.addProperty("radius", radiusValue);
		result.addProperty("speed", speedValue);
		result.addProperty("durationTicks", durationValue);
		result.addProperty("intervalTicks", intervalValue);
		result.addProperty("viewDistance", distanceValue);
		result.addProperty("previewCameraDistance", previewDistanceValue);
		// atTick is read only for presentation locations, matching where init created its field.
		if (presentationLocation()) {
			result.addProperty("atTick", integer(atTick, 0, 2_400));
		}
		// These keys come only from draft, as set by the color screen, and are validated again in
		// strict mode.
		for (String key : List.of("alphaFrom", "alphaTo")) {
			if (!draft.has(key)) {
				continue;
			}
			double alpha = draft.get(key).getAsDouble();
			if (strict && (!Double.isFinite(alpha) || alpha < 0 || alpha > 1)) {
				throw new IllegalArgumentException("0..1");
			}
			result.addProperty(key, alpha);
		}
		for (String key : List.of("colorFrom", "colorTo")) {
			if (!draft.has(key)) {
				continue;
			}
			String raw = draft.get(key).getAsString().strip();
			if (strict) {
				ParticleTint.parse(raw);
			}
			// A blank color is dropped rather than written as an empty string.
			if (!raw.isEmpty()) {
				result.addProperty(key, raw);
			}
		}
		if (draft.has("hueShiftDegrees")) {
			double hue = draft.get("hueShiftDegrees").getAsDouble();
			if (strict && (!Double.isFinite(hue) || Math.abs(hue) > 180)) {
				throw new IllegalArgumentException("-180..180");
			}
			result.addProperty("hueShiftDegrees", hue);
		}
		for (String key : List.of("sizeFrom", "sizeTo")) {
			if (!draft.has(key)) {
				continue;
			}
			double size = draft.get(key).getAsDouble();
			if (strict && (!Double.isFinite(size) || size < 0.1 || size > 4)) {
				throw new IllegalArgumentException("0.1..4");
			}
			result.addProperty(key, size);
		}
		result.addProperty("cooldownTicks", cooldownValue);
		// Condition objects are deep-copied so the result shares no JSON tree with draft.
		if (draft.has("enabledWhen")) {
			result.add("enabledWhen", draft.get("enabledWhen").deepCopy());
		}
		if (draft.has("disabledWhen")) {
			result.add("disabledWhen", draft.get("disabledWhen").deepCopy());
		}
		return result;
	}

	/**
	 * Whitespace is stripped before parsing; non-numeric text throws NumberFormatException, whose
	 * message then becomes the status.
	 */
	private int integer(EditBox box, int min, int max) {
		int value = Integer.parseInt(box.m_94155_().strip());
		if (value < min || value > max) {
			throw new IllegalArgumentException(min + ".." + max);
		}
		return value;
	}

	private double decimal(EditBox box, double min, double max) {
		double value = Double.parseDouble(box.m_94155_().strip());
		// NaN would pass both range comparisons, so finiteness is checked first.
		if (!Double.isFinite(value) || value < min || value > max) {
			throw new IllegalArgumentException(min + ".." + max);
		}
		return value;
	}

	private void preview() {
		// Preview needs a loaded world and player; without them the button does nothing.
		if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.f_91074_ == null) {
			return;
		}
		try {
			// A successful preview also updates draft, so the form is rebuilt from the checked
			// values when the preview screen returns here.
			draft = serialize(true);
			this.f_96541_.m_91152_(new TalentParticlePreviewScreen(this, draft));
		} catch (RuntimeException e) {
			status = e.getMessage() == null ? "Invalid particle settings" : e.getMessage();
		}
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		int w = Math.min(690, this.f_96543_ - 32);
		int x = (this.f_96543_ - w) / 2;
		int half = (w - 8) / 2;
		// The panel is capped at 270 px and shrinks with the screen height. It is drawn before the
		// widgets so they sit on top.
		EditorTheme.panel(graphics, x - 7, 24, w + 14, Math.min(270, this.f_96544_ - 54));
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
		// Compact labels mirror init's compact layout, each 12 px above its field; this branch
		// returns early after drawing the status and the popup.
		if (this.f_96544_ < 310) {
			int quarter = (w - 24) / 4;
			label(graphics, "particle", x, 31);
			label(graphics, "count_short", x, 66);
			label(graphics, "radius_short", x + quarter + 8, 66);
			label(graphics, "speed_short", x + (quarter + 8) * 2, 66);
			label(graphics, "duration_short", x + (quarter + 8) * 3, 66);
			label(graphics, "interval_short", x, 101);
			label(graphics, "distance_short", x + quarter + 8, 101);
			label(graphics, "cooldown_short", x + (quarter + 8) * 2, 101);
			label(graphics, "preview_distance_short", x + (quarter + 8) * 3, 101);
			if (presentationLocation()) {
				label(graphics, "at_tick_short", x, 136);
			}
			if (!this.status.isBlank()) {
				// Status is trimmed to the content width so long parser messages stay inside the
				// panel.
				graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), x, this.f_96544_ - 37, 0xfff09b9b, false);
			}
			// The popup is drawn last so it covers the form.
			this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
			return;
		}
		label(graphics, "particle", x, 40);
		label(graphics, "count", x, 80);
		boolean presentation = presentationLocation();
		int third = (w - 16) / 3;
		label(graphics, "radius", x + half + 8, 80);
		label(graphics, "speed", x, 120);
		label(graphics, "duration", x + (presentation ? third : half) + 8, 120);
		label(graphics, "interval", x, 160);
		label(graphics, "distance", x + third + 8, 160);
		label(graphics, "cooldown", x, 200);
		label(graphics, "preview_distance", x + half + 8, 200);
		if (presentation) {
			label(graphics, "at_tick", x + (third + 8) * 2, 120);
		}
		if (!this.status.isBlank()) {
			graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, w), x, this.f_96544_ - 42, 0xfff09b9b, false);
		}
		this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// An open option popup gets clicks, scrolls and keys before the widgets and reports
		// whether it used them.
		if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) {
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (this.options.mouseScrolled(delta, this.f_96544_)) {
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (this.options.keyPressed(keyCode, this.f_96544_)) {
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		// While the popup is open, typed characters are swallowed so they do not reach a focused
		// edit box behind it.
		return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
	}

	private void label(GuiGraphics graphics, String key, int x, int y) {
		graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.particles." + key),
				x, y, 0xff9aafc4, false);
	}

	private String value(String key, String fallback) {
		try {
			// A non-primitive value makes getAsString throw, so it falls back to the default like
			// a missing key.
			return this.draft.has(key) ? this.draft.get(key).getAsString() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private boolean presentationLocation() {
		// Acquire and synthesize locations are the ones with a start tick; init, render and
		// serialize all use this test.
		return this.location == TalentDraft.AdvancedActionLocation.ON_ACQUIRE
				|| this.location == TalentDraft.AdvancedActionLocation.ON_SYNTHESIZE;
	}

	private void close() {
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(this.parent);
		}
	}

	@Override
	public void m_7379_() {
		close();
	}
}
