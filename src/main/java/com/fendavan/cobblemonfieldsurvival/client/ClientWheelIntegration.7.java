/*
 * Tracks, on the client, when each wheel action becomes usable again. Deadlines are kept as
 * epoch-millisecond timestamps, which setActionCooldown records from an action name, a Pokémon key
 * and a duration in seconds. Single-Pokémon actions key their deadlines by a parsed UUID, combo
 * actions by a caller-supplied string, and a few actions keep one party-wide deadline. The private
 * readers turn deadlines into whole seconds, rounded up. For combo actions they scan the client
 * party for distinct, usable members of the required types in the player's level and report when
 * the soonest complete group is off cooldown. Every reader turns any failure into zero, which
 * reads as ready.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;

// Client-side cooldown bookkeeping for wheel actions and the cooldown-second
// calculations that read the player's party.
public final class ClientWheelIntegration {
    /**
     * Deadline per Pokémon UUID. A missing entry is read as 0, which is always in the past, so it
     * means the action is ready.
     */
    private static final Map<UUID, Long> buffCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> debuffCooldownUntilMillis = new HashMap<>();
    /**
     * One party-wide deadline per action, where 0 means no cooldown. Only reset_all and the
     * matching action branch write these.
     */
    private static long shiftCooldownUntilMillis = 0L;
    private static long waterSprayCooldownUntilMillis = 0L;
    private static long updraftCooldownUntilMillis = 0L;
    private static long mendWoundsCooldownUntilMillis = 0L;
    private static long staminaRecoveryCooldownUntilMillis = 0L;
    private static long pokemonHealCooldownUntilMillis = 0L;
    private static final Map<UUID, Long> cleanseCooldownUntilMillis = new HashMap<>();
    /**
     * Combo deadlines keyed by the string the caller passes, stored verbatim. The readers look up
     * world + "|" + uuid, so only entries written in that exact form are ever found.
     */
    private static final Map<String, Long> buildCampfireCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> improvisedBedCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> earthRefugeCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> stormcallCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> heatWaveCooldownUntilMillis = new HashMap<>();
    private static final Map<String, Long> berryBloomCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> repairCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> waterBreathingCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> teleportCooldownUntilMillis = new HashMap<>();
    private static final Map<UUID, Long> cobwebWallCooldownUntilMillis = new HashMap<>();
    /**
     * Last client connection seen, compared by identity. It is shared by all six string-keyed
     * maps, and a change of connection clears whichever of those maps is being touched at the
     * time.
     */
    private static Object buildCampfireCooldownConnection = null;

    /**
     * Action names match case-insensitively, and the first matching branch wins. An unknown action
     * changes nothing. The seconds value passes through Math.max(0, seconds), so a negative
     * duration becomes an immediate end.
     */
    public static void setActionCooldown(String action, String pokemonUuid, int seconds) {
        // reset_all ignores pokemonUuid and seconds and zeroes every deadline. It leaves the
        // recorded connection as it is.
        if ("reset_all".equalsIgnoreCase(action)) {
            buffCooldownUntilMillis.clear();
            debuffCooldownUntilMillis.clear();
            shiftCooldownUntilMillis = 0L;
            waterSprayCooldownUntilMillis = 0L;
            updraftCooldownUntilMillis = 0L;
            mendWoundsCooldownUntilMillis = 0L;
            staminaRecoveryCooldownUntilMillis = 0L;
            pokemonHealCooldownUntilMillis = 0L;
            cleanseCooldownUntilMillis.clear();
            buildCampfireCooldownUntilMillis.clear();
            improvisedBedCooldownUntilMillis.clear();
            earthRefugeCooldownUntilMillis.clear();
            stormcallCooldownUntilMillis.clear();
            heatWaveCooldownUntilMillis.clear();
            berryBloomCooldownUntilMillis.clear();
            repairCooldownUntilMillis.clear();
            waterBreathingCooldownUntilMillis.clear();
            teleportCooldownUntilMillis.clear();
            cobwebWallCooldownUntilMillis.clear();
            return;
        }
        if ("buff".equalsIgnoreCase(action)) {
            recordPokemonCooldown(buffCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        if ("debuff".equalsIgnoreCase(action)) {
            recordPokemonCooldown(debuffCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        // Party-wide actions ignore pokemonUuid entirely; a later call simply overwrites the
        // single deadline.
        if ("shift".equalsIgnoreCase(action)) {
            shiftCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("water_spray".equalsIgnoreCase(action)) {
            waterSprayCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("updraft".equalsIgnoreCase(action)) {
            updraftCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("mend_wounds".equalsIgnoreCase(action)) {
            mendWoundsCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("stamina_recovery".equalsIgnoreCase(action)) {
            staminaRecoveryCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        if ("pokemon_heal".equalsIgnoreCase(action)) {
            pokemonHealCooldownUntilMillis = cooldownEndMillis(seconds);
            return;
        }
        // Computes the same end time as cooldownEndMillis inline. A string that UUID.fromString
        // rejects is dropped without recording anything.
        if ("cleanse".equalsIgnoreCase(action)) {
            try {
                cleanseCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Both the spaced and the underscored spelling reach the same map.
        if ("cobweb wall".equalsIgnoreCase(action) || "cobweb_wall".equalsIgnoreCase(action)) {
            try {
                cobwebWallCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Before writing, a connection that differs by identity from the recorded one clears this
        // map. This keeps deadlines from an earlier session from carrying over, and the new
        // connection is then remembered.
        if ("build_campfire".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != buildCampfireCooldownConnection) {
                buildCampfireCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            // The key is not parsed as a UUID, so any string is accepted and stored as given.
            buildCampfireCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("improvised_bed".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            // Same reset as build_campfire, but only the bed map is cleared. Because the
            // connection field is shared, whichever string-keyed action first sees a new
            // connection is the only map emptied for it.
            if (connection != buildCampfireCooldownConnection) {
                improvisedBedCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            improvisedBedCooldownUntilMillis.put(pokemonUuid, cooldownEndMillis(seconds));
            return;
        }
        if ("earth_refuge".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != buildCampfireCooldownConnection) {
                earthRefugeCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            earthRefugeCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("stormcall".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != buildCampfireCooldownConnection) {
                stormcallCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            stormcallCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("heatwave".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != buildCampfireCooldownConnection) {
                heatWaveCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            heatWaveCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        if ("berry_bloom".equalsIgnoreCase(action)) {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != buildCampfireCooldownConnection) {
                berryBloomCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }
            berryBloomCooldownUntilMillis.put(pokemonUuid, System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            return;
        }
        // Like cleanse: the key must parse as a UUID, or nothing is stored.
        if ("repair".equalsIgnoreCase(action)) {
            try {
                repairCooldownUntilMillis.put(UUID.fromString(pokemonUuid), System.currentTimeMillis() + Math.max(0, seconds) * 1000L);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        // Two spellings accepted; parsing and invalid-UUID handling happen in
        // recordPokemonCooldown.
        if ("water breathing".equalsIgnoreCase(action) || "water_breathing".equalsIgnoreCase(action)) {
            recordPokemonCooldown(waterBreathingCooldownUntilMillis, pokemonUuid, seconds);
            return;
        }
        // Last branch, so no return is needed. Anything that falls past it is ignored.
        if ("teleport".equalsIgnoreCase(action)) {
            recordPokemonCooldown(teleportCooldownUntilMillis, pokemonUuid, seconds);
        }
    }

    /**
     * Stores a deadline under the parsed UUID. An unparseable string is swallowed, and the map
     * keeps any earlier entry.
     */
    private static void recordPokemonCooldown(Map<UUID, Long> cooldowns, String pokemonUuid, int seconds) {
        try {
            cooldowns.put(UUID.fromString(pokemonUuid), cooldownEndMillis(seconds));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The duration is clamped before being multiplied by a long, so a large seconds value cannot
     * overflow int arithmetic. For example, seconds 30 gives now + 30000, and seconds -5 gives
     * now, which reads as ready at once.
     */
    private static long cooldownEndMillis(int seconds) {
        return System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
    }

    /**
     * A null UUID or a missing entry both yield 0 seconds.
     */
    private static long simplePokemonCooldownSeconds(Map<UUID, Long> cooldowns, UUID pokemonUuid) {
        if (pokemonUuid == null) {
            return 0L;
        }
        return remainingCooldownSeconds(cooldowns.getOrDefault(pokemonUuid, 0L));
    }

    /**
     * Rounds up to whole seconds, so any leftover fraction still shows as a full second. For
     * example, 1500 ms gives (1500+999)/1000 = 2, 1000 ms gives 1, and 1 ms gives 1. Zero or a
     * negative value gives 0.
     */
    private static long remainingCooldownSeconds(long cooldownUntilMillis) {
        long remaining = cooldownUntilMillis - System.currentTimeMillis();
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    /**
     * Stormcall needs three different party members: one electric, one water and one fire. A trio
     * is ready when its slowest member is ready, and the result is the soonest such moment across
     * every possible trio.
     */
    private static long stormcallCooldownSeconds() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object player = readField(minecraft, "player");
            if (player == null) {
                return 0L;
            }
            // The world string comes from the player's level dimension. It must equal the prefix
            // used when the deadline was recorded, or the lookup misses and the member reads as
            // ready.
            String world = String.valueOf(invokeNoArgs(invokeNoArgs(invokeNoArgs(player, "level"), "dimension"), "location"));
            // Reads the static INSTANCE field of the Cobblemon client class by name. A missing
            // class or field throws into the catch below.
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            // A party that is not Iterable counts as no cooldown.
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            List<StormCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                // Fainted members, exhausted members, and members without a spawned entity in the
                // player's level (compared by identity) cannot take part, so they are left out of
                // every trio.
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(player, "level")) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                // Remaining milliseconds, never negative.
                long remaining = Math.max(0L, stormcallCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new StormCandidate(
                        id,
                        hasPokemonType(pokemon, "electric"),
                        hasPokemonType(pokemon, "water"),
                        hasPokemonType(pokemon, "fire"),
                        remaining
                ));
            }
            // Tries every electric, water and fire assignment with three distinct IDs. A dual-type
            // member may fill different roles in different trios, but never two roles in the same
            // trio. For example, with electric A at 5000 ms, electric B at 1200, water C at 0 and
            // fire D at 2000, trio A-C-D gives 5000 and trio B-C-D gives 2000, so the best is 2000
            // ms, which is 2 s.
            for (StormCandidate electric : candidates) {
                if (!electric.electric) {
                    continue;
                }
                for (StormCandidate water : candidates) {
                    if (!water.water || water.id.equals(electric.id)) {
                        continue;
                    }
                    for (StormCandidate fire : candidates) {
                        if (fire.fire && !fire.id.equals(electric.id) && !fire.id.equals(water.id)) {
                            best = Math.min(best, Math.max(electric.remaining, Math.max(water.remaining, fire.remaining)));
                        }
                    }
                }
            }
            // If no complete trio exists, best stays at MAX_VALUE and 0 is reported. Otherwise the
            // value is rounded up to seconds.
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Heat Wave pairs two distinct members, one fire and one flying, using the same usability
     * filters and the same world-prefixed keys as stormcall.
     */
    private static long heatWaveCooldownSeconds() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            // mc.level is dereferenced directly. A null level raises an exception that the catch
            // turns into 0.
            String world = String.valueOf(mc.level.dimension().location());
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            List<HeatCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, heatWaveCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new HeatCandidate(
                        id,
                        hasPokemonType(pokemon, "fire"),
                        hasPokemonType(pokemon, "flying"),
                        remaining
                ));
            }
            // For each fire and flying pair with different IDs, the pair waits for its slower
            // member, and the soonest pair wins. For example, fire 3000 with flying 8000 gives
            // 8000, and the same fire with another flying at 1000 gives 3000, so the result is 3
            // s.
            for (HeatCandidate fire : candidates) {
                if (!fire.fire) {
                    continue;
                }
                for (HeatCandidate flying : candidates) {
                    if (flying.flying && !flying.id.equals(fire.id)) {
                        best = Math.min(best, Math.max(fire.remaining, flying.remaining));
                    }
                }
            }
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's Heat Wave roles and remaining milliseconds.
     */
    private record HeatCandidate(UUID id, boolean fire, boolean flying, long remaining) {
    }

    /**
     * Berry Bloom follows the same pairing as heatWaveCooldownSeconds, but with a water member and
     * a distinct grass member.
     */
    private static long berryBloomCooldownSeconds() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            String world = String.valueOf(mc.level.dimension().location());
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            List<BloomCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, berryBloomCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new BloomCandidate(
                        id,
                        hasPokemonType(pokemon, "water"),
                        hasPokemonType(pokemon, "grass"),
                        remaining
                ));
            }
            for (BloomCandidate water : candidates) {
                if (!water.water) {
                    continue;
                }
                for (BloomCandidate grass : candidates) {
                    if (grass.grass && !grass.id.equals(water.id)) {
                        best = Math.min(best, Math.max(water.remaining, grass.remaining));
                    }
                }
            }
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's Berry Bloom roles and remaining milliseconds.
     */
    private record BloomCandidate(UUID id, boolean water, boolean grass, long remaining) {
    }

    /**
     * Repair is a single-Pokémon action. With contextPokemon set, only that member is checked;
     * with null, any steel member counts, and the one that is ready soonest decides.
     */
    private static long repairCooldownSeconds(UUID contextPokemon) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return 0L;
            }
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE;
            for (Object pokemon : party) {
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                if (contextPokemon != null && !contextPokemon.equals(id)) {
                    continue;
                }
                // Unlike the combo readers, this loop does not skip fainted or exhausted members.
                // It only requires the steel type and an entity in the current level.
                if (!hasPokemonType(pokemon, "steel")) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != mc.level) {
                    continue;
                }
                // Looks up by plain UUID, with no world prefix, matching how the repair branch
                // records it.
                best = Math.min(best, Math.max(0L, repairCooldownUntilMillis.getOrDefault(id, 0L) - now));
            }
            // If there is no qualifying steel member, the result is 0 rather than a cooldown.
            return best == Long.MAX_VALUE ? 0L : (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Reads the deadline stored by the cobweb wall branch, using the UUID from
     * CobblemonFieldAccess. A null Pokémon or any failure gives 0.
     */
    private static long cobwebWallCooldownSeconds(Pokemon pokemon) {
        if (pokemon == null) {
            return 0L;
        }
        try {
            UUID id = CobblemonFieldAccess.uuid(pokemon);
            long remaining = cobwebWallCooldownUntilMillis.getOrDefault(id, 0L) - System.currentTimeMillis();
            return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * One usable party member's stormcall roles and remaining milliseconds.
     */
    private record StormCandidate(UUID id, boolean electric, boolean water, boolean fire, long remaining) {
    }

    /**
     * Unlike the other combo readers, this one also runs the connection check, so a fresh session
     * clears stale campfire deadlines even before any new cooldown arrives.
     */
    private static long buildCampfireCooldownSeconds() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object connection = minecraft.getConnection();
            if (connection != buildCampfireCooldownConnection) {
                buildCampfireCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }

            Object player = readField(minecraft, "player");
            if (player == null) {
                return 0L;
            }
            String world = String.valueOf(invokeNoArgs(invokeNoArgs(invokeNoArgs(player, "level"), "dimension"), "location"));
            Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(client, "getStorage");
            Object partyObject = invokeNoArgs(storage, "getParty");
            if (!(partyObject instanceof Iterable<?> party)) {
                return 0L;
            }
            long now = System.currentTimeMillis();
            List<CampfireCandidate> candidates = new ArrayList<>();
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }
                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(player, "level")) {
                    continue;
                }
                boolean fire = hasPokemonType(pokemon, "fire");
                boolean grass = hasPokemonType(pokemon, "grass");
                // Members that are neither fire nor grass can never join a pair, so they are
                // dropped before their cooldown is looked up.
                if (!fire && !grass) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = Math.max(0L, buildCampfireCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
                candidates.add(new CampfireCandidate(id, fire, grass, remaining));
            }

            // Pairs a fire member with a different grass member, and each pair waits for its
            // slower member. A member that is both fire and grass cannot pair with itself but can
            // partner another member. For example, fire-grass X at 4000 ms with grass Y at 0 gives
            // 4000, which is 4 s.
            long shortestPair = Long.MAX_VALUE;
            for (CampfireCandidate fire : candidates) {
                if (!fire.fire) {
                    continue;
                }
                for (CampfireCandidate grass : candidates) {
                    if (grass.grass && !fire.id.equals(grass.id)) {
                        shortestPair = Math.min(shortestPair, Math.max(fire.remainingMillis, grass.remainingMillis));
                    }
                }
            }
            return shortestPair == Long.MAX_VALUE ? 0L : (shortestPair + 999L) / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Type flags and remaining milliseconds for one usable fire or grass member.
     */
    private record CampfireCandidate(UUID id, boolean fire, boolean grass, long remainingMillis) {
    }

    /**
     * Only the seconds part of the status is exposed; the boolean it also carries is not used
     * here.
     */
    private static long improvisedBedCooldownSeconds() {
        return improvisedBedStatus().cooldownSeconds();
    }

    /**
     * Gathers bug and grass members with their remaining milliseconds and leaves the pairing
     * decision to FieldCommandPairCooldown.resolve. Without a loaded level it reports false with 0
     * seconds.
     */
    private static FieldCommandPairCooldown.Status improvisedBedStatus() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return new FieldCommandPairCooldown.Status(false, 0L);
        }
        String world = String.valueOf(minecraft.level.dimension().location());
        long now = System.currentTimeMillis();
        List<FieldCommandPairCooldown.Candidate<UUID>> candidates = new ArrayList<>();
        // Members come from actionCapableFieldedCommandPokemon rather than from the raw party scan
        // the other readers use. A member whose types cannot be read is skipped, and that does not
        // abort the whole status.
        for (Pokemon pokemon : actionCapableFieldedCommandPokemon()) {
            final List<String> types;
            try {
                types = CobblemonFieldAccess.types(pokemon);
            } catch (Exception ignored) {
                continue;
            }
            boolean bug = types.contains("bug");
            boolean grass = types.contains("grass");
            if (!bug && !grass) {
                continue;
            }
            UUID id = pokemon.getUuid();
            // Uses the same world-prefixed key form as the other combo deadlines. A missing entry
            // counts as 0 ms remaining.
            long remaining = Math.max(0L, improvisedBedCooldownUntilMillis.getOrDefault(world + "|" + id, 0L) - now);
            candidates.add(new FieldCommandPairCooldown.Candidate<>(id, bug, grass, remaining));
        }
        return FieldCommandPairCooldown.resolve(candidates);
    }

}
