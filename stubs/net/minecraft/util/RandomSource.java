// Stand-in for Minecraft: a seeded random source.
package net.minecraft.util;

import java.util.Random;

/**
 * Offers four draws over java.util.Random; Minecraft's interface also has nextBoolean,
 * nextGaussian, fork and more.
 */
public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) { this.random = random; }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
