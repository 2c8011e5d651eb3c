/*
 * Writes a pack, starts a game and checks the active snapshot. A talent in a sub-folder gets the
 * path id mymap:fire/blaze, and a .txt file beside it neither loads nor reports. Next it adds a
 * truncated JSON file and a file whose root is an array, then reloads. It checks that validate
 * lists both errors and that the snapshot active before the reload is still active.
 */
package com.belmeza.talenteditor.reload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the reload reads a pack's definition files: ids from sub-folders, other files ignored, unreadable files reported. */
class DefinitionFilesTest {
    private static final String TALENTS = "mymap/talent_editor/talents/";

    @Test
    void subFolderGivesThePathIdAndUnreadableOrNonObjectFilesRejectTheReload(@TempDir Path dir) {
        TestPacks.write(dir, "mymap", "mymap/talent_editor/rarities/common.json", "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#B0B0B0\"}",
                TALENTS + "fire/blaze.json", "{\"schema\": 2, \"text\": {\"name\": \"Blaze\"}, \"rarity\": \"mymap:common\"}",
                TALENTS + "fire/notes.txt", "not a definition");
        Game game = Game.start(dir, true);
        RuntimeSnapshot loaded = TalentEditorMod.SNAPSHOTS.active();
        // notes.txt produces neither a talent nor an error, so only blaze is counted.
        assertEquals(1, loaded.talents().size());
        assertTrue(loaded.talents().containsKey(new ResourceLocation("mymap", "fire/blaze")));
        assertFalse(TalentEditorMod.SNAPSHOTS.lastReport().hasErrors());
        assertTrue(game.command("/talent_editor grant Dev mymap:fire/blaze").contains("You gained the talent Blaze"));

        // Written into the same pack folder while the game runs, so they reach the game only
        // through the reload.
        TestPacks.write(dir, "mymap", TALENTS + "broken.json", "{\"schema\": 2, \"text\": ",
                TALENTS + "list.json", "[{\"schema\": 2}]");
        game.command("/reload");
        String issues = game.command("/talent_editor validate");
        assertTrue(issues.contains("ERROR JSON_READ_FAILED mymap:talent_editor/talents/broken.json $: "), issues);
        assertTrue(issues.contains("ERROR EXPECTED_ROOT_OBJECT mymap:talent_editor/talents/list.json $: "), issues);
        // One error for each bad file, which makes two.
        assertEquals(2, TalentEditorMod.SNAPSHOTS.lastReport().errorCount());
        // assertSame: the rejected reload leaves the very same snapshot object active, not a
        // rebuilt copy.
        assertSame(loaded, TalentEditorMod.SNAPSHOTS.active());
        game.quit();
    }
}
