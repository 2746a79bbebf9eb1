/*
 * Maps a current field-job phase and an event to the next phase through a stateless switch, so
 * callers keep the phase themselves and feed each new event back in. STOPPED is terminal: a null
 * phase or event, an INTERRUPTED event, or DELIVERY_COMPLETE while delivering all lead there, and
 * nothing leads out of it.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Pure state transitions for the shared field-job lifecycle. */
public final class FieldJobStateMachine {
    private FieldJobStateMachine() {
    }

    public static Phase transition(Phase current, Event event) {
        // Null input is treated as a stop rather than an error, and a job already STOPPED stays
        // stopped whatever the event.
        if (current == null || event == null || current == Phase.STOPPED) {
            return Phase.STOPPED;
        }
        // Checked before the per-phase switch so INTERRUPTED stops the job from any phase.
        if (event == Event.INTERRUPTED) {
            return Phase.STOPPED;
        }
        return switch (current) {
            case SEARCHING -> switch (event) {
                case TARGET_FOUND -> Phase.PATHING;
                // A search that finds nothing goes straight to delivery, e.g. SEARCHING with
                // NO_TARGET gives DELIVERING.
                case INVENTORY_FULL, LOW_STAMINA, NO_TARGET -> Phase.DELIVERING;
                default -> Phase.SEARCHING;
            };
            case PATHING -> switch (event) {
                case ARRIVED -> Phase.WORKING;
                case PATH_FAILED -> Phase.RECOVERING;
                case INVENTORY_FULL, LOW_STAMINA -> Phase.DELIVERING;
                default -> Phase.PATHING;
            };
            case WORKING -> switch (event) {
                case IMPACT_COMPLETE -> Phase.SEARCHING;
                case PATH_FAILED -> Phase.RECOVERING;
                case INVENTORY_FULL, LOW_STAMINA -> Phase.DELIVERING;
                default -> Phase.WORKING;
            };
            case RECOVERING -> switch (event) {
                case ARRIVED -> Phase.SEARCHING;
                // A further path failure while recovering gives up and delivers rather than
                // staying in RECOVERING.
                case PATH_FAILED, LOW_STAMINA, NO_TARGET -> Phase.DELIVERING;
                default -> Phase.RECOVERING;
            };
            // Only DELIVERY_COMPLETE ends delivery; every other event, even TARGET_FOUND, keeps
            // the job delivering.
            case DELIVERING -> event == Event.DELIVERY_COMPLETE ? Phase.STOPPED : Phase.DELIVERING;
            case STOPPED -> Phase.STOPPED;
        };
    }

    public enum Phase {
        SEARCHING,
        PATHING,
        WORKING,
        RECOVERING,
        DELIVERING,
        STOPPED
    }

    public enum Event {
        TARGET_FOUND,
        ARRIVED,
        IMPACT_COMPLETE,
        PATH_FAILED,
        INVENTORY_FULL,
        LOW_STAMINA,
        NO_TARGET,
        INTERRUPTED,
        DELIVERY_COMPLETE
    }
}
