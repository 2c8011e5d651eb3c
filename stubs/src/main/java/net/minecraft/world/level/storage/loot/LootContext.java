// Stand-in for Minecraft's LootContext (with Forge's queried table id): the level, random, luck and parameters of one loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    /** A roll of the table in the level with these parameters (stand-in plumbing constructor; the game uses a builder). */
    public LootContext(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck, RandomSource random,
            ResourceLocation queriedLootTableId) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    /** Forge: the id of the table being rolled (null if unknown). */
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    /** getRandom. */
    public RandomSource m_230907_() {
        return random;
    }

    /** getLuck. */
    public float m_78945_() {
        return luck;
    }

    /** getLevel. */
    public ServerLevel m_78952_() {
        return level;
    }

    /** getParamOrNull. */
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) params.get(param);
    }
}
