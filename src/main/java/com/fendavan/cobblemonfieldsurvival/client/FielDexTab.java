package com.fendavan.cobblemonfieldsurvival.client;

/**
 * Onglets de l'écran FielDex, chacun avec son libellé affiché.
 */
public enum FielDexTab {
    PARTY("Party"),
    STATS("Stats"),
    CARE("Care"),
    SKILLS("Skills"),
    BONUS("Bonus"),
    ACTIONS("Actions");

    /**
     * Display text, fixed once per constant.
     */
    private final String label;

    FielDexTab(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
