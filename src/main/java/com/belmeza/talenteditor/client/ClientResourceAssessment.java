/*
 * Builds the status that answers a resource requirements packet: one entry per requirement, in the
 * same order, with the request's revision and content hash copied back. capture supplies a probe
 * that checks sounds against a prebuilt set and hashes every other resource with SHA-256. assess
 * runs any probe and turns its exceptions into unavailable entries.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.ClientResourceRequirementsPacket;
import com.belmeza.talenteditor.network.ClientResourceStatusPacket;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;
import com.belmeza.talenteditor.resource.ClientResourceStatus;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class ClientResourceAssessment {
    private ClientResourceAssessment() {
    }

    /**
     * Sound requirements are answered only from availableSounds and are never hashed, so their
     * entries always carry an empty hash.
     */
    static ClientResourceStatusPacket capture(
            ResourceManager resources,
            Set<ResourceLocation> availableSounds,
            ClientResourceRequirementsPacket packet) {
        return assess(packet, requirement -> {
            if (requirement.kind() == ClientResourceRequirement.Kind.SOUND) {
                boolean available = availableSounds.contains(requirement.id());
                return new Observation(available, "");
            }

            Optional<Resource> resource = resources.m_213713_(requirement.id());
            if (resource.isEmpty()) {
                return new Observation(false, "");
            }
            // The stream is closed by try-with-resources. A read or permission failure marks just
            // this resource as unavailable instead of aborting the assessment.
            try (InputStream input = resource.orElseThrow().m_215507_()) {
                return new Observation(true, sha256(input));
            } catch (IOException | SecurityException exception) {
                return new Observation(false, "");
            }
        });
    }

    /**
     * A RuntimeException from the probe affects only that requirement. With three requirements
     * where the second throws, the packet still has three entries, and the second is unavailable
     * with an empty hash.
     */
    static ClientResourceStatusPacket assess(
            ClientResourceRequirementsPacket packet,
            Probe probe) {
        ArrayList<ClientResourceStatus> statuses = new ArrayList<>(packet.requirements().size());
        packet.requirements().forEach(requirement -> {
            Observation observation;
            try {
                observation = probe.inspect(requirement);
            } catch (RuntimeException exception) {
                observation = new Observation(false, "");
            }
            statuses.add(new ClientResourceStatus(
                    requirement,
                    observation.available(),
                    observation.sha256()));
        });
        return new ClientResourceStatusPacket(packet.revision(), packet.contentHash(), statuses);
    }

    /**
     * Reads in 16 KiB chunks until read returns -1, skipping zero-length reads. Returns the digest
     * as 64 uppercase hex characters.
     */
    private static String sha256(InputStream input) throws IOException {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().withUpperCase().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    @FunctionalInterface
    interface Probe {
        Observation inspect(ClientResourceRequirement requirement);
    }

    /**
     * A null hash becomes an empty string, and the hash is blanked whenever available is false, so
     * an unavailable entry never carries a hash.
     */
    record Observation(boolean available, String sha256) {
        Observation {
            sha256 = sha256 == null ? "" : sha256;
            if (!available) {
                sha256 = "";
            }
        }
    }
}
