/*
 * Starts games with talents whose triggers listen to damage, kills, interactions, item use,
 * level-ups, per-second ticks and incoming damage, and checks the player-facing results. Most Game
 * calls here return the messages, sounds, particles and health they produced as text lines, which
 * the tests match. Inventory, draw tokens, counters, owned talents and numeric state are read back
 * through PlayerTalents and the inventory.
 */
package com.belmeza.talenteditor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.player.PlayerTalents;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.launcher.Game;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The talent trigger engine: talents' triggers fire on what the player does and run their actions. */
class TriggerJobsTest {
    private static final String RARITY = "mymap/talent_editor/rarities/common.json";
    private static final String COMMON = "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}";

    @Test
    void damageTriggersChangeAndCancelDamage(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", RARITY, COMMON, "mymap/talent_editor/talents/guard.json", """
                {"schema": 2, "text": {"name": "Guard"}, "rarity": "mymap:common", "triggers": [
                  {"event": "damage_taken_pre", "actions": [{"type": "modify_damage", "operation": "multiply", "amount": 0.5},
                    {"type": "show_message", "mode": "action_bar", "text": "Guarded"}]},
                  {"event": "fatal_damage", "actions": [{"type": "cancel_damage"}, {"type": "show_message", "mode": "title", "text": "Saved"}]},
                  {"event": "damage_dealt_pre", "actions": [{"type": "modify_damage", "amount": 3}]}]}""");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:guard");

        // The damage_taken_pre trigger halves 8 to 4, so health drops from 20 to 16 and the action
        // bar shows Guarded.
        assertEquals("action_bar: Guarded\nhealth: 16.0/20.0", game.hurt(8.0F));
        // 100 halved is still 50, which would kill, so fatal_damage cancels it and health stays at
        // 16.
        String fatal = game.hurt(100.0F);
        assertTrue(fatal.contains("title: Saved") && fatal.endsWith("health: 16.0/20.0"), fatal);
        // damage_dealt_pre adds 3 to the 2-damage attack, leaving the zombie at 20 - 5 = 15.
        assertTrue(game.attack("minecraft:zombie", 2.0F).contains("target: minecraft:zombie health 15.0/20.0"));
        game.quit();
    }

    @Test
    void otherEventsRunTheirActions(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", RARITY, COMMON,
                "mymap/talent_editor/counters/snacks.json", "{\"schema\": 2, \"name\": \"Snacks\", \"event\": \"manual\"}",
                "mymap/talent_editor/talents/hunter.json", """
                {"schema": 2, "text": {"name": "Hunter"}, "rarity": "mymap:common", "triggers": [
                  {"event": "kill", "actions": [{"type": "give_item", "item": "minecraft:diamond", "count": 2},
                    {"type": "play_sound", "sound": "minecraft:entity.player.levelup"}]},
                  {"event": "interact_entity", "actions": [{"type": "give_draw_tokens", "amount": 3},
                    {"type": "spawn_particles", "particle": "minecraft:heart"}]},
                  {"event": "item_use_finish", "actions": [{"type": "modify_counter", "counter": "mymap:snacks", "expression": 1},
                    {"type": "show_message", "text": "Tasty"}]},
                  {"event": "level_up", "actions": [{"type": "grant_talent", "talent": "mymap:bonus"},
                    {"type": "modify_state", "state": "mymap:mana", "expression": 5, "target": "self"}]}]}""",
                "mymap/talent_editor/talents/bonus.json", """
                {"schema": 2, "text": {"name": "Bonus"}, "rarity": "mymap:common", "triggers": [
                  {"event": "player_second", "actions": [{"type": "take_item", "item": "minecraft:diamond", "count": 1},
                    {"type": "revoke_talent", "talent": "mymap:bonus"}, {"type": "show_message", "mode": "action_bar", "text": "Bonus spent"}]}]}""");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:hunter");

        // The 50-damage attack kills the zombie, so the kill trigger gives two diamonds and plays
        // its sound.
        assertTrue(game.attack("minecraft:zombie", 50.0F).startsWith("sound: minecraft:entity.player.levelup"));
        assertEquals(2, diamonds(game));
        assertTrue(game.interact("minecraft:cow").startsWith("particle: minecraft:heart x8"));
        assertEquals(3, PlayerTalents.drawTokens(game.player()));
        game.give("minecraft:apple", 1);
        // Using the apple finishes the item use, so snacks goes to 1 and Tasty is the only output.
        assertEquals("chat: Tasty", game.use());
        assertEquals(1, PlayerTalents.counter(game.player(), new ResourceLocation("mymap:snacks")));
        // Gaining levels fires level_up: granting mymap:bonus reports itself in chat, and mana
        // goes from unset to 5.
        assertTrue(game.xp(10).startsWith("chat: Talent acquired: Bonus"));
        assertEquals(Set.of(new ResourceLocation("mymap:hunter"), new ResourceLocation("mymap:bonus")), PlayerTalents.owned(game.player()));
        assertEquals(5.0D, PlayerTalents.numericState(game.player(), new ResourceLocation("mymap:mana")));

        // Bonus's player_second trigger fires within these 20 ticks: it takes one diamond, revokes
        // Bonus itself and shows its message exactly once, since the revoked talent doesn't fire
        // again.
        assertEquals("action_bar: Bonus spent", game.tick(20));
        assertEquals(Set.of(new ResourceLocation("mymap:hunter")), PlayerTalents.owned(game.player()));
        assertEquals(1, diamonds(game));
        game.quit();
    }

    @Test
    void effectImmunityRefusesTheEffectWhileOwned(@TempDir Path dir) {
        // Venom's damage_taken trigger adds poison and weakness; Antidote's effect_immunity names
        // only poison.
        TestPacks.write(dir, "mymap", RARITY, COMMON, "mymap/talent_editor/talents/venom.json", """
                {"schema": 2, "text": {"name": "Venom"}, "rarity": "mymap:common", "triggers": [{"event": "damage_taken", "actions": [
                  {"type": "add_effect", "effect": "minecraft:poison"}, {"type": "add_effect", "effect": "minecraft:weakness"}]}]}""",
                "mymap/talent_editor/talents/antidote.json", """
                {"schema": 2, "text": {"name": "Antidote"}, "rarity": "mymap:common",
                 "activeEffects": [{"type": "effect_immunity", "effect": "minecraft:poison"}]}""");
        Game game = Game.start(dir, true);
        MobEffect poison = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft:poison"));
        MobEffect weakness = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft:weakness"));
        game.command("/talent_editor grant Dev mymap:venom");
        game.command("/talent_editor grant Dev mymap:antidote");

        // With both talents owned, the same trigger's two effects split: m_21023_ is expected true
        // for weakness and false for poison.
        game.hurt(1.0F);
        assertTrue(game.player().m_21023_(weakness));
        assertFalse(game.player().m_21023_(poison));
        // Once Antidote is revoked, the next hit lets poison through.
        game.command("/talent_editor revoke Dev mymap:antidote");
        game.hurt(1.0F);
        assertTrue(game.player().m_21023_(poison));
        game.quit();
    }

    /**
     * Adds up m_41613_ over every stack in f_35974_ whose item key in ForgeRegistries.ITEMS is
     * minecraft:diamond, so diamonds spread over several stacks count together; with no match the
     * sum is 0.
     */
    private static int diamonds(Game game) {
        return game.player().m_150109_().f_35974_.stream()
                .filter(stack -> new ResourceLocation("minecraft:diamond").equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_())))
                .mapToInt(ItemStack::m_41613_).sum();
    }
}
