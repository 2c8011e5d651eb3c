/*
 * Asks the user to confirm deleting one definition, then sends a delete request tagged with a base
 * revision. Results arrive through acceptResult, which ignores packets for any other kind or id.
 * While a request is pending, the waiting flag keeps confirm disabled and makes escape do nothing.
 * After a result, confirm stays enabled only for the I/O, validation and reload failures; every
 * other status leaves it disabled for good.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.editor.DefinitionDeletionStatus;
import com.belmeza.talenteditor.network.DefinitionDeletionResultPacket;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DeleteDefinitionScreen extends EditorScreen {
    private final Screen parent;
    private final DefinitionKind kind;
    private final ResourceLocation id;
    private final String source;
    /**
     * Starts at the bootstrap revision and is replaced by the active revision from each matching
     * result, so a retry sends the newer revision.
     */
    private long baseRevision;
    private Button confirmButton;
    private Component status;
    private boolean waiting;
    /**
     * Starts true so the first setup enables confirm. It is rewritten only when a matching result
     * arrives.
     */
    private boolean retryable = true;

    DeleteDefinitionScreen(
            Screen parent,
            EditorBootstrap bootstrap,
            DefinitionKind kind,
            ResourceLocation id,
            String source) {
        super(Component.m_237115_("screen.talent_editor.delete.title"));
        this.parent = parent;
        this.baseRevision = bootstrap.revision();
        this.kind = kind;
        this.id = id;
        this.source = source;
    }

    @Override
    protected void m_7856_() {
        int center = this.f_96543_ / 2;
        confirmButton = m_142416_(EditorWidgets.button(
                        Component.m_237115_(
                                "screen.talent_editor.delete.confirm"),
                        button -> submit())
                .m_252987_(center - 104, this.f_96544_ - 32, 100, 20)
                .m_253136_());
        // Setting this from waiting and retryable keeps a resize during an in-flight request, or
        // after a final result, from enabling the button again.
        confirmButton.f_93623_ = !waiting && retryable;
        m_142416_(EditorWidgets.button(
                        Component.m_237115_("gui.back"), button -> returnParent())
                .m_252987_(center + 4, this.f_96544_ - 32, 100, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
        graphics.m_280554_(
                f_96547_,
                Component.m_237110_(
                        "screen.talent_editor.delete.target",
                        Component.m_237115_("screen.talent_editor.references.kind."
                                + kind.serializedName()),
                        id.toString()),
                24,
                48,
                f_96543_ - 48,
                0xE8E8E8);
        graphics.m_280554_(
                f_96547_,
                Component.m_237110_("screen.talent_editor.delete.source", source),
                24,
                76,
                f_96543_ - 48,
                0xA0A0A0);
        graphics.m_280554_(
                f_96547_,
                Component.m_237115_("screen.talent_editor.delete.warning"),
                24,
                106,
                f_96543_ - 48,
                0xFFAA55);
        // The result and progress text shares one line area above the buttons and is always drawn
        // in red.
        if (status != null) {
            graphics.m_280554_(
                    f_96547_, status, 24, this.f_96544_ - 62, f_96543_ - 48, 0xFF8080);
        }
    }

    void acceptResult(DefinitionDeletionResultPacket packet) {
        // Results for other definitions are dropped without touching the waiting state.
        if (packet.kind() != kind || !packet.id().equals(id)) {
            return;
        }
        waiting = false;
        baseRevision = packet.activeRevision();
        // The status enum name, in lower case, becomes the last part of the translation key. Only
        // BLOCKED_REFERENCES passes an argument: the number of blocking references.
        String suffix = packet.status().name().toLowerCase(Locale.ROOT);
        status = packet.status() == DefinitionDeletionStatus.BLOCKED_REFERENCES
                ? Component.m_237110_(
                        "screen.talent_editor.delete.result." + suffix,
                        packet.blockingReferences().size())
                : Component.m_237115_("screen.talent_editor.delete.result." + suffix);
        retryable = packet.status() == DefinitionDeletionStatus.IO_FAILED
                || packet.status() == DefinitionDeletionStatus.VALIDATION_FAILED
                || packet.status() == DefinitionDeletionStatus.RELOAD_FAILED;
        // A result can arrive before the screen's setup has created the button.
        if (confirmButton != null) {
            confirmButton.f_93623_ = retryable;
        }
    }

    @Override
    public void m_7379_() {
        // While waiting, escape is ignored so the screen stays open to receive the result.
        if (!waiting) {
            returnParent();
        }
    }

    private void submit() {
        // The flags and the button are updated before sending, so a second click cannot send a
        // duplicate request.
        waiting = true;
        status = Component.m_237115_("screen.talent_editor.delete.waiting");
        confirmButton.f_93623_ = false;
        EditorNetwork.deleteDefinition(baseRevision, kind, id);
    }

    private void returnParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }
}
