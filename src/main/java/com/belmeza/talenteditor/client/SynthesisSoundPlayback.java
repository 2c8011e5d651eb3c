/*
 * Plays synthesis sound packets on the client one at a time, or cuts in at once when a packet's
 * overlap policy is IMMEDIATE. All state is static and shared: the handle of the sound last
 * started and a FIFO queue of waiting packets. accept either starts a packet now or queues it
 * behind a sound that is still active. tick, run each client tick, starts the next queued packet
 * once the current sound stops, and drops everything when the client has no level.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.SynthesisSoundPacket;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.RandomSource;

public final class SynthesisSoundPlayback {
    /**
     * When the queue is full the oldest waiting packet is dropped, so a burst of 70 queued packets
     * keeps only the newest 64.
     */
    private static final int MAX_QUEUED_SOUNDS = 64;
    private static final ArrayDeque<SynthesisSoundPacket> QUEUE = new ArrayDeque<>();

    /**
     * Null when nothing has been started, after a stop, or once tick sees the sound has ended.
     */
    private static SoundInstance current;

    private SynthesisSoundPlayback() {
    }

    public static void accept(SynthesisSoundPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // IMMEDIATE discards every waiting packet and stops the active sound, so this packet
        // always starts at once.
        if (packet.overlapPolicy() == EditorRuntimeSettings.SoundOverlapPolicy.IMMEDIATE) {
            QUEUE.clear();
            if (current != null) {
                minecraft.m_91106_().m_120399_(current);
            }
            current = null;
            play(minecraft, packet);
            return;
        }

        // A sound that is still active makes the packet wait; a finished handle falls through to
        // the play-now path.
        if (current != null && minecraft.m_91106_().m_120403_(current)) {
            if (QUEUE.size() >= MAX_QUEUED_SOUNDS) {
                QUEUE.removeFirst();
            }
            QUEUE.addLast(packet);
            return;
        }

        // Nothing is active, so any finished handle is discarded and the oldest waiting packet (or
        // this one, if none wait) plays straight away.
        current = null;
        // Appending before polling keeps FIFO order: with [A, B] waiting, an arriving C plays A
        // and leaves [B, C].
        if (!QUEUE.isEmpty()) {
            QUEUE.addLast(packet);
            packet = QUEUE.pollFirst();
        }
        play(minecraft, packet);
    }

    public static void tick(Minecraft minecraft) {
        // With no level loaded, queued packets and the playing sound are dropped, not kept for
        // later.
        if (minecraft.f_91073_ == null) {
            clear(minecraft);
            return;
        }
        // At most one queued packet is started per tick, and only after the previous sound is no
        // longer active.
        if (current != null && !minecraft.m_91106_().m_120403_(current)) {
            current = null;
            SynthesisSoundPacket next = QUEUE.pollFirst();
            if (next != null) {
                play(minecraft, next);
            }
        }
    }

    private static void play(Minecraft minecraft, SynthesisSoundPacket packet) {
        // Looping off, zero delay and no attenuation, so the sound does not fade with distance
        // from the zero position.
        current = new SimpleSoundInstance(
                packet.sound(),
                packet.source(),
                packet.volume(),
                packet.pitch(),
                RandomSource.m_216327_(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0D,
                0.0D,
                0.0D,
                true
        );
        minecraft.m_91106_().m_120367_(current);
    }

    private static void clear(Minecraft minecraft) {
        QUEUE.clear();
        if (current != null) {
            minecraft.m_91106_().m_120399_(current);
        }
        current = null;
    }
}
