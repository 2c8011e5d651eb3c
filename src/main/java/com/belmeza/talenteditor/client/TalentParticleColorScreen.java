/*
 * Edits the color, hue shift, size and alpha keys of a particle action on a private copy of its
 * JSON. The fields are filled from that copy. Save validates every field before writing anything,
 * removes keys left at their defaults, and passes the copy to the callback before returning to the
 * parent. Cancel and close discard the copy, so the caller's object is unchanged. Render shows
 * live swatches for the two colors whenever they parse.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonObject;
import com.belmeza.talenteditor.domain.ParticleTint;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TalentParticleColorScreen extends EditorScreen {
	private final Screen parent;
	private final JsonObject draft;
	private final Consumer<JsonObject> apply;
	private EditBox from;
	private EditBox to;
	private EditBox hue;
	private EditBox sizeFrom;
	private EditBox sizeTo;
	private EditBox alphaFrom;
	private EditBox alphaTo;
	private String status = "";

	TalentParticleColorScreen(Screen parent, JsonObject draft, Consumer<JsonObject> apply) {
		super(Component.m_237115_("screen.talent_editor.particles.color.title"));
		this.parent = parent;
		// Deep copy, so edits never reach the caller's object unless save hands them over.
		this.draft = draft.deepCopy();
		this.apply = apply;
	}

	@Override
	protected void m_7856_() {
		int w = Math.min(500, this.f_96543_ - 32);
		int x = (this.f_96543_ - w) / 2;
		int half = (w - 8) / 2;
		int right = x + half + 8;
		this.from = field(x, 49, half, value("colorFrom", ""));
		this.to = field(x, 83, half, value("colorTo", ""));
		this.hue = field(x, 117, half, value("hueShiftDegrees", "0"));
		this.sizeFrom = field(right, 49, half, value("sizeFrom", "1"));
		this.sizeTo = field(right, 83, half, value("sizeTo", "1"));
		this.alphaFrom = field(right, 117, half, value("alphaFrom", "1"));
		this.alphaTo = field(right, 151, half, value("alphaTo", "1"));
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> close())
				.m_252987_(x, this.f_96544_ - 28, 90, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"), button -> save())
				.m_252987_(x + 98, this.f_96544_ - 28, w - 98, 20).m_253136_());
	}

	private EditBox field(int x, int y, int width, String initial) {
		EditBox box = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
		// Fields hold at most 16 characters, and any edit clears the error line.
		box.m_94199_(16);
		box.m_94144_(initial);
		box.m_94151_(value -> this.status = "");
		m_142416_(box);
		return box;
	}

	private void save() {
		try {
			String start = this.from.m_94155_().strip();
			String end = this.to.m_94155_().strip();
			// Parsing the colors validates them. All checks finish before draft changes, so a
			// failure leaves draft as it was.
			ParticleTint.parse(start);
			ParticleTint.parse(end);
			double degrees = Double.parseDouble(this.hue.m_94155_().strip());
			if (!Double.isFinite(degrees) || Math.abs(degrees) > 180) {
				throw new IllegalArgumentException("-180..180");
			}
			double startSize = parseSize(this.sizeFrom);
			double endSize = parseSize(this.sizeTo);
			double startAlpha = parseAlpha(this.alphaFrom);
			double endAlpha = parseAlpha(this.alphaTo);
			// Defaults are removed rather than stored: an empty color, 0 degrees, size 1 and alpha
			// 1 all mean the key is absent. The action screen then writes nothing for them.
			if (start.isEmpty()) {
				draft.remove("colorFrom");
			} else {
				draft.addProperty("colorFrom", start);
			}
			if (end.isEmpty()) {
				draft.remove("colorTo");
			} else {
				draft.addProperty("colorTo", end);
			}
			if (degrees == 0) {
				draft.remove("hueShiftDegrees");
			} else {
				draft.addProperty("hueShiftDegrees", degrees);
			}
			if (startSize == 1) {
				draft.remove("sizeFrom");
			} else {
				draft.addProperty("sizeFrom", startSize);
			}
			if (endSize == 1) {
				draft.remove("sizeTo");
			} else {
				draft.addProperty("sizeTo", endSize);
			}
			if (startAlpha == 1) {
				draft.remove("alphaFrom");
			} else {
				draft.addProperty("alphaFrom", startAlpha);
			}
			if (endAlpha == 1) {
				draft.remove("alphaTo");
			} else {
				draft.addProperty("alphaTo", endAlpha);
			}
			// The callback receives the edited copy; the action screen stores it as its draft.
			this.apply.accept(draft);
			close();
		} catch (RuntimeException exception) {
			status = exception.getMessage();
		}
	}

	private static double parseSize(EditBox field) {
		double value = Double.parseDouble(field.m_94155_().strip());
		// The same 0.1 to 4 bounds are checked again by the action screen's strict serialize.
		if (!Double.isFinite(value) || value < 0.1 || value > 4) {
			throw new IllegalArgumentException("0.1..4");
		}
		return value;
	}

	private static double parseAlpha(EditBox field) {
		double value = Double.parseDouble(field.m_94155_().strip());
		// Alpha must be finite and within 0 to 1, the same bounds the action screen's strict
		// serialize applies.
		if (!Double.isFinite(value) || value < 0 || value > 1) {
			throw new IllegalArgumentException("0..1");
		}
		return value;
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		int w = Math.min(500, this.f_96543_ - 32);
		int x = (this.f_96543_ - w) / 2;
		int half = (w - 8) / 2;
		int right = x + half + 8;
		EditorTheme.panel(graphics, x - 7, 25, w + 14, Math.min(205, this.f_96544_ - 58));
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
		label(graphics, "from", x, 37);
		label(graphics, "to", x, 71);
		label(graphics, "hue", x, 105);
		label(graphics, "size_from", right, 37);
		label(graphics, "size_to", right, 71);
		label(graphics, "alpha_from", right, 105);
		label(graphics, "alpha_to", right, 139);
		// Swatches are redrawn every frame from the live text, so they follow typing; an
		// unparseable color shows no swatch.
		int start = safeColor(this.from);
		int end = safeColor(this.to);
		if (start >= 0) {
			// The alpha byte is forced opaque; only non-negative results reach this point, because
			// -1 marks a failed parse.
			graphics.m_280509_(x, 155, x + half / 2 - 3, 167, 0xff000000 | start);
		}
		if (end >= 0) {
			graphics.m_280509_(x + half / 2 + 3, 155, x + half, 167, 0xff000000 | end);
		}
		graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.talent_editor.particles.color.hint"),
				x, 183, 0xff9aafc4, false);
		if (!this.status.isBlank()) {
			graphics.m_280056_(this.f_96547_, this.status, x, this.f_96544_ - 42, 0xfff09b9b, false);
		}
	}

	private int safeColor(EditBox box) {
		try {
			// Any parse failure returns -1, which render treats as no color.
			return ParticleTint.parse(box.m_94155_().strip());
		} catch (RuntimeException ignored) {
			return -1;
		}
	}

	private void label(GuiGraphics graphics, String key, int x, int y) {
		graphics.m_280614_(this.f_96547_, Component.m_237115_(
				"screen.talent_editor.particles.color." + key), x, y, 0xff9aafc4, false);
	}

	private String value(String key, String fallback) {
		try {
			// A non-primitive value makes getAsString throw and falls back to the default.
			return this.draft.has(key) ? this.draft.get(key).getAsString() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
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
