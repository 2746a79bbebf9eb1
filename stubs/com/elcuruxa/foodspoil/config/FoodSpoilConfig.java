// Stand-in for FoodSpoil: its settings (freshness lost per tick).
package com.elcuruxa.foodspoil.config;

public final class FoodSpoilConfig {
    public static final DoubleValue BASE_DECAY_RATE = new DoubleValue(0.0005);

    private FoodSpoilConfig() {}

    public static final class DoubleValue {
        private double value;

        public DoubleValue(double value) {
            this.value = value;
        }

        public Double get() { return value; }
    }
}
