// Stand-in for Minecraft's Particle: position, motion, colour, alpha and size of one client particle.
package net.minecraft.client.particle;

import com.belmeza.talenteditor.mixin.client.ParticleAlphaAccessor;
import com.belmeza.talenteditor.mixin.client.ParticleColorAccessor;

/**
 * Implements the mod's two mixin accessors itself, as the mixin makes the real class do (the
 * stand-in applies no mixins).
 */
public abstract class Particle implements ParticleAlphaAccessor, ParticleColorAccessor {
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float bbWidth = 0.6F;

    protected Particle(double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** scale: the size becomes 0.2 times the factor. */
    public Particle m_6569_(float scale) {
        bbWidth = 0.2F * scale;
        return this;
    }

    /** setColor */
    public void m_107253_(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    @Override
    public void talentEditor$setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public float talentEditor$getRed() {
        return rCol;
    }

    @Override
    public float talentEditor$getGreen() {
        return gCol;
    }

    @Override
    public float talentEditor$getBlue() {
        return bCol;
    }
}
