/*
 * Mutable counters for one recovery job, read and advanced by StaminaRecoveryActionController:
 * elapsed ticks, pulses issued, the planned recovery total and every target reached.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.HashSet;
import java.util.Set;

/** Dependency-free cadence state for one stamina recovery job. */
public final class StaminaRecoveryJobState {

    private boolean started;
    private int elapsedTicks;
    private int pulses;
    private double recoveryTotal;
    private final Set<Object> reached = new HashSet<>();

    public boolean started() {
        return started;
    }

    public int elapsedTicks() {
        return elapsedTicks;
    }

    public int pulses() {
        return pulses;
    }

    public double recoveryTotal() {
        return recoveryTotal;
    }

    public Set<Object> reached() {
        return reached;
    }

    public void begin(double recoveryTotal) {
        // A second call is ignored, so the first total and counters are kept.
        if (started) {
            return;
        }

        this.started = true;
        // A negative planned total is clamped to 0.
        this.recoveryTotal = Math.max(0.0, recoveryTotal);
        this.elapsedTicks = 0;
        this.pulses = 0;
    }

    public int advance() {
        return ++elapsedTicks;
    }

    public boolean pulseDue(int durationTicks) {
        // With a duration of 50, pulses fall on ticks 20, 40 and the final tick 50.
        return elapsedTicks % 20 == 0 || elapsedTicks == durationTicks;
    }

    public int nextPulse() {
        return ++pulses;
    }

}
