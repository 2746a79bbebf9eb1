package com.fendavan.cobblemonfieldsurvival.client;

/** Ouvre l'écran Field Survival depuis le résumé Cobblemon. */
public interface FieldSurvivalSummaryAccess {
    void cfs$openFieldSurvival();
}
