// Stand-in for Minecraft's Packet: a message from the server to a client (here handed over in-process, not encoded).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
