/*
 * Holds two kinds of state per synergy type: pending invitations, kept in lists and dropped once
 * their expiry tick passes, and active jobs keyed by owner UUID. Callers compute an expiry with
 * expiresAt, add a request via offer, read live ones through snapshot, and remove or cancel them;
 * active work is tracked through start and stop. Jobs are stored as Object and cast back to
 * whatever type the caller asks for.
 */
package com.fendavan.cobblemonfieldsurvival.synergy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Side-neutral pending and active synergy bookkeeping. */
public final class SynergyCoordinator<T> {
  public static final int INVITATION_SECONDS = 25;
  public static final double PARTICIPANT_RANGE = 16.0D;
  public static final double DEFAULT_STAMINA_COST = 35.0D;
  public static final int DEFAULT_COOLDOWN_TICKS = 12_000;

  public enum Type {
    CAMPFIRE("Build Campfire", "build_campfire", "Fire", "Grass"),
    EARTH_REFUGE("Earth Refuge", "earth_refuge", "Ground/Rock", "Psychic"),
    IMPROVISED_BED("Improvised Bed", "improvised_bed", "Bug", "Grass");

    private final String displayName;
    private final String actionId;
    private final String firstRole;
    private final String secondRole;

    Type(String displayName, String actionId, String firstRole, String secondRole){
      this.displayName=displayName;
      this.actionId=actionId;
      this.firstRole=firstRole;
      this.secondRole=secondRole;
    }

    public String displayName(){return displayName;}
    public String actionId(){return actionId;}
    public String firstRole(){return firstRole;}
    public String secondRole(){return secondRole;}
    /**
     * Names the role still needed; for CAMPFIRE with the first role offered, the answer is
     * "Grass".
     */
    public String missingRole(boolean offeredFirstRole){return offeredFirstRole?secondRole:firstRole;}
  }

  public record PendingRequest<T>(
      Type type,
      UUID initiatorUuid,
      UUID offeredOwnerUuid,
      UUID offeredEntityUuid,
      boolean offeredFirstRole,
      T target,
      long expiresAtTick
  ) {
    /**
     * The comparison is strict: a request expiring at tick 1500 is still live at tick 1500 and
     * expired at 1501.
     */
    public boolean expired(long tick){return expiresAtTick < tick;}
  }

  private final Map<Type, List<PendingRequest<T>>> pending = new EnumMap<>(Type.class);
  private final Map<Type, Map<UUID, Object>> active = new EnumMap<>(Type.class);

  public List<PendingRequest<T>> snapshot(Type type,long tick){
    purge(type,tick);
    return new ArrayList<>(pending.computeIfAbsent(type,ignored->new ArrayList<>()));
  }

  public void offer(PendingRequest<T> request){
    List<PendingRequest<T>> requests=pending.computeIfAbsent(request.type(),ignored->new ArrayList<>());
    // Each initiator keeps at most one pending request per type; a new offer replaces the older
    // one.
    requests.removeIf(existing->existing.initiatorUuid().equals(request.initiatorUuid()));
    requests.add(request);
  }

  public void remove(PendingRequest<T> request){
    List<PendingRequest<T>> requests=pending.get(request.type());
    // Records compare by every component, so only a request equal in all fields is removed.
    if(requests!=null){requests.remove(request);}
  }

  public void purge(Type type,long tick){
    List<PendingRequest<T>> requests=pending.get(type);
    if(requests!=null){requests.removeIf(request->request.expired(tick));}
  }

  public void purgeAll(long tick){
    pending.values().forEach(requests->requests.removeIf(request->request.expired(tick)));
  }

  public void cancelPendingOwner(UUID ownerUuid){
    // Drops every request where the owner is either the initiator or the offered owner; ownerUuid
    // must not be null.
    pending.values().forEach(requests->requests.removeIf(request->
        ownerUuid.equals(request.initiatorUuid())||ownerUuid.equals(request.offeredOwnerUuid())));
  }

  public boolean hasActive(Type type,UUID ownerUuid){
    Map<UUID,Object> jobs=active.get(type);
    return jobs!=null&&jobs.containsKey(ownerUuid);
  }

  @SuppressWarnings("unchecked")
  public <J> J start(Type type,UUID ownerUuid,J job){
    // Returns the job previously stored for this owner, or null; J must match what was stored, or
    // the caller's use of the result fails with a ClassCastException.
    return (J) active.computeIfAbsent(type,ignored->new LinkedHashMap<>()).put(ownerUuid,job);
  }

  @SuppressWarnings("unchecked")
  public <J> J stop(Type type,UUID ownerUuid){
    Map<UUID,Object> jobs=active.get(type);
    if(jobs==null){return null;}
    return (J) jobs.remove(ownerUuid);
  }

  @SuppressWarnings("unchecked")
  public <J> List<J> activeSnapshot(Type type){
    Map<UUID,Object> jobs=active.get(type);
    // Returns an immutable empty list when the type has never had jobs, otherwise a fresh mutable
    // copy.
    if(jobs==null){return List.of();}
    List<J> result=new ArrayList<>(jobs.size());
    for(Object job:jobs.values()){result.add((J) job);}
    return result;
  }

  public boolean hasAnyActive(Type type){
    Map<UUID,Object> jobs=active.get(type);
    return jobs!=null&& !jobs.isEmpty();
  }

  /** Clears all pending offers and active jobs. */
  public void clear(){
    // Empties the lists and maps in place, leaving the per-type entries allocated.
    pending.values().forEach(List::clear);
    active.values().forEach(Map::clear);
  }

  /**
   * Converts the 25-second window at 20 ticks per second; tick 1000 gives 1500.
   */
  public long expiresAt(long tick){return tick+INVITATION_SECONDS*20L;}
  /**
   * Gives 256.0, the 16.0 participant range squared.
   */
  public double rangeSquared(){return PARTICIPANT_RANGE*PARTICIPANT_RANGE;}
}
