/*
 * Drives one stamina recovery job per tick call, with every game effect behind Runtime. The first
 * call plans the job, spends the cost once and marks the state started; later calls only advance
 * time. Each due pulse hands out a share of the total through StaminaRecoveryScaling and collects
 * the targets it reached. The call returns true while the job should keep ticking, and false once
 * the job ends or stamina runs short.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Set;

/** Server-only orchestration: spend stamina once, then apply recovery pulses every 20 ticks. */
public final class StaminaRecoveryActionController {

    public record Settings(int durationTicks, double radius) {
    }

    public record Plan(double recovery, double cost) {
    }

    public interface Runtime {

        Plan plan(Object pokemon) throws Exception;

        boolean spendStamina(Object pokemon, double amount) throws Exception;

        void insufficientStamina(Object player, Object entity, double required) throws Exception;

        void started(Object player, Object entity) throws Exception;

        Set<Object> applyPulse(
                Object player,
                Object entity,
                double recovery,
                double radius
        ) throws Exception;

        void completed(
                Object player,
                Object entity,
                double recoveryTotal,
                int affectedCount
        ) throws Exception;

    }

    public boolean tick(
            Object player,
            Object entity,
            Object pokemon,
            StaminaRecoveryJobState state,
            Settings settings,
            Runtime runtime
    ) throws Exception {
        // The started flag ensures planning and spending happen once; if spending fails, begin is
        // never called and the job ends.
        if (!state.started()) {
            Plan plan = runtime.plan(pokemon);
            if (!runtime.spendStamina(pokemon, plan.cost())) {
                runtime.insufficientStamina(player, entity, plan.cost());
                return false;
            }
            state.begin(plan.recovery());
            runtime.started(player, entity);
        }

        int elapsed = state.advance();
        // The duration is floored at 20 ticks, so at least one pulse always fires.
        int duration = Math.max(20, settings.durationTicks());
        if (!state.pulseDue(duration)) {
            return true;
        }

        // Pulses fall on every 20th tick and on the final tick, so this takes the ceiling; a
        // duration of 30 gives pulses at ticks 20 and 30, two in all.
        int totalPulses = (duration + 19) / 20;
        double pulse = StaminaRecoveryScaling.pulse(
                state.recoveryTotal(), state.nextPulse(), totalPulses
        );
        // Every Pokémon a pulse reached is kept, so completed() counts each one reached once.
        state.reached().addAll(runtime.applyPulse(player, entity, pulse, settings.radius()));
        if (elapsed < duration) {
            return true;
        }

        // Completion runs right after the final pulse, on the tick where elapsed reaches duration,
        // and returning false ends the job.
        runtime.completed(player, entity, state.recoveryTotal(), state.reached().size());
        return false;
    }

}
