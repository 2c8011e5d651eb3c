// Stand-in for Minecraft's InputConstants: input types and the keys they name by GLFW code.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM;

        /** getOrCreate: the key of this type with that code. */
        public InputConstants.Key m_84895_(int value) {
            return new InputConstants.Key(this, value);
        }
    }

    /** A key of one input type, by code; equal when type and code are. */
    public record Key(InputConstants.Type type, int value) {
    }
}
