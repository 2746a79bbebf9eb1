/*
 * Maps a Pokemon's types to mining and excavation multipliers, with the type check supplied as a
 * predicate.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.function.Predicate;

/** Type rules for mining actions. */
public final class MiningTypeRules {

    private MiningTypeRules() {
    }

    public static double miningEffectiveness(Predicate<String> hasType) {
        // Rock is tested before Ground, so a Rock/Ground Pokemon gets 1.0 while a Ground Pokemon
        // without Rock gets 0.75.
        if (hasType.test("rock")) {
            return 1.0;
        }
        if (hasType.test("ground")) {
            return 0.75;
        }
        return 1.0;
    }

    public static double excavationEffectiveness(Predicate<String> hasType) {
        if (hasType.test("ground")) {
            return 1.0;
        }
        return 1.0;
    }

}
