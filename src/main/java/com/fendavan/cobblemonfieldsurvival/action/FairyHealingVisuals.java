/*
 * Fixed animation and particle names shared by Fairy healing casts, plus two sequencing helpers.
 * beginSharedCast requests animations before emitting primary particles, and finishSharedCast
 * emits release particles; exceptions propagate, so a failing animation request stops the primary
 * particles.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;

/** Shared Fairy healing animation and particle choices. */
public final class FairyHealingVisuals {
    private FairyHealingVisuals() { }

    public static List<String> castingAnimations() {
        // List.of is immutable and keeps this order.
        return List.of("sing", "aromatherapy", "healbell", "purify", "refresh", "status", "special");
    }

    public static String primaryParticle() { return "ENCHANT"; }
    public static String releaseParticle() { return "HAPPY_VILLAGER"; }

    /** Runs the animation requests, then the primary particles. */
    public static void beginSharedCast(CheckedRunnable requestAnimations, CheckedRunnable emitPrimaryParticles)
            throws Exception {
        requestAnimations.run();
        emitPrimaryParticles.run();
    }

    /** Runs the release particles. */
    public static void finishSharedCast(CheckedRunnable emitReleaseParticles) throws Exception {
        emitReleaseParticles.run();
    }

    /**
     * Unlike Runnable, lets callbacks throw checked exceptions through to the cast helpers'
     * callers.
     */
    @FunctionalInterface
    public interface CheckedRunnable { void run() throws Exception; }
}
