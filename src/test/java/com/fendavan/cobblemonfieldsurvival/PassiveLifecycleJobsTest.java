/*
 * Starts a forage job and a native attack action with a zombie at 4.5, 4.5 as the target. It
 * confirms that each engine reports running work for some out party member, then halts the server
 * and checks that neither engine reports work for any entity still present. The host is built
 * inside the test, since halting ends the world for the rest of the JVM.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import example.ExampleHost;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** Stopping the server empties both engines' running work (in a JVM of its own, as it ends the world). */
class PassiveLifecycleJobsTest {
    @Test
    void serverStopEmptiesBothEnginesRunningJobs() {
        ExampleHost host = FieldTestHost.host();
        Mob zombie = (Mob) EntityType.ZOMBIE.create(host.level);
        zombie.moveTo(4.5D, 65.0D, 4.5D, 0.0F, 0.0F);
        host.level.addFreshEntity(zombie);
        String forage = FieldTestHost.run("/cbs forage");
        String attack = FieldTestHost.run("/cbsnative action all attack");
        FieldTestHost.tick(2);
        // Both flags are ORed over every out member, so one busy member per engine is enough. The
        // command replies serve as failure messages.
        boolean locked = false;
        boolean acting = false;
        for (Pokemon pokemon : host.party) {
            PokemonEntity entity = pokemon.getEntity();
            if (entity == null) continue;
            locked |= SurvivalActionBridge.isMovementLockedFieldJob(entity.getUUID());
            acting |= StandaloneActionEngine.INSTANCE.isFieldActionActive(entity.getUUID());
        }
        assertTrue(locked, forage);
        assertTrue(acting, attack);
        // Halting must clear both engines' job tables without any further tick.
        host.server.halt();
        for (Pokemon pokemon : host.party) {
            PokemonEntity entity = pokemon.getEntity();
            if (entity == null) continue;
            assertFalse(SurvivalActionBridge.isMovementLockedFieldJob(entity.getUUID()));
            assertFalse(StandaloneActionEngine.INSTANCE.isFieldActionActive(entity.getUUID()));
        }
    }
}
