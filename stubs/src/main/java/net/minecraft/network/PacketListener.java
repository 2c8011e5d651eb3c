// Stand-in for Minecraft's PacketListener: the side a packet is handled by (the bound of Packet's type parameter).
package net.minecraft.network;

public interface PacketListener {
}
