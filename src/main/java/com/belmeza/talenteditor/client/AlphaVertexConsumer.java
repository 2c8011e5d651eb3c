/*
 * Wraps another VertexConsumer and forwards each call to it; only the two methods taking four ints
 * change anything, passing their last argument through scaled first. The chaining methods return
 * this wrapper instead of the delegate's result, so later calls in a chain still go through the
 * scaling.
 */
package com.belmeza.talenteditor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes every vertex element to the delegate unchanged except colours, whose alpha is multiplied
 * by a fixed factor. Used by AlphaMultiBufferSource to draw a player faded.
 */
final class AlphaVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    /**
     * Factor applied to the fourth colour argument; with 0.5, an incoming 255 reaches the delegate
     * as 127.
     */
    private final float alpha;

    AlphaVertexConsumer(VertexConsumer delegate, float alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        delegate.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        delegate.m_6122_(red, green, blue, scaled(alpha));
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        delegate.m_7120_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        delegate.m_5752_();
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        // Scaled the same way as m_6122_, so both colour paths fade alike.
        delegate.m_7404_(red, green, blue, scaled(alpha));
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }

    /**
     * Truncates the product rather than rounding it: 255 * 0.5 = 127.5 becomes 127.
     */
    private int scaled(int value) {
        return (int) (value * alpha);
    }
}
