/*
 * Pure probability helpers for rare loot rolls, where every input chance passes through clamp so
 * NaN, infinities and out-of-range values never reach the arithmetic. anyIndependent and
 * orderedEffective compute closed-form chances, scaled applies a multiplier, and
 * simulateIndependent counts successes with a caller-supplied generator.
 */
package com.fendavan.cobblemonfieldsurvival.loot;

import java.util.random.RandomGenerator;

/**
 * レアドロップ抽選の確率計算を副作用やゲーム型から分離する。
 *
 * <p>独立したロールの全体確率は独立事象の補集合で求める。
 * ロール順付きの有効確率も別途計算できる。
 */
public final class RareLootProbability {
    private RareLootProbability() {
    }

    /** 不正な入力を{@code 0.0〜1.0}へ正規化する。 */
    public static double clamp(double chance) {
        // NaN would slip through Math.max and Math.min, so non-finite input, positive infinity
        // included, becomes 0.0 rather than 1.0.
        if (!Double.isFinite(chance)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, chance));
    }

    /**
     * 互いに独立な事象がどれか一つでも起こる確率を返す。
     *
     * <p>{@code 0.9} と {@code 0.8} なら {@code 1-0.1*0.2=0.98}。単純な加算では
     * 合計が1を超える。
     */
    public static double anyIndependent(double... chances) {
        double none = 1.0;
        for (double chance : chances) {
            none *= 1.0 - clamp(chance);
        }
        return clamp(1.0 - none);
    }

    /**
     * 先行ロールが未取得だった条件下での特定ロールの有効確率を返す。
     *
     * <p>{@code 0.5,0.5} の2ロールを例にすると、2件目の有効確率は
     * {@code 0.5*(1-0.5)=0.25}。独立確率に戻した時と同じ50%にはならない。
     */
    public static double orderedEffective(int index, double... chances) {
        // An out-of-range index names no roll, so its chance is 0.0.
        if (index < 0 || index >= chances.length) {
            return 0.0;
        }
        double effective = clamp(chances[index]);
        for (int earlier = 0; earlier < index; earlier++) {
            effective *= 1.0 - clamp(chances[earlier]);
        }
        return clamp(effective);
    }

    /** 注入されたPRNGで独立ロールを所定回数だけ試行し、成功数を返す。 */
    public static long simulateIndependent(RandomGenerator random,
                                           int trials,
                                           double chance) {
        if (random == null || trials <= 0) {
            return 0L;
        }
        double bounded = clamp(chance);
        long successes = 0L;
        for (int trial = 0; trial < trials; trial++) {
            // nextDouble lies in [0, 1), so a chance of 0.0 never succeeds and 1.0 always does.
            if (random.nextDouble() < bounded) {
                successes++;
            }
        }
        return successes;
    }

    /** 倍率を掛けた確率も上限内に収める。無効な倍率は獲得を止める。 */
    public static double scaled(double baseChance, double multiplier) {
        // Example: 0.3 times 4 gives 1.2, clamped to 1.0; a multiplier of 0, a negative one or NaN
        // gives 0.0.
        if (!Double.isFinite(multiplier) || multiplier <= 0.0) {
            return 0.0;
        }
        return clamp(clamp(baseChance) * multiplier);
    }
}
