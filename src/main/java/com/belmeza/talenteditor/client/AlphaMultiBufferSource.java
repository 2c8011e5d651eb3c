/*
 * Wraps another buffer source so that a player being rendered with partial alpha draws through
 * translucent render types and fading vertex consumers.
 */
package com.belmeza.talenteditor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;

public final class AlphaMultiBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;

    public AlphaMultiBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        // With no current player, or at alpha 0.999 and above, the delegate's own consumer is
        // returned unchanged. For example, alpha 0.5 swaps in the translucent variant of the
        // render type and wraps its consumer.
        Player player = PlayerRenderContext.current();
        float alpha = player == null ? 1F : (float) ClientVisualState.get(player.m_20148_()).alpha();
        if (alpha >= 0.999F) return delegate.m_6299_(renderType);
        return new AlphaVertexConsumer(delegate.m_6299_(TranslucentRenderTypes.translucentVariant(renderType)), alpha);
    }
}
