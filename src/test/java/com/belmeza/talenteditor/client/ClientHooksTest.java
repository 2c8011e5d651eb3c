/*
 * Starts a Game per case in its own temporary folder and checks how the client reacts to keys, to
 * a granted talent and to quitting. The first test compares F8 in an operator game and a
 * non-operator game, and J after the editor is closed. The second writes a pack, grants its talent
 * by command, and checks the drawn text, the per-player visual state and the creative tab. It then
 * quits and checks that the visual state and the tab have reset.
 */
package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.item.ModCreativeTabs;
import com.belmeza.talenteditor.item.ModItems;
import com.belmeza.talenteditor.network.PlayerTalentState;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client hooks: the F8 and J keys, the HUD resource overlay and the logout clean-up, on the stand-in client. */
class ClientHooksTest {
    @Test
    void f8OpensTheEditorForOperatorsOnlyAndJTheTalentBook(@TempDir Path dir) {
        // The true flag here, and false for the second game, is all that separates the two runs
        // apart from their folders.
        Game operator = Game.start(dir.resolve("op"), true);
        operator.key("F8");
        assertInstanceOf(EditorHomeScreen.class, operator.client().f_91080_);
        // The editor is closed first, so the next check sees the screen that J opens rather than
        // the one left by F8.
        operator.key("ESCAPE");
        operator.key("J");
        assertInstanceOf(TalentBookScreen.class, operator.client().f_91080_);
        operator.quit();

        Game player = Game.start(dir.resolve("player"), false);
        player.key("F8");
        assertNull(player.client().f_91080_);
        player.quit();
    }

    @Test
    void hudResourceIsDrawnAndLoggingOutClearsCatalogAndVisualStates(@TempDir Path dir) {
        // The onAcquire action sets hooks:mana to 37, and the hud_resource effect shows that state
        // against a maximum of 100, which gives "Mana 37 / 100"; player_render's hideNameplate is
        // the value checked on the visual state.
        TestPacks.write(dir, "hooks",
                "hooks/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#AAAAAA\", \"baseWeight\": 10}",
                "hooks/talent_editor/talents/mana.json", "{\"schema\": 2, \"text\": {\"name\": \"Mana\"}, \"rarity\": \"hooks:common\","
                        + " \"activeEffects\": [{\"type\": \"talent_editor:hud_resource\", \"state\": \"hooks:mana\", \"maximum\": \"100\"},"
                        + " {\"type\": \"talent_editor:player_render\", \"alpha\": \"0.5\", \"scale\": \"1\", \"hideNameplate\": true}],"
                        + " \"onAcquire\": [{\"type\": \"talent_editor:modify_state\", \"state\": \"hooks:mana\", \"operation\": \"set\", \"expression\": \"37\"}]}",
                "hooks/talent_editor/items/wand.json", "{\"schema\": 2, \"name\": \"Wand\"}");
        Game game = Game.start(dir, true);
        UUID player = game.player().m_20148_();
        game.command("/talent_editor grant Dev hooks:mana");

        assertTrue(game.client().renderFrame(0, 0).contains("Mana 37 / 100"));
        assertTrue(ClientVisualState.get(player).hideNameplate());
        CreativeModeTab tab = ModCreativeTabs.ITEMS.get();
        assertEquals(List.of(ModItems.CONFIGURED_ITEM.get()), tab.getDisplayItems().stream().map(ItemStack::m_41720_).toList());

        game.quit();
        assertEquals(PlayerTalentState.RenderView.DEFAULT, ClientVisualState.get(player));
        // After quit the tab has to be rebuilt through m_269498_ before it lists only the book and
        // point items.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(new FeatureFlagSet(), true, game.server().m_206579_()));
        assertEquals(List.of(ModItems.TALENT_BOOK.get(), ModItems.TALENT_POINT.get()),
                tab.getDisplayItems().stream().map(ItemStack::m_41720_).toList());
    }
}
