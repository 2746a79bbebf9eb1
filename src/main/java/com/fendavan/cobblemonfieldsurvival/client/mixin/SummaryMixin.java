/*
 * Gives Cobblemon's summary screen the FieldSurvivalSummaryAccess hook that the stats widget's
 * button calls, opening the field dex for the Pokémon currently selected in the summary.
 */
package com.fendavan.cobblemonfieldsurvival.client.mixin;

import com.cobblemon.mod.common.client.gui.summary.Summary;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.client.ClientWheelIntegration;
import com.fendavan.cobblemonfieldsurvival.client.FieldSurvivalSummaryAccess;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = Summary.class, remap = false)
public abstract class SummaryMixin extends Screen implements FieldSurvivalSummaryAccess {

    @Shadow
    private Pokemon selectedPokemon;

    protected SummaryMixin(Component title) {
        super(title);
    }

    @Override
    public void cfs$openFieldSurvival() {
        // Does nothing when the screen has no Minecraft reference yet.
        if (this.minecraft == null)
            return;
        ClientWheelIntegration.openFieldDex(this.selectedPokemon);
    }
}
