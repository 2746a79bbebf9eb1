/*
 * Maps action ids to display descriptors holding name, description, category, icon and route, and
 * builds the command lists for one Pokémon or a whole team. forPokemon puts the fixed combat,
 * movement and care commands first, then turns each FieldActionCatalog entry into a Presented
 * through its descriptor, dropping ids that have none. aggregate runs forPokemon for each provider
 * against the full party and groups the usable commands by id, and retainProviders can narrow a
 * group afterwards. The descriptor map is built once during class initialization and never changes
 * after that.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class FieldCommandCatalog {
    /**
     * route is stored exactly as written in buildDescriptors; this class only carries it and never
     * parses it.
     */
    public record Descriptor(
            String id,
            String name,
            String description,
            FieldCommandCategory category,
            String icon,
            String route
    ) {}

    /**
     * Pairs a descriptor with the availability and missing-partner label from FieldActionCatalog;
     * the accessors delegate so callers can read id, name and category directly.
     */
    public record Presented(
            Descriptor descriptor,
            FieldActionCatalog.Availability availability,
            String missingPartner
    ) {
        public String id() { return descriptor.id(); }
        public String name() { return descriptor.name(); }
        public String description() { return descriptor.description(); }
        public FieldCommandCategory category() { return descriptor.category(); }
    }

    /**
     * One command and, in provider iteration order, the Pokémon able to run it.
     */
    public record Providers(Descriptor descriptor, List<Object> pokemon) {}

    /**
     * Insertion order here fixes the order returned by descriptors().
     */
    private static final Map<String, Descriptor> DESCRIPTORS = buildDescriptors();
    /**
     * Every id in these three lists must have a descriptor, or addCommon stores a Presented whose
     * delegating accessors throw NullPointerException.
     */
    private static final List<String> COMMON_COMBAT = List.of("attack", "protect", "buff", "debuff", "idle");
    private static final List<String> COMMON_MOVEMENT = List.of("come", "go", "stay");
    private static final List<String> CARE = List.of("eat", "sleep", "wake", "stop_all");

    private FieldCommandCatalog() {}

    /**
     * Returns null for an unknown id.
     */
    public static Descriptor descriptor(String id) { return DESCRIPTORS.get(id); }
    public static List<Descriptor> descriptors() { return List.copyOf(DESCRIPTORS.values()); }

    /**
     * A null Pokémon gives an empty list. Otherwise the 12 common commands always come first; a
     * Dark Pokémon, for example, adds nightmare for 13 entries. putIfAbsent keeps an id already
     * stored by the common lists or by an earlier entry.
     */
    public static List<Presented> forPokemon(Object pokemon, Iterable<?> party) {
        if (pokemon == null) return List.of();
        LinkedHashMap<String, Presented> entries = new LinkedHashMap<>();
        addCommon(entries, COMMON_COMBAT);
        addCommon(entries, COMMON_MOVEMENT);
        addCommon(entries, CARE);

        for (FieldActionCatalog.Entry entry : FieldActionCatalog.forPokemon(pokemon, party)) {
            Descriptor descriptor = DESCRIPTORS.get(entry.id());
            if (descriptor == null) continue;
            entries.putIfAbsent(
                    descriptor.id(),
                    new Presented(descriptor, entry.availability(), entry.missingPartner())
            );
        }
        return List.copyOf(entries.values());
    }

    /**
     * Same order as the unfiltered list, keeping only one category.
     */
    public static List<Presented> forPokemon(Object pokemon, Iterable<?> party, FieldCommandCategory category) {
        return forPokemon(pokemon, party).stream()
                .filter(entry -> entry.category() == category)
                .toList();
    }

    /**
     * Like forPokemon but without the common commands, so it lists only the type-, species- and
     * capability-based actions, including MISSING_PARTNER synergies.
     */
    public static List<Presented> fieldDexActions(Object pokemon, Iterable<?> party) {
        if (pokemon == null) return List.of();
        List<Presented> actions = new ArrayList<>();
        for (FieldActionCatalog.Entry entry : FieldActionCatalog.forPokemon(pokemon, party)) {
            Descriptor descriptor = DESCRIPTORS.get(entry.id());
            if (descriptor != null) {
                actions.add(new Presented(descriptor, entry.availability(), entry.missingPartner()));
            }
        }
        return List.copyOf(actions);
    }

    /**
     * MISSING_PARTNER entries are skipped, so a synergy is offered only by Pokémon whose partner
     * is in fullParty. For two Water Pokémon a and b with SPECIFIC requested, fish becomes
     * Providers(fish, [a, b]). Ids keep the order they are first seen in.
     */
    public static List<Providers> aggregate(
            Iterable<?> providers,
            Iterable<?> fullParty,
            Set<FieldCommandCategory> categories
    ) {
        LinkedHashMap<String, List<Object>> grouped = new LinkedHashMap<>();
        LinkedHashMap<String, Descriptor> descriptors = new LinkedHashMap<>();
        // A null provider list returns before categories is read; a null Pokémon inside it
        // contributes nothing because forPokemon returns an empty list.
        if (providers == null) return List.of();
        for (Object pokemon : providers) {
            for (Presented entry : forPokemon(pokemon, fullParty)) {
                if (!categories.contains(entry.category())) continue;
                if (entry.availability() == FieldActionCatalog.Availability.MISSING_PARTNER) continue;
                // Every Presented for an id refers to the same descriptor from the map, so keeping
                // the first one loses nothing.
                descriptors.putIfAbsent(entry.id(), entry.descriptor());
                grouped.computeIfAbsent(entry.id(), ignored -> new ArrayList<>()).add(pokemon);
            }
        }
        List<Providers> result = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : grouped.entrySet()) {
            result.add(new Providers(descriptors.get(entry.getKey()), List.copyOf(entry.getValue())));
        }
        return List.copyOf(result);
    }

    /**
     * A null argument returns the input unchanged. Otherwise the descriptor is kept and only
     * eligible Pokémon remain, which can leave an empty list.
     */
    public static Providers retainProviders(Providers providers, Predicate<Object> eligible) {
        if (providers == null || eligible == null) return providers;
        return new Providers(
                providers.descriptor(),
                providers.pokemon().stream().filter(eligible).toList()
        );
    }

    /**
     * The two categories whose commands come only from FieldActionCatalog; nightmare, shift and
     * the other catalog actions filed under COMBAT or MOVEMENT are not included.
     */
    public static Set<FieldCommandCategory> activeSkillCategories() {
        return Set.of(FieldCommandCategory.SPECIFIC, FieldCommandCategory.SYNERGY);
    }

    /**
     * put replaces any earlier value for the id; every command added here is AVAILABLE with an
     * empty label.
     */
    private static void addCommon(Map<String, Presented> target, List<String> ids) {
        for (String id : ids) {
            Descriptor descriptor = DESCRIPTORS.get(id);
            target.put(id, new Presented(descriptor, FieldActionCatalog.Availability.AVAILABLE, ""));
        }
    }

    /**
     * Ids here must match those FieldActionCatalog emits, since catalog ids without a descriptor
     * are dropped silently. Each helper call uses put, so repeating an id would replace the
     * earlier descriptor but keep its first position.
     */
    private static Map<String, Descriptor> buildDescriptors() {
        LinkedHashMap<String, Descriptor> map = new LinkedHashMap<>();
        // Combat, movement and care descriptors, including the catalog-driven nightmare, web_wall,
        // shift, teleport, updraft and catch_me alongside the common commands.
        add(map, "attack", "Attack", "Pursues the G target or visible hostiles, then resumes its movement order.", FieldCommandCategory.COMBAT, "action_attack.png", "standalone:ATTACK");
        add(map, "protect", "Guard", "Guards the trainer or its anchored Stay position from visible threats.", FieldCommandCategory.COMBAT, "action_protect.png", "standalone:PROTECT");
        add(map, "buff", "Buff", "Grants its type-based beneficial field effect.", FieldCommandCategory.COMBAT, "action_buff.png", "standalone:BUFF");
        add(map, "debuff", "Debuff", "Applies its type-based effect to the entity targeted with G.", FieldCommandCategory.COMBAT, "action_debuff_enemy.png", "standalone:DEBUFF ENEMY");
        add(map, "idle", "Idle", "Stops the current combat stance.", FieldCommandCategory.COMBAT, "action_idle.png", "standalone:IDLE");
        add(map, "nightmare", "Nightmare", "Assaults a sleeping target with nightmares.", FieldCommandCategory.COMBAT, "action_nightmare.png", "standalone:NIGHTMARE");
        add(map, "web_wall", "Web Wall", "Raises a temporary cobweb barrier at the position targeted with G.", FieldCommandCategory.COMBAT, "cobweb_wall.png", "native-auto:cbsnative cobwebwall");
        add(map, "come", "Come", "Calls the Pok\u00e9mon to the trainer.", FieldCommandCategory.MOVEMENT, "come.png", "native-context:cbsnative come");
        add(map, "go", "Go", "Moves the Pok\u00e9mon to the position targeted with G and holds it there.", FieldCommandCategory.MOVEMENT, "go.png", "native-context:cbsnative go");
        add(map, "stay", "Stay", "Orders the Pok\u00e9mon to remain in place.", FieldCommandCategory.MOVEMENT, "stay.png", "native-context:cbsnative stay");
        add(map, "shift", "Shift", "Moves the trainer through a short obstruction.", FieldCommandCategory.MOVEMENT, "action_shift.png", "standalone:SHIFT");
        add(map, "teleport", "Teleport", "Teleports the trainer toward the position targeted with G.", FieldCommandCategory.MOVEMENT, "action_teleport.png", "standalone:TELEPORT");
        add(map, "updraft", "Updraft", "Launches the trainer upward on a controlled gust.", FieldCommandCategory.MOVEMENT, "updraft.png", "context:cbs updraft");
        add(map, "catch_me", "Catch Me", "Rescues the trainer during a dangerous fall.", FieldCommandCategory.MOVEMENT, "catch_me.png", "context:cbs catch");
        add(map, "eat", "Eat", "Lets the Pok\u00e9mon find and eat compatible food.", FieldCommandCategory.CARE, "action_eat.png", "standalone:EAT");
        add(map, "sleep", "Sleep", "Orders the Pok\u00e9mon to rest.", FieldCommandCategory.CARE, "rest_by_heat.png", "context:cbs rest");
        add(map, "wake", "Wake Up", "Wakes the Pok\u00e9mon from rest.", FieldCommandCategory.CARE, "wake_up.png", "context:cbs wake");
        add(map, "stop_all", "Stop All Actions", "Stops the Pok\u00e9mon's current field work and commands.", FieldCommandCategory.CARE, "stop_task.png", "stop");
        // Single-Pokémon actions, all filed under SPECIFIC.
        specific(map, "fill_container", "Fill Container", "Fills nearby compatible containers with water.", "fill_container.png", "standalone:FILL WATER");
        specific(map, "extinguish", "Extinguish", "Uses Water Gun to extinguish fires and burning targets.", "extinguish.png", "standalone:EXTINGUISH");
        specific(map, "fill_block", "Fill Block", "Places water at the position targeted with G.", "fill_block.png", "native-auto:cbsnative fillblock");
        specific(map, "fish", "Fish", "Searches nearby water and returns with fishing loot.", "action_fish.png", "standalone:FISH");
        specific(map, "spray_me", "Spray Me", "Cools and wets the trainer while extinguishing fire.", "water_spray.png", "context:cbs spray");
        specific(map, "water_breathing", "Water Breathing", "Temporarily grants the trainer Water Breathing.", "water_breathing.png", "standalone:WATER BREATHING");
        specific(map, "cook", "Cook", "Cooks or processes compatible dropped items with heat.", "action_cook.png", "standalone:COOK");
        specific(map, "keep_warm", "Keep Warm", "Provides warmth and protection against extreme cold.", "keep_warm.png", "context:cbs warm");
        specific(map, "dry_me", "Dry Me", "Uses controlled heat to dry the trainer.", "dry_me.png", "context:cbs dry");
        specific(map, "forage", "Forage", "Searches the surroundings and returns useful natural items.", "forage.png", "context:cbs forage");
        specific(map, "shade_me", "Shade Me", "Protects the trainer from dangerous environmental heat.", "shade_me.png", "context:cbs shade");
        specific(map, "harvest", "Harvest", "Harvests mature nearby crops until stopped.", "action_harvest.png", "standalone:HARVEST");
        specific(map, "grow", "Grow", "Accelerates nearby crop and plant growth.", "action_grow.png", "standalone:GROW");
        specific(map, "freeze_food", "Freeze Food", "Freezes food stacks to prevent spoilage.", "freeze.png", "standalone:FREEZE");
        specific(map, "icy_wind", "Icy Wind", "Blasts cold air that rapidly lowers body temperature.", "icy_wind.png", "context:cbs icywind");
        specific(map, "mend_wounds", "Mend Wounds", "Regenerates an injured trainer.", "mend_wounds.png", "context:cbs mend");
        specific(map, "pokemon_heal", "Pok\u00e9mon Heal", "Restores party Pok\u00e9mon health outside combat.", "pokemon_heal.png", "context:cbs pokemonheal");
        specific(map, "cleanse", "Cleanse", "Removes harmful effects and restores spoiled food freshness.", "action_cleanse_food.png", "standalone:CLEANSE");
        specific(map, "stamina_recovery", "Stamina Recovery", "Restores stamina to nearby allied Pok\u00e9mon.", "stamina_recovery.png", "standalone:STAMINA RECOVERY");
        specific(map, "straight_tunnel", "Straight Tunnel", "Excavates a configurable straight tunnel.", "tunnel.png", "screen:tunnel");
        specific(map, "staircase_tunnel", "Staircase Tunnel", "Excavates a descending staircase.", "staircase_tunnel.png", "screen:tunnel_staircase");
        specific(map, "ore_mining", "Ore Mining", "Searches for and mines ore veins.", "mine.png", "screen:ore");
        specific(map, "scout", "Scout", "Locates supported biomes and important structures.", "action_scout.png", "screen:scout");
        specific(map, "light", "Light", "Creates a temporary electric light source.", "light.png", "standalone:LIGHT");
        specific(map, "repair", "Repair", "Repairs durability on compatible equipment.", "action_repair.png", "standalone:REPAIR");
        specific(map, "tree_chop", "Tree Chop", "Finds and progressively fells natural trees.", "tree_chop.png", "standalone:TREE CHOP");
        specific(map, "telekinesis", "Telekinesis", "Collects nearby dropped items for the trainer.", "action_teleport.png", "context:cbs telekinesis");
        // Actions needing a partner type, all filed under SYNERGY.
        synergy(map, "build_campfire", "Build Campfire", "Grass and Fire Pok\u00e9mon construct a campfire together.", "camp_rest.png", "native:cbsnative buildcamp");
        synergy(map, "stormcall", "Storm Call", "Electric, Water, and Fire Pok\u00e9mon create localized rain.", "stormcall.png", "native:cbsnative stormcall");
        synergy(map, "berry_bloom", "Berry Bloom", "Water and Grass Pok\u00e9mon create nourishing berries.", "bush_bloom.png", "native:cbsnative berrybloom");
        synergy(map, "improvised_bed", "Improvised Bed", "Bug and Grass Pok\u00e9mon create a temporary sleeping place.", "improvised_bed.png", "native:cbsnative improvisedbed");
        synergy(map, "earth_refuge", "Earth Refuge", "Psychic and Ground or Rock Pok\u00e9mon build a climate-safe dome.", "earth_dome.png", "native:cbsnative earthrefuge");
        synergy(map, "heatwave", "Heat Wave", "Fire and Flying Pok\u00e9mon create a temporary heat zone.", "keep_warm.png", "native:cbsnative heatwave");
        // The read-only wrapper stops callers of DESCRIPTORS from changing the map.
        return Collections.unmodifiableMap(map);
    }

    private static void specific(Map<String, Descriptor> map, String id, String name, String description, String icon, String route) {
        add(map, id, name, description, FieldCommandCategory.SPECIFIC, icon, route);
    }

    private static void synergy(Map<String, Descriptor> map, String id, String name, String description, String icon, String route) {
        add(map, id, name, description, FieldCommandCategory.SYNERGY, icon, route);
    }

    private static void add(
            Map<String, Descriptor> map,
            String id,
            String name,
            String description,
            FieldCommandCategory category,
            String icon,
            String route
    ) {
        map.put(id, new Descriptor(id, name, description, category, icon, route));
    }
}
