/*
 * Builds the client-side radial menus for commanding a Pokémon: each method fills an
 * orientation-to-option multimap, then hands it to openWheel with a title. Each option carries an
 * icon, an availability flag, a label, a colour method reference and a click action. The action
 * either sends a server command, runs a named standalone action, or builds and opens another
 * wheel. Submenus nest as Combat/Movement, Camp, Temperature, Mobility to Scout pages, and
 * Resources to Farming. Every wheel threads one context Pokémon UUID through all its nested
 * wheels, and that UUID may be null.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static members, so every wheel shares the icon constants and the single session flag
 * below.
 */
public final class ClientWheelIntegration{
/**
 * The icon helper builds each location once, when the class loads; every wheel reuses these
 * constants instead of creating locations per open.
 */
private static final ResourceLocation WARM_ICON = icon("keep_warm.png");
private static final ResourceLocation DRY_ICON = icon("dry_me.png");
private static final ResourceLocation WATER_SPRAY_ICON = icon("water_spray.png");
private static final ResourceLocation SHADE_ICON = icon("shade_me.png");
private static final ResourceLocation ICY_WIND_ICON = icon("icy_wind.png");
private static final ResourceLocation FORAGE_ICON = icon("forage.png");
private static final ResourceLocation MINING_ICON = icon("mine.png");
private static final ResourceLocation CATCH_ICON = icon("catch_me.png");
private static final ResourceLocation UPDRAFT_ICON = icon("updraft.png");
private static final ResourceLocation REST_ICON = icon("rest_by_heat.png");
private static final ResourceLocation WAKE_ICON = icon("wake_up.png");
private static final ResourceLocation STOP_ICON = icon("stop_task.png");
private static final ResourceLocation BACK_ICON = icon("back.png");
private static final ResourceLocation NEXT_ICON = icon("next.png");
private static final ResourceLocation COMBAT_ACTIONS_ICON = icon("combat_icon.png");
private static final ResourceLocation MOVEMENT_COMMANDS_ICON = icon("move.png");
private static final ResourceLocation TREE_CHOP_ICON = icon("tree_chop.png");
private static final ResourceLocation ACTION_GROW_ICON = icon("action_grow.png");
private static final ResourceLocation ACTION_HARVEST_ICON = icon("action_harvest.png");
private static final ResourceLocation ACTION_SCOUT_ICON = icon("action_scout.png");
private static final ResourceLocation BIOME_BADLANDS_ICON = icon("biome_badlands.png");
private static final ResourceLocation BIOME_DESERT_ICON = icon("biome_desert.png");
private static final ResourceLocation BIOME_FOREST_ICON = icon("biome_forest.png");
private static final ResourceLocation BIOME_JUNGLE_ICON = icon("biome_jungle.png");
private static final ResourceLocation BIOME_SAVANNA_ICON = icon("biome_savanna.png");
private static final ResourceLocation BIOME_SWAMP_ICON = icon("biome_swamp.png");
private static final ResourceLocation BIOME_TAIGA_ICON = icon("biome_taiga.png");
private static final ResourceLocation BIOME_PLAINS_ICON = icon("biome_plains.png");
private static final ResourceLocation SCOUT_WOODLAND_ICON = icon("scout_woodland.png");
private static final ResourceLocation SCOUT_END_ICON = icon("scout_end_highlands.png");
private static final ResourceLocation SCOUT_BASTION_ICON = icon("scout_bastion.png");
private static final ResourceLocation SCOUT_FORTRESS_ICON = icon("scout_fortress.png");
private static final ResourceLocation SCOUT_MONUMENT_ICON = icon("scout_ocean_monument.png");
private static final ResourceLocation SCOUT_STRONGHOLD_ICON = icon("scout_stronghold.png");
private static final ResourceLocation ACTION_SHIFT_ICON = icon("action_shift.png");
private static final ResourceLocation ACTION_TELEPORT_ICON = icon("action_teleport.png");
/**
 * Shared across every wheel; in the code shown it is only read by the Back button on the first
 * scout page, to pick where that button returns.
 */
private static boolean fieldCommandSession = false;
/**
 * Top-level split into combat tasks and movement commands; both branches pass the same context
 * Pokémon down.
 */
private static void openCombatMovementWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
// Computed once per open, so both entries share one check; a change in the party only shows after
// the wheel is rebuilt.
final boolean any = hasPokemonForContext(contextPokemon);
options.put(Orientation.NORTH, option(COMBAT_ACTIONS_ICON, any, "cobblemonfieldsurvival.ui.combat_tasks", ClientWheelIntegration::neutralWhite, () -> openBasicActionsWheel(contextPokemon)));
options.put(Orientation.SOUTH, option(MOVEMENT_COMMANDS_ICON, any, "cobblemonfieldsurvival.ui.movement_commands", ClientWheelIntegration::neutralWhite, () -> openMovementCommandsWheel(contextPokemon)));
// Back uses the shared backOption helper, so its destination is decided there rather than in this
// wheel.
options.put(Orientation.NORTHWEST, backOption(contextPokemon));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.combat_movement_title"));
}
/**
 * Camp wheel: rest and wake are offered whenever any Pokémon fits the context, while the comfort
 * actions are gated on a type check.
 */
private static void openCampWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
final boolean any = hasPokemonForContext(contextPokemon);
// Each lambda captures contextPokemon, so the command is sent for the Pokémon chosen when the
// wheel was built, even if the context changes before the click.
options.put(Orientation.NORTH, option(REST_ICON, any, "cobblemonfieldsurvival.ui.sleep", ClientWheelIntegration::sleepLavender, () -> sendContextCommand("cbs rest", contextPokemon)));
options.put(Orientation.NORTHEAST, option(WAKE_ICON, any, "cobblemonfieldsurvival.ui.wake_up", ClientWheelIntegration::sleepLavender, () -> sendContextCommand("cbs wake", contextPokemon)));
// Keep Warm and Dry Me share the same "fire" check, so both are available together or neither is.
options.put(Orientation.EAST, option(WARM_ICON, hasTypeForContext(contextPokemon, "fire"), "cobblemonfieldsurvival.ui.keep_warm", ClientWheelIntegration::fireRed, () -> sendContextCommand("cbs warm", contextPokemon)));
options.put(Orientation.SOUTHEAST, option(DRY_ICON, hasTypeForContext(contextPokemon, "fire"), "cobblemonfieldsurvival.ui.dry_me", ClientWheelIntegration::fireRed, () -> sendContextCommand("cbs dry", contextPokemon)));
options.put(Orientation.SOUTH, option(SHADE_ICON, hasTypeForContext(contextPokemon, "grass"), "cobblemonfieldsurvival.ui.shade_me", ClientWheelIntegration::grassGreen, () -> sendContextCommand("cbs shade", contextPokemon)));
options.put(Orientation.SOUTHWEST, option(WATER_SPRAY_ICON, hasTypeForContext(contextPokemon, "water"), "cobblemonfieldsurvival.ui.spray_me", ClientWheelIntegration::waterBlue, () -> sendContextCommand("cbs spray", contextPokemon)));
// Icy Wind reuses the waterBlue colour but is gated on the "ice" type, not "water".
options.put(Orientation.WEST, option(ICY_WIND_ICON, hasTypeForContext(contextPokemon, "ice"), "cobblemonfieldsurvival.ui.icy_wind", ClientWheelIntegration::waterBlue, () -> sendContextCommand("cbs icywind", contextPokemon)));
options.put(Orientation.NORTHWEST, backOption(contextPokemon));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.camp_title"));
}
/**
 * Repeats the camp comfort actions without rest and wake, and adds a stop button; the four type
 * flags are read once up front and reused across the entries.
 */
private static void openTemperatureWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
final boolean fire = hasTypeForContext(contextPokemon, "fire");
final boolean water = hasTypeForContext(contextPokemon, "water");
final boolean grass = hasTypeForContext(contextPokemon, "grass");
final boolean ice = hasTypeForContext(contextPokemon, "ice");
options.put(Orientation.NORTH, option(WATER_SPRAY_ICON, water, "cobblemonfieldsurvival.ui.spray_me", ClientWheelIntegration::waterBlue, () -> sendContextCommand("cbs spray", contextPokemon)));
options.put(Orientation.EAST, option(SHADE_ICON, grass, "cobblemonfieldsurvival.ui.shade_me", ClientWheelIntegration::grassGreen, () -> sendContextCommand("cbs shade", contextPokemon)));
options.put(Orientation.SOUTH, option(WARM_ICON, fire, "cobblemonfieldsurvival.ui.keep_warm", ClientWheelIntegration::fireRed, () -> sendContextCommand("cbs warm", contextPokemon)));
options.put(Orientation.WEST, option(DRY_ICON, fire, "cobblemonfieldsurvival.ui.dry_me", ClientWheelIntegration::fireRed, () -> sendContextCommand("cbs dry", contextPokemon)));
// NORTHWEST holds Icy Wind here, so Back moves to SOUTHWEST, unlike most other wheels.
options.put(Orientation.NORTHWEST, option(ICY_WIND_ICON, ice, "cobblemonfieldsurvival.ui.icy_wind", ClientWheelIntegration::waterBlue, () -> sendContextCommand("cbs icywind", contextPokemon)));
// Stop is always offered (flag true), so a running temperature task can be cancelled even when no
// type check passes.
options.put(Orientation.SOUTHEAST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_temperature", ClientWheelIntegration::dangerRed, () -> sendContextCommand("cbs stop", contextPokemon)));
// Back goes straight to openSurvivalActionsWheel rather than through backOption.
options.put(Orientation.SOUTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite, () -> openSurvivalActionsWheel(contextPokemon)));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.temperature_title"));
}
/**
 * Mobility wheel: catch and updraft are gated on the "flying" type, while shift, teleport and
 * scout each ask whether that named standalone action is available.
 */
private static void openMobilityWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
final boolean flying = hasTypeForContext(contextPokemon, "flying");
options.put(Orientation.NORTH, option(CATCH_ICON, flying, "cobblemonfieldsurvival.ui.catch_me", ClientWheelIntegration::flyingBlue, () -> sendContextCommand("cbs catch", contextPokemon)));
options.put(Orientation.EAST, option(UPDRAFT_ICON, flying, "cobblemonfieldsurvival.ui.updraft", ClientWheelIntegration::flyingBlue, () -> sendContextCommand("cbs updraft", contextPokemon)));
// The same action name string is used for the availability check and for the execution, so the two
// stay tied together; changing one without the other would show the entry under one rule and run
// another.
options.put(Orientation.NORTHEAST, option(ACTION_SHIFT_ICON, isStandaloneActionAvailableForContext("SHIFT", contextPokemon), "cobblemonfieldsurvival.ui.shift", ClientWheelIntegration::psychicPurple, () -> executeStandaloneAction("SHIFT", contextPokemon)));
options.put(Orientation.SOUTH, option(ACTION_TELEPORT_ICON, isStandaloneActionAvailableForContext("TELEPORT", contextPokemon), "cobblemonfieldsurvival.ui.teleport_to_ping", ClientWheelIntegration::psychicPurple, () -> executeStandaloneAction("TELEPORT", contextPokemon)));
// Scout does not run at once: it opens the first biome page, where the actual target is chosen.
options.put(Orientation.WEST, option(ACTION_SCOUT_ICON, isStandaloneActionAvailableForContext("SCOUT", contextPokemon), "cobblemonfieldsurvival.ui.scout", ClientWheelIntegration::flyingBlue, () -> openScoutBiomesOne(contextPokemon)));
// Always offered, so mobility tasks can be stopped whatever the Pokémon's type.
options.put(Orientation.SOUTHEAST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_mobility", ClientWheelIntegration::dangerRed, () -> sendContextCommand("cbs mobilitystop", contextPokemon)));
// Placed at SOUTHWEST because NORTHWEST is unused here; the destination still comes from
// backOption.
options.put(Orientation.SOUTHWEST, backOption(contextPokemon));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.mobility_title"));
}
/**
 * First of three linked scout pages: six biomes, then Next to page two; page two leads on to
 * structures, and each page's Back returns one step.
 */
private static void openScoutBiomesOne(final UUID pokemon){
final Multimap<Orientation, InteractWheelOption> o = ArrayListMultimap.create();
// The label is passed as plain text rather than a translation key; the last string is the target
// token appended to the scout command.
scout(o, Orientation.NORTH, BIOME_BADLANDS_ICON, "Badlands", "biome_badlands", pokemon);
scout(o, Orientation.NORTHEAST, BIOME_DESERT_ICON, "Desert", "biome_desert", pokemon);
scout(o, Orientation.EAST, BIOME_FOREST_ICON, "Forest", "biome_forest", pokemon);
scout(o, Orientation.SOUTHEAST, BIOME_JUNGLE_ICON, "Jungle", "biome_jungle", pokemon);
scout(o, Orientation.SOUTH, BIOME_SAVANNA_ICON, "Savanna", "biome_savanna", pokemon);
scout(o, Orientation.SOUTHWEST, BIOME_SWAMP_ICON, "Swamp", "biome_swamp", pokemon);
// WEST is kept free of targets so Next always sits in the same place.
o.put(Orientation.WEST, option(NEXT_ICON, true, "cobblemonfieldsurvival.ui.next", ClientWheelIntegration::neutralWhite, () -> openScoutBiomesTwo(pokemon)));
o.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite, () -> {
    // In a field command session, Back returns to the field command page instead of the mobility
    // wheel this page was reached from.
    if (fieldCommandSession) {
        renderFieldCommandPage();
        return;
    }
    openMobilityWheel(pokemon);
}));
// Title is a literal component, so it is not looked up as a translation key the way the other
// wheel titles are.
openWheel(o, Component.literal("Scout: Biomes"));
}
/**
 * Only two biomes here; WEST moves on to the structure page and NORTHWEST returns to page one.
 */
private static void openScoutBiomesTwo(final UUID pokemon){
final Multimap<Orientation, InteractWheelOption> o = ArrayListMultimap.create();
scout(o, Orientation.NORTH, BIOME_TAIGA_ICON, "Taiga", "biome_taiga", pokemon);
scout(o, Orientation.EAST, BIOME_PLAINS_ICON, "Plains", "biome_plains", pokemon);
// Always enabled even when scouting is not ready, because it only opens the structure page, whose
// entries do their own readiness check.
o.put(Orientation.WEST, option(ACTION_SCOUT_ICON, true, "Important Structures", ClientWheelIntegration::flyingBlue, () -> openScoutStructures(pokemon)));
o.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite, () -> openScoutBiomesOne(pokemon)));
openWheel(o, Component.literal("Scout: Biomes"));
}
/**
 * Structure targets; the level and dimension in each label are display text only, and nothing in
 * this method checks them.
 */
private static void openScoutStructures(final UUID pokemon){
final Multimap<Orientation, InteractWheelOption> o = ArrayListMultimap.create();
// Each target token, such as "ocean_monument" or "woodland", is sent to the server exactly as
// written.
scout(o, Orientation.NORTH, SCOUT_MONUMENT_ICON, "Ocean Monument (Lv. 30)", "ocean_monument", pokemon);
scout(o, Orientation.NORTHEAST, SCOUT_WOODLAND_ICON, "Woodland Mansion (Lv. 40)", "woodland", pokemon);
scout(o, Orientation.EAST, SCOUT_BASTION_ICON, "Bastion (Lv. 50, Nether)", "bastion", pokemon);
scout(o, Orientation.SOUTHEAST, SCOUT_FORTRESS_ICON, "Fortress (Lv. 50, Nether)", "fortress", pokemon);
scout(o, Orientation.SOUTH, SCOUT_STRONGHOLD_ICON, "Stronghold (Lv. 60)", "stronghold", pokemon);
scout(o, Orientation.SOUTHWEST, SCOUT_END_ICON, "End Highlands (Lv. 70, End)", "biome_end_highlands", pokemon);
// Back returns to the second biome page, closing the chain Mobility → Biomes 1 → Biomes 2 →
// Structures.
o.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite, () -> openScoutBiomesTwo(pokemon)));
openWheel(o, Component.literal("Scout: Structures"));
}
/**
 * Adds one scout target at the given orientation; every target on a page shares the same SCOUT
 * readiness rule.
 */
private static void scout(final Multimap<Orientation, InteractWheelOption> o, final Orientation at, final ResourceLocation icon, final String label, final String target, final UUID pokemon){
// Evaluated on every call, so a page with six targets runs the check six times when it is built.
final boolean ready = isStandaloneActionAvailableForContext("SCOUT", pokemon);
// Without a context Pokémon the command is sent with "all".
o.put(at, option(icon, ready, label, ClientWheelIntegration::flyingBlue, () -> sendServerCommand("cbsnative scouttarget " + (pokemon == null ? "all" : pokemon) + " " + target)));
}
/**
 * Resources wheel: forage and the water branch are gated on field capabilities, farming on any
 * farming action, tunnelling on a tunnel-capable Pokémon, and telekinesis on the "psychic" type.
 */
private static void openResourcesWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
options.put(Orientation.NORTH, option(FORAGE_ICON, hasCapabilityForContext(contextPokemon, FieldCapability.FORAGE), "cobblemonfieldsurvival.ui.forage", ClientWheelIntegration::grassGreen, () -> sendContextCommand("cbs forage", contextPokemon)));
// Opens the water resources wheel instead of sending a command, and is gated on the FISH
// capability.
options.put(Orientation.NORTHEAST, option(WATER_SPRAY_ICON, hasCapabilityForContext(contextPokemon, FieldCapability.FISH), "cobblemonfieldsurvival.ui.water_resources", ClientWheelIntegration::waterBlue, () -> openWaterResourcesWheel(contextPokemon)));
// The farming submenu is offered if any one farming action is available; its entries then check
// GROW, HARVEST and TREE CHOP one by one.
options.put(Orientation.SOUTHEAST, option(ACTION_GROW_ICON, hasAnyFarmingActionForContext(contextPokemon), "cobblemonfieldsurvival.ui.farming_tasks", ClientWheelIntegration::neutralWhite, () -> openFarmingResourcesWheel(contextPokemon)));
// Opens a tunnel mode wheel to pick a mode rather than starting tunnelling directly.
options.put(Orientation.SOUTH, option(MINING_ICON, hasTunnelPokemonForContext(contextPokemon), "cobblemonfieldsurvival.ui.tunnel", ClientWheelIntegration::rockBeige, () -> openTunnelModeWheel(contextPokemon)));
// Reuses the teleport icon, but the gate is the "psychic" type and the result is the telekinesis
// command.
options.put(Orientation.SOUTHWEST, option(ACTION_TELEPORT_ICON, hasTypeForContext(contextPokemon, "psychic"), "cobblemonfieldsurvival.ui.telekinesis", ClientWheelIntegration::psychicPurple, () -> sendContextCommand("cbs telekinesis", contextPokemon)));
options.put(Orientation.NORTHWEST, backOption(contextPokemon));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.resources_title"));
}
/**
 * Each farming entry checks and runs a named standalone action through the same pair of helpers.
 */
private static void openFarmingResourcesWheel(final UUID contextPokemon){
final Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
options.put(Orientation.NORTH, option(ACTION_GROW_ICON, isStandaloneActionAvailableForContext("GROW", contextPokemon), "cobblemonfieldsurvival.ui.grow", ClientWheelIntegration::grassGreen, () -> executeStandaloneAction("GROW", contextPokemon)));
options.put(Orientation.EAST, option(ACTION_HARVEST_ICON, isStandaloneActionAvailableForContext("HARVEST", contextPokemon), "cobblemonfieldsurvival.ui.harvest", ClientWheelIntegration::grassGreen, () -> executeStandaloneAction("HARVEST", contextPokemon)));
// The action name "TREE CHOP" contains a space and must match, character for character, in both
// the check and the execute call.
options.put(Orientation.SOUTH, option(TREE_CHOP_ICON, isStandaloneActionAvailableForContext("TREE CHOP", contextPokemon), "cobblemonfieldsurvival.ui.tree_chop", ClientWheelIntegration::grassGreen, () -> executeStandaloneAction("TREE CHOP", contextPokemon)));
// Back is hard-wired to the resources wheel, the only entry point in the code shown, rather than
// going through backOption.
options.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite, () -> openResourcesWheel(contextPokemon)));
openWheel(options, Component.translatable("cobblemonfieldsurvival.ui.farming_title"));
}
}
