/*
 * Adds a PresentationChatPacket's text to chat while timestampOffset holds an offset derived from
 * the packet's visible ticks, which timestamp() adds to any timestamp asked for meanwhile.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.PresentationChatTiming;
import com.belmeza.talenteditor.network.PresentationChatPacket;

import net.minecraft.client.Minecraft;

/** Applies the presentation timestamp offset only while adding this one chat message. */
public final class PresentationChatPlayback {
    /**
     * Restored in finally after each add, even when adding throws, so outside accept() it keeps
     * its prior value.
     */
    private static int timestampOffset;

    private PresentationChatPlayback() {}

    public static void accept(PresentationChatPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        int previous = timestampOffset;
        timestampOffset = PresentationChatTiming.timestampOffset(packet.visibleTicks());
        try {
            minecraft.f_91065_.m_93076_().m_93785_(packet.text());
        } finally {
            timestampOffset = previous;
        }
    }

    public static int timestamp(int vanillaTimestamp) {
        return vanillaTimestamp + timestampOffset;
    }
}
