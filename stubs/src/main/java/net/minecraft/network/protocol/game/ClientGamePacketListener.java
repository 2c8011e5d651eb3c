// Stand-in for Minecraft's ClientGamePacketListener: the client side that play packets are addressed to.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
