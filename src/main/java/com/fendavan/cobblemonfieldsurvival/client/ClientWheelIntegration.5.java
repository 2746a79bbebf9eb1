/*
 * Builds the client-side radial wheels for field actions: water resources, tunnel mode and size,
 * support, fairy skills and construction synergies. Each open method fills a multimap keyed by
 * compass orientation, then hands it to openWheel with a translated title. Each option's enabled
 * flag, tooltip and colour are computed once, when its wheel opens. Selecting an option runs a
 * standalone action, sends a server command string, or opens another wheel, so the wheels form a
 * tree walked through the NORTHWEST back slot. The context Pokemon UUID is passed unchanged from
 * wheel to wheel. fieldCommandSession decides where the tunnel size wheel's back button leads.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCategory;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClientWheelIntegration {

    /**
     * Icon locations are built once, when the class initialises, and shared by every wheel that
     * uses them. TUNNEL_ICON, for example, serves both the forward tunnel entry and every size
     * preset, and BACK_ICON serves each back slot.
     */
    private static final ResourceLocation CAMP_REST_ICON = icon("camp_rest.png");
    private static final ResourceLocation FILL_CONTAINER_ICON = icon("fill_container.png");
    private static final ResourceLocation LIGHT_ICON = icon("light.png");
    private static final ResourceLocation WATER_BREATHING_ICON = icon("water_breathing.png");
    private static final ResourceLocation FILL_BLOCK_ICON = icon("fill_block.png");
    private static final ResourceLocation EXTINGUISH_ICON = icon("extinguish.png");
    private static final ResourceLocation IMPROVISED_BED_ICON = icon("improvised_bed.png");
    private static final ResourceLocation TUNNEL_ICON = icon("tunnel.png");
    private static final ResourceLocation MINING_ICON = icon("mine.png");
    private static final ResourceLocation STAIRCASE_TUNNEL_ICON = icon("staircase_tunnel.png");
    private static final ResourceLocation MEND_ICON = icon("mend_wounds.png");
    private static final ResourceLocation FAIRY_SKILLS_ICON = icon("fairy_skills.png");
    private static final ResourceLocation POKEMON_HEAL_ICON = icon("pokemon_heal.png");
    private static final ResourceLocation BACK_ICON = icon("back.png");
    private static final ResourceLocation EARTH_REFUGE_ICON = icon("earth_dome.png");
    private static final ResourceLocation STORMCALL_ICON = icon("stormcall.png");
    private static final ResourceLocation HEAT_WAVE_ICON = icon("keep_warm.png");
    private static final ResourceLocation BERRY_BLOOM_ICON = icon("bush_bloom.png");
    private static final ResourceLocation ACTION_BUFF_ICON = icon("action_buff.png");
    private static final ResourceLocation ACTION_CLEANSE_ICON = icon("action_cleanse_food.png");
    private static final ResourceLocation ACTION_DEBUFF_ICON = icon("action_debuff_enemy.png");
    private static final ResourceLocation ACTION_FISH_ICON = icon("action_fish.png");
    private static final ResourceLocation STAMINA_RECOVERY_ICON = icon("stamina_recovery.png");
    private static final ResourceLocation ACTION_REPAIR_ICON = icon("action_repair.png");
    /**
     * Shared static flag, read only by the tunnel size wheel's back buttons. When true, back goes
     * to renderFieldCommandPage; when false, it goes to openTunnelModeWheel.
     */
    private static boolean fieldCommandSession;

    /**
     * Fishing, fill water and water breathing are enabled through the standalone action
     * availability check. Fill block and extinguish are enabled purely by the context having the
     * water type, so they can look selectable even when the standalone check would refuse.
     */
    private static void openWaterResourcesWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        options.put(Orientation.NORTH, option(
                ACTION_FISH_ICON,
                isStandaloneActionAvailableForContext("FISH", contextPokemon),
                "cobblemonfieldsurvival.ui.fishing",
                ClientWheelIntegration::waterBlue,
                () -> executeStandaloneAction("FISH", contextPokemon)
        ));
        options.put(Orientation.EAST, option(
                FILL_CONTAINER_ICON,
                isStandaloneActionAvailableForContext("FILL WATER", contextPokemon),
                "cobblemonfieldsurvival.ui.fill_water",
                ClientWheelIntegration::waterBlue,
                () -> executeStandaloneAction("FILL WATER", contextPokemon)
        ));
        options.put(Orientation.SOUTH, option(
                WATER_BREATHING_ICON,
                isStandaloneActionAvailableForContext("WATER BREATHING", contextPokemon),
                "cobblemonfieldsurvival.ui.water_breathing",
                ClientWheelIntegration::waterBlue,
                () -> executeStandaloneAction("WATER BREATHING", contextPokemon)
        ));
        // Fill block skips the standalone action path and sends its own command. A null context
        // becomes the literal "auto", giving "cbsnative fillblock auto"; otherwise the UUID's
        // string form is appended.
        options.put(Orientation.SOUTHWEST, option(
                FILL_BLOCK_ICON,
                hasTypeForContext(contextPokemon, "water"),
                "cobblemonfieldsurvival.ui.fill_block",
                ClientWheelIntegration::waterBlue,
                () -> sendServerCommand("cbsnative fillblock " + (contextPokemon == null ? "auto" : contextPokemon.toString()))
        ));
        options.put(Orientation.WEST, option(
                EXTINGUISH_ICON,
                hasTypeForContext(contextPokemon, "water"),
                "cobblemonfieldsurvival.ui.extinguish",
                ClientWheelIntegration::waterBlue,
                () -> executeStandaloneAction("EXTINGUISH", contextPokemon)
        ));
        // Back returns to the resources wheel with the same context UUID, so the selection
        // survives navigation.
        options.put(Orientation.NORTHWEST, option(
                BACK_ICON,
                true,
                "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openResourcesWheel(contextPokemon)
        ));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.water_resources_title"));
    }

    /**
     * The one-argument form always opens the forward layout by passing the mode "FORWARD".
     */
    private static void openTunnelSizeWheel(UUID contextPokemon) {
        openTunnelSizeWheel(contextPokemon, "FORWARD");
    }

    /**
     * The mode chooses the preset layout and is also carried into beginTunnelTargeting through
     * each preset's callback. "STRAIGHT_STAIRCASE" gets five presets: widths 1 to 3 are all 4
     * tall, followed by 5x5 and 6x6, and SOUTHWEST and WEST are left empty. Any other mode gets
     * seven presets, from 1x2 up to 6x6.
     */
    private static void openTunnelSizeWheel(UUID contextPokemon, String mode) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // The constant is compared first, so a null mode falls through to the forward layout
        // instead of throwing.
        if ("STRAIGHT_STAIRCASE".equals(mode)) {
            options.put(Orientation.NORTH, tunnelPresetOption(contextPokemon, 1, 4, "cobblemonfieldsurvival.ui.tunnel_1x4", mode));
            options.put(Orientation.NORTHEAST, tunnelPresetOption(contextPokemon, 2, 4, "cobblemonfieldsurvival.ui.tunnel_2x4", mode));
            options.put(Orientation.EAST, tunnelPresetOption(contextPokemon, 3, 4, "cobblemonfieldsurvival.ui.tunnel_3x4", mode));
            options.put(Orientation.SOUTHEAST, tunnelPresetOption(contextPokemon, 5, 5, "cobblemonfieldsurvival.ui.tunnel_5x5", mode));
            options.put(Orientation.SOUTH, tunnelPresetOption(contextPokemon, 6, 6, "cobblemonfieldsurvival.ui.tunnel_6x6", mode));
            options.put(Orientation.NORTHWEST, option(
                    BACK_ICON,
                    true,
                    "cobblemonfieldsurvival.ui.back",
                    ClientWheelIntegration::neutralWhite,
                    () -> {
                        // The same back logic appears in both layouts. Inside a field command
                        // session it re-renders that page instead of returning to the mode wheel.
                        if (fieldCommandSession) {
                            renderFieldCommandPage();
                        } else {
                            openTunnelModeWheel(contextPokemon);
                        }
                    }
            ));
            openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.tunnel_size_title"));
            // Returning here matters because ArrayListMultimap keeps duplicates. Falling through
            // would add a second option to NORTH, NORTHEAST and the other slots already filled.
            return;
        }
        options.put(Orientation.NORTH, tunnelPresetOption(contextPokemon, 1, 2, "cobblemonfieldsurvival.ui.tunnel_1x2", mode));
        options.put(Orientation.NORTHEAST, tunnelPresetOption(contextPokemon, 2, 2, "cobblemonfieldsurvival.ui.tunnel_2x2", mode));
        options.put(Orientation.EAST, tunnelPresetOption(contextPokemon, 3, 2, "cobblemonfieldsurvival.ui.tunnel_3x2", mode));
        options.put(Orientation.SOUTHEAST, tunnelPresetOption(contextPokemon, 3, 3, "cobblemonfieldsurvival.ui.tunnel_3x3", mode));
        options.put(Orientation.SOUTH, tunnelPresetOption(contextPokemon, 4, 4, "cobblemonfieldsurvival.ui.tunnel_4x4", mode));
        options.put(Orientation.SOUTHWEST, tunnelPresetOption(contextPokemon, 5, 5, "cobblemonfieldsurvival.ui.tunnel_5x5", mode));
        options.put(Orientation.WEST, tunnelPresetOption(contextPokemon, 6, 6, "cobblemonfieldsurvival.ui.tunnel_6x6", mode));
        options.put(Orientation.NORTHWEST, option(
                BACK_ICON,
                true,
                "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> {
                    if (fieldCommandSession) {
                        renderFieldCommandPage();
                    } else {
                        openTunnelModeWheel(contextPokemon);
                    }
                }
        ));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.tunnel_size_title"));
    }

    /**
     * All three tunnel entries share one gate, hasTunnelPokemonForContext, so they are enabled or
     * disabled together. Forward and staircase open the size wheel in their respective modes,
     * while ore mining starts directly.
     */
    private static void openTunnelModeWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        options.put(Orientation.NORTH, option(
                TUNNEL_ICON,
                hasTunnelPokemonForContext(contextPokemon),
                "cobblemonfieldsurvival.ui.tunnel_forward",
                ClientWheelIntegration::rockBeige,
                () -> openTunnelSizeWheel(contextPokemon)
        ));
        options.put(Orientation.EAST, option(
                STAIRCASE_TUNNEL_ICON,
                hasTunnelPokemonForContext(contextPokemon),
                "cobblemonfieldsurvival.ui.tunnel_straight_staircase",
                ClientWheelIntegration::rockBeige,
                () -> openTunnelSizeWheel(contextPokemon, "STRAIGHT_STAIRCASE")
        ));
        options.put(Orientation.SOUTH, option(
                MINING_ICON,
                hasTunnelPokemonForContext(contextPokemon),
                "cobblemonfieldsurvival.ui.ore_mining",
                ClientWheelIntegration::rockBeige,
                () -> beginOreMining(contextPokemon)
        ));
        // This back slot returns to the resources wheel, one level above the tunnel menus.
        options.put(Orientation.NORTHWEST, option(
                BACK_ICON,
                true,
                "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openResourcesWheel(contextPokemon)
        ));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.tunnel_mode_title"));
    }

    /**
     * When the preset is enabled, the tooltip stays a translation key for option to handle. When
     * it is disabled, the key is resolved immediately through I18n.get and a newline plus the
     * requirement text is appended. For example, a disabled 5x5 with no evaluable Pokemon shows
     * the translated 5x5 label, then "Requires 200+ kg.".
     */
    private static InteractWheelOption tunnelPresetOption(UUID contextPokemon, int width, int height, String tooltip, String mode) {
        boolean enabled = hasTunnelSizeForContext(contextPokemon, width, height);
        String displayedTooltip = enabled
                ? tooltip
                : I18n.get(tooltip) + "\n" + tunnelSizeRequirement(contextPokemon, width, height);
        // The callback captures this preset's width, height and mode, so targeting starts with
        // exactly the dimensions shown on the slot.
        return option(TUNNEL_ICON, enabled, displayedTooltip, ClientWheelIntegration::rockBeige, () -> beginTunnelTargeting(contextPokemon, width, height, mode));
    }

    /**
     * The requirement is taken from the context tunnel Pokemon's capability evaluation when one
     * can be found. Any Throwable from the lookup or the evaluation is swallowed, and the generic
     * text below is used instead.
     */
    private static String tunnelSizeRequirement(UUID contextPokemon, int width, int height) {
        try {
            Object pokemon = findContextTunnelPokemon(contextPokemon);
            if (pokemon != null) {
                return TunnelCapabilityService.evaluate(pokemon).unavailableReason(width, height);
            }
        } catch (Throwable ignored) {
        }
        // Generic requirement text when no tunnel Pokemon can be evaluated
        if (width >= 6) {
            return "Requires 250+ kg or Onix.";
        }
        if (width >= 5) {
            return "Requires 200+ kg.";
        }
        if (width >= 3) {
            return "Requires over 150 kg.";
        }
        return "Requires a Rock-, Ground-, or Normal-type Pokemon, or Steelix.";
    }

    private static void openHealingRestingWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        hasPokemonForContext(contextPokemon);
        options.put(Orientation.NORTH, option(
                FAIRY_SKILLS_ICON,
                hasTypeForContext(contextPokemon, "fairy"),
                "cobblemonfieldsurvival.ui.fairy_skills",
                ClientWheelIntegration::fairyPink,
                () -> openFairySkillsWheel(contextPokemon)
        ));
        // Buff and debuff are built by the standaloneActionOption helper rather than spelled out
        // inline like the other slots.
        options.put(Orientation.NORTHEAST, standaloneActionOption(ACTION_BUFF_ICON, "BUFF",
                "cobblemonfieldsurvival.ui.buff", contextPokemon));
        options.put(Orientation.EAST, standaloneActionOption(ACTION_DEBUFF_ICON, "DEBUFF ENEMY",
                "cobblemonfieldsurvival.ui.debuff", contextPokemon));
        // The cleanse cooldown is read once, when the wheel opens. At zero, the tooltip is a
        // translation key, chosen by whether food spoil integration is available. Otherwise it is
        // literal English text, such as "Cleanse Food\nReady in " followed by the formatCooldown
        // result, and the colour turns gray.
        long cleanseSeconds = cleanseCooldownSeconds(contextPokemon);
        options.put(Orientation.SOUTHEAST, option(
                ACTION_CLEANSE_ICON,
                isStandaloneActionAvailableForContext("CLEANSE", contextPokemon),
                cleanseSeconds == 0L
                        ? (FoodSpoilIntegration.available()
                                ? "cobblemonfieldsurvival.ui.cleanse_food"
                                : "cobblemonfieldsurvival.ui.cleanse_status")
                        : "Cleanse Food\nReady in " + formatCooldown(cleanseSeconds),
                cleanseSeconds == 0L ? ClientWheelIntegration::fairyPink : ClientWheelIntegration::neutralGray,
                () -> {
                    // The cooldown is checked again at click time, because the enabled flag above
                    // ignores the cooldown and the snapshot may be stale. While it is still
                    // cooling, the click does nothing.
                    if (cleanseCooldownSeconds(contextPokemon) > 0L) {
                        return;
                    }
                    executeStandaloneAction("CLEANSE", contextPokemon);
                }
        ));
        options.put(Orientation.SOUTH, option(
                ACTION_REPAIR_ICON,
                isStandaloneActionAvailableForContext("REPAIR", contextPokemon),
                "cobblemonfieldsurvival.ui.repair",
                ClientWheelIntegration::rockBeige,
                () -> executeStandaloneAction("REPAIR", contextPokemon)
        ));
        options.put(Orientation.SOUTHWEST, option(
                LIGHT_ICON,
                isStandaloneActionAvailableForContext("LIGHT", contextPokemon),
                "cobblemonfieldsurvival.ui.light",
                ClientWheelIntegration::staminaYellow,
                () -> executeStandaloneAction("LIGHT", contextPokemon)
        ));
        // Unlike the other wheels, this back slot comes from the shared backOption helper instead
        // of an inline option.
        options.put(Orientation.NORTHWEST, backOption(contextPokemon));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.support_title"));
    }

    /**
     * Heal and mend are gated only by the fairy type, read once into a local. They go through
     * sendContextCommand with the "cbs pokemonheal" and "cbs mend" prefixes.
     */
    private static void openFairySkillsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean fairy = hasTypeForContext(contextPokemon, "fairy");
        options.put(Orientation.NORTH, option(
                POKEMON_HEAL_ICON,
                fairy,
                "cobblemonfieldsurvival.ui.pokemon_heal",
                ClientWheelIntegration::fairyPink,
                () -> sendContextCommand("cbs pokemonheal", contextPokemon)
        ));
        options.put(Orientation.EAST, option(
                MEND_ICON,
                fairy,
                "cobblemonfieldsurvival.ui.mend_wounds",
                ClientWheelIntegration::fairyPink,
                () -> sendContextCommand("cbs mend", contextPokemon)
        ));
        // This cleanse slot shows no cooldown text and does no click-time cooldown check, unlike
        // the one on the support wheel. Its tooltip key still switches on food spoil availability.
        options.put(Orientation.SOUTH, option(
                ACTION_CLEANSE_ICON,
                isStandaloneActionAvailableForContext("CLEANSE", contextPokemon),
                FoodSpoilIntegration.available()
                        ? "cobblemonfieldsurvival.ui.cleanse_food"
                        : "cobblemonfieldsurvival.ui.cleanse_status",
                ClientWheelIntegration::fairyPink,
                () -> executeStandaloneAction("CLEANSE", contextPokemon)
        ));
        options.put(Orientation.WEST, option(
                STAMINA_RECOVERY_ICON,
                isStandaloneActionAvailableForContext("STAMINA RECOVERY", contextPokemon),
                staminaRecoveryTooltip(contextPokemon),
                ClientWheelIntegration::staminaYellow,
                () -> executeStandaloneAction("STAMINA RECOVERY", contextPokemon)
        ));
        // Back returns to the support wheel this one was opened from, not to backOption's target.
        options.put(Orientation.NORTHWEST, option(
                BACK_ICON,
                true,
                "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openHealingRestingWheel(contextPokemon)
        ));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.fairy_skills_title"));
    }

    /**
     * Each of the six synergy slots is enabled only when its cooldown is zero and its synergy id
     * is in a set computed once for the whole wheel.
     */
    private static void openConstructionWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        Set<String> availableSynergies = availableTeamSynergies();
        long campfireSeconds = buildCampfireCooldownSeconds();
        // Example: if campfireSeconds is 0 but "build_campfire" is missing, the slot is disabled
        // and gray, yet its tooltip is still the translation key. If campfireSeconds is 45, the
        // tooltip becomes "Build Campfire!\nReady in " followed by the formatted time.
        boolean campfireAvailable = campfireSeconds == 0L && availableSynergies.contains("build_campfire");
        options.put(Orientation.NORTH, option(
                CAMP_REST_ICON,
                campfireAvailable,
                campfireSeconds == 0L
                        ? "cobblemonfieldsurvival.ui.build_campfire"
                        : "Build Campfire!\nReady in " + formatCooldown(campfireSeconds),
                campfireAvailable ? ClientWheelIntegration::fireRed : ClientWheelIntegration::neutralGray,
                () -> {
                    // At click time only the cooldown is read again; synergy membership is not
                    // rechecked. This pattern repeats for stormcall, heat wave, earth refuge and
                    // berry bloom.
                    if (buildCampfireCooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative buildcamp");
                    }
                }
        ));
        long stormcallSeconds = stormcallCooldownSeconds();
        boolean stormcallAvailable = stormcallSeconds == 0L && availableSynergies.contains("stormcall");
        options.put(Orientation.NORTHEAST, option(
                STORMCALL_ICON,
                stormcallAvailable,
                stormcallSeconds == 0L
                        ? "cobblemonfieldsurvival.ui.stormcall"
                        : "Stormcall\nReady in " + formatCooldown(stormcallSeconds),
                stormcallAvailable ? ClientWheelIntegration::staminaYellow : ClientWheelIntegration::neutralGray,
                () -> {
                    if (stormcallCooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative stormcall");
                    }
                }
        ));
        long heatwaveSeconds = heatWaveCooldownSeconds();
        boolean heatwaveAvailable = heatwaveSeconds == 0L && availableSynergies.contains("heatwave");
        options.put(Orientation.SOUTHEAST, option(
                HEAT_WAVE_ICON,
                heatwaveAvailable,
                heatwaveSeconds == 0L
                        ? "cobblemonfieldsurvival.ui.heatwave"
                        : "Heat Wave\nReady in " + formatCooldown(heatwaveSeconds),
                heatwaveAvailable ? ClientWheelIntegration::fireRed : ClientWheelIntegration::neutralGray,
                () -> {
                    if (heatWaveCooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative heatwave");
                    }
                }
        ));
        long refugeSeconds = earthRefugeCooldownSeconds();
        boolean refugeAvailable = refugeSeconds == 0L && availableSynergies.contains("earth_refuge");
        options.put(Orientation.EAST, option(
                EARTH_REFUGE_ICON,
                refugeAvailable,
                refugeSeconds == 0L
                        ? "cobblemonfieldsurvival.ui.earth_refuge"
                        : "Earth Refuge\nReady in " + formatCooldown(refugeSeconds),
                refugeAvailable ? ClientWheelIntegration::psychicPurple : ClientWheelIntegration::neutralGray,
                () -> {
                    if (earthRefugeCooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative earthrefuge");
                    }
                }
        ));
        // The bed reads a pair cooldown status that carries both cooldownSeconds and
        // participantsAvailable. When the wheel opens, only the cooldown and synergy membership
        // decide whether the slot is enabled.
        FieldCommandPairCooldown.Status bedStatus = improvisedBedStatus();
        boolean bedAvailable = bedStatus.cooldownSeconds() == 0L && availableSynergies.contains("improvised_bed");
        options.put(Orientation.SOUTH, option(
                IMPROVISED_BED_ICON,
                bedAvailable,
                bedStatus.cooldownSeconds() == 0L
                        ? "cobblemonfieldsurvival.ui.improvised_bed"
                        : "Improvised Bed\nReady in " + formatCooldown(bedStatus.cooldownSeconds()),
                bedAvailable ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray,
                () -> {
                    // A fresh status is fetched on click, and the command is sent only if
                    // participants are available and the cooldown is zero. The bed is the one
                    // synergy whose click adds a check the enabled flag lacks.
                    FieldCommandPairCooldown.Status currentStatus = improvisedBedStatus();
                    if (currentStatus.participantsAvailable() && currentStatus.cooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative improvisedbed");
                    }
                }
        ));
        long berrySeconds = berryBloomCooldownSeconds();
        boolean berryAvailable = berrySeconds == 0L && availableSynergies.contains("berry_bloom");
        options.put(Orientation.SOUTHWEST, option(
                BERRY_BLOOM_ICON,
                berryAvailable,
                berrySeconds == 0L
                        ? "cobblemonfieldsurvival.ui.berry_bloom"
                        : "Berry Bloom\nReady in " + formatCooldown(berrySeconds),
                berryAvailable ? ClientWheelIntegration::waterBlue : ClientWheelIntegration::neutralGray,
                () -> {
                    if (berryBloomCooldownSeconds() == 0L) {
                        sendServerCommand("cbsnative berrybloom");
                    }
                }
        ));
        // Back leads to the survival wheel, whereas the water and tunnel wheels lead back to the
        // resources wheel.
        options.put(Orientation.NORTHWEST, option(
                BACK_ICON,
                true,
                "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openSurvivalWheel(contextPokemon)
        ));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.construction_title"));
    }

    /**
     * Collects the synergy ids that the current action-capable fielded team can provide. Duplicate
     * ids from several providers collapse into one entry. Set.copyOf returns an unmodifiable set
     * whose iteration order is unspecified, so the LinkedHashSet ordering does not survive;
     * callers only test membership with contains.
     */
    private static Set<String> availableTeamSynergies() {
        List<Pokemon> fieldedPokemon = actionCapableFieldedCommandPokemon();
        Set<String> availableIds = new LinkedHashSet<>();
        // The same fielded list is supplied for both arguments, and the category set is limited to
        // SYNERGY, so no other command categories reach the id set.
        for (FieldCommandCatalog.Providers entry : FieldCommandCatalog.aggregate(
                fieldedPokemon,
                fieldedPokemon,
                Set.of(FieldCommandCategory.SYNERGY)
        )) {
            availableIds.add(entry.descriptor().id());
        }
        return Set.copyOf(availableIds);
    }
}
