/*
 * Mod entry point: NeoForge builds this class with the mod event bus, and the constructor wires
 * every registry, listener and handler. Registries, payload registration and the chunk-ticket
 * controller go on the mod bus, while gameplay handlers are registered on the global NeoForge bus.
 * Auto-feeder backends for optional backpack mods and the client interaction wheel are reached
 * only through reflection by class name, so their classes load only when the matching condition
 * holds. A Cobblemon pre-start hook stops battles that involve an exhausted or resting Pokémon
 * that has an entity in the world. It also strips exhausted Pokémon from every side's list before
 * the battle begins.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.fendavan.cobblemonfieldsurvival.field.AlchemyBrewingHandler;
import com.fendavan.cobblemonfieldsurvival.field.CareFriendshipService;
import com.fendavan.cobblemonfieldsurvival.field.DarkThreatSenseHandler;
import com.fendavan.cobblemonfieldsurvival.field.FarmingHarvestHandler;
import com.fendavan.cobblemonfieldsurvival.field.FieldBreakSpeedHandler;
import com.fendavan.cobblemonfieldsurvival.field.FieldConfigSyncService;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerService;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.GhostPresenceHandler;
import com.fendavan.cobblemonfieldsurvival.field.LoggingQualityHandler;
import com.fendavan.cobblemonfieldsurvival.field.MovementStaminaHandler;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PlayerFishingSupportHandler;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.PsychicEnchantingHandler;
import com.fendavan.cobblemonfieldsurvival.field.SteelAnvilHandler;
import com.fendavan.cobblemonfieldsurvival.field.TrainerCombatBalanceHandler;
import com.fendavan.cobblemonfieldsurvival.integration.OptionalIntegrationRules;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.network.FavoriteFoodSyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.FeedFeedbackPayload;
import com.fendavan.cobblemonfieldsurvival.network.FieldConfigPayload;
import com.fendavan.cobblemonfieldsurvival.network.FieldHungerPayload;
import com.fendavan.cobblemonfieldsurvival.network.FieldStatsOpenedPayload;
import com.fendavan.cobblemonfieldsurvival.network.OpenPersonalityScreenPayload;
import com.fendavan.cobblemonfieldsurvival.network.PartyStaminaPayload;
import com.fendavan.cobblemonfieldsurvival.network.PersonalitySyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.SelectPersonalityPayload;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;
import com.fendavan.cobblemonfieldsurvival.network.StormcallZonePayload;
import com.fendavan.cobblemonfieldsurvival.network.TemperSyncPayload;
import com.fendavan.cobblemonfieldsurvival.platform.neoforge.NeoForgePlatformCommands;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerChunkTicketService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The annotation's id is MOD_ID, so the loader matches this class to the mod declared under that
 * same id.
 */
@Mod(CobblemonFieldSurvival.MOD_ID)
public final class CobblemonFieldSurvival {
    /**
     * The same literal is the namespace used in item translation keys such as those built in
     * AutoFeederItem.
     */
    public static final String MOD_ID = "cobblemonfieldsurvival";
    public static final String VERSION = "0.19.1-beta";

    /**
     * Registrations run in the order written, so blocks and items are registered before the
     * optional feeder items, and those come before the creative tabs.
     */
    public CobblemonFieldSurvival(IEventBus modEventBus) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        // Runs after ModItems and before ModCreativeTabs, so any feeder item registered here
        // already exists when the tabs are set up.
        registerOptionalAutoFeeders(modEventBus);
        ModCreativeTabs.register(modEventBus);
        // Subscribes to the pre-start event, the stage at which a battle can still be cancelled or
        // have its participants changed.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(CobblemonFieldSurvival::blockExhaustedBattleStart);
        CareFriendshipService.subscribeCobblemonEvents();
        // Only adds a listener; the channels are declared later, when the mod bus fires
        // RegisterPayloadHandlersEvent.
        modEventBus.addListener(CobblemonFieldSurvival::registerPayloads);
        modEventBus.addListener(WorkerChunkTicketService::registerController);
        NeoForge.EVENT_BUS.register(new SurvivalActionBridge());
        // The shared singleton is registered instead of a new object, so event callbacks reach the
        // same engine state that other code reads through INSTANCE.
        NeoForge.EVENT_BUS.register(StandaloneActionEngine.INSTANCE);
        NeoForge.EVENT_BUS.register(new NeoForgePlatformCommands());
        // The return value is discarded. The call is made for its side effect, at this point and
        // before the field handlers below are registered.
        FieldProgressionConfig.get();
        NeoForge.EVENT_BUS.register(new FieldBreakSpeedHandler());
        NeoForge.EVENT_BUS.register(new LoggingQualityHandler());
        NeoForge.EVENT_BUS.register(new FarmingHarvestHandler());
        NeoForge.EVENT_BUS.register(new PlayerFishingSupportHandler());
        NeoForge.EVENT_BUS.register(new MovementStaminaHandler());
        NeoForge.EVENT_BUS.register(new GhostPresenceHandler());
        NeoForge.EVENT_BUS.register(new PsychicEnchantingHandler());
        NeoForge.EVENT_BUS.register(new SteelAnvilHandler());
        NeoForge.EVENT_BUS.register(new AlchemyBrewingHandler());
        NeoForge.EVENT_BUS.register(new TrainerCombatBalanceHandler());
        NeoForge.EVENT_BUS.register(new DarkThreatSenseHandler());
        NeoForge.EVENT_BUS.register(new PassiveStaminaDrain());
        // CareFriendshipService is hooked twice: its static Cobblemon subscription was made above,
        // and this instance handles NeoForge bus events.
        NeoForge.EVENT_BUS.register(new CareFriendshipService());
        NeoForge.EVENT_BUS.register(new FieldHungerService());
        NeoForge.EVENT_BUS.register(new WorkerChunkTicketService());
        NeoForge.EVENT_BUS.register(new FieldConfigSyncService());
        NeoForge.EVENT_BUS.register(new FirstLoginOnboardingService());
        NeoForge.EVENT_BUS.register(new PlacedDiscoveryBlockTracker());
        NeoForge.EVENT_BUS.register(new PillInteractionHandler());
        // Called last, after every common handler is registered, so a failure here can only affect
        // the client wheel.
        initialiseClientWheelWhenAvailable(modEventBus);
        System.out.println("[Cobblemon Field Survival] Loaded v" + VERSION);
    }

    /**
     * Checks three optional mod ids and collects the ones that are loaded.
     * OptionalIntegrationRules then decides from that set whether each backend applies, so the
     * dependency logic lives in one place. A backend is named only as a string and loaded only
     * when its rule passes, so an absent mod never causes its compat class to load.
     */
    private static void registerOptionalAutoFeeders(IEventBus bus) {
        Set<String> loaded = new HashSet<>();
        if (ModList.get().isLoaded("travelersbackpack")) {
            loaded.add("travelersbackpack");
        }
        if (ModList.get().isLoaded("sophisticatedbackpacks")) {
            loaded.add("sophisticatedbackpacks");
        }
        if (ModList.get().isLoaded("sophisticatedcore")) {
            loaded.add("sophisticatedcore");
        }
        if (OptionalIntegrationRules.travelersAutoFeeder(loaded)) {
            invokeCompatRegistration(
                    "com.fendavan.cobblemonfieldsurvival.compat.autofeeder.TravelersAutoFeederCompat",
                    bus);
        }
        if (OptionalIntegrationRules.sophisticatedAutoFeeder(loaded)) {
            invokeCompatRegistration(
                    "com.fendavan.cobblemonfieldsurvival.compat.autofeeder.SophisticatedAutoFeederCompat",
                    bus);
        }
    }

    /**
     * Calls the backend's public static register(IEventBus). Any failure, including a missing
     * class or an exception thrown inside register, is rethrown as IllegalStateException and
     * aborts mod construction. The client wheel, by contrast, only logs its failures.
     */
    private static void invokeCompatRegistration(String className, IEventBus bus) {
        try {
            Class.forName(className).getMethod("register", IEventBus.class).invoke(null, bus);
        } catch (Throwable error) {
            throw new IllegalStateException(
                    "Could not register optional Auto-Feeder backend " + className,
                    error);
        }
    }

    /**
     * Works in two passes. The first pass cancels the whole battle if any Pokémon with an entity
     * is exhausted or locked by resting. Only when nothing is cancelled does the second pass drop
     * exhausted Pokémon from the lists. Example: the sent-out Pokémon is fresh but an unsummoned
     * party member is exhausted; the first pass finds nothing, and the second removes that party
     * member so the battle goes ahead without it.
     */
    private static void blockExhaustedBattleStart(BattleStartedEvent.Pre event) {
        for (BattleActor actor : event.getBattle().getActors()) {
            for (BattlePokemon candidate : actor.getPokemonList()) {
                // The entity check comes first because the resting lock is looked up by the
                // entity's UUID. Pokémon without an entity are handled only by the second pass.
                if (candidate.getEntity() != null
                        && (PokemonStaminaAccess.exhausted(candidate.getOriginalPokemon())
                        || SurvivalActionBridge.isRestingBattleLocked(candidate.getEntity().getUUID()))) {
                    event.setReason(Component.literal("A sleeping or exhausted Pokémon cannot start a battle."));
                    event.cancel();
                    // Returning right after cancelling leaves every actor's list unchanged for a
                    // cancelled battle.
                    return;
                }
            }
        }
        for (BattleActor actor : event.getBattle().getActors()) {
            // removeIf edits each actor's list in place and checks only exhaustion; the resting
            // lock was already handled in the first pass.
            actor.getPokemonList().removeIf(candidate -> PokemonStaminaAccess.exhausted(candidate.getOriginalPokemon()));
        }
    }

    /**
     * Registers eleven client-bound and two server-bound payloads under registrar version "1".
     * Client and server negotiate on this string, so changing it makes peers that still use the
     * old value incompatible. Each payload pairs its type with a stream codec and delegates to its
     * own static handle method.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                FeedFeedbackPayload.TYPE,
                FeedFeedbackPayload.STREAM_CODEC,
                (payload, context) -> FeedFeedbackPayload.handle(payload, context)
        );
        registrar.playToClient(
                StaminaStatusPayload.TYPE,
                StaminaStatusPayload.STREAM_CODEC,
                (payload, context) -> StaminaStatusPayload.handle(payload, context)
        );
        registrar.playToClient(
                ActionCooldownPayload.TYPE,
                ActionCooldownPayload.STREAM_CODEC,
                (payload, context) -> ActionCooldownPayload.handle(payload, context)
        );
        registrar.playToClient(
                PartyStaminaPayload.TYPE,
                PartyStaminaPayload.STREAM_CODEC,
                (payload, context) -> PartyStaminaPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenPersonalityScreenPayload.TYPE,
                OpenPersonalityScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenPersonalityScreenPayload.handle(payload, context)
        );
        registrar.playToClient(
                PersonalitySyncPayload.TYPE,
                PersonalitySyncPayload.STREAM_CODEC,
                (payload, context) -> PersonalitySyncPayload.handle(payload, context)
        );
        registrar.playToClient(
                TemperSyncPayload.TYPE,
                TemperSyncPayload.STREAM_CODEC,
                (payload, context) -> TemperSyncPayload.handle(payload, context)
        );
        registrar.playToClient(
                FavoriteFoodSyncPayload.TYPE,
                FavoriteFoodSyncPayload.STREAM_CODEC,
                (payload, context) -> FavoriteFoodSyncPayload.handle(payload, context)
        );
        registrar.playToClient(
                FieldHungerPayload.TYPE,
                FieldHungerPayload.STREAM_CODEC,
                (payload, context) -> FieldHungerPayload.handle(payload, context)
        );
        registrar.playToClient(
                FieldConfigPayload.TYPE,
                FieldConfigPayload.STREAM_CODEC,
                (payload, context) -> FieldConfigPayload.handle(payload, context)
        );
        registrar.playToClient(
                StormcallZonePayload.TYPE,
                StormcallZonePayload.STREAM_CODEC,
                (payload, context) -> StormcallZonePayload.handle(payload, context)
        );
        // The server-bound payloads are the only ones a client can send, and their handlers run on
        // the server.
        registrar.playToServer(
                SelectPersonalityPayload.TYPE,
                SelectPersonalityPayload.STREAM_CODEC,
                (payload, context) -> SelectPersonalityPayload.handle(payload, context)
        );
        registrar.playToServer(
                FieldStatsOpenedPayload.TYPE,
                FieldStatsOpenedPayload.STREAM_CODEC,
                (payload, context) -> FieldStatsOpenedPayload.handle(payload, context)
        );
    }

    /**
     * Initialises the client interaction-wheel integration via reflection, only
     * when running on the client distribution.
     */
    private static void initialiseClientWheelWhenAvailable(IEventBus modEventBus) {
        // The distribution is read reflectively: the static field FMLEnvironment.dist is fetched,
        // then isClient is called on it. Either Class.forName call can throw
        // ClassNotFoundException, which quietly skips the integration. Any other error is logged
        // and mod construction continues.
        try {
            Class<?> environmentClass = Class.forName("net.neoforged.fml.loading.FMLEnvironment");
            Field distField = environmentClass.getField("dist");
            Object dist = distField.get(null);
            Method isClient = dist.getClass().getMethod("isClient");
            // Boolean.TRUE.equals treats a null or non-Boolean result as not being the client, so
            // the wheel stays off.
            if (Boolean.TRUE.equals(isClient.invoke(dist))) {
                Class<?> integration = Class.forName(
                        "com.fendavan.cobblemonfieldsurvival.client.ClientWheelIntegration");
                integration.getMethod("init", IEventBus.class).invoke(null, modEventBus);
            }
        } catch (ClassNotFoundException ignored) {
            // A required class is absent; the integration is skipped.
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not initialise Cobblemon interaction wheel integration.");
            error.printStackTrace();
        }
    }
}
