// Stand-in for the host (Minecraft/Forge) type net.minecraft.network.PacketListener: only the members the mod calls.
package net.minecraft.network;

import java.util.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.Path;

public interface PacketListener {
}
