// Stand-in for Minecraft's Particle: position, motion, colour, alpha and size of one client particle, which ages out after its lifetime.
package net.minecraft.client.particle;

import com.belmeza.talenteditor.mixin.client.ParticleAlphaAccessor;
import com.belmeza.talenteditor.mixin.client.ParticleColorAccessor;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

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
    protected float bbHeight = 1.8F;
    protected int age;
    protected int lifetime;
    protected boolean removed;

    protected Particle(double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = (int) (4.0F / (ThreadLocalRandom.current().nextFloat() * 0.9F + 0.1F));
    }

    /** scale: the size becomes 0.2 times the factor. */
    public Particle m_6569_(float scale) {
        bbWidth = 0.2F * scale;
        bbHeight = 0.2F * scale;
        return this;
    }

    /** setColor */
    public void m_107253_(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** tick: moves by the motion and is removed once its lifetime is over. */
    public void m_5989_() {
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        x += xd;
        y += yd;
        z += zd;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !removed;
    }

    @Override
    public void talentEditor$setAlpha(float alpha) {
        setAlpha(alpha);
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

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "Particle[pos=(%.2f, %.2f, %.2f), motion=(%.2f, %.2f, %.2f), rgb=(%.2f, %.2f, %.2f), alpha=%.2f, size=%.2f]",
                x, y, z, xd, yd, zd, rCol, gCol, bCol, alpha, bbWidth);
    }
}
