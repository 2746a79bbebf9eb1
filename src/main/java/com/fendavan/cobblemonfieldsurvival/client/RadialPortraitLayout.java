package com.fendavan.cobblemonfieldsurvival.client;

/**
 * Converts Cobblemon's scaled wheel icon space into a square portrait placement
 * centred on the icon.
 */
public final class RadialPortraitLayout {
    /** Scale applied to the wheel's icon space. */
    static final float COBBLEMON_ICON_SCALE = 0.5F;
    /** Icon size before scaling. */
    static final int COBBLEMON_ICON_SIZE = 32;
    /** Logical FielDex portrait size for party slots. */
    public static final int PARTY_PORTRAIT_SIZE = 36;

    private RadialPortraitLayout() {
    }

    /**
     * The result is a square of portraitSize, which is at least 1, centred on the scaled icon. For
     * example, icon space (40,20) with size 36 gives centre (28,18) and rect (10,0,36,36).
     */
    public static PokemonSpriteFit.Rect fitAtCobblemonIconAnchor(float iconSpaceX, float iconSpaceY,
            int portraitSize) {
        int safeSize = Math.max(1, portraitSize);
        float iconX = iconSpaceX * COBBLEMON_ICON_SCALE;
        float iconY = iconSpaceY * COBBLEMON_ICON_SCALE;
        float iconSize = COBBLEMON_ICON_SIZE * COBBLEMON_ICON_SCALE;
        float centreX = iconX + iconSize / 2.0F;
        float centreY = iconY + iconSize / 2.0F;
        return new PokemonSpriteFit.Rect(
                Math.round(centreX - safeSize / 2.0F),
                Math.round(centreY - safeSize / 2.0F),
                safeSize,
                safeSize);
    }
}
