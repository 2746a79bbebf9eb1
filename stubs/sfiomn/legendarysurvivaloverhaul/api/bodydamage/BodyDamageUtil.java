// Stand-in for Legendary Survival Overhaul: per-player body-part health and healing spread over time.
package sfiomn.legendarysurvivaloverhaul.api.bodydamage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class BodyDamageUtil {
    private static final class Healing {
        float perTick;
        int ticksLeft;
        Healing(float perTick, int ticksLeft) { this.perTick = perTick; this.ticksLeft = ticksLeft; }
    }

    private static final class Body {
        final Map<BodyPartEnum, Float> health = new EnumMap<>(BodyPartEnum.class);
        final Map<BodyPartEnum, List<Healing>> healing = new EnumMap<>(BodyPartEnum.class);
        Body() { for (BodyPartEnum part : BodyPartEnum.values()) { health.put(part, part.getBaseMaxHealth()); healing.put(part, new ArrayList<>()); } }
    }

    private static final Map<UUID, Body> BODIES = new ConcurrentHashMap<>();

    private BodyDamageUtil() {}

    private static Body body(Player player) { return BODIES.computeIfAbsent(player.getUUID(), id -> new Body()); }

    public static float getMaxHealth(Player player, BodyPartEnum part) { return part.getBaseMaxHealth(); }
    public static float getHealth(Player player, BodyPartEnum part) { synchronized (body(player)) { return body(player).health.get(part); } }
    public static float getHealthRatio(Player player, BodyPartEnum part) { return getHealth(player, part) / getMaxHealth(player, part); }

    public static void hurtBodyPart(Player player, BodyPartEnum part, float damage) {
        Body body = body(player);
        synchronized (body) { body.health.put(part, Math.max(0F, body.health.get(part) - damage)); }
    }

    // Queues healing of the given amount, spread evenly over the given ticks.
    public static void applyHealingTimeBodyPart(Player player, BodyPartEnum part, float healingValue, int healingTime) {
        if (healingValue <= 0F) return;
        Body body = body(player);
        int ticks = Math.max(1, healingTime);
        // Only queues the healing: nothing here counts ticks down or adds it to the part's health,
        // whereas the mod heals the part over the given ticks.
        synchronized (body) { body.healing.get(part).add(new Healing(healingValue / ticks, ticks)); }
    }

    public static float getTotalRemainingHealing(Player player, BodyPartEnum part) {
        Body body = body(player);
        float total = 0F;
        synchronized (body) { for (Healing healing : body.healing.get(part)) total += healing.perTick * healing.ticksLeft; }
        return total;
    }
}
