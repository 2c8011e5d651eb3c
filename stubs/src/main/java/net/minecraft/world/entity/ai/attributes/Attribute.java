// Stand-in for Minecraft's Attribute: a numeric entity property (max health, speed ...) with a default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue. */
    public double m_22082_() {
        return defaultValue;
    }

    /** isClientSyncable. */
    public boolean m_22086_() {
        return syncable;
    }

    /** setSyncable. */
    public Attribute m_22084_(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** sanitizeValue: the value this attribute can hold. */
    public double m_6740_(double value) {
        return value;
    }

    /** getDescriptionId. */
    public String m_22087_() {
        return descriptionId;
    }
}
