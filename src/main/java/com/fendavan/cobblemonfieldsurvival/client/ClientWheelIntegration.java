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
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.ConstructionConfig;
import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.WoodcuttingConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActiveEffectPreview;
import com.fendavan.cobblemonfieldsurvival.action.FieldActionCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.action.FieldCommandCategory;
import com.fendavan.cobblemonfieldsurvival.action.FieldGeneralCommandCatalog;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryScaling;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionRoute;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.network.FieldStatsOpenedPayload;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import kotlin.jvm.functions.Function0;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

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
    /**
     * Width, height and mode keep these defaults only until beginTunnelTargeting overwrites them
     * with the chosen menu values.
     */
    private static int tunnelTargetWidth = 1;
    private static int tunnelTargetHeight = 2;
    private static String tunnelTargetMode = "FORWARD";
    /**
     * True until both mouse buttons are up, so the click that chose the menu entry is not taken as
     * the target click.
     */
    private static boolean tunnelAwaitingMouseRelease;
    /**
     * Button states from the previous processTunnelTargeting call, used to act only on the press
     * edge and not while a button is held.
     */
    private static boolean previousLeftMouseDown;
    private static boolean previousRightMouseDown;
    /**
     * Format is "x,y,z,FACE" with the face upper-cased, for example "10,64,-3,NORTH";
     * beginTunnelTargeting does not clear it, so later tunnel starts reuse the same ping.
     */
    private static String lastBlockPing;
    /**
     * Cooldown deadlines in milliseconds, kept per UUID, per string key or as one shared value;
     * clearConnectionState empties the maps and zeroes the scalars on logout.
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
     * Cleanse deadlines as epoch milliseconds, keyed by the party Pokemon's getUuid value rather
     * than its entity UUID. A missing key reads as 0, which counts as ready.
     */
    private static final Map<UUID, Long> cleanseCooldownUntilMillis = new HashMap<>();
    /**
     * Combo deadlines keyed by the string the caller passes, stored verbatim. The readers look up
     * world + "|" + uuid, so only entries written in that exact form are ever found.
     */
    private static final Map<String, Long> buildCampfireCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> improvisedBedCooldownUntilMillis = new HashMap<>();
    /**
     * Keys are built as "dimensionId|pokemonUuid", so one Pokemon keeps a separate deadline in
     * each dimension. Values are epoch-millisecond deadlines.
     */
    private static final Map<String, Long> earthRefugeCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> stormcallCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> heatWaveCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> berryBloomCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> repairCooldownUntilMillis = new HashMap<>();
    /**
     * Like the buff maps, these are keyed by the Pokémon's own UUID, which gives each party member
     * its own water-breathing and teleport cooldown.
     */
    private static final Map<UUID, Long> waterBreathingCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> teleportCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> cobwebWallCooldownUntilMillis = new HashMap<>();
    /**
     * Last client connection seen, compared by identity. It is shared by all six string-keyed
     * maps, and a change of connection clears whichever of those maps is being touched at the
     * time.
     */
    private static Object comboCooldownConnection = null;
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
    /**
     * This is the Pokémon picked in the Field Command menu. backFieldCommandPage sets it to null
     * whenever navigation returns to the PARTY page.
     */
    private static Pokemon fieldCommandPokemon;
    /**
     * Zero-based page within the current paged list, passed to FieldCommandPagination.slice by
     * every paged renderer.
     */
    private static int fieldCommandPageIndex;
    /**
     * Providers kept by providerActionOption when more than one Pokémon can run a team command;
     * renderProviderSelection reads it after PROVIDER_SELECT is pushed.
     */
    private static FieldCommandCatalog.Providers fieldCommandPendingProviders;
    /**
     * openSurvivalWheel sets this to false, which marks the plain survival wheels as separate from
     * a Field Command session.
     */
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
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) ->
                PartyStaminaOverlay.render(event.getGuiGraphics()));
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
        // Cleared together with the combo cooldown maps it is stored alongside.
        comboCooldownConnection = null;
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

    /**
     * Portraits are cleared before every render so slots from the previous page never keep a stale
     * image; only the party selector adds portraits again.
     */
    private static void renderFieldCommandPage() {
        RadialPokemonPortraits.clear();
        // Combat and Movement have both a per-Pokémon page and a team page; Active Skills instead
        // passes the whole set returned by activeSkillCategories.
        switch (FIELD_COMMAND_NAVIGATION.current()) {
            case PARTY -> renderPartySelector();
            case POKEMON_COMMAND -> renderPokemonCommand();
            case POKEMON_COMBAT -> renderPokemonActions(FieldCommandCategory.COMBAT, "Combat");
            case POKEMON_MOVEMENT -> renderPokemonActions(FieldCommandCategory.MOVEMENT, "Movement");
            case POKEMON_SPECIFIC -> renderPokemonActions(FieldCommandCategory.SPECIFIC, "Pokémon Actions");
            case POKEMON_CARE -> renderPokemonActions(FieldCommandCategory.CARE, "Care");
            case POKEMON_SYNERGIES -> renderPokemonActions(FieldCommandCategory.SYNERGY, "Synergies");
            case GENERAL -> renderGeneralCommand();
            case GENERAL_COMBAT -> renderGeneralProviders(Set.of(FieldCommandCategory.COMBAT), "Team Combat");
            case GENERAL_MOVEMENT -> renderGeneralProviders(Set.of(FieldCommandCategory.MOVEMENT), "Team Movement");
            case GENERAL_ACTIVE_ACTIONS -> renderGeneralProviders(FieldCommandCatalog.activeSkillCategories(), "Active Skills");
            case PROVIDER_SELECT -> renderProviderSelection();
        }
    }

    /**
     * Always fills all six party slots, so the wheel layout stays fixed even with a short party.
     */
    private static void renderPartySelector() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<Pokemon> party = commandPartySlots();
        for (int slot = 0; slot < 6; slot++) {
            Orientation orientation = orientation(FieldCommandLayout.PARTY_SLOTS.get(slot));
            // Indices beyond the party size and null entries both count as empty, giving a
            // disabled gray option with a no-op action and a suppressed portrait.
            Pokemon pokemon = slot < party.size() ? party.get(slot) : null;
            if (pokemon == null) {
                RadialPokemonPortraits.suppress(orientation);
                options.put(orientation, option(BACK_ICON, false, "Empty Party Slot",
                        ClientWheelIntegration::neutralGray, () -> {
                        }));
            }
            else {
                FielDexPortrait portrait = FielDexPortraits.resolve(pokemon);
                RadialPokemonPortraits.put(orientation, portrait);
                String tooltip = pokemonCommandTooltip(pokemon);
                // The portrait texture doubles as the option icon, and the click stores this
                // Pokémon before moving on to its command page.
                options.put(orientation, option(portrait.texture(), true, tooltip, ClientWheelIntegration::neutralWhite, () -> selectFieldCommandPokemon(pokemon)));
            }
        }
        // The root page has nothing to go back to, so this slot closes the wheel instead and ends
        // the session.
        options.put(orientation(FieldCommandLayout.BACK_OR_CLOSE), option(BACK_ICON, true, "Close\n§7Close the Field Command Wheel.", ClientWheelIntegration::neutralWhite, () -> {
            fieldCommandSession = false;
            RadialPokemonPortraits.clear();
            Minecraft.getInstance().setScreen(null);
        }));
        // The general page commands the fielded team as a whole, so it is enabled even when no
        // party slot was picked.
        options.put(orientation(FieldCommandLayout.GENERAL_OR_NEXT), option(MANAGEMENT_ICON, true, "General Command\n§7Command the currently fielded team.", ClientWheelIntegration::neutralWhite,
                () -> pushFieldCommandPage(FieldCommandPage.GENERAL)));
        openWheel(options, Component.literal("Field Command"));
    }

    private static void selectFieldCommandPokemon(Pokemon pokemon) {
        fieldCommandPokemon = pokemon;
        pushFieldCommandPage(FieldCommandPage.POKEMON_COMMAND);
    }

    /**
     * Category options are enabled only when a Pokémon was selected, while Stop is enabled only
     * when that Pokémon has a live entity context in this dimension.
     */
    private static void renderPokemonCommand() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean active = fieldCommandContextUuid() != null;
        options.put(Orientation.NORTH, categoryOption(COMBAT_ACTIONS_ICON, "Combat", "Combat commands available to this Pokémon.", FieldCommandPage.POKEMON_COMBAT));
        options.put(Orientation.SOUTH, categoryOption(MOVEMENT_COMMANDS_ICON, "Movement", "Movement and traversal commands.", FieldCommandPage.POKEMON_MOVEMENT));
        options.put(Orientation.NORTHEAST, categoryOption(POKEMON_ACTIONS_ICON, "Pokémon Actions", "Type, species, and profession field actions.", FieldCommandPage.POKEMON_SPECIFIC));
        options.put(Orientation.SOUTHEAST, categoryOption(MANAGEMENT_ICON, "Care", "Eating, sleeping, waking, and stopping.", FieldCommandPage.POKEMON_CARE));
        options.put(Orientation.SOUTHWEST, categoryOption(SYNERGY_ICON, "Synergies", "Team actions this Pokémon can participate in.", FieldCommandPage.POKEMON_SYNERGIES));
        options.put(Orientation.NORTHWEST, option(STOP_ICON, active,
                active ? "Stop All Actions\n§7Stop this Pokémon's current field actions." : "Stop All Actions\n§7Requires this Pokémon to be sent out in this dimension.",
                active ? ClientWheelIntegration::dangerRed : ClientWheelIntegration::neutralGray, () -> {
            // The context is looked up again at click time rather than captured, so a Pokémon
            // recalled after the wheel opened sends nothing.
            UUID context = fieldCommandContextUuid();
            if (context != null) {
                stopAllContext(context);
            }
        }));
        addBack(options);
        // East is filled with a disabled Next placeholder because this page never has more
        // entries.
        options.put(Orientation.EAST, option(NEXT_ICON, false, "Next Page\n§7No additional command page.", ClientWheelIntegration::neutralGray, () -> {
        }));
        openWheel(options, Component.literal(fieldCommandPokemon == null ? "Pokémon Command" : previewPokemonName(fieldCommandPokemon) + " Commands"));
    }

    /**
     * Tooltips use a name line followed by a gray description line, the same layout the other
     * options use.
     */
    private static InteractWheelOption categoryOption(ResourceLocation icon, String name, String description, FieldCommandPage page) {
        return option(icon, fieldCommandPokemon != null, name + "\n§7" + description, ClientWheelIntegration::neutralWhite, () -> pushFieldCommandPage(page));
    }

    private static void renderPokemonActions(FieldCommandCategory category, String title) {
        // Synergies are judged against fielded, action-capable partners, while the other
        // categories check eligibility against the whole party.
        Iterable<?> eligibilityParty = category == FieldCommandCategory.SYNERGY ? actionCapableFieldedCommandPokemon() : commandPartySlots();
        List<FieldCommandCatalog.Presented> entries = FieldCommandCatalog.forPokemon(fieldCommandPokemon, eligibilityParty, category);
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // Only the current page of entries is placed, and each one goes into the layout's action
        // slot with the same index.
        List<FieldCommandCatalog.Presented> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        for (int index = 0; index < page.size(); index++) {
            FieldCommandCatalog.Presented entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), commandOption(entry, fieldCommandPokemon));
        }
        addBack(options);
        // addNext is given the full entry count rather than the number shown on this page.
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle(title, entries.size())));
    }

    private static void renderGeneralCommand() {
        List<FieldGeneralCommandCatalog.Entry> entries = FieldGeneralCommandCatalog.entries();
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<FieldGeneralCommandCatalog.Entry> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        // Every general entry shares one enabled state: with no fielded Pokémon all of them are
        // grayed and disabled together.
        boolean team = !fieldedCommandPokemon().isEmpty();
        for (int index = 0; index < page.size(); index++) {
            FieldGeneralCommandCatalog.Entry entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)),
                    option(icon(entry.icon()), team, entry.name() + "\n§7" + entry.description(),
                            team ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray,
                            () -> dispatchGeneralCommand(entry.target())));
        }
        addBack(options);
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle("General Command", entries.size())));
    }

    /**
     * Eat, Sleep, Wake and Stop run at once; the three page targets only push a team page with
     * more options.
     */
    private static void dispatchGeneralCommand(FieldGeneralCommandCatalog.Target target) {
        switch (target) {
            // A null context sends the action without a specific Pokémon, as Wake and Stop All
            // also do below.
            case EAT -> executeStandaloneAction("EAT", null);
            case SLEEP -> restFieldedCommandPokemon();
            case WAKE -> sendContextCommand("cbs wake", null);
            case COMBAT_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_COMBAT);
            case MOVEMENT_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_MOVEMENT);
            case STOP_ALL -> stopAllContext(null);
            case ACTIVE_PAGE -> pushFieldCommandPage(FieldCommandPage.GENERAL_ACTIVE_ACTIONS);
        }
    }

    /**
     * Rest is sent one Pokémon at a time, each with its own entity context; fielded Pokémon whose
     * entity UUID cannot be resolved are skipped.
     */
    private static void restFieldedCommandPokemon() {
        for (Pokemon pokemon : fieldedCommandPokemon()) {
            UUID context = entityUuid(pokemon);
            if (context != null) {
                sendContextCommand("cbs rest", context);
            }
        }
    }

    /**
     * aggregate groups commands by descriptor with the fielded Pokémon able to provide each, so
     * one option can stand for several providers.
     */
    private static void renderGeneralProviders(Set<FieldCommandCategory> categories, String title) {
        List<Pokemon> fielded = fieldedCommandPokemon();
        List<Pokemon> actionCapable = actionCapableFieldedCommandPokemon();
        List<FieldCommandCatalog.Providers> entries = FieldCommandCatalog.aggregate(fielded, actionCapable, categories);
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        List<FieldCommandCatalog.Providers> page = FieldCommandPagination.slice(entries, fieldCommandPageIndex);
        for (int index = 0; index < page.size(); index++) {
            FieldCommandCatalog.Providers entry = page.get(index);
            options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), providerActionOption(entry));
        }
        addBack(options);
        addNext(options, entries.size());
        openWheel(options, Component.literal(pageTitle(title, entries.size())));
    }

    private static InteractWheelOption providerActionOption(FieldCommandCatalog.Providers entry) {
        // A provider stays only if its entity resolves and the command passes every live check for
        // it, cooldown included.
        FieldCommandCatalog.Providers available = FieldCommandCatalog.retainProviders(entry, provider -> {
            Pokemon pokemon = (Pokemon) provider;
            UUID context = entityUuid(pokemon);
            return context != null && commandCurrentlyAvailable(entry.descriptor(), context, pokemon);
        });
        // When none are available the tooltip still names every provider, so the player can see
        // who would run the command once it is ready.
        List<Object> displayedProviders = available.pokemon().isEmpty() ? entry.pokemon() : available.pokemon();
        // Names the first provider and counts the others; three providers show the first name
        // followed by "+2".
        String providers = displayedProviders.isEmpty() ? "No provider"
                : previewPokemonName(displayedProviders.getFirst()) + (displayedProviders.size() > 1 ? " +" + (displayedProviders.size() - 1) : "");
        boolean enabled = !available.pokemon().isEmpty();
        StringBuilder tooltip = new StringBuilder(entry.descriptor().name())
                .append("\n§7").append(entry.descriptor().description())
                .append("\n§bProvider: ").append(providers);
        if (!enabled) {
            // Providers with no cooldown are dropped, so the tooltip shows the soonest wait among
            // all providers; if every cooldown is zero, the command is unavailable for another
            // reason.
            long cooldown = entry.pokemon().stream()
                    .map(Pokemon.class::cast)
                    .mapToLong(pokemon -> fieldCommandCooldownSeconds(entry.descriptor(), pokemon, entityUuid(pokemon)))
                    .filter(seconds -> seconds > 0L)
                    .min()
                    .orElse(0L);
            tooltip.append(cooldown > 0L ? "\n§cReady in " + formatCooldown(cooldown) + "." : "\n§cCurrently unavailable.");
        }
        else {
            tooltip.append("\n§aReady");
        }
        return option(icon(entry.descriptor().icon()), enabled, tooltip.toString(),
                enabled ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray, () -> {
                    if (!enabled) {
                        return;
                    }
                    // With one ready provider the command is sent straight away; with several, the
                    // ready set is stored and the player picks one on the next page.
                    if (available.pokemon().size() == 1) {
                        dispatchFieldCommand(entry.descriptor(), (Pokemon) available.pokemon().getFirst());
                    } else {
                        fieldCommandPendingProviders = available;
                        pushFieldCommandPage(FieldCommandPage.PROVIDER_SELECT);
                    }
                });
    }

    /**
     * At most six providers are shown; any more are left out, since this page adds no Next option.
     */
    private static void renderProviderSelection() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // If no providers were stored, the page holds only the Back option.
        if (fieldCommandPendingProviders != null) {
            List<Object> providers = fieldCommandPendingProviders.pokemon();
            for (int index = 0; index < Math.min(FieldCommandPagination.PAGE_SIZE, providers.size()); index++) {
                Pokemon pokemon = (Pokemon) providers.get(index);
                options.put(orientation(FieldCommandLayout.ACTION_SLOTS.get(index)), option(icon(fieldCommandPendingProviders.descriptor().icon()), true,
                        previewPokemonName(pokemon) + "\n§7Use " + fieldCommandPendingProviders.descriptor().name() + ".",
                        ClientWheelIntegration::neutralWhite, () -> dispatchFieldCommand(fieldCommandPendingProviders.descriptor(), pokemon)));
            }
        }
        addBack(options);
        openWheel(options, Component.literal("Choose Pokémon"));
    }

    /**
     * A missing partner, a missing entity or a failed live check each disable the option; the
     * tooltip shows only the first reason that applies.
     */
    private static InteractWheelOption commandOption(FieldCommandCatalog.Presented entry, Pokemon pokemon) {
        UUID context = entityUuid(pokemon);
        long cooldown = fieldCommandCooldownSeconds(entry.descriptor(), pokemon, context);
        boolean enabled = context != null && entry.availability() != FieldActionCatalog.Availability.MISSING_PARTNER
                && commandCurrentlyAvailable(entry.descriptor(), context, pokemon);
        StringBuilder tooltip = new StringBuilder(entry.name())
                .append("\n§7").append(entry.description());
        // Web Wall is the only entry given an extra preview line for its Pokémon.
        if ("web_wall".equals(entry.id())) {
            tooltip.append(webWallPreview(pokemon));
        }
        // Checks run from most to least basic: a missing partner first, then no entity, then a
        // cooldown, then any other failure. A Pokémon on a 30-second cooldown that is sent out
        // shows the cooldown line, not "Currently unavailable".
        if (entry.availability() == FieldActionCatalog.Availability.MISSING_PARTNER) {
            tooltip.append("\n§cMissing: ").append(entry.missingPartner());
        }
        else if (context == null) {
            tooltip.append("\n§cPokémon must be sent out in this dimension.");
        }
        else if (cooldown > 0L) {
            tooltip.append("\n§cReady in ").append(formatCooldown(cooldown)).append('.');
        }
        else if (!enabled) {
            tooltip.append("\n§cCurrently unavailable.");
        }
        else {
            tooltip.append("\n§aReady");
        }
        return option(icon(entry.descriptor().icon()), enabled, tooltip.toString(),
                enabled ? ClientWheelIntegration::neutralWhite : ClientWheelIntegration::neutralGray,
                () -> dispatchFieldCommand(entry.descriptor(), pokemon));
    }

    /**
     * Fainted or null Pokémon always fail; the stamina check then blocks every category except
     * Care.
     */
    private static boolean commandCurrentlyAvailable(FieldCommandCatalog.Descriptor descriptor, UUID context, Pokemon pokemon) {
        if (pokemon == null || pokemon.isFainted()) return false;
        // Exhausted Pokémon may still use care commands (eat, rest, wake).
        if (PokemonStaminaAccess.exhausted(pokemon) && descriptor.category() != FieldCommandCategory.CARE) return false;
        // The cooldown is checked here as well, so callers that skip their own cooldown lookup,
        // such as the provider filter, still reject cooling commands.
        if (fieldCommandCooldownSeconds(descriptor, pokemon, context) > 0L) return false;
        String route = descriptor.route();
        // Routes with the "standalone:" prefix are checked by the text after it, so "standalone:X"
        // is checked as action "X" for this context.
        if (route.startsWith("standalone:")) {
            return isStandaloneActionAvailableForContext(route.substring("standalone:".length()), context);
        }
        // Web Wall needs the web-building capability and a cobweb wall cooldown of exactly zero on
        // top of the shared checks.
        if ("web_wall".equals(descriptor.id())) {
            return hasCapabilityForContext(context, FieldCapability.BUILD_WEBS)
                    && cobwebWallCooldownSeconds(pokemon) == 0L;
        }
        // All other commands need only a Pokémon linked to the context.
        return hasPokemonForContext(context);
    }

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

    /**
     * Fills all eight compass slots; when contextPokemon is null, every command is scoped to the
     * whole party rather than one targeted Pokémon.
     */
    private static void openBasicActionsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        options.put(Orientation.NORTH, standaloneActionOption(ACTION_ATTACK_ICON, "ATTACK",
                "cobblemonfieldsurvival.ui.attack", contextPokemon));
        options.put(Orientation.NORTHEAST, standaloneActionOption(ACTION_PROTECT_ICON, "PROTECT",
                "cobblemonfieldsurvival.ui.defend", contextPokemon));
        options.put(Orientation.EAST, standaloneActionOption(ACTION_BUFF_ICON, "BUFF",
                "cobblemonfieldsurvival.ui.buff", contextPokemon));
        options.put(Orientation.SOUTHEAST, standaloneActionOption(ACTION_DEBUFF_ICON, "DEBUFF ENEMY",
                "cobblemonfieldsurvival.ui.debuff", contextPokemon));
        options.put(Orientation.SOUTH, standaloneActionOption(ACTION_IDLE_ICON, "IDLE",
                "cobblemonfieldsurvival.ui.idle", contextPokemon));
        // NIGHTMARE goes through option directly instead of standaloneActionOption so it keeps its
        // own purple colour while still using the shared availability check and command route.
        options.put(Orientation.SOUTHWEST, option(ACTION_NIGHTMARE_ICON,
                isStandaloneActionAvailableForContext("NIGHTMARE", contextPokemon),
                "cobblemonfieldsurvival.ui.nightmare", ClientWheelIntegration::psychicPurple,
                () -> executeStandaloneAction("NIGHTMARE", contextPokemon)));
        // Enabled only when a usable, sent-out party member in the current level has BUILD_WEBS;
        // with no context the command target is the literal "auto".
        options.put(Orientation.WEST, option(COBWEB_WALL_ICON,
                hasCapabilityForContext(contextPokemon, FieldCapability.BUILD_WEBS),
                "cobblemonfieldsurvival.ui.cobweb_wall", ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative cobwebwall "
                        + (contextPokemon == null ? "auto" : contextPokemon))));
        // Back returns to the combat and movement wheel, not to the survival wheel that backOption
        // opens.
        options.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openCombatMovementWheel(contextPokemon)));
        openWheel(options,
                Component.translatable("cobblemonfieldsurvival.ui.combat_title"));
    }

    /**
     * Come, go and stay all share one enabled flag, computed once when the wheel opens, so
     * availability is not rechecked while the wheel stays open.
     */
    private static void openMovementCommandsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean any = hasPokemonForContext(contextPokemon);
        // The scope word is "all" here, unlike "auto" in the cobweb command, so the same null
        // context is spelled differently in the two commands.
        String scope = contextPokemon == null ? "all" : contextPokemon.toString();
        options.put(Orientation.NORTH, option(COME_ICON, any, "cobblemonfieldsurvival.ui.come",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative come " + scope)));
        options.put(Orientation.EAST, option(GO_ICON, any, "cobblemonfieldsurvival.ui.go",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative go " + scope)));
        options.put(Orientation.SOUTH, option(STAY_ICON, any, "cobblemonfieldsurvival.ui.stay",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative stay " + scope)));
        // Stop is always enabled so tasks can be cancelled even when no Pokémon currently
        // qualifies for the other entries.
        options.put(Orientation.WEST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_all_tasks",
                ClientWheelIntegration::neutralWhite,
                () -> stopAllContext(contextPokemon)));
        options.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openCombatMovementWheel(contextPokemon)));
        openWheel(options,
                Component.translatable("cobblemonfieldsurvival.ui.movement_title"));
    }

    /**
     * Only BUFF and DEBUFF ENEMY, matched case-insensitively, get a live preview tooltip and a
     * colour taken from the context Pokémon's type. Every other action keeps its translation key
     * as the tooltip and uses neutral gray.
     */
    private static InteractWheelOption standaloneActionOption(ResourceLocation icon,
                                                              String action,
                                                              String tooltip,
                                                              UUID contextPokemon) {
        boolean activeAction = action.equalsIgnoreCase("BUFF")
                || action.equalsIgnoreCase("DEBUFF ENEMY");
        return option(icon,
                isStandaloneActionAvailableForContext(action, contextPokemon),
                activeAction ? activeEffectTooltip(action, tooltip, contextPokemon) : tooltip,
                activeAction ? () -> contextTypeColour(contextPokemon)
                        : ClientWheelIntegration::neutralGray,
                () -> executeStandaloneAction(action, contextPokemon));
    }

    /**
     * Returns either fully translated preview text or, on an empty party or any error, the
     * untranslated base key, so the caller's tooltip can be in either form.
     */
    private static String activeEffectTooltip(String action,
                                              String baseKey,
                                              UUID contextPokemon) {
        try {
            List<Object> party = previewPokemon(contextPokemon);
            if (party.isEmpty()) return baseKey;
            // The header reads "Available" when listing every sent-out Pokémon and "Current" when
            // a single Pokémon is targeted.
            StringBuilder text = new StringBuilder(I18n.get(baseKey))
                    .append(contextPokemon == null ? "\n\n§fAvailable:" : "\n\n§fCurrent:");
            for (Object pokemon : party) {
                List<String> types = CobblemonFieldAccess.types(pokemon);
                // A Pokémon whose type list is empty is previewed as "normal"; only the first
                // listed type drives the preview.
                String type = types.isEmpty() ? "normal" : types.getFirst();
                double power = ProgressionConfig.get().actionPower(pokemon);
                boolean buff = action.equalsIgnoreCase("BUFF");
                // The base cost and fraction differ between buff and debuff and are passed to
                // withPoolFloor together with this Pokémon's maximum stamina, so the shown cost
                // can differ between party members.
                double cost = ActionCostRules.withPoolFloor(true,
                        buff ? 25.0 : 22.0, PokemonStaminaAccess.maximum(pokemon),
                        buff ? 1.0 / 3.0 : 0.20);
                ActiveEffectPreview.Preview preview = buff
                        ? ActiveEffectPreview.buff(type, power, 30, 120, 3, cost)
                        : ActiveEffectPreview.debuff(type, power, cost);
                text.append("\n§b");
                // The name prefix only appears in the party-wide view, where several lines would
                // otherwise be indistinguishable.
                if (contextPokemon == null) text.append(previewPokemonName(pokemon)).append(" — ");
                text.append(capitalize(type)).append(": ");
                for (int index = 0; index < preview.effects().size(); index++) {
                    if (index > 0) text.append(", ");
                    ActiveEffectPreview.Effect effect = preview.effects().get(index);
                    // Amplifiers start at zero, so an amplifier of 1 is shown as level II.
                    text.append(effect.name()).append(' ')
                            .append(ActiveEffectPreview.roman(effect.amplifier() + 1));
                }
                // Adding 19 before dividing rounds partial seconds up: a 41-tick duration gives
                // (41 + 19) / 20 = 3s, while exactly 40 ticks gives 2s.
                text.append(" for ")
                        .append((preview.durationTicks() + 19) / 20).append("s")
                        .append("\n§e  Stamina: ")
                        .append(Math.round(preview.stamina()))
                        .append(" • Cooldown: ")
                        .append(formatCooldown(ActionCooldownManager.secondsFromTicks(
                                preview.cooldownTicks())));
            }
            return text.toString();
        } catch (Throwable ignored) {
            return baseKey;
        }
    }

    /**
     * Only fairy-type members add a section; if none qualify, the text is just the translated base
     * line.
     */
    private static String staminaRecoveryTooltip(UUID contextPokemon) {
        String base = I18n.get("cobblemonfieldsurvival.ui.stamina_recovery");
        try {
            List<Object> candidates = previewPokemon(contextPokemon);
            StringBuilder text = new StringBuilder(base);
            FieldProgressionConfig config = FieldProgressionConfig.get();
            // With no loaded level the tick is 0, and that value is what FieldSkillScaling
            // receives.
            long tick = Minecraft.getInstance().level == null
                    ? 0L : Minecraft.getInstance().level.getGameTime();
            for (Object pokemon : candidates) {
                if (!CobblemonFieldAccess.types(pokemon).contains("fairy")) continue;
                // The individual skill is capped at 1.0 before it is passed to
                // StaminaRecoveryScaling, so the values never go beyond the max-skill settings.
                double skill = Math.min(1.0, FieldSkillScaling.individual(pokemon,
                        FieldRole.PRESERVATION, tick));
                StaminaRecoveryScaling.Values values = StaminaRecoveryScaling.values(
                        skill,
                        config.staminaRecoveryRecoveryAtZeroSkill,
                        config.staminaRecoveryRecoveryAtMaxSkill,
                        config.staminaRecoveryCostAtZeroSkill,
                        config.staminaRecoveryCostAtMaxSkill);
                text.append("\n\n§f");
                if (contextPokemon == null) text.append(previewPokemonName(pokemon))
                        .append("\n");
                text.append("§aRecovery: ").append(Math.round(values.recovery()))
                        .append(" stamina per nearby Pokémon")
                        .append("\n§eCost: ").append(formatDecimal(values.cost()))
                        .append(" stamina")
                        .append("\n§7Channel: ")
                        .append(config.staminaRecoveryDurationTicks / 20.0).append("s")
                        .append("\n§dCooldown: ").append(formatCooldown(
                                ActiveCooldownConfig.get().staminaRecovery.seconds(0.0)));
            }
            return text.toString();
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Whole numbers print with no decimal point and everything else gets one decimal place: 3.0
     * gives "3" and 2.34 gives "2.3". Locale.ROOT keeps the decimal separator a dot in every
     * client locale.
     */
    private static String formatDecimal(double value) {
        return Math.abs(value - Math.rint(value)) < 0.000000001
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Fainted and null members are always skipped. With no context, it returns every sent-out
     * member. With a context UUID, it returns at most one member, matched by either the Pokémon
     * UUID or its entity UUID, and stops at the first match. Reflection errors are thrown to the
     * caller.
     */
    private static List<Object> previewPokemon(UUID contextPokemon) throws Exception {
        Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                .getField("INSTANCE").get(null);
        Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
        // A party that is not iterable counts as empty, and callers treat that as "no preview".
        if (!(partyObject instanceof Iterable<?> party)) return List.of();
        List<Object> result = new ArrayList<>();
        for (Object pokemon : party) {
            if (pokemon == null || Boolean.TRUE.equals(
                    invokeNoArgs(pokemon, "isFainted"))) continue;
            if (contextPokemon == null) {
                if (isPreviewPokemonSentOut(pokemon)) result.add(pokemon);
                continue;
            }
            Object pokemonUuid = invokeNoArgs(pokemon, "getUuid");
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (contextPokemon.equals(pokemonUuid)
                    || (entity != null && contextPokemon.equals(
                    invokeNoArgs(entity, "getUUID")))) {
                result.add(pokemon);
                break;
            }
        }
        return result;
    }

    /**
     * The state's class is compared by simple name only. If reading the state fails or it is
     * another state, having a live entity still counts as sent out.
     */
    private static boolean isPreviewPokemonSentOut(Object pokemon) {
        try {
            Object state = invokeNoArgs(pokemon, "getState");
            if (state != null && state.getClass().getSimpleName().equals("SentOutState")) {
                return true;
            }
        } catch (Throwable ignored) {}
        try { return invokeNoArgs(pokemon, "getEntity") != null; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Tries the display name first, then the species name, and finally the literal "Pokémon", so
     * the tooltip always gets some label.
     */
    private static String previewPokemonName(Object pokemon) {
        try {
            Object display = invokeNoArgs(pokemon, "getDisplayName");
            if (display instanceof Component component) return component.getString();
            if (display != null) return display.toString();
        } catch (Throwable ignored) {}
        try {
            Object species = invokeNoArgs(pokemon, "getSpecies");
            Object name = species == null ? null : invokeNoArgs(species, "getName");
            return name == null ? "Pokémon" : name.toString();
        } catch (Throwable ignored) { return "Pokémon"; }
    }

    /**
     * Lower-cases everything after the first character, so "FIRE" becomes "Fire"; null or empty
     * input gives "Normal".
     */
    private static String capitalize(String value) {
        return value == null || value.isEmpty() ? "Normal"
                : Character.toUpperCase(value.charAt(0))
                + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike the Back entries built inline in the two wheels, this one returns to the survival
     * wheel.
     */
    private static InteractWheelOption backOption(UUID contextPokemon) {
        return option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite,
                () -> openSurvivalWheel(contextPokemon));
    }

    private static void executeStandaloneAction(String action, UUID contextPokemon) {
        sendServerCommand(StandaloneActionRoute.command(contextPokemon, action));
    }

    /**
     * Every action first needs a Pokémon for the context. Names are matched case-insensitively,
     * and any name not listed, such as ATTACK or IDLE, needs nothing more.
     */
    private static boolean isStandaloneActionAvailableForContext(String action, UUID contextPokemon) {
        if (!hasPokemonForContext(contextPokemon)) return false;
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "SCOUT" -> hasCapabilityForContext(contextPokemon, FieldCapability.SCOUT);
            case "LIGHT" -> hasTypeForContext(contextPokemon, "electric");
            case "FISH" -> hasCapabilityForContext(contextPokemon, FieldCapability.FISH);
            case "FILL WATER", "WATER BREATHING" -> hasTypeForContext(contextPokemon, "water");
            case "STAMINA RECOVERY" -> hasTypeForContext(contextPokemon, "fairy");
            case "TREE CHOP" -> hasWoodcuttingPokemonForContext(contextPokemon);
            case "GROW" -> hasTypeForContext(contextPokemon, "grass");
            // HARVEST and CLEANSE each accept either of two types, so a fairy Pokémon qualifies
            // for both as well as for STAMINA RECOVERY.
            case "HARVEST" -> hasTypeForContext(contextPokemon, "grass")
                    || hasTypeForContext(contextPokemon, "fairy");
            case "REPAIR" -> hasTypeForContext(contextPokemon, "steel");
            case "COOK" -> hasTypeForContext(contextPokemon, "fire");
            case "NIGHTMARE" -> hasTypeForContext(contextPokemon, "dark");
            case "SHIFT" -> hasTypeForContext(contextPokemon, "ghost");
            case "FREEZE" -> hasTypeForContext(contextPokemon, "ice");
            case "TELEPORT" -> hasTypeForContext(contextPokemon, "psychic");
            case "CLEANSE" -> hasTypeForContext(contextPokemon, "poison")
                    || hasTypeForContext(contextPokemon, "fairy");
            default -> true;
        };
    }

    /**
     * True if any grass, water or psychic member, tunnel-capable member, or farming action is
     * available; the farming check repeats the grass test through GROW and HARVEST.
     */
    private static boolean hasAnyWorkActionForContext(UUID contextPokemon) {
        return hasTypeForContext(contextPokemon, "grass")
                || hasTypeForContext(contextPokemon, "water")
                || hasTypeForContext(contextPokemon, "psychic")
                || hasTunnelPokemonForContext(contextPokemon)
                || hasAnyFarmingActionForContext(contextPokemon);
    }

    /**
     * A member only counts if it is not fainted, not exhausted, has a live entity, and that entity
     * is in the same level object the client is showing.
     */
    private static boolean hasCapabilityForContext(UUID contextPokemon,
                                                   FieldCapability capability) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null) return false;
            Object client = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) return false;
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(
                        invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                // The levels are compared by reference, so an entity left in another dimension's
                // level never counts.
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) continue;
                // Here the context is matched only against the entity UUID, not the Pokémon UUID
                // that previewPokemon also accepts.
                if (contextPokemon != null && !contextPokemon.equals(
                        invokeNoArgs(entity, "getUUID"))) continue;
                if (PokemonCapabilityResolver.has(pokemon, capability)) return true;
            }
            return false;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Field Survival] Could not inspect Field "
                        + "capability for radial availability.");
                error.printStackTrace();
            }
            return false;
        }
    }

    /**
     * TREE CHOP counts as a farming action here, so a woodcutting-capable species enables farming
     * even without grass or fairy type.
     */
    private static boolean hasAnyFarmingActionForContext(UUID contextPokemon) {
        return isStandaloneActionAvailableForContext("GROW", contextPokemon)
                || isStandaloneActionAvailableForContext("HARVEST", contextPokemon)
                || isStandaloneActionAvailableForContext("TREE CHOP", contextPokemon);
    }

    /**
     * Uses the same filters as hasCapabilityForContext, but qualifies a member by species id
     * through WoodcuttingConfig instead of by capability.
     */
    private static boolean hasWoodcuttingPokemonForContext(UUID contextPokemon) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null) return false;
            Object client = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) return false;
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(
                        invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) continue;
                if (contextPokemon != null && !contextPokemon.equals(
                        invokeNoArgs(entity, "getUUID"))) continue;
                if (WoodcuttingConfig.isCapableSpecies(
                        CobblemonFieldAccess.speciesId(pokemon))) return true;
            }
            return false;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Field Survival] Could not inspect "
                        + "woodcutting capability for radial availability.");
                error.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Shorthand for entries that always use the neutral white colour.
     */
    private static InteractWheelOption option(ResourceLocation icon, boolean enabled,
                                              String tooltip, Runnable action) {
        return option(icon, enabled, tooltip, ClientWheelIntegration::neutralWhite, action);
    }

    /**
     * Splits whole seconds into minutes and zero-padded seconds: 125 gives "2:05" and 45 gives
     * "0:45".
     */
    private static String formatCooldown(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Action names match case-insensitively, and the first matching branch wins. An unknown action
     * changes nothing. The seconds value passes through Math.max(0, seconds), so a negative
     * duration becomes an immediate end.
     */
    public static void setActionCooldown(String action, String pokemonUuid, int seconds) {
        // reset_all ignores pokemonUuid and seconds and zeroes every deadline. It leaves the
        // recorded connection as it is.
        if ("reset_all".equalsIgnoreCase(action)) {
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
            waterBreathingCooldownUntilMillis.clear();
            teleportCooldownUntilMillis.clear();
            cobwebWallCooldownUntilMillis.clear();
            return;
        }
        if ("buff".equalsIgnoreCase(action)) {
            recordPokemonCooldown(buffCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        if ("debuff".equalsIgnoreCase(action)) {
            recordPokemonCooldown(debuffCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        // Party-wide actions ignore pokemonUuid entirely; a later call simply overwrites the
        // single deadline.
        if ("shift".equalsIgnoreCase(action)) {
            shiftCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("water_spray".equalsIgnoreCase(action)) {
            waterSprayCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("updraft".equalsIgnoreCase(action)) {
            updraftCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("mend_wounds".equalsIgnoreCase(action)) {
            mendWoundsCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("stamina_recovery".equalsIgnoreCase(action)) {
            staminaRecoveryCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("pokemon_heal".equalsIgnoreCase(action)) {
            pokemonHealCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        // Computes the same end time as cooldownEndMillis inline. A string that UUID.fromString
        // rejects is dropped without recording anything.
        if ("cleanse".equalsIgnoreCase(action)) {
            try {
                cleanseCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Both the spaced and the underscored spelling reach the same map.
        if ("cobweb wall".equalsIgnoreCase(action) || "cobweb_wall".equalsIgnoreCase(action)) {
            try {
                cobwebWallCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Before writing, a connection that differs by identity from the recorded one clears this
        // map. This keeps deadlines from an earlier session from carrying over, and the new
        // connection is then remembered.
        if ("build_campfire".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != comboCooldownConnection) {
                buildCampfireCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            // The key is not parsed as a UUID, so any string is accepted and stored as given.
            buildCampfireCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("improvised_bed".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            // Same reset as build_campfire, but only the bed map is cleared. Because the
            // connection field is shared, whichever string-keyed action first sees a new
            // connection is the only map emptied for it.
            if (connection != comboCooldownConnection) {
                improvisedBedCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            improvisedBedCooldownUntilMillis.put(pokemonUuid, cooldownEndMillis(seconds));
            return;
        }
        if ("earth_refuge".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != comboCooldownConnection) {
                earthRefugeCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            earthRefugeCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("stormcall".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != comboCooldownConnection) {
                stormcallCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            stormcallCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("heatwave".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != comboCooldownConnection) {
                heatWaveCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            heatWaveCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("berry_bloom".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != comboCooldownConnection) {
                berryBloomCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }
            berryBloomCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        // Like cleanse: the key must parse as a UUID, or nothing is stored.
        if ("repair".equalsIgnoreCase(action)) {
            try {
                repairCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Two spellings accepted; parsing and invalid-UUID handling happen in
        // recordPokemonCooldown.
        if ("water breathing".equalsIgnoreCase(action) || "water_breathing".equalsIgnoreCase(action)) {
            recordPokemonCooldown(waterBreathingCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        // Last branch, so no return is needed. Anything that falls past it is ignored.
        if ("teleport".equalsIgnoreCase(action)) {
            recordPokemonCooldown(teleportCooldownUntilMillis, pokemonUuid, seconds);
        }
    }

    /**
     * Stores a deadline under the parsed UUID. An unparseable string is swallowed, and the map
     * keeps any earlier entry.
     */
    private static void recordPokemonCooldown(Map<UUID, Long> cooldowns, String pokemonUuid, int seconds) {
        try {
            cooldowns.put(UUID.fromString(pokemonUuid), cooldownEndMillis(seconds));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The duration is clamped before being multiplied by a long, so a large seconds value cannot
     * overflow int arithmetic. For example, seconds 30 gives now + 30000, and seconds -5 gives
     * now, which reads as ready at once.
     */
    private static long cooldownEndMillis(int seconds) {
        return System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
    }

    /**
     * A null UUID or a missing entry both yield 0 seconds.
     */
    private static long simplePokemonCooldownSeconds(Map<UUID, Long> cooldowns, UUID pokemonUuid) {
        if (pokemonUuid == null) {
            return 0L;
        }
        return remainingCooldownSeconds(cooldowns.getOrDefault(pokemonUuid, 0L));
    }

    /**
     * Rounds up to whole seconds, so any leftover fraction still shows as a full second. For
     * example, 1500 ms gives (1500+999)/1000 = 2, 1000 ms gives 1, and 1 ms gives 1. Zero or a
     * negative value gives 0.
     */
    private static long remainingCooldownSeconds(long cooldownUntilMillis) {
        long remaining = cooldownUntilMillis - System.currentTimeMillis();
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    /**
     * Stormcall needs three different party members: one electric, one water and one fire. A trio
     * is ready when its slowest member is ready, and the result is the soonest such moment across
     * every possible trio.
     */
    private static long stormcallCooldownSeconds() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object player = readField(minecraft, "player");
            if (player == null) {
                return 0L;
            }
            // The world string comes from the player's level dimension. It must equal the prefix
            // used when the deadline was recorded, or the lookup misses and the member reads as
            // ready.
            String world = String.valueOf(invokeNoArgs(invokeNoArgs(invokeNoArgs(player, "level"), "dimension"), "location"));
            // Reads the static INSTANCE field of the Cobblemon client class by name. A missing
            // class or field throws into the catch below.
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            // A party that is not Iterable counts as no cooldown.
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            List<StormCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                // Fainted members, exhausted members, and members without a spawned entity in the
                // player's level (compared by identity) cannot take part, so they are left out of
                // every trio.
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(player, "level")) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                // Remaining milliseconds, never negative.
                long remaining = Math.max(0L, stormcallCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new StormCandidate(
                        id,
                        hasPokemonType(pokemon, "electric"),
                        hasPokemonType(pokemon, "water"),
                        hasPokemonType(pokemon, "fire"),
                        remaining
                ));
            }
            // Tries every electric, water and fire assignment with three distinct IDs. A dual-type
            // member may fill different roles in different trios, but never two roles in the same
            // trio. For example, with electric A at 5000 ms, electric B at 1200, water C at 0 and
            // fire D at 2000, trio A-C-D gives 5000 and trio B-C-D gives 2000, so the best is 2000
            // ms, which is 2 s.
            for (StormCandidate electric : candidates) {
                if (!electric.electric) {
                    continue;
                }
                for (StormCandidate water : candidates) {
                    if (!water.water || water.id.equals(electric.id)) {
                        continue;
                    }
                    for (StormCandidate fire : candidates) {
                        if (fire.fire && !fire.id.equals(electric.id) && !fire.id.equals(water.id)) {
                            best = Math.min(best, Math.max(electric.remaining, Math.max(water.remaining, fire.remaining)));
                        }
                    }
                }
            }
            // If no complete trio exists, best stays at MAX_VALUE and 0 is reported. Otherwise the
            // value is rounded up to seconds.
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Heat Wave pairs two distinct members, one fire and one flying, using the same usability
     * filters and the same world-prefixed keys as stormcall.
     */
    private static long heatWaveCooldownSeconds() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            // mc.level is dereferenced directly. A null level raises an exception that the catch
            // turns into 0.
            String world = String.valueOf(mc.level.dimension().location());
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            List<HeatCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, heatWaveCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new HeatCandidate(
                        id,
                        hasPokemonType(pokemon, "fire"),
                        hasPokemonType(pokemon, "flying"),
                        remaining
                ));
            }
            // For each fire and flying pair with different IDs, the pair waits for its slower
            // member, and the soonest pair wins. For example, fire 3000 with flying 8000 gives
            // 8000, and the same fire with another flying at 1000 gives 3000, so the result is 3
            // s.
            for (HeatCandidate fire : candidates) {
                if (!fire.fire) {
                    continue;
                }
                for (HeatCandidate flying : candidates) {
                    if (flying.flying && !flying.id.equals(fire.id)) {
                        best = Math.min(best, Math.max(fire.remaining, flying.remaining));
                    }
                }
            }
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's Heat Wave roles and remaining milliseconds.
     */
    private record HeatCandidate(UUID id, boolean fire, boolean flying, long remaining) {
    }

    /**
     * Berry Bloom follows the same pairing as heatWaveCooldownSeconds, but with a water member and
     * a distinct grass member.
     */
    private static long berryBloomCooldownSeconds() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            String world = String.valueOf(mc.level.dimension().location());
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            List<BloomCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, berryBloomCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new BloomCandidate(
                        id,
                        hasPokemonType(pokemon, "water"),
                        hasPokemonType(pokemon, "grass"),
                        remaining
                ));
            }
            for (BloomCandidate water : candidates) {
                if (!water.water) {
                    continue;
                }
                for (BloomCandidate grass : candidates) {
                    if (grass.grass && !grass.id.equals(water.id)) {
                        best = Math.min(best, Math.max(water.remaining, grass.remaining));
                    }
                }
            }
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's Berry Bloom roles and remaining milliseconds.
     */
    private record BloomCandidate(UUID id, boolean water, boolean grass, long remaining) {
    }

    /**
     * Repair is a single-Pokémon action. With contextPokemon set, only that member is checked;
     * with null, any steel member counts, and the one that is ready soonest decides.
     */
    private static long repairCooldownSeconds(UUID contextPokemon) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            for (Object pokemon : party) {
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                if (contextPokemon != null && !contextPokemon.equals(id)) {
                    continue;
                }
                // Unlike the combo readers, this loop does not skip fainted or exhausted members.
                // It only requires the steel type and an entity in the current level.
                if (!hasPokemonType(pokemon, "steel")) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                // Looks up by plain UUID, with no world prefix, matching how the repair branch
                // records it.
                best = Math.min(best, Math.max(0L, repairCooldownUntilMillis.getOrDefault(id, 0L) - now));
            }
            // If there is no qualifying steel member, the result is 0 rather than a cooldown.
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Reads the deadline stored by the cobweb wall branch, using the UUID from
     * CobblemonFieldAccess. A null Pokémon or any failure gives 0.
     */
    private static long cobwebWallCooldownSeconds(Pokemon pokemon) {
        if (pokemon == null) {
            return 0L;
        }
        try {
            UUID id = CobblemonFieldAccess.uuid(pokemon);
            long remaining = cobwebWallCooldownUntilMillis.getOrDefault(id, 0L) - System.currentTimeMillis();
            return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's stormcall roles and remaining milliseconds.
     */
    private record StormCandidate(UUID id, boolean electric, boolean water, boolean fire, long remaining) {
    }

    /**
     * Unlike the other combo readers, this one also runs the connection check, so a fresh session
     * clears stale campfire deadlines even before any new cooldown arrives.
     */
    private static long buildCampfireCooldownSeconds() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object connection = minecraft.getConnection();
            if (connection != comboCooldownConnection) {
                buildCampfireCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }

            Object player = readField(minecraft, "player");
            if (player == null) {
                return 0L;
            }
            String world = String.valueOf(invokeNoArgs(invokeNoArgs(invokeNoArgs(player, "level"), "dimension"), "location"));
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            List<CampfireCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(player, "level")) {
                    continue;
                }
                boolean fire = hasPokemonType(pokemon, "fire");
                boolean grass = hasPokemonType(pokemon, "grass");
                // Members that are neither fire nor grass can never join a pair, so they are
                // dropped before their cooldown is looked up.
                if (!fire && !grass) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, buildCampfireCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new CampfireCandidate(id, fire, grass, remaining));
            }

            // Pairs a fire member with a different grass member, and each pair waits for its
            // slower member. A member that is both fire and grass cannot pair with itself but can
            // partner another member. For example, fire-grass X at 4000 ms with grass Y at 0 gives
            // 4000, which is 4 s.
            long shortestPair = Long.MAX_VALUE;
            for (CampfireCandidate fire : candidates) {
                if (!fire.fire) {
                    continue;
                }
                for (CampfireCandidate grass : candidates) {
                    if (grass.grass && !fire.id.equals(grass.id)) {
                        shortestPair = Math.min(shortestPair, Math.max(fire.remainingMillis, grass.remainingMillis));
                    }
                }
            }
            return shortestPair == Long.MAX_VALUE ? 0L : (shortestPair + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Type flags and remaining milliseconds for one usable fire or grass member.
     */
    private record CampfireCandidate(UUID id, boolean fire, boolean grass, long remainingMillis) {
    }

    /**
     * Only the seconds part of the status is exposed; the boolean it also carries is not used
     * here.
     */
    private static long improvisedBedCooldownSeconds() {
        return improvisedBedStatus().cooldownSeconds();
    }

    /**
     * Gathers bug and grass members with their remaining milliseconds and leaves the pairing
     * decision to FieldCommandPairCooldown.resolve. Without a loaded level it reports false with 0
     * seconds.
     */
    private static FieldCommandPairCooldown.Status improvisedBedStatus() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return new FieldCommandPairCooldown.Status(false, 0L);
        }
        String world = String.valueOf(minecraft.level.dimension().location());
        long now = System.currentTimeMillis();
        List<FieldCommandPairCooldown.Candidate<UUID>> candidates = new ArrayList<>();
        // Members come from actionCapableFieldedCommandPokemon rather than from the raw party scan
        // the other readers use. A member whose types cannot be read is skipped, and that does not
        // abort the whole status.
        for (Pokemon pokemon : actionCapableFieldedCommandPokemon()) {
            final List<String> types;
            try {
                types = CobblemonFieldAccess.types(pokemon);
            } catch (Exception ignored) {
                continue;
            }
            boolean bug = types.contains("bug");
            boolean grass = types.contains("grass");
            if (!bug && !grass) {
                continue;
            }
            UUID id = pokemon.getUuid();
            // Uses the same world-prefixed key form as the other combo deadlines. A missing entry
            // counts as 0 ms remaining.
            long remaining = Math.max(0L, improvisedBedCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
            candidates.add(new FieldCommandPairCooldown.Candidate<>(id, bug, grass, remaining));
        }
        return FieldCommandPairCooldown.resolve(candidates);
    }

    // Pairs a Ground/Rock Pokemon (fire slot) with a different Psychic Pokemon (grass slot);
    // cooldowns are dropped whenever the client connection changes.
    private static long earthRefugeCooldownSeconds() {
        // Returns the whole seconds until the soonest valid pair is off cooldown. It returns 0
        // when a pair is ready, when no pair exists, or when anything fails.
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();

            Object connection = minecraft.getConnection();
            // Must run before the player check so that a disconnect followed by a reconnect still
            // drops the old deadlines, even while the player is null.
            if (connection != comboCooldownConnection) {
                earthRefugeCooldownUntilMillis.clear();
                comboCooldownConnection = connection;
            }

            // The player is null before a world is joined, so no cooldown is shown.
            Object localPlayer = readField(minecraft, "player");

            if (localPlayer == null) {
                return 0L;
            }

            Object dimension = invokeNoArgs(
                    invokeNoArgs(localPlayer, "level"),
                    "dimension"
            );
            // The dimension id forms the first half of every cooldown key read below.
            String dimensionId = String.valueOf(invokeNoArgs(dimension, "location"));

            Object cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return 0L;
            }

            long now = System.currentTimeMillis();
            List<CampfireCandidate> candidates = new ArrayList<>();

            for (Object pokemon : pokemonItems) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }

                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                // The level is compared by reference. A Pokemon is used only if its entity exists
                // and sits in the same level object as the local player.
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(localPlayer, "level")) {
                    continue;
                }

                boolean earth = hasPokemonType(pokemon, "ground") || hasPokemonType(pokemon, "rock");
                boolean psychic = hasPokemonType(pokemon, "psychic");

                if (!earth && !psychic) {
                    continue;
                }

                java.util.UUID pokemonId = (java.util.UUID) invokeNoArgs(pokemon, "getUuid");
                String key = dimensionId + "|" + pokemonId;
                // An expired deadline gives a negative difference, which is clamped to 0. For
                // example, a deadline 1500 ms ahead gives 1500, and one 200 ms past gives 0.
                long remaining = Math.max(
                        0L,
                        earthRefugeCooldownUntilMillis.getOrDefault(key, 0L) - now
                );

                candidates.add(new CampfireCandidate(
                        pokemonId,
                        earth,
                        psychic,
                        remaining
                ));
            }

            // Both members of a pair must be ready, so a pair waits for the larger of its two
            // remainders, and the result is the smallest of those over all pairs. Example: earth A
            // at 4000 ms with psychic B at 0 and psychic C at 9000 gives pairs A–B 4000 and A–C
            // 9000, so best is 4000.
            long best = Long.MAX_VALUE;

            for (CampfireCandidate earth : candidates) {
                if (!earth.fire) {
                    continue;
                }

                for (CampfireCandidate psychic : candidates) {
                    // The id check stops a Pokemon that is both Ground/Rock and Psychic from
                    // pairing with itself, though it can still pair with another member.
                    if (!psychic.grass || earth.id.equals(psychic.id)) {
                        continue;
                    }

                    best = Math.min(
                            best,
                            Math.max(earth.remainingMillis, psychic.remainingMillis)
                    );
                }
            }

            // No usable pair also yields 0, so this value alone cannot tell "ready" apart from
            // "impossible".
            if (best == Long.MAX_VALUE) {
                return 0L;
            }

            // Ceiling division to seconds: 4000 ms gives 4, 4001 ms gives 5, and 1 ms gives 1.
            return (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            // Catches Throwable, so a missing Cobblemon class or a failed reflective call is
            // reported as no cooldown.
            return 0L;
        }
    }

    /**
     * Replaces the current screen with Cobblemon's wheel GUI. The Multimap lets several options
     * share one orientation.
     */
    private static void openWheel(
            com.google.common.collect.Multimap<
                    com.cobblemon.mod.common.client.gui.interact.wheel.Orientation,
                    com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption
                    > options,
            Component title
    ) {
        net.minecraft.client.Minecraft.getInstance().setScreen(
                new com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelGUI(
                        options,
                        title
                )
        );
    }

    /**
     * A null Pokemon sends the base command alone. Otherwise the UUID is appended after a single
     * space.
     */
    private static void sendContextCommand(
            String baseCommand,
            UUID pokemon
    ) {
        if (pokemon == null) {
            sendServerCommand(baseCommand);
        } else {
            sendServerCommand(baseCommand + " " + pokemon);
        }
    }

    /**
     * A null context matches any summoned, non-fainted party member in the player's level. A UUID
     * narrows the match to the member whose entity has that UUID.
     */
    private static boolean hasPrimaryTypeForContext(
            UUID pokemon,
            String type
    ) {
        if (pokemon == null) {
            return findSummonedPokemonOfPrimaryType(null, type) != null;
        }

        return findSummonedPokemonOfPrimaryType(pokemon, type) != null;
    }

    /**
     * Returns the entity, not the party Pokemon, of the first match in party order.
     * requestedEntity is compared with the entity's getUUID. It returns null when there is no
     * player, the party is not iterable, nothing matches, or a call fails.
     */
    private static Object findSummonedPokemonOfPrimaryType(
            UUID requestedEntity,
            String type
    ) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            Object player = readField(minecraft, "player");

            if (player == null) {
                return null;
            }

            Class<?> cobblemonClientClass = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            );

            Object cobblemonClient = cobblemonClientClass
                    .getField("INSTANCE")
                    .get(null);

            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonList)) {
                return null;
            }

            Object localLevel = invokeNoArgs(player, "level");

            for (Object pokemon : pokemonList) {
                if (pokemon == null) {
                    continue;
                }

                if (Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                if (entity == null) {
                    continue;
                }

                // Reference comparison. An entity in another dimension's level is skipped.
                if (invokeNoArgs(entity, "level") != localLevel) {
                    continue;
                }

                Object entityUuid = invokeNoArgs(entity, "getUUID");

                if (requestedEntity != null && !requestedEntity.equals(entityUuid)) {
                    continue;
                }

                // Only the first listed type is tested, so a member whose matching type is second
                // in its types list does not count here.
                if (hasPokemonPrimaryType(pokemon, type)) {
                    return entity;
                }
            }

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive comparison of the first element of getTypes. An empty or non-iterable type
     * list, or a null name, gives false. Reflective errors propagate to the caller's catch.
     */
    private static boolean hasPokemonPrimaryType(
            Object pokemon,
            String type
    ) throws Exception {
        Object types = invokeNoArgs(pokemon, "getTypes");

        if (!(types instanceof Iterable<?> typeList)) {
            return false;
        }

        Iterator<?> iterator = typeList.iterator();

        if (!iterator.hasNext()) {
            return false;
        }

        Object primaryType = iterator.next();
        Object name = invokeNoArgs(primaryType, "getName");

        return name != null && type.equalsIgnoreCase(name.toString());
    }

    /**
     * A null context asks whether any summoned member has the type. A UUID asks about that
     * specific Pokemon only.
     */
    private static boolean hasTypeForContext(
            UUID pokemon,
            String type
    ) {
        if (pokemon == null) {
            return hasSummonedPokemonType(type);
        }

        return isSummonedPokemonType(pokemon, type);
    }

    /**
     * Returns the seconds until a Fairy- or Poison-type member, or the one chosen by
     * contextPokemon, can cleanse. The same rounding-up is used as for earth refuge.
     */
    private static long cleanseCooldownSeconds(UUID contextPokemon) {
        long now = System.currentTimeMillis();
        long bestRemaining = Long.MAX_VALUE;

        try {
            Minecraft.getInstance();
            Object cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> pokemonItems)) {
                return 0L;
            }
            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null) {
                    continue;
                }
                // The context is matched against the entity UUID, while the cooldown below is
                // looked up by the party getUuid.
                if (contextPokemon != null && !contextPokemon.equals(invokeNoArgs(entity, "getUUID"))) {
                    continue;
                }
                if (!hasPokemonType(pokemon, "fairy") && !hasPokemonType(pokemon, "poison")) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = cleanseCooldownUntilMillis.getOrDefault(id, 0L) - now;
                // One ready candidate is enough to make the action available now, so the loop
                // stops early.
                if (remaining <= 0L) {
                    return 0L;
                }
                bestRemaining = Math.min(bestRemaining, remaining);
            }
        } catch (Throwable ignored) {
            return 0L;
        }

        // When every candidate is waiting, the shortest wait is rounded up. For example, 2500 and
        // 7000 ms give 3. When there are no candidates, the result is 0.
        return bestRemaining == Long.MAX_VALUE ? 0L : (bestRemaining + 999L) / 1000L;
    }

    /**
     * True when an eligible, non-fainted, summoned member in the player's level can dig a width by
     * height tunnel according to TunnelCapabilityService. A non-null context limits the check to
     * that entity.
     */
    private static boolean hasTunnelSizeForContext(UUID context, int width, int height) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            Object localPlayer = readField(minecraft, "player");

            if (localPlayer == null) {
                return false;
            }

            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return false;
            }

            Object level = invokeNoArgs(localPlayer, "level");

            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || !TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                if (entity == null || invokeNoArgs(entity, "level") != level) {
                    continue;
                }

                Object entityUuid = invokeNoArgs(entity, "getUUID");

                if (context != null && !context.equals(entityUuid)) {
                    continue;
                }

                if (TunnelCapabilityService.evaluate(pokemon).supports(width, height)) {
                    return true;
                }
            }
        } catch (Throwable error) {
            // Only the first failure is logged with its stack trace, so that repeated failures do
            // not flood the log.
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println(
                        "[Cobblemon Survival] Could not calculate Rock tunnel unlocks for the radial."
                );
                error.printStackTrace();
            }
            return false;
        }

        return false;
    }

    private static boolean hasTunnelStaircaseForContext(UUID context) {
        return anyTunnelPokemon(context, true);
    }

    private static boolean hasTunnelPokemonForContext(UUID context) {
        return anyTunnelPokemon(context, false);
    }

    /**
     * True for the first eligible, non-fainted member whose entity is in the client's current
     * level and matches the context. A null context accepts any such member. Failures give false
     * silently.
     */
    private static boolean anyTunnelPokemon(UUID context, boolean requireStaircase) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();

            if (minecraft.player == null) {
                return false;
            }

            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return false;
            }

            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || !TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                // Checks against the client's level field directly instead of reading the player's
                // level reflectively.
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) {
                    continue;
                }

                if (context == null || context.equals(invokeNoArgs(entity, "getUUID"))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Translates the key, adds a gray requirement line to disabled options, and prefixes a legacy
     * colour code derived from tooltipColour. The colour supplier is called once here, so the
     * tooltip colour is fixed when the option is built. The wheel's own colour is always
     * neutralWhite.
     */
    private static com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption option(
            ResourceLocation textureIconLocation,
            boolean isActive,
            String tooltipTranslationKey,
            kotlin.jvm.functions.Function0<Vector3f> tooltipColour,
            Runnable action
    ) {
        String tooltip = net.minecraft.client.resources.language.I18n.get(
                tooltipTranslationKey
        );
        // Active options never get a requirement line. A key with no entry in disabledRequirement
        // gives null, so nothing is appended.
        String requirement = isActive ? null : disabledRequirement(tooltipTranslationKey);

        // Skips the extra line when the translated text already states a requirement, so it does
        // not appear twice.
        if (requirement != null && !tooltip.contains("Requires ")) {
            tooltip = tooltip + "\n§7" + requirement;
        }

        // Repair section signs that were decoded with the wrong charset
        tooltip = tooltip.replace("\u00c2\u00a77", "§7");

        String legacyTooltipColour = tooltipColourCode(
                tooltipColour.invoke()
        );
        // Strips one leading section-sign formatting code (0–9, a–f, k–o, r, in either case) so
        // the computed colour replaces it rather than stacking. For example, "§aHarvest" with a
        // red colour becomes "§cHarvest".
        tooltip = legacyTooltipColour + tooltip.replaceFirst("^\\u00A7[0-9a-fk-orA-FK-OR]", "");

        return new com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption(
                textureIconLocation,
                null,
                isActive,
                tooltip,
                ClientWheelIntegration::neutralWhite,
                () -> {
                // Cobblemon expects a Kotlin Function0, so the Runnable is wrapped and returns
                // Unit.
                action.run();

                return kotlin.Unit.INSTANCE;
        }
        );
    }

    /**
     * Maps option translation keys to the requirement text shown on disabled options.
     * Capability-based entries take their wording from PokemonCapabilityResolver. Keys must match
     * exactly the ones passed to option.
     */
    private static String disabledRequirement(String translationKey) {
        return switch (translationKey) {
            // Generic actions that need only some available summoned Pokemon.
            case "cobblemonfieldsurvival.ui.combat_tasks",
                    "cobblemonfieldsurvival.ui.support_tasks",
                    "cobblemonfieldsurvival.ui.camp_tasks",
                    "cobblemonfieldsurvival.ui.movement_commands",
                    "cobblemonfieldsurvival.ui.sleep",
                    "cobblemonfieldsurvival.ui.wake_up",
                    "cobblemonfieldsurvival.ui.eat" ->
                    "Requires an available summoned Pokemon.";
            case "cobblemonfieldsurvival.ui.tree_chop" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.CHOP_TREES);
            case "cobblemonfieldsurvival.ui.mobility_tasks", "cobblemonfieldsurvival.ui.exploration_tasks" ->
                    "Requires a Flying-, Psychic-, or Ghost-type Pokemon.";
            case "cobblemonfieldsurvival.ui.resources_tasks", "cobblemonfieldsurvival.ui.work_tasks" ->
                    "Requires a Pokemon with a compatible Field Skill.";
            case "cobblemonfieldsurvival.ui.keep_warm",
                    "cobblemonfieldsurvival.ui.dry_me",
                    "cobblemonfieldsurvival.ui.cook" ->
                    "Requires a Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.shade_me" ->
                    "Requires a Grass-type Pokemon.";
            case "cobblemonfieldsurvival.ui.forage" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.FORAGE);
            case "cobblemonfieldsurvival.ui.fishing", "cobblemonfieldsurvival.ui.water_resources" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.FISH);
            case "cobblemonfieldsurvival.ui.spray_me",
                    "cobblemonfieldsurvival.ui.fill_water",
                    "cobblemonfieldsurvival.ui.water_breathing",
                    "cobblemonfieldsurvival.ui.fill_block",
                    "cobblemonfieldsurvival.ui.extinguish" ->
                    "Requires a Water-type Pokemon.";
            case "cobblemonfieldsurvival.ui.icy_wind", "cobblemonfieldsurvival.ui.freeze_food" ->
                    "Requires an Ice-type Pokemon.";
            case "cobblemonfieldsurvival.ui.catch_me",
                    "cobblemonfieldsurvival.ui.updraft",
                    "cobblemonfieldsurvival.ui.scout" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.SCOUT);
            case "cobblemonfieldsurvival.ui.shift" ->
                    "Requires a Ghost-type Pokemon.";
            case "cobblemonfieldsurvival.ui.teleport_to_ping", "cobblemonfieldsurvival.ui.telekinesis" ->
                    "Requires a Psychic-type Pokemon.";
            case "cobblemonfieldsurvival.ui.farming_tasks" ->
                    "Requires a Grass-/Fairy-type or woodcutting-capable Pokemon.";
            case "cobblemonfieldsurvival.ui.grow", "cobblemonfieldsurvival.ui.harvest" ->
                    "Requires a Grass- or Fairy-type Pokemon.";
            case "cobblemonfieldsurvival.ui.tunnel",
                    "cobblemonfieldsurvival.ui.tunnel_forward",
                    "cobblemonfieldsurvival.ui.tunnel_straight_staircase",
                    "cobblemonfieldsurvival.ui.ore_mining" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.MINE);
            case "cobblemonfieldsurvival.ui.repair" ->
                    "Requires a Steel-type Pokemon.";
            case "cobblemonfieldsurvival.ui.mend_wounds", "cobblemonfieldsurvival.ui.stamina_recovery" ->
                    "Requires a Fairy-type Pokemon.";
            case "cobblemonfieldsurvival.ui.cleanse_food", "cobblemonfieldsurvival.ui.cleanse_status" ->
                    "Requires a Fairy- or Poison-type Pokemon.";
            case "cobblemonfieldsurvival.ui.light" ->
                    "Requires an Electric-type Pokemon.";
            case "cobblemonfieldsurvival.ui.nightmare" ->
                    "Requires a Dark-type Pokemon.";
            case "cobblemonfieldsurvival.ui.build_campfire" ->
                    "Requires Grass- and Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.cobweb_wall" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.BUILD_WEBS);
            case "cobblemonfieldsurvival.ui.stormcall" ->
                    "Requires Electric-, Water-, and Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.heatwave" ->
                    "Requires Fire- and Flying-type Pokemon.";
            case "cobblemonfieldsurvival.ui.earth_refuge" ->
                    "Requires Psychic and Ground/Rock Pokemon.";
            case "cobblemonfieldsurvival.ui.improvised_bed" ->
                    "Requires Bug- and Grass-type Pokemon.";
            case "cobblemonfieldsurvival.ui.berry_bloom" ->
                    "Requires Water- and Grass-type Pokemon.";
            // Unknown keys give null, and option then adds no requirement line.
            default -> null;
        };
    }

    /**
     * Returns the colour of the first listed type of the first party member with an entity, or of
     * the member whose entity UUID matches. Fainted state and level are not checked here. It falls
     * back to gray when nothing is found or a call fails.
     */
    private static Vector3f contextTypeColour(UUID requestedPokemon) {
        try {
            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object party = invokeNoArgs(invokeNoArgs(cobblemonClient, "getStorage"), "getParty");

            if (!(party instanceof Iterable<?> pokemon)) {
                return neutralGray();
            }

            for (Object item : pokemon) {
                if (item == null) {
                    continue;
                }

                Object entity = invokeNoArgs(item, "getEntity");

                if (entity == null
                        || (requestedPokemon != null
                        && !requestedPokemon.equals(invokeNoArgs(entity, "getUUID")))) {
                    continue;
                }

                Object types = invokeNoArgs(item, "getTypes");

                if (types instanceof Iterable<?> typeList) {
                    Iterator<?> iterator = typeList.iterator();
                    if (iterator.hasNext()) {
                        Object type = iterator.next();
                        // A null type name becomes the string "null", which typeColour maps to
                        // gray.
                        return typeColour(String.valueOf(invokeNoArgs(type, "getName")));
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return neutralGray();
    }

    /**
     * Several types share one palette colour. A null type becomes an empty string and maps to
     * gray. Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static Vector3f typeColour(String type) {
        return switch ((type == null ? "" : type).toLowerCase(Locale.ROOT)) {
            case "fire" -> fireRed();
            case "water", "ice" -> waterBlue();
            case "grass", "bug" -> grassGreen();
            case "fairy" -> fairyPink();
            case "rock", "ground", "steel" -> rockBeige();
            case "flying" -> flyingBlue();
            case "psychic", "ghost", "dark", "poison" -> psychicPurple();
            case "electric" -> staminaYellow();
            default -> neutralGray();
        };
    }

    /**
     * Maps RGB components, read in the 0 to 1 range, to a legacy chat code using threshold tests
     * in a fixed order where the first match wins. Example: red 0.95, green 0.4, blue 0.8 fails
     * the red, cyan and green tests and matches pink, giving §d.
     */
    private static String tooltipColourCode(Vector3f rgb) {
        if (rgb == null) {
            // With no colour, the tooltip defaults to white.
            return "§f";
        }

        float red = rgb.x();
        float green = rgb.y();
        float blue = rgb.z();

        if (red > 0.92F && green < 0.45F && blue < 0.45F) {
            return "§c"; // red
        }
        if (blue > 0.85F && red < 0.40F) {
            return "§b"; // cyan/blue-teal
        }
        if (green > 0.85F && red < 0.50F) {
            return "§a"; // green
        }
        if (red > 0.90F && blue > 0.65F && green < 0.60F) {
            return "§d"; // pink
        }
        if (red > 0.90F && green > 0.78F && blue < 0.50F) {
            return "§e"; // yellow/electric
        }
        if (red > 0.75F && green > 0.60F && blue < 0.60F) {
            return "§6"; // orange/brown
        }
        if (blue > 0.75F && red > 0.55F && green < 0.60F) {
            return "§5"; // purple
        }
        // Written as negated less-than tests, so a component that is NaN also passes toward white.
        if (!(red < 0.90F) && !(green < 0.90F) && !(blue < 0.90F)) {
            return "§f"; // white
        }
        // Any colour that none of the tests above match falls back to gray.
        return "§7"; // gray
    }

    /**
     * Returns the party member, not its entity, whose entity is in the client level, matches the
     * UUID when one is given, and passes TunnelCapabilityService eligibility; returns null with no
     * player, and reflection errors go to the caller.
     */
    private static Object findContextTunnelPokemon(UUID contextPokemon) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }
        Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
        Object instance = cobblemonClient.getField("INSTANCE").get(null);
        Object storage = invokeNoArgs(instance, "getStorage");
        Object party = invokeNoArgs(storage, "getParty");
        // A party that is not Iterable yields null, as if no member qualified.
        if (party instanceof Iterable<?> members) {
            for (Object pokemon : members) {
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && invokeNoArgs(entity, "level") == mc.level
                        && (contextPokemon == null || contextPokemon.equals(invokeNoArgs(entity, "getUUID")))
                        && TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    /**
     * A null context falls back to "any summoned Pokemon"; otherwise true only when a non-fainted
     * member's entity in the player's level has that UUID, with no stamina check, and any
     * reflection failure gives false.
     */
    private static boolean hasPokemonForContext(UUID contextPokemon) {
        if (contextPokemon == null) {
            return hasAnySummonedPokemon();
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return false;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (party instanceof Iterable<?> members) {
                Object playerLevel = invokeNoArgs(player, "level");
                for (Object pokemon : members) {
                    if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                        continue;
                    }
                    Object entity = invokeNoArgs(pokemon, "getEntity");
                    if (entity == null || invokeNoArgs(entity, "level") != playerLevel) {
                        continue;
                    }
                    Object uuid = invokeNoArgs(entity, "getUUID");
                    if (contextPokemon.equals(uuid)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Passing null as the UUID lets any qualifying member of the right type match.
     */
    private static boolean hasSummonedPokemonType(String expectedType) {
        return findSummonedPokemonOfType(null, expectedType) != null;
    }

    /**
     * True as soon as one member is not fainted, not exhausted and has an entity in the player's
     * level; a null player, a non-Iterable party or any error gives false.
     */
    private static boolean hasAnySummonedPokemon() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return false;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> members)) {
                return false;
            }
            Object playerLevel = invokeNoArgs(player, "level");
            for (Object pokemon : members) {
                if (pokemon == null) {
                    continue;
                }
                if (Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity != null && invokeNoArgs(entity, "level") == playerLevel) {
                    return true;
                }
            }
            return false;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * A null UUID gives false here instead of widening the search to every member.
     */
    private static boolean isSummonedPokemonType(UUID entityUuid, String expectedType) {
        return entityUuid != null && findSummonedPokemonOfType(entityUuid, expectedType) != null;
    }

    /**
     * Returns the entity, not the party member, of the first member in party order that is
     * conscious, not exhausted, in the player's level, matches the UUID when given, and has the
     * type.
     */
    private static Object findSummonedPokemonOfType(UUID requestedEntityUuid, String expectedType) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return null;
            }
            Class<?> cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClient.getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(instance, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> members)) {
                return null;
            }
            Object playerLevel = invokeNoArgs(player, "level");
            for (Object pokemon : members) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != playerLevel) {
                    continue;
                }
                Object entityUuid = invokeNoArgs(entity, "getUUID");
                // A null requested UUID skips this filter, so the first member of the right type
                // is returned.
                if (requestedEntityUuid != null && !requestedEntityUuid.equals(entityUuid)) {
                    continue;
                }
                if (hasPokemonType(pokemon, expectedType)) {
                    return entity;
                }
            }
            return null;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Survival] Could not inspect summoned Pokemon types for radial availability.");
                error.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Compares type names ignoring case, so an expected type of "fire" matches a type named
     * "Fire"; a non-Iterable types value gives false, and reflection errors go to the caller.
     */
    private static boolean hasPokemonType(Object pokemon, String expectedType) throws Exception {
        Object typesObject = invokeNoArgs(pokemon, "getTypes");
        if (!(typesObject instanceof Iterable<?> types)) {
            return false;
        }
        for (Object type : types) {
            Object name = invokeNoArgs(type, "getName");
            if (name != null && expectedType.equalsIgnoreCase(name.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries a public field first, which includes inherited ones, then a declared field of the
     * runtime class only, made accessible, since getDeclaredField does not search superclasses.
     */
    private static Object readField(Object target, String fieldName) throws Exception {
        try {
            return target.getClass().getField(fieldName).get(target);
        } catch (NoSuchFieldException publicFieldMissing) {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        }
    }

    /**
     * Returns the first public one-parameter method of that name whose parameter accepts the
     * argument's runtime class; a null argument matches any such overload, and getMethods has no
     * fixed order, so which overload wins among several is not defined.
     */
    private static Method findCompatibleOneArgMethod(Class<?> owner, String name, Object argument)
            throws NoSuchMethodException {
        for (Method candidate : owner.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == 1
                    && (argument == null || candidate.getParameterTypes()[0].isAssignableFrom(argument.getClass()))) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name + "(compatible argument)");
    }

    /**
     * Finds only public no-argument methods on the runtime class; an exception thrown by the
     * target arrives wrapped in InvocationTargetException.
     */
    private static Object invokeNoArgs(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * Sends two commands; with a null context these are "cbs stop" and "cbsnative action all
     * idle", otherwise both carry the UUID.
     */
    private static void stopAllContext(UUID contextPokemon) {
        String scope = contextPokemon == null ? "all" : contextPokemon.toString();
        sendServerCommand("cbs stop" + (contextPokemon == null ? "" : " " + contextPokemon));
        sendServerCommand("cbsnative action " + scope + " idle");
    }

    /**
     * Casts a 64-block ray from the camera's eye and pings whichever comes first, a living entity
     * or a block face, storing block pings for later tunnel starts.
     */
    private static void pingLookedAtBlock() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Entity camera = minecraft.getCameraEntity();
            Object screen = readField(minecraft, "screen");
            // Nothing is pinged while any screen is open.
            if (camera == null || screen != null) {
                return;
            }
            Vec3 start = camera.getEyePosition(1.0F);
            Vec3 end = start.add(camera.getViewVector(1.0F).scale(64.0D));
            BlockHitResult blockHit = camera.level().clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    camera));
            double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                    ? start.distanceTo(blockHit.getLocation())
                    : Double.POSITIVE_INFINITY;
            LivingEntity entity = null;
            double entityDistance = Double.POSITIVE_INFINITY;
            // The box sweeps from the camera to the ray end and grows by one block, so every
            // entity the ray could touch is a candidate.
            AABB searchBox = camera.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D);
            for (LivingEntity candidate : camera.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                    candidateEntity -> candidateEntity != camera
                            && candidateEntity.isAlive()
                            && !candidateEntity.isRemoved()
                            && candidateEntity.isPickable())) {
                Optional<Vec3> hit =
                        candidate.getBoundingBox().inflate(0.30D).clip(start, end);
                if (hit.isEmpty()) {
                    continue;
                }
                double distance = start.distanceTo(hit.get());
                // Keeps the nearest hit within the 64-block range; a hit at exactly the current
                // best distance does not replace it.
                if (distance <= 64.0D && distance < entityDistance) {
                    entity = candidate;
                    entityDistance = distance;
                }
            }

            // A missed block has infinite distance, so any entity hit wins then; on a tie with a
            // block, the block is pinged.
            if (entity != null && entityDistance < blockDistance) {
                sendServerCommand("cbsnative pingentity " + entity.getUUID());
                return;
            }
            if (blockHit.getType() != HitResult.Type.BLOCK) {
                showClientActionBar("Look at a block or creature before pressing G to ping it.");
                return;
            }
            int x = blockHit.getBlockPos().getX();
            int y = blockHit.getBlockPos().getY();
            int z = blockHit.getBlockPos().getZ();
            String directionName = String.valueOf(blockHit.getDirection()).toUpperCase(Locale.ROOT);
            // Saved before the command is sent, for example "10,64,-3,NORTH" for a hit on a north
            // face.
            lastBlockPing = x + "," + y + "," + z + "," + directionName;
            sendServerCommand("cbsnative ping " + x + "," + y + "," + z + "," + directionName);
        } catch (Throwable error) {
            showClientActionBar("Could not set the destination ping.");
            error.printStackTrace();
        }
    }

    /**
     * Checks that a tunnel-capable Pokemon is available and, for an explicit choice, that it
     * trusts the player; "auto" lets the server pick the Pokemon, and every path closes the
     * screen.
     */
    private static void beginOreMining(UUID contextPokemon) {
        try {
            if (!hasTunnelPokemonForContext(contextPokemon)) {
                showClientActionBar("No conscious tunnel-capable Pokemon is currently summoned.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon != null) {
                Object selected = findContextTunnelPokemon(contextPokemon);
                // When the chosen Pokemon cannot be found, the trust check is skipped and the
                // command is still sent.
                if (selected != null && !TemperTrustManager.trusted(selected)) {
                    showClientChat("This Pokemon will not obey because it does not trust you yet.");
                    showClientActionBar("The selected Pokemon does not trust you enough to mine ore.");
                    Minecraft.getInstance().setScreen(null);
                    return;
                }
            }
            String scope = contextPokemon == null ? "auto" : contextPokemon.toString();
            sendServerCommand("cbs oremine " + scope);
            Minecraft.getInstance().setScreen(null);
        } catch (Throwable error) {
            Minecraft.getInstance().setScreen(null);
            showClientActionBar("Could not start Ore Mining.");
            error.printStackTrace();
        }
    }

    /**
     * Validates the Pokemon and its trust, then either starts a tunnel at once from the stored
     * ping or arms click targeting for processTunnelTargeting.
     */
    private static void beginTunnelTargeting(UUID contextPokemon, int width, int height, String mode) {
        try {
            if (contextPokemon != null && !hasTunnelPokemonForContext(contextPokemon)) {
                showClientActionBar("That Pokemon is not available for tunnelling.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon == null && !hasTunnelPokemonForContext(null)) {
                showClientActionBar("No conscious tunnel-capable Pokemon is currently summoned.");
                Minecraft.getInstance().setScreen(null);
                return;
            }
            if (contextPokemon != null) {
                Object selected = findContextTunnelPokemon(contextPokemon);
                if (selected != null && !TemperTrustManager.trusted(selected)) {
                    showClientChat("This Pokemon will not obey because it does not trust you yet.");
                    showClientActionBar("The selected Pokemon does not trust you enough to tunnel.");
                    Minecraft.getInstance().setScreen(null);
                    return;
                }
            }

            showClientChat(
                    "Ping with G the lower-left corner of your tunnel, then select the tunnel size.");
            String selectedScope = contextPokemon == null ? "auto" : contextPokemon.toString();
            // A previous block ping is used directly as the tunnel start.
            if (lastBlockPing != null) {
                String[] ping = lastBlockPing.split(",");
                // The stored face is upper-case, so it is lowered to match the face names the
                // click path sends.
                String directionName = ping[3].toLowerCase(Locale.ROOT);
                if (!directionName.equals("up") && !directionName.equals("down")) {
                    // Builds one underscore-joined argument, for example "cbs tunnel
                    // 10_64_-3_north_auto_3_3_FORWARD".
                    sendServerCommand("cbs tunnel " + ping[0] + "_" + ping[1] + "_" + ping[2] + "_"
                            + directionName + "_" + selectedScope + "_" + width + "_" + height + "_" + mode);
                } else {
                    showClientActionBar("Tunnel needs a ping on a horizontal wall face.");
                }
                Minecraft.getInstance().setScreen(null);
                return;
            }
            tunnelTargetScope = selectedScope;
            tunnelTargetWidth = width;
            tunnelTargetHeight = height;
            tunnelTargetMode = mode;
            tunnelAwaitingMouseRelease = true;
            // These are replaced once all buttons are released, so they only matter while the
            // release wait is still pending.
            previousLeftMouseDown = mouseButtonDown(0);
            previousRightMouseDown = mouseButtonDown(1);
            Minecraft.getInstance().setScreen(null);
            // Any mode other than "FORWARD" is labelled as a staircase.
            String action = "FORWARD".equals(mode)
                    ? "Tunnel " + width + "x" + height
                    : "Straight Staircase";
            showClientActionBar(action + ": left-click the starting block on a horizontal wall face. Right-click cancels.");
        } catch (Throwable error) {
            tunnelTargetScope = null;
            Minecraft.getInstance().setScreen(null);
            System.err.println("[Cobblemon Survival] Could not enter tunnel targeting mode.");
            error.printStackTrace();
        }
    }

    /**
     * Does nothing unless targeting is armed; it ends targeting when the player is gone and on any
     * error.
     */
    private static void processTunnelTargeting() {
        if (tunnelTargetScope == null) {
            return;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object player = readField(minecraft, "player");
            Object screen = readField(minecraft, "screen");
            if (player == null) {
                tunnelTargetScope = null;
                return;
            }
            if (screen != null) {
                // Targeting pauses while any screen is open.
                return;
            }

            boolean leftMouseDown = mouseButtonDown(0);
            boolean rightMouseDown = mouseButtonDown(1);

            // Ignore clicks until all mouse buttons have been released once.
            if (tunnelAwaitingMouseRelease) {
                if (!leftMouseDown && !rightMouseDown) {
                    tunnelAwaitingMouseRelease = false;
                    previousLeftMouseDown = false;
                    previousRightMouseDown = false;
                }
                previousLeftMouseDown = leftMouseDown;
                previousRightMouseDown = rightMouseDown;
                return;
            }

            // Right-click is checked first, so pressing both buttons at once cancels.
            if (rightMouseDown && !previousRightMouseDown) {
                tunnelTargetScope = null;
                showClientActionBar("Tunnel targeting cancelled.");
                // Consume the click as a cancellation and re-arm the edge detector.
                previousRightMouseDown = true;
                return;
            }

            if (leftMouseDown && !previousLeftMouseDown) {
                Object hitResult = readField(minecraft, "hitResult");
                // The class-name suffix check accepts only block hits, since missed rays and
                // entity hits have other result classes.
                if (hitResult == null || !hitResult.getClass().getName().endsWith("BlockHitResult")) {
                    showClientActionBar("Look directly at the lower corner block of a wall.");
                } else {
                    Object blockPos = invokeNoArgs(hitResult, "getBlockPos");
                    Object direction = invokeNoArgs(hitResult, "getDirection");
                    String directionName = String.valueOf(direction).toLowerCase(Locale.ROOT);
                    if (directionName.equals("up") || directionName.equals("down")) {
                        showClientActionBar("Tunnel targeting needs a horizontal wall face, not the top or bottom of a block.");
                    } else {
                        int x = ((Number) invokeNoArgs(blockPos, "getX")).intValue();
                        int y = ((Number) invokeNoArgs(blockPos, "getY")).intValue();
                        int z = ((Number) invokeNoArgs(blockPos, "getZ")).intValue();
                        // The chosen values are copied and the scope cleared before sending, so
                        // later calls return early and one target click sends only one command.
                        String selectedScope = tunnelTargetScope;
                        int selectedWidth = tunnelTargetWidth;
                        int selectedHeight = tunnelTargetHeight;
                        String selectedMode = tunnelTargetMode;
                        tunnelTargetScope = null;
                        // Marks the attack key as not pressed so the same click is not also
                        // handled as an attack.
                        suppressAttackKeyForTargetClick(minecraft);
                        sendServerCommand("cbs tunnel " + x + "_" + y + "_" + z + "_" + directionName
                                + "_" + selectedScope + "_" + selectedWidth + "_" + selectedHeight
                                + "_" + selectedMode);
                    }
                }
            }
            // Saved only when no branch returned early, so the next call can see a new press edge.
            previousLeftMouseDown = leftMouseDown;
            previousRightMouseDown = rightMouseDown;
        } catch (Throwable error) {
            tunnelTargetScope = null;
            System.err.println("[Cobblemon Survival] Tunnel target selection failed.");
            error.printStackTrace();
        }
    }

    /**
     * Asks GLFW for the button state of the game window; button 0 is left, 1 is right, and state 1
     * is GLFW_PRESS, so this is true only while held.
     */
    private static boolean mouseButtonDown(int button) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        Object window = invokeNoArgs(minecraft, "getWindow");
        long handle = ((Number) invokeNoArgs(window, "getWindow")).longValue();
        Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
        java.lang.reflect.Method method =
                glfw.getMethod("glfwGetMouseButton", long.class, int.class);
        int state = ((Number) method.invoke(null, handle, button)).intValue();
        return state == 1;
    }

    private static void suppressAttackKeyForTargetClick(Minecraft minecraft) {
        try {
            Object options = readField(minecraft, "options");
            Object attackKey = readField(options, "keyAttack");
            attackKey.getClass().getMethod("setDown", boolean.class).invoke(attackKey, false);
        } catch (Throwable ignored) {
            // Ignored if the attack key cannot be reached.
        }
    }

    /**
     * Shows a message above the hotbar, since the second argument true selects the action bar;
     * without a player or on error it does nothing.
     */
    private static void showClientActionBar(String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return;
            }
            Object text = Component.literal(message);
            for (java.lang.reflect.Method method : player.getClass().getMethods()) {
                if (method.getName().equals("displayClientMessage")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isAssignableFrom(text.getClass())) {
                    method.invoke(player, text, true);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Showing the message is best-effort.
        }
    }

    /**
     * Same lookup as showClientActionBar, but false sends the message to the chat log.
     */
    private static void showClientChat(String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object player = readField(mc, "player");
            if (player == null) {
                return;
            }
            Object text = Component.literal(message);
            for (java.lang.reflect.Method method : player.getClass().getMethods()) {
                if (method.getName().equals("displayClientMessage")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isAssignableFrom(text.getClass())) {
                    method.invoke(player, text, false);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Showing the message is best-effort.
        }
    }

    /**
     * Closes any open screen and sends the command without a slash; with no connection neither
     * happens.
     */
    private static void sendServerCommand(String command) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            minecraft.setScreen(null);
            connection.sendCommand(command);
        }
    }

    /**
     * For example icon("ping.png") gives the location
     * cobblemonfieldsurvival:textures/gui/ping.png.
     */
    private static ResourceLocation icon(String fileName) {
        return ResourceLocation.fromNamespaceAndPath(
                "cobblemonfieldsurvival",
                "textures/gui/" + fileName);
    }

    // ─── Colour helpers ────────────────

    private static Vector3f neutralWhite() { return new Vector3f(1.00f, 1.00f, 1.00f); }

    /**
     * Each colour helper returns a new RGB vector with components from 0 to 1, so a caller may
     * change the result without affecting later calls.
     */
    private static Vector3f neutralGray()  { return new Vector3f(0.78f, 0.78f, 0.82f); }

    private static Vector3f fireRed()      { return new Vector3f(1.00f, 0.30f, 0.22f); }

    private static Vector3f waterBlue()    { return new Vector3f(0.20f, 0.72f, 1.00f); }

    private static Vector3f grassGreen()   { return new Vector3f(0.32f, 0.95f, 0.38f); }

    private static Vector3f fairyPink()    { return new Vector3f(1.00f, 0.42f, 0.78f); }

    private static Vector3f rockBeige()    { return new Vector3f(0.86f, 0.72f, 0.48f); }

    private static Vector3f flyingBlue()   { return new Vector3f(0.52f, 0.82f, 1.00f); }

    private static Vector3f psychicPurple(){ return new Vector3f(0.72f, 0.40f, 1.00f); }

    private static Vector3f sleepLavender(){ return new Vector3f(0.72f, 0.66f, 1.00f); }

    private static Vector3f staminaYellow(){ return new Vector3f(1.00f, 0.90f, 0.28f); }

    private static Vector3f temperatureOrange() { return new Vector3f(1.00f, 0.58f, 0.22f); }

    private static Vector3f dangerRed() { return new Vector3f(1.00f, 0.20f, 0.20f); }

}
