/*
 * Pure Berry Bloom timing and message helpers; nothing is stored between calls.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

/** Contract for the Grass fruit plus Water soil synergy. */
public final class BerryBloomExecutor {
  public static final long FORMATION_GRACE_TICKS = 60L;
  /**
   * Waits only while someone is unready and under 60 ticks have passed; started at 100, it still
   * waits at 159 and stops waiting at 160.
   */
  public boolean waitingForFormation(boolean allReady,long startedTick,long now){return !allReady&&(now-startedTick)<FORMATION_GRACE_TICKS;}
  public boolean readyToReveal(long now, long revealTick) { return now >= revealTick; }
  public String completionMessage(boolean qualityApplied) {
    return qualityApplied ? "Berry Bloom created a temporary Diamond-quality Sweet Berry bush." :
      "Berry Bloom created a temporary Sweet Berry bush.";
  }
}
