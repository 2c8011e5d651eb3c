// Stand-in for Minecraft's RenderSystem: there is no GL context, so state changes do nothing.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
