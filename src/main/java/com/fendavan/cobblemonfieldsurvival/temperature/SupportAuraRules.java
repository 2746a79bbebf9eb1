/*
 * Factory methods that build ParticleSpec records, each naming a particle type, count, height
 * placement, per-axis spread and speed, for warming, drying and shade visuals on a Pokémon or a
 * player. Warming specs use the given spread and count as they are, while drying and shade specs
 * first raise spread to a floor and then rescale spread or count.
 */
package com.fendavan.cobblemonfieldsurvival.temperature;

/** Particle choices for manual temperature-help visuals. */
public final class SupportAuraRules {
    private SupportAuraRules() {}

    public record ParticleSpec(String particle, int count, double heightFactor,
                               double heightOffset, double spreadX, double spreadY,
                               double spreadZ, double speed) {}

    public static ParticleSpec warmPokemon(double spread, int count) {
        return new ParticleSpec("FLAME", count, 0.55, 0.0, spread, spread, spread, 0.012);
    }

    public static ParticleSpec warmPlayer(double spread, int count) {
        return new ParticleSpec("SMALL_FLAME", count, 0.55, 0.0,
                spread * 0.85, spread, spread * 0.85, 0.005);
    }

    /**
     * Spread is floored at 0.15 then shrunk by 0.70, and the count is halved by integer division
     * but kept at least 1; e.g. spread 0.1 and count 3 give spread 0.105 and count 1.
     */
    public static ParticleSpec dryPokemon(double configuredSpread, int configuredCount) {
        double spread = Math.max(0.15, configuredSpread) * 0.70;
        return new ParticleSpec("SMALL_FLAME", Math.max(1, configuredCount / 2), 0.55, 0.0,
                spread, spread, spread, 0.008);
    }

    /**
     * The count doubles with a floor of 2, so a count of 0 still yields 2 particles, and vertical
     * spread is 1.2 times the floored spread.
     */
    public static ParticleSpec dryPlayer(double configuredSpread, int configuredCount) {
        double spread = Math.max(0.15, configuredSpread);
        return new ParticleSpec("POOF", Math.max(2, configuredCount * 2), 0.60, 0.0,
                spread, spread * 1.20, spread, 0.015);
    }

    /**
     * Both shade specs floor spread at 0.25 and use fixed counts of 5 and 2, taking no count
     * argument; the accent differs by a 0.25 height offset and a flatter vertical spread.
     */
    public static ParticleSpec shadePrimary(double configuredSpread) {
        double spread = Math.max(0.25, configuredSpread);
        return new ParticleSpec("COMPOSTER", 5, 0.75, 0.0,
                spread * 1.40, spread * 0.90, spread * 1.40, 0.015);
    }

    public static ParticleSpec shadeAccent(double configuredSpread) {
        double spread = Math.max(0.25, configuredSpread);
        return new ParticleSpec("HAPPY_VILLAGER", 2, 0.75, 0.25,
                spread, spread * 0.50, spread, 0.005);
    }
}
