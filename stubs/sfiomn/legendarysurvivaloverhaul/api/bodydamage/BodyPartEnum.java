// Stand-in for Legendary Survival Overhaul: the body parts that take damage separately.
package sfiomn.legendarysurvivaloverhaul.api.bodydamage;

public enum BodyPartEnum {
    HEAD(4F), RIGHT_ARM(4F), LEFT_ARM(4F), CHEST(6F), RIGHT_LEG(4F), RIGHT_FOOT(2F), LEFT_LEG(4F), LEFT_FOOT(2F);

    private final float maxHealth;

    BodyPartEnum(float maxHealth) {
        this.maxHealth = maxHealth;
    }

    public float getBaseMaxHealth() { return maxHealth; }
}
