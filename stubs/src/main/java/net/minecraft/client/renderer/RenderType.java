// Stand-in for Minecraft's RenderType: a named render state with its vertex format and primitive mode.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    /** entityTranslucent: the translucent entity type for the texture. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS) {
        };
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }
}
