/*
 * Confirmation screen for undoing one recorded editor transaction. It shows the operation,
 * definition kind and id, the operation's effect and a warning. Confirming sends the transaction
 * id and the last known revision through EditorNetwork. The result arrives later through
 * acceptResult, which updates the revision, the status line and whether the screen is finished.
 * The waiting and finished flags decide whether the confirm button stays usable.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.editor.DefinitionUndoStatus;
import com.belmeza.talenteditor.editor.EditorTransactionSummary;
import com.belmeza.talenteditor.network.DefinitionUndoResultPacket;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class UndoTransactionScreen extends EditorScreen {
    private final Screen parent;
    private final EditorTransactionSummary transaction;
    /**
     * Starts at the bootstrap revision and is replaced by each result's active revision, so a
     * retry is sent against the server's latest revision.
     */
    private long baseRevision;
    private Button confirmButton;
    private Component status;
    private boolean waiting;
    private boolean finished;

    UndoTransactionScreen(Screen parent, EditorBootstrap bootstrap, EditorTransactionSummary transaction) {
        super(Component.m_237115_("screen.talent_editor.undo.title"));
        this.parent = parent;
        this.baseRevision = bootstrap.revision();
        this.transaction = transaction;
    }

    @Override
    protected void m_7856_() {
        int center = f_96543_ / 2;
        // Confirm sits left of center and back sits right of it, each 100 wide with an 8-pixel gap
        // between them.
        confirmButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.undo.confirm"),
            button -> submit()).m_252987_(center - 104, f_96544_ - 32, 100, 20).m_253136_());
        // The flag is recomputed from state every time the buttons are rebuilt, so a rebuild while
        // waiting or after finishing does not make confirm usable again.
        confirmButton.f_93623_ = !waiting && !finished && transaction.canUndo();
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"),
            button -> returnParent()).m_252987_(center + 4, f_96544_ - 32, 100, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        // Translation keys are built from enum names lowercased with Locale.ROOT, so the key never
        // depends on the player's default locale.
        graphics.m_280554_(f_96547_, Component.m_237110_("screen.talent_editor.undo.target",
            Component.m_237115_("screen.talent_editor.history.operation." + transaction.operation().name().toLowerCase(Locale.ROOT)),
            Component.m_237115_("screen.talent_editor.references.kind." + transaction.kind().serializedName()),
            transaction.definitionId().toString()), 24, 48, f_96543_ - 48, 0xE8E8E8);
        graphics.m_280554_(f_96547_, Component.m_237115_("screen.talent_editor.undo.effect."
            + transaction.operation().name().toLowerCase(Locale.ROOT)), 24, 78, f_96543_ - 48, 0x80D8FF);
        graphics.m_280554_(f_96547_, Component.m_237115_("screen.talent_editor.undo.warning"), 24, 104, f_96543_ - 48, 0xFFAA55);
        if (status != null) graphics.m_280554_(f_96547_, status, 24, f_96544_ - 64, f_96543_ - 48, 0xFF8080);
    }

    void acceptResult(DefinitionUndoResultPacket packet) {
        // Results for any other transaction are ignored, so a reply meant for a different screen
        // cannot change this one.
        if (!packet.transactionId().equals(transaction.transactionId())) return;
        waiting = false;
        baseRevision = packet.activeRevision();
        status = Component.m_237115_("screen.talent_editor.undo.result."
            + packet.status().name().toLowerCase(Locale.ROOT));
        // Only IO_FAILED and RELOAD_FAILED leave the screen unfinished, which keeps confirm
        // available for another attempt; every other status ends the flow.
        finished = packet.status() != DefinitionUndoStatus.IO_FAILED
            && packet.status() != DefinitionUndoStatus.RELOAD_FAILED;
        // A result can arrive before the buttons exist, hence the null check.
        if (confirmButton != null) confirmButton.f_93623_ = !finished;
    }

    @Override
    public void m_7379_() {
        // Closing is ignored while a request is waiting; the back button goes through returnParent
        // directly and does not check this.
        if (!waiting) returnParent();
    }

    private void submit() {
        // Waiting is set and the button flag cleared before sending, so a second press cannot send
        // a duplicate request.
        waiting = true;
        status = Component.m_237115_("screen.talent_editor.undo.waiting");
        confirmButton.f_93623_ = false;
        EditorNetwork.undoTransaction(baseRevision, transaction.transactionId());
    }

    private void returnParent() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}
