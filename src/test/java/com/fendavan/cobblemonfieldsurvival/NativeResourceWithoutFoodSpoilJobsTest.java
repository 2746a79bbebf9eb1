/*
 * Runs the freeze and cleanse actions through the /cbsnative command in a game with no
 * food-preservation system. It checks that freeze refuses with an explanation and that cleanse
 * instead removes a harmful effect from the trainer.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import example.ExampleHost;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Freeze and Cleanse in a game where no food-preservation mod is installed. */
class NativeResourceWithoutFoodSpoilJobsTest {
    @Test
    void freezeSaysItIsUnavailable() {
        // Sends out a level-40 Glalie, whose entity UUID addresses the action command.
        PokemonEntity glalie = FieldTestHost.sendOut("glalie", 40);
        String out = FieldTestHost.run("/cbsnative action " + glalie.getUUID() + " freeze");
        assertTrue(out.contains("Freeze is unavailable because no food-preservation system is installed."), out);
    }

    @Test
    void cleanseClearsTheTrainersHarmfulEffectsInstead() {
        ExampleHost host = FieldTestHost.host();
        host.player.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        PokemonEntity venusaur = host.party.get(2).getEntity();
        String out = FieldTestHost.run("/cbsnative action " + venusaur.getUUID() + " cleanse");
        // Two ticks are run before reading the player's messages, and the text may come from
        // either the command output or those messages.
        FieldTestHost.tick(2);
        out += host.received();
        assertTrue(out.contains("Venusaur purified harmful status effects"), out);
        // The poison must actually be gone, not just reported as removed.
        assertFalse(host.player.hasEffect(MobEffects.POISON));
    }
}
