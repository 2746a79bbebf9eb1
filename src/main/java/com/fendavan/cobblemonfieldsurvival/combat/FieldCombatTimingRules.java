/*
 * Holds per-move timing tables keyed by move name: startup ticks before a ranged launch,
 * projectile flight ticks, and sound offsets that FieldCombatSoundTimeline turns into absolute
 * ticks. Unknown names get the defaults of 20 startup ticks, 1 travel tick and SoundSchedule.NONE.
 * A null name throws NullPointerException from the string switches in streamStartupTicks and
 * sounds.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

/**
 * Per-move combat timing: stream startup, projectile travel and sound offsets.
 */
public final class FieldCombatTimingRules {
    private FieldCombatTimingRules() {
    }

    /** Startup ticks before a ranged move launches; 20 unless listed. */
    public static int streamStartupTicks(String move) {
        return switch (move) {
            case "watergun" -> 30;
            case "psybeam" -> 29;
            case "icebeam" -> 29;
            case "flamethrower" -> 30;
            case "confusion" -> 43;
            default -> 20;
        };
    }

    /** Projectile flight delay after launch. */
    public static int projectileTravelTicks(String move) {
        // Razor Leaf takes 4 ticks to arrive. Every other move takes 1, including unknown names
        // and null.
        return "razorleaf".equals(move) ? 4 : 1;
    }

    /** Sound offsets in ticks from the move's start tick. */
    public static SoundSchedule sounds(String move) {
        // Offsets count from the move's start tick. Example: Water Gun started at tick 1000 plays
        // its actor sound at 1024 and its target sound at 1031. Offsets need not rise from one
        // channel to the next: Aerial Ace's second actor cue at 49 comes after its target cue at
        // 27. Sing has no target cue.
        return switch (move) {
            case "watergun" -> schedule(cue(24, "move.watergun.actor"), null,
                    cue(31, "move.watergun.target"));
            case "flamethrower" -> schedule(cue(25, "move.flamethrower.actor"), null,
                    cue(30, "move.flamethrower.target"));
            case "razorleaf" -> schedule(cue(9, "move.razorleaf.actor_1"),
                    cue(22, "move.razorleaf.actor_2"),
                    cue(30, "move.razorleaf.target"));
            case "icebeam" -> schedule(cue(27, "move.icebeam.actor"), null,
                    cue(39, "move.icebeam.target_1"));
            case "confusion" -> schedule(cue(24, "move.confusion.actor"), null,
                    cue(43, "move.confusion.target"));
            case "psybeam" -> schedule(cue(29, "move.psybeam.actor"), null,
                    cue(30, "move.psybeam.target"));
            case "sludgebomb" -> schedule(cue(25, "move.sludgebomb.actor"), null,
                    cue(43, "move.sludgebomb.target"));
            case "shadowball" -> schedule(cue(12, "move.shadowball.actor"), null,
                    cue(40, "move.shadowball.target"));
            case "thundershock" -> schedule(cue(11, "move.thundershock.actor"), null,
                    cue(24, "move.thundershock.target"));
            case "sing" -> schedule(cue(23, "move.sing.actor"), null, null);
            case "bubble" -> schedule(cue(25, "move.bubble.actor"), null,
                    cue(34, "move.bubble.target"));
            case "bulldoze" -> schedule(cue(4, "move.bulldoze.actor"), null,
                    cue(13, "move.bulldoze.target"));
            case "aerialace" -> schedule(cue(16, "move.aerialace.actor_1"),
                    cue(49, "move.aerialace.actor_2"),
                    cue(27, "move.aerialace.target"));
            // Melee moves schedule only a target cue, 25 ticks after the start.
            case "physical" -> schedule(null, null, cue(25, "impact.fighting"));
            case "tackle" -> schedule(null, null, cue(25, "impact.normal"));
            case "quickattack" -> schedule(null, null,
                    cue(25, "move.quickattack.target"));
            case "icepunch" -> schedule(null, null, cue(25, "impact.ice"));
            // Rock Throw uses the vanilla launch and impact sounds only.
            case "rockthrow" -> new SoundSchedule(null, null, null,
                    0L, 7L);
            default -> SoundSchedule.NONE;
        };
    }

    private static Cue cue(long offsetTicks, String sound) {
        return new Cue(offsetTicks, sound);
    }

    /**
     * Cue-based schedules set both vanilla offsets to -1, which FieldCombatSoundTimeline.schedule
     * skips.
     */
    private static SoundSchedule schedule(Cue actor, Cue secondActor, Cue target) {
        return new SoundSchedule(actor, secondActor, target, -1L, -1L);
    }

    public record Cue(long offsetTicks, String sound) {}

    public record SoundSchedule(Cue actor, Cue secondActor, Cue target,
                                long vanillaLaunchOffsetTicks,
                                long vanillaImpactOffsetTicks) {
        /**
         * Has no cues and -1 vanilla offsets, so scheduling it leaves the timeline empty.
         */
        public static final SoundSchedule NONE =
                new SoundSchedule(null, null, null, -1L, -1L);
    }
}
