/*
 * Computes how much one Pokémon adds to one field role. It reads the Pokémon, held as a plain
 * Object, through several access helpers. calculate() first works out the Pokémon's contribution
 * channel for the role. It returns a zeroed contribution when there is no channel, when the
 * Pokémon has fainted, or when the type-scaled evolution base is not positive. Otherwise the base
 * is adjusted by the Pokémon's aptitude, and flat bonuses scaled by a progression factor are added
 * to it. The sum is then multiplied by hunger, health, stamina, shiny and trust multipliers.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Calculates the contribution of one Pok\u00E9mon to one field role. */
public final class PokemonFieldCalculator {
    /**
     * The no-argument constructor reads the global config once, so an existing calculator does not
     * see later config changes.
     */
    private final FieldProgressionConfig config;

    public PokemonFieldCalculator() {
        this(FieldProgressionConfig.get());
    }

    public PokemonFieldCalculator(FieldProgressionConfig config) {
        this.config = config;
    }

    public FieldContribution calculate(Object pokemon, FieldRole role, long gameTime) throws Exception {
        UUID uuid = CobblemonFieldAccess.uuid(pokemon);
        List<String> types = CobblemonFieldAccess.types(pokemon);
        // An empty channel means none of the Pokémon's types let it work in this role.
        String channel = role.contributionChannel(types);
        if (channel.isEmpty() || CobblemonFieldAccess.fainted(pokemon)) {
            return empty(uuid, CobblemonFieldAccess.speciesId(pokemon), types, channel, role);
        }
        // This scale reduces both the evolution base and the progression bonuses, so a Pokémon
        // that matches only through its secondary type is weaker overall.
        double typeCompetenceScale = secondaryTypeScale(role, types, channel);
        double rawEvolutionBase = evolutionBase(pokemon, role, types) * typeCompetenceScale;
        if (rawEvolutionBase <= 0.0) {
            return empty(uuid, CobblemonFieldAccess.speciesId(pokemon), types, channel, role);
        }
        FieldAptitude aptitude = FieldAptitude.fromUuid(uuid);
        // The aptitude is derived from the UUID, so the same Pokémon always gets the same
        // adjustment.
        double evolutionBase = aptitude.apply(rawEvolutionBase);

        int level = clamp(CobblemonFieldAccess.level(pokemon), 1, 100);
        // For the normal channel the progression is also scaled by the generalist multiplier,
        // clamped to 0–1. Example: a type scale of 0.5 and a multiplier of 0.6 give 0.3.
        double progressionScale = typeCompetenceScale * ("normal".equalsIgnoreCase(channel)
                ? Math.max(0.0, Math.min(1.0,
                config.normalGeneralistProgressionMultiplier)) : 1.0);
        double levelBonus = level * config.levelBonusPerLevel * progressionScale;
        double rarityBonus = rarityBonus(pokemon) * progressionScale;
        int friendship = clamp(CobblemonFieldAccess.friendship(pokemon), 0, 255);
        double friendshipBonus = (friendship / 255.0) * config.friendshipMaximumBonus * progressionScale;
        double fullnessRatio = FieldHungerAccess.serverRatio(pokemon);
        // The fed bonus is a fraction of the aptitude-adjusted base and is not scaled by
        // progression. Hunger instead reduces or raises the total through a multiplier below
        // hungryThreshold.
        double fedBonus = fullnessRatio >= config.fedThreshold
                ? evolutionBase * config.fedBaseFraction : 0.0;
        double hungerMultiplier = fullnessRatio < config.hungryThreshold
                ? config.hungryBonusMultiplier : 1.0;
        // The floor of 1 prevents division by zero, and the ratio is clamped so overheal or
        // negative health stays within 0–1.
        int maxHp = Math.max(1, CobblemonFieldAccess.maxHealth(pokemon));
        double hpRatio = clamp((double) CobblemonFieldAccess.currentHealth(pokemon) / maxHp, 0.0, 1.0);
        // A small tolerance lets floating-point full health count as healthy.
        double healthyBonus = hpRatio >= 0.999999 ? evolutionBase * config.healthyBaseFraction : 0.0;
        // This interpolates linearly from the minimum at 0 HP to 1.0 at full HP. Example: a
        // minimum of 0.5 and a ratio of 0.4 give 0.7.
        double hpMultiplier = config.minimumHpMultiplier + (1.0 - config.minimumHpMultiplier) * hpRatio;
        double staminaRatio = PokemonStaminaAccess.ratio(pokemon);
        double staminaMultiplier = config.minimumStaminaMultiplier
                + (1.0 - config.minimumStaminaMultiplier) * staminaRatio;
        double restedBonus = RestedStateAccess.isRested(pokemon, gameTime)
                ? config.restedFlatBonus * progressionScale : 0.0;
        double natureBonus = natureBonus(CobblemonFieldAccess.nature(pokemon), role)
                * progressionScale;
        FieldPersonality personality = FieldPersonality.forPokemon(pokemon);
        double personalityBonus = personality.bonus(role) * progressionScale;
        // Every flat bonus is summed first, so the multipliers below scale the whole potential and
        // not just the base.
        double potential = evolutionBase + levelBonus + rarityBonus + friendshipBonus
                + fedBonus + healthyBonus + restedBonus + natureBonus
                + personalityBonus;
        double shinyMultiplier = CobblemonFieldAccess.shiny(pokemon) ? config.shinyMultiplier : 1.0;
        double trustMultiplier = TemperTrustManager.proficiencyModifier(pokemon);
        double conditioned = potential * hungerMultiplier * hpMultiplier * staminaMultiplier
                * shinyMultiplier * trustMultiplier;
        return new FieldContribution(uuid, CobblemonFieldAccess.speciesId(pokemon), types, channel, role,
                personality,
                aptitude, rawEvolutionBase, evolutionBase, levelBonus, rarityBonus, friendshipBonus, fedBonus,
                healthyBonus, restedBonus, natureBonus, personalityBonus, potential,
                hungerMultiplier, hpMultiplier, staminaMultiplier, shinyMultiplier,
                conditioned, 1.0, conditioned);
    }

    /**
     * A Pokémon is a specialist if any of its types is supported by the role. It is a normal
     * generalist only if it has no such type, the role allows generalists, and it has the Normal
     * type. Pokémon that are neither get 0. Legendary specialists get a fixed base whatever their
     * evolution line.
     */
    public double evolutionBase(Object pokemon, FieldRole role, List<String> types) {
        boolean specialist = types.stream().anyMatch(role::supportsType);
        boolean normalGeneralist = !specialist && role.normalGeneralistEligible()
                && types.stream().anyMatch(t -> "normal".equalsIgnoreCase(t));
        if (!specialist && !normalGeneralist) return 0.0;
        if (!normalGeneralist && CobblemonFieldAccess.legendary(pokemon)) return config.legendarySpeciesBase;

        // The depth is at least 1, and the stage count is never less than the depth.
        int depth = Math.max(1, CobblemonFieldAccess.evolutionDepth(pokemon));
        int stages = Math.max(depth, CobblemonFieldAccess.familyStageCount(pokemon));
        double base;
        double multiplier;
        if (normalGeneralist) {
            base = config.normalGeneralistBase;
            // For generalists, any line that does not have exactly 2 stages, including
            // single-stage lines, uses the three-stage multiplier.
            multiplier = stages == 2
                    ? config.twoStageEvolutionMultiplier
                    : config.threeStageEvolutionMultiplier;
        } else if (stages <= 1) {
            return config.singleStageBase;
        } else if (stages == 2) {
            base = config.twoStageBase;
            multiplier = config.twoStageEvolutionMultiplier;
        } else {
            if (!normalGeneralist) {
                // Three-stage specialists take a fixed base by depth: 1 gives the first-stage
                // base, 2 the middle base, and 3 or more the final base.
                return depth <= 1 ? config.threeStageBase : depth == 2
                        ? config.threeStageMiddleBase : config.threeStageFinalBase;
            }
            base = config.threeStageBase;
            multiplier = config.threeStageEvolutionMultiplier;
        }
        double current = base;
        // The base is compounded once for each stage past the first and rounded to two decimals
        // each time. Example: base 0.2, multiplier 1.5 and depth 3 give 0.3 and then 0.45.
        for (int stage = 1; stage < depth; stage++) {
            current = Math.round(current * multiplier * 100.0) / 100.0;
        }
        return current;
    }

    private double rarityBonus(Object pokemon) {
        return switch (SpeciesRarity.tier(pokemon)) {
            case LEGENDARY -> config.legendaryRarityBonus;
            case ULTRA_RARE -> config.ultraRareRarityBonus;
            case RARE -> config.rareRarityBonus;
            case UNCOMMON -> config.uncommonRarityBonus;
            case COMMON -> 0.0;
        };
    }

    /** Scales role competence when only the secondary type matches the role's channel. */
    private double secondaryTypeScale(FieldRole role, List<String> types, String channel) {
        // A single-type Pokémon or a blank channel is never scaled down.
        if (types.size() < 2 || channel == null || channel.isBlank()) return 1.0;
        String primary = types.getFirst();
        boolean primarySpecialist = role.supportsType(primary);
        // The scale applies only when the primary type does not support the role and the channel
        // came from the second type.
        if (!primarySpecialist && channel.equalsIgnoreCase(types.get(1))) {
            return config.secondaryTypeCompetenceMultiplier;
        }
        return 1.0;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    static double natureBonus(String nature, FieldRole role) {
        // A null nature becomes blank and gives 0, and lowercasing with Locale.ROOT makes the
        // match case-insensitive.
        String n = nature == null ? "" : nature.toLowerCase(Locale.ROOT);
        if (n.isBlank()) return 0.0;
        if (List.of("hardy", "docile", "serious", "bashful", "quirky").contains(n)) {
            // The five neutral natures give 0.02, but only to roles that accept normal
            // generalists.
            return role.normalGeneralistEligible() ? 0.02 : 0.0;
        }
        // Each other listed nature gives 0.03 to the roles named in its case and 0 to all others;
        // unknown natures give 0.
        return switch (n) {
        case "adamant" -> oneOf(role, FieldRole.MINING, FieldRole.LOGGING,
                FieldRole.PROTECTION, FieldRole.SMITHING) ? 0.03 : 0.0;
        case "brave" -> oneOf(role, FieldRole.MINING, FieldRole.EXCAVATION,
                FieldRole.PROTECTION, FieldRole.SMITHING) ? 0.03 : 0.0;
        case "bold", "impish" -> role == FieldRole.PROTECTION ? 0.03 : 0.0;
        case "lax", "relaxed" -> oneOf(role, FieldRole.EXCAVATION, FieldRole.FARMING)
                ? 0.03 : 0.0;
        case "naive", "hasty", "jolly" -> role == FieldRole.EXPLORATION ? 0.03 : 0.0;
        case "timid" -> oneOf(role, FieldRole.EXPLORATION, FieldRole.FISHING)
                ? 0.03 : 0.0;
        case "careful", "gentle", "calm" -> oneOf(role, FieldRole.FARMING,
                FieldRole.FISHING, FieldRole.COOLING, FieldRole.WATER_WORK,
                FieldRole.PRESERVATION) ? 0.03 : 0.0;
        case "modest" -> oneOf(role, FieldRole.COOKING, FieldRole.COOLING,
                FieldRole.ENCHANTING, FieldRole.WARMTH) ? 0.03 : 0.0;
        case "mild", "rash" -> oneOf(role, FieldRole.COOKING, FieldRole.ALCHEMY,
                FieldRole.WARMTH) ? 0.03 : 0.0;
        case "quiet", "sassy" -> oneOf(role, FieldRole.ALCHEMY, FieldRole.ENCHANTING)
                ? 0.03 : 0.0;
        case "lonely", "naughty" -> oneOf(role, FieldRole.LOGGING, FieldRole.PROTECTION)
                ? 0.03 : 0.0;
        default -> 0.0;
        };
    }

    private static boolean oneOf(FieldRole role, FieldRole... roles) {
        for (FieldRole candidate : roles) if (role == candidate) return true;
        return false;
    }

    /**
     * The empty contribution sets every bonus to 0 and the four condition multipliers to 1. Its
     * personality comes from the UUID, not from the Pokémon.
     */
    private static FieldContribution empty(UUID uuid, String species, List<String> types,
                                           String channel, FieldRole role) {
        FieldAptitude aptitude = FieldAptitude.fromUuid(uuid);
        return new FieldContribution(uuid, species, types, channel, role,
                FieldPersonality.fromUuid(uuid), aptitude, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0);
    }
}
