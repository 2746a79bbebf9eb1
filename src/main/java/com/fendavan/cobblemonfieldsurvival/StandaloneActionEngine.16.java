package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActiveEffectPreview;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.action.PingTargetingRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatImpactExecutor;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PerformanceMonitor;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutSearchService;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutTargetRules;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives active field actions on the server. tickCounter is the clock for every phase, pulse and
 * cooldown check.
 */
public final class StandaloneActionEngine {
    private static final ScoutUnlockConfig SCOUT_UNLOCKS = ScoutUnlockConfig.load();
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final ScoutSearchService scoutSearch = new ScoutSearchService();
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();
    private long tickCounter;

    /**
     * A ping stores block coordinates in a dimension plus the direction string used to pick the
     * teleport destination.
     */
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

    /**
     * Runs one tick of scouting and returns false to end the task. The phases are 0 takeoff to the
     * anchor, 1 hover and scan, 2 search, and the fall-through return to the player. Stamina is
     * drawn every tick, in every phase.
     */
    private boolean tickScout(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        double efficiency = actionEfficiency(pokemon, "scout");
        double staminaPerSecond = actionCost(pokemon, "scout", config.scoutStaminaPerSecond);
        if (!spendContinuous(pokemon, task, staminaPerSecond)) {
            send(player, name(entity) + " stopped scouting because it ran out of stamina.");
            return false;
        }
        Object level = level(entity);
        if (task.phase == 0) {
            if (!canSeeSky(level, player)) {
                send(player, "Scout needs open sky above the player.");
                return false;
            }
            // The anchor is fixed once per task. Its x and z come from the player, and its y comes
            // from the entity's height plus the takeoff offset, so later player movement does not
            // shift it.
            if (!task.hasAnchor) {
                task.anchorX = x(player);
                task.anchorY = y(entity) + scoutSearch.takeoffHeightOffset(config.scoutTakeoffHeight);
                task.anchorZ = z(player);
                task.hasAnchor = true;
                playAnimation(entity, "scout", List.of("fly", "wingattack", "special"));
            }
            ScoutSearchService.TakeoffPlan takeoff = scoutSearch.takeoff(
                    config.moveSpeed,
                    efficiency,
                    distanceSquaredToPoint(entity, task.anchorX, task.anchorY, task.anchorZ),
                    tickCounter - task.startedTick,
                    config.scoutTakeoffTimeoutTicks
            );
            moveTo(entity, task.anchorX, task.anchorY, task.anchorZ, takeoff.speed());
            if (tickCounter % config.scoutParticleIntervalTicks == 0L) {
                spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 1, 0.3, 0.1, 0.3, 0.0);
            }
            if (takeoff.complete()) {
                task.phase = 1;
                task.timer = scoutSearch.scanDurationTicks(config.scoutDurationTicks, efficiency);
                actionStatus(player, entity, pokemon, "Scouting: scanning the area");
            }
            return true;
        }
        if (task.phase == 1) {
            // The entity is steered back at reduced speed only when it drifts from the anchor.
            // Otherwise navigation is halted so it holds position.
            if (scoutSearch.shouldCorrectHover(distanceSquaredToPoint(entity, task.anchorX, task.anchorY, task.anchorZ))) {
                moveTo(entity, task.anchorX, task.anchorY, task.anchorZ, config.moveSpeed * 0.8);
            } else {
                stopNavigation(entity);
            }
            if (tickCounter % config.scoutParticleIntervalTicks == 0L) {
                spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 1, 0.45, 0.15, 0.45, 0.0);
            }
            if (scoutSearch.hoverAnimationDue(task.timer)) {
                playAnimation(entity, "scout_hover", List.of("fly", "hover", "special"));
            }
            task.timer--;
            if (task.timer <= 0) {
                // With no target, or with "all", the task ends right after scanning. There is no
                // search and no return leg.
                if (task.scoutTarget == null || "all".equals(task.scoutTarget)) {
                    return false;
                }
                // These fields are cleared before phase 2 because the search reads auxiliary as
                // its probe index and lastActionTick as its timeout start.
                task.report = null;
                task.phase = 2;
                task.auxiliary = 0;
                task.lastActionTick = tickCounter;
                task.scoutBest = null;
            }
            return true;
        }
        if (task.phase == 2) {
            // Biome targets are resolved in one tick with no probing. They skip the loaded-chunk
            // and time-limit handling used for structures.
            if (task.scoutTarget.startsWith("biome_")) {
                if ("biome_end_highlands".equals(task.scoutTarget)
                        && CobblemonFieldAccess.level(pokemon) < SCOUT_UNLOCKS.endHighlandsLevel()) {
                    task.report = "End Highlands scouting unlocks at Pokemon level "
                            + SCOUT_UNLOCKS.endHighlandsLevel() + ".";
                    task.phase = 3;
                    return true;
                }
                StandaloneActionTasks.StructureResult biome = findScoutBiome(
                        level,
                        entity,
                        task.scoutTarget,
                        ScoutTargetRules.biomeRadius(efficiency)
                );
                task.report = biome == null
                        ? "No matching biome was found in range."
                        : "Nearest " + biome.name + ": " + biome.x + ", " + biome.y + ", " + biome.z
                        + " (" + Math.round(biome.distance) + " blocks).";
                FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
                task.phase = 3;
                return true;
            }
            List<Integer> scoutTags = availableScoutTags(pokemon, dimensionId(level), task.scoutTarget);
            if (scoutTags.isEmpty()) {
                task.report = "This destination is unavailable here or requires a higher-level Pokemon.";
                task.phase = 3;
                return true;
            }
            int structureRadius = ScoutTargetRules.structureRadius(
                    config.scoutStructureSearchRadiusChunks,
                    efficiency
            );
            // Math.floor keeps negative coordinates in the correct block, so -0.5 becomes -1. A
            // plain int cast would give 0.
            BlockPos origin = new BlockPos(
                    (int) Math.floor(task.anchorX),
                    (int) Math.floor(task.anchorY),
                    (int) Math.floor(task.anchorZ)
            );
            ScoutSearchService.Probe probe = scoutSearch.probe(
                    origin,
                    task.auxiliary,
                    structureRadius,
                    scoutTags.size()
            );
            // The search ends when no probe is left or the search has timed out since
            // lastActionTick. Either way it falls through to the report below.
            if (probe != null && !scoutSearch.timedOut(task.lastActionTick, tickCounter)) {
                boolean loaded = level instanceof ServerLevel serverLevel
                        && serverLevel.hasChunkAt(probe.center());
                if (!loaded) {
                    // Here an unloaded probe is searched at most once per task, because
                    // scoutLoadingProbes is only ever incremented. Every later unloaded probe is
                    // skipped by advancing the index, without running a locate.
                    if (task.scoutLoadingProbes >= 1) {
                        task.auxiliary += 1;
                        return true;
                    }
                    // Before that one loading probe, the task waits until
                    // scoutNextLoadingProbeTick. Returning true keeps the task alive while it
                    // waits.
                    if (tickCounter < task.scoutNextLoadingProbeTick) {
                        return true;
                    }
                    task.scoutLoadingProbes += 1;
                    task.scoutNextLoadingProbeTick = tickCounter + 100L;
                }
                long locateStarted = PerformanceMonitor.start();
                StandaloneActionTasks.StructureResult candidate = findScoutStructureTag(
                        level,
                        entity,
                        probe.center(),
                        scoutTags.get(probe.tagIndex()),
                        1
                );
                PerformanceMonitor.warnIfSlow("scout/structure-probe", locateStarted);
                // A single locate taking 50 ms (50,000,000 ns) or more ends the search. The index
                // jumps to probeLimit × tag count, the total shown in the progress message, and
                // the report then names the time limit unless a structure was already found.
                if (System.nanoTime() - locateStarted >= 50_000_000L) {
                    task.scoutSearchAborted = true;
                    task.auxiliary = scoutSearch.probeLimit(structureRadius) * scoutTags.size();
                }
                if (candidate != null && (task.scoutBest == null
                        || candidate.distance < task.scoutBest.distance)) {
                    task.scoutBest = candidate;
                }
                task.auxiliary += 1;
                // auxiliary counts individual probes, each covering one tag, so an area counts as
                // searched only once every tag has been tried. With 3 tags, auxiliary 6 means 2
                // areas.
                if (task.auxiliary % scoutTags.size() == 0) {
                    int searched = task.auxiliary / scoutTags.size();
                    actionStatus(
                            player,
                            entity,
                            pokemon,
                            "Scouting: searched " + searched + "/"
                            + scoutSearch.probeLimit(structureRadius) + " areas"
                    );
                }
                return true;
            }
            if (task.scoutBest != null) {
                StandaloneActionTasks.StructureResult structure = task.scoutBest;
                task.report = "Nearest " + structure.name + ": " + structure.x + ", "
                        + structure.y + ", " + structure.z + " (" + Math.round(structure.distance)
                        + " blocks).";
            } else if (task.scoutSearchAborted) {
                task.report = "Structure search stopped at the server-time safety limit.";
            } else if (structureRadius > 0) {
                task.report = "No supported structure was found in range.";
            }
            FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
            grantTutorial(player, "action_scout");
            task.phase = 3;
            playSound(entity, "minecraft:entity.phantom.flap", 0.7F, 1.25F);
            spawnParticles(level, "CLOUD", x(entity), y(entity), z(entity), 12, 1.2, 0.6, 1.2, 0.0);
            return true;
        }
        // In the return phase the entity follows the player at 1.2× move speed until close enough.
        // Then the stored report, if any, is sent.
        moveToEntity(entity, player, config.moveSpeed * 1.2);
        if (scoutSearch.returnComplete(distanceSquared(entity, player))) {
            stopNavigation(entity);
            send(player, task.report == null ? name(entity) + " returned from scouting." : task.report);
            return false;
        }
        return true;
    }

    private boolean tickNightmare(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        double efficiency = actionEfficiency(pokemon, "nightmare");
        double staminaPerSecond = actionCost(pokemon, "nightmare", config.nightmareStaminaPerSecond);
        if (!spendContinuous(pokemon, task, staminaPerSecond)) {
            send(player, name(entity) + "'s Nightmare Aura faded from exhaustion.");
            return false;
        }
        Object world = level(entity);
        // The radius never drops below 2 blocks. Particles are drawn within at most 5 blocks of
        // it, whatever the effect radius.
        double radius = Math.max(2.0, config.nightmareRadius * efficiency);
        if (tickCounter % 5L == 0L) {
            spawnNightmareParticles(world, entity, Math.min(5.0, radius));
        }
        // Effects pulse once every 20 ticks, while stamina and particles run every tick.
        if (tickCounter - task.lastActionTick < 20L) {
            return true;
        }
        task.lastActionTick = tickCounter;
        playAnimation(entity, "nightmare", List.of("nightmare", "darkpulse", "snarl", "special"));
        playWorldSound(world, entity, "minecraft:entity.enderman.stare", 0.85F, 1.35F, "HOSTILE");
        // Seconds are converted to ticks with a floor of 60 ticks. For example, 4 s at efficiency
        // 1.5 gives 120 ticks.
        int duration = Math.max(60, (int) Math.round(config.nightmareEffectSeconds * 20.0 * efficiency));
        int affected = 0;
        for (Object target : entities(world, entity, radius, candidate -> isNightmareTarget(player, entity, candidate))) {
            applyEffect(target, "WEAKNESS", duration, 0);
            applyEffect(target, "MOVEMENT_SLOWDOWN", duration, 0);
            applyEffect(target, "CONFUSION", duration, 0);
            frightenAway(target, entity, 8.0, 1.2);
            FieldCombatImpactExecutor.pushAway(target, entity, 0.12);
            affected++;
        }
        if (affected > 0) {
            // Particle count grows with the number of targets, 3 per target, capped at 24.
            spawnParticles(
                    world,
                    "SOUL",
                    x(entity),
                    y(entity) + 0.7,
                    z(entity),
                    Math.min(24, affected * 3),
                    radius * 0.35,
                    0.7,
                    radius * 0.35,
                    0.03
            );
            grantTutorial(player, "action_nightmare");
        }
        return true;
    }

    private boolean tickLight(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        return false;
    }

    private boolean castLight(Object player, Object entity, Object pokemon) throws Exception {
        double cost = poolFloorCost(pokemon, actionCost(pokemon, "light", config.lightStaminaCost), 0.15);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to create Light.");
            return false;
        }
        // The duration is at least 20 ticks even if the configured seconds are 0 or negative.
        int duration = Math.max(20, config.lightDurationSeconds * 20);
        applyEffect(player, "NIGHT_VISION", duration, 0);
        applyEffect(entity, "GLOWING", duration, 0);
        playAnimation(entity, "light", List.of("flash", "charge", "status", "special"));
        spawnParticles(level(entity), "ELECTRIC_SPARK", x(entity), y(entity) + 0.8, z(entity), 18, 0.45, 0.65, 0.45, 0.06);
        playSound(entity, "minecraft:block.beacon.activate", 0.7F, 1.3F);
        send(player, name(entity) + " illuminated the area for " + config.lightDurationSeconds + " seconds.");
        actionStatus(player, entity, pokemon, "Light " + config.lightDurationSeconds + "s");
        return true;
    }

    private boolean executeImmediate(Object player, Object entity, Object pokemon, String action) throws Exception {
        UUID pokemonId = CobblemonFieldAccess.uuid(pokemon);
        // "debuff enemy" shares the key and payload name "debuff". Every other action keys on its
        // own name.
        String cooldownAction = action.equals("buff") ? "buff"
                : action.equals("debuff enemy") ? "debuff" : action;
        ActionCooldownManager.Key actionKey = ActionCooldownManager.pokemon(cooldownAction, pokemonId);
        // Only buff, debuff and teleport are gated by a cooldown. Shift and light can be used back
        // to back.
        if ((action.equals("buff") || action.equals("debuff enemy") || action.equals("teleport")) && !cooldowns.ready(actionKey, tickCounter)) {
            long seconds = cooldowns.remainingSeconds(actionKey, tickCounter);
            send(player, name(entity) + " cannot use " + display(action) + " for " + seconds + " more second(s).");
            return false;
        }
        // The preview is built before casting so that the stamina spent and the cooldown committed
        // come from the same numbers. It exists only for buff and debuff.
        ActiveEffectPreview.Preview preview = switch (action) {
            case "buff" -> buffPreview(pokemon);
            case "debuff enemy" -> debuffPreview(pokemon);
            default -> null;
        };
        boolean success = switch (action) {
            case "buff" -> castBuff(player, entity, pokemon, preview);
            case "debuff enemy" -> castDebuff(player, entity, pokemon, preview);
            case "teleport" -> castTeleport(player, entity, pokemon);
            case "shift" -> castShift(player, entity, pokemon);
            case "light" -> castLight(player, entity, pokemon);
            default -> false;
        };
        if (success) {
            switch (action) {
                case "buff" -> grantTutorial(player, "action_buff");
                case "debuff enemy" -> grantTutorial(player, "action_debuff");
                case "teleport" -> grantTutorial(player, "action_teleport");
                case "shift" -> grantTutorial(player, "action_shift");
                case "light" -> grantTutorial(player, "action_light");
                default -> {
                }
            }
        }
        // Cooldowns are committed only on success, so a cast that fails for lack of a target or
        // stamina never starts one.
        if (success && preview != null) {
            cooldowns.commit(actionKey, tickCounter, preview.cooldownTicks());
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        cooldownAction,
                        pokemonId.toString(),
                        ActionCooldownManager.secondsFromTicks(preview.cooldownTicks())
                ));
            }
        }
        // Teleport has no preview, so its cooldown is scaled here from action power and committed
        // separately.
        if (success && action.equals("teleport")) {
            int cooldownTicks = ActiveCooldownConfig.get().teleport.scaled(
                    FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon))
            );
            cooldowns.commit(actionKey, tickCounter, cooldownTicks);
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
                        "teleport",
                        pokemonId.toString(),
                        ActionCooldownManager.secondsFromTicks(cooldownTicks)
                ));
            }
        }
        return success;
    }

    private ActiveEffectPreview.Preview buffPreview(Object pokemon) throws Exception {
        double cost = poolFloorCost(
                pokemon,
                effectiveCost(pokemon, config.buffStaminaCost),
                1.0 / 3.0
        );
        return ActiveEffectPreview.buff(
                primaryTypeName(pokemon),
                progression.actionPower(pokemon),
                config.buffMinimumDurationSeconds,
                config.buffDurationSeconds,
                config.buffMaximumAmplifier,
                cost
        );
    }

    private ActiveEffectPreview.Preview debuffPreview(Object pokemon) throws Exception {
        double cost = poolFloorCost(pokemon, effectiveCost(pokemon, config.debuffStaminaCost), 0.20);
        return ActiveEffectPreview.debuff(
                primaryTypeName(pokemon),
                progression.actionPower(pokemon),
                cost
        );
    }

    private boolean castBuff(
            Object player,
            Object entity,
            Object pokemon,
            ActiveEffectPreview.Preview preview
    ) throws Exception {
        double cost = preview.stamina();
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to Buff.");
            return false;
        }
        // Only the first effect of a buff preview is applied, and it goes to the player.
        ActiveEffectPreview.Effect effect = preview.effects().getFirst();
        // This rounds ticks up to whole seconds, so 41 ticks shows as 3 s. The minimum of 1 keeps
        // a zero duration from showing as 0.
        int durationSeconds = Math.max(1, (preview.durationTicks() + 19) / 20);
        applyEffect(player, effect.field(), preview.durationTicks(), effect.amplifier());
        playAnimation(entity, "buff", List.of("howl", "swordsdance", "status", "special"));
        playSound(entity, preview.sound(), 0.7F, 1.15F);
        spawnParticles(level(player), preview.particle(), x(player), y(player) + 1.0, z(player), 24, 0.55, 0.8, 0.55, 0.05);
        // The amplifier counts from 0, so amplifier 0 displays as level I.
        String levelText = " " + ActiveEffectPreview.roman(effect.amplifier() + 1);

        send(player, name(entity) + " granted " + effect.name() + levelText
                + " for " + durationSeconds + " seconds • -" + format(cost)
                + " stamina • " + ((preview.cooldownTicks() + 19) / 20) + "s cooldown.");
        return true;
    }

    private boolean castDebuff(
            Object player,
            Object entity,
            Object pokemon,
            ActiveEffectPreview.Preview preview
    ) throws Exception {
        // The target is found before stamina is spent, so nothing is charged when no creature is
        // near. The search radius is capped at 10 blocks.
        Object target = nearestEntity(level(entity), entity, Math.min(config.searchRadius, 10.0), this::validCombatTarget);
        if (target == null) {
            send(player, "No valid creature is nearby to debuff.");
            return false;
        }
        double cost = preview.stamina();
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to Debuff.");
            return false;
        }
        for (ActiveEffectPreview.Effect effect : preview.effects()) {
            applyEffect(target, effect.field(), preview.durationTicks(), effect.amplifier());
        }
        // Same round-up as the buff, but with no 1-second minimum.
        int durationSeconds = (preview.durationTicks() + 19) / 20;
        playAnimation(entity, "debuff", List.of("growl", "leer", "status", "special"));
        playSound(entity, "minecraft:entity.evoker.cast_spell", 0.7F, 0.85F);
        send(player, name(entity) + " debuffed " + name(target) + " for "
                + durationSeconds + " seconds • -" + format(cost)
                + " stamina • " + ((preview.cooldownTicks() + 19) / 20) + "s cooldown.");
        return true;
    }

    private boolean castTeleport(Object player, Object entity, Object pokemon) throws Exception {
        PingTarget ping = pingCommands.ping(uuid(player));
        // The ping must be in the player's current dimension. A ping in another dimension is
        // treated the same as having none.
        if (ping == null || !ping.dimension.equals(dimensionId(level(player)))) {
            send(player, "Press G while looking at a destination before teleporting.");
            return false;
        }
        double teleportEfficiency = actionEfficiency(pokemon, "teleport");
        // Distances are compared squared. At efficiency 0.5 the limit is 32 blocks, checked as
        // 1024 against the squared distance to the ping block's centre.
        double maxTeleportDistance = 64.0 * teleportEfficiency;
        if (distanceSquaredToPoint(player, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5)
                > maxTeleportDistance * maxTeleportDistance) {
            send(player, name(entity) + " can only teleport about "
                    + Math.round(maxTeleportDistance) + " blocks because Psychic is its secondary type.");
            return false;
        }
        PingTargetingRules.BlockDestination destination = PingTargetingRules.teleportDestination(
                ping.x,
                ping.y,
                ping.z,
                ping.direction
        );
        Object playerLevel = level(player);
        // The destination needs two passable blocks, one at the feet and one at the head.
        if (!isCollisionEmpty(playerLevel, destination.x(), destination.y(), destination.z())
                || !isCollisionEmpty(playerLevel, destination.x(), destination.y() + 1, destination.z())) {
            send(player, "Teleport destination is blocked.");
            return false;
        }
        double teleportCost = poolFloorCost(
                pokemon,
                actionCost(pokemon, "teleport", config.teleportStaminaCost),
                0.25
        );
        // Stamina is spent only after every check passes. If the move itself then fails, the same
        // amount is restored.
        if (!spend(pokemon, teleportCost)) {
            send(player, name(entity) + " needs " + format(teleportCost) + " stamina to teleport.");
            return false;
        }
        playAnimation(entity, "teleport", List.of("teleport", "psychic", "special"));
        playSound(entity, "minecraft:entity.enderman.teleport", 0.9F, 1.0F);
        spawnParticles(playerLevel, "PORTAL", x(player), y(player) + 1.0, z(player), 50, 0.5, 1.0, 0.5, 0.0);
        playSound(player, "minecraft:entity.enderman.teleport", 1.0F, 0.8F);
        // The player lands on the centre of the destination block.
        boolean moved = teleportPlayer(
                player,
                destination.x() + 0.5,
                destination.y(),
                destination.z() + 0.5
        );
        if (!moved) {
            restoreStamina(pokemon, teleportCost);
            send(player, "Teleport failed; stamina was refunded.");
            return false;
        }
        spawnParticles(playerLevel, "PORTAL", destination.x() + 0.5, destination.y() + 1.0, destination.z() + 0.5, 50, 0.5, 1.0, 0.5, 0.0);
        playSound(player, "minecraft:entity.enderman.teleport", 1.0F, 0.8F);
        send(player, name(entity) + " teleported you to the ping • -"
                + format(teleportCost) + " stamina.");
        return true;
    }
}
