/*
 * Chooses a timing plan for a ranged move and pairs its Mode with an attack window built by
 * FieldCombatCoordinator. Authored projectile timing comes first whenever RangedCombatRules
 * accepts it. Otherwise razorleaf, psybeam, aerialace and rockthrow each get their own timing, and
 * any other move gets an all-zero window. Every window except the all-zero one is in absolute
 * ticks measured from now.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

/** Maps approved ranged move identifiers to their authored timing behaviour. */
public final class FieldCombatCastPlanner {
    private FieldCombatCastPlanner() {
    }

    public static FieldCombatCoordinator.AttackWindow stream(
            long startedTick,
            int launchDelayTicks,
            int durationTicks) {
        return FieldCombatCoordinator.stream(startedTick, launchDelayTicks, durationTicks);
    }

    public static Plan projectile(
            String move,
            boolean stream,
            boolean authoredSpecial,
            long now,
            int intervalTicks,
            int authoredLaunchTicks,
            int authoredDurationTicks) {
        // A null move becomes empty, which matches no special case below.
        String safeMove = move == null ? "" : move;
        if (RangedCombatRules.usesAuthoredProjectile(safeMove, stream, authoredSpecial)) {
            // razorleaf keeps its fixed 40-tick impact even under authored timing, taking only the
            // authored launch and duration.
            FieldCombatCoordinator.AttackWindow window = "razorleaf".equals(safeMove)
                    ? FieldCombatCoordinator.razorLeaf(now, authoredLaunchTicks, authoredDurationTicks)
                    : FieldCombatCoordinator.authoredProjectile(
                            now,
                            authoredLaunchTicks,
                            0,
                            authoredDurationTicks);
            return new Plan(Mode.AUTHORED_PROJECTILE, window);
        }
        if ("razorleaf".equals(safeMove)) {
            // Without authored timing, razorleaf launches at 15 ticks and lasts at least 40. For
            // example, now 100 with interval 30 gives launch 115, impact 140, end 140 and next
            // attack 150.
            return new Plan(
                    Mode.RAZOR_LEAF,
                    FieldCombatCoordinator.razorLeaf(now, 15, Math.max(intervalTicks, 40)));
        }
        if ("psybeam".equals(safeMove)) {
            return new Plan(Mode.PSYBEAM, FieldCombatCoordinator.psybeam(now));
        }
        if ("aerialace".equals(safeMove)) {
            return new Plan(Mode.AERIAL_ACE, FieldCombatCoordinator.aerialAce(now));
        }
        if ("rockthrow".equals(safeMove)) {
            // With an authored special, the rock lands 11 ticks after the authored launch, so a
            // launch delay of 8 gives impact at now + 19.
            return authoredSpecial
                    ? new Plan(
                            Mode.AUTHORED_ROCK_THROW,
                            FieldCombatCoordinator.authoredProjectile(
                                    now,
                                    authoredLaunchTicks,
                                    11,
                                    authoredDurationTicks))
                    : new Plan(Mode.FALLBACK_ROCK_THROW, FieldCombatCoordinator.fallbackRockThrow(now));
        }
        // Unlike every other plan, this window has all four ticks at 0 rather than offsets from
        // now.
        return new Plan(Mode.IMMEDIATE, new FieldCombatCoordinator.AttackWindow(0, 0, 0, 0));
    }

    public enum Mode {
        AUTHORED_PROJECTILE,
        RAZOR_LEAF,
        PSYBEAM,
        AERIAL_ACE,
        AUTHORED_ROCK_THROW,
        FALLBACK_ROCK_THROW,
        IMMEDIATE
    }

    public record Plan(Mode mode, FieldCombatCoordinator.AttackWindow window) {
    }
}
