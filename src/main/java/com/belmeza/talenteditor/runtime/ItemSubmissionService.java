/*
 * Keeps at most one pending item-submission session per player and checks on the server side that
 * the player can meet it. open registers a session with a fresh id and an expiry tick and sends
 * the open packet. submit later checks that id, the expiry and the inventory, may remove the
 * items, sends a result packet and fires the submission trigger. Calling open again replaces the
 * player's session, so the earlier id then gets NOT_FOUND.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.ItemSubmissionOpenPacket;
import com.belmeza.talenteditor.network.ItemSubmissionResultPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-authoritative generalized item submission sessions. */
public final class ItemSubmissionService {
    /**
     * Keyed by the player's m_20148_ UUID, which gives one session per player.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Returns false and creates nothing when the item id is not registered or count is below 1;
     * timeoutTicks is used as given.
     */
    public boolean open(ServerPlayer player, ResourceLocation itemId, int count,
            int timeoutTicks, boolean consume) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || count < 1) {
            return false;
        }
        // expiresAt is the current level time plus the timeout, e.g. 1000 + 200 = 1200; submit at
        // 1200 is still accepted and 1201 is expired, because the test is a strict greater-than.
        Session session = new Session(UUID.randomUUID(), itemId, count, consume,
                player.m_284548_().m_46467_() + timeoutTicks);
        sessions.put(player.m_20148_(), session);
        EditorNetwork.sendItemSubmissionOpen(player, new ItemSubmissionOpenPacket(
                session.id(), session.item(), session.count(), session.consume(),
                timeoutTicks));
        return true;
    }

    public void submit(ServerPlayer player, UUID sessionId) {
        Session session = sessions.get(player.m_20148_());
        // A stale or wrong id gets NOT_FOUND but leaves the player's current session in place.
        if (session == null || !session.id().equals(sessionId)) {
            EditorNetwork.sendItemSubmissionResult(player,
                    new ItemSubmissionResultPacket(sessionId,
                            ItemSubmissionResultPacket.Status.NOT_FOUND));
            return;
        }
        if (player.m_284548_().m_46467_() > session.expiresAt()) {
            sessions.remove(player.m_20148_());
            EditorNetwork.sendItemSubmissionResult(player,
                    new ItemSubmissionResultPacket(sessionId,
                            ItemSubmissionResultPacket.Status.EXPIRED));
            return;
        }
        // The item is looked up again by id at submit time, and a null result is reported as
        // INSUFFICIENT_ITEMS.
        Item item = ForgeRegistries.ITEMS.getValue(session.item());
        // A shortfall keeps the session open, so the player can gather items and submit again
        // before it expires.
        if (item == null || count(player, item) < session.count()) {
            EditorNetwork.sendItemSubmissionResult(player,
                    new ItemSubmissionResultPacket(sessionId,
                            ItemSubmissionResultPacket.Status.INSUFFICIENT_ITEMS));
            return;
        }
        // With consume false the items only need to be present and stay in the inventory.
        if (session.consume()) {
            remove(player, item, session.count());
        }
        sessions.remove(player.m_20148_());
        EditorNetwork.sendItemSubmissionResult(player,
                new ItemSubmissionResultPacket(sessionId,
                        ItemSubmissionResultPacket.Status.ACCEPTED));
        // The event stack is capped at the item's m_41459_ value, e.g. a cap of 64 with count 100
        // gives a 64 stack, while the full 100 is passed to the trigger separately.
        ItemStack eventStack = new ItemStack(item, Math.min(item.m_41459_(), session.count()));
        TalentEditorMod.TRIGGERS.fireSubmission(player, eventStack, session.count());
    }

    /**
     * Only removes the session when the id matches, so an old cancel cannot drop a newer session;
     * no result packet is sent.
     */
    public void cancel(ServerPlayer player, UUID sessionId) {
        Session session = sessions.get(player.m_20148_());
        if (session != null && session.id().equals(sessionId)) {
            sessions.remove(player.m_20148_());
        }
    }

    /**
     * Drops the session whatever its id and sends nothing.
     */
    public void remove(ServerPlayer player) {
        sessions.remove(player.m_20148_());
    }

    /**
     * Adds the m_41613_ size of every slot whose stack passes m_150930_ for the item.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static void remove(ServerPlayer player, Item item, int count) {
        int remaining = count;
        // Takes from the lowest slots first and stops once nothing remains, e.g. needing 10 with 6
        // in slot 0 and 8 in slot 4 takes 6 and then 4, leaving 4 in slot 4.
        for (int slot = 0; slot < player.m_150109_().m_6643_() && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                int removed = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(removed);
                remaining -= removed;
            }
        }
        // Runs after all stacks are shrunk, with the inventory's m_6596_ and then
        // f_36095_.m_38946_.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    private record Session(UUID id, ResourceLocation item, int count, boolean consume,
            long expiresAt) {
    }
}
