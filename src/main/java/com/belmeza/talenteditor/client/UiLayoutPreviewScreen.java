/*
 * Shows a UI document full-screen as a working preview. A UiScene built from the document and a
 * preview context adds its own buttons on layout and receives this screen's render, click and
 * scroll events, while m_7379_ returns to the parent screen.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.UiDocument;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class UiLayoutPreviewScreen extends Screen
{
    private final Screen parent;
    private final UiScene scene;

    /**
     * Without page drafts, the preview context gets an empty list.
     */
    UiLayoutPreviewScreen(Screen parent, UiDocument document, boolean draw) { this(parent, document, draw, List.of()); }
    UiLayoutPreviewScreen(Screen parent, UiDocument document, boolean draw, List<LayoutDraft.PageDraft> pages)
    { super(UiCanvasEditorScreen.tr("preview")); this.parent = parent; this.scene = new UiScene(document, new UiPreviewContext(draw, pages)); }

    @Override protected void m_7856_() { this.scene.install(this.f_96543_, this.f_96544_, button -> m_142416_(button)); }
    @Override public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    { this.scene.render(guiGraphics, mouseX, mouseY, this.f_96543_, this.f_96544_); guiGraphics.m_280614_(this.f_96547_, UiCanvasEditorScreen.tr("preview_hint"), 4, 2, 0xFFFFAA55, false); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) { return this.scene.click(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button); }
    /**
     * Scrolling goes only to the scene and never to the base screen.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) { return this.scene.scroll(mouseX, mouseY, delta); }
    @Override public void m_7379_() { this.f_96541_.m_91152_(this.parent); }
}
