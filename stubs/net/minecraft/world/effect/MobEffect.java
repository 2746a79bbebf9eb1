// Stand-in for Minecraft: a kind of status effect, with its per-tick work and attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    /**
     * Vanilla effects do their per-tick work by overriding applyEffectTick and
     * shouldApplyEffectTickThisTick in subclasses, while here a lambda and an interval passed to
     * the constructor do it.
     */
    public interface TickAction {
        boolean apply(LivingEntity entity, int amplifier);
    }

    private final MobEffectCategory category;
    private final int color;
    private final int baseInterval;
    private final TickAction tickAction;
    private final Map<Holder<Attribute>, Modifier> modifiers = new LinkedHashMap<>();
    /**
     * Vanilla builds this id from the registry key when first asked, while here it stays as set,
     * and MobEffects sets it at registration.
     */
    private String descriptionId = "effect.unregistered";

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, 0, null);
    }

    // baseInterval: ticks between tick actions at amplifier 0 (halved per level); 0 = every tick.
    public MobEffect(MobEffectCategory category, int color, int baseInterval, TickAction tickAction) {
        this.category = category;
        this.color = color;
        this.baseInterval = baseInterval;
        this.tickAction = tickAction;
    }

    public String getDescriptionId() { return descriptionId; }
    public MobEffect setDescriptionId(String id) { this.descriptionId = id; return this; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new Modifier(id, amount, operation));
        return this;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        if (tickAction == null) return false;
        if (baseInterval <= 0) return true;
        int interval = baseInterval >> amplifier;
        return interval <= 0 || duration % interval == 0;
    }

    // Returns false when the effect should end early.
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return tickAction == null || tickAction.apply(entity, amplifier);
    }

    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (Map.Entry<Holder<Attribute>, Modifier> entry : modifiers.entrySet()) {
            AttributeInstance instance = entity.getAttribute(entry.getKey());
            if (instance == null) continue;
            Modifier m = entry.getValue();
            instance.removeModifier(m.id());
            instance.addTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (Map.Entry<Holder<Attribute>, Modifier> entry : modifiers.entrySet()) {
            AttributeInstance instance = entity.getAttribute(entry.getKey());
            if (instance != null) instance.removeModifier(entry.getValue().id());
        }
    }

    @Override
    public String toString() { return descriptionId; }

    private record Modifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    }
}
