/*
 * Keeps at most one Berry Bloom cast per owner UUID in an insertion-ordered map; callers register
 * a cast with start, check it with active, end it with stop, and iterate over snapshot copies.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Isolated registry for the Grass plus Water synergy. */
public final class BerryBloomSynergy {
  public static final String ACTION_ID = "berry_bloom";

  /**
   * Final fields fix the participants, positions and start tick; the mutable flags and ticks
   * record progress and are set by callers.
   */
  public static final class Cast {
    public final UUID owner;
    public final UUID water;
    public final UUID grass;
    public final UUID target;
    public final BlockPos soil;
    public final BlockPos plant;
    public final BlockPos waterStand;
    public final BlockPos grassStand;
    public final long startedTick;
    public boolean committed;
    public boolean waterAnimated;
    public boolean grassAnimated;

    public boolean visualStarted;

    public boolean planted;

    public long convergenceTick;

    public long revealTick;

    public UUID growthDisplay;
    public Cast(UUID owner,UUID water,UUID grass,UUID target,BlockPos soil,BlockPos plant,
        BlockPos waterStand,BlockPos grassStand,long startedTick){
      this.owner=owner; this.water=water; this.grass=grass; this.target=target;
      this.soil=soil; this.plant=plant; this.waterStand=waterStand; this.grassStand=grassStand;
      this.startedTick=startedTick;
    }
  }

  private final Map<UUID, Cast> casts = new LinkedHashMap<>();
  /**
   * Replaces any earlier cast for the same owner without reporting it; a replaced owner keeps its
   * original iteration position.
   */
  public void start(Cast cast) { casts.put(cast.owner, cast); }
  public Cast stop(UUID owner) { return casts.remove(owner); }
  public boolean active(UUID owner) { return casts.containsKey(owner); }

  /**
   * Returns a copy, so a caller may stop casts while looping over the result without changing what
   * it iterates.
   */
  public List<Cast> snapshot() { return new ArrayList<>(casts.values()); }

  public void clear() { casts.clear(); }
}
