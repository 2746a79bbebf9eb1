/*
 * Reports whether Heat Wave formation keeps waiting: while not all are ready and under 60 ticks
 * have elapsed.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

/** Pure timing helpers for Heat Wave. */
public final class HeatWaveExecutor {
  public static final long FORMATION_GRACE_TICKS = 60L;

  public boolean waitingForFormation(boolean allReady,long startedTick,long now){
    return !allReady&&(now-startedTick)<FORMATION_GRACE_TICKS;
  }
}
