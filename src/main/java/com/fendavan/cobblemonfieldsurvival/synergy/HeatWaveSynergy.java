/*
 * Tracks one Heat Wave cast per owner UUID in an insertion-ordered map, accessed through start,
 * stop, active, snapshot and clear.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Owner-keyed state for Fire and Flying Heat Wave pairs. */
public final class HeatWaveSynergy {
  public static final String ACTION_ID = "heatwave";

  /**
   * Participants, positions and start tick are fixed at construction; the public mutable fields
   * carry per-cast progress that callers update.
   */
  public static final class Cast {
    public final UUID owner;
    public final UUID fire;
    public final UUID flying;
    public final UUID target;
    public final BlockPos center;
    public final BlockPos fireStand;
    public final BlockPos flyingStand;
    public final long startedTick;

    public boolean committed;

    public boolean fireAnimated;

    public boolean flyingAnimated;

    public boolean flightGravityCaptured;

    public boolean originalNoGravity;

    public long convergenceTick;

    public Cast(UUID owner,UUID fire,UUID flying,UUID target,BlockPos center,
        BlockPos fireStand,BlockPos flyingStand,long startedTick){
      this.owner=owner; this.fire=fire; this.flying=flying; this.target=target;
      this.center=center; this.fireStand=fireStand; this.flyingStand=flyingStand;
      this.startedTick=startedTick;
    }
  }

  private final Map<UUID,Cast> casts=new LinkedHashMap<>();

  /**
   * Returns the cast it replaced for the same owner, or null when none was active, so callers can
   * detect a displaced cast.
   */
  public Cast start(Cast cast){return casts.put(cast.owner,cast);}

  public Cast stop(UUID owner){return casts.remove(owner);}

  public boolean active(UUID owner){return casts.containsKey(owner);}

  /**
   * Copies the values, so stop can be called while iterating the returned list.
   */
  public List<Cast> snapshot(){return new ArrayList<>(casts.values());}

  public void clear(){casts.clear();}
}
