/*
 * Decides, on the client, which options of a Cobblemon interaction wheel are usable, what cooldown
 * they show, and how each tooltip is worded and coloured. Party data is reached by reflection
 * through the CobblemonClient singleton's storage and party. Members that are fainted,
 * stamina-exhausted, not summoned, or in a level other than the player's are skipped. Cooldown
 * deadlines sit in static maps, and the earth refuge map is wiped whenever the client connection
 * object changes. option builds each InteractWheelOption, adding a requirement line and a legacy
 * colour code, and openWheel shows the options as a screen. Every lookup swallows failures and
 * falls back to zero, false, null or gray.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCapabilityService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class ClientWheelIntegration {

    /**
     * Cleanse deadlines as epoch milliseconds, keyed by the party Pokemon's getUuid value rather
     * than its entity UUID. A missing key reads as 0, which counts as ready.
     */
    private static final Map<UUID, Long> cleanseCooldownUntilMillis = new HashMap<>();

    /**
     * Keys are built as "dimensionId|pokemonUuid", so one Pokemon keeps a separate deadline in
     * each dimension. Values are epoch-millisecond deadlines.
     */
    private static final Map<String, Long> earthRefugeCooldownUntilMillis = new HashMap<>();

    /**
     * Last connection seen by earthRefugeCooldownSeconds. It is compared by reference, so any new
     * connection object clears the earth refuge deadlines. It starts as null.
     */
    private static Object buildCampfireCooldownConnection;

    /**
     * Snapshot of one usable party member. fire means Ground or Rock type and grass means Psychic
     * type, and one Pokemon may set both. remainingMillis is never negative.
     */
    private record CampfireCandidate(
            java.util.UUID id,
            boolean fire,
            boolean grass,
            long remainingMillis
    ) {
    }

    // Pairs a Ground/Rock Pokemon (fire slot) with a different Psychic Pokemon (grass slot);
    // cooldowns are dropped whenever the client connection changes.
    private static long earthRefugeCooldownSeconds() {
        // Returns the whole seconds until the soonest valid pair is off cooldown. It returns 0
        // when a pair is ready, when no pair exists, or when anything fails.
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();

            Object connection = minecraft.getConnection();
            // Must run before the player check so that a disconnect followed by a reconnect still
            // drops the old deadlines, even while the player is null.
            if (connection != buildCampfireCooldownConnection) {
                earthRefugeCooldownUntilMillis.clear();
                buildCampfireCooldownConnection = connection;
            }

            // The player is null before a world is joined, so no cooldown is shown.
            Object localPlayer = readField(minecraft, "player");

            if (localPlayer == null) {
                return 0L;
            }

            Object dimension = invokeNoArgs(
                    invokeNoArgs(localPlayer, "level"),
                    "dimension"
            );
            // The dimension id forms the first half of every cooldown key read below.
            String dimensionId = String.valueOf(invokeNoArgs(dimension, "location"));

            Object cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return 0L;
            }

            long now = System.currentTimeMillis();
            List<CampfireCandidate> candidates = new ArrayList<>();

            for (Object pokemon : pokemonItems) {
                if (pokemon == null || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }

                if (PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                // The level is compared by reference. A Pokemon is used only if its entity exists
                // and sits in the same level object as the local player.
                if (entity == null || invokeNoArgs(entity, "level") != invokeNoArgs(localPlayer, "level")) {
                    continue;
                }

                boolean fire = hasPokemonType(pokemon, "ground") || hasPokemonType(pokemon, "rock");
                boolean grass = hasPokemonType(pokemon, "psychic");

                if (!fire && !grass) {
                    continue;
                }

                java.util.UUID pokemonId = (java.util.UUID) invokeNoArgs(pokemon, "getUuid");
                String key = dimensionId + "|" + pokemonId;
                // An expired deadline gives a negative difference, which is clamped to 0. For
                // example, a deadline 1500 ms ahead gives 1500, and one 200 ms past gives 0.
                long remaining = Math.max(
                        0L,
                        earthRefugeCooldownUntilMillis.getOrDefault(key, 0L) - now
                );

                candidates.add(new CampfireCandidate(
                        pokemonId,
                        fire,
                        grass,
                        remaining
                ));
            }

            // Both members of a pair must be ready, so a pair waits for the larger of its two
            // remainders, and the result is the smallest of those over all pairs. Example: fire A
            // at 4000 ms with grass B at 0 and grass C at 9000 gives pairs A–B 4000 and A–C 9000,
            // so best is 4000.
            long best = Long.MAX_VALUE;

            for (CampfireCandidate fire : candidates) {
                if (!fire.fire) {
                    continue;
                }

                for (CampfireCandidate grass : candidates) {
                    // The id check stops a Pokemon that is both Ground/Rock and Psychic from
                    // pairing with itself, though it can still pair with another member.
                    if (!grass.grass || fire.id.equals(grass.id)) {
                        continue;
                    }

                    best = Math.min(
                            best,
                            Math.max(fire.remainingMillis, grass.remainingMillis)
                    );
                }
            }

            // No usable pair also yields 0, so this value alone cannot tell "ready" apart from
            // "impossible".
            if (best == Long.MAX_VALUE) {
                return 0L;
            }

            // Ceiling division to seconds: 4000 ms gives 4, 4001 ms gives 5, and 1 ms gives 1.
            return (best + 999L) / 1000L;
        } catch (Throwable ignored) {
            // Catches Throwable, so a missing Cobblemon class or a failed reflective call is
            // reported as no cooldown.
            return 0L;
        }
    }

    /**
     * Replaces the current screen with Cobblemon's wheel GUI. The Multimap lets several options
     * share one orientation.
     */
    private static void openWheel(
            com.google.common.collect.Multimap<
                    com.cobblemon.mod.common.client.gui.interact.wheel.Orientation,
                    com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption
                    > options,
            Component title
    ) {
        net.minecraft.client.Minecraft.getInstance().setScreen(
                new com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelGUI(
                        options,
                        title
                )
        );
    }

    /**
     * A null Pokemon sends the base command alone. Otherwise the UUID is appended after a single
     * space.
     */
    private static void sendContextCommand(
            String baseCommand,
            UUID pokemon
    ) {
        if (pokemon == null) {
            sendServerCommand(baseCommand);
        } else {
            sendServerCommand(baseCommand + " " + pokemon);
        }
    }

    /**
     * A null context matches any summoned, non-fainted party member in the player's level. A UUID
     * narrows the match to the member whose entity has that UUID.
     */
    private static boolean hasPrimaryTypeForContext(
            UUID pokemon,
            String type
    ) {
        if (pokemon == null) {
            return findSummonedPokemonOfPrimaryType(null, type) != null;
        }

        return findSummonedPokemonOfPrimaryType(pokemon, type) != null;
    }

    /**
     * Returns the entity, not the party Pokemon, of the first match in party order.
     * requestedEntity is compared with the entity's getUUID. It returns null when there is no
     * player, the party is not iterable, nothing matches, or a call fails.
     */
    private static Object findSummonedPokemonOfPrimaryType(
            UUID requestedEntity,
            String type
    ) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            Object player = readField(minecraft, "player");

            if (player == null) {
                return null;
            }

            Class<?> cobblemonClientClass = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            );

            Object cobblemonClient = cobblemonClientClass
                    .getField("INSTANCE")
                    .get(null);

            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonList)) {
                return null;
            }

            Object localLevel = invokeNoArgs(player, "level");

            for (Object pokemon : pokemonList) {
                if (pokemon == null) {
                    continue;
                }

                if (Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                if (entity == null) {
                    continue;
                }

                // Reference comparison. An entity in another dimension's level is skipped.
                if (invokeNoArgs(entity, "level") != localLevel) {
                    continue;
                }

                Object entityUuid = invokeNoArgs(entity, "getUUID");

                if (requestedEntity != null && !requestedEntity.equals(entityUuid)) {
                    continue;
                }

                // Only the first listed type is tested, so a member whose matching type is second
                // in its types list does not count here.
                if (hasPokemonPrimaryType(pokemon, type)) {
                    return entity;
                }
            }

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive comparison of the first element of getTypes. An empty or non-iterable type
     * list, or a null name, gives false. Reflective errors propagate to the caller's catch.
     */
    private static boolean hasPokemonPrimaryType(
            Object pokemon,
            String type
    ) throws Exception {
        Object types = invokeNoArgs(pokemon, "getTypes");

        if (!(types instanceof Iterable<?> typeList)) {
            return false;
        }

        Iterator<?> iterator = typeList.iterator();

        if (!iterator.hasNext()) {
            return false;
        }

        Object primaryType = iterator.next();
        Object name = invokeNoArgs(primaryType, "getName");

        return name != null && type.equalsIgnoreCase(name.toString());
    }

    /**
     * A null context asks whether any summoned member has the type. A UUID asks about that
     * specific Pokemon only.
     */
    private static boolean hasTypeForContext(
            UUID pokemon,
            String type
    ) {
        if (pokemon == null) {
            return hasSummonedPokemonType(type);
        }

        return isSummonedPokemonType(pokemon, type);
    }

    /**
     * Returns the seconds until a Fairy- or Poison-type member, or the one chosen by
     * contextPokemon, can cleanse. The same rounding-up is used as for earth refuge.
     */
    private static long cleanseCooldownSeconds(UUID contextPokemon) {
        long now = System.currentTimeMillis();
        long bestRemaining = Long.MAX_VALUE;

        try {
            Minecraft.getInstance();
            Object cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE")
                    .get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");
            if (!(party instanceof Iterable<?> pokemonItems)) {
                return 0L;
            }
            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) {
                    continue;
                }
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null) {
                    continue;
                }
                // The context is matched against the entity UUID, while the cooldown below is
                // looked up by the party getUuid.
                if (contextPokemon != null && !contextPokemon.equals(invokeNoArgs(entity, "getUUID"))) {
                    continue;
                }
                if (!hasPokemonType(pokemon, "fairy") && !hasPokemonType(pokemon, "poison")) {
                    continue;
                }
                UUID id = (UUID) invokeNoArgs(pokemon, "getUuid");
                long remaining = cleanseCooldownUntilMillis.getOrDefault(id, 0L) - now;
                // One ready candidate is enough to make the action available now, so the loop
                // stops early.
                if (remaining <= 0L) {
                    return 0L;
                }
                bestRemaining = Math.min(bestRemaining, remaining);
            }
        } catch (Throwable ignored) {
            return 0L;
        }

        // When every candidate is waiting, the shortest wait is rounded up. For example, 2500 and
        // 7000 ms give 3. When there are no candidates, the result is 0.
        return bestRemaining == Long.MAX_VALUE ? 0L : (bestRemaining + 999L) / 1000L;
    }

    /**
     * Static, so the tunnel failure message prints at most once while the class stays loaded.
     * Later failures return false without logging.
     */
    private static boolean availabilityFailureReported;

    /**
     * True when an eligible, non-fainted, summoned member in the player's level can dig a width by
     * height tunnel according to TunnelCapabilityService. A non-null context limits the check to
     * that entity.
     */
    private static boolean hasTunnelSizeForContext(UUID context, int width, int height) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            Object localPlayer = readField(minecraft, "player");

            if (localPlayer == null) {
                return false;
            }

            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return false;
            }

            Object level = invokeNoArgs(localPlayer, "level");

            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || !TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                if (entity == null || invokeNoArgs(entity, "level") != level) {
                    continue;
                }

                Object entityUuid = invokeNoArgs(entity, "getUUID");

                if (context != null && !context.equals(entityUuid)) {
                    continue;
                }

                if (TunnelCapabilityService.evaluate(pokemon).supports(width, height)) {
                    return true;
                }
            }
        } catch (Throwable error) {
            // Only the first failure is logged with its stack trace, so that repeated failures do
            // not flood the log.
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println(
                        "[Cobblemon Survival] Could not calculate Rock tunnel unlocks for the radial."
                );
                error.printStackTrace();
            }
            return false;
        }

        return false;
    }

    private static boolean hasTunnelStaircaseForContext(UUID context) {
        return anyTunnelPokemon(context, true);
    }

    private static boolean hasTunnelPokemonForContext(UUID context) {
        return anyTunnelPokemon(context, false);
    }

    /**
     * True for the first eligible, non-fainted member whose entity is in the client's current
     * level and matches the context. A null context accepts any such member. Failures give false
     * silently.
     */
    private static boolean anyTunnelPokemon(UUID context, boolean requireStaircase) {
        try {
            var minecraft = net.minecraft.client.Minecraft.getInstance();

            if (minecraft.player == null) {
                return false;
            }

            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object storage = invokeNoArgs(cobblemonClient, "getStorage");
            Object party = invokeNoArgs(storage, "getParty");

            if (!(party instanceof Iterable<?> pokemonItems)) {
                return false;
            }

            for (Object pokemon : pokemonItems) {
                if (pokemon == null
                        || Boolean.TRUE.equals(invokeNoArgs(pokemon, "isFainted"))
                        || !TunnelCapabilityService.evaluate(pokemon).eligible()) {
                    continue;
                }

                Object entity = invokeNoArgs(pokemon, "getEntity");

                // Checks against the client's level field directly instead of reading the player's
                // level reflectively.
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) {
                    continue;
                }

                if (context == null || context.equals(invokeNoArgs(entity, "getUUID"))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Translates the key, adds a gray requirement line to disabled options, and prefixes a legacy
     * colour code derived from tooltipColour. The colour supplier is called once here, so the
     * tooltip colour is fixed when the option is built. The wheel's own colour is always
     * neutralWhite.
     */
    private static com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption option(
            ResourceLocation textureIconLocation,
            boolean isActive,
            String tooltipTranslationKey,
            kotlin.jvm.functions.Function0<Vector3f> tooltipColour,
            Runnable action
    ) {
        String tooltip = net.minecraft.client.resources.language.I18n.get(
                tooltipTranslationKey
        );
        // Active options never get a requirement line. A key with no entry in disabledRequirement
        // gives null, so nothing is appended.
        String requirement = isActive ? null : disabledRequirement(tooltipTranslationKey);

        // Skips the extra line when the translated text already states a requirement, so it does
        // not appear twice.
        if (requirement != null && !tooltip.contains("Requires ")) {
            tooltip = tooltip + "\n§7" + requirement;
        }

        // Repair section signs that were decoded with the wrong charset
        tooltip = tooltip.replace("\u00c2\u00a77", "§7");

        String legacyTooltipColour = tooltipColourCode(
                tooltipColour.invoke()
        );
        // Strips one leading section-sign formatting code (0–9, a–f, k–o, r, in either case) so
        // the computed colour replaces it rather than stacking. For example, "§aHarvest" with a
        // red colour becomes "§cHarvest".
        tooltip = legacyTooltipColour + tooltip.replaceFirst("^\\u00A7[0-9a-fk-orA-FK-OR]", "");

        return new com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption(
                textureIconLocation,
                null,
                isActive,
                tooltip,
                ClientWheelIntegration::neutralWhite,
                () -> {
                // Cobblemon expects a Kotlin Function0, so the Runnable is wrapped and returns
                // Unit.
                action.run();

                return kotlin.Unit.INSTANCE;
        }
        );
    }

    /**
     * Maps option translation keys to the requirement text shown on disabled options.
     * Capability-based entries take their wording from PokemonCapabilityResolver. Keys must match
     * exactly the ones passed to option.
     */
    private static String disabledRequirement(String translationKey) {
        return switch (translationKey) {
            // Generic actions that need only some available summoned Pokemon.
            case "cobblemonfieldsurvival.ui.combat_tasks",
                    "cobblemonfieldsurvival.ui.support_tasks",
                    "cobblemonfieldsurvival.ui.camp_tasks",
                    "cobblemonfieldsurvival.ui.movement_commands",
                    "cobblemonfieldsurvival.ui.sleep",
                    "cobblemonfieldsurvival.ui.wake_up",
                    "cobblemonfieldsurvival.ui.eat" ->
                    "Requires an available summoned Pokemon.";
            case "cobblemonfieldsurvival.ui.tree_chop" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.CHOP_TREES);
            case "cobblemonfieldsurvival.ui.mobility_tasks" ->
                    "Requires a Flying-, Psychic-, or Ghost-type Pokemon.";
            case "cobblemonfieldsurvival.ui.resources_tasks" ->
                    "Requires a Pokemon with a compatible Field Skill.";
            case "cobblemonfieldsurvival.ui.keep_warm",
                    "cobblemonfieldsurvival.ui.dry_me",
                    "cobblemonfieldsurvival.ui.cook" ->
                    "Requires a Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.shade_me" ->
                    "Requires a Grass-type Pokemon.";
            case "cobblemonfieldsurvival.ui.forage" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.FORAGE);
            case "cobblemonfieldsurvival.ui.fishing", "cobblemonfieldsurvival.ui.water_resources" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.FISH);
            case "cobblemonfieldsurvival.ui.spray_me",
                    "cobblemonfieldsurvival.ui.fill_water",
                    "cobblemonfieldsurvival.ui.water_breathing",
                    "cobblemonfieldsurvival.ui.fill_block",
                    "cobblemonfieldsurvival.ui.extinguish" ->
                    "Requires a Water-type Pokemon.";
            case "cobblemonfieldsurvival.ui.icy_wind", "cobblemonfieldsurvival.ui.freeze_food" ->
                    "Requires an Ice-type Pokemon.";
            case "cobblemonfieldsurvival.ui.catch_me",
                    "cobblemonfieldsurvival.ui.updraft",
                    "cobblemonfieldsurvival.ui.scout" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.SCOUT);
            case "cobblemonfieldsurvival.ui.shift" ->
                    "Requires a Ghost-type Pokemon.";
            case "cobblemonfieldsurvival.ui.teleport_to_ping", "cobblemonfieldsurvival.ui.telekinesis" ->
                    "Requires a Psychic-type Pokemon.";
            case "cobblemonfieldsurvival.ui.farming_tasks" ->
                    "Requires a Grass-/Fairy-type or woodcutting-capable Pokemon.";
            case "cobblemonfieldsurvival.ui.grow", "cobblemonfieldsurvival.ui.harvest" ->
                    "Requires a Grass- or Fairy-type Pokemon.";
            case "cobblemonfieldsurvival.ui.tunnel",
                    "cobblemonfieldsurvival.ui.tunnel_forward",
                    "cobblemonfieldsurvival.ui.tunnel_straight_staircase",
                    "cobblemonfieldsurvival.ui.ore_mining" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.MINE);
            case "cobblemonfieldsurvival.ui.repair" ->
                    "Requires a Steel-type Pokemon.";
            case "cobblemonfieldsurvival.ui.mend_wounds", "cobblemonfieldsurvival.ui.stamina_recovery" ->
                    "Requires a Fairy-type Pokemon.";
            case "cobblemonfieldsurvival.ui.cleanse_food", "cobblemonfieldsurvival.ui.cleanse_status" ->
                    "Requires a Fairy- or Poison-type Pokemon.";
            case "cobblemonfieldsurvival.ui.light" ->
                    "Requires an Electric-type Pokemon.";
            case "cobblemonfieldsurvival.ui.nightmare" ->
                    "Requires a Dark-type Pokemon.";
            case "cobblemonfieldsurvival.ui.build_campfire" ->
                    "Requires Grass- and Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.cobweb_wall" ->
                    PokemonCapabilityResolver.requirement(FieldCapability.BUILD_WEBS);
            case "cobblemonfieldsurvival.ui.stormcall" ->
                    "Requires Electric-, Water-, and Fire-type Pokemon.";
            case "cobblemonfieldsurvival.ui.heatwave" ->
                    "Requires Fire- and Flying-type Pokemon.";
            case "cobblemonfieldsurvival.ui.earth_refuge" ->
                    "Requires Psychic and Ground/Rock Pokemon.";
            case "cobblemonfieldsurvival.ui.improvised_bed" ->
                    "Requires Bug- and Grass-type Pokemon.";
            case "cobblemonfieldsurvival.ui.berry_bloom" ->
                    "Requires Water- and Grass-type Pokemon.";
            // Unknown keys give null, and option then adds no requirement line.
            default -> null;
        };
    }

    /**
     * Returns the colour of the first listed type of the first party member with an entity, or of
     * the member whose entity UUID matches. Fainted state and level are not checked here. It falls
     * back to gray when nothing is found or a call fails.
     */
    private static Vector3f contextTypeColour(UUID requestedPokemon) {
        try {
            Object cobblemonClient = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient"
            ).getField("INSTANCE").get(null);
            Object party = invokeNoArgs(invokeNoArgs(cobblemonClient, "getStorage"), "getParty");

            if (!(party instanceof Iterable<?> pokemon)) {
                return neutralGray();
            }

            for (Object item : pokemon) {
                if (item == null) {
                    continue;
                }

                Object entity = invokeNoArgs(item, "getEntity");

                if (entity == null
                        || (requestedPokemon != null
                        && !requestedPokemon.equals(invokeNoArgs(entity, "getUUID")))) {
                    continue;
                }

                Object types = invokeNoArgs(item, "getTypes");

                if (types instanceof Iterable<?> typeList) {
                    Iterator<?> iterator = typeList.iterator();
                    if (iterator.hasNext()) {
                        Object type = iterator.next();
                        // A null type name becomes the string "null", which typeColour maps to
                        // gray.
                        return typeColour(String.valueOf(invokeNoArgs(type, "getName")));
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return neutralGray();
    }

    /**
     * Several types share one palette colour. A null type becomes an empty string and maps to
     * gray. Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static Vector3f typeColour(String type) {
        return switch ((type == null ? "" : type).toLowerCase(Locale.ROOT)) {
            case "fire" -> fireRed();
            case "water", "ice" -> waterBlue();
            case "grass", "bug" -> grassGreen();
            case "fairy" -> fairyPink();
            case "rock", "ground", "steel" -> rockBeige();
            case "flying" -> flyingBlue();
            case "psychic", "ghost", "dark", "poison" -> psychicPurple();
            case "electric" -> staminaYellow();
            default -> neutralGray();
        };
    }

    /**
     * Maps RGB components, read in the 0 to 1 range, to a legacy chat code using threshold tests
     * in a fixed order where the first match wins. Example: red 0.95, green 0.4, blue 0.8 fails
     * the red, cyan and green tests and matches pink, giving §d.
     */
    private static String tooltipColourCode(Vector3f rgb) {
        if (rgb == null) {
            // With no colour, the tooltip defaults to white.
            return "§f";
        }

        float red = rgb.x();
        float green = rgb.y();
        float blue = rgb.z();

        if (red > 0.92F && green < 0.45F && blue < 0.45F) {
            return "§c"; // red
        }
        if (blue > 0.85F && red < 0.40F) {
            return "§b"; // cyan/blue-teal
        }
        if (green > 0.85F && red < 0.50F) {
            return "§a"; // green
        }
        if (red > 0.90F && blue > 0.65F && green < 0.60F) {
            return "§d"; // pink
        }
        if (red > 0.75F && green > 0.60F && blue < 0.60F) {
            return "§6"; // orange/brown
        }
        if (blue > 0.75F && red > 0.55F && green < 0.60F) {
            return "§5"; // purple
        }
        if (red > 0.90F && green > 0.78F && blue < 0.50F) {
            return "§e"; // yellow/electric
        }
        // Written as negated less-than tests, so a component that is NaN also passes toward white.
        if (!(red < 0.90F) && !(green < 0.90F) && !(blue < 0.90F)) {
            return "§f"; // white
        }
        // Any colour that none of the tests above match falls back to gray.
        return "§7"; // gray
    }
}
