/*
 * Pure static rules for eating food. `classify` turns an item id plus its reported food values
 * into a `Profile` that holds edibility, a tier, the nutrition actually used and a readable name.
 * The other methods then derive fullness gain, healing, cold-storage acceptance and favourite-food
 * bonuses from a profile or from plain numbers. Nothing is stored between calls.
 */
package com.fendavan.cobblemonfieldsurvival.food;

import java.util.Locale;

public final class FoodConsumptionRules {
    private FoodConsumptionRules() {}

    /**
     * @param tier 0 snack, 1 normal meal, 2 full-heal meal.
     */
    public record Profile(boolean edible, int tier, int nutrition, float saturation, String displayName) {}
    public record MealBenefits(double fullnessPercent, int friendshipGain) {}

    /**
     * A null id is handled as an empty string, and ids are matched in lower case. Tier 2 is
     * checked before tier 1, so any id matching both gets tier 2; anything matching neither is a
     * tier 0 snack.
     */
    public static Profile classify(String id, boolean minecraftFood, int nutrition, float saturation) {
        String source = id == null ? "" : id.toLowerCase(Locale.ROOT);
        boolean gimmighoulFood = source.startsWith("cobblemon:") && (source.contains("berry")
                || source.contains("malasada") || source.contains("candy") || source.contains("sweet")
                || source.contains("casteliacone") || source.contains("candied") || source.contains("apple")
                || source.contains("cookie") || source.contains("juice") || source.contains("mochi")
                || source.contains("puff") || source.contains("muffin") || source.contains("galette")
                || source.contains("sable") || source.contains("crunchies") || source.contains("gateau")
                || source.contains("ponigiri") || source.contains("milk") || source.contains("tea")
                || source.contains("sandwich") || source.contains("stew") || source.contains("dip")
                || source.contains("tail") || source.contains("leek"));
        int tier = source.equals("minecraft:golden_apple") || source.equals("minecraft:enchanted_golden_apple")
                || source.contains("rare_candy") || source.contains("exp_candy_xl") ? 2
                : nutrition >= 6 || source.startsWith("minecraft:cooked_") || source.equals("minecraft:bread")
                || source.equals("minecraft:pumpkin_pie") || source.endsWith("_stew")
                || source.equals("minecraft:golden_carrot") || source.contains("malasada")
                || source.contains("casteliacone") || source.contains("aprijuice")
                || source.contains("exp_candy_l") || source.contains("exp_candy_m")
                || source.contains("mochi") || source.contains("puff") ? 1 : 0;
        // Substitute nutrition applies only when the reported nutrition is zero or negative and
        // the id is a matching cobblemon food. For example, `cobblemon:rare_candy` reported at 0
        // becomes tier 2 and gets 8.
        int effectiveNutrition = nutrition <= 0 && gimmighoulFood ? (tier == 2 ? 8 : tier == 1 ? 5 : 2) : nutrition;
        int separator = source.indexOf(':');
        // The namespace is dropped and underscores become spaces, so `minecraft:cooked_beef` gives
        // "cooked beef". With no colon, indexOf returns -1 and substring(0) keeps the whole id.
        String name = source.isBlank() ? "food" : source.substring(separator + 1).replace('_', ' ');
        return new Profile(minecraftFood || gimmighoulFood, tier, effectiveNutrition, saturation, name);
    }

    /**
     * The percent is added as rounded points, not scaled by the maximum. Negative inputs count as
     * 0 and the cap is at least 1. For example, max 100, current 90 and percent 12.6 give 90 + 13,
     * clamped to 100.
     */
    public static int fullnessAfter(int maxFullness, int currentFullness, double fullnessPercent) {
        int maximum = Math.max(1, maxFullness);
        int increase = (int) Math.round(Math.max(0, fullnessPercent));
        return Math.min(maximum, Math.max(0, currentFullness) + increase);
    }

    /**
     * Tier 2 heals the full (non-negative) max health. Other tiers heal nutrition × 0.8 +
     * saturation, with a floor of 1, and tier 1 multiplies that by 1.35. For example, nutrition 6
     * and saturation 7.2 give 12, or 16.2 at tier 1.
     */
    public static float healingAmount(Profile profile, float maxHealth) {
        if (profile == null) {
            return 0.0F;
        }
        if (profile.tier() == 2) {
            return Math.max(0.0F, maxHealth);
        }
        float percentHealing = Math.max(1.0F, profile.nutrition() * 0.8F + profile.saturation());
        return profile.tier() == 1 ? percentHealing * 1.35F : percentHealing;
    }

    /**
     * All three conditions must hold, and the state name must be exactly FROZEN or THAWING.
     */
    public static boolean coldPreservedFallback(boolean iceMiasmaAccessory, boolean spoilableFood,
                                                String foodSpoilState) {
        return iceMiasmaAccessory && spoilableFood
                && ("FROZEN".equals(foodSpoilState) || "THAWING".equals(foodSpoilState));
    }

    /**
     * Only favourite food is multiplied and grants friendship, with negative configured friendship
     * clamped to 0. For example, base 20 with multiplier 1.5 gives 30.0; a non-favourite gives
     * 20.0 and 0 friendship.
     */
    public static MealBenefits mealBenefits(int baseFullness, int configuredFriendship,
                                            boolean favoriteFood,
                                            double favoriteFullnessMultiplier) {
        return new MealBenefits(
                baseFullness * (favoriteFood ? favoriteFullnessMultiplier : 1.0d),
                favoriteFood ? Math.max(0, configuredFriendship) : 0);
    }
}
