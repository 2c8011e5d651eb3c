/*
 * Exercises two client paths without a running game: ManagedClientResourcePack importing files and
 * auditing its folder, and ClientResourceAssessment answering a requirements packet through a
 * probe function. The import test runs in this order: refusals, one accepted import, a deleted
 * file and an overwritten manifest. Each audit sees the changes made before it.
 */
package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.client.ManagedClientResourcePack.AuditResult;
import com.belmeza.talenteditor.client.ManagedClientResourcePack.ImportCode;
import com.belmeza.talenteditor.client.ManagedClientResourcePack.ImportKind;
import com.belmeza.talenteditor.network.ClientResourceRequirementsPacket;
import com.belmeza.talenteditor.network.ClientResourceStatusPacket;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;
import com.belmeza.talenteditor.resource.ClientResourceStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's resource pack refusals and audit, and how a requirements packet is answered. */
class ClientResourceRulesTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13};
    private static final ResourceLocation CHARM = new ResourceLocation("example", "textures/item/charm.png");
    /**
     * Sixty-four characters, used as the packet hash and as every probe hash, so a dropped hash
     * shows up as an empty string in the expected report.
     */
    private static final String HASH = "ab".repeat(32);

    @Test
    void importsThatCannotBeLaidOutAreRefusedAndTheAuditFindsAFileGoneMissing(@TempDir Path dir) throws IOException {
        Path png = Files.write(dir.resolve("charm.png"), PNG);
        ManagedClientResourcePack pack = new ManagedClientResourcePack(dir.resolve("game"));
        // Each row is source, target, kind and expected code: a texture target lacking the
        // textures/ prefix that CHARM has, a target ending in .jpg, and a sound from a file that
        // was never written.
        Object[][] refused = {
                {png, new ResourceLocation("example", "item/charm.png"), ImportKind.TEXTURE, ImportCode.INVALID_TARGET},
                {png, new ResourceLocation("example", "textures/item/charm.jpg"), ImportKind.TEXTURE, ImportCode.INVALID_TARGET},
                {dir.resolve("absent.ogg"), new ResourceLocation("example", "talent.acquire"), ImportKind.SOUND, ImportCode.SOURCE_MISSING}};
        for (Object[] row : refused) {
            ManagedClientResourcePack.ImportResult result = pack.importFile((Path) row[0], (ResourceLocation) row[1], (ImportKind) row[2], false);
            assertEquals(List.of(false, row[3]), List.of(result.successful(), result.code()), row[1]::toString);
        }
        // Checked before any import succeeds, so no resourcepacks folder may exist yet.
        assertFalse(Files.exists(dir.resolve("game/resourcepacks")), "a refused import writes nothing");

        assertTrue(pack.importFile(png, CHARM, ImportKind.TEXTURE, false).successful());
        Files.delete(pack.root().resolve("assets/example/textures/item/charm.png"));
        // After one file is imported and then deleted, the audit still gives true first, reads 1,
        // 1, 0, and names the missing id in its message.
        assertEquals(new AuditResult(true, 1, 1, 0, "missing: example:textures/item/charm.png"), pack.audit());
        Files.writeString(pack.root().resolve("talent_editor_manifest.json"), "[]");
        // An empty JSON array as the manifest makes valid() false, where the missing file alone
        // did not.
        assertFalse(pack.audit().valid());
    }

    @Test
    void reportKeepsEveryRequirementInOrderAndAProbeFailureMarksOnlyItsOwn() {
        ResourceLocation sound = new ResourceLocation("example", "talent.acquire");
        ResourceLocation broken = new ResourceLocation("example", "textures/broken.png");
        ResourceLocation absent = new ResourceLocation("example", "textures/absent.png");
        ClientResourceRequirementsPacket requirements = new ClientResourceRequirementsPacket(3, HASH, false, List.of(
                new ClientResourceRequirement(ClientResourceRequirement.Kind.TEXTURE, CHARM),
                new ClientResourceRequirement(ClientResourceRequirement.Kind.TEXTURE, broken),
                new ClientResourceRequirement(ClientResourceRequirement.Kind.TEXTURE, absent),
                new ClientResourceRequirement(ClientResourceRequirement.Kind.SOUND, sound)));
        // Throwing for broken must mark only that requirement and must not stop the requirements
        // after it.
        ClientResourceStatusPacket report = ClientResourceAssessment.assess(requirements, requirement -> {
            if (requirement.id().equals(broken)) {
                throw new IllegalStateException("unreadable");
            }
            // A probe may hand back a hash for a resource it did not find; the report must not carry it.
            return new ClientResourceAssessment.Observation(!requirement.id().equals(absent), HASH);
        });
        // Entries keep the requirements' order; broken and absent get false with an empty hash,
        // even though the probe returned HASH for absent.
        assertEquals(new ClientResourceStatusPacket(3, HASH, List.of(
                new ClientResourceStatus(requirements.requirements().get(0), true, HASH),
                new ClientResourceStatus(requirements.requirements().get(1), false, ""),
                new ClientResourceStatus(requirements.requirements().get(2), false, ""),
                new ClientResourceStatus(requirements.requirements().get(3), true, HASH))), report);
        // The thrown probe and the not-found probe both count as missing.
        assertEquals(2, report.missingCount());
    }
}
