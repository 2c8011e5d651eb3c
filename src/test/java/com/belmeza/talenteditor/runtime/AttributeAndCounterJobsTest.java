/*
 * Starts games from small packs and checks player attributes and counters after scripted actions
 * and ticks. The first test grants a talent whose attribute values follow a counter and the
 * player's health tick by tick, and whose trigger adds a modifier that expires after a set number
 * of ticks. The second defines one counter per tracked event and reads them all at once through
 * PlayerTalents.counters after a fixed sequence of actions.
 */
package com.belmeza.talenteditor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-tick player upkeep (dynamic attributes), timed attribute leases and the counters engine. */
class AttributeAndCounterJobsTest {
    private static final String RARITY = "mymap/talent_editor/rarities/common.json";
    private static final String COMMON = "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}";

    @Test
    void dynamicAttributesFollowTicksAndTimedOnesExpire(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/counters/hits.json", "{\"schema\": 2, \"name\": \"Hits\", \"event\": \"manual\"}",
                "mymap/talent_editor/talents/rage.json", """
                {"schema": 2, "text": {"name": "Rage"}, "rarity": "mymap:common", "activeEffects": [
                  {"type": "dynamic_attribute_modifier", "attribute": "minecraft:generic.attack_damage", "counter": "mymap:hits", "scale": 0.5},
                  {"type": "dynamic_attribute_modifier", "attribute": "minecraft:generic.armor", "source": "health_percent", "base": 10, "scale": -10}],
                 "triggers": [{"event": "interact_entity", "actions": [{"type": "timed_attribute_modifier",
                   "attribute": "minecraft:generic.movement_speed", "expression": 0.05, "durationTicks": 40, "target": "self"}]}]}""");
        Game game = Game.start(dir, true);
        ServerPlayer player = game.player();
        game.command("/talent_editor grant Dev mymap:rage");
        game.command("/talent_editor counters set Dev mymap:hits 6");
        game.hurt(5.0F);
        // Read before any tick, the values don't yet include the dynamic modifiers; they appear
        // only after the tick(10) below runs the per-tick upkeep.
        assertEquals(1.0D, player.m_21133_(Attributes.f_22281_));
        assertEquals(0.0D, player.m_21133_(Attributes.f_22284_));
        game.tick(10);
        // 1 + 6 hits * 0.5; 10 - 10 * (15 / 20 health)
        assertEquals(4.0D, player.m_21133_(Attributes.f_22281_));
        assertEquals(2.5D, player.m_21133_(Attributes.f_22284_));

        game.interact("minecraft:cow");
        // The cow interaction adds 0.05 on top of 0.1 for 40 ticks; the tolerance is needed
        // because 0.1 + 0.05 isn't exactly 0.15 in doubles.
        assertEquals(0.15D, player.m_21133_(Attributes.f_22279_), 1.0E-9D);
        // After 39 of the 40 ticks the modifier still holds; the 40th tick removes it, leaving
        // 0.1.
        game.tick(39);
        assertEquals(0.15D, player.m_21133_(Attributes.f_22279_), 1.0E-9D);
        game.tick(1);
        assertEquals(0.1D, player.m_21133_(Attributes.f_22279_), 1.0E-9D);
        game.quit();
    }

    @Test
    void countersCountKillsDamageItemUseInteractionDistanceAndPlayTime(@TempDir Path dir) {
        String counters = "mymap/talent_editor/counters/";
        TestPacks.write(dir, "mymap",
                counters + "kills.json", "{\"schema\": 2, \"name\": \"Zombie kills\", \"event\": \"kill\", \"entityTypes\": [\"minecraft:zombie\"]}",
                counters + "damage.json", "{\"schema\": 2, \"name\": \"Damage\", \"event\": \"damage_dealt\", \"amountMode\": \"event_amount\"}",
                counters + "meals.json", "{\"schema\": 2, \"name\": \"Apples\", \"event\": \"item_use\", \"items\": [\"minecraft:apple\"]}",
                counters + "pets.json", "{\"schema\": 2, \"name\": \"Cows\", \"event\": \"entity_interact\", \"entityTypes\": [\"minecraft:cow\"]}",
                counters + "walked.json", "{\"schema\": 2, \"name\": \"Centimetres\", \"event\": \"move_distance\", \"amountMode\": \"event_amount\", \"amountScale\": 100}",
                counters + "seconds.json", "{\"schema\": 2, \"name\": \"Seconds\", \"event\": \"play_time\", \"intervalTicks\": 20}");
        Game game = Game.start(dir, true);
        // The 8-damage hit is not expected to kill the zombie and the 30-damage hit is, so kills
        // ends at 1; the cow attack isn't a zombie kill.
        game.attack("minecraft:zombie", 8.0F);
        game.attack("minecraft:zombie", 30.0F);
        game.attack("minecraft:cow", 3.0F);
        game.interact("minecraft:cow");
        game.interact("minecraft:pig");
        game.give("minecraft:apple", 1);
        game.use(); // eating takes 32 ticks: game time 0 to 32
        game.walk(3.0D); // 14 ticks: 13 strides of 21.585 cm (22 each) and 19.4 cm (19)
        game.tick(40);
        // damage sums the raw amounts, 8 + 30 + 3 = 41, not capped at the zombie's remaining
        // health; the pig interaction doesn't count for pets; walked is 13 × 22 + 19 = 305;
        // seconds is 4 because 32 + 14 + 40 = 86 ticks hold four whole 20-tick intervals.
        assertEquals(Map.of(new ResourceLocation("mymap:kills"), 1L, new ResourceLocation("mymap:damage"), 41L,
                new ResourceLocation("mymap:meals"), 1L, new ResourceLocation("mymap:pets"), 1L,
                new ResourceLocation("mymap:walked"), 305L, new ResourceLocation("mymap:seconds"), 4L),
                PlayerTalents.counters(game.player()));
        game.quit();
    }
}
