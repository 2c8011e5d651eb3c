// Stand-in for Minecraft's EntityType: a kind of entity - its factory, size and default attributes - with a few vanilla types.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(null, 0.6F, 1.8F, playerAttributes());
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, 0.25F, 0.25F, Map.of());
    /**
     * Every mob type here, from the zombie down to the pig, makes a plain Mob, unlike the game,
     * which makes each type's own entity class (a Zombie, a Cow and so on), so nothing made
     * through create has type-specific behaviour in this stub.
     */
    public static final EntityType<Mob> ZOMBIE = new EntityType<>(Mob::new, 0.6F, 1.95F,
            monsterAttributes(20.0D, 0.23D, 3.0D, 2.0D, 35.0D));
    public static final EntityType<Mob> SKELETON = new EntityType<>(Mob::new, 0.6F, 1.99F,
            monsterAttributes(20.0D, 0.25D, 2.0D, 0.0D, 16.0D));
    public static final EntityType<Mob> CREEPER = new EntityType<>(Mob::new, 0.6F, 1.7F,
            monsterAttributes(20.0D, 0.25D, 2.0D, 0.0D, 16.0D));
    public static final EntityType<Mob> SPIDER = new EntityType<>(Mob::new, 1.4F, 0.9F,
            monsterAttributes(16.0D, 0.3D, 2.0D, 0.0D, 16.0D));
    public static final EntityType<Mob> COW = new EntityType<>(Mob::new, 0.9F, 1.4F, animalAttributes(10.0D, 0.2D));
    public static final EntityType<Mob> PIG = new EntityType<>(Mob::new, 0.9F, 0.9F, animalAttributes(10.0D, 0.25D));

    private final EntityType.EntityFactory<T> factory;
    private final float width;
    private final float height;
    /** The attributes entities of this type have, with their base values (the game's DefaultAttributes). */
    final Map<Attribute, Double> defaultAttributes;

    public EntityType(EntityType.EntityFactory<T> factory, float width, float height,
            Map<Attribute, Double> defaultAttributes) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.defaultAttributes = defaultAttributes;
    }

    /** create: a new entity of this type in the level, or null for types that are not made this way (players). */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** getDescriptionId: entity.<namespace>.<path> from the registry id. */
    public String m_20675_() {
        return Util.m_137492_("entity", ForgeRegistries.ENTITY_TYPES.getKey(this));
    }

    /** getDescription. */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** getWidth. */
    public float m_20678_() {
        return width;
    }

    /** getHeight. */
    public float m_20679_() {
        return height;
    }

    /** builtInRegistryHolder: the registry's holder of this entity type (with its tags). */
    public Holder.Reference<EntityType<?>> m_204041_() {
        return ForgeRegistries.ENTITY_TYPES.getDelegateOrThrow(this);
    }

    /** Living attributes every living entity has, at their defaults. */
    private static Map<Attribute, Double> livingAttributes() {
        Map<Attribute, Double> attributes = new LinkedHashMap<>();
        for (Attribute attribute : new Attribute[] {Attributes.f_22276_, Attributes.f_22278_, Attributes.f_22279_,
                Attributes.f_22284_, Attributes.f_22285_}) {
            attributes.put(attribute, attribute.m_22082_());
        }
        return attributes;
    }

    private static Map<Attribute, Double> playerAttributes() {
        Map<Attribute, Double> attributes = livingAttributes();
        attributes.put(Attributes.f_22281_, 1.0D);
        attributes.put(Attributes.f_22279_, 0.1D);
        attributes.put(Attributes.f_22283_, Attributes.f_22283_.m_22082_());
        attributes.put(Attributes.f_22286_, Attributes.f_22286_.m_22082_());
        return attributes;
    }

    private static Map<Attribute, Double> animalAttributes(double maxHealth, double movementSpeed) {
        Map<Attribute, Double> attributes = livingAttributes();
        attributes.put(Attributes.f_22277_, 16.0D);
        attributes.put(Attributes.f_22282_, Attributes.f_22282_.m_22082_());
        attributes.put(Attributes.f_22276_, maxHealth);
        attributes.put(Attributes.f_22279_, movementSpeed);
        return attributes;
    }

    private static Map<Attribute, Double> monsterAttributes(double maxHealth, double movementSpeed, double attackDamage,
            double armor, double followRange) {
        Map<Attribute, Double> attributes = animalAttributes(maxHealth, movementSpeed);
        attributes.put(Attributes.f_22281_, attackDamage);
        attributes.put(Attributes.f_22284_, armor);
        attributes.put(Attributes.f_22277_, followRange);
        return attributes;
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create. */
        T m_20721_(EntityType<T> type, Level level);
    }
}
