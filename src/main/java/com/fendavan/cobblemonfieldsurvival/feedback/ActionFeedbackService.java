/*
 * Routes player-facing text to chat, the action bar, command failure output or a custom stamina
 * packet. It picks each target's methods by reflection and falls back to console output when none
 * works. staminaLine builds stamina text, and parseLegacyStaminaStatus reads that same layout back
 * so legacyStaminaActionBar can turn old-style lines into the structured payload for players.
 * Non-player recipients get plain text instead.
 */
package com.fendavan.cobblemonfieldsurvival.feedback;

import com.fendavan.cobblemonfieldsurvival.action.ActionReflection;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Centralises user-facing messages so transport differences do not leak into gameplay services. */
public final class ActionFeedbackService {
    /**
     * Matches the staminaLine layout, e.g. "Eevee • Resting [███░] 75% (7.5/10)". Group 1 is the
     * heading before the bracketed bar, and groups 2 and 3 are current and maximum. The percent
     * must be a whole number, and negative values do not match.
     */
    private static final Pattern LEGACY_STAMINA_LINE =
            Pattern.compile("^(.*?)\\s+\\[[^]]*]\\s+\\d+%\\s+\\(([0-9.]+)/([0-9.]+)\\)$");

    private ActionFeedbackService() {
    }

    public static void message(Object recipient, String text) {
        message(recipient, Component.literal(text));
    }

    public static void message(Object recipient, Component component) {
        if (recipient == null) {
            return;
        }

        try {
            // Any failure to find or invoke the chat method, including a recipient without one,
            // drops to standard output instead of propagating.
            ActionReflection.compatibleOneArgMethod(recipient.getClass(), "sendSystemMessage", component)
                    .invoke(recipient, component);
        } catch (Throwable ignored) {
            System.out.println("[Cobblemon Field Survival] " + component.getString());
        }
    }

    /** Uses a compatible action-bar overload when present, otherwise falls back to ordinary chat. */
    public static void actionBar(Object recipient, String text) {
        if (recipient == null) {
            return;
        }
        try {
            Component component = Component.literal(text);
            // The first public two-parameter displayClientMessage found is called with true as its
            // flag. If none exists or the call throws, the text goes to chat via message.
            for (Method method : recipient.getClass().getMethods()) {
                if (method.getName().equals("displayClientMessage") && method.getParameterCount() == 2) {
                    method.invoke(recipient, component, true);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Older/custom recipients may expose only chat; this still makes status visible.
        }
        message(recipient, text);
    }

    /**
     * Sends a parsable legacy one-line stamina display to players as a structured status.
     * Other messages keep their existing content and go to the action bar.
     */
    public static void legacyStaminaActionBar(Object recipient, String text, int durationTicks) {
        // durationTicks is used only for the packet; the text path ignores it.
        Optional<LegacyStaminaStatus> parsed = parseLegacyStaminaStatus(text);
        if (recipient instanceof ServerPlayer player && parsed.isPresent()) {
            LegacyStaminaStatus status = parsed.get();
            PacketDistributor.sendToPlayer(player, new StaminaStatusPayload(
                    status.pokemonName(), status.state(), status.current(), status.maximum(), durationTicks));
        } else {
            actionBar(recipient, text);
        }
    }

    /** Reconstructs a minimal status from the historical single-line representation. */
    public static Optional<LegacyStaminaStatus> parseLegacyStaminaStatus(String text) {
        if (text == null) {
            return Optional.empty();
        }
        Matcher status = LEGACY_STAMINA_LINE.matcher(text);
        if (!status.matches()) {
            return Optional.empty();
        }
        try {
            // Splits the heading once on a bullet or an alternate separator sequence. With no
            // separator, the whole heading is the name and the state defaults to Working.
            String[] heading = status.group(1).trim().split("\\s+(?:\\u2022|\\u00e2\\u20ac\\u00a2)\\s+", 2);
            return Optional.of(new LegacyStaminaStatus(
                    heading[0],
                    heading.length > 1 ? heading[1] : "Working",
                    Double.parseDouble(status.group(2)),
                    Double.parseDouble(status.group(3))));
        } catch (RuntimeException ignored) {
            // A failed number parse, such as "1.2.3", which the character class admits, yields
            // empty instead of throwing.
            return Optional.empty();
        }
    }

    public static void failure(Object commandSource, String text) {
        try {
            Component component = Component.literal(text);
            // A null source fails inside the try at getClass, so it too ends on standard error.
            ActionReflection.compatibleOneArgMethod(commandSource.getClass(), "sendFailure", component)
                    .invoke(commandSource, component);
        } catch (Throwable ignored) {
            System.err.println("[Cobblemon Field Survival] " + text);
        }
    }

    /**
     * Sends a structured stamina update. Non-player recipients cannot consume the custom packet, so
     * they retain the historical action-bar representation.
     */
    public static void staminaStatus(Object recipient, String pokemonName, String state, double current,
                                     double maximum, int durationTicks) {
        if (recipient instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new StaminaStatusPayload(
                    pokemonName, state, current, maximum, durationTicks));
        } else {
            // Fallback text uses one decimal, e.g. current 7.5 and maximum 10 give "Stamina
            // 7.5/10.0".
            actionBar(recipient, pokemonName + " \u2022 " + state + " \u2022 Stamina "
                    + decimal(current) + "/" + decimal(maximum));
        }
    }

    public static String staminaLine(String pokemonName, String state, double current,
                                     double maximum, int segments) {
        // A non-positive maximum counts as full; otherwise 7.5 of 10 gives 75, clamped to 0–100.
        int percent = maximum <= 0 ? 100 : (int) Math.round(100.0 * current / maximum);
        percent = Math.max(0, Math.min(100, percent));

        // Uses at least one segment; a ratio of 0.75 over 4 segments fills round(3.0) = 3, giving
        // [███░].
        int count = Math.max(1, segments);
        double ratio = maximum <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, current / maximum));
        int filled = (int) Math.round(ratio * count);
        String bar = "[" + "\u2588".repeat(filled) + "\u2591".repeat(count - filled) + "]";

        return pokemonName + " \u2022 " + state + " " + bar + " " + percent
                + "% (" + compact(current) + "/" + compact(maximum) + ")";
    }

    public static String cooldown(String action, long remainingSeconds) {
        long seconds = Math.max(0L, remainingSeconds);
        // Negative input shows as 0, and only exactly 1 takes the singular, e.g. "1 second."
        // versus "0 seconds.".
        return action + " is ready again in " + seconds + " second" + (seconds == 1L ? "." : "s.");
    }

    private static String compact(double value) {
        // Whole values within 0.00001 print without decimals (10.0 as "10") and others with one
        // decimal, which fits the parser's digits-and-dot group.
        return Math.abs(value - Math.rint(value)) < 0.00001
                ? Long.toString(Math.round(value))
                : decimal(value);
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Parsed form of the retained one-line stamina message. */
    public record LegacyStaminaStatus(String pokemonName, String state, double current, double maximum) {
    }
}
