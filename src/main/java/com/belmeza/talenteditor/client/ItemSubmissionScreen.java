/*
 * Asks the player to confirm handing over a requested item for a session opened by a packet, and
 * reports the outcome. A tick countdown and a scan of the player's inventory decide whether
 * confirm is enabled. Confirming sends an accepting reply. Cancelling or closing sends a declining
 * reply once, guarded by completed. accept applies a matching result packet, closing the screen
 * when it is ACCEPTED and otherwise showing the status text.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.ItemSubmissionOpenPacket;
import com.belmeza.talenteditor.network.ItemSubmissionResultPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Client confirmation screen for an item submission request. */
public final class ItemSubmissionScreen extends Screen {
    private final ItemSubmissionOpenPacket session;
    private Button confirm;
    private String status = "";
    /**
     * Starts from the session's timeout and drops by one on each m_86600_ call until it reaches
     * zero.
     */
    private int ticksRemaining;
    /**
     * Set once a decline has been sent or an accepted result has closed the screen, so cancel and
     * m_7379_ send the declining reply at most once between them.
     */
    private boolean completed;

    public ItemSubmissionScreen(ItemSubmissionOpenPacket session) {
        super(Component.m_237115_("screen.talent_editor.item_submission.title"));
        this.session = session;
        this.ticksRemaining = session.timeoutTicks();
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 360 pixels wide and keeps 16 pixels of margin on each side; for
        // example a width of 300 gives 268 and left = 16.
        int panelWidth = Math.min(360, this.f_96543_ - 32);
        int left = (this.f_96543_ - panelWidth) / 2;
        // The two buttons share the panel width with a 6-pixel gap: with 268 each is 131 wide and
        // cancel starts at left + 137.
        this.confirm = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.talent_editor.item_submission.confirm"),
                button -> confirm()).m_252987_(left, this.f_96544_ / 2 + 34,
                (panelWidth - 6) / 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> cancel())
                .m_252987_(left + (panelWidth + 6) / 2, this.f_96544_ / 2 + 34,
                        (panelWidth - 6) / 2, 20).m_253136_());
        // Sets the initial enabled state instead of waiting for the first tick.
        updateButton();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (this.ticksRemaining > 0) this.ticksRemaining--;
        this.updateButton();
        // The expiry message is shown only while no other status is set, so a waiting or result
        // message is not overwritten.
        if (this.ticksRemaining == 0 && this.status.isBlank()) {
            this.status = Component.m_237115_("screen.talent_editor.item_submission.result.expired")
                    .getString();
        }
    }

    private void updateButton() {
        // confirm is null until m_7856_ has created it, so updateButton does nothing before then.
        if (this.confirm != null) {
            // Enabled only while time remains and the inventory holds at least the requested
            // count.
            this.confirm.f_93623_ = this.ticksRemaining > 0 && this.ownedCount() >= this.session.count();
        }
    }

    private int ownedCount() {
        // Returns 0 without a client or player, or when the session's item id is not registered.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return 0;
        Item wanted = ForgeRegistries.ITEMS.getValue(this.session.item());
        if (wanted == null) return 0;
        int count = 0;
        // Adds up stack sizes of every matching slot in m_150109_(); for example stacks of 40 and
        // 30 give 70.
        for (int slot = 0; slot < this.f_96541_.f_91074_.m_150109_().m_6643_(); slot++) {
            ItemStack stack = this.f_96541_.f_91074_.m_150109_().m_8020_(slot);
            if (stack.m_150930_(wanted)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private void confirm() {
        this.status = Component.m_237115_("screen.talent_editor.item_submission.waiting").getString();
        // Disabling immediately blocks a second click in the same frame; the next tick recomputes
        // the state through updateButton.
        this.confirm.f_93623_ = false;
        EditorNetwork.submitItemSubmission(this.session.sessionId(), true);
    }

    private void cancel() {
        if (this.completed) return;
        this.completed = true;
        EditorNetwork.submitItemSubmission(this.session.sessionId(), false);
        if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
    }

    public void accept(ItemSubmissionResultPacket result) {
        // Results for any other session id are ignored.
        if (!result.sessionId().equals(this.session.sessionId())) return;
        // The status key ends with the lower-cased enum name, so ACCEPTED looks up
        // "...result.accepted".
        this.status = Component.m_237115_("screen.talent_editor.item_submission.result."
                + result.status().name().toLowerCase(Locale.ROOT)).getString();
        // If f_96541_ is null an ACCEPTED result takes the else branch and the screen stays open.
        if (result.status() == ItemSubmissionResultPacket.Status.ACCEPTED && this.f_96541_ != null) {
            this.completed = true;
            this.f_96541_.m_91152_(null);
        } else {
            this.updateButton();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelWidth = Math.min(360, this.f_96543_ - 32);
        int left = (this.f_96543_ - panelWidth) / 2;
        // With a height of 240, top is 62, so the 128-pixel panel spans y 46 to 174 and the
        // buttons at y 154 fall inside it.
        int top = this.f_96544_ / 2 - 58;
        EditorTheme.panel(graphics, left - 8, top - 16, panelWidth + 16, 128);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top - 8, EditorTheme.TEXT);

        Item item = ForgeRegistries.ITEMS.getValue(this.session.item());
        // An unknown item gives an empty stack, so no icon is drawn and the detail text shows the
        // raw item id instead of a display name.
        ItemStack stack = item == null ? ItemStack.f_41583_ : new ItemStack(item);
        if (!stack.m_41619_()) graphics.m_280480_(stack, left + 8, top + 18);
        Component detail = Component.m_237110_(
                "screen.talent_editor.item_submission.detail", this.session.count(),
                stack.m_41619_() ? this.session.item().toString() : stack.m_41786_(), this.ownedCount());
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(detail.getString(), panelWidth - 42),
                left + 32, top + 22, EditorTheme.TEXT, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(this.session.consume()
                ? "screen.talent_editor.item_submission.consume"
                : "screen.talent_editor.item_submission.check"), left + 8, top + 47,
                EditorTheme.MUTED, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.talent_editor.item_submission.timeout", (this.ticksRemaining + 19) / 20),
                left + 8, top + 62, EditorTheme.MUTED, false);
        if (!this.status.isBlank()) {
            graphics.m_280137_(this.f_96547_, this.status, this.f_96543_ / 2, top + 82, 0xFFFFAA55);
        }
    }

    @Override
    public void m_7379_() {
        // Closing without an earlier decline or acceptance sends a declining reply before the
        // screen closes.
        if (!this.completed) {
            this.completed = true;
            EditorNetwork.submitItemSubmission(this.session.sessionId(), false);
        }
        super.m_7379_();
    }
}
