/*
 * Reads Cobblemon Pokémon, species and party data by calling public methods by name, so callers
 * depend on method names rather than compiled signatures. Method and class lookups are cached in
 * concurrent maps, including misses, so repeated calls skip the search. Party access resolves
 * Cobblemon's storage once, then picks a `getParty` overload either by `ServerPlayer` or by UUID
 * plus registry access, and `tickParty` keeps one party snapshot per player per server tick. Some
 * accessors throw on failure; others fall back to fixed defaults such as an empty string,
 * "unknown", `Integer.MAX_VALUE`, false or 1. The evolution helpers walk pre-evolution and
 * evolution links with fixed depth caps.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Small reflection boundary for Cobblemon API details. */
public final class CobblemonFieldAccess {
    /**
     * Absent methods are cached as `Optional.empty()`, so a missing name is searched only once per
     * class.
     */
    private static final Map<NoArgKey, Optional<Method>> NO_ARG_METHODS = new ConcurrentHashMap<>();
    private static final java.util.Map<OneArgKey, java.util.Optional<Method>> ONE_ARG_METHODS = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
    private static volatile Object cobblemonStorage;
    private static volatile Method getPartyByPlayer;
    private static volatile Method getPartyByUuid;
    /**
     * Weak keys let an entry be dropped once its player object is otherwise unreachable.
     */
    private static final Map<ServerPlayer, TickParty> TICK_PARTIES = new WeakHashMap<>();
    private record TickParty(long tick, List<?> party) {}

    private CobblemonFieldAccess() {}

    public static Iterable<?> playerParty(Object serverPlayer) throws Exception {
        // Double-checked locking on the volatile field makes the storage lookup run once, even if
        // several threads arrive first together.
        Object storage = cobblemonStorage; if (storage == null) synchronized (CobblemonFieldAccess.class) { storage = cobblemonStorage; if (storage == null) { Class<?> cobblemon = classForName("com.cobblemon.mod.common.Cobblemon"); Field instanceField = cobblemon.getField("INSTANCE"); Object instance = instanceField.get(null); cobblemonStorage = storage = invokeNoArgs(instance, "getStorage"); } }
        Object party;
        if (serverPlayer instanceof ServerPlayer player) {
            // The overload found is kept in a volatile field; a race only repeats the same lookup.
            Method method = getPartyByPlayer; if (method == null) { getPartyByPlayer = method = storage.getClass().getMethod("getParty", ServerPlayer.class); }
            party = method.invoke(storage, player);
        }
        else {
            // Objects other than `ServerPlayer` are read reflectively for their UUID and their
            // level's registry access.
            UUID uuid = (UUID) invokeNoArgs(serverPlayer, "getUUID"); Object level = invokeNoArgs(serverPlayer, "level"); Object registries = invokeNoArgs(level, "registryAccess");
            // Picks the first two-argument `getParty` whose first parameter is `UUID` and whose
            // second accepts the registry object; if none exists it throws
            // `NoSuchMethodException`.
            Method method = getPartyByUuid; if (method == null) { for (Method candidate : storage.getClass().getMethods()) { if (candidate.getName().equals("getParty") && candidate.getParameterCount() == 2 && candidate.getParameterTypes()[0] == UUID.class && candidate.getParameterTypes()[1].isInstance(registries)) { method = candidate; break; } } if (method == null) throw new NoSuchMethodException(storage.getClass().getName() + ".getParty(UUID, RegistryAccess)"); getPartyByUuid = method; }
            party = method.invoke(storage, uuid, registries);
        }
        // A result that is not iterable is treated as an empty party.
        return party instanceof Iterable<?> iterable ? iterable : List.of();
    }

    public static List<?> tickParty(ServerPlayer player) throws Exception {
        // Calls within the same server tick get the same list, so the party is fetched at most
        // once per player per tick.
        long tick = player.serverLevel().getServer().getTickCount(); TickParty cached = TICK_PARTIES.get(player); if (cached != null && cached.tick == tick) return cached.party;
        // The snapshot is an immutable copy, so callers cannot change the cached list.
        List<Object> list = new ArrayList<>(); for (Object p : playerParty(player)) list.add(p); List<?> immutable = List.copyOf(list); TICK_PARTIES.put(player, new TickParty(tick, immutable)); return immutable;
    }

    public static Object entity(Object pokemon) { try { return invokeNoArgs(pokemon, "getEntity"); } catch (Throwable ignored) { return null; } }
    public static UUID uuid(Object pokemon) throws Exception { return (UUID) invokeNoArgs(pokemon, "getUuid"); }
    public static int level(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getLevel")).intValue(); }
    public static int friendship(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getFriendship")).intValue(); }
    public static int currentFullness(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getCurrentFullness")).intValue(); }
    public static int maxFullness(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getMaxFullness")).intValue(); }
    public static int currentHealth(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getCurrentHealth")).intValue(); }
    public static int maxHealth(Object pokemon) throws Exception { return ((Number) invokeNoArgs(pokemon, "getMaxHealth")).intValue(); }
    /**
     * Tries `getShiny` first and `isShiny` only when that method is missing; any non-true value
     * reads as false.
     */
    public static boolean shiny(Object pokemon) throws Exception { Object value; try { value = invokeNoArgs(pokemon, "getShiny"); } catch (NoSuchMethodException ignored) { value = invokeNoArgs(pokemon, "isShiny"); } return Boolean.TRUE.equals(value); }
    public static boolean fainted(Object pokemon) { try { return Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted")); } catch (Throwable ignored) { return false; } }
    public static String nature(Object pokemon) {
        // Prefers the effective nature over the base one, lower-cases the name and drops
        // everything up to the first colon, so "ns:bold" becomes "bold"; a null nature or any
        // failure gives "".
        try { Object nature; try { nature = invokeNoArgs(pokemon, "getEffectiveNature"); } catch (NoSuchMethodException ignored) { nature = invokeNoArgs(pokemon, "getNature"); } if (nature == null) return ""; Object name = invokeNoArgs(nature, "getName"); String value = String.valueOf(name).toLowerCase(Locale.ROOT); int colon = value.indexOf(':'); return colon >= 0 ? value.substring(colon + 1) : value; }
        catch (Throwable ignored) { return ""; }
    }
    public static List<String> types(Object pokemon) throws Exception {
        Object raw = invokeNoArgs(pokemon, "getTypes"); List<String> types = new ArrayList<>();
        // Type names that are null are skipped; the rest are lower-cased before ordering.
        if (raw instanceof Iterable<?> iterable) for (Object type : iterable) { Object name = invokeNoArgs(type, "getName"); if (name != null) types.add(String.valueOf(name).toLowerCase(Locale.ROOT)); }
        return normalizeTypePriority(types);
    }

    public static List<String> normalizeTypePriority(List<String> rawTypes) {
        // A null list becomes empty, and lists of fewer than two types are copied unchanged.
        if (rawTypes == null || rawTypes.size() < 2) return rawTypes == null ? List.of() : List.copyOf(rawTypes);
        List<String> ordered = new ArrayList<>(rawTypes);
        // Only the exact first two entries "normal" then "flying" are swapped: ["normal","flying"]
        // becomes ["flying","normal"], and any later entries keep their places.
        if ("normal".equalsIgnoreCase(ordered.get(0)) && "flying".equalsIgnoreCase(ordered.get(1))) { ordered.set(0, rawTypes.get(1)); ordered.set(1, rawTypes.get(0)); }
        return List.copyOf(ordered);
    }
    public static Object species(Object pokemon) throws Exception { return invokeNoArgs(pokemon, "getSpecies"); }
    public static String speciesId(Object pokemon) {
        // Uses the species resource identifier, or the species name if that read fails; a null
        // species or any other failure gives "unknown".
        try { Object species = species(pokemon); if (species == null) return "unknown"; try { return String.valueOf(invokeNoArgs(species, "getResourceIdentifier")).toLowerCase(Locale.ROOT); } catch (Throwable ignored) { return String.valueOf(invokeNoArgs(species, "getName")).toLowerCase(Locale.ROOT); } } catch (Throwable ignored) { return "unknown"; }
    }
    /**
     * `Integer.MAX_VALUE` stands for a catch rate that could not be read.
     */
    public static int catchRate(Object pokemon) { try { Object species = species(pokemon); return species == null ? Integer.MAX_VALUE : ((Number) invokeNoArgs(species, "getCatchRate")).intValue(); } catch (Throwable ignored) { return Integer.MAX_VALUE; } }
    public static boolean legendary(Object pokemon) {
        // Any of the three flag methods returning true is enough; methods that are missing or fail
        // are skipped.
        for (String method : new String[]{"isLegendary", "isMythical", "isUltraBeast"}) try { if (Boolean.TRUE.equals(invokeNoArgs(pokemon, method))) return true; } catch (Throwable ignored) { }
        // Otherwise matches substrings in the species labels, so any label containing "legendary",
        // "mythical" or "ultra_beast" counts.
        try { Object species = species(pokemon); Object labels = invokeNoArgs(species, "getLabels"); if (labels instanceof Iterable<?> iterable) for (Object label : iterable) { String value = String.valueOf(label).toLowerCase(Locale.ROOT); if (value.contains("legendary") || value.contains("mythical") || value.contains("ultra_beast") || value.contains("ultrabeast")) return true; } } catch (Throwable ignored) { }
        return false;
    }
    public static int evolutionDepth(Object pokemon) {
        // Counts the current stage as 1 and adds one for each pre-evolution found, stopping at 8.
        // For example, one pre-evolution whose species has none gives 2. A failure partway returns
        // the depth reached so far.
        int depth = 1; try { Object pre = invokeNoArgs(pokemon, "getPreEvolution"); Object species = species(pokemon); while (pre != null && depth < 8) { depth++; species = invokeNoArgs(pre, "getSpecies"); pre = species == null ? null : invokeNoArgs(species, "getPreEvolution"); } } catch (Throwable ignored) { }
        return depth;
    }
    public static int familyStageCount(Object pokemon) {
        // Total stages = ancestors + the current stage + the longest descendant chain, with a
        // minimum of 1. For example, depth 2 and one further evolution give 1 + 1 + 1 = 3.
        try { Object currentSpecies = species(pokemon); int ancestors = Math.max(0, evolutionDepth(pokemon) - 1); return Math.max(1, ancestors + 1 + maxDescendantDepth(currentSpecies, 0)); } catch (Throwable ignored) { return 1; }
    }

    private static int maxDescendantDepth(Object species, int guard) {
        // The guard ends recursion once it passes 5, which bounds the descendant walk at six
        // levels.
        if (species == null || guard > 5) return 0; int best = 0;
        try {
            Object evolutions = invokeNoArgs(species, "getEvolutions"); if (!(evolutions instanceof Iterable<?> iterable)) return 0;
            for (Object evo : iterable) {
                // Each evolution result's species string is resolved through
                // `PokemonSpecies.getByName`. Entries that fail or are blank are skipped, and the
                // longest branch wins.
                try { Object props = invokeNoArgs(evo, "getResult"); String next = String.valueOf(invokeNoArgs(props, "getSpecies")); if (!next.isBlank() && !"null".equalsIgnoreCase(next)) { Class<?> speciesClass = classForName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies"); Method byName = speciesClass.getMethod("getByName", String.class); Object nextSpecies = byName.invoke(null, next); best = Math.max(best, 1 + maxDescendantDepth(nextSpecies, guard + 1)); } } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        return best;
    }
    public static double x(Object entity) throws Exception { return ((Number) invokeNoArgs(entity, "getX")).doubleValue(); }
    public static double y(Object entity) throws Exception { return ((Number) invokeNoArgs(entity, "getY")).doubleValue(); }
    public static double z(Object entity) throws Exception { return ((Number) invokeNoArgs(entity, "getZ")).doubleValue(); }

    /**
     * Returned untyped; callers read and write it through its own methods by name.
     */
    public static Object persistentData(Object pokemon) throws Exception { return invokeNoArgs(pokemon, "getPersistentData"); }

    public static Object invokeNoArgs(Object target, String methodName) throws Exception {
        if (target == null) throw new NullPointerException("target");
        // The cache key is the runtime class plus the method name, and only public methods are
        // found.
        NoArgKey key = new NoArgKey(target.getClass(), methodName);
        Optional<Method> method = NO_ARG_METHODS.computeIfAbsent(key, ignored -> {
            try { return Optional.of(key.type().getMethod(key.name())); } catch (NoSuchMethodException ignoredException) { return Optional.empty(); }
        });
        // A cached miss is thrown as `NoSuchMethodException` naming the class and method.
        return method.orElseThrow(() -> new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()")).invoke(target);
    }

    public static Method compatibleOneArg(Class<?> type, String name, Object argument) throws NoSuchMethodException {
        // A null argument is keyed as `Void.class`, which accepts any one-parameter method with
        // the name.
        Class<?> argumentType = argument == null ? Void.class : argument.getClass();
        OneArgKey key = new OneArgKey(type, name, argumentType);
        java.util.Optional<Method> method = ONE_ARG_METHODS.computeIfAbsent(key, ignored -> {
            for (Method candidate : key.type().getMethods()) {
                if (candidate.getName().equals(key.name()) && candidate.getParameterCount() == 1) {
                    Class<?> parameter = candidate.getParameterTypes()[0];
                    // The first match in `getMethods()` order wins; that order is not specified by
                    // the JDK.
                    if (key.argumentType() == Void.class || parameter.isAssignableFrom(key.argumentType())) return java.util.Optional.of(candidate);
                }
            }
            return java.util.Optional.empty();
        });
        return method.orElseThrow(() -> new NoSuchMethodException(type.getName() + "." + name + "(compatible arg)"));
    }

    public static Class<?> classForName(String name) throws ClassNotFoundException {
        // A plain get then put, so two threads loading the same name at once may both call
        // `Class.forName`.
        Class<?> cached = CLASSES.get(name);
        if (cached != null) return cached;
        Class<?> loaded = Class.forName(name);
        CLASSES.put(name, loaded);
        return loaded;
    }

    /**
     * Records give value equality and hashing, which the cache keys need.
     */
    private record NoArgKey(Class<?> type, String name) {}
    private record OneArgKey(Class<?> type, String name, Class<?> argumentType) {}
}
