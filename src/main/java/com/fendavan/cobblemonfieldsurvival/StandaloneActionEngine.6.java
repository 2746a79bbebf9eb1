package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomBlockEntity;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallConfig;
import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives the two-Pokémon synergy rituals. Each cast walks through formation, commitment (stamina
 * and cooldown charged), convergence, then its result, and is removed from its synergy on every
 * exit path.
 */
public final class StandaloneActionEngine {
    /**
     * A planting soil counts only if it is in this block tag.
     */
    private static final TagKey<Block> BUSH_GROWABLE_SOILS = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "bush_growable_soils")
    );

    /**
     * Volatile so a reloaded config is swapped in whole and seen by the next tick.
     */
    private volatile StormcallConfig stormcallConfig = StormcallConfig.load();

    private final HeatWaveSynergy heatWaves = new HeatWaveSynergy();
    private final HeatWaveExecutor heatWaveExecutor = new HeatWaveExecutor();
    private volatile HeatWaveConfig heatWaveConfig = HeatWaveConfig.load();

    private final BerryBloomSynergy berryBlooms = new BerryBloomSynergy();
    private final BerryBloomExecutor berryBloomExecutor = new BerryBloomExecutor();
    private volatile BerryBloomConfig berryBloomConfig = BerryBloomConfig.load();

    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    /**
     * Cast tick fields (startedTick, convergenceTick, revealTick) are compared against this
     * counter, not world game time.
     */
    private long tickCounter;

    private void processBerryBlooms(MinecraftServer server) {
        // Iterates a snapshot because stop() removes casts while the loop is still running.
        for (BerryBloomSynergy.Cast cast : berryBlooms.snapshot()) {
            try {
                ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
                Object water = owner == null ? null : findOwnedEntity(owner, cast.water);
                Object grass = owner == null ? null : findOwnedEntity(owner, cast.grass);
                Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
                if (owner == null || !synergyParticipantReady(water) || !synergyParticipantReady(grass) || target == null) {
                    // Without an owner the level is unknown, so stray entities are searched for
                    // across all levels.
                    discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                    discardEntity(entityByUuidAcrossServer(server, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }

                ServerLevel world = owner.serverLevel();
                // The config is read once per tick, so a reload mid-tick cannot mix old and new
                // values within one cast.
                BerryBloomConfig cfg = berryBloomConfig;
                double tx = cast.plant.getX() + 0.5D;
                double ty = cast.plant.getY() + 0.35D;
                double tz = cast.plant.getZ() + 0.5D;
                boolean soilValid = world.getBlockState(cast.soil).is(BUSH_GROWABLE_SOILS);
                // The soil is checked every tick. The plant space only matters until the bush has
                // been placed.
                if (!soilValid || (!cast.planted && !world.getBlockState(cast.plant).canBeReplaced())) {
                    send(owner, "Berry Bloom was cancelled because the planting space changed.");
                    discardEntity(target);
                    discardEntity(entityByUuid(world, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }

                if (!cast.committed) {
                    boolean waterReady = stormAtStand(water, cast.waterStand);
                    boolean grassReady = stormAtStand(grass, cast.grassStand);
                    if (!waterReady) moveTo(water, cast.waterStand.getX() + 0.5D, cast.waterStand.getY(), cast.waterStand.getZ() + 0.5D, 1.1D);
                    if (!grassReady) moveTo(grass, cast.grassStand.getX() + 0.5D, cast.grassStand.getY(), cast.grassStand.getZ() + 0.5D, 1.1D);
                    // Partners keep walking until both stand in place; the executor decides
                    // whether the cast still waits.
                    if (berryBloomExecutor.waitingForFormation(waterReady && grassReady, cast.startedTick, tickCounter)) continue;

                    stopNavigation(water);
                    stopNavigation(grass);
                    WaterActionPatch.forceLookAtPoint(water, tx, ty, tz);
                    WaterActionPatch.forceLookAtPoint(grass, tx, ty, tz);

                    Object wp = invokeNoArgs(water, "getPokemon");
                    Object gp = invokeNoArgs(grass, "getPokemon");
                    double waterCost = poolFloorCost(wp, cfg.waterCost(), 1.0D / 3.0D);
                    double grassCost = poolFloorCost(gp, cfg.grassCost(), 1.0D / 3.0D);
                    // Both costs are checked before either is spent. The cast is only committed
                    // once both spends succeed.
                    if (!ActionCostRules.canAfford(stamina(wp), waterCost) || !ActionCostRules.canAfford(stamina(gp), grassCost)
                            || !spend(wp, waterCost) || !spend(gp, grassCost)) {
                        send(owner, "Berry Bloom was cancelled before commitment: insufficient stamina.");
                        discardEntity(target);
                        berryBlooms.stop(cast.owner);
                        continue;
                    }
                    // The server's identity hash is part of the key, so cooldowns from another
                    // server instance in the same process never match this one's.
                    String worldId = System.identityHashCode(server) + ":" + dimensionId(world);
                    // Rounded to seconds for the client's cooldown display; the server commits the
                    // exact tick count.
                    int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                    for (Object pokemon : List.of(wp, gp)) {
                        UUID id = CobblemonFieldAccess.uuid(pokemon);
                        cooldowns.commit(ActionCooldownManager.worldPokemon("berry_bloom", worldId, id), tickCounter, cfg.cooldownTicks());
                        PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("berry_bloom",
                                dimensionId(world) + "|" + id, seconds));
                    }

                    int wd = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                    int gd = FieldAnimationHooks.eventTicks(bareSpeciesId(gp), "special", 20);
                    // Both partners finish their lead-in together. With wd = 15 and gd = 25,
                    // convergence is 25 ticks away, so grass animates now and water 10 ticks
                    // later.
                    cast.convergenceTick = tickCounter + Math.max(wd, gd);
                    // The bush appears growthTicks after convergence; readyToReveal compares
                    // against this tick.
                    cast.revealTick = cast.convergenceTick + cfg.growthTicks();
                    cast.committed = true;
                }

                stopNavigation(water);
                stopNavigation(grass);
                WaterActionPatch.forceLookAtPoint(water, tx, ty, tz);
                WaterActionPatch.forceLookAtPoint(grass, tx, ty, tz);

                Object wp = invokeNoArgs(water, "getPokemon");
                Object gp = invokeNoArgs(grass, "getPokemon");
                // Delays are looked up again each tick because only convergenceTick is stored on
                // the cast.
                int wd = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                int gd = FieldAnimationHooks.eventTicks(bareSpeciesId(gp), "special", 20);
                // Each flag makes its animation and sound play once per cast.
                if (!cast.waterAnimated && tickCounter >= cast.convergenceTick - wd) {
                    playAnimation(water, "berry_bloom_water", List.of("special"));
                    playCobblemonMolangSound(water, "move.watergun.actor");
                    cast.waterAnimated = true;
                }
                if (!cast.grassAnimated && tickCounter >= cast.convergenceTick - gd) {
                    playAnimation(grass, "berry_bloom_grass", List.of("special"));
                    playCobblemonMolangSound(grass, "move.razorleaf.actor");
                    cast.grassAnimated = true;
                }
                if (tickCounter < cast.convergenceTick) continue;

                long growth = tickCounter - cast.convergenceTick;
                // Beam particles are spawned every 4th tick after convergence, starting with the
                // convergence tick itself.
                if (growth % 4L == 0L) {
                    spawnCobblemonTargetedParticle(world, "cobblemon:watergun_actor", water, target, List.of("special", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(world, "cobblemon:razorleaf_actor", grass, target, List.of("special", "target"), List.of("middle"));
                    spawnParticles(world, "CLOUD", tx, ty, tz, 12, 0.45D, 0.35D, 0.45D, 0.02D);
                    spawnParticles(world, "SPLASH", tx, ty, tz, 5, 0.35D, 0.2D, 0.35D, 0.03D);
                }

                // The display is spawned 10 ticks into growth and moved one tick later, so the
                // client sees a start position to interpolate from.
                if (!cast.visualStarted && growth >= 10L) {
                    Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, world);
                    CompoundTag tag = new CompoundTag();
                    tag.put("block_state", NbtUtils.writeBlockState(ModBlocks.BERRY_BLOOM_BUSH.get().defaultBlockState()));
                    // The display starts 1.15 blocks low and rises over this duration. With
                    // growthTicks = 60 it interpolates for 50 ticks, ending near the reveal; the
                    // floor of 1 keeps short growth times valid.
                    tag.putInt("teleport_duration", Math.max(1, cfg.growthTicks() - 10));
                    CompoundTag brightness = new CompoundTag();
                    // Full block and sky light keep the growing bush visible whatever the local
                    // light level.
                    brightness.putInt("block", 15);
                    brightness.putInt("sky", 15);
                    tag.put("brightness", brightness);
                    display.load(tag);
                    display.setPos(cast.plant.getX(), cast.plant.getY() - 1.15D, cast.plant.getZ());
                    world.addFreshEntity(display);
                    cast.growthDisplay = display.getUUID();
                    cast.visualStarted = true;
                }
                // One tick after spawning, move the display up so it interpolates into place over teleport_duration.
                if (cast.visualStarted && growth == 11L
                        && entityByUuid(world, cast.growthDisplay) instanceof Entity display) {
                    display.teleportTo(cast.plant.getX(), cast.plant.getY(), cast.plant.getZ());
                }

                if (!berryBloomExecutor.readyToReveal(tickCounter, cast.revealTick)) continue;
                BlockState state = ModBlocks.BERRY_BLOOM_BUSH.get().defaultBlockState();
                // Flag 3 notifies neighbours and sends the change to clients. If placement fails,
                // the ritual ends without granting anything.
                if (!world.setBlock(cast.plant, state, 3)) {
                    discardEntity(target);
                    discardEntity(entityByUuid(world, cast.growthDisplay));
                    berryBlooms.stop(cast.owner);
                    continue;
                }
                if (world.getBlockEntity(cast.plant) instanceof BerryBloomBlockEntity bush) {
                    // The bush is stamped with world game time, not this engine's tick counter.
                    bush.initialize(cfg, world.getGameTime());
                }
                // Once planted, later checks no longer require the plant space to be replaceable.
                cast.planted = true;
                grantTutorial(owner, "synergy_berry_bloom");
                discardEntity(entityByUuid(world, cast.growthDisplay));
                spawnParticles(world, "HAPPY_VILLAGER", tx, ty, tz, 12, 0.4D, 0.5D, 0.4D, 0.02D);
                world.playSound(null, cast.plant, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.8F, 1.2F);
                sendKey(owner, "cobblemonfieldsurvival.synergy.berry_bloom.completed_normal");
                discardEntity(target);
                berryBlooms.stop(cast.owner);
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Berry Bloom ritual failed: " + error);
                discardEntity(entityByUuidAcrossServer(server, cast.target));
                discardEntity(entityByUuidAcrossServer(server, cast.growthDisplay));
                berryBlooms.stop(cast.owner);
            }
        }
    }

    private void processHeatWaves(MinecraftServer server) {
        for (HeatWaveSynergy.Cast cast : heatWaves.snapshot()) {
            try {
                ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
                Object fire = owner == null ? null : findOwnedEntity(owner, cast.fire);
                Object flying = owner == null ? null : findOwnedEntity(owner, cast.flying);
                Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
                if (owner == null || !synergyParticipantReady(fire) || !synergyParticipantReady(flying) || target == null) {
                    // A held flyer is released before the cast stops, so it is never left pinned
                    // in the air.
                    releaseHeatWaveFlight(flying != null ? flying : entityByUuidAcrossServer(server, cast.flying), cast);
                    discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                    heatWaves.stop(cast.owner);
                    continue;
                }
                HeatWaveConfig cfg = heatWaveConfig;
                double ix = cast.center.getX() + 0.5D;
                double iy = cast.center.getY() + cfg.impactHeight();
                double iz = cast.center.getZ() + 0.5D;
                double flyX = cast.flyingStand.getX() + 0.5D;
                // The flying partner hovers two blocks above its stand block.
                double flyY = cast.flyingStand.getY() + 2.0D;
                double flyZ = cast.flyingStand.getZ() + 0.5D;

                if (!cast.committed) {
                    boolean fr = stormAtStand(fire, cast.fireStand);
                    boolean ar = heatWaveAtAirStand(flying, flyX, flyY, flyZ);
                    if (!fr) moveTo(fire, cast.fireStand.getX() + 0.5D, cast.fireStand.getY(), cast.fireStand.getZ() + 0.5D, 1.1D);
                    else stopNavigation(fire);
                    if (!ar) moveTo(flying, flyX, flyY, flyZ, 1.1D);
                    else stopNavigation(flying);
                    if (heatWaveExecutor.waitingForFormation(fr && ar, cast.startedTick, tickCounter)) continue;

                    stopNavigation(fire);
                    stopNavigation(flying);
                    WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
                    WaterActionPatch.forceLookAtPoint(flying, ix, iy, iz);
                    Object fp = invokeNoArgs(fire, "getPokemon");
                    Object ap = invokeNoArgs(flying, "getPokemon");
                    double fireCost = poolFloorCost(fp, cfg.fireCost(), 1.0D / 3.0D);
                    double flyingCost = poolFloorCost(ap, cfg.flyingCost(), 1.0D / 3.0D);
                    if (stamina(fp) < fireCost || stamina(ap) < flyingCost || !spend(fp, fireCost) || !spend(ap, flyingCost)) {
                        send(owner, "Heat Wave was cancelled before commitment: insufficient stamina.");
                        discardEntity(target);
                        heatWaves.stop(cast.owner);
                        continue;
                    }
                    String worldId = System.identityHashCode(server) + ":" + dimensionId(owner.serverLevel());
                    int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                    for (Object pokemon : List.of(fp, ap)) {
                        UUID id = CobblemonFieldAccess.uuid(pokemon);
                        cooldowns.commit(ActionCooldownManager.worldPokemon("heatwave", worldId, id), tickCounter, cfg.cooldownTicks());
                        PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("heatwave",
                                dimensionId(owner.serverLevel()) + "|" + id, seconds));
                    }
                    // Flight is captured at commitment and held again every tick after it, keeping
                    // the flyer at its air stand during the channel.
                    captureAndHoldHeatWaveFlight(flying, cast, flyX, flyY, flyZ);
                    int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                    int aDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ap), "special", 20);
                    cast.convergenceTick = tickCounter + Math.max(fDelay, aDelay);
                    cast.committed = true;
                    send(owner, "Heat Wave committed. Fire and wind are converging.");
                }
                stopNavigation(fire);
                stopNavigation(flying);
                captureAndHoldHeatWaveFlight(flying, cast, flyX, flyY, flyZ);
                WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(flying, ix, iy, iz);

                Object fp = invokeNoArgs(fire, "getPokemon");
                Object ap = invokeNoArgs(flying, "getPokemon");
                int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                int aDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ap), "special", 20);
                if (!cast.fireAnimated && tickCounter >= cast.convergenceTick - fDelay) {
                    playAnimation(fire, "heatwave_fire", List.of("special"));
                    playCobblemonMolangSound(fire, "move.flamethrower.actor");
                    cast.fireAnimated = true;
                }
                if (!cast.flyingAnimated && tickCounter >= cast.convergenceTick - aDelay) {
                    playAnimation(flying, "heatwave_flight", List.of("fly", "hover", "wingattack"));
                    playCobblemonMolangSound(flying, "move.icywind.actor");
                    cast.flyingAnimated = true;
                }
                if (tickCounter < cast.convergenceTick) continue;

                long channel = tickCounter - cast.convergenceTick;
                if (channel % 4L == 0L) {
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:flamethrower_actor", fire, target, List.of("special", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:icywind_actorpilot", flying, target, List.of("fly", "hover", "target"), List.of("middle"));
                    spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:icywind_target", flying, target, List.of("fly", "hover", "target"), List.of("middle"));
                }
                // Flight animation is replayed every 20 ticks; channel 0 is skipped because the
                // lead-in already played it.
                if (channel > 0L && channel % 20L == 0L) {
                    playAnimation(flying, "heatwave_flight", List.of("fly", "hover", "wingattack"));
                }
                if ((channel & 1L) == 0L) {
                    // Spread grows linearly with the channel. With formationTicks = 40: tick 0
                    // gives 0.35, tick 20 gives 1.85, tick 40 gives 3.35. The max() guards against
                    // dividing by zero.
                    double spread = 0.35D + (double) channel / Math.max(1, cfg.formationTicks()) * 3.0D;
                    spawnParticles(owner.serverLevel(), "GUST", ix, iy, iz, 4, spread, 0.4D, spread, 0.03D);
                    spawnParticles(owner.serverLevel(), "SMALL_GUST", ix, iy, iz, 6, spread, 0.5D, spread, 0.04D);
                    spawnParticles(owner.serverLevel(), "CLOUD", ix, iy, iz, 5, spread, 0.45D, spread, 0.03D);
                    // Flame shows only during the first 35 ticks, leaving wind particles for the
                    // rest.
                    if (channel < 35L) spawnParticles(owner.serverLevel(), "FLAME", ix, iy, iz, 2, 0.4D, 0.3D, 0.4D, 0.02D);
                }
                // The zone forms once the channel has lasted formationTicks after convergence.
                if (channel < cfg.formationTicks()) continue;

                spawnParticles(owner.serverLevel(), "GUST", ix, iy, iz, 30, 4.0D, 1.2D, 4.0D, 0.12D);
                owner.serverLevel().playSound(null, cast.center, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.WEATHER, 1.0F, 0.8F);
                // The heat wave zone uses the Stormcall chunk radius, not a radius from its own
                // config.
                LocalWeatherZoneService.INSTANCE.addHeatWave(owner.serverLevel(), cast.center, cast.owner, tickCounter, cfg, stormcallConfig.chunkRadius());
                grantTutorial(owner, "synergy_heat_wave");
                // Converts ticks to whole minutes by integer division: 6000 gives 5, and anything
                // under 1200 shows 0.
                sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.completed", cfg.durationTicks() / 1200);
                releaseHeatWaveFlight(flying, cast);
                discardEntity(target);
                heatWaves.stop(cast.owner);
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Heat Wave ritual failed: " + error);
                releaseHeatWaveFlight(entityByUuidAcrossServer(server, cast.flying), cast);
                discardEntity(entityByUuidAcrossServer(server, cast.target));
                heatWaves.stop(cast.owner);
            }
        }
    }

}
