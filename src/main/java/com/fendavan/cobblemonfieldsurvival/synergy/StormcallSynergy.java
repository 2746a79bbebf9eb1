/*
 * Tracks one Stormcall cast per owner UUID in an insertion-ordered map; each of the three
 * participant roles gets its own entity, stand position and animation flag on the cast.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Isolated host and lifecycle state for the Stormcall synergy. */
public final class StormcallSynergy {
  public static final String ACTION_ID = "stormcall";

  /**
   * Final fields are set once in the constructor; committed, convergenceTick and the animation
   * flags are left for callers to update.
   */
  public static final class Cast {
    public final UUID owner;
    public final UUID electric;
    public final UUID water;
    public final UUID fire;
    public final UUID target;
    public final BlockPos center;
    public final BlockPos electricStand;
    public final BlockPos waterStand;
    public final BlockPos fireStand;
    public final long startedTick;

    public boolean committed;

    public long convergenceTick;

    public boolean electricAnimated;

    public boolean waterAnimated;

    public boolean fireAnimated;

    public Cast(UUID owner,UUID electric,UUID water,UUID fire,UUID target,BlockPos center,
        BlockPos electricStand,BlockPos waterStand,BlockPos fireStand,long startedTick){
      this.owner=owner; this.electric=electric; this.water=water; this.fire=fire;
      this.target=target; this.center=center; this.electricStand=electricStand;
      this.waterStand=waterStand; this.fireStand=fireStand; this.startedTick=startedTick;
    }
  }

  private final Map<UUID,Cast> casts=new LinkedHashMap<>();

  /**
   * Returns any cast this one displaced for the same owner, or null; the owner keeps its original
   * order slot.
   */
  public Cast start(Cast cast){return casts.put(cast.owner,cast);}

  public Cast stop(UUID owner){return casts.remove(owner);}

  public boolean active(UUID owner){return casts.containsKey(owner);}

  /**
   * Returns a copy, so stop may be called while iterating it.
   */
  public List<Cast> snapshot(){return new ArrayList<>(casts.values());}

  public void clear(){casts.clear();}
}
