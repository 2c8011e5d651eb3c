/*
 * Shows a fixed snapshot of editor transaction summaries as a scrollable list, two text lines per
 * 30-pixel row. Clicking a row stores its absolute index in selected, which survives scrolling and
 * sets whether the undo button is enabled. The undo button opens UndoTransactionScreen for that
 * transaction only when it reports canUndo. The list is copied at construction and never replaced
 * here, so refresh only sends a history request through EditorNetwork. Back and m_7379_ both leave
 * through returnHome, which prefers the newest bootstrap held by ClientEditorState over the one
 * this screen was given.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.editor.EditorTransactionSummary;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class TransactionHistoryScreen extends EditorScreen
{
    private static final int ROW_HEIGHT = 30;
    /**
     * Timestamps are epoch milliseconds, shown in the system default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private final EditorBootstrap bootstrap;
    private final List<EditorTransactionSummary> transactions;
    private int scroll;
    /**
     * -1 means no row is selected; selectedTransaction treats any index outside the list as no
     * selection.
     */
    private int selected = -1;
    private Button undoButton;

    TransactionHistoryScreen(EditorBootstrap bootstrap, List<EditorTransactionSummary> transactions)
    {
        super(Component.m_237115_("screen.talent_editor.history.title"));
        this.bootstrap = bootstrap;
        this.transactions = List.copyOf(transactions);
    }

    @Override
    protected void m_7856_()
    {
        undoButton = m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.history.undo"), button -> openUndo()).m_252987_(16, f_96544_ - 28, 92, 20).m_253136_());
        // The enabled state is taken from the current selection, so a rebuilt button matches the
        // chosen row, and it stays off when nothing is selected.
        undoButton.f_93623_ = selectedTransaction() != null && selectedTransaction().canUndo();
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.history.refresh"), button -> refresh())
                .m_252987_(f_96543_ / 2 - 46, f_96544_ - 28, 92, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> returnHome())
                .m_252987_(f_96543_ - 86, f_96544_ - 28, 70, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280653_(f_96547_, Component.m_237110_("screen.talent_editor.history.count", transactions.size()), f_96543_ / 2, 26, 0xA0A0A0);
        int top = 48;
        int rows = visibleRows(top);
        // scroll is clamped on every frame because the number of rows that fit depends on
        // f_96544_; with 12 transactions and 5 visible rows it stays between 0 and 7.
        scroll = clamp(scroll, transactions.size(), rows);
        int end = Math.min(transactions.size(), scroll + rows);
        for (int index = scroll; index < end; index++)
        {
            EditorTransactionSummary transaction = transactions.get(index);
            int y = top + (index - scroll) * ROW_HEIGHT;
            // Each highlight runs from 3 pixels above the row's text to 24 pixels below it; the
            // selected row uses a stronger alpha than a hovered one.
            if (index == selected)
            {
                graphics.m_280509_(12, y - 3, f_96543_ - 12, y + ROW_HEIGHT - 6, 0x604A90E2);
            }
            else if (mouseX >= 12 && mouseX < f_96543_ - 12 && mouseY >= y - 3 && mouseY < y + ROW_HEIGHT - 6)
            {
                graphics.m_280509_(12, y - 3, f_96543_ - 12, y + ROW_HEIGHT - 6, 0x304A90E2);
            }
            Component operation = Component.m_237115_("screen.talent_editor.history.operation." + transaction.operation().name().toLowerCase(Locale.ROOT));
            Component kind = Component.m_237115_("screen.talent_editor.references.kind." + transaction.kind().serializedName());
            String first = TIME.format(Instant.ofEpochMilli(transaction.timestamp()))
                    + "  " + operation.getString() + "  " + kind.getString() + "  " + transaction.definitionId();
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(first, f_96543_ - 36), 16, y,
                    transaction.canUndo() ? 0xE8E8E8 : 0xA0A0A0, false);
            // Undoable transactions share one available label, and all others show a label keyed
            // by their lower-cased state name, in grey.
            String state = transaction.canUndo()
                    ? Component.m_237115_("screen.talent_editor.history.state.available").getString()
                    : Component.m_237115_("screen.talent_editor.history.state." + transaction.state().name().toLowerCase(Locale.ROOT)).getString();
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(state + "  " + transaction.transactionId(), f_96543_ - 44),
                    24, y + 12, transaction.canUndo() ? 0x80D080 : 0x808080, false);
        }
        if (transactions.isEmpty())
        {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.talent_editor.history.empty"), f_96543_ / 2, top + 12, 0x808080);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // The band starts at 45 to match the first row's highlight, and each row's band starts 3
        // pixels above its text, as its highlight does.
        if (button == 0 && mouseX >= 12 && mouseX < f_96543_ - 12 && mouseY >= 45 && mouseY < f_96544_ - 36)
        {
            // With scroll 2 and a click at y 80, (80 - 45) / 30 truncates to 1, selecting index 3;
            // the range check also rejects clicks below the last transaction when the list is
            // shorter than the visible rows.
            int index = scroll + (int)((mouseY - 45) / ROW_HEIGHT);
            if (index >= scroll && index < Math.min(transactions.size(), scroll + visibleRows(48)))
            {
                selected = index;
                undoButton.f_93623_ = transactions.get(index).canUndo();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta)
    {
        // One wheel step moves three rows whatever its size; a positive delta lowers scroll,
        // moving toward the start of the list.
        scroll = clamp(scroll - (int)Math.signum(delta) * 3, transactions.size(), visibleRows(48));
        return true;
    }

    @Override
    public void m_7379_()
    {
        returnHome();
    }

    private void openUndo()
    {
        EditorTransactionSummary transaction = selectedTransaction();
        if (f_96541_ != null && transaction != null && transaction.canUndo())
        {
            f_96541_.m_91152_(new UndoTransactionScreen(this, bootstrap, transaction));
        }
    }

    private void refresh()
    {
        EditorNetwork.requestTransactionHistory();
    }

    private void returnHome()
    {
        if (f_96541_ == null)
        {
            return;
        }
        EditorBootstrap latest = ClientEditorState.bootstrap();
        f_96541_.m_91152_(new EditorHomeScreen(latest == null ? bootstrap : latest));
    }

    private EditorTransactionSummary selectedTransaction()
    {
        return selected >= 0 && selected < transactions.size() ? transactions.get(selected) : null;
    }

    private int visibleRows(int top)
    {
        // 42 pixels below the list are kept clear, which covers the button row at f_96544_ - 28;
        // with f_96544_ at 240 and top 48 this gives (240 - 48 - 42) / 30 = 5 rows, and never
        // fewer than one.
        return Math.max(1, (f_96544_ - top - 42) / ROW_HEIGHT);
    }

    private static int clamp(int value, int size, int rows)
    {
        // The largest allowed scroll is size - rows, floored at zero, so a list that fits on
        // screen always has scroll 0.
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }
}
