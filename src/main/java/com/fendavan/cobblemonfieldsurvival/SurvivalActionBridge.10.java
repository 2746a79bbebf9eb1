package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingConfig;
import com.fendavan.cobblemonfieldsurvival.healing.HealingPlanRules;
import com.fendavan.cobblemonfieldsurvival.integration.PlayerHealthProviders;
import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.mobility.UpdraftRules;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runs delayed field actions. Each action type has its own pending queue, and due casts are taken
 * by comparing them with tickCounter. Every cast is checked again when it resolves, because the
 * player, the Pokemon or the target may have changed since it was queued.
 */
public final class SurvivalActionBridge {
    private final TemperatureSupportService temperatureSupport = new TemperatureSupportService();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final PendingCastService<SurvivalActionTasks.PendingWaterSpray> pendingWaterSprays = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingWarmCast> pendingWarmCasts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingShadeCast> pendingShadeCasts = new PendingCastService<>();
    private final FlyingMobilityService flyingMobility = new FlyingMobilityService();
    private final PendingCastService<SurvivalActionTasks.PendingUpdraft> pendingUpdrafts = new PendingCastService<>();
    private final PendingCastService<SurvivalActionTasks.PendingMendCast> pendingMendCasts = new PendingCastService<>();
    /**
     * Volatile so that a config or tuning object swapped in from another thread is seen by the
     * tick processing without locking.
     */
    private volatile BridgeConfig config;
    private volatile ActionTuningConfig tuning;
    /**
     * Tick clock for all pending casts and expiry times. Due ticks and end ticks are stored as
     * absolute values of this counter.
     */
    private long tickCounter;
    private final FailureReportTracker failureReports = new FailureReportTracker();

    /**
     * Only reached when legendarysurvivaloverhaul is loaded. The method is found by name and a
     * parameter count of 4 and invoked statically. Each plan target is applied with the same
     * mendHealDurationTicks duration.
     */
    private void applyAutomaticHealingPlan(Object player, List<HealingPlanRules.Target<Object>> plan) throws Exception {
        Class<?> utilClass = Class.forName("sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil");
        Method applyHealing = ActionReflection.methodByNameAndCount(utilClass, "applyHealingTimeBodyPart", 4);
        for (HealingPlanRules.Target<Object> target : plan) {
            applyHealing.invoke(null, player, target.part(), target.amount(), tuning.mendHealDurationTicks());
        }
    }

    /**
     * Non-Player targets are ignored without error, so callers can pass any entity.
     */
    private void applyTemperatureModifier(Object player, double amount) throws Exception {
        if (player instanceof Player actualPlayer) {
            SurvivalNeeds.setTemperatureModifier(actualPlayer, amount);
        }
    }

    /**
     * The try surrounds the whole loop, so one failing cast ends the rest of this tick's batch.
     * Only the first failure reported on the shared INTEGRATION channel is printed.
     */
    private void processPendingWaterSpraysSafely(Object server) {
        if (pendingWaterSprays.isEmpty()) return;
        try {
            for (var due : pendingWaterSprays.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingWaterSpray pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                // If the owner is offline, the spray visuals are cancelled but no message can be
                // sent.
                if (player == null) {
                    cancelWaterSprayVisuals(pending.pokemonUuid());
                    continue;
                }
                Object target = findEntityByUuid(server, pending.targetUuid());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                // The Pokemon and the target must be in the same level when the spray lands, not
                // just when it was cast.
                if (pokemonEntity == null || target == null || !sameLevel(pokemonEntity, target)) {
                    cancelWaterSprayVisuals(pending.pokemonUuid());
                    safeSendMessage(player, "Water Spray was interrupted before it reached you.");
                    continue;
                }
                // Wetness, cooling and the timed water effect apply only to server players.
                // clearFire below runs on any target entity.
                if (target instanceof net.minecraft.server.level.ServerPlayer targetPlayer) {
                    applyWetnessSafely(targetPlayer, pending.wetness());
                    applyTemperatureModifier(targetPlayer, pending.coolingAmount());
                    // The effect's end tick is absolute. For example, with tickCounter at 1000 and
                    // durationTicks at 100, it ends at 1100.
                    temperatureSupport.activateWater(targetPlayer.getUUID(), pending.pokemonUuid(), tickCounter + pending.durationTicks());
                }
                invokeNoArgs(target, "clearFire");
                if (config.enableParticles()) {
                    spawnCobblemonTargetedParticle(pokemonEntity, target, "cobblemon:watergun_target", java.util.List.of("target"), java.util.List.of("target"));
                    spawnCobblemonTargetedParticle(pokemonEntity, target, "cobblemon:watergun_targetfoam", java.util.List.of("target"), java.util.List.of("target"));
                }
                playCobblemonMoveSoundSafely(pokemonEntity, "move.watergun.target");
                if (player instanceof ServerPlayer serverPlayer) {
                    TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.WATER_SPRAY);
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                double stamina = getSurvivalStamina(pokemon);
                // The detailed text is shown only when survival needs are available. durationTicks
                // / 20.0 gives seconds, so 100 ticks prints as 5 seconds.
                safeSendMessage(player, SurvivalNeeds.available()
                        ? pokemonName(pokemonEntity) + " sprayed " + entityDisplayName(target)
                        + ": +" + pending.wetness() + " wetness and " + formatNumber(pending.coolingAmount())
                        + " temperature for " + formatNumber(pending.durationTicks() / 20.0)
                        + " seconds."
                        : pokemonName(pokemonEntity) + " sprayed and extinguished " + entityDisplayName(target) + " with Water Gun.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Water Spray", stamina));
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Water Spray failed; mechanics were cancelled for this cast.");
                error.printStackTrace();
            }
        }
    }
    private void processIcyWindProtectionSafely(Object server) {
        if (!temperatureSupport.hasIcyWind()) return;
        // Each expired player has their own try, so a failure for one player does not block the
        // reset for the others. Offline players are skipped and their modifier is not reset here.
        for (UUID playerUuid : temperatureSupport.takeExpiredIcyWind(tickCounter)) {
            try {
                Object player = findPlayerByUuid(server, playerUuid);
                if (player != null) applyTemperatureModifier(player, 0.0);
            } catch (Throwable ignored) {}
        }
    }

    private void processPendingWarmCastsSafely(Object server) {
        if (pendingWarmCasts.isEmpty()) return;
        try {
            for (var due : pendingWarmCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingWarmCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object target = findEntityByUuid(server, pending.targetUuid());
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || target == null || !sameLevel(pokemonEntity, target)) {
                    safeSendMessage(player, "Ember was interrupted before the warmth reached you.");
                    continue;
                }
                // Warming yourself starts an ongoing warm effect. Any other target gets a one-time
                // modifier (server players only) plus vanilla warmth.
                if (target == player) {
                    temperatureSupport.startWarm(playerUuid, pending.pokemonUuid());
                } else {
                    if (target instanceof ServerPlayer) applyTemperatureModifier(target, config.warmthAmount());
                    applyVanillaWarmth(target);
                }
                spawnEmberBattleEffectSafely(pokemonEntity, target);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.ember.actor");
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " used Ember on " + entityDisplayName(target) + (target == player ? " and is keeping them warm." : "."));
                safeSendActionBar(player, staminaLine(pokemonEntity, "Warming", stamina));
                grantTutorial(player, "action_warm");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Ember warmth failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingShadeCastsSafely(Object server) {
        if (pendingShadeCasts.isEmpty()) return;
        try {
            for (var due : pendingShadeCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingShadeCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || !sameLevel(pokemonEntity, player)) {
                    safeSendMessage(player, "Shade Me was interrupted before the canopy formed.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                // Type and fainted state are checked again at delivery, because the Pokemon may
                // have fainted or changed since the cast was queued.
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isGrassType(pokemon)) {
                    safeSendMessage(player, "Shade Me was interrupted.");
                    continue;
                }
                // Long.MAX_VALUE means the shade has no time limit. It lasts until it is stopped
                // or stamina runs out, as the message says.
                temperatureSupport.activateShade(playerUuid, pending.pokemonUuid(), Long.MAX_VALUE);
                applyTemperatureModifier(player, tuning.shadeCoolingAmount());
                applyVanillaHeatProtection(player);
                spawnRazorLeafBattleEffectSafely(pokemonEntity, player);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.sleeppowder.actor");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " formed a cooling leafy canopy without making you wet. It will continue until stopped or exhausted.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Shaded", stamina));
                grantTutorial(player, "action_shade");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Shade Me cast failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingUpdraftsSafely(Object server) {
        if (pendingUpdrafts.isEmpty()) return;
        try {
            for (var due : pendingUpdrafts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingUpdraft pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                // Range is compared in squared distance, so no square root is needed. A 16-block
                // range allows a distanceSquared of up to 256.
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity) || distanceSquared(player, pokemonEntity) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
                    safeSendMessage(player, "Updraft was interrupted before the gust formed.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isFlyingType(pokemon)) {
                    safeSendMessage(player, "Updraft was interrupted.");
                    continue;
                }
                UpdraftRules.Power updraftPower = calculateUpdraftPower(pokemon);
                launchPlayerAwayFromPokemon(player, pokemonEntity, updraftPower);
                // Fall distance is cleared right after the launch, so height gained before the
                // gust does not count toward fall damage.
                resetFallDistanceSafely(player);
                flyingMobility.startSafeDescent(playerUuid, tickCounter + tuning.updraftSafeDescentTicks());
                flyingMobility.showParticlesUntil(playerUuid, tickCounter + tuning.flyingParticleTicks());
                spawnFlyingWindBurstSafely(pokemonEntity, player, true);
                playCobblemonMoveSoundSafely(pokemonEntity, "move.gust.actor");
                double stamina = getSurvivalStamina(pokemon);
                safeSendMessage(player, pokemonName(pokemonEntity) + " launched you into the air. Your fall is slowed for 6 seconds.");
                safeSendActionBar(player, staminaLine(pokemonEntity, "Updraft", stamina));
                FieldMastery.award(pokemon, FieldMastery.Type.SCOUTING, 1.0);
                grantTutorial(player, "action_updraft");
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Updraft cast failed.");
                error.printStackTrace();
            }
        }
    }

    private void processPendingMendCastsSafely(Object server) {
        if (pendingMendCasts.isEmpty()) return;
        try {
            for (var due : pendingMendCasts.takeDue(tickCounter)) {
                UUID playerUuid = due.playerUuid();
                SurvivalActionTasks.PendingMendCast pending = due.cast();
                Object player = findPlayerByUuid(server, playerUuid);
                if (player == null) continue;
                Object pokemonEntity = findOwnedPartyPokemonEntity(player, pending.pokemonUuid());
                if (pokemonEntity == null || !sameLevel(player, pokemonEntity) || distanceSquared(player, pokemonEntity) > config.commandSearchRangeBlocks() * config.commandSearchRangeBlocks()) {
                    safeSendMessage(player, "Mend Wounds was interrupted before the healing reached you.");
                    continue;
                }
                Object pokemon = invokeNoArgs(pokemonEntity, "getPokemon");
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || !isFairyType(pokemon)) {
                    safeSendMessage(player, "Mend Wounds was interrupted.");
                    continue;
                }
                boolean partyHeal = pending.partyHealing();
                // Assumes the player is a ServerPlayer. Only party healing is cancelled by an
                // active battle; self healing still continues.
                if (partyHeal && BattleRegistry.getBattleByParticipatingPlayer((ServerPlayer) player) != null) {
                    safeSendMessage(player, "Pokemon Heal was cancelled because combat started.");
                    continue;
                }
                // Party healing uses an empty plan and checks partyNeedsHealing instead, so the
                // two "nothing to heal" checks differ.
                java.util.List<HealingPlanRules.Target<Object>> plan = partyHeal ? java.util.List.of() : healingPlan(player, pokemon);
                if (partyHeal ? !partyNeedsHealing(player) : plan.isEmpty()) {
                    safeSendMessage(player, partyHeal ? "Your conscious party Pokemon no longer need healing." : "You no longer need healing.");
                    continue;
                }
                double stamina = getSurvivalStamina(pokemon);
                // The floor fraction passed is 1/3 of the pool for party healing and 0.15 for self
                // healing.
                double mendCost = poolFloorStaminaCost(pokemon,
                        effectiveStaminaCost(pokemon, partyHeal ? FairyPartyHealingConfig.get().staminaCost() : tuning.mendStaminaCost()),
                        partyHeal ? 1.0 / 3.0 : 0.15);
                // The 1e-9 tolerance lets stamina that equals the cost, apart from floating-point
                // rounding, still pay for the heal.
                if (config.staminaEnabled() && stamina + 1.0e-9 < mendCost) {
                    safeSendMessage(player, pokemonName(pokemonEntity) + " became too tired to complete Mend Wounds.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Too tired", stamina));
                    continue;
                }
                int healedMembers = 0;
                int regenerationTicks = 0;
                if (partyHeal) {
                    healedMembers = healConsciousParty(player, pokemon);
                } else {
                    // There are three paths. With legendarysurvivaloverhaul, healing is timed and
                    // applied by reflection. With only a localized health provider, each part is
                    // healed at once. Otherwise no part healing happens and only Regeneration is
                    // given.
                    if (ModList.get().isLoaded("legendarysurvivaloverhaul")) {
                        applyAutomaticHealingPlan(player, plan);
                    } else if (PlayerHealthProviders.current().localized() && player instanceof net.minecraft.world.entity.player.Player actualPlayer) {
                        for (HealingPlanRules.Target<Object> target : plan) {
                            PlayerHealthProviders.current().heal(actualPlayer, target.part(), target.amount());
                        }
                    }
                    // Regeneration lasts longer as the Pokemon's action power grows.
                    double progression = Math.max(0.0, Math.min(1.0, (pokemonProgression(pokemon).actionPower() - 0.6) / 2.75));
                    int regenerationSeconds = (int) Math.round(6.0 + 12.0 * progression);
                    ((ServerPlayer) player).addEffect(new MobEffectInstance(MobEffects.REGENERATION, regenerationSeconds * 20, 0, false, true));
                    // Despite its name, this holds seconds, and the messages print it as seconds.
                    regenerationTicks = regenerationSeconds;
                }
                // Stamina is charged only after the healing has been applied, and it is clamped at
                // zero.
                if (config.staminaEnabled()) {
                    stamina = Math.max(0.0, stamina - mendCost);
                    setSurvivalStamina(pokemon, stamina);
                }
                // Skill scaling uses the level's game time, while the cooldown below uses
                // tickCounter.
                long mendTick = ((ServerPlayer) player).serverLevel().getGameTime();
                double mendWisdom = FieldSkillScaling.individual(
                        pokemon,
                        FieldRole.PRESERVATION,
                        mendTick
                );
                var mendCooldown = partyHeal
                        ? ActiveCooldownConfig.get().pokemonHeal
                        : ActiveCooldownConfig.get().mendWounds;
                int cooldownTicks = mendCooldown.scaled(mendWisdom);
                // The cooldown key and the payload's action id must be the same string, or the
                // client would show a different timer from the one enforced.
                cooldowns.commit(
                        ActionCooldownManager.player(
                                partyHeal
                                        ? "pokemon_heal"
                                        : "mend_wounds",
                                playerUuid
                        ),
                        tickCounter,
                        cooldownTicks
                );
                // Seconds are rounded up, so the client never shows zero while ticks remain. 41
                // ticks sends 3, 40 sends 2, and 0 sends 0.
                PacketDistributor.sendToPlayer(
                        (ServerPlayer) player,
                        new ActionCooldownPayload(
                                partyHeal
                                        ? "pokemon_heal"
                                        : "mend_wounds",
                                playerUuid.toString(),
                                (cooldownTicks + 19) / 20
                        )
                );
                spawnFairyHealingEffectSafely(pokemonEntity, player);
                playLocalizedHealingSoundSafely(player);
                grantTutorial(player, "action_mend");

                // For party healing the plan is empty, so healed stays 0 and partNames stays
                // empty. They are only used in the self-healing message.
                double healed = 0.0;
                java.util.List<String> partNames = new java.util.ArrayList<>();
                for (HealingPlanRules.Target<Object> target : plan) {
                    healed += target.amount();
                    partNames.add(target.displayName());
                }
                if (partyHeal) {
                    safeSendMessage(player, pokemonName(pokemonEntity)
                            + " restored health to " + healedMembers
                            + " conscious party Pokemon.");
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Healing party", stamina));
                } else {
                    // The message must follow the same three paths as the healing above. Without
                    // either system, only Regeneration is reported. With a localized provider,
                    // healing is immediate. With legendarysurvivaloverhaul, it runs over time.
                    safeSendMessage(player, !ModList.get().isLoaded("legendarysurvivaloverhaul") && !PlayerHealthProviders.current().localized()
                            ? pokemonName(pokemonEntity) + " granted Regeneration for " + regenerationTicks + " seconds."
                            : pokemonName(pokemonEntity) + " began mending " + String.join(", ", partNames) + " for "
                            + formatNumber(healed) + " localized health"
                            + ((!ModList.get().isLoaded("legendarysurvivaloverhaul") && PlayerHealthProviders.current().localized())
                            ? " and granted Regeneration for " + regenerationTicks + " seconds."
                            : " over 30 seconds and granted Regeneration for " + regenerationTicks + " seconds."));
                    safeSendActionBar(player, staminaLine(pokemonEntity, "Mending wounds", stamina));
                }
            }
        } catch (Throwable error) {
            if (failureReports.first(com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker.Channel.INTEGRATION)) {
                System.err.println("[Cobblemon Field Survival] Delayed Fairy healing failed.");
                error.printStackTrace();
            }
        }
    }

    /**
     * Returns false when party healing is disabled or when inspecting the party fails. A lookup
     * error therefore reads as "no healing needed".
     */
    private boolean partyNeedsHealing(Object player) {
        FairyPartyHealingConfig cfg = FairyPartyHealingConfig.get();
        if (!cfg.enabled()) return false;
        try {
            for (Object member : playerParty(player)) {
                int current = CobblemonFieldAccess.currentHealth(member);
                int maximum = CobblemonFieldAccess.maxHealth(member);
                // Fainted members (health 0) and members at full health do not count; only
                // conscious, injured members do.
                if (current > 0 && current < maximum) return true;
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not inspect party healing targets: " + error);
        }
        return false;
    }

}
