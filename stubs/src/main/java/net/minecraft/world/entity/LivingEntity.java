// Stand-in for Minecraft's LivingEntity (with Forge's hooks): health, attributes, effects, equipment, items in use, hurt and death; no AI.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    boolean dead;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type.defaultAttributes);
        this.health = m_21233_();
    }

    /**
     * tick: counts down effects, applies changed equipment's attribute modifiers and goes on using the item in use
     * (as the game does each tick).
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        tickEffects();
        detectEquipmentUpdates();
        updateUsingItem();
        if (health > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> effects = activeEffects.values().iterator();
        while (effects.hasNext()) {
            if (!effects.next().m_19552_(this)) {
                effects.remove();
            }
        }
    }

    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack current = m_6844_(slot);
            if (!ItemStack.m_41728_(current, previous)) {
                if (!previous.m_41619_()) {
                    attributes.m_22161_(previous.m_41638_(slot));
                }
                if (!current.m_41619_()) {
                    attributes.m_22178_(current.m_41638_(slot));
                }
                lastEquipment.put(slot, current.m_41777_());
            }
        }
    }

    private void updateUsingItem() {
        if (useItem.m_41619_()) {
            return;
        }
        if (m_21120_(useHand) != useItem) {
            useItem = ItemStack.f_41583_;
        } else if (--useItemRemaining <= 0) {
            m_8095_();
        }
    }

    /** startUsingItem: the stack in the hand starts being used, for its use duration. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && useItem.m_41619_()) {
            useItem = stack;
            useHand = hand;
            useItemRemaining = stack.m_41779_();
        }
    }

    /** isUsingItem. */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** completeUsingItem: the item's use finishes (Forge's LivingEntityUseItemEvent.Finish) and the hand holds what it became. */
    protected void m_8095_() {
        ItemStack copy = useItem.m_41777_();
        ItemStack result = useItem.m_41671_(m_9236_(), this);
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy));
        m_21008_(useHand, result);
        useItem = ItemStack.f_41583_;
    }

    /** setItemInHand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getAttribute: null when this kind of entity does not have the attribute. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    /** getAttributeValue. */
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.m_22146_(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        }
        return instance.m_22135_();
    }

    /** removeEffect. */
    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    /** getActiveEffects. */
    public Collection<MobEffectInstance> m_21220_() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    /** hasEffect. */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect (null when absent). */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /**
     * addEffect: Forge's MobEffectEvent.Applicable decides first (DENY refuses, ALLOW admits); a new effect is added,
     * an existing one is updated (stronger or longer wins).
     */
    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) {
            return false;
        }
        MobEffectInstance current = activeEffects.get(instance.m_19544_());
        if (current == null) {
            activeEffects.put(instance.m_19544_(), instance);
            return true;
        }
        return current.m_19558_(instance);
    }

    /** getHealth. */
    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    /** getMaxHealth. */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** isDeadOrDying. */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && !m_21224_();
    }

    /** heal: no effect on the dead. */
    public void m_5634_(float amount) {
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    /**
     * hurt, as the server does it with Forge's hooks: LivingHurtEvent and then LivingDamageEvent may change the amount
     * (cancelling one makes it 0), the rest is taken from health, and at 0 health the entity dies. No armour,
     * absorption, invulnerability time or knockback.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_() || m_213877_() || m_21224_()) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurt) ? 0.0F : hurt.getAmount();
        if (amount > 0.0F) {
            LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
            amount = MinecraftForge.EVENT_BUS.post(damage) ? 0.0F : damage.getAmount();
            if (amount != 0.0F) {
                m_21153_(health - amount);
            }
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** die: Forge's LivingDeathEvent may cancel it (the entity then lives on at 0 health, as in the game). */
    public void m_6667_(DamageSource source) {
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
    }

    /** getItemBySlot. */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST),
                m_6844_(EquipmentSlot.HEAD));
    }

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }
}
