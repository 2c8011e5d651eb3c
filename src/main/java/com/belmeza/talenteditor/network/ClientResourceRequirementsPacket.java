/*
 * Carries a revision, a content hash, a truncation flag and a list of kind/id resource
 * requirements, and hands it to ClientPacketHandlers.acceptResourceRequirements on the client. The
 * compact constructor validates every instance, whether built before encode or by decode. So both
 * sides enforce a non-negative revision, a 64-hex-digit hash and at most 4096 requirements.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Bounded snapshot of client resource requirements. */
public record ClientResourceRequirementsPacket(
    long revision,
    String contentHash,
    boolean truncated,
    List<ClientResourceRequirement> requirements
) {
    /**
     * Copies the list before checking its size, so later changes to the caller's list cannot
     * affect the record.
     */
    public ClientResourceRequirementsPacket {
        if (revision < 0) {
            throw new IllegalArgumentException("revision must not be negative");
        }
        validateHash(contentHash);
        requirements = List.copyOf(requirements);
        if (requirements.size() > 4096) {
            throw new IllegalArgumentException("Too many client resource requirements");
        }
    }

    /**
     * Writes revision, hash, flag, count, then each kind/id pair, the same order decode reads
     * them.
     */
    static void encode(
        final ClientResourceRequirementsPacket packet,
        final FriendlyByteBuf buffer
    ) {
        buffer.m_130103_(packet.revision());
        buffer.m_130072_(packet.contentHash(), 64);
        buffer.writeBoolean(packet.truncated());
        buffer.m_130130_(packet.requirements().size());
        packet.requirements().forEach(requirement -> {
            buffer.m_130068_(requirement.kind());
            buffer.m_130085_(requirement.id());
        });
    }

    static ClientResourceRequirementsPacket decode(final FriendlyByteBuf buffer) {
        final long revision = buffer.m_130258_();
        final String hash = buffer.m_130136_(64);
        final boolean truncated = buffer.readBoolean();
        // The count is checked against 4096 before the list is presized.
        final int count = boundedCount(buffer.m_130242_());
        final List<ClientResourceRequirement> decoded = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            decoded.add(new ClientResourceRequirement(
                buffer.m_130066_(ClientResourceRequirement.Kind.class),
                buffer.m_130281_()));
        }
        // Going through the constructor applies the revision and hash checks to received data as
        // well.
        return new ClientResourceRequirementsPacket(revision, hash, truncated, decoded);
    }

    static void handle(
        final ClientResourceRequirementsPacket packet,
        final Supplier<NetworkEvent.Context> contextSupplier
    ) {
        DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandlers.acceptResourceRequirements(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Requires exactly 64 characters, each 0-9 or a-f in either case. A null value or 63
     * characters throws.
     */
    static void validateHash(final String value) {
        if (value == null || !value.matches("[0-9A-Fa-f]{64}")) {
            throw new IllegalArgumentException("Invalid content hash");
        }
    }

    /**
     * The same 4096 limit as the constructor, applied before allocation.
     */
    private static int boundedCount(final int count) {
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException(
                "Invalid client resource requirement count: " + count);
        }
        return count;
    }
}
