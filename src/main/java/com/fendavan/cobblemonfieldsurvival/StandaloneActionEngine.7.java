package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallExecutor;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallSynergy;
import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StandaloneActionEngine {
    /**
     * The flying anchor's air position is this many blocks above its ground stand.
     */
    private static final int HEAT_WAVE_AIR_STAND_HEIGHT = 2;

    private final StormcallSynergy stormcalls = new StormcallSynergy();

    private final StormcallExecutor stormcallExecutor = new StormcallExecutor();
    private volatile StormcallConfig stormcallConfig = StormcallConfig.load();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    /** Server-tick clock. */
    private long tickCounter;

    /**
     * This returns the first unreserved ground stand that also has clear air
     * HEAT_WAVE_AIR_STAND_HEIGHT blocks above it, or null. Candidates are tried in order: the
     * ideal block, its 4 side neighbours, its 4 diagonals, straight up and down, then the same
     * ring one level up and one level down, for 19 in total.
     */
    private BlockPos findHeatWaveFlyingAnchor(ServerLevel world, Object participant, BlockPos ideal, Set<BlockPos> reserved) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(ideal);
        for (int distance = 1; distance <= 2; distance++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == distance) {
                        candidates.add(ideal.offset(dx, 0, dz));
                    }
                }
            }
        }
        candidates.add(ideal.above());
        candidates.add(ideal.below());
        for (int dy : new int[] {1, -1}) {
            for (int distance = 1; distance <= 2; distance++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == distance) {
                            candidates.add(ideal.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        for (BlockPos candidate : candidates) {
            if (reserved.contains(candidate) || !safeStormStand(world, participant, candidate)) {
                continue;
            }
            if (safeHeatWaveAir(world, participant, candidate.above(HEAT_WAVE_AIR_STAND_HEIGHT))) {
                return candidate;
            }
        }
        return null;
    }
    /**
     * The entity's box is moved so its feet sit centred on the air block. The check passes only if
     * nothing collides and neither that block nor the one above holds fluid.
     */
    private boolean safeHeatWaveAir(ServerLevel world, Object participant, BlockPos air) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        AABB moved = entity.getBoundingBox().move(air.getX() + 0.5 - entity.getX(), air.getY() - entity.getY(), air.getZ() + 0.5 - entity.getZ());
        return world.noCollision(entity, moved)
            && world.getFluidState(air).isEmpty()
            && world.getFluidState(air.above()).isEmpty();
    }

    /**
     * The entity counts as at the air stand within a 0.8-block horizontal radius and 0.8 blocks
     * vertically.
     */
    private boolean heatWaveAtAirStand(Object participant, double x, double y, double z) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        double dx = entity.getX() - x;
        double dy = entity.getY() - y;
        double dz = entity.getZ() - z;
        return dx * dx + dz * dz <= 0.80D * 0.80D && Math.abs(dy) <= 0.80D;
    }

    /**
     * The original no-gravity flag is captured only on the first hold, so later calls cannot
     * overwrite it with the true value set here. Clearing velocity and fall distance every call
     * stops drift and keeps the fall distance at zero while the entity is held in the air.
     */
    private void captureAndHoldHeatWaveFlight(Object participant, HeatWaveSynergy.Cast cast, double x, double y, double z) {
        if (!(participant instanceof Entity entity)) {
            return;
        }
        if (!cast.flightGravityCaptured) {
            cast.originalNoGravity = entity.isNoGravity();
            cast.flightGravityCaptured = true;
        }
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        entity.setPos(x, y, z);
    }

    /**
     * This does nothing unless a capture happened. Clearing the flag afterwards makes a second
     * release a no-op, so the gravity setting is restored only once.
     */
    private void releaseHeatWaveFlight(Object participant, HeatWaveSynergy.Cast cast) {
        if (!cast.flightGravityCaptured) {
            return;
        }
        if (participant instanceof Entity entity) {
            entity.setNoGravity(cast.originalNoGravity);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0.0F;
        }
        cast.flightGravityCaptured = false;
    }

    /**
     * This uses the same 19-candidate order as the flying anchor, but only requires a safe,
     * unreserved ground stand. It returns null if none qualifies.
     */
    private BlockPos findStormStand(ServerLevel world, Object participant, BlockPos ideal, Set<BlockPos> reserved) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(ideal);
        for (int distance = 1; distance <= 2; distance++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == distance) {
                        candidates.add(ideal.offset(dx, 0, dz));
                    }
                }
            }
        }
        candidates.add(ideal.above());
        candidates.add(ideal.below());
        for (int dy : new int[] {1, -1}) {
            for (int distance = 1; distance <= 2; distance++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == distance) {
                            candidates.add(ideal.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        for (BlockPos candidate : candidates) {
            if (!reserved.contains(candidate) && safeStormStand(world, participant, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A stand must have no collision shape at feet or head, and no fluid, fire or lava in those
     * two blocks. The block below must have a sturdy top face, and the entity's box must fit when
     * centred on the block. Mobs must also have a navigation path to it, while other entities skip
     * that check. Anything that is not an Entity is rejected.
     */
    private boolean safeStormStand(ServerLevel world, Object participant, BlockPos candidate) {
        if (!(participant instanceof Entity entity)) {
            return false;
        }
        BlockState feet = world.getBlockState(candidate);
        BlockState head = world.getBlockState(candidate.above());
        BlockState support = world.getBlockState(candidate.below());
        if (!feet.getCollisionShape(world, candidate).isEmpty() || !head.getCollisionShape(world, candidate.above()).isEmpty()) {
            return false;
        }
        if (!world.getFluidState(candidate).isEmpty() || !world.getFluidState(candidate.above()).isEmpty()
            || feet.is(BlockTags.FIRE) || head.is(BlockTags.FIRE)
            || feet.is(net.minecraft.world.level.block.Blocks.LAVA) || head.is(net.minecraft.world.level.block.Blocks.LAVA)) {
            return false;
        }
        if (!support.isFaceSturdy(world, candidate.below(), net.minecraft.core.Direction.UP)) {
            return false;
        }
        AABB moved = entity.getBoundingBox().move(candidate.getX() + 0.5 - entity.getX(), candidate.getY() - entity.getY(), candidate.getZ() + 0.5 - entity.getZ());
        if (!world.noCollision(entity, moved)) {
            return false;
        }
        return !(participant instanceof Mob mob) || mob.getNavigation().createPath(candidate, 0) != null;
    }

    private void processStormcalls(MinecraftServer server) {
        // The try wraps each cast separately, so a failure in one cast stops and cleans up only
        // that cast. The other casts still run this tick.
        for (StormcallSynergy.Cast cast : stormcalls.snapshot()) try {
            ServerPlayer owner = server.getPlayerList().getPlayer(cast.owner);
            Object electric = owner == null ? null : findOwnedEntity(owner, cast.electric);
            Object water = owner == null ? null : findOwnedEntity(owner, cast.water);
            Object fire = owner == null ? null : findOwnedEntity(owner, cast.fire);
            Object target = owner == null ? null : entityByUuid(owner.serverLevel(), cast.target);
            if (owner == null || !synergyParticipantReady(electric) || !synergyParticipantReady(water)
                || !synergyParticipantReady(fire) || target == null) {
                // If the owner is offline or the target is not in the owner's level, the whole
                // server is searched so the target entity is still discarded.
                discardEntity(target != null ? target : entityByUuidAcrossServer(server, cast.target));
                stormcalls.stop(cast.owner);
                continue;
            }
            double ix = cast.center.getX() + 0.5;
            double iy = cast.center.getY() + stormcallConfig.impactHeight();
            double iz = cast.center.getZ() + 0.5;
            if (!cast.committed) {
                boolean er = stormAtStand(electric, cast.electricStand);
                boolean wr = stormAtStand(water, cast.waterStand);
                boolean fr = stormAtStand(fire, cast.fireStand);
                if (!er) {
                    moveTo(electric, cast.electricStand.getX() + 0.5, cast.electricStand.getY(), cast.electricStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(electric);
                }
                if (!wr) {
                    moveTo(water, cast.waterStand.getX() + 0.5, cast.waterStand.getY(), cast.waterStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(water);
                }
                if (!fr) {
                    moveTo(fire, cast.fireStand.getX() + 0.5, cast.fireStand.getY(), cast.fireStand.getZ() + 0.5, 1.1);
                } else {
                    stopNavigation(fire);
                }
                // Commitment goes ahead only once the executor stops reporting the formation as
                // pending. Until then the cast is retried on the next tick.
                if (stormcallExecutor.waitingForFormation(er && wr && fr, cast.startedTick, tickCounter)) {
                    continue;
                }
                stopNavigation(electric);
                stopNavigation(water);
                stopNavigation(fire);
                WaterActionPatch.forceLookAtPoint(electric, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(water, ix, iy, iz);
                WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);

                Object ep = invokeNoArgs(electric, "getPokemon");
                Object wp = invokeNoArgs(water, "getPokemon");
                Object fp = invokeNoArgs(fire, "getPokemon");
                // Reading the config into a local once means the costs and cooldown for this
                // commitment all come from a single config.
                StormcallConfig cfg = stormcallConfig;
                double electricCost = poolFloorCost(ep, cfg.electricCost(), 1.0 / 3.0);
                double waterCost = poolFloorCost(wp, cfg.waterCost(), 1.0 / 3.0);
                double fireCost = poolFloorCost(fp, cfg.fireCost(), 1.0 / 3.0);
                // Check every participant's stamina before spending any of it.
                if (stamina(ep) < electricCost
                    || stamina(wp) < waterCost
                    || stamina(fp) < fireCost
                    || !spend(ep, electricCost)
                    || !spend(wp, waterCost)
                    || !spend(fp, fireCost)) {
                    send(owner, "Stormcall was cancelled before commitment: insufficient stamina.");
                    discardEntity(target);
                    stormcalls.stop(cast.owner);
                    continue;
                }
                // Cooldown keys combine this server instance's identity hash with the dimension,
                // so each server instance and dimension has its own cooldowns. The client payload
                // is keyed by dimension and UUID only.
                String worldId = System.identityHashCode(server) + ":" + dimensionId(owner.serverLevel());
                // The cooldown is converted to whole seconds for the client payload.
                int seconds = ActionCooldownManager.secondsFromTicks(cfg.cooldownTicks());
                for (Object pokemon : List.of(ep, wp, fp)) {
                    UUID persistent = CobblemonFieldAccess.uuid(pokemon);
                    cooldowns.commit(ActionCooldownManager.worldPokemon("stormcall", worldId, persistent), tickCounter, cfg.cooldownTicks());
                    PacketDistributor.sendToPlayer(owner, new ActionCooldownPayload("stormcall", dimensionId(owner.serverLevel()) + "|" + persistent, seconds), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
                }
                int eDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ep), "special", 20);
                int wDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
                int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
                // The convergence tick is now plus the longest animation delay. For example,
                // delays of 20, 12 and 30 put it 30 ticks ahead, so the slowest participant starts
                // at once and the others start later, letting all three land together.
                cast.convergenceTick = tickCounter + Math.max(eDelay, Math.max(wDelay, fDelay));
                cast.committed = true;
                send(owner, "Stormcall committed. The three elements are converging.");
            }

            // After commitment these run every tick to keep all three participants still and
            // facing the impact point until the storm completes.
            stopNavigation(electric);
            stopNavigation(water);
            stopNavigation(fire);
            WaterActionPatch.forceLookAtPoint(electric, ix, iy, iz);
            WaterActionPatch.forceLookAtPoint(water, ix, iy, iz);
            WaterActionPatch.forceLookAtPoint(fire, ix, iy, iz);
            Object ep = invokeNoArgs(electric, "getPokemon");
            Object wp = invokeNoArgs(water, "getPokemon");
            Object fp = invokeNoArgs(fire, "getPokemon");
            int eDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(ep), "special", 20);
            int wDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(wp), "special", 20);
            int fDelay = FieldAnimationHooks.eventTicks(bareSpeciesId(fp), "special", 20);
            // Each participant starts its animation at the convergence tick minus its own delay.
            // The animated flag makes sure it plays only once per cast.
            if (!cast.electricAnimated && tickCounter >= cast.convergenceTick - eDelay) {
                playAnimation(electric, "stormcall_thunder", List.of("special"));
                playCobblemonMolangSound(electric, "move.thunder.actor");
                cast.electricAnimated = true;
            }
            if (!cast.waterAnimated && tickCounter >= cast.convergenceTick - wDelay) {
                playAnimation(water, "stormcall_water", List.of("special"));
                playCobblemonMolangSound(water, "move.watergun.actor");
                cast.waterAnimated = true;
            }
            if (!cast.fireAnimated && tickCounter >= cast.convergenceTick - fDelay) {
                playAnimation(fire, "stormcall_fire", List.of("special"));
                playCobblemonMolangSound(fire, "move.flamethrower.actor");
                cast.fireAnimated = true;
            }
            // Before convergence, only the staggered animations run.
            if (tickCounter < cast.convergenceTick) {
                continue;
            }
            // The channel phase starts once the convergence tick is reached.
            long channel = tickCounter - cast.convergenceTick;
            // Here channel counts ticks from zero. Sparks fire every 4 ticks and widen by 0.03 per
            // tick, thunder particles fire every 10 ticks, and clouds fire every other tick.
            if (channel % 4L == 0L) {
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:watergun_actor", water, target, List.of("special", "target"), List.of("middle"));
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:flamethrower_actor", fire, target, List.of("special", "target"), List.of("middle"));
                spawnParticles(owner.serverLevel(), "ELECTRIC_SPARK", ix, iy, iz, 8, 1.0 + 0.03 * channel, 0.5, 1.0 + 0.03 * channel, 0.05);
            }
            if (channel % 10L == 0L) {
                spawnCobblemonTargetedParticle(owner.serverLevel(), "cobblemon:thunder_actor", electric, target, List.of("special", "target"), List.of("middle"));
            }
            if ((channel & 1L) == 0L) {
                // The cloud spread grows from 0.30 to 3.30 across the formation window. For
                // example, with 60 formation ticks and channel 30 it is 1.80. The max(1, ...)
                // keeps a zero setting from dividing by zero.
                double spread = 0.30 + (double) channel / Math.max(1, stormcallConfig.formationTicks()) * 3.00;
                spawnParticles(owner.serverLevel(), "CLOUD", ix, iy, iz, 6, spread, 0.35, spread, 0.015);
                spawnParticles(owner.serverLevel(), "SMOKE", ix, iy, iz, 3, spread, 0.25, spread, 0.01);
            }
            // The storm completes on the first tick where channel reaches formationTicks.
            if (channel < stormcallConfig.formationTicks()) {
                continue;
            }
            owner.serverLevel().playSound(null, cast.center, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.0F, 1.0F);
            LocalWeatherZoneService.INSTANCE.addStorm(owner.serverLevel(), cast.center, cast.owner, tickCounter, stormcallConfig);
            grantTutorial(owner, "synergy_stormcall");
            // Integer division by 1200 ticks per minute truncates, so 6000 ticks reports 5 minutes
            // and 1100 reports 0.
            sendKey(owner, "cobblemonfieldsurvival.synergy.stormcall.completed", stormcallConfig.durationTicks() / 1200);
            discardEntity(target);
            stormcalls.stop(cast.owner);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Stormcall ritual failed: " + error);
            discardEntity(entityByUuidAcrossServer(server, cast.target));
            stormcalls.stop(cast.owner);
        }
    }

    private boolean stormAtStand(Object candidate, net.minecraft.core.BlockPos stand) throws Exception {
        if (!(candidate instanceof Entity entity)) {
            return false;
        }
        double targetX = stand.getX() + 0.5D;
        double targetZ = stand.getZ() + 0.5D;
        AABB bounds = entity.getBoundingBox();
        // Horizontal distance from the stand's centre to the entity's bounding box.
        double dx = targetX < bounds.minX ? (bounds.minX - targetX) : (targetX > bounds.maxX ? (targetX - bounds.maxX) : 0.0D);
        double dz = targetZ < bounds.minZ ? (bounds.minZ - targetZ) : (targetZ > bounds.maxZ ? (targetZ - bounds.maxZ) : 0.0D);
        // 0.64 is 0.8 squared, so the nearest edge of the box must be within 0.8 blocks
        // horizontally. The feet must also be within one block of the stand's height.
        return dx * dx + dz * dz <= 0.64D && Math.abs(entity.getY() - stand.getY()) <= 1.00D;
    }

}
