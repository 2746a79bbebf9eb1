/*
 * Computes the largest rectangle with the source's aspect ratio that fits inside a box and centres
 * it there, rejecting non-positive sizes.
 */
package com.fendavan.cobblemonfieldsurvival.client;

/**
 * Deterministic aspect-fit placement, centred in the box and rounded to
 * integer GUI coordinates.
 */
public final class PokemonSpriteFit {
    private PokemonSpriteFit() {
    }

    public record Rect(int x, int y, int width, int height) {
    }

    public static Rect fit(int sourceWidth, int sourceHeight, int boxX, int boxY,
            int boxWidth, int boxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("source dimensions must be positive");
        }
        if (boxWidth <= 0 || boxHeight <= 0) {
            throw new IllegalArgumentException("box dimensions must be positive");
        }

        // The tighter axis sets the scale: 64×32 into 40×40 gives min(0.625, 1.25) = 0.625, so
        // 40×20, placed 10 pixels down.
        double scale = Math.min((double) boxWidth / sourceWidth,
                (double) boxHeight / sourceHeight);
        // Clamping to 1..box keeps rounding from passing the box edge and keeps very thin sources
        // from shrinking to zero.
        int width = Math.max(1, Math.min(boxWidth, (int) Math.round(sourceWidth * scale)));
        int height = Math.max(1, Math.min(boxHeight, (int) Math.round(sourceHeight * scale)));
        int x = boxX + (boxWidth - width) / 2;
        int y = boxY + (boxHeight - height) / 2;
        return new Rect(x, y, width, height);
    }
}
