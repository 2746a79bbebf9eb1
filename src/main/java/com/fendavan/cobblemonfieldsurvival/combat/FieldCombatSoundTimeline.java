/*
 * Turns a move's relative sound offsets from FieldCombatTimingRules into absolute server ticks,
 * then hands each cue out once through drainDue as ticks pass. schedule clears every channel
 * first, so only one move's sounds are pending at a time. The retime and override methods shift
 * cues after scheduling. A tick of 0 marks a channel as empty, both for cues and for the two
 * vanilla ticks.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * Absolute-tick schedule for actor, second actor, target and vanilla launch/impact
 * sounds. Each event is delivered once.
 */
public final class FieldCombatSoundTimeline {
    private Cue actor;
    private Cue secondActor;
    private Cue target;
    private long vanillaLaunchTick;
    private long vanillaImpactTick;

    public enum Channel { ACTOR, SECOND_ACTOR, TARGET, VANILLA_LAUNCH, VANILLA_IMPACT }

    public record Event(Channel channel, String sound) {}

    private record Cue(long tick, String sound) {}

    public void schedule(String move, long startedTick) {
        clear();
        FieldCombatTimingRules.SoundSchedule schedule = FieldCombatTimingRules.sounds(move);
        actor = absolute(schedule.actor(), startedTick);
        secondActor = absolute(schedule.secondActor(), startedTick);
        target = absolute(schedule.target(), startedTick);
        // A negative offset, which is the -1 used for moves without vanilla sounds, leaves the
        // tick at the 0 set by clear. Example: Rock Throw started at tick 500 gets launch 500 and
        // impact 507.
        if (schedule.vanillaLaunchOffsetTicks() >= 0L) {
            vanillaLaunchTick = startedTick + schedule.vanillaLaunchOffsetTicks();
        }
        if (schedule.vanillaImpactOffsetTicks() >= 0L) {
            vanillaImpactTick = startedTick + schedule.vanillaImpactOffsetTicks();
        }
    }

    /**
     * A blank sound counts as absent, so the retime methods leave such a cue alone.
     */
    public boolean hasActor() { return actor != null && !actor.sound().isBlank(); }

    public boolean hasSecondActor() {
        return secondActor != null && !secondActor.sound().isBlank();
    }

    public boolean hasTarget() { return target != null && !target.sound().isBlank(); }

    /** Moves the pending actor sound to the given tick. */
    public void retimeActor(long tick) {
        if (hasActor()) actor = new Cue(tick, actor.sound());
    }

    public void retimeSecondActor(long tick) {
        if (hasSecondActor()) secondActor = new Cue(tick, secondActor.sound());
    }

    public void retimeTarget(long tick) {
        if (hasTarget()) target = new Cue(tick, target.sound());
    }

    public void clearSecondActor() {
        secondActor = null;
    }

    /**
     * Both ticks are set unconditionally, and passing 0 turns that vanilla channel off.
     */
    public void retimeVanilla(long launchTick, long impactTick) {
        vanillaLaunchTick = launchTick;
        vanillaImpactTick = impactTick;
    }

    /**
     * Replaces the actor sound at the given tick; a null or blank sound clears it.
     */
    public void overrideActor(String sound, long tick) {
        actor = sound == null || sound.isBlank() ? null : new Cue(tick, sound);
    }

    /**
     * Channels are checked in a fixed order, and each fired cue is nulled or zeroed so later calls
     * skip it. A late call returns every overdue cue together, and the result is an unmodifiable
     * copy.
     */
    public List<Event> drainDue(long currentTick) {
        List<Event> due = new ArrayList<>(5);
        if (isDue(actor, currentTick)) {
            due.add(new Event(Channel.ACTOR, actor.sound()));
            actor = null;
        }
        if (isDue(secondActor, currentTick)) {
            due.add(new Event(Channel.SECOND_ACTOR, secondActor.sound()));
            secondActor = null;
        }
        if (isDue(target, currentTick)) {
            due.add(new Event(Channel.TARGET, target.sound()));
            target = null;
        }
        if (vanillaLaunchTick > 0L && currentTick >= vanillaLaunchTick) {
            // Vanilla events carry an empty sound name, so the channel alone identifies them.
            due.add(new Event(Channel.VANILLA_LAUNCH, ""));
            vanillaLaunchTick = 0L;
        }
        if (vanillaImpactTick > 0L && currentTick >= vanillaImpactTick) {
            due.add(new Event(Channel.VANILLA_IMPACT, ""));
            vanillaImpactTick = 0L;
        }
        return List.copyOf(due);
    }

    public void clear() {
        actor = null;
        secondActor = null;
        target = null;
        vanillaLaunchTick = 0L;
        vanillaImpactTick = 0L;
    }

    private static Cue absolute(FieldCombatTimingRules.Cue cue, long startedTick) {
        return cue == null ? null : new Cue(startedTick + cue.offsetTicks(), cue.sound());
    }

    private static boolean isDue(Cue cue, long currentTick) {
        return cue != null && cue.tick() > 0L && currentTick >= cue.tick();
    }
}
