/*
 * Reads field-skill, care, hunger and passive tuning from a properties file into public final
 * fields, and keeps two instances: local, loaded lazily from the file, and network, built from
 * properties text. The constructor reads every key through helpers that insert defaults into the
 * same Properties, so each instance's values end up holding a complete key set. load() uses that
 * growth to decide whether to rewrite the file, and networkSnapshot() serialises the local set.
 * installNetworkSnapshot feeds the text back through the same constructor, so the receiving side
 * applies its own defaults and clamps again.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.ConfigPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/**
 * Field skills, care, hunger and passive tuning, read from a properties file. The server sends its
 * values to each client as a snapshot (the properties text); while one is installed, get() on the
 * client returns it instead of the local file.
 */
public final class FieldProgressionConfig {
    /**
     * Loaded lazily by local(), and volatile so a finished load is visible to all threads.
     */
    private static volatile FieldProgressionConfig local;
    /**
     * Non-null only after installNetworkSnapshot succeeds and until resetClientState clears it;
     * reload() never touches it.
     */
    private static volatile FieldProgressionConfig network;

    /**
     * The same Properties the constructor read, after it added every missing default, so
     * networkSnapshot sends the full key set.
     */
    private final Properties values;
    /**
     * Parsed once from team_multipliers and read only through teamMultiplier, which bounds the
     * index.
     */
    private final double[] teamMultipliers;
    /**
     * Both are clamped to -1..1 and default to -0.1 and 0.1.
     */
    public final double aptitudeMinimum, aptitudeMaximum;
    public final double archaeologyExtraProgressChancePerBonus, archaeologyExtraProgressChanceMaximum;
    public final double archaeologyBrushPreservationChancePerBonus, archaeologyBrushPreservationChanceMaximum;
    public final double archaeologyExtraLootChancePerBonus, archaeologyExtraLootChanceMaximum;
    public final double assistRange, trainerOutgoingDamage, trainerIncomingDamage;
    public final double fightingSupportMinimum, fightingSupportMaximum, fightingSupportShinyMaximum;
    public final double automaticRestThreshold;
    public final int cleanseDurationTicks, freezeDurationTicks;
    public final double cleansePoisonStaminaPerItem, cleanseFairyStaminaPerItem, freezeStaminaPerItem;
    public final double combatStaminaMultiplier, combatFightingStaminaMultiplier, combatFightingDamageMultiplier;
    public final double combatRangedRange, combatProjectileStaminaCost, combatStreamStaminaPerSecond;
    public final int combatProjectileIntervalTicks, combatStreamDamageIntervalTicks;
    public final double darkPassiveStaminaPerSecond, darkThreatMinimumRadius, darkThreatMaximumRadius;
    public final int darkThreatScanIntervalTicks, darkThreatEntityBudget, darkThreatHighlightDurationTicks;
    public final double dragonPassiveStaminaPerSecond, dragonSupportBase, dragonSupportPerLevel, dragonSupportFriendshipMaximum;
    public final double dragonSupportFedBonus, dragonSupportRestedBonus, dragonSupportMaximum;
    public final boolean efficiencyFeedbackEnabled;
    public final double efficiencyFeedbackChangeThreshold;
    public final int efficiencyFeedbackCooldownTicks, efficiencyFeedbackContributors;
    public final double farmingExtraCropChancePerBonus, farmingExtraCropChanceMaximum;
    public final double farmingSeedPreservationChancePerBonus, farmingSeedPreservationChanceMaximum;
    public final double favoriteFoodCheapWeightExponent, favoriteFoodFullnessMultiplier, fedThreshold, fedBaseFraction;
    public final int feedingMaximumFoods, feedingFeedbackDurationTicks, feedingWindowTicks, fieldCacheTicks;
    public final double fieldHungerNotFieldedPerMinute, fieldHungerFieldedPerMinute, fieldHungerPassivePerMinute, fieldHungerActionPerMinute;
    public final int friendshipGainRest, friendshipGainBattleWin, friendshipGainEvolution, friendshipLossZeroStamina;
    public final int friendshipLossActionExhaustion, friendshipLossHungryOneDay, friendshipLossHungryThreeDays;
    public final int friendshipLossFaint, friendshipLossOverdose, friendshipRestGainCooldownTicks, friendshipBattleWinCooldownTicks;
    public final double friendshipMaximumBonus;
    public final double ghostPassiveStaminaPerSecond, ghostPresenceMinimumReduction, ghostPresenceMaximumReduction;
    public final int ghostPresenceCacheTicks;
    public final int harvestSearchRadius, harvestScanBlocksPerTick, harvestIntervalTicks, harvestBaseCarryCapacity, harvestMaximumCarryCapacity;
    public final double harvestStaminaPerCrop, harvestDoubleYieldChanceMultiplier;
    public final double hungryThreshold, hungryBonusMultiplier, hungryStaminaMultiplier, hungryStaminaRegenerationMultiplier;
    public final int hungryFeedbackIntervalTicks;
    /**
     * Item ids are kept as text; a blank value falls back to its default id.
     */
    public final String loggingFeatherItem, loggingEggItem, loggingTartAppleItem, loggingSweetAppleItem;
    public final String loggingSyrupyAppleItem, loggingEnchantedGoldenAppleItem;
    public final double loggingNestFindChance, loggingNestEggShare, loggingQualityChancePerBonus, loggingQualityChanceMaximum;
    public final double loggingRareChanceMultiplierCap, loggingRareChanceMultiplierDivisor;
    public final double loggingTartAppleChance, loggingSweetAppleChance, loggingSyrupyAppleChance, loggingEnchantedGoldenAppleChance;
    public final int movementSampleTicks;
    public final double movementStaminaPerBlock, movementTeleportCutoff, movementPassiveStaminaPerSecond;
    public final int nativeFieldedFriendshipIntervalSeconds;
    public final double passiveStaminaDrainPerSecond, passiveTemperatureMinimumResistance, passiveTemperatureMaximumResistance;
    public final boolean performanceDiagnostics;
    public final double performanceWarnMilliseconds;
    public final double playerBaseEfficiency, playerMaximumTotalEfficiency, playerContributionPerPokemonCap;
    public final int poisonBrewingCheckIntervalTicks, poisonBrewingExtraTickBudgetPerLevel;
    public final double poisonBrewingRange, poisonBrewingMinimumMultiplier, poisonBrewingMaximumMultiplier, poisonPassiveStaminaPerSecond;
    public final double psychicEnchantingRange, psychicEnchantingMinimumDiscount, psychicEnchantingMaximumDiscount, psychicPassiveStaminaPerUse;
    public final double steelAnvilRange, steelAnvilMinimumDiscount, steelAnvilMaximumDiscount, steelPassiveStaminaPerUse;
    public final int restedDurationTicks, restedSleepRequiredTicks;
    public final double restedFlatBonus;
    public final double levelBonusPerLevel, healthyBaseFraction, minimumHpMultiplier, minimumStaminaMultiplier, shinyMultiplier;
    public final double secondaryTypeCompetenceMultiplier, normalGeneralistBase, normalGeneralistProgressionMultiplier;
    public final double legendarySpeciesBase, singleStageBase, twoStageBase, twoStageEvolutionMultiplier;
    public final double threeStageBase, threeStageMiddleBase, threeStageFinalBase, threeStageEvolutionMultiplier;
    public final double uncommonRarityBonus, rareRarityBonus, ultraRareRarityBonus, legendaryRarityBonus;
    public final int staminaRecoveryDurationTicks;
    public final double staminaRecoveryRadius, staminaRecoveryRecoveryAtZeroSkill, staminaRecoveryRecoveryAtMaxSkill;
    public final double staminaRecoveryCostAtZeroSkill, staminaRecoveryCostAtMaxSkill;

    /** Every read adds its default to the properties when the key is missing. */
    private FieldProgressionConfig(Properties p) {
        // Stored before the reads below, which keep adding defaults to this same map.
        values = p;
        // The list is comma-separated and trimmed, so "1.0, 0.6" gives two ranks. The default
        // gives ranks 0 to 3 the values 1.0, 0.5, 0.25 and 0.1, and any rank past the list gets 0.
        teamMultipliers = numbers(p, "team_multipliers", "1.0,0.5,0.25,0.1");
        aptitudeMinimum = decimal(p, "aptitude_minimum", -0.1, -1, 1);
        aptitudeMaximum = decimal(p, "aptitude_maximum", 0.1, -1, 1);
        archaeologyExtraProgressChancePerBonus = decimal(p, "archaeology_extra_progress_chance_per_bonus", 0.5, 0, 10);
        archaeologyExtraProgressChanceMaximum = decimal(p, "archaeology_extra_progress_chance_maximum", 0.3, 0, 1);
        archaeologyBrushPreservationChancePerBonus = decimal(p, "archaeology_brush_preservation_chance_per_bonus", 0.5, 0, 10);
        archaeologyBrushPreservationChanceMaximum = decimal(p, "archaeology_brush_preservation_chance_maximum", 0.3, 0, 1);
        archaeologyExtraLootChancePerBonus = decimal(p, "archaeology_extra_loot_chance_per_bonus", 0.25, 0, 10);
        archaeologyExtraLootChanceMaximum = decimal(p, "archaeology_extra_loot_chance_maximum", 0.15, 0, 1);
        // Each read gives key, default, minimum and maximum, so assist_range = 200 reads as 128
        // and unparsable text reads as 16.
        assistRange = decimal(p, "assist_range", 16, 1, 128);
        trainerOutgoingDamage = decimal(p, "trainer_outgoing_damage", 1.0, 0, 10);
        trainerIncomingDamage = decimal(p, "trainer_incoming_damage", 1.0, 0, 10);
        fightingSupportMinimum = decimal(p, "fighting_support_minimum", 0.05, 0, 10);
        fightingSupportMaximum = decimal(p, "fighting_support_maximum", 0.25, 0, 10);
        fightingSupportShinyMaximum = decimal(p, "fighting_support_shiny_maximum", 0.3, 0, 10);
        // A fraction in 0..1, defaulting to 0.25.
        automaticRestThreshold = decimal(p, "automatic_rest_threshold", 0.25, 0, 1);
        cleanseDurationTicks = integer(p, "cleanse_duration_ticks", 60, 1, 12000);
        cleansePoisonStaminaPerItem = decimal(p, "cleanse_poison_stamina_per_item", 2.0, 0, 1000);
        cleanseFairyStaminaPerItem = decimal(p, "cleanse_fairy_stamina_per_item", 2.0, 0, 1000);
        freezeDurationTicks = integer(p, "freeze_duration_ticks", 60, 1, 12000);
        freezeStaminaPerItem = decimal(p, "freeze_stamina_per_item", 1.0, 0, 1000);
        combatStaminaMultiplier = decimal(p, "combat_stamina_multiplier", 1.0, 0, 10);
        combatFightingStaminaMultiplier = decimal(p, "combat_fighting_stamina_multiplier", 0.8, 0, 10);
        combatFightingDamageMultiplier = decimal(p, "combat_fighting_damage_multiplier", 1.2, 0, 10);
        combatRangedRange = decimal(p, "combat_ranged_range", 10, 1, 64);
        combatProjectileStaminaCost = decimal(p, "combat_projectile_stamina_cost", 2.0, 0, 1000);
        combatStreamStaminaPerSecond = decimal(p, "combat_stream_stamina_per_second", 2.0, 0, 1000);
        combatProjectileIntervalTicks = integer(p, "combat_projectile_interval_ticks", 30, 1, 1200);
        combatStreamDamageIntervalTicks = integer(p, "combat_stream_damage_interval_ticks", 10, 1, 1200);
        darkPassiveStaminaPerSecond = decimal(p, "dark_passive_stamina_per_second", 0.05, 0, 100);
        darkThreatMinimumRadius = decimal(p, "dark_threat_minimum_radius", 8, 1, 128);
        darkThreatMaximumRadius = decimal(p, "dark_threat_maximum_radius", 24, 1, 128);
        darkThreatScanIntervalTicks = integer(p, "dark_threat_scan_interval_ticks", 20, 1, 1200);
        darkThreatEntityBudget = integer(p, "dark_threat_entity_budget", 16, 1, 1024);
        darkThreatHighlightDurationTicks = integer(p, "dark_threat_highlight_duration_ticks", 40, 1, 1200);
        dragonPassiveStaminaPerSecond = decimal(p, "dragon_passive_stamina_per_second", 0.05, 0, 100);
        dragonSupportBase = decimal(p, "dragon_support_base", 0.1, 0, 10);
        dragonSupportPerLevel = decimal(p, "dragon_support_per_level", 0.002, 0, 1);
        dragonSupportFriendshipMaximum = decimal(p, "dragon_support_friendship_maximum", 0.1, 0, 10);
        dragonSupportFedBonus = decimal(p, "dragon_support_fed_bonus", 0.05, 0, 10);
        dragonSupportRestedBonus = decimal(p, "dragon_support_rested_bonus", 0.05, 0, 10);
        dragonSupportMaximum = decimal(p, "dragon_support_maximum", 0.5, 0, 10);
        efficiencyFeedbackEnabled = bool(p, "efficiency_feedback_enabled", true);
        efficiencyFeedbackChangeThreshold = decimal(p, "efficiency_feedback_change_threshold", 0.05, 0, 10);
        efficiencyFeedbackCooldownTicks = integer(p, "efficiency_feedback_cooldown_ticks", 200, 1, 72000);
        // Clamped to 0..6; the default is 3.
        efficiencyFeedbackContributors = integer(p, "efficiency_feedback_contributors", 3, 0, 6);
        farmingExtraCropChancePerBonus = decimal(p, "farming_extra_crop_chance_per_bonus", 0.5, 0, 10);
        farmingExtraCropChanceMaximum = decimal(p, "farming_extra_crop_chance_maximum", 0.4, 0, 1);
        farmingSeedPreservationChancePerBonus = decimal(p, "farming_seed_preservation_chance_per_bonus", 0.5, 0, 10);
        farmingSeedPreservationChanceMaximum = decimal(p, "farming_seed_preservation_chance_maximum", 0.5, 0, 1);
        favoriteFoodCheapWeightExponent = decimal(p, "favorite_food_cheap_weight_exponent", 1.0, 0, 10);
        favoriteFoodFullnessMultiplier = decimal(p, "favorite_food_fullness_multiplier", 1.5, 1, 10);
        // Thresholds are fractions of the hunger bar.
        fedThreshold = decimal(p, "fed_threshold", 0.5, 0, 1);
        fedBaseFraction = decimal(p, "fed_base_fraction", 0.1, 0, 10);
        feedingMaximumFoods = integer(p, "feeding_maximum_foods", 3, 1, 64);
        feedingFeedbackDurationTicks = integer(p, "feeding_feedback_duration_ticks", 60, 1, 1200);
        // 24000 ticks is one Minecraft day at 20 ticks per second; the range runs from 20 ticks to
        // ten days.
        feedingWindowTicks = integer(p, "feeding_window_ticks", 24000, 20, 240000);
        fieldCacheTicks = integer(p, "field_cache_ticks", 20, 1, 1200);
        // These are per-minute rates, each capped at 100: the unfielded rate defaults to 0,
        // fielded to 0.5, passive to 1.0 and action to 2.0.
        fieldHungerNotFieldedPerMinute = decimal(p, "field_hunger_not_fielded_per_minute", 0.0, 0, 100);
        fieldHungerFieldedPerMinute = decimal(p, "field_hunger_fielded_per_minute", 0.5, 0, 100);
        fieldHungerPassivePerMinute = decimal(p, "field_hunger_passive_per_minute", 1.0, 0, 100);
        fieldHungerActionPerMinute = decimal(p, "field_hunger_action_per_minute", 2.0, 0, 100);
        // Every friendship amount is clamped to 0..255.
        friendshipGainRest = integer(p, "friendship_gain_rest", 2, 0, 255);
        friendshipGainBattleWin = integer(p, "friendship_gain_battle_win", 1, 0, 255);
        friendshipGainEvolution = integer(p, "friendship_gain_evolution", 5, 0, 255);
        friendshipLossZeroStamina = integer(p, "friendship_loss_zero_stamina", 2, 0, 255);
        friendshipLossActionExhaustion = integer(p, "friendship_loss_action_exhaustion", 3, 0, 255);
        friendshipLossHungryOneDay = integer(p, "friendship_loss_hungry_one_day", 2, 0, 255);
        friendshipLossHungryThreeDays = integer(p, "friendship_loss_hungry_three_days", 5, 0, 255);
        friendshipLossFaint = integer(p, "friendship_loss_faint", 2, 0, 255);
        friendshipLossOverdose = integer(p, "friendship_loss_overdose", 10, 0, 255);
        // Both cooldowns may be 0. The rest-gain default is one day, and the battle-win default of
        // 1200 ticks is one minute.
        friendshipRestGainCooldownTicks = integer(p, "friendship_rest_gain_cooldown_ticks", 24000, 0, 240000);
        friendshipBattleWinCooldownTicks = integer(p, "friendship_battle_win_cooldown_ticks", 1200, 0, 240000);
        friendshipMaximumBonus = decimal(p, "friendship_maximum_bonus", 0.1, 0, 10);
        ghostPassiveStaminaPerSecond = decimal(p, "ghost_passive_stamina_per_second", 0.05, 0, 100);
        ghostPresenceMinimumReduction = decimal(p, "ghost_presence_minimum_reduction", 0.1, 0, 1);
        ghostPresenceMaximumReduction = decimal(p, "ghost_presence_maximum_reduction", 0.4, 0, 1);
        ghostPresenceCacheTicks = integer(p, "ghost_presence_cache_ticks", 20, 1, 1200);
        harvestSearchRadius = integer(p, "harvest_search_radius", 12, 2, 32);
        // Clamped to 1..512 blocks per tick; the default is 128.
        harvestScanBlocksPerTick = integer(p, "harvest_scan_blocks_per_tick", 128, 1, 512);
        harvestIntervalTicks = integer(p, "harvest_interval_ticks", 20, 1, 1200);
        harvestBaseCarryCapacity = integer(p, "harvest_base_carry_capacity", 8, 1, 256);
        // The base and maximum carry capacities are clamped separately, to 1..256 and 1..1024, and
        // default to 8 and 32.
        harvestMaximumCarryCapacity = integer(p, "harvest_maximum_carry_capacity", 32, 1, 1024);
        harvestStaminaPerCrop = decimal(p, "harvest_stamina_per_crop", 0.5, 0, 1000);
        harvestDoubleYieldChanceMultiplier = decimal(p, "harvest_double_yield_chance_multiplier", 1.5, 0, 10);
        hungryThreshold = decimal(p, "hungry_threshold", 0.3, 0, 1);
        hungryBonusMultiplier = decimal(p, "hungry_bonus_multiplier", 0.75, 0, 10);
        hungryStaminaMultiplier = decimal(p, "hungry_stamina_multiplier", 1.5, 0, 10);
        hungryStaminaRegenerationMultiplier = decimal(p, "hungry_stamina_regeneration_multiplier", 0.5, 0, 10);
        // Defaults to 6000 ticks, which is five minutes, with a floor of 20.
        hungryFeedbackIntervalTicks = integer(p, "hungry_feedback_interval_ticks", 6000, 20, 240000);
        loggingFeatherItem = text(p, "logging_feather_item", "minecraft:feather");
        loggingEggItem = text(p, "logging_egg_item", "minecraft:egg");
        loggingTartAppleItem = text(p, "logging_tart_apple_item", "cobblemon:tart_apple");
        loggingSweetAppleItem = text(p, "logging_sweet_apple_item", "cobblemon:sweet_apple");
        loggingSyrupyAppleItem = text(p, "logging_syrupy_apple_item", "cobblemon:syrupy_apple");
        loggingEnchantedGoldenAppleItem = text(p, "logging_enchanted_golden_apple_item", "minecraft:enchanted_golden_apple");
        loggingNestFindChance = decimal(p, "logging_nest_find_chance", 0.05, 0, 1);
        loggingNestEggShare = decimal(p, "logging_nest_egg_share", 0.3, 0, 1);
        loggingQualityChancePerBonus = decimal(p, "logging_quality_chance_per_bonus", 0.5, 0, 10);
        loggingQualityChanceMaximum = decimal(p, "logging_quality_chance_maximum", 0.25, 0, 1);
        loggingRareChanceMultiplierCap = decimal(p, "logging_rare_chance_multiplier_cap", 2.5, 1, 100);
        // The lower bound keeps this divisor above zero, so a configured 0 reads as 0.000001.
        loggingRareChanceMultiplierDivisor = decimal(p, "logging_rare_chance_multiplier_divisor", 10, 0.000001, 1000);
        loggingTartAppleChance = decimal(p, "logging_tart_apple_chance", 0.02, 0, 1);
        loggingSweetAppleChance = decimal(p, "logging_sweet_apple_chance", 0.02, 0, 1);
        loggingSyrupyAppleChance = decimal(p, "logging_syrupy_apple_chance", 0.02, 0, 1);
        // The default of 0.001 is one in a thousand, while the other three apple chances default
        // to 0.02.
        loggingEnchantedGoldenAppleChance = decimal(p, "logging_enchanted_golden_apple_chance", 0.001, 0, 1);
        movementSampleTicks = integer(p, "movement_sample_ticks", 20, 1, 1200);
        movementStaminaPerBlock = decimal(p, "movement_stamina_per_block", 0.2, 0, 100);
        movementTeleportCutoff = decimal(p, "movement_teleport_cutoff", 16, 1, 1024);
        movementPassiveStaminaPerSecond = decimal(p, "movement_passive_stamina_per_second", 0.05, 0, 100);
        // The floor is 120 seconds, and the default of 600 seconds is ten minutes.
        nativeFieldedFriendshipIntervalSeconds = integer(p, "native_fielded_friendship_interval_seconds", 600, 120, 86400);
        passiveStaminaDrainPerSecond = decimal(p, "passive_stamina_drain_per_second", 0.05, 0, 100);
        passiveTemperatureMinimumResistance = decimal(p, "passive_temperature_minimum_resistance", 0.1, 0, 1);
        passiveTemperatureMaximumResistance = decimal(p, "passive_temperature_maximum_resistance", 0.5, 0, 1);
        // Off unless the text is true in any case; any other value, blank included, reads false.
        performanceDiagnostics = bool(p, "performance_diagnostics", false);
        performanceWarnMilliseconds = decimal(p, "performance_warn_milliseconds", 5, 0, 10000);
        playerBaseEfficiency = decimal(p, "player_base_efficiency", 1.0, 0, 10);
        playerMaximumTotalEfficiency = decimal(p, "player_maximum_total_efficiency", 3.0, 0, 100);
        playerContributionPerPokemonCap = decimal(p, "player_contribution_per_pokemon_cap", 1.0, 0, 100);
        poisonBrewingCheckIntervalTicks = integer(p, "poison_brewing_check_interval_ticks", 20, 1, 1200);
        poisonBrewingExtraTickBudgetPerLevel = integer(p, "poison_brewing_extra_tick_budget_per_level", 64, 0, 4096);
        poisonBrewingRange = decimal(p, "poison_brewing_range", 8, 1, 64);
        // Both brewing multipliers have a floor of 1, so 0.5 reads as 1.
        poisonBrewingMinimumMultiplier = decimal(p, "poison_brewing_minimum_multiplier", 1.1, 1, 10);
        poisonBrewingMaximumMultiplier = decimal(p, "poison_brewing_maximum_multiplier", 2.0, 1, 10);
        poisonPassiveStaminaPerSecond = decimal(p, "poison_passive_stamina_per_second", 0.05, 0, 100);
        psychicEnchantingRange = decimal(p, "psychic_enchanting_range", 8, 1, 64);
        psychicEnchantingMinimumDiscount = decimal(p, "psychic_enchanting_minimum_discount", 0.1, 0, 1);
        psychicEnchantingMaximumDiscount = decimal(p, "psychic_enchanting_maximum_discount", 0.5, 0, 1);
        psychicPassiveStaminaPerUse = decimal(p, "psychic_passive_stamina_per_use", 2.0, 0, 1000);
        steelAnvilRange = decimal(p, "steel_anvil_range", 8, 1, 64);
        steelAnvilMinimumDiscount = decimal(p, "steel_anvil_minimum_discount", 0.1, 0, 1);
        steelAnvilMaximumDiscount = decimal(p, "steel_anvil_maximum_discount", 0.5, 0, 1);
        steelPassiveStaminaPerUse = decimal(p, "steel_passive_stamina_per_use", 2.0, 0, 1000);
        // Defaults to 12000 ticks, which is half a Minecraft day.
        restedDurationTicks = integer(p, "rested_duration_ticks", 12000, 20, 240000);
        restedSleepRequiredTicks = integer(p, "rested_sleep_required_ticks", 100, 1, 24000);
        restedFlatBonus = decimal(p, "rested_flat_bonus", 0.05, 0, 10);
        levelBonusPerLevel = decimal(p, "level_bonus_per_level", 0.002, 0, 1);
        healthyBaseFraction = decimal(p, "healthy_base_fraction", 0.1, 0, 10);
        minimumHpMultiplier = decimal(p, "minimum_hp_multiplier", 0.5, 0, 1);
        minimumStaminaMultiplier = decimal(p, "minimum_stamina_multiplier", 0.5, 0, 1);
        shinyMultiplier = decimal(p, "shiny_multiplier", 1.1, 0, 10);
        secondaryTypeCompetenceMultiplier = decimal(p, "secondary_type_competence_multiplier", 0.75, 0, 1);
        normalGeneralistBase = decimal(p, "normal_generalist_base", 0.1, 0, 10);
        normalGeneralistProgressionMultiplier = decimal(p, "normal_generalist_progression_multiplier", 0.5, 0, 1);
        legendarySpeciesBase = decimal(p, "legendary_species_base", 0.6, 0, 10);
        singleStageBase = decimal(p, "single_stage_base", 0.3, 0, 10);
        twoStageBase = decimal(p, "two_stage_base", 0.2, 0, 10);
        // Both evolution multipliers are floored at 1, so 0.8 reads as 1.
        twoStageEvolutionMultiplier = decimal(p, "two_stage_evolution_multiplier", 1.5, 1, 10);
        threeStageBase = decimal(p, "three_stage_base", 0.2, 0, 10);
        threeStageMiddleBase = decimal(p, "three_stage_middle_base", 0.3, 0, 10);
        threeStageFinalBase = decimal(p, "three_stage_final_base", 0.45, 0, 10);
        threeStageEvolutionMultiplier = decimal(p, "three_stage_evolution_multiplier", 1.5, 1, 10);
        uncommonRarityBonus = decimal(p, "uncommon_rarity_bonus", 0.02, 0, 10);
        rareRarityBonus = decimal(p, "rare_rarity_bonus", 0.05, 0, 10);
        ultraRareRarityBonus = decimal(p, "ultra_rare_rarity_bonus", 0.08, 0, 10);
        legendaryRarityBonus = decimal(p, "legendary_rarity_bonus", 0.1, 0, 10);
        staminaRecoveryDurationTicks = integer(p, "stamina_recovery_duration_ticks", 200, 20, 12000);
        staminaRecoveryRadius = decimal(p, "stamina_recovery_radius", 8, 1, 64);
        staminaRecoveryRecoveryAtZeroSkill = decimal(p, "stamina_recovery_recovery_at_zero_skill", 10, 0, 1000);
        staminaRecoveryRecoveryAtMaxSkill = decimal(p, "stamina_recovery_recovery_at_max_skill", 30, 0, 1000);
        staminaRecoveryCostAtZeroSkill = decimal(p, "stamina_recovery_cost_at_zero_skill", 20, 0, 1000);
        staminaRecoveryCostAtMaxSkill = decimal(p, "stamina_recovery_cost_at_max_skill", 10, 0, 1000);
    }

    /** The installed server snapshot when there is one, otherwise the local file. */
    public static FieldProgressionConfig get() {
        // network is read once into a local variable, so a reset between the check and the return
        // cannot yield null.
        FieldProgressionConfig config = network;
        return config != null ? config : local();
    }

    /**
     * Replaces only the file copy; an installed network snapshot still wins in get() until it is
     * cleared.
     */
    public static void reload() { local = load(); }

    /** Client logout: drops the server's snapshot so get() reads the local file again. */
    public static void resetClientState() { network = null; }

    /** The local (server) values as properties text, the form installNetworkSnapshot reads. */
    public static String networkSnapshot() {
        // Serialises local(), loading the file first if needed. Because the constructor filled
        // every default, the text carries every key, and the date comment line that store adds is
        // skipped by Properties.load on the receiving side.
        StringWriter out = new StringWriter();
        try { local().values.store(out, null); } catch (IOException ignored) { }
        return out.toString();
    }

    /**
     * Builds a fresh instance from the text: keys the text lacks get this build's defaults, and
     * every value is clamped again.
     */
    public static void installNetworkSnapshot(String snapshot) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(snapshot));
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not read field progression snapshot: " + error);
            // After a parse failure, any previously installed snapshot stays in place.
            return;
        }
        // The instance is assigned only after it is fully constructed, so get() never sees a
        // half-filled one.
        network = new FieldProgressionConfig(p);
    }

    /** Multiplier of the i-th strongest Pokémon of one type; ranks past the list give 0. */
    public double teamMultiplier(int index) {
        // With the default list, teamMultiplier(1) is 0.5, while 4 or -1 give 0.
        return index >= 0 && index < teamMultipliers.length ? teamMultipliers[index] : 0.0;
    }

    private static FieldProgressionConfig local() {
        FieldProgressionConfig config = local;
        // Re-checking under the class lock means concurrent first callers read the file only once.
        if (config == null) synchronized (FieldProgressionConfig.class) { if (local == null) local = load(); config = local; }
        return config;
    }

    /**
     * Reads the file if it exists and constructs the instance, which adds any missing defaults;
     * the file is stored only when the key count grew.
     */
    private static FieldProgressionConfig load() {
        Path path = ConfigPathResolver.configFile(
                "cobblemonfieldsurvival-field-progression.properties",
                "cobblebrainsurvival-field-progression.properties");
        Properties p = new Properties();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) try (InputStream in = Files.newInputStream(path)) { p.load(in); }
            // The count is taken before construction so that growth shows only keys the
            // constructor added.
            int known = p.size();
            FieldProgressionConfig config = new FieldProgressionConfig(p);
            // store writes the whole map anew, so comments and key order in the file are not kept;
            // a missing file is written out complete.
            if (p.size() != known) try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "Cobblemon Field Survival field progression settings"); }
            return config;
        } catch (IOException error) {
            System.err.println("[Cobblemon Field Survival] Could not load field progression config: " + error);
            // Built from whatever was read. If the failure came from the write, the map is already
            // full and this build gives the same values.
            return new FieldProgressionConfig(p);
        }
    }

    /** Missing keys get the default; unparsable text falls back to it, numbers are clamped. */
    private static int integer(Properties p, String k, int d, int min, int max){p.putIfAbsent(k,String.valueOf(d));try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k).trim())));}catch(Exception e){return d;}}
    /**
     * NaN or infinite text gives the default instead of a bound, and a finite out-of-range value
     * is pinned, so logging_nest_find_chance = 2 reads as 1.
     */
    private static double decimal(Properties p, String k, double d, double min, double max){p.putIfAbsent(k,String.valueOf(d));try{double v=Double.parseDouble(p.getProperty(k).trim());return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(Exception e){return d;}}
    /**
     * The added default is stored as "true" or "false", so a newly written file reads back the
     * same value.
     */
    private static boolean bool(Properties p, String k, boolean d){p.putIfAbsent(k,String.valueOf(d));return Boolean.parseBoolean(p.getProperty(k).trim());}
    /**
     * The value is trimmed, and a key that is present but blank returns the default. The blank
     * text stays in the map, so a snapshot carries it blank and the receiving side falls back the
     * same way.
     */
    private static String text(Properties p, String k, String d){p.putIfAbsent(k,d);String v=p.getProperty(k).trim();return v.isEmpty()?d:v;}
    /** One unparsable entry replaces the whole list with the fallback. */
    private static double[] numbers(Properties p, String k, String d){p.putIfAbsent(k,d);try{return Arrays.stream(p.getProperty(k).split(",")).map(String::trim).mapToDouble(Double::parseDouble).toArray();}catch(Exception e){return Arrays.stream(d.split(",")).mapToDouble(Double::parseDouble).toArray();}}
}
