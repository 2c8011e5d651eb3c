/*
 * Shows a read-only preview of an import before it is confirmed. The constructor parses the JSON
 * once into a summary text and a confirmation token that holds only the path and sha256 fields.
 * The screen shows the summary as scrollable wrapped lines. On confirm it returns to the settings
 * screen and hands that token to its confirmImport. Cancel and closing both return to the same
 * parent.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class EditorImportPreviewScreen extends EditorScreen {
    private final EditorSettingsScreen parent;
    private final String confirmation;
    private final Component summary;
    private List<FormattedCharSequence> lines = List.of();
    private int scroll;

    EditorImportPreviewScreen(EditorSettingsScreen parent, String json) {
        super(EditorDefinitionScreen.tr("import_preview"));
        this.parent = parent;
        // The path, world, resources and counts fields are read directly, so if any of them is
        // missing or of another type, the constructor throws.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject token = new JsonObject();
        token.add("path", root.get("path"));
        token.add("sha256", root.get("sha256"));
        this.confirmation = token.toString();
        StringBuilder counts = new StringBuilder();
        for (String key : List.of("talents", "rarities", "pools", "counters", "layouts", "items")) {
            JsonElement value = root.getAsJsonObject("counts").get(key);
            // A key absent from counts is shown as 0.
            counts.append(EditorDefinitionScreen.tr("count." + key, value == null ? 0 : value.getAsInt())
                    .getString()).append("  ");
        }
        this.summary = EditorDefinitionScreen.tr("import_preview_hint", root.get("path").getAsString(),
                root.get("world").getAsString(), counts.toString(), root.get("resources").getAsInt());
    }

    @Override
    protected void m_7856_() {
        // The summary is rewrapped to f_96543_ - 40 on each build, so the lines follow resizes.
        lines = f_96547_.m_92923_(summary, f_96543_ - 40);
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(16, f_96544_ - 28, (f_96543_ - 38) / 2, 20).m_253136_());
        // The screen switches back to the parent before confirmImport runs, so the parent is
        // already the current screen when it handles the token.
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("confirm_import"), EditorTheme.Tone.PRIMARY, button -> {
            f_96541_.m_91152_(parent);
            parent.confirmImport(confirmation);
        }).m_252987_(22 + (f_96543_ - 38) / 2, f_96544_ - 28, (f_96543_ - 38) / 2, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        int rows = Math.max(1, (f_96544_ - 70) / 12);
        // The scroll handler only bounds scroll from below, so the upper bound is applied here
        // against the number of 12-pixel lines that fit.
        scroll = Math.min(scroll, Math.max(0, lines.size() - rows));
        for (int i = 0; i < rows && scroll + i < lines.size(); i++)
            graphics.m_280649_(f_96547_, lines.get(scroll + i), 20, 32 + i * 12, 0xFFE6EEF7, false);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scroll = Math.max(0, scroll - (int)Math.signum(delta) * 3);
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing returns to the settings screen rather than leaving the editor.
        f_96541_.m_91152_(parent);
    }
}
