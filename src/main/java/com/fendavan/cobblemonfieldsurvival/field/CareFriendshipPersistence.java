/*
 * Keeps friendship bookkeeping in each Pokemon's persistent CompoundTag and changes friendship
 * through reflective getFriendship and setFriendship calls, clamped to 0–255. Rest gains are
 * limited by a cooldown stored as the last award time. Hunger time accumulates up to three days,
 * with one-time losses at one and three days that reset once the Pokemon is no longer hungry.
 * Failures in these reflective or data accesses leave values unchanged.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;

/** Stores cooldowns/progress in Cobblemon persistent data and applies supported friendship API. */
public final class CareFriendshipPersistence {
    private static final String LAST_REST_GAIN = "cobblemonfieldsurvival_last_rest_friendship";
    private static final String HUNGRY_TICKS = "cobblemonfieldsurvival_hungry_party_ticks";
    private static final String HUNGRY_DAY_APPLIED = "cobblemonfieldsurvival_hungry_day_applied";
    private static final String HUNGRY_THREE_DAYS_APPLIED = "cobblemonfieldsurvival_hungry_three_days_applied";
    /**
     * 24,000 ticks is one Minecraft day.
     */
    private static final long ONE_DAY = 24_000L;
    private static final long THREE_DAYS = 72_000L;

    private CareFriendshipPersistence() {
    }

    public static void awardRest(Object pokemon, long gameTime) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        int amount = config.friendshipGainRest;
        if (pokemon == null || amount <= 0) {
            return;
        }
        try {
            CompoundTag tag = persistentTag(pokemon);
            long previous = tag.getLong(LAST_REST_GAIN);
            long cooldown = Math.max(0L, config.friendshipRestGainCooldownTicks);
            // A missing key reads 0 and means never awarded, and a stored time after gameTime also
            // ignores the cooldown. With cooldown 6000 and previous 1000, time 5000 is skipped and
            // 7000 awards.
            if (previous > 0L && previous <= gameTime && gameTime - previous < cooldown) {
                return;
            }
            // The time is stored only after change returns, and change swallows its own failures.
            change(pokemon, amount);
            tag.putLong(LAST_REST_GAIN, gameTime);
        } catch (Throwable ignored) {
            // Missing persistent data simply skips the reward.
        }
    }

    /** @return the friendship loss requested for reaching zero stamina. */
    public static int applyZeroStaminaLoss(Object pokemon, boolean actionCaused) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        // Returns the computed loss even when the friendship change does nothing, e.g. for a null
        // Pokemon.
        int loss = StaminaTransitionRules.friendshipLoss(
                true, actionCaused, config.friendshipLossZeroStamina,
                config.friendshipLossActionExhaustion);
        change(pokemon, -loss);
        return loss;
    }

    public static void updateHunger(Object pokemon, long elapsedTicks) {
        if (pokemon == null) {
            return;
        }
        try {
            FieldProgressionConfig config = FieldProgressionConfig.get();
            CompoundTag tag = persistentTag(pokemon);
            // When not hungry, the counter and both flags reset, so a later hungry spell can
            // trigger both losses again.
            if (!FieldHungerRules.isHungry(FieldHungerAccess.current(pokemon), config.hungryThreshold)) {
                putLong(tag, HUNGRY_TICKS, 0L);
                putBoolean(tag, HUNGRY_DAY_APPLIED, false);
                putBoolean(tag, HUNGRY_THREE_DAYS_APPLIED, false);
                return;
            }

            long elapsed = Math.max(0L, elapsedTicks);
            long stored = Math.max(0L, getLong(tag, HUNGRY_TICKS));
            // Summed time is capped at three days, and an overflowing sum goes straight to the
            // cap. Stored 23,000 plus 2,000 gives 25,000, which applies the one-day loss once.
            long ticks = Math.min(THREE_DAYS, stored > Long.MAX_VALUE - elapsed
                    ? THREE_DAYS : stored + elapsed);
            putLong(tag, HUNGRY_TICKS, ticks);
            if (ticks >= ONE_DAY && !getBoolean(tag, HUNGRY_DAY_APPLIED)) {
                change(pokemon, -config.friendshipLossHungryOneDay);
                putBoolean(tag, HUNGRY_DAY_APPLIED, true);
            }
            if (ticks >= THREE_DAYS && !getBoolean(tag, HUNGRY_THREE_DAYS_APPLIED)) {
                change(pokemon, -config.friendshipLossHungryThreeDays);
                putBoolean(tag, HUNGRY_THREE_DAYS_APPLIED, true);
            }
        } catch (Throwable ignored) {
            // Hunger/friendship APIs are optional at runtime.
        }
    }

    public static void change(Object pokemon, int delta) {
        if (pokemon == null || delta == 0) {
            return;
        }
        try {
            int current = ((Number) pokemon.getClass().getMethod("getFriendship")
                    .invoke(pokemon)).intValue();
            // E.g. 250 + 10 becomes 255 and 3 - 5 becomes 0.
            int next = Math.max(0, Math.min(255, current + delta));
            // Uses the first setFriendship overload getMethods returns with one or two parameters,
            // passing false as the second argument; other arities are skipped.
            for (Method method : pokemon.getClass().getMethods()) {
                if (!method.getName().equals("setFriendship")) {
                    continue;
                }
                if (method.getParameterCount() == 2) {
                    method.invoke(pokemon, next, false);
                    return;
                }
                if (method.getParameterCount() == 1) {
                    method.invoke(pokemon, next);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Objects without friendship accessors are left unchanged.
        }
    }

    private static CompoundTag persistentTag(Object pokemon) throws Exception {
        Object tag = CobblemonFieldAccess.persistentData(pokemon);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        // Callers catch this, so a non-CompoundTag data object skips the update.
        throw new IllegalStateException("Unexpected Pokemon persistent-data type");
    }

    private static long getLong(CompoundTag tag, String key) {
        return tag.getLong(key);
    }

    private static boolean getBoolean(CompoundTag tag, String key) {
        return tag.getBoolean(key);
    }

    private static void putLong(CompoundTag tag, String key, long value) {
        tag.putLong(key, value);
    }

    private static void putBoolean(CompoundTag tag, String key, boolean value) {
        tag.putBoolean(key, value);
    }
}
