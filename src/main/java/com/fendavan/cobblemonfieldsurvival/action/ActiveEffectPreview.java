/*
 * Computes, without touching game state, what a buff or debuff ability would apply: its effect
 * list, duration, cooldown, particle and sound, with stamina passed through unchanged. Both entry
 * points lowercase the type (null counts as "normal"), turn action power into progress through
 * FieldCombatProfiles, and derive duration, amplifier and cooldown from that same progress.
 * Cooldowns come from the ActiveCooldownConfig singleton, so the first preview triggers that
 * config's file load.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;

import java.util.List;

/** Pure calculations for previewing active ability effects and cooldowns. */
public final class ActiveEffectPreview {
    private ActiveEffectPreview() { }

    public record Effect(String field, String name, int amplifier) { }

    public record Preview(
            List<Effect> effects,
            int durationTicks,
            double stamina,
            int cooldownTicks,
            String particle,
            String sound) { }

    public static double normalized(double actionPower) {
        return FieldCombatProfiles.normalizedPower(actionPower);
    }

    /**
     * Ghost always lasts 10–30 seconds before scaling; other types get a minimum of at least 30
     * and a maximum of at least 120 seconds. Example: minimum 30, maximum 120 and progress 0.5
     * give 75 s, which is 1500 ticks, and scaledBuffDuration turns that into 1125.
     */
    public static Preview buff(String type, double actionPower, int configuredMinimumSeconds,
                               int configuredMaximumSeconds, int maximumAmplifier, double stamina) {
        String key = type == null ? "normal" : type.toLowerCase();
        double progress = normalized(actionPower);
        boolean ghost = "ghost".equals(key);
        int minimum = ghost ? 10 : Math.max(30, configuredMinimumSeconds);
        int maximum = ghost ? 30 : Math.max(120, configuredMaximumSeconds);
        int oldTicks = (int) Math.round((minimum + (maximum - minimum) * progress) * 20.0D);
        int durationTicks = scaledBuffDuration(oldTicks);
        Profile profile = buffProfile(key);
        // The amplifier cap is at least 3; progress 0.5 with cap 3 gives floor(0.5 × 4) = 2, and
        // the outer min keeps progress above 1 from exceeding the cap. Non-scaling profiles always
        // get 0.
        int amplifier = profile.scales ? Math.min(Math.max(3, maximumAmplifier),
                Math.max(0, (int) Math.floor(progress * (Math.max(3, maximumAmplifier) + 1)))) : 0;
        int cooldown = ActiveCooldownConfig.get().ghostOrOtherBuff(ghost).scaled(progress);
        return new Preview(List.of(new Effect(profile.effect, profile.name, amplifier)), durationTicks,
                stamina, cooldown, profile.particle, profile.sound);
    }

    public static Preview debuff(String type, double actionPower, double stamina) {
        String key = type == null ? "normal" : type.toLowerCase();
        double progress = normalized(actionPower);
        // Debuffs last 45–180 seconds and skip the 0.75 buff scaling; progress 0.5 gives 112.5 s,
        // or 2250 ticks.
        int ticks = (int) Math.round((45.0D + 135.0D * progress) * 20.0D);
        // Progress 0.6 gives floor(2.4) = 2, clamped to 0–3.
        int amp = Math.min(3, Math.max(0, (int) Math.floor(progress * 4.0D)));
        // Each branch returns two effects; the one given amp + 1 can reach amplifier 4, while
        // Blindness is fixed at 0.
        List<Effect> effects = switch (key) {
            case "water", "ice", "electric" -> List.of(new Effect("MOVEMENT_SLOWDOWN", "Slowness", amp + 1),
                    new Effect("WEAKNESS", "Weakness", amp));
            case "grass", "poison", "bug" -> List.of(new Effect("POISON", "Poison", amp),
                    new Effect("WEAKNESS", "Weakness", amp));
            case "psychic", "ghost", "dark" -> List.of(new Effect("BLINDNESS", "Blindness", 0),
                    new Effect("WEAKNESS", "Weakness", amp + 1));
            default -> List.of(new Effect("WEAKNESS", "Weakness", amp + 1),
                    new Effect("MOVEMENT_SLOWDOWN", "Slowness", amp));
        };
        return new Preview(effects, ticks, stamina, ActiveCooldownConfig.get().debuff.scaled(progress),
                "WITCH", "minecraft:entity.evoker.cast_spell");
    }

    /**
     * Multiplies by 0.75 with a floor of 1 tick, so zero or negative input still yields 1.
     */
    public static int scaledBuffDuration(int previousTicks) {
        return Math.max(1, (int) Math.round(Math.max(0, previousTicks) * 0.75D));
    }

    /**
     * Only 1–5 get numerals; any other level, including 0, is returned as its decimal string.
     */
    public static String roman(int level) { return switch (level) {
        case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
        default -> Integer.toString(level); }; }

    private record Profile(String effect, String name, String particle, String sound, boolean scales) { }

    /**
     * Unlisted types fall back to Regeneration with HEART particles; the scales flag decides
     * whether buff computes an amplifier at all.
     */
    private static Profile buffProfile(String type) {
        return switch (type) {
            case "fire", "water" -> new Profile("FIRE_RESISTANCE", "Fire Resistance", "FLAME", "minecraft:item.firecharge.use", false);
            case "grass" -> new Profile("REGENERATION", "Regeneration", "COMPOSTER", "minecraft:block.amethyst_block.chime", true);
            case "electric" -> new Profile("MOVEMENT_SPEED", "Speed", "ELECTRIC_SPARK", "minecraft:block.beacon.power_select", true);
            case "fighting", "dragon" -> new Profile("DAMAGE_BOOST", "Strength", "CRIT", "minecraft:entity.player.attack.strong", true);
            case "flying", "psychic" -> new Profile("SLOW_FALLING", "Slow Falling", "CLOUD", "minecraft:entity.phantom.flap", false);
            case "rock", "steel" -> new Profile("DAMAGE_RESISTANCE", "Resistance", "CRIT", "minecraft:item.shield.block", true);
            case "ground" -> new Profile("DIG_SPEED", "Haste", "CRIT", "minecraft:block.stone.hit", true);
            case "bug" -> new Profile("JUMP", "Jump Boost", "HAPPY_VILLAGER", "minecraft:entity.slime.jump", true);
            case "ice" -> new Profile("FIRE_RESISTANCE", "Fire Resistance", "SNOWFLAKE", "minecraft:block.glass.place", false);
            case "ghost" -> new Profile("INVISIBILITY", "Invisibility", "PORTAL", "minecraft:entity.enderman.teleport", false);
            case "dark", "poison" -> new Profile("NIGHT_VISION", "Night Vision", "WITCH", "minecraft:entity.evoker.cast_spell", false);
            case "fairy" -> new Profile("LUCK", "Luck", "ENCHANT", "minecraft:block.enchantment_table.use", true);
            case "normal" -> new Profile("HEALTH_BOOST", "Health Boost", "HEART", "minecraft:block.beacon.activate", true);
            default -> new Profile("REGENERATION", "Regeneration", "HEART", "minecraft:block.beacon.power_select", true);
        };
    }
}
