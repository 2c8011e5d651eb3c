// Stand-in for Minecraft's FoodData: a player's hunger, starting full as in the game (no hunger simulation).
package net.minecraft.world.food;

public class FoodData {
    private final int foodLevel = 20;
    private final float saturationLevel = 5.0F;

    /** getFoodLevel. */
    public int m_38702_() {
        return foodLevel;
    }

    /** getSaturationLevel. */
    public float m_38722_() {
        return saturationLevel;
    }
}
