/*
 * Builds the client-side radial wheels through which the player sends field commands to party
 * Pokémon and shows their cooldowns and costs. Each wheel is an Orientation-to-InteractWheelOption
 * multimap that is handed to openWheel with a title, and each option's click handler either opens
 * a deeper wheel or sends a command. The paged Field Command menu keeps shared static state: a
 * page stack in FIELD_COMMAND_NAVIGATION, the current page index and the selected Pokémon, all of
 * which must be updated before a page is re-rendered. Cooldowns are stored as wall-clock deadlines
 * in milliseconds, either as one value per action or in maps keyed by the Pokémon's own UUID.
 * Descriptor route strings decide whether a command runs locally, goes out as a context command or
 * becomes a raw server command.
 */
package com.fendavan.cobblemonfieldsurvival.client;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.fendavan.cobblemonfieldsurvival.ConstructionConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClientWheelIntegration {
    /**
     * Every icon is resolved once, when the class is initialised, through the icon helper.
     */
    private static final ResourceLocation SURVIVAL_ICON = icon("survival_tasks.png");
    private static final ResourceLocation TEMPERATURE_ICON = icon("temperature.png");
    private static final ResourceLocation MANAGEMENT_ICON = icon("management.png");
    private static final ResourceLocation FILL_CONTAINER_ICON = icon("fill_container.png");
    private static final ResourceLocation COMBAT_MOVEMENT_ICON = icon("combat_movement.png");
    private static final ResourceLocation SUPPORT_ICON = icon("support.png");
    private static final ResourceLocation FIELD_TASKS_ICON = icon("resources.png");
    private static final ResourceLocation MOBILITY_ICON = icon("mobility.png");
    private static final ResourceLocation REST_ICON = icon("rest_by_heat.png");
    private static final ResourceLocation WAKE_ICON = icon("wake_up.png");
    private static final ResourceLocation STOP_ICON = icon("stop_task.png");
    private static final ResourceLocation BACK_ICON = icon("back.png");
    private static final ResourceLocation NEXT_ICON = icon("next.png");
    private static final ResourceLocation SYNERGY_ICON = icon("synergy_actions.png");
    private static final ResourceLocation ACTION_COOK_ICON = icon("action_cook.png");
    private static final ResourceLocation ACTION_CLEANSE_ICON = icon("action_cleanse_food.png");
    private static final ResourceLocation ACTION_EAT_ICON = icon("action_eat.png");
    private static final ResourceLocation ACTION_FREEZE_ICON = icon("freeze.png");
    /**
     * These maps hold deadline timestamps in milliseconds and are keyed by pokemon.getUuid(), not
     * by the entity UUID, so a cooldown stays with the Pokémon after it is recalled and sent out
     * again.
     */
    private static final Map<UUID, Long> buffCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> debuffCooldownUntilMillis = new HashMap<>();
    /**
     * Each of these single deadlines covers the whole party, so one Pokémon using the action makes
     * the cooldown apply to all of them.
     */
    private static long shiftCooldownUntilMillis;
    private static long waterSprayCooldownUntilMillis;
    private static long updraftCooldownUntilMillis;
    private static long mendWoundsCooldownUntilMillis;
    private static long staminaRecoveryCooldownUntilMillis;
    private static long pokemonHealCooldownUntilMillis;
    /**
     * Like the buff maps, these are keyed by the Pokémon's own UUID, which gives each party member
     * its own water-breathing and teleport cooldown.
     */
    private static final Map<UUID, Long> waterBreathingCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> teleportCooldownUntilMillis = new HashMap<>();
    /**
     * The construction config is loaded only once, in the static initialiser, and webWallPreview
     * reads the cobweb size, cost and lifetime from it.
     */
    private static final ConstructionConfig FIELD_COMMAND_CONSTRUCTION = ConstructionConfig.load();
    private static final FieldCommandNavigation FIELD_COMMAND_NAVIGATION = new FieldCommandNavigation();
    /**
     * This is the Pokémon picked in the Field Command menu. backFieldCommandPage sets it to null
     * whenever navigation returns to the PARTY page.
     */
    private static Pokemon fieldCommandPokemon;
    private static int fieldCommandPageIndex;
    /**
     * openSurvivalWheel sets this to false, which marks the plain survival wheels as separate from
     * a Field Command session.
     */
    private static boolean fieldCommandSession;

    /**
     * Resolves the action's cooldown channel from the descriptor id and returns the remaining
     * seconds. Global channels read the static deadlines, per-Pokémon channels look up
     * pokemon.getUuid(), so pokemon must not be null for them, and CLEANSE uses the entity
     * context. The switch expression has no default, so every new channel needs its own case here.
     */
    private static long fieldCommandCooldownSeconds(FieldCommandCatalog.Descriptor descriptor, Pokemon pokemon, UUID entityContext) {
        return switch (FieldCommandCooldownChannel.forAction(descriptor.id())) {
            case NONE -> 0L;
            case SHIFT -> remainingCooldownSeconds(shiftCooldownUntilMillis);
            case WATER_SPRAY -> remainingCooldownSeconds(waterSprayCooldownUntilMillis);
            case UPDRAFT -> remainingCooldownSeconds(updraftCooldownUntilMillis);
            case MEND_WOUNDS -> remainingCooldownSeconds(mendWoundsCooldownUntilMillis);
            case STAMINA_RECOVERY -> remainingCooldownSeconds(staminaRecoveryCooldownUntilMillis);
            case POKEMON_HEAL -> remainingCooldownSeconds(pokemonHealCooldownUntilMillis);
            case BUFF -> simplePokemonCooldownSeconds(buffCooldownUntilMillis, pokemon.getUuid());
            case DEBUFF -> simplePokemonCooldownSeconds(debuffCooldownUntilMillis, pokemon.getUuid());
            case CLEANSE -> cleanseCooldownSeconds(entityContext);
            case REPAIR -> repairCooldownSeconds(pokemon.getUuid());
            case WATER_BREATHING -> simplePokemonCooldownSeconds(waterBreathingCooldownUntilMillis, pokemon.getUuid());
            case TELEPORT -> simplePokemonCooldownSeconds(teleportCooldownUntilMillis, pokemon.getUuid());
            case WEB_WALL -> cobwebWallCooldownSeconds(pokemon);
            case BUILD_CAMPFIRE -> buildCampfireCooldownSeconds();
            case IMPROVISED_BED -> improvisedBedCooldownSeconds();
            case EARTH_REFUGE -> earthRefugeCooldownSeconds();
            case STORMCALL -> stormcallCooldownSeconds();
            case HEAT_WAVE -> heatWaveCooldownSeconds();
            case BERRY_BLOOM -> berryBloomCooldownSeconds();
        };
    }

    private static void dispatchFieldCommand(FieldCommandCatalog.Descriptor descriptor, Pokemon pokemon) {
        // Commands need the entity UUID of a Pokémon that is out in the client's current level. If
        // there is none, the click does nothing.
        UUID context = entityUuid(pokemon);
        if (context == null) return;
        String route = descriptor.route();
        // Each prefix is removed before the rest is used. Standalone routes run locally, context
        // routes go through sendContextCommand, and both native-context and native-auto append a
        // space and the entity UUID, so "native-auto:X" is sent as "X <uuid>". Plain native routes
        // are sent unchanged, and a route that matches no branch is ignored.
        if (route.startsWith("standalone:")) executeStandaloneAction(route.substring("standalone:".length()), context);
        else if (route.startsWith("context:")) sendContextCommand(route.substring("context:".length()), context);
        else if (route.startsWith("native-context:")) sendServerCommand(route.substring("native-context:".length()) + " " + context);
        else if (route.startsWith("native-auto:")) sendServerCommand(route.substring("native-auto:".length()) + " " + context);
        else if (route.startsWith("native:")) sendServerCommand(route.substring("native:".length()));
        else if ("stop".equals(route)) stopAllContext(context);
        else if ("screen:tunnel".equals(route)) openTunnelSizeWheel(context);
        else if ("screen:tunnel_staircase".equals(route)) openTunnelSizeWheel(context, "STRAIGHT_STAIRCASE");
        else if ("screen:ore".equals(route)) beginOreMining(context);
        else if ("screen:scout".equals(route)) openScoutBiomesOne(context);
    }

    private static void addBack(Multimap<Orientation, InteractWheelOption> options) {
        // The Back option is always enabled, sits in the BACK_OR_CLOSE layout slot and pops the
        // navigation stack.
        options.put(orientation(FieldCommandLayout.BACK_OR_CLOSE), option(BACK_ICON, true, "Back\n§7Return to the previous Field Command page.", ClientWheelIntegration::neutralWhite, ClientWheelIntegration::backFieldCommandPage));
    }

    private static void addNext(Multimap<Orientation, InteractWheelOption> options, int entries) {
        // Whether there is a next page is decided once, when the option is built, and the click
        // handler captures that value together with entries.
        boolean next = FieldCommandPagination.hasNext(entries, fieldCommandPageIndex);
        options.put(orientation(FieldCommandLayout.GENERAL_OR_NEXT), option(NEXT_ICON, next, next ? "Next Page\n§7Show more commands." : "Next Page\n§7No additional commands.", next ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray, () -> {
            // When the option is disabled it is drawn gray and a click does nothing. Otherwise the
            // page index advances through FieldCommandPagination and the same page is drawn again.
            if (next) {
                fieldCommandPageIndex = FieldCommandPagination.next(entries, fieldCommandPageIndex);
                renderFieldCommandPage();
            }
        }));
    }

    private static void pushFieldCommandPage(FieldCommandPage page) {
        FIELD_COMMAND_NAVIGATION.push(page);
        // The index is reset to 0 before rendering so that a newly pushed page always starts on
        // its first page and does not keep the previous page's index.
        fieldCommandPageIndex = 0;
        renderFieldCommandPage();
    }

    private static void backFieldCommandPage() {
        FIELD_COMMAND_NAVIGATION.back();
        fieldCommandPageIndex = 0;
        // Going back to the party list clears the selected Pokémon, so later pages cannot act on a
        // choice that is no longer current.
        if (FIELD_COMMAND_NAVIGATION.current() == FieldCommandPage.PARTY) fieldCommandPokemon = null;
        renderFieldCommandPage();
    }

    private static String pageTitle(String title, int entries) {
        int pages = FieldCommandPagination.pages(entries);
        // The index is zero-based and the title is one-based. With three pages and index 1 the
        // title reads "Title — 2/3", and when there is only one page the plain title is returned.
        return pages <= 1 ? title : title + " — " + (fieldCommandPageIndex + 1) + "/" + pages;
    }

    private static List<Pokemon> commandPartySlots() {
        // The result always has exactly six entries, with empty slots filled by null, so callers
        // can line the list up with the party slots.
        List<Pokemon> result = new ArrayList<>(6);
        try {
            for (Pokemon pokemon : CobblemonClient.INSTANCE.getStorage().getParty().getSlots()) result.add(pokemon);
        } catch (Throwable ignored) {}
        while (result.size() < 6) result.add(null);
        // subList caps the result at six if the storage reports more slots. The returned list is a
        // view of the backing ArrayList.
        return result.subList(0, 6);
    }

    /**
     * Either kind of identifier matches: the Pokémon's own UUID or the UUID of its spawned entity.
     * A null request returns null without scanning the party.
     */
    private static Pokemon findCommandPokemon(UUID requested) {
        if (requested == null) return null;
        for (Pokemon pokemon : commandPartySlots()) {
            if (pokemon == null) continue;
            if (requested.equals(pokemon.getUuid())) return pokemon;
            var entity = pokemon.getEntity();
            if (entity != null && requested.equals(entity.getUUID())) return pokemon;
        }
        return null;
    }

    private static List<Pokemon> fieldedCommandPokemon() {
        List<Pokemon> result = new ArrayList<>();
        var minecraft = Minecraft.getInstance();
        for (Pokemon pokemon : commandPartySlots()) {
            // Only Pokémon that are not fainted and whose entity is in the same level the client
            // is showing are counted as fielded.
            if (pokemon == null || pokemon.isFainted()) continue;
            var entity = pokemon.getEntity();
            if (entity != null && entity.level() == minecraft.level) result.add(pokemon);
        }
        return result;
    }

    private static List<Pokemon> actionCapableFieldedCommandPokemon() {
        // Fielded Pokémon that PokemonStaminaAccess reports as exhausted are left out, so the list
        // only contains Pokémon that can still act.
        return fieldedCommandPokemon().stream().filter(pokemon -> !PokemonStaminaAccess.exhausted(pokemon)).toList();
    }

    private static UUID fieldCommandContextUuid() {
        return entityUuid(fieldCommandPokemon);
    }

    private static UUID entityUuid(Pokemon pokemon) {
        if (pokemon == null) return null;
        var minecraft = Minecraft.getInstance();
        var entity = pokemon.getEntity();
        // An entity that exists in another level is treated as absent, so every command built on
        // this UUID targets only Pokémon in the player's current level.
        if (entity != null && entity.level() == minecraft.level) return entity.getUUID();
        return null;
    }

    private static String pokemonCommandTooltip(Pokemon pokemon) {
        // If no level is loaded yet, game time 0 is used so that the profession lookup still
        // receives a value.
        long gameTime = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        String profession = ProfessionEngine.primaryProfession(pokemon, gameTime).displayName();
        // Stamina values are rounded to whole numbers for display, so 12.6 out of 40.0 shows as
        // "13 / 40".
        long stamina = Math.round(PokemonStaminaAccess.current(pokemon));
        long maximum = Math.round(PokemonStaminaAccess.maximum(pokemon));
        return previewPokemonName(pokemon) + "\n§7" + profession + "\n§eStamina: " + stamina + " / " + maximum;
    }

    private static String webWallPreview(Pokemon pokemon) {
        long gameTime = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        // Logging skill progress is clamped to the range 0 to 1 before the cooldown config
        // receives it. A value of 1.4, for example, is passed as 1.0.
        double progress = Math.max(0.0D, Math.min(1.0D, FieldSkillScaling.individual(pokemon, FieldRole.LOGGING, gameTime)));
        int cooldown = ActiveCooldownConfig.get().cobwebWall.seconds(progress);
        // The stamina cost comes from the configured cobweb cost, the Pokémon's maximum stamina
        // and a factor of one third, all passed to ActionCostRules.withPoolFloor.
        double cost = ActionCostRules.withPoolFloor(true, FIELD_COMMAND_CONSTRUCTION.cobwebStaminaCost(), PokemonStaminaAccess.maximum(pokemon), 1.0D / 3.0D);
        // The duration converts ticks to seconds at 20 ticks per second using integer division, so
        // a lifetime of 310 ticks is shown as 15s.
        return "\n§fSize: " + FIELD_COMMAND_CONSTRUCTION.cobwebWidth() + " × " + FIELD_COMMAND_CONSTRUCTION.cobwebHeight() +
                "\n§eStamina: " + formatDecimal(cost) + "\n§bDuration: " + FIELD_COMMAND_CONSTRUCTION.cobwebLifetimeTicks() / 20 +
                "s\n§dCooldown: " + formatCooldown(cooldown);
    }

    /**
     * Maps each layout slot one to one onto the wheel orientation with the same name. The switch
     * has no default, so a new slot will not compile until it is mapped.
     */
    private static Orientation orientation(FieldCommandLayout.Slot slot) {
        return switch (slot) {
            case NORTH -> Orientation.NORTH;
            case NORTHEAST -> Orientation.NORTHEAST;
            case EAST -> Orientation.EAST;
            case SOUTHEAST -> Orientation.SOUTHEAST;
            case SOUTH -> Orientation.SOUTH;
            case SOUTHWEST -> Orientation.SOUTHWEST;
            case WEST -> Orientation.WEST;
            case NORTHWEST -> Orientation.NORTHWEST;
        };
    }

    private static void openSurvivalWheel(UUID contextPokemon) {
        // The Field Command session flag and the portrait cache are reset before the root wheel is
        // built, so no state from a previous Field Command page carries into these wheels.
        fieldCommandSession = false;
        RadialPokemonPortraits.clear();
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();

        // The exploration entry is enabled only when the context has a Flying, Psychic or Ghost
        // type Pokémon. Work tasks depend on whether any work action is available, and most other
        // categories only need some Pokémon.
        boolean mobilityAvailable = hasTypeForContext(contextPokemon, "flying") || hasTypeForContext(contextPokemon, "psychic") || hasTypeForContext(contextPokemon, "ghost");
        boolean resourceAvailable = hasAnyWorkActionForContext(contextPokemon);
        boolean anyPokemon = hasPokemonForContext(contextPokemon);

        options.put(Orientation.NORTH, option(SURVIVAL_ICON, anyPokemon, "cobblemonfieldsurvival.ui.survival_category", ClientWheelIntegration::neutralWhite, () -> openSurvivalActionsWheel(contextPokemon)));
        options.put(Orientation.NORTHEAST, option(MOBILITY_ICON, mobilityAvailable, "cobblemonfieldsurvival.ui.exploration_tasks", ClientWheelIntegration::neutralWhite, () -> openMobilityWheel(contextPokemon)));
        options.put(Orientation.EAST, option(FIELD_TASKS_ICON, resourceAvailable, "cobblemonfieldsurvival.ui.work_tasks", ClientWheelIntegration::neutralWhite, () -> openResourcesWheel(contextPokemon)));
        options.put(Orientation.SOUTHEAST, option(SUPPORT_ICON, anyPokemon, "cobblemonfieldsurvival.ui.support_tasks", ClientWheelIntegration::neutralWhite, () -> openHealingRestingWheel(contextPokemon)));
        options.put(Orientation.SOUTH, option(SYNERGY_ICON, anyPokemon, "cobblemonfieldsurvival.ui.construction_tasks", ClientWheelIntegration::neutralWhite, () -> openConstructionWheel(contextPokemon)));
        options.put(Orientation.SOUTHWEST, option(COMBAT_MOVEMENT_ICON, anyPokemon, "cobblemonfieldsurvival.ui.combat_movement_tasks", ClientWheelIntegration::neutralWhite, () -> openCombatMovementWheel(contextPokemon)));
        options.put(Orientation.WEST, option(MANAGEMENT_ICON, anyPokemon, "cobblemonfieldsurvival.ui.management_tasks", ClientWheelIntegration::neutralWhite, () -> openManagementWheel(contextPokemon)));
        // Stop All is always enabled, so tasks can be cancelled even when no Pokémon qualifies for
        // any other entry.
        options.put(Orientation.NORTHWEST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_all_tasks", ClientWheelIntegration::dangerRed, () -> stopAllContext(contextPokemon)));
        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.survival_title"));
    }

    private static void openSurvivalActionsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();

        options.put(Orientation.NORTH, option(TEMPERATURE_ICON, hasPokemonForContext(contextPokemon), "cobblemonfieldsurvival.ui.temperature_tasks", ClientWheelIntegration::neutralWhite, () -> openTemperatureWheel(contextPokemon)));
        // Each action option is enabled separately through isStandaloneActionAvailableForContext,
        // using the same action name that its click passes to executeStandaloneAction.
        options.put(Orientation.EAST, option(ACTION_COOK_ICON, isStandaloneActionAvailableForContext("COOK", contextPokemon), "cobblemonfieldsurvival.ui.cook", ClientWheelIntegration::fireRed, () -> executeStandaloneAction("COOK", contextPokemon)));
        // The label changes with FoodSpoilIntegration.available(): the cleanse_food key is used
        // when it returns true and the cleanse_status key otherwise, while the action sent stays
        // "CLEANSE".
        options.put(Orientation.SOUTH, option(ACTION_CLEANSE_ICON, isStandaloneActionAvailableForContext("CLEANSE", contextPokemon), FoodSpoilIntegration.available() ? "cobblemonfieldsurvival.ui.cleanse_food" : "cobblemonfieldsurvival.ui.cleanse_status", ClientWheelIntegration::fairyPink, () -> executeStandaloneAction("CLEANSE", contextPokemon)));
        options.put(Orientation.WEST, option(FILL_CONTAINER_ICON, isStandaloneActionAvailableForContext("FILL WATER", contextPokemon), "cobblemonfieldsurvival.ui.fill_water", ClientWheelIntegration::waterBlue, () -> executeStandaloneAction("FILL WATER", contextPokemon)));
        options.put(Orientation.NORTHEAST, option(ACTION_FREEZE_ICON, isStandaloneActionAvailableForContext("FREEZE", contextPokemon), "cobblemonfieldsurvival.ui.freeze_food", ClientWheelIntegration::waterBlue, () -> executeStandaloneAction("FREEZE", contextPokemon)));
        options.put(Orientation.NORTHWEST, backOption(contextPokemon));

        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.survival_category"));
    }

    private static void openManagementWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean any = hasPokemonForContext(contextPokemon);

        // Sleep and Wake go out as the context commands "cbs rest" and "cbs wake" and are enabled
        // whenever the context has any Pokémon.
        options.put(Orientation.NORTH, option(REST_ICON, any, "cobblemonfieldsurvival.ui.sleep", ClientWheelIntegration::sleepLavender, () -> sendContextCommand("cbs rest", contextPokemon)));
        options.put(Orientation.EAST, option(WAKE_ICON, any, "cobblemonfieldsurvival.ui.wake_up", ClientWheelIntegration::sleepLavender, () -> sendContextCommand("cbs wake", contextPokemon)));
        options.put(Orientation.SOUTH, option(ACTION_EAT_ICON, isStandaloneActionAvailableForContext("EAT", contextPokemon), "cobblemonfieldsurvival.ui.eat", ClientWheelIntegration::neutralWhite, () -> executeStandaloneAction("EAT", contextPokemon)));
        // Stop All appears here as well, in the WEST slot, and like the root wheel it is always
        // enabled. The back option stays in NORTHWEST as it does on the other sub-wheels.
        options.put(Orientation.WEST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_all_tasks", ClientWheelIntegration::dangerRed, () -> stopAllContext(contextPokemon)));
        options.put(Orientation.NORTHWEST, backOption(contextPokemon));

        openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.management_title"));
    }
}
