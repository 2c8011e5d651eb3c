/*
 * Builds NBT compounds by hand with the helpers, loads them into a fresh PlayerTalentData with
 * deserializeNBT, and checks what its getters report, without starting a game. The tests cover
 * which values are clamped or dropped on load, and how history and acquisition are filled in. They
 * also cover moving trigger state to item| keys, revoking a talent after expire, and claiming a
 * walked-distance interval.
 */
package com.belmeza.talenteditor.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.domain.QueueDrawConstraintAction;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/**
 * What a saved player's talent data becomes when loaded: values kept in bounds, history filled in, item trigger keys moved;
 * what revoking an expired talent drops, and when a walked distance claims an interval.
 */
class PlayerTalentDataTest {
    private static ResourceLocation id(String path) {
        return new ResourceLocation("mymap", path);
    }

    private static ListTag strings(String... values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.m_129297_(value));
        }
        return list;
    }

    /** A list of compounds, each an id under idKey and a long or int under valueKey. */
    private static ListTag entries(String idKey, String valueKey, boolean longs, Object... idsAndValues) {
        ListTag list = new ListTag();
        for (int index = 0; index < idsAndValues.length; index += 2) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(idKey, (String) idsAndValues[index]);
            if (longs) {
                entry.m_128356_(valueKey, ((Number) idsAndValues[index + 1]).longValue());
            } else {
                entry.m_128405_(valueKey, ((Number) idsAndValues[index + 1]).intValue());
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * Stores the ids under key, either talents or pools, together with a guaranteed count.
     */
    private static CompoundTag constraint(int guaranteed, String key, String... ids) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(key, strings(ids));
        tag.m_128405_("guaranteed", guaranteed);
        return tag;
    }

    @Test
    void loadingKeepsValuesInBoundsAndFillsInHistory() {
        CompoundTag root = new CompoundTag();
        // Not An Id is not a valid resource location and is dropped, leaving a and b owned.
        root.m_128365_("talents", strings("mymap:a", "mymap:b", "Not An Id"));
        // 5,000,000 tokens load as MAX_DRAW_TOKENS, and the -5 lifecycle ticks load as 0.
        root.m_128405_("drawTokens", 5_000_000);
        root.m_128356_("counterLifecycleTicks", -5L);
        root.m_128356_("drawSelections", 4L);
        // big is clamped to MAX_COUNTER_VALUE, the negative counter is dropped and kills keeps 7.
        root.m_128365_("counters", entries("id", "value", true,
                "mymap:big", 5_000_000_000_000L, "mymap:negative", -3L, "mymap:kills", 7L));
        // main is clamped to MAX_PITY_VALUE, and the zero pity for none is dropped.
        root.m_128365_("drawPity", entries("pool", "value", false, "mymap:main", 9_999_999, "mymap:none", 0));
        root.m_128365_("triggerActivations", entries("id", "count", false, "mymap:a#hit", 2_000_000));
        ListTag constraints = new ListTag();
        // Only the third constraint survives loading: its duplicate b becomes one entry and it
        // keeps guaranteed 2. The other two constraints are dropped.
        constraints.add(constraint(9, "talents", "mymap:a"));
        constraints.add(constraint(1, "pools", "mymap:main"));
        constraints.add(constraint(2, "talents", "mymap:b", "mymap:b"));
        root.m_128365_("drawConstraints", constraints);

        PlayerTalentData data = new PlayerTalentData();
        data.deserializeNBT(root);
        assertEquals(Set.of(id("a"), id("b")), data.owned());
        // No talentHistory was stored, so history is filled in from the owned set.
        assertEquals(Set.of(id("a"), id("b")), data.talentHistory());
        assertEquals(PlayerTalentData.MAX_DRAW_TOKENS, data.drawTokens());
        assertEquals(0L, data.counterLifecycleTicks());
        assertEquals(Map.of(id("big"), PlayerTalentData.MAX_COUNTER_VALUE, id("kills"), 7L), data.counters());
        assertEquals(Map.of(id("main"), PlayerTalentData.MAX_PITY_VALUE), data.drawPity());
        assertEquals(PlayerTalentData.MAX_TRIGGER_ACTIVATION_COUNT, data.triggerActivationCount("mymap:a#hit"));
        assertEquals(List.of(new QueueDrawConstraintAction(List.of(id("b")), List.of(), List.of(), List.of(), List.of(), 2)),
                data.drawConstraints());
        // Owned talents with no stored acquisition count as acquired at the loaded tick and draw.
        assertEquals(0L, data.acquiredTick(id("a")));
        assertEquals(4L, data.acquiredDraw(id("b")));

        // A stored history is kept as it is.
        CompoundTag later = data.serializeNBT();
        later.m_128365_("talentHistory", strings("mymap:a", "mymap:b", "mymap:old"));
        data.deserializeNBT(later);
        assertEquals(Set.of(id("a"), id("b"), id("old")), data.talentHistory());
    }

    @Test
    void itemTriggerKeysMoveOnceAndOnlyWhenUnambiguous() {
        CompoundTag root = new CompoundTag();
        // swordfish shares the sword prefix, so the move must match the whole id before the #
        // rather than a prefix.
        root.m_128365_("triggerCooldowns", entries("id", "tick", true,
                "mymap:sword#hit", 40L, "mymap:swordfish#hit", 7L, "mymap:ring#use", 5L));
        // sword's count exists under both the old key and the item| key, so moving it collides
        // with a value already there.
        root.m_128365_("triggerActivations", entries("id", "count", false, "mymap:sword#hit", 3, "item|mymap:sword#hit", 1));
        PlayerTalentData data = new PlayerTalentData();
        data.deserializeNBT(root);

        // Once moved, the old sword key reads -1 as its last activation and 0 as its count, while
        // swordfish keeps its key.
        data.migrateItemTriggerState(id("sword"), true);
        assertEquals(40L, data.triggerLastActivation("item|mymap:sword#hit"));
        assertEquals(-1L, data.triggerLastActivation("mymap:sword#hit"));
        assertEquals(7L, data.triggerLastActivation("mymap:swordfish#hit"));
        assertEquals(1, data.triggerActivationCount("item|mymap:sword#hit")); // the value already there wins
        assertEquals(0, data.triggerActivationCount("mymap:sword#hit"));

        // A source seen while ambiguous (a talent shares its id) is not moved later in the session; a reload forgets that.
        data.migrateItemTriggerState(id("ring"), false);
        data.migrateItemTriggerState(id("ring"), true);
        assertEquals(5L, data.triggerLastActivation("mymap:ring#use"));
        data.deserializeNBT(data.serializeNBT());
        // After the reload the same call moves ring's cooldown to the item| key.
        data.migrateItemTriggerState(id("ring"), true);
        assertEquals(5L, data.triggerLastActivation("item|mymap:ring#use"));
        assertEquals(-1L, data.triggerLastActivation("mymap:ring#use"));
    }

    @Test
    void revokingAnExpiredTalentDropsTheSourcesItKept() {
        PlayerTalentData data = new PlayerTalentData();
        data.grant(id("aura"));
        // With all three flags true, expire leaves aura listed as an active source. revoke then
        // returns true and clears the active, category and trigger sources.
        data.expire(id("aura"), true, true, true);
        assertEquals(Set.of(id("aura")), data.activeSources());
        assertTrue(data.revoke(id("aura")));
        assertEquals(Set.of(), data.activeSources());
        assertEquals(Set.of(), data.categorySources());
        assertEquals(Set.of(), data.triggerSources());
    }

    @Test
    void aDistanceReachedOnlyByRoundingClaimsItsIntervalOnce() {
        PlayerTalentData data = new PlayerTalentData();
        int claims = 0;
        // Eleven steps of 0.1 against an interval of 1.0. Summed in doubles, ten steps give
        // 0.9999999999999999, so the interval is reached only by rounding, and it must be claimed
        // once. Eleven steps total 1.1, short of a second interval.
        for (int step = 0; step < 11; step++) {
            if (data.claimTriggerDistanceInterval("mymap:run#0", 0.1D, 1.0D)) claims++;
        }
        assertEquals(1, claims);
    }
}
