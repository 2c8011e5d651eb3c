// Stand-in for Minecraft's DefaultVertexFormat: the vertex formats render types are compared against.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");
}
