/*
 * Builds the client-side radial menus that send field commands for the player's Cobblemon party,
 * and works out which wheel entries are enabled and what their tooltips say. Each wheel fills a
 * Multimap keyed by compass Orientation and hands it to openWheel; selecting an entry either sends
 * a "cbsnative" server command or opens another wheel. Whether an entry is enabled is decided on
 * the client by reading the party through reflection on CobblemonClient.INSTANCE and checking
 * type, capability, fainted and exhausted state. Tooltips for buff, debuff and stamina recovery
 * are rebuilt from the progression and cooldown configs each time a wheel opens, and fall back to
 * the plain translation key if anything throws.
 */
package com.fendavan.cobblemonfieldsurvival.client;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.WoodcuttingConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.action.ActiveCooldownConfig;
import com.fendavan.cobblemonfieldsurvival.action.ActiveEffectPreview;
import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.action.StaminaRecoveryScaling;
import com.fendavan.cobblemonfieldsurvival.action.StandaloneActionRoute;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.FieldSkillScaling;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import kotlin.jvm.functions.Function0;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class ClientWheelIntegration {

    /**
     * Icon locations are resolved once at class load and shared by every wheel that is opened.
     */
    private static final ResourceLocation BACK_ICON = icon("back.png");
    private static final ResourceLocation STOP_ICON = icon("stop_task.png");
    private static final ResourceLocation COBWEB_WALL_ICON = icon("cobweb_wall.png");
    private static final ResourceLocation ACTION_ATTACK_ICON = icon("action_attack.png");
    private static final ResourceLocation ACTION_PROTECT_ICON = icon("action_protect.png");
    private static final ResourceLocation ACTION_BUFF_ICON = icon("action_buff.png");
    private static final ResourceLocation ACTION_DEBUFF_ICON = icon("action_debuff_enemy.png");
    private static final ResourceLocation ACTION_IDLE_ICON = icon("action_idle.png");
    private static final ResourceLocation ACTION_NIGHTMARE_ICON = icon("action_nightmare.png");
    private static final ResourceLocation GO_ICON = icon("go.png");
    private static final ResourceLocation COME_ICON = icon("come.png");
    private static final ResourceLocation STAY_ICON = icon("stay.png");
    /**
     * Shared by both availability checks, so only the first reflection failure from either one is
     * printed; later failures return false without logging for the rest of the session.
     */
    private static boolean availabilityFailureReported;

    /**
     * Fills all eight compass slots; when contextPokemon is null, every command is scoped to the
     * whole party rather than one targeted Pokémon.
     */
    private static void openBasicActionsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        options.put(Orientation.NORTH, standaloneActionOption(ACTION_ATTACK_ICON, "ATTACK",
                "cobblemonfieldsurvival.ui.attack", contextPokemon));
        options.put(Orientation.NORTHEAST, standaloneActionOption(ACTION_PROTECT_ICON, "PROTECT",
                "cobblemonfieldsurvival.ui.defend", contextPokemon));
        options.put(Orientation.EAST, standaloneActionOption(ACTION_BUFF_ICON, "BUFF",
                "cobblemonfieldsurvival.ui.buff", contextPokemon));
        options.put(Orientation.SOUTHEAST, standaloneActionOption(ACTION_DEBUFF_ICON, "DEBUFF ENEMY",
                "cobblemonfieldsurvival.ui.debuff", contextPokemon));
        options.put(Orientation.SOUTH, standaloneActionOption(ACTION_IDLE_ICON, "IDLE",
                "cobblemonfieldsurvival.ui.idle", contextPokemon));
        // NIGHTMARE goes through option directly instead of standaloneActionOption so it keeps its
        // own purple colour while still using the shared availability check and command route.
        options.put(Orientation.SOUTHWEST, option(ACTION_NIGHTMARE_ICON,
                isStandaloneActionAvailableForContext("NIGHTMARE", contextPokemon),
                "cobblemonfieldsurvival.ui.nightmare", ClientWheelIntegration::psychicPurple,
                () -> executeStandaloneAction("NIGHTMARE", contextPokemon)));
        // Enabled only when a usable, sent-out party member in the current level has BUILD_WEBS;
        // with no context the command target is the literal "auto".
        options.put(Orientation.WEST, option(COBWEB_WALL_ICON,
                hasCapabilityForContext(contextPokemon, FieldCapability.BUILD_WEBS),
                "cobblemonfieldsurvival.ui.cobweb_wall", ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative cobwebwall "
                        + (contextPokemon == null ? "auto" : contextPokemon))));
        // Back returns to the combat and movement wheel, not to the survival wheel that backOption
        // opens.
        options.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openCombatMovementWheel(contextPokemon)));
        openWheel(options,
                Component.translatable("cobblemonfieldsurvival.ui.combat_title"));
    }

    /**
     * Come, go and stay all share one enabled flag, computed once when the wheel opens, so
     * availability is not rechecked while the wheel stays open.
     */
    private static void openMovementCommandsWheel(UUID contextPokemon) {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        boolean any = hasPokemonForContext(contextPokemon);
        // The scope word is "all" here, unlike "auto" in the cobweb command, so the same null
        // context is spelled differently in the two commands.
        String scope = contextPokemon == null ? "all" : contextPokemon.toString();
        options.put(Orientation.NORTH, option(COME_ICON, any, "cobblemonfieldsurvival.ui.come",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative come " + scope)));
        options.put(Orientation.EAST, option(GO_ICON, any, "cobblemonfieldsurvival.ui.go",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative go " + scope)));
        options.put(Orientation.SOUTH, option(STAY_ICON, any, "cobblemonfieldsurvival.ui.stay",
                ClientWheelIntegration::neutralWhite,
                () -> sendServerCommand("cbsnative stay " + scope)));
        // Stop is always enabled so tasks can be cancelled even when no Pokémon currently
        // qualifies for the other entries.
        options.put(Orientation.WEST, option(STOP_ICON, true, "cobblemonfieldsurvival.ui.stop_all_tasks",
                ClientWheelIntegration::neutralWhite,
                () -> stopAllContext(contextPokemon)));
        options.put(Orientation.NORTHWEST, option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back",
                ClientWheelIntegration::neutralWhite,
                () -> openCombatMovementWheel(contextPokemon)));
        openWheel(options,
                Component.translatable("cobblemonfieldsurvival.ui.movement_title"));
    }

    /**
     * Only BUFF and DEBUFF ENEMY, matched case-insensitively, get a live preview tooltip and a
     * colour taken from the context Pokémon's type. Every other action keeps its translation key
     * as the tooltip and uses neutral gray.
     */
    private static InteractWheelOption standaloneActionOption(ResourceLocation icon,
                                                              String action,
                                                              String tooltip,
                                                              UUID contextPokemon) {
        boolean activeAction = action.equalsIgnoreCase("BUFF")
                || action.equalsIgnoreCase("DEBUFF ENEMY");
        return option(icon,
                isStandaloneActionAvailableForContext(action, contextPokemon),
                activeAction ? activeEffectTooltip(action, tooltip, contextPokemon) : tooltip,
                activeAction ? () -> contextTypeColour(contextPokemon)
                        : ClientWheelIntegration::neutralGray,
                () -> executeStandaloneAction(action, contextPokemon));
    }

    /**
     * Returns either fully translated preview text or, on an empty party or any error, the
     * untranslated base key, so the caller's tooltip can be in either form.
     */
    private static String activeEffectTooltip(String action,
                                              String baseKey,
                                              UUID contextPokemon) {
        try {
            List<Object> party = previewPokemon(contextPokemon);
            if (party.isEmpty()) return baseKey;
            // The header reads "Available" when listing every sent-out Pokémon and "Current" when
            // a single Pokémon is targeted.
            StringBuilder text = new StringBuilder(I18n.get(baseKey))
                    .append(contextPokemon == null ? "\n\n§fAvailable:" : "\n\n§fCurrent:");
            for (Object pokemon : party) {
                List<String> types = CobblemonFieldAccess.types(pokemon);
                // A Pokémon whose type list is empty is previewed as "normal"; only the first
                // listed type drives the preview.
                String type = types.isEmpty() ? "normal" : types.getFirst();
                double power = ProgressionConfig.get().actionPower(pokemon);
                boolean buff = action.equalsIgnoreCase("BUFF");
                // The base cost and fraction differ between buff and debuff and are passed to
                // withPoolFloor together with this Pokémon's maximum stamina, so the shown cost
                // can differ between party members.
                double cost = ActionCostRules.withPoolFloor(true,
                        buff ? 25.0 : 22.0, PokemonStaminaAccess.maximum(pokemon),
                        buff ? 1.0 / 3.0 : 0.20);
                ActiveEffectPreview.Preview preview = buff
                        ? ActiveEffectPreview.buff(type, power, 30, 120, 3, cost)
                        : ActiveEffectPreview.debuff(type, power, cost);
                text.append("\n§b");
                // The name prefix only appears in the party-wide view, where several lines would
                // otherwise be indistinguishable.
                if (contextPokemon == null) text.append(previewPokemonName(pokemon)).append(" — ");
                text.append(capitalize(type)).append(": ");
                for (int index = 0; index < preview.effects().size(); index++) {
                    if (index > 0) text.append(", ");
                    ActiveEffectPreview.Effect effect = preview.effects().get(index);
                    // Amplifiers start at zero, so an amplifier of 1 is shown as level II.
                    text.append(effect.name()).append(' ')
                            .append(ActiveEffectPreview.roman(effect.amplifier() + 1));
                }
                // Adding 19 before dividing rounds partial seconds up: a 41-tick duration gives
                // (41 + 19) / 20 = 3s, while exactly 40 ticks gives 2s.
                text.append(" for ")
                        .append((preview.durationTicks() + 19) / 20).append("s")
                        .append("\n§e  Stamina: ")
                        .append(Math.round(preview.stamina()))
                        .append(" • Cooldown: ")
                        .append(formatCooldown(ActionCooldownManager.secondsFromTicks(
                                preview.cooldownTicks())));
            }
            return text.toString();
        } catch (Throwable ignored) {
            return baseKey;
        }
    }

    /**
     * Only fairy-type members add a section; if none qualify, the text is just the translated base
     * line.
     */
    private static String staminaRecoveryTooltip(UUID contextPokemon) {
        String base = I18n.get("cobblemonfieldsurvival.ui.stamina_recovery");
        try {
            List<Object> candidates = previewPokemon(contextPokemon);
            StringBuilder text = new StringBuilder(base);
            FieldProgressionConfig config = FieldProgressionConfig.get();
            // With no loaded level the tick is 0, and that value is what FieldSkillScaling
            // receives.
            long tick = Minecraft.getInstance().level == null
                    ? 0L : Minecraft.getInstance().level.getGameTime();
            for (Object pokemon : candidates) {
                if (!CobblemonFieldAccess.types(pokemon).contains("fairy")) continue;
                // The individual skill is capped at 1.0 before it is passed to
                // StaminaRecoveryScaling, so the values never go beyond the max-skill settings.
                double skill = Math.min(1.0, FieldSkillScaling.individual(pokemon,
                        FieldRole.PRESERVATION, tick));
                StaminaRecoveryScaling.Values values = StaminaRecoveryScaling.values(
                        skill,
                        config.staminaRecoveryRecoveryAtZeroSkill,
                        config.staminaRecoveryRecoveryAtMaxSkill,
                        config.staminaRecoveryCostAtZeroSkill,
                        config.staminaRecoveryCostAtMaxSkill);
                text.append("\n\n§f");
                if (contextPokemon == null) text.append(previewPokemonName(pokemon))
                        .append("\n");
                text.append("§aRecovery: ").append(Math.round(values.recovery()))
                        .append(" stamina per nearby Pokémon")
                        .append("\n§eCost: ").append(formatDecimal(values.cost()))
                        .append(" stamina")
                        .append("\n§7Channel: ")
                        .append(config.staminaRecoveryDurationTicks / 20.0).append("s")
                        .append("\n§dCooldown: ").append(formatCooldown(
                                ActiveCooldownConfig.get().staminaRecovery.seconds(0.0)));
            }
            return text.toString();
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Whole numbers print with no decimal point and everything else gets one decimal place: 3.0
     * gives "3" and 2.34 gives "2.3". Locale.ROOT keeps the decimal separator a dot in every
     * client locale.
     */
    private static String formatDecimal(double value) {
        return Math.abs(value - Math.rint(value)) < 0.000000001
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Fainted and null members are always skipped. With no context, it returns every sent-out
     * member. With a context UUID, it returns at most one member, matched by either the Pokémon
     * UUID or its entity UUID, and stops at the first match. Reflection errors are thrown to the
     * caller.
     */
    private static List<Object> previewPokemon(UUID contextPokemon) throws Exception {
        Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient")
                .getField("INSTANCE").get(null);
        Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
        // A party that is not iterable counts as empty, and callers treat that as "no preview".
        if (!(partyObject instanceof Iterable<?> party)) return List.of();
        List<Object> result = new ArrayList<>();
        for (Object pokemon : party) {
            if (pokemon == null || Boolean.TRUE.equals(
                    invokeNoArgs(pokemon, "isFainted"))) continue;
            if (contextPokemon == null) {
                if (isPreviewPokemonSentOut(pokemon)) result.add(pokemon);
                continue;
            }
            Object pokemonUuid = invokeNoArgs(pokemon, "getUuid");
            Object entity = invokeNoArgs(pokemon, "getEntity");
            if (contextPokemon.equals(pokemonUuid)
                    || (entity != null && contextPokemon.equals(
                    invokeNoArgs(entity, "getUUID")))) {
                result.add(pokemon);
                break;
            }
        }
        return result;
    }

    /**
     * The state's class is compared by simple name only. If reading the state fails or it is
     * another state, having a live entity still counts as sent out.
     */
    private static boolean isPreviewPokemonSentOut(Object pokemon) {
        try {
            Object state = invokeNoArgs(pokemon, "getState");
            if (state != null && state.getClass().getSimpleName().equals("SentOutState")) {
                return true;
            }
        } catch (Throwable ignored) {}
        try { return invokeNoArgs(pokemon, "getEntity") != null; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Tries the display name first, then the species name, and finally the literal "Pokémon", so
     * the tooltip always gets some label.
     */
    private static String previewPokemonName(Object pokemon) {
        try {
            Object display = invokeNoArgs(pokemon, "getDisplayName");
            if (display instanceof Component component) return component.getString();
            if (display != null) return display.toString();
        } catch (Throwable ignored) {}
        try {
            Object species = invokeNoArgs(pokemon, "getSpecies");
            Object name = species == null ? null : invokeNoArgs(species, "getName");
            return name == null ? "Pokémon" : name.toString();
        } catch (Throwable ignored) { return "Pokémon"; }
    }

    /**
     * Lower-cases everything after the first character, so "FIRE" becomes "Fire"; null or empty
     * input gives "Normal".
     */
    private static String capitalize(String value) {
        return value == null || value.isEmpty() ? "Normal"
                : Character.toUpperCase(value.charAt(0))
                + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike the Back entries built inline in the two wheels, this one returns to the survival
     * wheel.
     */
    private static InteractWheelOption backOption(UUID contextPokemon) {
        return option(BACK_ICON, true, "cobblemonfieldsurvival.ui.back", ClientWheelIntegration::neutralWhite,
                () -> openSurvivalWheel(contextPokemon));
    }

    private static void executeStandaloneAction(String action, UUID contextPokemon) {
        sendServerCommand(StandaloneActionRoute.command(contextPokemon, action));
    }

    /**
     * Every action first needs a Pokémon for the context. Names are matched case-insensitively,
     * and any name not listed, such as ATTACK or IDLE, needs nothing more.
     */
    private static boolean isStandaloneActionAvailableForContext(String action, UUID contextPokemon) {
        if (!hasPokemonForContext(contextPokemon)) return false;
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "SCOUT" -> hasCapabilityForContext(contextPokemon, FieldCapability.SCOUT);
            case "LIGHT" -> hasTypeForContext(contextPokemon, "electric");
            case "FISH" -> hasCapabilityForContext(contextPokemon, FieldCapability.FISH);
            case "FILL WATER", "WATER BREATHING" -> hasTypeForContext(contextPokemon, "water");
            case "STAMINA RECOVERY" -> hasTypeForContext(contextPokemon, "fairy");
            case "TREE CHOP" -> hasWoodcuttingPokemonForContext(contextPokemon);
            case "GROW" -> hasTypeForContext(contextPokemon, "grass");
            // HARVEST and CLEANSE each accept either of two types, so a fairy Pokémon qualifies
            // for both as well as for STAMINA RECOVERY.
            case "HARVEST" -> hasTypeForContext(contextPokemon, "grass")
                    || hasTypeForContext(contextPokemon, "fairy");
            case "REPAIR" -> hasTypeForContext(contextPokemon, "steel");
            case "COOK" -> hasTypeForContext(contextPokemon, "fire");
            case "NIGHTMARE" -> hasTypeForContext(contextPokemon, "dark");
            case "SHIFT" -> hasTypeForContext(contextPokemon, "ghost");
            case "FREEZE" -> hasTypeForContext(contextPokemon, "ice");
            case "TELEPORT" -> hasTypeForContext(contextPokemon, "psychic");
            case "CLEANSE" -> hasTypeForContext(contextPokemon, "poison")
                    || hasTypeForContext(contextPokemon, "fairy");
            default -> true;
        };
    }

    /**
     * True if any grass, water or psychic member, tunnel-capable member, or farming action is
     * available; the farming check repeats the grass test through GROW and HARVEST.
     */
    private static boolean hasAnyWorkActionForContext(UUID contextPokemon) {
        return hasTypeForContext(contextPokemon, "grass")
                || hasTypeForContext(contextPokemon, "water")
                || hasTypeForContext(contextPokemon, "psychic")
                || hasTunnelPokemonForContext(contextPokemon)
                || hasAnyFarmingActionForContext(contextPokemon);
    }

    /**
     * A member only counts if it is not fainted, not exhausted, has a live entity, and that entity
     * is in the same level object the client is showing.
     */
    private static boolean hasCapabilityForContext(UUID contextPokemon,
                                                   FieldCapability capability) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null) return false;
            Object client = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) return false;
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(
                        invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                // The levels are compared by reference, so an entity left in another dimension's
                // level never counts.
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) continue;
                // Here the context is matched only against the entity UUID, not the Pokémon UUID
                // that previewPokemon also accepts.
                if (contextPokemon != null && !contextPokemon.equals(
                        invokeNoArgs(entity, "getUUID"))) continue;
                if (PokemonCapabilityResolver.has(pokemon, capability)) return true;
            }
            return false;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Field Survival] Could not inspect Field "
                        + "capability for radial availability.");
                error.printStackTrace();
            }
            return false;
        }
    }

    /**
     * TREE CHOP counts as a farming action here, so a woodcutting-capable species enables farming
     * even without grass or fairy type.
     */
    private static boolean hasAnyFarmingActionForContext(UUID contextPokemon) {
        return isStandaloneActionAvailableForContext("GROW", contextPokemon)
                || isStandaloneActionAvailableForContext("HARVEST", contextPokemon)
                || isStandaloneActionAvailableForContext("TREE CHOP", contextPokemon);
    }

    /**
     * Uses the same filters as hasCapabilityForContext, but qualifies a member by species id
     * through WoodcuttingConfig instead of by capability.
     */
    private static boolean hasWoodcuttingPokemonForContext(UUID contextPokemon) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null) return false;
            Object client = Class.forName(
                    "com.cobblemon.mod.common.client.CobblemonClient")
                    .getField("INSTANCE").get(null);
            Object partyObject = invokeNoArgs(invokeNoArgs(client, "getStorage"), "getParty");
            if (!(partyObject instanceof Iterable<?> party)) return false;
            for (Object pokemon : party) {
                if (pokemon == null || Boolean.TRUE.equals(
                        invokeNoArgs(pokemon, "isFainted"))
                        || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || invokeNoArgs(entity, "level") != minecraft.level) continue;
                if (contextPokemon != null && !contextPokemon.equals(
                        invokeNoArgs(entity, "getUUID"))) continue;
                if (WoodcuttingConfig.isCapableSpecies(
                        CobblemonFieldAccess.speciesId(pokemon))) return true;
            }
            return false;
        } catch (Throwable error) {
            if (!availabilityFailureReported) {
                availabilityFailureReported = true;
                System.err.println("[Cobblemon Field Survival] Could not inspect "
                        + "woodcutting capability for radial availability.");
                error.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Shorthand for entries that always use the neutral white colour.
     */
    private static InteractWheelOption option(ResourceLocation icon, boolean enabled,
                                              String tooltip, Runnable action) {
        return option(icon, enabled, tooltip, ClientWheelIntegration::neutralWhite, action);
    }

    /**
     * Splits whole seconds into minutes and zero-padded seconds: 125 gives "2:05" and 45 gives
     * "0:45".
     */
    private static String formatCooldown(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
