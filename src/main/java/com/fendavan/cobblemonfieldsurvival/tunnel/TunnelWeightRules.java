/*
 * Maps a Pokémon's weight in kilograms to tunnel capability: blocks broken per cycle, ore access
 * width, ore impact radius, and which tunnel sizes it may dig.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

/** Pure weight-based tunnel scaling rules. */
public final class TunnelWeightRules {
    private TunnelWeightRules() { }

    /**
     * The bounds are not symmetric: 150 gives 1, 150.1 gives 2, 250 gives 3, 350 gives 3, and
     * 350.1 gives 4.
     */
    public static int blocksPerCycle(double kilograms) {
        if (kilograms <= 150.0) return 1;
        if (kilograms < 250.0) return 2;
        if (kilograms <= 350.0) return 3;
        return 4;
    }

    public static int oreAccessWidth(double kilograms, String species) {
        // These two species always get the widest access, whatever their weight, and the name
        // check ignores case.
        if ("steelix".equalsIgnoreCase(species) || "onix".equalsIgnoreCase(species)) return 6;
        if (kilograms > 350.0) return 6;
        if (kilograms > 150.0) return 4;
        return 2;
    }

    public static int oreImpactRadius(double kilograms) {
        return kilograms >= 150.0 ? 1 : 0;
    }

    public static boolean supports(double kilograms, int width, int height) {
        // Height-4 tunnels up to width 3 are decided here, before the preset check: widths up to 2
        // are allowed at any weight, and width 3 needs more than 150 kg.
        if (height == 4 && width <= 3) return width <= 2 || kilograms > 150.0;
        if (!isPreset(width, height)) return false;
        // Weight tiers: 250 kg or more allows every preset, 200 kg up to 5 by 5, 150 kg or less
        // only 1 by 2 and 2 by 2, and anything between up to 4 by 4. For example, 180 kg allows 3
        // by 3 but not 5 by 5.
        if (kilograms >= 250.0) return true;
        if (kilograms >= 200.0) return width <= 5 && height <= 5;
        if (kilograms <= 150.0) return (width == 1 && height == 2) || (width == 2 && height == 2);
        return width <= 4 && height <= 4;
    }

    /**
     * Weight is ignored, so staircases are allowed for every Pokémon.
     */
    public static boolean supportsStaircase(double kilograms) { return true; }

    public static boolean isPreset(int width, int height) {
        return (width == 1 && height == 2) || (width == 2 && height == 2)
                || (width == 3 && height == 2) || (width == 3 && height == 3)
                || (width == 4 && height == 4) || (width == 5 && height == 5)
                || (width == 6 && height == 6) || (width == 1 && height == 4)
                || (width == 2 && height == 4) || (width == 3 && height == 4);
    }
}
