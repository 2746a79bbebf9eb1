// Stand-in for Legendary Survival Overhaul: kinds of water and what drinking them gives.
package sfiomn.legendarysurvivaloverhaul.api.thirst;

public enum HydrationEnum {
    NORMAL(3, 0.5F, 0.3F), RAIN(2, 0.5F, 0.0F), POTION(3, 0.5F, 0.2F), PURIFIED(6, 1.5F, 0.0F);

    private final int hydration;
    private final float saturation;
    private final float dirtiness;

    HydrationEnum(int hydration, float saturation, float dirtiness) {
        this.hydration = hydration;
        this.saturation = saturation;
        this.dirtiness = dirtiness;
    }

    public float getSaturation() { return saturation; }
}
