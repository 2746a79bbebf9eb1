package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.UUID;

/**
 * Mutable combat state carried across individual job ticks.
 */
public class FieldCombatJobState {
    /** Current target this Pokemon is engaging. */
    public UUID targetUuid;
    /** Tick of the next target search. */
    public long nextSearchTick;
    /** Tick of the last combat action. */
    public long lastActionTick;
    /** Fractional stamina cost carried between ticks. */
    public double staminaRemainder;
    /** Server tick when the ranged attack lands. */
    public long rangedImpactTick;
    /** Server tick when this Pokemon emits ranged launch effects. */
    public long rangedLaunchTick;
    /** Server tick when this Pokemon applies melee damage. */
    public long meleeImpactTick;
    /** Melee recovery lasts until this tick. */
    public long meleeRecoveryUntil;
    /** Tick at which the current melee sequence ends. */
    public long meleeSequenceEndTick;
    /** Tick at which the current melee animation ends. */
    public long meleeAnimationEndTick;
    /** Number of melee hits in the current sequence. */
    public int meleeHitCount;
    /** Whether the secondary melee animation has already played. */
    public boolean meleeSecondaryAnimationPlayed;
    /** Earliest tick for the next combat animation. */
    public long nextCombatAnimationTick;
    /** Earliest tick for the next ranged attack. */
    public long nextRangedAttackTick;
    /** Server tick when the ranged wind-up ends. */
    public long rangedStartupUntil;
    /** Server tick when the ranged channel ends. */
    public long rangedChannelEndTick;
    /** True once the ranged channel has started. */
    public boolean rangedChannelStarted;
    /** True once the combat stance has started. */
    public boolean combatStanceStarted;
    /** Actor and target sound events shared by melee and ranged attacks. */
    public final FieldCombatSoundTimeline combatSounds = new FieldCombatSoundTimeline();
    /** Tick of the last combat status update; starts far in the past. */
    public long lastCombatStatusTick = -4611686018427387904L;
    /** Last combat status sent. */
    public String lastCombatStatus = "";
    /** Chase epoch start, or 0 before a chase has started. */
    public long combatChaseStartedTick;
    /** Best target distance in the current chase epoch. */
    public double combatBestDistance = Double.MAX_VALUE;
    /** Index of the origin used for the next ranged attack. */
    public int rangedOriginIndex;

    /** Clears per-engagement fields. */
    public void resetEngagement() {
        // Only per-engagement state is cleared. Cooldowns (nextRangedAttackTick,
        // nextCombatAnimationTick, meleeRecoveryUntil), melee hit and animation flags, stamina
        // remainder, status throttling and rangedOriginIndex all carry over to the next target.
        targetUuid = null;
        rangedImpactTick = 0L;
        rangedLaunchTick = 0L;
        rangedChannelStarted = false;
        rangedStartupUntil = 0L;
        rangedChannelEndTick = 0L;
        meleeImpactTick = 0L;
        meleeSequenceEndTick = 0L;
        // Zero means no chase epoch, so the next trackChase call starts a fresh epoch at its own
        // tick.
        combatChaseStartedTick = 0L;
        // With MAX_VALUE as the best distance, the first measured distance always counts as
        // closure.
        combatBestDistance = Double.MAX_VALUE;
        // Drops undelivered cues, so sounds scheduled for an abandoned attack never play.
        combatSounds.clear();
    }
}
