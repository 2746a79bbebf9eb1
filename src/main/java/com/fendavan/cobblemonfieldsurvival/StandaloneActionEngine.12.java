package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationCatalog;
import com.fendavan.cobblemonfieldsurvival.combat.FieldAnimationHooks;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatAnimationRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatCoordinator;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatEngagementRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatMovementRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatPhaseRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatProfiles;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatStaminaRules;
import com.fendavan.cobblemonfieldsurvival.combat.FieldCombatTargetingRules;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.lifecycle.TimedEntityStateService;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StandaloneActionEngine {
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final MovementDispositionService movementCommands = new MovementDispositionService();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final TimedEntityStateService closeCombatProtection = new TimedEntityStateService();
    private long tickCounter;
    private StandaloneActionConfig config = StandaloneActionConfig.load();
    private ProgressionConfig progression = ProgressionConfig.load();

    private record RangedCombatSkill(
        String displayName,
        String moveName,
        boolean stream,
        String actorParticle,
        String targetParticle,
        String soundName,
        double knockback
    ) {
    }

    private record MeleeCombatSkill(String displayName, String moveName, String soundName) {
    }

    /**
     * Runs one tick of Attack or Guard. Returns false only when stamina runs out, which ends the
     * task; otherwise it returns true.
     */
    private boolean tickAttack(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task, boolean guard) throws Exception {
        // Protection proficiency only affects costs and engagement while guarding.
        double protection = guard ? normalizedRoleProficiency(pokemon, FieldRole.PROTECTION) : 0.0;
        FieldProgressionConfig combatConfig = FieldProgressionConfig.get();
        boolean fightingStyle = isFightingType(pokemon);
        double continuousCost = FieldCombatStaminaRules.continuousBase(guard, config.attackStaminaPerSecond,
            config.guardStaminaPerSecond, protection, combatConfig.combatStaminaMultiplier, fightingStyle,
            combatConfig.combatFightingStaminaMultiplier);
        // Guard pays continuous stamina every tick before any targeting. Attack pays the same cost
        // only once it is standing in melee range.
        if (guard && !spendContinuous(pokemon, task, continuousCost)) {
            send(player, name(entity) + " ran out of stamina; Guard stopped.");
            return false;
        }
        Object level = level(entity);
        double progress = FieldCombatProfiles.normalizedPower(progression.actionPower(pokemon));
        FieldCombatEngagementRules.Multipliers engagement = FieldCombatEngagementRules.multipliers(
            guard, progress, protection, config.searchRadius, config.guardRadius,
            config.combatMaximumDetectionMultiplier, config.combatMaximumCadenceMultiplier);
        engagement.detection();
        double cadenceMultiplier = engagement.cadence();
        RangedCombatSkill rangedSkill = guard ? null : rangedCombatSkill(pokemon);
        Object target = task.targetUuid == null ? null : entityByUuid(level, task.targetUuid);
        double radius = engagement.radius();
        if (!guard) {
            PingEntityMark mark = pingCommands.mark(uuid(player));
            if (mark != null && mark.active(dimensionId(level), tickCounter)) {
                Object markedTarget = entityByUuid(level, mark.entityUuid());
                // The leash is at least 1.5 times the search radius. For example, searchRadius 16
                // gives at least 24 even if combatLeashDistance is smaller.
                double leash = Math.max(config.combatLeashDistance, config.searchRadius * 1.5);
                // A valid marked target beyond the leash keeps its mark but is not forced. Only an
                // invalid marked entity, or an inactive mark, drops the mark.
                if (validAttackTarget(player, entity, markedTarget, true)
                    && distanceSquared(player, markedTarget) <= leash * leash) {
                    target = markedTarget;
                    task.targetUuid = mark.entityUuid();
                    radius = leash;
                } else if (!validAttackTarget(player, entity, markedTarget, true)) {
                    pingCommands.removeMark(uuid(player));
                }
            } else if (mark != null) {
                pingCommands.removeMark(uuid(player));
            }
        }
        // Guard anchoring
        UUID pokemonEntityUuid = uuid(entity);
        // A Guard anchor is the stored position while the Pokémon is staying; otherwise it is the
        // owner's position.
        MovementDispositionService.Command disposition = guard && isStaying(pokemonEntityUuid)
            ? movementCommands.get(pokemonEntityUuid)
            : null;
        double anchorX = disposition == null ? x(player) : disposition.x();
        double anchorY = disposition == null ? y(player) : disposition.y();
        double anchorZ = disposition == null ? z(player) : disposition.z();
        // 25.0 is 5 blocks squared. A guard with no disposition and no target walks back to its
        // owner.
        if (guard && !hasMovementDisposition(pokemonEntityUuid) && distanceSquared(player, entity) > 25.0 && target == null) {
            moveToEntity(entity, player, config.moveSpeed);
        }
        boolean markedForAcquisition = isCurrentMarkedTarget(player, target);
        // A target is kept only if it is valid, within leash of the owner, within radius of the
        // anchor (Guard) or of the Pokémon (Attack), and visible.
        boolean retainTarget = FieldCombatTargetingRules.canRetain(
            validAttackTarget(player, entity, target, !guard && markedForAcquisition),
            target != null && distanceSquared(player, target)
                <= config.combatLeashDistance * config.combatLeashDistance,
            target != null && (guard
                ? distanceSquaredToPoint(target, anchorX, anchorY, anchorZ)
                : distanceSquared(entity, target)) <= radius * radius,
            FieldCombatCoordinator.visibleForAcquisition(
                markedForAcquisition, hasCombatLineOfSight(entity, target)));
        if (!retainTarget) {
            resetCombatTarget(entity, task);
            target = null;
            // Searches are throttled by nextSearchTick, so they are not repeated every tick while
            // no target is found.
            if (tickCounter >= task.nextSearchTick) {
                task.nextSearchTick = FieldCombatCoordinator.nextTargetSearch(tickCounter, 10);
                target = guard
                    ? guardThreat(level, player, entity, anchorX, anchorY, anchorZ, radius)
                    : nearestEntity(level, entity, radius, candidate -> validCombatTarget(player, entity, candidate)
                        && validHostile(candidate) && hasCombatLineOfSight(entity, candidate));
                task.targetUuid = target == null ? null : uuid(target);
            }
        }
        if (target == null) {
            FieldCombatPhaseRules.NoTarget noTarget = FieldCombatPhaseRules.noTarget(
                hasMovementDisposition(pokemonEntityUuid), distanceSquared(player, entity));
            if (noTarget == FieldCombatPhaseRules.NoTarget.FOLLOW_OWNER) {
                moveToEntity(entity, player, config.moveSpeed);
            }
            // 20 ticks is one second, so status messages are sent at most once per second.
            if (tickCounter % 20L == 0L) {
                actionStatus(player, entity, pokemon, guard ? "Guarding" : "Searching");
            }
            return true;
        }
        MeleeCombatSkill meleeSkill = guard ? null : meleeCombatSkill(pokemon);
        // While a melee impact is pending or recovery is running, the committed swing takes over.
        // Range, chase and ranged logic are skipped so the swing is not interrupted.
        if (meleeSkill != null && (task.meleeImpactTick > 0L || tickCounter < task.meleeRecoveryUntil)) {
            return tickCommittedCloseCombat(player, entity, pokemon, target, task, progress);
        }
        double distance = distanceSquared(entity, target);
        double range = rangedSkill == null ? config.attackRange : combatConfig.combatRangedRange;
        if (distance > range * range) {
            double distanceValue = Math.sqrt(distance);
            FieldCombatMovementRules.ChaseProgress chaseProgress =
                FieldCombatMovementRules.trackChase(tickCounter, task.combatChaseStartedTick,
                    task.combatBestDistance, distanceValue, config.combatUnreachableTicks);
            task.combatChaseStartedTick = chaseProgress.startedTick();
            task.combatBestDistance = chaseProgress.bestDistance();
            FieldCombatPhaseRules.Engagement approach = FieldCombatPhaseRules.engagement(
                distance, range, chaseProgress.unreachable());
            // When giving up on an unreachable target, the chase state is reset and the next
            // search waits longer (20) than the usual retry (10).
            if (approach == FieldCombatPhaseRules.Engagement.RELEASE_UNREACHABLE) {
                actionStatus(player, entity, pokemon, "Target unreachable");
                task.targetUuid = null;
                task.nextSearchTick = FieldCombatCoordinator.nextTargetSearch(tickCounter, 20);
                task.combatChaseStartedTick = 0L;
                task.combatBestDistance = Double.MAX_VALUE;
                stopNavigation(entity);
                return true;
            }
            moveToEntity(entity, target, config.moveSpeed * (guard ? 1.05 : 1.15));
            if (tickCounter % 20L == 0L) {
                actionStatus(player, entity, pokemon, "Engaging " + name(target));
            }
            return true;
        }
        // Once in range, chase tracking resets, so an earlier chase does not count toward the
        // unreachable limit.
        task.combatChaseStartedTick = 0L;
        task.combatBestDistance = Double.MAX_VALUE;
        if (!task.combatStanceStarted) {
            playAnimation(entity, "field combat stance", FieldCombatAnimationRules.stanceCandidates());
            task.combatStanceStarted = true;
        }
        // A ranged shot already in flight finishes regardless of distance or line of sight.
        if (!guard && rangedSkill != null && task.rangedImpactTick > 0L) {
            stopNavigation(entity);
            WaterActionPatch.forceLookAt(entity, target);
            return tickRangedCombat(player, entity, pokemon, target, task, rangedSkill, progress, combatConfig);
        }
        // 9.0 is 3 blocks squared. Ranged Pokémon closer than that use the melee path instead.
        if (!guard && rangedSkill != null && distance > 9.0) {
            if (!hasCombatLineOfSight(entity, target)) {
                moveToEntity(entity, target, config.moveSpeed * 1.10);
                if (tickCounter % 20L == 0L) {
                    actionStatus(player, entity, pokemon, "Seeking a clear shot");
                }
                return true;
            }
            // Clear shot: hold position and face the target for the ranged attack.
            stopNavigation(entity);
            WaterActionPatch.forceLookAt(entity, target);
            return tickRangedCombat(player, entity, pokemon, target, task, rangedSkill, progress, combatConfig);
        }
        stopNavigation(entity);
        if (!guard && !spendContinuous(pokemon, task, continuousCost)) {
            send(player, name(entity) + " ran out of stamina; Attack stopped.");
            return false;
        }
        // Stamina above is paid each tick in range; this per-hit cost is paid only when the
        // interval has passed.
        int interval = FieldCombatEngagementRules.attackInterval(config.attackIntervalTicks, cadenceMultiplier);
        if (tickCounter - task.lastActionTick < interval) {
            return true;
        }
        double hitBase = FieldCombatStaminaRules.hitBase(guard, config.attackStaminaPerHit,
            config.guardStaminaPerHit, protection, combatConfig.combatStaminaMultiplier, fightingStyle,
            combatConfig.combatFightingStaminaMultiplier);
        double cost = effectiveCost(pokemon, hitBase);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " is exhausted; " + display(task.action) + " stopped.");
            return false;
        }
        if (guard) {
            playAnimation(entity, task.action, List.of("protect", "status", "physical", "special"));
            playSound(entity, "minecraft:item.shield.block", 0.8F, 1.0F);
        } else {
            if (meleeSkill == null) meleeSkill = meleeCombatSkill(pokemon);
            // Close Combat schedules its whole hit window and returns before applyCombatDamage.
            // Its damage is dealt only by tickCommittedCloseCombat. Protection lasts until the
            // sequence ends.
            if ("closecombat".equals(meleeSkill.moveName)) {
                boolean packaged = hasPackagedPhysicalAnimation(pokemon);
                if (packaged) playAnimation(entity, "field combat authored physical", List.of("physical"));
                else playCobblemonGenericMoveAnimation(entity, "closecombat");
                playCobblemonMolangSound(entity, "move.closecombat.actor_1");
                FieldCombatCoordinator.AttackWindow close = FieldCombatCoordinator.closeCombat(tickCounter);
                task.meleeImpactTick = close.impactTick();
                task.meleeSequenceEndTick = close.animationEndTick();
                task.meleeHitCount = 0;
                // When the packaged animation is used, the secondary animation counts as already
                // played, so it is not repeated at sequence end minus 36 ticks.
                task.meleeSecondaryAnimationPlayed = packaged;
                closeCombatProtection.activate(uuid(entity), task.meleeSequenceEndTick);
                task.lastActionTick = tickCounter;
                combatStatus(player, entity, pokemon, task, "Close Combat -> " + name(target));
                return true;
            } else playAnimation(entity, "field combat " + meleeSkill.moveName,
                FieldCombatAnimationRules.meleeCandidates(meleeSkill.moveName, hasPackagedPhysicalAnimation(pokemon)));
            if (!hasPackagedPhysicalAnimation(pokemon)
                    && ("bulldoze".equals(meleeSkill.moveName) || "quickattack".equals(meleeSkill.moveName)))
                playCobblemonGenericMoveAnimation(entity, meleeSkill.moveName);
            if ("tackle".equals(meleeSkill.moveName) && !hasPackagedPhysicalAnimation(pokemon))
                playCobblemonGenericMoveAnimation(entity, "tackle");
            if ("icepunch".equals(meleeSkill.moveName))
                spawnCobblemonTargetedParticle(level(entity), "cobblemon:icepunch_hand", entity, target,
                    List.of("physical", "hand"), List.of("target"));
            // Only quickattack, tackle and packaged physical animations defer damage to an impact
            // tick. Every other melee move falls through and deals damage at once below.
            if ("quickattack".equals(meleeSkill.moveName) || "tackle".equals(meleeSkill.moveName)
                    || hasPackagedPhysicalAnimation(pokemon)) {
                String speciesId = bareSpeciesId(pokemon);
                int impactTicks = hasPackagedPhysicalAnimation(pokemon)
                    ? FieldAnimationHooks.eventTicks(speciesId, "physical", 25)
                    : FieldAnimationCatalog.moveImpactTicks(meleeSkill.moveName, 25);
                task.meleeImpactTick = tickCounter + impactTicks;
                task.meleeAnimationEndTick = tickCounter + (hasPackagedPhysicalAnimation(pokemon)
                    ? FieldAnimationHooks.durationTicks(speciesId, "physical", 60)
                    : FieldAnimationCatalog.durationTicks(speciesId, "physical", 60));
                task.combatSounds.schedule(meleeSkill.moveName, tickCounter);
                // With a packaged animation, the scheduled target sound is moved to the impact
                // tick from the animation hooks so it lines up with the hit.
                if (hasPackagedPhysicalAnimation(pokemon) && task.combatSounds.hasTarget()) {
                    task.combatSounds.retimeTarget(task.meleeImpactTick);
                }
                task.lastActionTick = tickCounter;
                actionStatus(player, entity, pokemon, meleeSkill.displayName + " -> " + name(target));
                return true;
            }
        }
        applyCombatDamage(entity, pokemon, target, 1.0);
        if (guard) {
            grantTutorial(player, "action_protect");
        }
        playSound(target, "minecraft:entity.player.attack.strong", 0.8F, 1.0F);
        task.lastActionTick = tickCounter;
        actionStatus(player, entity, pokemon, "Engaging " + name(target));
        // After the hit, the target is dropped if it is no longer valid, for example because it
        // died.
        if (!validAttackTarget(player, entity, target, !guard && isCurrentMarkedTarget(player, target))) {
            task.targetUuid = null;
        }
        return true;
    }
    /**
     * Clears the target plus all ranged, melee-sequence and chase state, so a newly found target
     * starts fresh.
     */
    private void resetCombatTarget(Object entity, StandaloneActionTasks.NativeTask task) throws Exception {
        task.targetUuid = null;
        task.rangedImpactTick = 0L;
        task.rangedLaunchTick = 0L;
        task.rangedChannelStarted = false;
        task.rangedStartupUntil = 0L;
        task.rangedChannelEndTick = 0L;
        // Protection is only cancelled if a melee impact was pending. meleeRecoveryUntil and
        // meleeAnimationEndTick are left unchanged here.
        if (task.meleeImpactTick > 0L) {
            closeCombatProtection.cancel(uuid(entity));
        }
        task.meleeImpactTick = 0L;
        task.meleeSequenceEndTick = 0L;
        task.combatChaseStartedTick = 0L;
        task.combatBestDistance = Double.MAX_VALUE;
    }

    /**
     * Runs a melee swing that has already started: the Close Combat multi-hit sequence, a single
     * delayed impact, or recovery. It always returns true, so the task keeps running.
     */
    private boolean tickCommittedCloseCombat(
        Object player,
        Object entity,
        Object pokemon,
        Object target,
        StandaloneActionTasks.NativeTask task,
        double progress
    ) throws Exception {
        stopNavigation(entity);
        WaterActionPatch.forceLookAt(entity, target);
        MeleeCombatSkill skill = meleeCombatSkill(pokemon);
        tickScheduledCombatSounds(entity, target, task);
        if ("closecombat".equals(skill.moveName) && task.meleeSequenceEndTick > 0L) {
            // The second physical animation starts 36 ticks before the sequence ends. It is
            // skipped when the packaged animation already played at the start, because that flag
            // was set true then.
            long secondaryTick = task.meleeSequenceEndTick - 36L;
            if (!task.meleeSecondaryAnimationPlayed && tickCounter >= secondaryTick) {
                playAnimation(entity, "field combat closecombat physical", List.of("physical"));
                task.meleeSecondaryAnimationPlayed = true;
            }
            // Close Combat lands at most three hits, 20 ticks apart. The hit count and next impact
            // tick advance even when the target is invalid or out of sight, so the sequence keeps
            // its timing and ends on schedule.
            if (task.meleeHitCount < 3 && tickCounter >= task.meleeImpactTick) {
                boolean markedTarget = isCurrentMarkedTarget(player, target);
                if (validAttackTarget(player, entity, target, markedTarget)
                        && FieldCombatCoordinator.visibleForAcquisition(
                            markedTarget, hasCombatLineOfSight(entity, target))) {
                    applyCombatDamage(entity, pokemon, target, 1.0);
                    spawnCloseCombatHit(entity, target, task.meleeHitCount);
                }
                task.meleeHitCount++;
                task.meleeImpactTick += 20L;
                // The second actor sound plays right after the second hit is counted.
                if (task.meleeHitCount == 2) {
                    playCobblemonMolangSound(entity, "move.closecombat.actor_2");
                }
            }
            if (tickCounter < task.meleeSequenceEndTick) {
                combatStatus(player, entity, pokemon, task, "Close Combat -> " + name(target));
                return true;
            }
            // The sequence has ended: protection stops and a fixed 10-tick recovery starts.
            task.meleeImpactTick = 0L;
            task.meleeSequenceEndTick = 0L;
            closeCombatProtection.cancel(uuid(entity));
            task.meleeRecoveryUntil = tickCounter + 10L;
            task.lastActionTick = tickCounter;
            combatStatus(player, entity, pokemon, task, "Recovering from Close Combat");
            return true;
        }
        if (task.meleeImpactTick > 0L) {
            if (tickCounter < task.meleeImpactTick) {
                combatStatus(player, entity, pokemon, task, skill.displayName + " -> " + name(target));
                return true;
            }
            task.meleeImpactTick = 0L;
            closeCombatProtection.cancel(uuid(entity));
            boolean markedTarget = isCurrentMarkedTarget(player, target);
            if (validAttackTarget(player, entity, target, markedTarget)
                    && FieldCombatCoordinator.visibleForAcquisition(
                        markedTarget, hasCombatLineOfSight(entity, target))
                    && distanceSquared(entity, target) <= 12.25D) {
                applyCombatDamage(entity, pokemon, target, 1.0);
                applyMeleeImpactEffects(entity, target, skill);
                playSound(target, "minecraft:entity.player.attack.strong", 0.85F,
                    isFightingType(pokemon) ? 0.82F : 1.0F);
            }
            // Recovery runs until 10 ticks past the animation end, but never ends before now.
            // Without a recorded animation end, recovery is a flat 10 ticks.
            task.meleeRecoveryUntil = task.meleeAnimationEndTick > 0L
                ? Math.max(tickCounter, task.meleeAnimationEndTick + 10L)
                : tickCounter + 10L;
            task.meleeAnimationEndTick = 0L;
            task.lastActionTick = tickCounter;
            // For ceruledge, lastActionTick is backdated by the base interval (at least 1 tick),
            // so the interval check in tickAttack counts that much time as already elapsed and the
            // next hit comes sooner.
            if (isSpecies(pokemon, "ceruledge")) task.lastActionTick = tickCounter - Math.max(1, config.attackIntervalTicks);
            if (tickCounter < task.meleeRecoveryUntil) combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        if (tickCounter < task.meleeRecoveryUntil) {
            combatStatus(player, entity, pokemon, task, "Recovering from " + skill.displayName);
            return true;
        }
        // Recovery is over. The next tick goes back through normal range and target handling.
        task.meleeRecoveryUntil = 0L;
        return true;
    }

    /**
     * A one-shot action that always returns false, so the task ends after one run whether it
     * succeeds or fails.
     */
    private boolean tickWaterBreathing(Object player, Object entity, Object pokemon, StandaloneActionTasks.NativeTask task) throws Exception {
        UUID pokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        ActionCooldownManager.Key cooldownKey = ActionCooldownManager.pokemon("water breathing", pokemonUuid);
        // The cooldown is checked before any stamina is spent, so a refused use costs nothing.
        if (!cooldowns.ready(cooldownKey, tickCounter)) {
            send(player, "Water Breathing is on cooldown for "
                + cooldowns.remainingSeconds(cooldownKey, tickCounter) + " more second(s).");
            return false;
        }
        double configuredCost = actionCost(pokemon, "water breathing", config.waterBreathingStaminaCost);
        double cost = poolFloorCost(pokemon, configuredCost, 0.10D);
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina for Water Breathing.");
            return false;
        }
        // Progress is capped at 1 so the duration never exceeds the configured maximum.
        double progress = Math.min(1.0, normalizedRoleProficiency(pokemon, FieldRole.WATER_WORK));
        // For example, min 60 and max 300 seconds at progress 0.5 give 180 seconds, applied as
        // 3600 ticks.
        int seconds = (int) Math.round(config.waterBreathingMinimumSeconds
            + (config.waterBreathingMaximumSeconds - config.waterBreathingMinimumSeconds) * progress);
        applyEffect(player, "WATER_BREATHING", seconds * 20, 0);
        playAnimation(entity, "water breathing", List.of("aquaring", "watergun", "status", "special"));
        spawnParticles(level(player), "BUBBLE", x(player), y(player) + 1.0, z(player), 24, 0.55, 0.8, 0.55, 0.08);
        playSound(player, "minecraft:entity.player.splash.high_speed", 0.7F, 1.15F);
        int duration = ActiveCooldownConfig.get().waterBreathing.scaled(progress);
        // The cooldown starts only after stamina was actually spent.
        cooldowns.commit(cooldownKey, tickCounter, duration);
        // Only a ServerPlayer receives the cooldown payload for the client display.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                new ActionCooldownPayload("water breathing", pokemonUuid.toString(),
                    ActionCooldownManager.secondsFromTicks(duration)));
        }
        send(player, name(entity) + " granted Water Breathing for " + seconds + " seconds.");
        actionStatus(player, entity, pokemon, "Water Breathing " + seconds + "s");
        grantTutorial(player, "action_water_breathing");
        return false;
    }

}
