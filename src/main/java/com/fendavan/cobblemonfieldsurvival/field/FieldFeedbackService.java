/*
 * Shows a Pokémon's field bonus to a player as an action-bar line, throttled per player so the
 * line is not repeated every call. maybeShow works only on the server side and only while feedback
 * is enabled in the config. It compares each result with the role, bonus and game time last shown
 * to that player, kept in a static map. It then builds the text through format, which uses the
 * helpers below for role names, species names and percentages.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class FieldFeedbackService {
    /**
     * Holds the last shown role, bonus and game time per player UUID. It is emptied only by
     * clear() or by a zero bonus for that player.
     */
    private static final Map<UUID, FeedbackState> LAST = new HashMap<>();

    private FieldFeedbackService() {}

    public static void maybeShow(Player player, FieldTeamResult result) {
        if (player == null || result == null || player.level().isClientSide) return;
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        if (!cfg.efficiencyFeedbackEnabled) return;
        // A bonus at or near zero shows nothing and forgets the player's state, so the next
        // nonzero bonus counts as new and is shown at once.
        if (result.pokemonBonus() <= 0.000001) {
            LAST.remove(player.getUUID());
            return;
        }
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        FeedbackState previous = LAST.get(uuid);
        boolean roleChanged = previous == null || previous.role != result.role();
        boolean efficiencyChanged = previous == null || Math.abs(previous.efficiency - result.pokemonBonus()) >= cfg.efficiencyFeedbackChangeThreshold;
        // Math.max(1, ...) makes a zero or negative cooldown mean one tick.
        boolean intervalElapsed = previous == null || now - previous.gameTime >= Math.max(1, cfg.efficiencyFeedbackCooldownTicks);
        // A role change always shows. Otherwise both the cooldown and a large enough bonus change
        // are needed. Example: with a cooldown of 100 ticks and a threshold of 0.05, a bonus of
        // 0.20 shown at tick 1000 becomes 0.30 at tick 1050; nothing shows until tick 1100.
        if (!roleChanged && !(intervalElapsed && efficiencyChanged)) return;
        player.displayClientMessage(Component.literal(format(result, cfg.efficiencyFeedbackContributors)), true);
        LAST.put(uuid, new FeedbackState(result.role(), result.pokemonBonus(), now));
    }

    public static void clear() { LAST.clear(); }

    /**
     * Builds text such as "Mining Bonus: +25% | Geodude +15% | Dragon x1.20". Contributors are
     * listed highest finalBonus first, and a negative limit lists none.
     */
    private static String format(FieldTeamResult result, int contributorLimit) {
        StringBuilder text = new StringBuilder();
        text.append(roleLabel(result.role())).append(" Bonus: +").append(percent(result.pokemonBonus()));
        result.contributions().stream()
                .sorted(Comparator.comparingDouble(FieldContribution::finalBonus).reversed())
                .limit(Math.max(0, contributorLimit))
                .forEach(contribution -> text.append(" | ").append(prettySpecies(contribution.species())).append(" +").append(percent(contribution.finalBonus())));
        // The small margin over 1 hides a multiplier that is 1 apart from rounding error.
        if (result.dragonSupportMultiplier() > 1.000001) {
            text.append(" | Dragon x").append(String.format(Locale.ROOT, "%.2f", result.dragonSupportMultiplier()));
        }
        return text.toString();
    }

    private static String roleLabel(FieldRole role) {
        return switch (role) {
            case MINING -> "Mining";
            case LOGGING -> "Logging";
            case EXCAVATION -> "Excavation";
            default -> title(role.name());
        };
    }

    /**
     * Drops everything up to the first colon and turns underscores into spaces, so
     * "cobblemon:mr_mime" becomes "Mr Mime". A null or blank species shows as "Pokémon".
     */
    private static String prettySpecies(String species) {
        if (species == null || species.isBlank()) return "Pokémon";
        int colon = species.indexOf(':');
        String raw = colon >= 0 ? species.substring(colon + 1) : species;
        raw = raw.replace('_', ' ');
        return title(raw);
    }

    /**
     * Lowercases the text, then capitalises the first letter of each space-separated word. A
     * leading non-letter leaves the capital pending until the next letter.
     */
    private static String title(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder(lower.length());
        boolean upper = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (upper && Character.isLetter(c)) {
                out.append(Character.toUpperCase(c));
                upper = false;
            } else out.append(c);
            if (c == ' ') upper = true;
        }
        return out.toString();
    }

    /**
     * Turns a fraction into a whole percent, so 0.25 becomes "25%".
     */
    private static String percent(double value) {
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0);
    }

    private record FeedbackState(FieldRole role, double efficiency, long gameTime) {}
}
