/*
 * Writes a generated rarity pack and starts a game whose player is not an operator. It then sends
 * each editor request from a list, checking that every one answers with the denial chat line.
 * Afterwards it checks that the rarity file, snapshot revision, settings, settings file, exports
 * folder and edit history are all unchanged. The request list and the checks after the loop go
 * together: a new server-bound editor packet belongs in the list, and any state it could change
 * needs a matching check.
 */
package com.belmeza.talenteditor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;
import com.belmeza.talenteditor.settings.EditorSettingsService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's server-bound packets, sent by a player who is not an operator: each is refused and changes nothing. */
class EditorPermissionTest {
    private static final String DENIED = "chat: You do not have permission to use the talent editor";
    private static final ResourceLocation COMMON = new ResourceLocation("talent_editor", "common");
    private static final String RARITY = "{\"schema\": 2, \"name\": \"Common\", \"color\": \"#A0A0A0\"}";

    @Test
    void nonOperatorIsRefusedEveryEditorRequest(@TempDir Path dir) throws IOException {
        // write returns the pack folder. The rarity file is resolved under its data directory so
        // its text can be compared once all the requests have run.
        Path rarity = TestPacks.write(dir, "talent_editor_generated", "talent_editor/talent_editor/rarities/common.json", RARITY)
                .resolve("data/talent_editor/talent_editor/rarities/common.json");
        Game game = Game.start(dir, false);
        // The revision is read before any request, so submit, delete and undo carry the current
        // revision. Their refusal therefore cannot come from an outdated one.
        long revision = TalentEditorMod.SNAPSHOTS.active().revision();
        List<Runnable> requests = List.of(
                () -> EditorNetwork.requestTalent(COMMON),
                () -> EditorNetwork.requestPool(COMMON),
                () -> EditorNetwork.requestRarity(COMMON),
                () -> EditorNetwork.requestCounter(COMMON),
                () -> EditorNetwork.requestLayout(COMMON),
                () -> EditorNetwork.requestConfiguredItem(COMMON),
                EditorNetwork::requestTransactionHistory,
                () -> EditorNetwork.submitRarity(revision, COMMON, "{\"schema\": 2, \"name\": \"Changed\"}", true, 1),
                () -> EditorNetwork.deleteDefinition(revision, DefinitionKind.RARITY, COMMON),
                () -> EditorNetwork.undoTransaction(revision, UUID.randomUUID()),
                () -> EditorNetwork.updateSettings(new EditorRuntimeSettings(false)),
                () -> EditorNetwork.runManagementAction(EditorSettingsService.ManagementAction.EXPORT));
        // Requests are checked one at a time through seen. The index goes into the failure text to
        // name the request that was not refused.
        for (int index = 0; index < requests.size(); index++) {
            requests.get(index).run();
            String seen = game.seen();
            assertTrue(seen.contains(DENIED), "request " + index + ": " + seen);
        }

        assertEquals(RARITY, Files.readString(rarity));
        assertEquals(revision, TalentEditorMod.SNAPSHOTS.active().revision());
        // Still true after the refused updateSettings, and no settings file was written for the
        // world.
        assertTrue(TalentEditorMod.SETTINGS.automaticSynthesis());
        assertFalse(Files.exists(dir.resolve("world/talent_editor/settings.json")));
        assertFalse(Files.exists(dir.resolve("talent_editor/exports")));
        // No edit transactions were recorded under the world's datapacks folder.
        assertTrue(TalentEditorMod.EDITOR_PACK.history(dir.resolve("world/datapacks")).isEmpty());
        game.quit();
    }
}
