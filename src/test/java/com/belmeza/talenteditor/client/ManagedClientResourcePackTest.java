/*
 * Imports a texture and a sound file from disk into the generated client resource pack, then
 * checks the files written, the audit counts after one stored file is altered, and that the
 * texture and sound pickers list the imports. The source files live in the temp dir itself while
 * the game runs in its game subfolder. The last part imports an item icon and reads back the model
 * override that binds custom model data 7 to the item's own model file.
 */
package com.belmeza.talenteditor.client;

import static com.belmeza.talenteditor.TestScreens.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing client resources into the generated pack: ClientResourceImportScreen from the editor's home, the
 * reference pickers that list what the pack holds, and the configured item's icon import that binds a texture.
 */
class ManagedClientResourcePackTest {
    /**
     * Written to disk as the files to import; the import message's byte count and hash prefix are
     * checked against this array.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private static final byte[] OGG = {'O', 'g', 'g', 'S', 0, 2, 0, 0};

    @Test
    void importedFilesAreListedAuditedAndBoundAsAnItemIcon(@TempDir Path dir) throws Exception {
        Path textureFile = Files.write(dir.resolve("charm.png"), PNG);
        Path soundFile = Files.write(dir.resolve("acquire.ogg"), OGG);
        Path pack = dir.resolve("game/resourcepacks/talent_editor_generated");
        Game game = Game.start(dir.resolve("game"), true);
        game.command("talent_editor open");
        click(game, "Resources");
        game.type(1, textureFile.toString());
        game.type(2, "example:textures/item/charm.png");
        String imported = click(game, "Import");
        // The import message shows the size and the first 12 hex digits of the SHA-256 of the
        // file; the test computes the same digest from the array it wrote.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PNG));
        assertTrue(imported.contains("Imported example:textures/item/charm.png (16 bytes, " + sha256.substring(0, 12)), imported);
        // After the kind is switched, the source path and the id go into fields 2 and 3 instead of
        // 1 and 2.
        click(game, "Kind: Texture");
        game.type(2, soundFile.toString());
        game.type(3, "example:talent.acquire");
        assertTrue(click(game, "Import").contains("2 file(s), 0 missing, 0 changed"), game::seen);
        assertTrue(Files.isRegularFile(pack.resolve("pack.mcmeta")));
        assertTrue(Files.isRegularFile(pack.resolve("assets/example/textures/item/charm.png")));
        // The sound is registered in sounds.json under its event name, with that same id as its
        // first sound's name.
        assertEquals("example:talent.acquire", read(pack.resolve("assets/example/sounds.json"))
                .getAsJsonObject("talent.acquire").getAsJsonArray("sounds").get(0).getAsJsonObject().get("name").getAsString());

        // Overwriting the stored sound with other bytes makes Check Files count it as changed
        // while the total stays at 2 and none is missing.
        Files.write(pack.resolve("assets/example/sounds/talent.acquire.ogg"), PNG);
        assertTrue(click(game, "Check Files").contains("2 file(s), 0 missing, 1 changed"), game::seen);

        // The texture picker (a layout page's background) lists the imported texture.
        click(game, "Back");
        click(game, "Layouts");
        click(game, "New Layout");
        click(game, "Page Contents");
        click(game, "Add Page");
        // The ellipsis button opens the texture picker, which lists the imported texture as not
        // loaded yet.
        String textures = click(game, "\u2026");
        assertTrue(textures.contains("example:textures/item/charm.png \u2014 Imported, not loaded yet"), textures);

        // The configured item's icon import binds the texture to its custom model data.
        game.command("talent_editor open");
        click(game, "Items");
        click(game, "New Item");
        game.type(0, "custom:swift_charm");
        // Field 3 gets 7, the custom model data the override below must carry.
        game.type(3, "7");
        click(game, "Appearance");
        game.key("DOWN");
        game.key("ENTER");
        game.type(1, textureFile.toString());
        // The icon's id is built from the item id, so custom:swift_charm gets
        // custom:textures/item/swift_charm.png.
        assertTrue(click(game, "Import").contains("Imported custom:textures/item/swift_charm.png"), game::seen);
        // The shared item model gains an override that, for custom model data 7, points at a model
        // per item, whose layer0 is the imported texture.
        JsonObject override = read(pack.resolve("assets/talent_editor/models/item/configured_item.json"))
                .getAsJsonArray("overrides").get(0).getAsJsonObject();
        assertEquals(7, override.getAsJsonObject("predicate").get("custom_model_data").getAsInt());
        assertEquals("talent_editor:item/configured/custom/swift_charm", override.get("model").getAsString());
        assertEquals("custom:item/swift_charm", read(pack.resolve("assets/talent_editor/models/item/configured/custom/swift_charm.json"))
                .getAsJsonObject("textures").get("layer0").getAsString());

        // The sound picker (the item's use action, Play Sound) lists the imported sound.
        click(game, "Back");
        click(game, "Behavior");
        game.key("DOWN");
        game.key("DOWN");
        game.key("ENTER");
        click(game, "Add");
        click(game, "Add Effect");
        game.key("DOWN");
        game.key("DOWN");
        game.key("ENTER");
        String sounds = click(game, "Choose");
        assertTrue(sounds.contains("example:talent.acquire \u2014 Imported, not loaded yet"), sounds);
    }

    /**
     * Parses a whole file as one JSON object, throwing if it cannot be read.
     */
    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
