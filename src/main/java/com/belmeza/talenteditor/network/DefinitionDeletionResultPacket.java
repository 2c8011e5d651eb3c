/*
 * Reports to the client the outcome of a request to delete a definition. It carries the status,
 * the targeted kind and id, the active revision, and up to 100 references that block the deletion.
 * from converts a server-side DefinitionDeletionResult and trims its references to that cap.
 * decode reads the same fields back and rebuilds each DefinitionReference from a target kind and
 * id plus source kind, source id, usage and path.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.domain.DefinitionTarget;
import com.belmeza.talenteditor.editor.DefinitionDeletionResult;
import com.belmeza.talenteditor.editor.DefinitionDeletionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DefinitionDeletionResultPacket(
        DefinitionDeletionStatus status,
        DefinitionKind kind,
        ResourceLocation id,
        long activeRevision,
        List<DefinitionReference> blockingReferences
) {
    /**
     * Bounds shared by from, encode and decode: at most 100 references, usage text up to 64 and
     * paths up to 512.
     */
    private static final int MAX_REFERENCES = 100;
    private static final int MAX_USAGE = 64;
    private static final int MAX_PATH = 512;

    public DefinitionDeletionResultPacket {
        blockingReferences = List.copyOf(blockingReferences);
    }

    /**
     * A result with 250 blocking references produces a packet holding only the first 100, so a
     * packet built here passes encode's count check.
     */
    static DefinitionDeletionResultPacket from(DefinitionDeletionResult result) {
        return new DefinitionDeletionResultPacket(
                result.status(),
                result.kind(),
                result.id(),
                result.activeRevision(),
                result.blockingReferences().stream().limit(MAX_REFERENCES).toList()
        );
    }

    static void encode(DefinitionDeletionResultPacket packet, FriendlyByteBuf buffer) {
        // A packet constructed directly with more than 100 references is rejected here rather than
        // written with a count that decode would refuse.
        if (packet.blockingReferences().size() > MAX_REFERENCES) {
            throw new IllegalArgumentException("Too many blocking references");
        }
        buffer.m_130068_(packet.status());
        buffer.m_130068_(packet.kind());
        buffer.m_130085_(packet.id());
        buffer.m_130103_(packet.activeRevision());
        buffer.m_130130_(packet.blockingReferences().size());
        for (DefinitionReference reference : packet.blockingReferences()) {
            // Each reference is written as target kind, target id, source kind, source id, usage
            // and path. decode reads the target pair first and the rest in constructor argument
            // order.
            buffer.m_130068_(reference.target().kind());
            buffer.m_130085_(reference.target().id());
            buffer.m_130068_(reference.sourceKind());
            buffer.m_130085_(reference.sourceId());
            buffer.m_130072_(reference.usage(), MAX_USAGE);
            buffer.m_130072_(reference.path(), MAX_PATH);
        }
    }

    static DefinitionDeletionResultPacket decode(FriendlyByteBuf buffer) {
        DefinitionDeletionStatus status = buffer.m_130066_(DefinitionDeletionStatus.class);
        DefinitionKind kind = buffer.m_130066_(DefinitionKind.class);
        ResourceLocation id = buffer.m_130281_();
        long activeRevision = buffer.m_130258_();
        int count = buffer.m_130242_();
        // The count is bounded before the list is allocated, using the same limit of 100 that
        // encode enforces.
        if (count < 0 || count > MAX_REFERENCES) {
            throw new IllegalArgumentException("Invalid blocking reference count: " + count);
        }
        ArrayList<DefinitionReference> references = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Target kind and id are read into locals so they are consumed before the source
            // fields, matching encode's order.
            DefinitionKind targetKind = buffer.m_130066_(DefinitionKind.class);
            ResourceLocation targetId = buffer.m_130281_();
            references.add(new DefinitionReference(
                    new DefinitionTarget(targetKind, targetId),
                    buffer.m_130066_(DefinitionKind.class),
                    buffer.m_130281_(),
                    buffer.m_130136_(MAX_USAGE),
                    buffer.m_130136_(MAX_PATH)
            ));
        }
        return new DefinitionDeletionResultPacket(status, kind, id, activeRevision, references);
    }

    static void handle(DefinitionDeletionResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptDeletionResult(packet)
        );
        contextSupplier.get().setPacketHandled(true);
    }
}
