/*
 * Carries a client's report of which required resources it has, tagged with the content revision
 * and hash the report was built against, from client to server. The compact constructor validates
 * and copies the list. encode and decode write and read fields in one fixed order. handle passes a
 * report that is still current to CLIENT_RESOURCES, along with the requirement list rebuilt from
 * the active snapshot, and drops reports whose revision or hash no longer match.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;
import com.belmeza.talenteditor.resource.ClientResourceRequirementCatalog;
import com.belmeza.talenteditor.resource.ClientResourceStatus;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ClientResourceStatusPacket(
        long revision,
        String contentHash,
        List<ClientResourceStatus> statuses
) {
    /**
     * Runs for locally built and decoded packets alike, so a negative revision or more than 4096
     * statuses is rejected on both paths. Copying first means the size check and every later read
     * see a fixed list.
     */
    public ClientResourceStatusPacket {
        if (revision < 0) {
            throw new IllegalArgumentException("revision must not be negative");
        }
        ClientResourceRequirementsPacket.validateHash(contentHash);
        statuses = List.copyOf(statuses);
        if (statuses.size() > 4096) {
            throw new IllegalArgumentException("Too many client resource statuses");
        }
    }

    static void encode(ClientResourceStatusPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130103_(packet.revision());
        buffer.m_130072_(packet.contentHash(), 64);
        buffer.m_130130_(packet.statuses().size());
        packet.statuses().forEach(status -> {
            // Each status is written as requirement kind, requirement id, availability flag, then
            // sha256 with the bound 64. decode reads the same four values in this order.
            buffer.m_130068_(status.requirement().kind());
            buffer.m_130085_(status.requirement().id());
            buffer.writeBoolean(status.available());
            buffer.m_130072_(status.sha256(), 64);
        });
    }

    static ClientResourceStatusPacket decode(FriendlyByteBuf buffer) {
        long revision = buffer.m_130258_();
        String hash = buffer.m_130136_(64);
        // The count is checked before the list is sized, so a count such as -1 or 5000 fails here
        // instead of reaching the ArrayList capacity.
        int size = boundedCount(buffer.m_130242_());
        ArrayList<ClientResourceStatus> statuses = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Java evaluates constructor arguments left to right, which keeps these reads in the
            // order encode wrote kind, id, flag and hash.
            ClientResourceRequirement requirement = new ClientResourceRequirement(
                    buffer.m_130066_(ClientResourceRequirement.Kind.class),
                    buffer.m_130281_()
            );
            statuses.add(new ClientResourceStatus(requirement, buffer.readBoolean(), buffer.m_130136_(64)));
        }
        return new ClientResourceStatusPacket(revision, hash, statuses);
    }

    static void handle(ClientResourceStatusPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // A null sender means the packet did not come from a player, so nothing is recorded, but
        // the packet is still marked handled below.
        if (player != null) {
            RuntimeSnapshot snapshot = TalentEditorMod.SNAPSHOTS.active();
            // A report built against an older revision or a different content hash does not
            // describe the current requirements, so it is discarded and only marked handled.
            boolean current = packet.revision() == snapshot.revision()
                    && packet.contentHash().equals(snapshot.contentHash());
            if (!current) {
                context.setPacketHandled(true);
                return;
            }
            ClientResourceRequirementCatalog.Result requirementResult = ClientResourceRequirementCatalog.from(snapshot);
            TalentEditorMod.CLIENT_RESOURCES.accept(
                    player.m_20148_(),
                    packet.revision(),
                    packet.contentHash(),
                    packet.statuses(),
                    requirementResult.requirements()
            );
        }
        context.setPacketHandled(true);
    }

    public int availableCount() {
        return (int) statuses.stream().filter(ClientResourceStatus::available).count();
    }

    /**
     * Derived from availableCount: 10 statuses with 7 available gives 3 missing.
     */
    public int missingCount() {
        return statuses.size() - availableCount();
    }

    private static int boundedCount(int value) {
        if (value < 0 || value > 4096) {
            throw new IllegalArgumentException("Invalid client resource status count: " + value);
        }
        return value;
    }
}
