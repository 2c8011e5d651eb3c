/*
 * Builds talents from small JSON helpers whose triggers each announce their own id in chat when
 * they run, then interacts with a cow or pig and compares the chat lines with the ids expected to
 * pass. The tests cover combined conditions; the chance, cooldown and activation limit gates; the
 * continue and stop failure policies with their fallback actions; and which entities the self,
 * event, nearby and damage_source targets reach, read back as numeric state on each entity.
 */
package com.belmeza.talenteditor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.talenteditor.TestPacks;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.launcher.Game;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a trigger runs by: its condition, its gates (chance, cooldown, limit), its failure policy and its targets. */
class TriggerRulesTest {
    private static final String RARITY = "mymap/talent_editor/rarities/common.json";
    private static final String COMMON = "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}";

    /** A talent file whose triggers are given as JSON objects. */
    private static String talent(String name, String... triggers) {
        // With no trigger arguments the array is empty, as for Other and Unowned, talents that
        // exist only to be owned or not.
        return "{\"schema\": 2, \"text\": {\"name\": \"" + name + "\"}, \"rarity\": \"mymap:common\", \"triggers\": ["
                + String.join(", ", triggers) + "]}";
    }

    /** An interact_entity trigger with that id and extra fields that says its id in chat. */
    private static String says(String id, String more) {
        // more is spliced straight after the event field, so each caller starts it with a comma.
        return "{\"id\": \"" + id + "\", \"event\": \"interact_entity\"" + more
                + ", \"actions\": [{\"type\": \"show_message\", \"text\": \"" + id + "\"}]}";
    }

    private static String when(String id, String condition) {
        return says(id, ", \"condition\": " + condition);
    }

    @Test
    void conditionsDecideWhichTriggersRun(@TempDir Path dir) {
        String hasOther = "{\"type\": \"has_talent\", \"talent\": \"mymap:other\"}";
        String hasUnowned = "{\"type\": \"has_talent\", \"talent\": \"mymap:unowned\"}";
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/talents/other.json", talent("Other"),
                "mymap/talent_editor/talents/unowned.json", talent("Unowned"),
                "mymap/talent_editor/talents/cond.json", talent("Cond",
                        when("all_pass", "{\"type\": \"all\", \"children\": [" + hasOther
                                + ", {\"type\": \"counter_at_least\", \"counter\": \"mymap:kills\", \"value\": 3}]}"),
                        when("all_fail", "{\"type\": \"all\", \"children\": [" + hasOther
                                + ", {\"type\": \"counter_at_least\", \"counter\": \"mymap:kills\", \"value\": 4}]}"),
                        when("any_pass", "{\"type\": \"any\", \"children\": [" + hasUnowned
                                + ", {\"type\": \"has_item\", \"item\": \"minecraft:diamond\", \"count\": 2}]}"),
                        when("any_fail", "{\"type\": \"any\", \"children\": [" + hasUnowned
                                + ", {\"type\": \"has_item\", \"item\": \"minecraft:diamond\", \"count\": 3}]}"),
                        when("not_pig", "{\"type\": \"not\", \"child\": {\"type\": \"event_entity_type\", \"entityType\": \"minecraft:pig\"}}"),
                        when("not_cow", "{\"type\": \"not\", \"child\": {\"type\": \"event_entity_type\", \"entityType\": \"minecraft:cow\"}}"),
                        when("health_gt", "{\"type\": \"attribute_compare\", \"attribute\": \"minecraft:generic.max_health\","
                                + " \"operator\": \"gt\", \"value\": 19}"),
                        when("health_lt", "{\"type\": \"attribute_compare\", \"attribute\": \"minecraft:generic.max_health\","
                                + " \"operator\": \"lt\", \"value\": 20}"),
                        when("target_is_10", "{\"type\": \"expression_compare\", \"left\": \"target_max_health\", \"operator\": \"eq\","
                                + " \"right\": \"10\"}")),
                "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"manual\"}");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:cond");
        game.command("/talent_editor grant Dev mymap:other");
        game.command("/talent_editor counters set Dev mymap:kills 3");
        game.give("minecraft:diamond", 2);
        game.seen();
        // Passing are both children of all_pass (Other owned, kills 3 ≥ 3), the diamond branch of
        // any_pass (2 ≥ 2), the cow not being a pig, max health 20 > 19, and the cow's max health
        // equal to 10. Failing are kills 3 < 4, 2 < 3 diamonds, the cow being a cow, and 20 not <
        // 20. health_gt comes before not_pig though declared after it, so triggers are expected to
        // run in id order.
        assertEquals("chat: all_pass\nchat: any_pass\nchat: health_gt\nchat: not_pig\nchat: target_is_10",
                game.interact("minecraft:cow"));
        game.quit();
    }

    @Test
    void chanceCooldownAndActivationLimitGateATrigger(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/counters/luck.json", "{\"schema\": 2, \"name\": \"Luck\", \"event\": \"manual\"}",
                "mymap/talent_editor/talents/gates.json", talent("Gates",
                        says("cool", ", \"cooldownTicks\": 20"),
                        says("lucky", ", \"chance\": 0, \"chanceCounter\": \"mymap:luck\", \"chancePerPoint\": 1"),
                        says("never", ", \"chance\": 0"),
                        says("twice", ", \"activationLimit\": 2")));
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:gates");
        game.seen();
        // On the first interaction cool fires and starts its 20-tick cooldown, and twice uses one
        // of its two activations. lucky and never both have chance 0, since luck is 0 and 0 + 0 ×
        // 1 = 0.
        assertEquals("chat: cool\nchat: twice", game.interact("minecraft:cow"));
        assertEquals("chat: twice", game.interact("minecraft:cow"));
        // 19 ticks into the cooldown cool is still blocked and twice is used up, so nothing runs.
        game.tick(19);
        assertEquals("", game.interact("minecraft:cow"));
        game.tick(1);
        // At tick 20 cool is ready again, and luck 1 raises lucky's chance to 0 + 1 × 1 = 1,
        // expected to fire; never stays at 0.
        game.command("/talent_editor counters set Dev mymap:luck 1");
        assertEquals("chat: cool\nchat: lucky", game.interact("minecraft:cow"));
        game.quit();
    }

    @Test
    void failurePolicyDecidesWhetherAFailedChainGoesOn(@TempDir Path dir) {
        String fail = "{\"type\": \"remove_effect\", \"effect\": \"minecraft:poison\"}"; // the player has no poison
        TestPacks.write(dir, "mymap", RARITY, COMMON, "mymap/talent_editor/talents/chain.json", talent("Chain",
                chain("a_continue", "continue", fail + ", " + say("a_after"), fail + ", " + say("a_fallback")),
                chain("b_stop", "stop", fail + ", " + say("b_after"), say("b_fallback") + ", " + fail + ", " + say("b_fallback2")),
                chain("c_ok", "stop", say("c_done"), say("c_fallback"))));
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:chain");
        game.seen();
        // a_continue goes on past the failure to a_after, then its failure actions run and
        // continue past their own failure to a_fallback. b_stop skips b_after, and its failure
        // actions stop at their failure before b_fallback2. c_ok has no failure, so only c_done
        // runs and its failure actions don't.
        assertEquals("chat: a_after\nchat: a_fallback\nchat: b_fallback\nchat: c_done", game.interact("minecraft:cow"));
        game.quit();
    }

    private static String say(String text) {
        return "{\"type\": \"show_message\", \"text\": \"" + text + "\"}";
    }

    private static String chain(String id, String policy, String actions, String failureActions) {
        return "{\"id\": \"" + id + "\", \"event\": \"interact_entity\", \"actionFailurePolicy\": \"" + policy + "\", \"actions\": ["
                + actions + "], \"failureActions\": [" + failureActions + "]}";
    }

    @Test
    void entityActionsReachTheirSelectedTargets(@TempDir Path dir) {
        // Each action sets a state named after its target choice to 1 on whatever that target
        // selects, so the marks read back below show who was reached; the last slot adds selector
        // fields.
        String mark = "{\"type\": \"modify_state\", \"state\": \"mymap:%s\", \"expression\": 1, \"target\": \"%s\"%s}";
        TestPacks.write(dir, "mymap", RARITY, COMMON, "mymap/talent_editor/talents/aim.json", talent("Aim",
                "{\"event\": \"interact_entity\", \"actions\": [" + String.join(", ",
                        String.format(mark, "self", "self", ""), String.format(mark, "event", "event_entity", ""),
                        String.format(mark, "near", "nearby", ", \"limit\": 1"),
                        String.format(mark, "far", "nearby", ", \"order\": \"farthest\", \"limit\": 1"),
                        String.format(mark, "close", "nearby", ", \"radius\": 1")) + "]}",
                "{\"event\": \"damage_dealt\", \"actions\": [" + String.format(mark, "source", "damage_source", "") + "]}",
                "{\"event\": \"damage_taken\", \"actions\": [" + String.format(mark, "source", "damage_source", "") + "],"
                        + " \"failureActions\": [{\"type\": \"show_message\", \"text\": \"No attacker\"}]}"));
        Game game = Game.start(dir, true);
        // The cow ends up one block from the player, the pig two.
        game.interact("minecraft:cow");
        game.walk(3.0D);
        game.interact("minecraft:pig");
        game.command("/talent_editor grant Dev mymap:aim");
        game.interact("minecraft:pig");
        game.attack("minecraft:zombie", 1.0F);
        // Damage with no attacker leaves no damage_source target, so the damage_taken trigger's
        // failure actions print No attacker.
        assertEquals("chat: No attacker", game.hurt(1.0F).lines().filter(line -> line.startsWith("chat:")).findFirst().orElse(""));

        List<String> marks = new ArrayList<>();
        // Every living entity the query returns, the player included, gets a line of its type name
        // followed by each state that isn't 0 on it.
        for (LivingEntity entity : game.player().m_284548_().m_6443_(LivingEntity.class,
                game.player().m_20191_().m_82400_(16.0D), entity -> true)) {
            StringBuilder line = new StringBuilder(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).m_135815_() + ":");
            for (String state : List.of("self", "event", "near", "far", "close", "source")) {
                if (EntityNumericStateService.get(entity, new ResourceLocation("mymap", state)) != 0.0D) {
                    line.append(' ').append(state);
                }
            }
            marks.add(line.toString());
        }
        // Sorting in natural order makes the comparison independent of the order the entities come
        // back in.
        marks.sort(null);
        // The player is marked self and, from its own attack, source; the interacted pig is event.
        // Nearest-first with limit 1 picks the cow one block away, not the player itself, and
        // farthest picks the pig. Radius 1 reaches only the cow, and the zombie, though attacked,
        // is never marked.
        assertEquals(List.of("cow: near close", "pig: event far", "player: self source", "zombie:"), marks);
        game.quit();
    }
}
