/*
 * Reports the outcome of an editor submission to the client. The packet carries the accepted,
 * committed and conflict flags, the active revision and hash, up to 100 validation issues and the
 * request id. from builds the packet from a submission result and truncates the issue list. encode
 * and decode mirror each other field by field, with the issue count sent before the issues
 * themselves. handle passes the decoded packet to the client handlers only when running on the
 * client side.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.editor.EditorSubmissionResult;
import com.belmeza.talenteditor.validation.ValidationIssue;
import com.belmeza.talenteditor.validation.ValidationSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ValidationResultPacket(
        boolean accepted,
        boolean committed,
        boolean conflict,
        long activeRevision,
        String activeHash,
        List<ValidationIssue> issues,
        long requestId
) {
    /**
     * from truncates to this cap and decode rejects larger counts, so a result with 150 issues is
     * sent as its first 100.
     */
    private static final int MAX_ISSUES = 100;
    /**
     * Each of an issue's four strings is bounded by this on both write and read, while the hash
     * uses its own bound of 64.
     */
    private static final int MAX_TEXT = 2048;

    /**
     * Packets built this way carry request id 0.
     */
    public ValidationResultPacket(boolean accepted, boolean committed, boolean conflict,
                                  long activeRevision, String activeHash, List<ValidationIssue> issues) {
        this(accepted, committed, conflict, activeRevision, activeHash, issues, 0L);
    }

    public ValidationResultPacket {
        // The stored list is an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet, and a null list or null issue fails here.
        issues = List.copyOf(issues);
    }

    static ValidationResultPacket from(EditorSubmissionResult result, long requestId) {
        // limit keeps the first issues in report order and drops the rest.
        List<ValidationIssue> issues = result.report().issues().stream().limit(MAX_ISSUES).toList();
        return new ValidationResultPacket(result.accepted(), result.committed(), result.conflict(),
                result.activeRevision(), result.activeHash(), issues, requestId);
    }

    static void encode(ValidationResultPacket packet, FriendlyByteBuf buffer) {
        // The request id goes first, and decode reads it first.
        buffer.m_130103_(packet.requestId());
        buffer.writeBoolean(packet.accepted());
        buffer.writeBoolean(packet.committed());
        buffer.writeBoolean(packet.conflict());
        buffer.m_130103_(packet.activeRevision());
        buffer.m_130072_(packet.activeHash(), 64);
        // The count precedes the issues so decode knows how many five-field entries follow.
        buffer.m_130130_(packet.issues().size());
        for (ValidationIssue issue : packet.issues()) {
            buffer.m_130068_(issue.severity());
            buffer.m_130072_(issue.code(), MAX_TEXT);
            buffer.m_130072_(issue.source(), MAX_TEXT);
            buffer.m_130072_(issue.path(), MAX_TEXT);
            buffer.m_130072_(issue.message(), MAX_TEXT);
        }
    }

    static ValidationResultPacket decode(FriendlyByteBuf buffer) {
        long requestId = buffer.m_130258_();
        boolean accepted = buffer.readBoolean();
        boolean committed = buffer.readBoolean();
        boolean conflict = buffer.readBoolean();
        long revision = buffer.m_130258_();
        String hash = buffer.m_130136_(64);
        int count = buffer.m_130242_();
        // The count is checked before the list is sized, so a negative or oversized value fails at
        // once instead of allocating or looping on it.
        if (count < 0 || count > MAX_ISSUES) {
            throw new IllegalArgumentException("Invalid validation issue count: " + count);
        }
        List<ValidationIssue> issues = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            issues.add(new ValidationIssue(
                    buffer.m_130066_(ValidationSeverity.class),
                    buffer.m_130136_(MAX_TEXT),
                    buffer.m_130136_(MAX_TEXT),
                    buffer.m_130136_(MAX_TEXT),
                    buffer.m_130136_(MAX_TEXT)
            ));
        }
        return new ValidationResultPacket(accepted, committed, conflict, revision, hash, issues, requestId);
    }

    static void handle(ValidationResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The nested supplier defers any reference to the client handler class until the client
        // side is confirmed; on the server this does nothing.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptValidation(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}
