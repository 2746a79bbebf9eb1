/*
 * Distributes a healing budget over body parts in list order and turns enum-style part names into
 * display text; the part type is generic, so no game classes are involved.
 */
package com.fendavan.cobblemonfieldsurvival.healing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Platform-independent healing distribution rules. */
public final class HealingPlanRules {
    /**
     * Amounts at or below this count as nothing, both for leftover capacity and for a single
     * part's heal.
     */
    private static final double MINIMUM_HEAL = 0.01;

    private HealingPlanRules() {
    }

    public record Candidate<T>(T part, double missingHealth, String displayName) {
    }

    public record Target<T>(T part, float amount, String displayName) {
    }

    /**
     * Greedy fill: capacity 5 over parts missing 3, 0.005 and 4 gives 3, skips the second, then
     * gives 2 and stops; list order sets priority, negative missing health counts as zero, and the
     * result is unmodifiable.
     */
    public static <T> List<Target<T>> allocate(List<Candidate<T>> candidates,
            double capacity) {
        if (candidates == null || candidates.isEmpty()
                || capacity <= MINIMUM_HEAL) {
            return List.of();
        }
        List<Target<T>> result = new ArrayList<>();
        double remaining = capacity;
        for (Candidate<T> candidate : candidates) {
            if (remaining <= MINIMUM_HEAL) {
                break;
            }
            double amount = Math.min(Math.max(0.0, candidate.missingHealth()), remaining);
            if (amount <= MINIMUM_HEAL) {
                continue;
            }
            result.add(new Target<>(candidate.part(), (float) amount, candidate.displayName()));
            remaining -= amount;
        }
        return List.copyOf(result);
    }

    /**
     * "LEFT_ARM" becomes "Left Arm"; empty pieces from doubled underscores are skipped, and
     * Locale.ROOT keeps lowercasing independent of the default locale.
     */
    public static String friendlyPartName(String enumName) {
        String[] words = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
