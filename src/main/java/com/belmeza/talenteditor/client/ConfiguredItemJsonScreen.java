/*
 * Lets the user edit one JSON object as raw text in a single-line field. Done parses the text,
 * requires an object, hands a deep copy to the receiver and returns to the parent screen. Cancel
 * or closing returns without calling the receiver. Parse errors stay on screen as a status
 * message.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConfiguredItemJsonScreen extends EditorScreen {
	private final Screen parent;
	private final Consumer<JsonObject> receiver;
	private final String original;
	private EditBox jsonField;
	private String status = "";

	ConfiguredItemJsonScreen(Screen parent, JsonObject value,
			Consumer<JsonObject> receiver) {
		super(Component.m_237115_(
				"screen.talent_editor.configured_item.triggers.raw_title"));
		this.parent = parent;
		this.receiver = receiver;
		// Kept as compact text, and each widget rebuild refills the field from it.
		original = value.toString();
	}

	@Override
	protected void m_7856_() {
		int w = Math.min(760, f_96543_ - 32);
		int x = (f_96543_ - w) / 2;
		jsonField = new EditBox(f_96547_, x, 66, w, 20, Component.m_237119_());
		// Caps the field at 32767 characters.
		jsonField.m_94199_(32_767);
		jsonField.m_94144_(original);
		m_142416_(jsonField);
		int half = (w - 6) / 2;
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"),
				button -> close()).m_252987_(x, f_96544_ - 28, half, 20).m_253136_());
		m_142416_(EditorWidgets.button(Component.m_237115_("gui.done"),
				button -> apply()).m_252987_(x + half + 6, f_96544_ - 28,
				w - half - 6, 20).m_253136_());
	}

	private void apply() {
		try {
			// Syntax errors and the non-object case are both RuntimeExceptions caught below; the
			// status shows the exception message, or "Invalid JSON" when there is none.
			JsonElement parsed = JsonParser.parseString(jsonField.m_94155_());
			if (!parsed.isJsonObject()) {
				throw new IllegalArgumentException("Expected a JSON object");
			}
			// The receiver gets its own copy of the parsed tree.
			receiver.accept(parsed.getAsJsonObject().deepCopy());
			close();
		} catch (RuntimeException exception) {
			status = exception.getMessage() == null
					? "Invalid JSON" : exception.getMessage();
		}
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
			float partialTick) {
		m_280273_(graphics);
		int w = Math.min(760, f_96543_ - 32);
		int x = (f_96543_ - w) / 2;
		EditorTheme.panel(graphics, x - 7, 27, w + 14, 91);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
		graphics.m_280614_(f_96547_, Component.m_237115_(
				"screen.talent_editor.configured_item.triggers.raw_help"),
				x, 44, -6639676, false);
		// The error is word-wrapped to the form width just above the buttons.
		if (!status.isBlank()) {
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(status, w), x,
					f_96544_ - 47, -34953, false);
		}
	}

	private void close() {
		if (f_96541_ != null) f_96541_.m_91152_(parent);
	}

	@Override
	public void m_7379_() { close(); }
}
