/*
 * Expires temporary talents whose time or draw budget has run out. process compares the player's
 * lifecycle tick and draw counters with the values recorded when each owned temporary talent was
 * acquired, and collects the ones that are due. It then expires them through PlayerTalents with
 * the talent's retain flags and runs their remove presentation. If anything changed, it refreshes
 * attributes and sends player state once, and it returns how many talents were actually expired.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.domain.TalentLifecycleDefinition;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TalentLifecycleService {
    private TalentLifecycleService() {
    }

    public static int process(ServerPlayer player) {
        long tick = PlayerTalents.counterLifecycleTicks(player);
        long draws = PlayerTalents.drawSelections(player);
        List<TalentDefinition> expired = new ArrayList<>();
        for (ResourceLocation id : PlayerTalents.owned(player)) {
            TalentDefinition talent = TalentEditorMod.SNAPSHOTS.active().talents().get(id);
            if (talent == null || !talent.lifecycle().temporary()) {
                continue;
            }
            TalentLifecycleDefinition lifecycle = talent.lifecycle();
            long acquiredTick = PlayerTalents.acquiredTick(player, id);
            long acquiredDraw = PlayerTalents.acquiredDraw(player, id);
            // Each limit counts only when it is positive and the acquisition value is
            // non-negative. With durationTicks 200 and acquisition at tick 1000, the talent is due
            // at tick 1200; with removeAfterDraws 3 and acquisition at draw 5, it is due once
            // draws reaches 8.
            boolean timeDue = lifecycle.durationTicks() > 0L && acquiredTick >= 0L
                    && tick - acquiredTick >= lifecycle.durationTicks();
            boolean drawDue = lifecycle.removeAfterDraws() > 0L && acquiredDraw >= 0L
                    && draws - acquiredDraw >= lifecycle.removeAfterDraws();
            if (timeDue || drawDue) {
                expired.add(talent);
            }
        }
        if (expired.isEmpty()) {
            return 0;
        }
        int changed = 0;
        for (TalentDefinition talent : expired) {
            TalentLifecycleDefinition lifecycle = talent.lifecycle();
            // A false result from expire skips the talent, so it is neither counted nor presented
            // as removed.
            if (!PlayerTalents.expire(player, talent.id(), lifecycle.retainEffects(),
                    lifecycle.retainCategoryContribution(), lifecycle.retainTriggers())) {
                continue;
            }
            changed++;
            TalentEditorMod.PRESENTATIONS.removed(player, talent);
        }
        if (changed > 0) {
            TalentAttributeRuntime.refresh(player);
            EditorNetwork.sendPlayerState(player, false);
        }
        return changed;
    }
}
