// Stand-in for Minecraft's InputConstants: input types and the keys they name by GLFW code.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** getKey: the keyboard key of a GLFW key code (the scan code only counts for unknown keys). */
    public static InputConstants.Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE;

        /** getOrCreate: the key of this type with that code. */
        public InputConstants.Key m_84895_(int value) {
            return new InputConstants.Key(this, value);
        }
    }

    /** A key of one input type, by code; equal when type and code are. */
    public record Key(InputConstants.Type type, int value) {
    }
}
