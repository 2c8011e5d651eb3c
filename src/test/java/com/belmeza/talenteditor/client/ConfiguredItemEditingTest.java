/*
 * Drives the configured-item editor through numbered widgets, labels and screen coordinates, then
 * checks the saved definition in TalentEditorMod.SNAPSHOTS and the generated pack file. The main
 * test fills the form and its attribute, loot and use popups, saves, and reopens the item from the
 * list to read each popup back. It then passes ClientPacketHandlers a definition that is a JSON
 * array. The other two tests check that use-form input survives the action editor, and that a
 * click below the drawn Curios rows leaves the loaded slots unchanged. Each step relies on the
 * screen the previous step left open.
 */
package com.belmeza.talenteditor.client;

import static com.belmeza.talenteditor.TestScreens.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.ConfiguredItemSlot;
import com.belmeza.talenteditor.network.ConfiguredItemDefinitionPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creating, saving and loading a configured item, through the editor's screens as the mod opens them; a definition
 * that is not a JSON object is refused when it arrives; the use form and the Curios slots keep what the user set.
 */
class ConfiguredItemEditingTest {
    private static final ResourceLocation ITEM = new ResourceLocation("custom", "swift_charm");

    @Test
    void itemMadeInTheScreensCompilesLoadsBackAndANonObjectIsRefused(@TempDir Path dir) {
        Game game = Game.start(dir, true);
        game.command("talent_editor open");
        click(game, "Items");
        click(game, "New Item");
        // Fields 0 to 3 take the id, name, description and customModelData; the typed backslash-n
        // splits the description into the two lines checked below.
        game.type(0, ITEM.toString());
        game.type(1, "Swift Charm");
        game.type(2, "Runs faster\\nfor a while");
        game.type(3, "7");

        behavior(game, 0);
        // TestScreens.click takes the first widget whose label contains the text, which would be
        // the wrong one here.
        game.click(6); // Add (widget 3, the operation button, also reads "Add")
        game.type(0, "minecraft:generic.attack_damage");
        game.type(2, "3.5");
        // DOWN then ENTER in widget 3's choice moves one entry down, which the reload later shows
        // as "Multiply Base".
        game.click(3);
        game.key("DOWN");
        game.key("ENTER");
        click(game, "Slots");
        // Adds OFFHAND to the slots, which are expected back as MAINHAND then OFFHAND.
        game.click(100, 90); // the Off Hand row
        game.click(313, 228); // Done, below the Curios row that overlaps its upper half on a 240 high screen
        click(game, "Apply");

        behavior(game, 1);
        click(game, "Add");
        game.type(2, "0.25");
        game.type(4, "2");
        click(game, "Apply");

        behavior(game, 2);
        // Use starts OFF and is switched on before its action is added; field 1, typed after the
        // action editor closes, is the 40-tick cooldown.
        click(game, "Use: OFF");
        click(game, "Add");
        game.type(3, "200");
        game.type(4, "1");
        click(game, "Apply");
        game.type(1, "40");
        click(game, "Apply");
        String saved = click(game, "Save");
        // The message names the active snapshot's revision, so the save has already replaced the
        // active snapshot.
        assertTrue(saved.contains("Saved (revision " + TalentEditorMod.SNAPSHOTS.active().revision() + ")"), saved);

        ConfiguredItemDefinition item = TalentEditorMod.SNAPSHOTS.active().configuredItems().get(ITEM);
        assertEquals("Swift Charm", item.name().literal());
        assertEquals(List.of("Runs faster", "for a while"), item.description().stream().map(line -> line.literal()).toList());
        assertEquals(7, item.customModelData());
        assertEquals(3.5D, item.attributeModifiers().get(0).amount());
        assertEquals(List.of(ConfiguredItemSlot.MAINHAND, ConfiguredItemSlot.OFFHAND), item.attributeModifiers().get(0).slots());
        assertEquals(0.25D, item.loot().get(0).chance());
        assertEquals(2, item.loot().get(0).maxCount());
        assertTrue(item.use().enabled());
        assertEquals(40, item.use().cooldownTicks());
        assertEquals(200, ((AddEffectAction) item.use().actions().get(0)).durationTicks());
        assertTrue(Files.isRegularFile(dir.resolve(
                "world/datapacks/talent_editor_generated/data/custom/talent_editor/items/swift_charm.json")));

        // Back to the list, and the saved item opens again from its row with the server's JSON.
        click(game, "Back");
        // DOWN then ENTER opens the saved item's row; the text returned by key is checked for the
        // edit title and the four loaded fields.
        game.key("DOWN");
        String loaded = game.key("ENTER");
        assertTrue(loaded.contains("ConfiguredItemEditScreen \"Edit Configured Item\""), loaded);
        for (String field : List.of("= \"custom:swift_charm\"", "= \"Swift Charm\"", "= \"Runs faster\\nfor a while\"", "= \"7\"")) {
            assertTrue(loaded.contains(field), field + " in\n" + loaded);
        }
        String behavior = click(game, "Behavior");
        assertTrue(behavior.contains("Attributes (1)") && behavior.contains("Loot (1)") && behavior.contains("Use: ON (1 actions)"), behavior);
        // ENTER with no DOWN opens the attributes popup again.
        game.key("ENTER");
        String attributes = game.seen();
        assertTrue(attributes.contains("= \"minecraft:generic.attack_damage\"") && attributes.contains("\"Multiply Base\"")
                && attributes.contains("Slots: Main Hand / Off Hand"), attributes);
        click(game, "Cancel");
        behavior(game, 1);
        String loot = game.seen();
        assertTrue(loot.contains("= \"minecraft:chests/simple_dungeon\"") && loot.contains("= \"0.25\"") && loot.contains("= \"2\""), loot);
        click(game, "Cancel");
        behavior(game, 2);
        assertTrue(game.seen().contains("= \"40\""), game::seen);
        click(game, "Edit");
        String action = game.seen();
        assertTrue(action.contains("= \"minecraft:speed\"") && action.contains("= \"200\"") && action.contains("= \"1\""), action);

        // A definition that is not a JSON object, arriving as the server's answer, is refused: back to the list.
        ClientPacketHandlers.acceptConfiguredItemDefinition(new ConfiguredItemDefinitionPacket(
                ClientEditorState.bootstrap().revision(), ITEM, "[\"custom:swift_charm\"]"));
        String refused = game.seen();
        assertTrue(refused.contains("Could not read configured item custom:swift_charm"), refused);
        assertTrue(refused.contains("screen: ConfiguredItemListScreen"), refused);
    }

    @Test
    void theUseFormKeepsWhatWasTypedAndPickedAcrossTheActionEditor(@TempDir Path dir) {
        Game game = Game.start(dir, true);
        game.command("talent_editor open");
        click(game, "Items");
        click(game, "New Item");
        behavior(game, 2);
        click(game, "Use: OFF");
        game.type(1, "40");
        click(game, "Add");
        game.type(3, "200");
        click(game, "Choose");
        game.key("DOWN");
        String picked = game.key("ENTER");
        // The picked effect shows up while the 200 typed before Choose is still in its field.
        assertTrue(picked.contains("= \"minecraft:absorption\"") && picked.contains("= \"200\""), picked);
        String use = click(game, "Apply");
        // Back on the use form, field 1 keeps the 40 typed before the action editor opened.
        assertTrue(use.contains("[1] EditBox \"\" = \"40\""), use);
    }

    @Test
    void aClickBelowTheLastDrawnCuriosSlotChangesNothing(@TempDir Path dir) {
        // The ring loads with the slots back and hands; the save must keep both, in this order.
        TestPacks.write(dir, "mymap", "mymap/talent_editor/items/ring.json",
                "{\"schema\": 2, \"name\": \"Ring\", \"curiosSlots\": [\"back\", \"hands\"]}");
        Game game = Game.start(dir, true);
        game.command("talent_editor open");
        click(game, "Items");
        game.key("DOWN");
        game.key("ENTER");
        click(game, "Advanced");
        // Opens the Advanced popup's second entry, whose rows the click below aims past.
        game.key("DOWN");
        game.key("ENTER");
        game.click(200, 185); // below the fifth and last drawn row, where a sixth would be
        click(game, "Done");
        click(game, "Save");
        assertEquals(List.of("back", "hands"), TalentEditorMod.SNAPSHOTS.active().configuredItems()
                .get(new ResourceLocation("mymap", "ring")).curiosSlots());
    }

    /** Behavior... on the item's form, then that entry of its popup (0 attributes, 1 loot, 2 use). */
    private static void behavior(Game game, int choice) {
        click(game, "Behavior");
        // One DOWN per step, so choice 0 takes the first entry with no DOWN at all.
        for (int step = 0; step < choice; step++) {
            game.key("DOWN");
        }
        game.key("ENTER");
    }
}
