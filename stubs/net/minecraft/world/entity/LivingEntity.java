// Stand-in for Minecraft: entities with health, effects, attributes, hands and a brain.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps health, effects, attributes, hands and a brain, and applies damage in hurt after posting
 * LivingIncomingDamageEvent. This stub does less than Minecraft in several places. getAttribute
 * creates any missing attribute from its default, where Minecraft gives null for one the entity
 * lacks. hurt subtracts the amount with no armor reduction or invulnerability window. Fire
 * resistance blocks only these three fire damage types rather than the is_fire tag. addEffect
 * posts no effect events, and die only resets deathTime and drops no loot.
 */
public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Brain<?> brain = new Brain<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private float health;
    public float yBodyRot;
    public int hurtTime;
    public int deathTime;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    private int lastHurtByMobTimestamp;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // Health.
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying()) return false;
        if (isInvulnerable() && !source.is(DamageTypes.GENERIC_KILL)) return false;
        if (isFireDamage(source) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
            if (attacker instanceof Player player) lastHurtByPlayer = player;
        }
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    private static boolean isFireDamage(DamageSource source) {
        return source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.LAVA);
    }

    public void die(DamageSource source) {
        deathTime = 0;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (hasEffect(MobEffects.SLOW_FALLING)) return false;
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    // Attributes.
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    // Effects.
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            activeEffects.put(instance.getEffect(), new MobEffectInstance(instance));
            onEffectAdded(instance);
            return true;
        }
        if (current.update(instance)) {
            instance.getEffect().value().addAttributeModifiers(this, current.getAmplifier());
            return true;
        }
        return false;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance) {
        instance.getEffect().value().addAttributeModifiers(this, instance.getAmplifier());
        updateEffectFlags();
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        instance.getEffect().value().removeAttributeModifiers(this);
        updateEffectFlags();
    }

    private void updateEffectFlags() {
        setSharedFlag(6, hasGlowingTag() || hasEffect(MobEffects.GLOWING));
        setSharedFlag(5, hasEffect(MobEffects.INVISIBILITY));
    }

    @Override
    public void setGlowingTag(boolean value) {
        super.setGlowingTag(value);
        updateEffectFlags();
    }

    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        java.util.List<MobEffectInstance> ended = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next().getValue();
            if (!instance.tick(this)) {
                it.remove();
                ended.add(instance);
            }
        }
        for (MobEffectInstance instance : ended) onEffectRemoved(instance);
    }

    // Hands.
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    // Looks and sight.
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceTo(to) > 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public Brain<?> getBrain() { return brain; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (hurtTime > 0) hurtTime--;
        if (!isDeadOrDying()) tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    protected void tickDeath() {
        if (++deathTime >= 20) discard();
    }

    @Override
    protected void onLanded(float distance) {
        causeFallDamage(distance, 1.0F, damageSources().fall());
    }


}
