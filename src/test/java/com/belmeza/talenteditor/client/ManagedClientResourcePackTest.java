package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job "import client resources into the generated pack": what ClientResourceImportScreen asks of
 * the pack (the stand-in client widgets keep no text, so the pack is driven directly).
 */
class ManagedClientResourcePackTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private static final byte[] OGG = {'O', 'g', 'g', 'S', 0, 2, 0, 0};

    @Test
    void importedFilesAreListedAuditedAndBoundAsAnItemIcon(@TempDir Path temp) throws IOException, NoSuchAlgorithmException {
        Path textureFile = Files.write(temp.resolve("charm.png"), PNG);
        Path soundFile = Files.write(temp.resolve("acquire.ogg"), OGG);
        ResourceLocation texture = new ResourceLocation("example", "textures/item/charm.png");
        ResourceLocation sound = new ResourceLocation("example", "talent.acquire");
        ManagedClientResourcePack pack = new ManagedClientResourcePack(temp.resolve("game"));
        assertEquals(temp.resolve("game/resourcepacks/talent_editor_generated"), pack.root());

        ManagedClientResourcePack.ImportResult imported = pack.importFile(textureFile, texture, ManagedClientResourcePack.ImportKind.TEXTURE, false);
        assertTrue(imported.successful(), imported.detail());
        assertEquals(PNG.length, imported.bytes());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PNG)), imported.sha256());
        assertTrue(pack.importFile(soundFile, sound, ManagedClientResourcePack.ImportKind.SOUND, true).successful());
        assertTrue(Files.isRegularFile(pack.root().resolve("pack.mcmeta")));
        assertTrue(Files.isRegularFile(pack.root().resolve("assets/example/textures/item/charm.png")));
        JsonObject sounds = read(pack.root().resolve("assets/example/sounds.json"));
        assertEquals("example:talent.acquire", sounds.getAsJsonObject("talent.acquire").getAsJsonArray("sounds")
                .get(0).getAsJsonObject().get("name").getAsString());

        // A fresh instance, as ResourceReferencePickerScreen creates one per lookup.
        ManagedClientResourcePack reopened = new ManagedClientResourcePack(temp.resolve("game"));
        assertEquals(List.of(texture), reopened.managedResources(ManagedClientResourcePack.ImportKind.TEXTURE));
        assertEquals(List.of(sound), reopened.managedResources(ManagedClientResourcePack.ImportKind.SOUND));
        assertEquals(0, reopened.audit().changed());

        Files.write(pack.root().resolve("assets/example/sounds/talent.acquire.ogg"), PNG);
        ManagedClientResourcePack.AuditResult audit = reopened.audit();
        assertTrue(audit.valid());
        assertEquals(2, audit.total());
        assertEquals(0, audit.missing());
        assertEquals(1, audit.changed());

        ManagedClientResourcePack.IconBindingResult binding =
                pack.bindConfiguredItemIcon(new ResourceLocation("custom", "swift_charm"), 7, texture);
        assertTrue(binding.successful(), binding.detail());
        JsonObject override = read(pack.root().resolve("assets/talent_editor/models/item/configured_item.json"))
                .getAsJsonArray("overrides").get(0).getAsJsonObject();
        assertEquals(7, override.getAsJsonObject("predicate").get("custom_model_data").getAsInt());
        assertEquals("talent_editor:item/configured/custom/swift_charm", override.get("model").getAsString());
        assertEquals("example:item/charm", read(pack.root().resolve("assets/talent_editor/models/item/configured/custom/swift_charm.json"))
                .getAsJsonObject("textures").get("layer0").getAsString());
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
