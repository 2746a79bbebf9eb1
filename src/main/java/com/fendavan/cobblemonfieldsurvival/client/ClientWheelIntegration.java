/*
 * Client-side hookup that adds a Survival entry to Cobblemon's Pokemon interaction wheel,
 * registers three key mappings, and runs a per-tick loop that turns key presses into the
 * field-command radial, the FielDex screen and destination pings. init wires everything once onto
 * the Cobblemon, mod and NeoForge buses. A small static session (selected Pokemon, navigation
 * stack, page index, pending providers) lives only while an InteractWheelGUI is on screen and is
 * torn down by the tick handler once it closes. Per-action cooldown deadlines and other
 * per-connection state sit in static fields and are wiped on logout so nothing leaks between
 * servers.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.interaction.PokemonInteractionGUICreationEvent;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelGUI;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.ConstructionConfig;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.network.FieldStatsOpenedPayload;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientWheelIntegration {
    /**
     * Equals the number of wheel positions listed in ACTION_SLOTS, six.
     */
    private static final int COBBLEBRAIN_ACTIONS_PER_PAGE = 6;
    /**
     * Wheel positions for action entries, running clockwise from NORTH round to SOUTHWEST.
     */
    private static final Orientation[] ACTION_SLOTS = {
            Orientation.NORTH,
            Orientation.NORTHEAST,
            Orientation.EAST,
            Orientation.SOUTHEAST,
            Orientation.SOUTH,
            Orientation.SOUTHWEST
    };
    /**
     * Each icon location is built once at class load through icon; HEAT_WAVE_ICON further down
     * reuses the same texture file as WARM_ICON.
     */
    private static final ResourceLocation SURVIVAL_ICON = icon("survival_tasks.png");
    private static final ResourceLocation CAMP_REST_ICON = icon("camp_rest.png");
    private static final ResourceLocation TEMPERATURE_ICON = icon("temperature.png");
    private static final ResourceLocation MANAGEMENT_ICON = icon("management.png");
    private static final ResourceLocation FILL_CONTAINER_ICON = icon("fill_container.png");
    private static final ResourceLocation COMBAT_MOVEMENT_ICON = icon("combat_movement.png");
    private static final ResourceLocation SUPPORT_ICON = icon("support.png");
    private static final ResourceLocation LIGHT_ICON = icon("light.png");
    private static final ResourceLocation STAMINA_ICON = icon("stamina_status.png");
    private static final ResourceLocation WARM_ICON = icon("keep_warm.png");
    private static final ResourceLocation DRY_ICON = icon("dry_me.png");
    private static final ResourceLocation WATER_SPRAY_ICON = icon("water_spray.png");
    private static final ResourceLocation WATER_BREATHING_ICON = icon("water_breathing.png");
    private static final ResourceLocation FILL_BLOCK_ICON = icon("fill_block.png");
    private static final ResourceLocation EXTINGUISH_ICON = icon("extinguish.png");
    private static final ResourceLocation IMPROVISED_BED_ICON = icon("improvised_bed.png");
    private static final ResourceLocation COBWEB_WALL_ICON = icon("cobweb_wall.png");
    private static final ResourceLocation SHADE_ICON = icon("shade_me.png");
    private static final ResourceLocation ICY_WIND_ICON = icon("icy_wind.png");
    private static final ResourceLocation FORAGE_ICON = icon("forage.png");
    private static final ResourceLocation FIELD_TASKS_ICON = icon("resources.png");
    private static final ResourceLocation TUNNEL_ICON = icon("tunnel.png");
    private static final ResourceLocation MINING_ICON = icon("mine.png");
    private static final ResourceLocation STAIRCASE_TUNNEL_ICON = icon("staircase_tunnel.png");
    private static final ResourceLocation MOBILITY_ICON = icon("mobility.png");
    private static final ResourceLocation CATCH_ICON = icon("catch_me.png");
    private static final ResourceLocation UPDRAFT_ICON = icon("updraft.png");
    private static final ResourceLocation MEND_ICON = icon("mend_wounds.png");
    private static final ResourceLocation FAIRY_SKILLS_ICON = icon("fairy_skills.png");
    private static final ResourceLocation POKEMON_HEAL_ICON = icon("pokemon_heal.png");
    private static final ResourceLocation REST_ICON = icon("rest_by_heat.png");
    private static final ResourceLocation WAKE_ICON = icon("wake_up.png");
    private static final ResourceLocation STOP_ICON = icon("stop_task.png");
    private static final ResourceLocation BACK_ICON = icon("back.png");
    private static final ResourceLocation NEXT_ICON = icon("next.png");
    private static final ResourceLocation COMBAT_ACTIONS_ICON = icon("combat_icon.png");
    private static final ResourceLocation POKEMON_ACTIONS_ICON = icon("pokemon_moves.png");
    private static final ResourceLocation ACTION_ATTACK_ICON = icon("action_attack.png");
    private static final ResourceLocation GO_ICON = icon("go.png");
    private static final ResourceLocation MOVEMENT_COMMANDS_ICON = icon("move.png");
    private static final ResourceLocation COME_ICON = icon("come.png");
    private static final ResourceLocation STAY_ICON = icon("stay.png");
    private static final ResourceLocation EARTH_REFUGE_ICON = icon("earth_dome.png");
    private static final ResourceLocation SYNERGY_ICON = icon("synergy_actions.png");
    private static final ResourceLocation STORMCALL_ICON = icon("stormcall.png");
    private static final ResourceLocation HEAT_WAVE_ICON = icon("keep_warm.png");
    private static final ResourceLocation BERRY_BLOOM_ICON = icon("bush_bloom.png");
    private static final ResourceLocation TREE_CHOP_ICON = icon("tree_chop.png");
    private static final ResourceLocation ACTION_BUFF_ICON = icon("action_buff.png");
    private static final ResourceLocation ACTION_COOK_ICON = icon("action_cook.png");
    private static final ResourceLocation ACTION_CLEANSE_ICON = icon("action_cleanse_food.png");
    private static final ResourceLocation ACTION_DEBUFF_ICON = icon("action_debuff_enemy.png");
    private static final ResourceLocation ACTION_EAT_ICON = icon("action_eat.png");
    private static final ResourceLocation ACTION_FISH_ICON = icon("action_fish.png");
    private static final ResourceLocation ACTION_FREEZE_ICON = icon("freeze.png");
    private static final ResourceLocation STAMINA_RECOVERY_ICON = icon("stamina_recovery.png");
    private static final ResourceLocation ACTION_GROW_ICON = icon("action_grow.png");
    private static final ResourceLocation ACTION_HARVEST_ICON = icon("action_harvest.png");
    private static final ResourceLocation ACTION_IDLE_ICON = icon("action_idle.png");
    private static final ResourceLocation ACTION_NIGHTMARE_ICON = icon("action_nightmare.png");
    private static final ResourceLocation ACTION_PROTECT_ICON = icon("action_protect.png");
    private static final ResourceLocation ACTION_REPAIR_ICON = icon("action_repair.png");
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
     * Each mapping takes a translation key, a default key code and a shared category key, and is
     * handed to NeoForge in registerKeyMappings.
     */
    private static final KeyMapping OPEN_ACTIONS_RADIAL = new KeyMapping(
            "key.cobblemonfieldsurvival.open_actions_radial",
            86,
            "key.categories.cobblemonfieldsurvival"
    );
    private static final KeyMapping PING_DESTINATION = new KeyMapping(
            "key.cobblemonfieldsurvival.ping_destination",
            71,
            "key.categories.cobblemonfieldsurvival"
    );
    private static final KeyMapping OPEN_FIELDDEX = new KeyMapping(
            "key.cobblemonfieldsurvival.open_fielddex",
            46,
            "key.categories.cobblemonfieldsurvival"
    );

    /**
     * Guards init so a repeat call does not subscribe every listener a second time, which would
     * make each event fire twice.
     */
    private static boolean initialised;
    private static boolean availabilityFailureReported;
    /**
     * Null when no tunnel target is being picked; logout resets it and the mouse-release flag, but
     * leaves width, height and mode as they were.
     */
    private static String tunnelTargetScope = null;
    private static int tunnelTargetWidth = 1;
    private static int tunnelTargetHeight = 2;
    private static String tunnelTargetMode = "FORWARD";
    private static boolean tunnelAwaitingMouseRelease;
    private static boolean previousLeftMouseDown;
    private static boolean previousRightMouseDown;
    private static String lastBlockPing;
    /**
     * Cooldown deadlines in milliseconds, kept per UUID, per string key or as one shared value;
     * clearConnectionState empties the maps and zeroes the scalars on logout.
     */
    private static final Map<UUID, Long> buffCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> debuffCooldownUntilMillis = new HashMap<>();
    private static long shiftCooldownUntilMillis;
    private static long waterSprayCooldownUntilMillis;
    private static long updraftCooldownUntilMillis;
    private static long mendWoundsCooldownUntilMillis;
    private static long staminaRecoveryCooldownUntilMillis;
    private static long pokemonHealCooldownUntilMillis;
    private static final Map<UUID, Long> cleanseCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> buildCampfireCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> improvisedBedCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> earthRefugeCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> stormcallCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> heatWaveCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> berryBloomCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> repairCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> waterBreathingCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> teleportCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> cobwebWallCooldownUntilMillis = new HashMap<>();
    private static Object buildCampfireCooldownConnection;
    /**
     * Makes the FieldStatsOpenedPayload go to the server at most once per connection; it is reset
     * on logout so the next server gets it again.
     */
    private static boolean fieldDexTutorialSignalled;
    /**
     * Loaded a single time when the class initialises, not on every wheel open.
     */
    private static final ConstructionConfig FIELD_COMMAND_CONSTRUCTION = ConstructionConfig.load();

    /**
     * Field-command session state, valid only while fieldCommandSession is true;
     * clearClosedFieldCommandSession resets it once the wheel is gone.
     */
    private static final FieldCommandNavigation FIELD_COMMAND_NAVIGATION = new FieldCommandNavigation();
    private static Pokemon fieldCommandPokemon;
    private static int fieldCommandPageIndex;
    private static FieldCommandCatalog.Providers fieldCommandPendingProviders;
    private static boolean fieldCommandSession;

    private ClientWheelIntegration() {
    }

    /**
     * Synchronized together with the initialised flag, so concurrent or repeated calls register
     * exactly once.
     */
    public static synchronized void init(IEventBus modEventBus) {
        if (initialised) {
            return;
        }
        initialised = true;
        CobblemonEvents.POKEMON_INTERACTION_GUI_CREATION.subscribe(ClientWheelIntegration::addSurvivalOption);
        modEventBus.addListener(ClientWheelIntegration::registerKeyMappings);
        // On every client resource reload the portrait cache is dropped, so textures resolved
        // before the reload are not handed out afterwards.
        modEventBus.addListener((net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) resources -> FielDexPortraits.clearCache()));
        NeoForge.EVENT_BUS.addListener(ClientWheelIntegration::onClientTick);
        NeoForge.EVENT_BUS.addListener(FeedFeedbackOverlay::render);
        NeoForge.EVENT_BUS.addListener(HeatWaveOverlay::render);
        NeoForge.EVENT_BUS.addListener(LocalRainRenderer::render);
        // Logging out of a server triggers clearConnectionState.
        NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> clearConnectionState()
        );
        System.out.println("[Cobblemon Survival] Registered context-aware Survival radials: V uses eligible/team scope; shift-right-click targets the clicked Pokemon.");
    }

    /**
     * Resets everything tied to one server connection: tunnel targeting, mouse-button tracking,
     * the last ping, every cooldown, the tutorial flag, the field-command session, and the
     * transient caches of the overlays and field systems.
     */
    private static void clearConnectionState() {
        tunnelTargetScope = null;
        tunnelAwaitingMouseRelease = false;
        lastBlockPing = null;
        previousLeftMouseDown = false;
        previousRightMouseDown = false;
        buffCooldownUntilMillis.clear();
        debuffCooldownUntilMillis.clear();
        shiftCooldownUntilMillis = 0L;
        waterSprayCooldownUntilMillis = 0L;
        updraftCooldownUntilMillis = 0L;
        mendWoundsCooldownUntilMillis = 0L;
        staminaRecoveryCooldownUntilMillis = 0L;
        pokemonHealCooldownUntilMillis = 0L;
        cleanseCooldownUntilMillis.clear();
        buildCampfireCooldownUntilMillis.clear();
        improvisedBedCooldownUntilMillis.clear();
        earthRefugeCooldownUntilMillis.clear();
        stormcallCooldownUntilMillis.clear();
        heatWaveCooldownUntilMillis.clear();
        berryBloomCooldownUntilMillis.clear();
        repairCooldownUntilMillis.clear();
        cobwebWallCooldownUntilMillis.clear();
        waterBreathingCooldownUntilMillis.clear();
        teleportCooldownUntilMillis.clear();
        // Cleared together with the campfire cooldown map it is stored alongside.
        buildCampfireCooldownConnection = null;
        fieldDexTutorialSignalled = false;
        fieldCommandSession = false;
        fieldCommandPokemon = null;
        fieldCommandPendingProviders = null;
        FIELD_COMMAND_NAVIGATION.reset();
        RadialPokemonPortraits.clear();
        FeedFeedbackOverlay.clear();
        PartyStaminaOverlay.clear();
        ClientLocalWeatherZones.clear();
        FieldHungerAccess.clearTransientState();
        FieldPersonality.clearTransientState();
        TemperTrustManager.clearTransientState();
        PokemonFoodRegistry.clearTransientState();
        FieldEfficiencyCache.clear();
        FieldProgressionConfig.resetClientState();
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_ACTIONS_RADIAL);
        event.register(PING_DESTINATION);
        event.register(OPEN_FIELDDEX);
    }

    /**
     * Runs after each client tick. The closed session is cleared first so stale wheel state is
     * gone before any new press opens a fresh radial.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        clearClosedFieldCommandSession();
        processTunnelTargeting();
        // consumeClick is drained in a loop, so every press queued during this tick is handled.
        while (PING_DESTINATION.consumeClick()) {
            pingLookedAtBlock();
        }
        // Each press toggles the screen. With two queued presses in one tick, the first opens
        // FielDexScreen via setScreen and the second finds that screen open and calls requestClose
        // on it.
        while (OPEN_FIELDDEX.consumeClick()) {
            openFieldDex();
        }
        while (OPEN_ACTIONS_RADIAL.consumeClick()) {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                // The radial opens only when a player exists and no screen is showing; a press
                // while a menu is open is consumed and ignored.
                Object player = readField(minecraft, "player");
                Object screen = readField(minecraft, "screen");
                if (player != null && screen == null) {
                    openFieldCommandRoot();
                }
            } catch (Throwable error) {
                System.err.println("[Cobblemon Survival] Could not open the global action radial.");
                error.printStackTrace();
            }
        }
    }

    /**
     * Nothing happens while no session is active or an InteractWheelGUI is still displayed. Once
     * any other screen, or none, is current, the selected Pokemon, providers, page index,
     * navigation stack and radial portraits are reset.
     */
    private static void clearClosedFieldCommandSession() {
        if (!fieldCommandSession || Minecraft.getInstance().screen instanceof InteractWheelGUI) {
            return;
        }
        fieldCommandSession = false;
        fieldCommandPokemon = null;
        fieldCommandPendingProviders = null;
        fieldCommandPageIndex = 0;
        FIELD_COMMAND_NAVIGATION.reset();
        RadialPokemonPortraits.clear();
    }

    /**
     * Checks a raw key event against the FielDex mapping, including a key the player has rebound.
     */
    public static boolean matchesFieldDexKey(int keyCode, int scanCode) {
        return OPEN_FIELDDEX.matches(keyCode, scanCode);
    }

    private static void openFieldDex() {
        openFieldDex(null);
    }

    /**
     * A null request means the first occupied party slot is used. If the FielDex is already
     * showing, it is asked to close instead, so the same key both opens and closes it.
     */
    public static void openFieldDex(Pokemon requested) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof FielDexScreen fieldDex) {
            fieldDex.requestClose();
            return;
        }
        if (minecraft.player == null) {
            return;
        }
        try {
            Pokemon selected = requested;
            // The loop only picks a Pokemon while selected is still null. For party slots [null,
            // A, B] with no request it stops at A; with a requested Pokemon it passes over every
            // slot and changes nothing.
            for (Pokemon pokemon : CobblemonClient.INSTANCE.getStorage().getParty().getSlots()) {
                if (selected == null && pokemon != null) {
                    selected = pokemon;
                    break;
                }
            }
            if (selected != null) {
                if (!fieldDexTutorialSignalled) {
                    fieldDexTutorialSignalled = true;
                    PacketDistributor.sendToServer(
                            FieldStatsOpenedPayload.INSTANCE
                    );
                }
                minecraft.setScreen(new FielDexScreen(null, selected));
            } else {
                minecraft.player.displayClientMessage(Component.literal("Your party is empty."), true);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not open FielDex from its keybind.");
            error.printStackTrace();
        }
    }

    /**
     * Called by Cobblemon while it builds the interaction wheel for a clicked Pokemon. The clicked
     * UUID is resolved through findCommandPokemon, and the Pokemon's portrait, when one resolves,
     * is used as the entry's icon in place of SURVIVAL_ICON.
     */
    private static void addSurvivalOption(PokemonInteractionGUICreationEvent event) {
        UUID clickedPokemon = event.getPokemonID();
        Pokemon pokemon = findCommandPokemon(clickedPokemon);
        FielDexPortrait portrait = pokemon == null ? null : FielDexPortraits.resolve(pokemon);
        // Cleared before the put so the radial holds only the portrait of the Pokemon clicked this
        // time, never one from an earlier wheel.
        RadialPokemonPortraits.clear();
        if (portrait != null) {
            RadialPokemonPortraits.putTexture(portrait);
        }
        // The boolean argument is whether a Pokemon was found. The callback captures that same
        // Pokemon, and openFieldCommandPokemon returns at once when it is null.
        event.addFillingOption(option(
                portrait == null ? SURVIVAL_ICON : portrait.texture(),
                pokemon != null,
                "cobblemonfieldsurvival.ui.survival_tasks",
                ClientWheelIntegration::neutralWhite,
                () -> openFieldCommandPokemon(pokemon)
        ));
    }

    /**
     * Begins a session at the root page: empty navigation stack, no selected Pokemon, page 0. The
     * session flag is set before rendering so the next tick keeps the state while the wheel stays
     * open.
     */
    private static void openFieldCommandRoot() {
        fieldCommandSession = true;
        FIELD_COMMAND_NAVIGATION.reset();
        fieldCommandPokemon = null;
        fieldCommandPendingProviders = null;
        fieldCommandPageIndex = 0;
        renderFieldCommandPage();
    }

    /**
     * Begins a session already on the POKEMON_COMMAND page for the given Pokemon; the stack is
     * reset before the push so that page is the only entry. A null Pokemon leaves the current
     * state untouched.
     */
    private static void openFieldCommandPokemon(Pokemon pokemon) {
        if (pokemon == null) {
            return;
        }
        fieldCommandSession = true;
        FIELD_COMMAND_NAVIGATION.reset();
        FIELD_COMMAND_NAVIGATION.push(FieldCommandPage.POKEMON_COMMAND);
        fieldCommandPokemon = pokemon;
        fieldCommandPendingProviders = null;
        fieldCommandPageIndex = 0;
        renderFieldCommandPage();
    }

}
