/*
 * Calls directly the rules that the mod's mixins delegate to. These are the cooking permit that
 * gates campfire ticks, the rate limit on Cobblemon's native friendship ticks (reached by
 * reflection), and the archaeology extra-progress roll. Each test counts outcomes over many calls
 * and compares the rate with values from OrdinaryProcessingConfig or FieldProgressionConfig,
 * instead of checking a single result.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.ExcavationArchaeologyService;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.mixin.PlayerPartyStoreFriendshipMixin;
import com.fendavan.cobblemonfieldsurvival.processing.OrdinaryProcessingConfig;
import com.fendavan.cobblemonfieldsurvival.processing.OrdinaryProcessingSupport;
import example.ExampleHost;
import java.lang.reflect.Method;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * The mixins are not applied by the stand-in host, so the mod's own rules they
 * call are run here directly, in the world the host keeps.
 */
class PassiveMixinRulesTest {
    private static final ExampleHost HOST = FieldTestHost.host();

    @Test
    void cookingSupportLetsACampfireNearThePlayerRunMoreTicksThanAFarOne() {
        BlockPos campfire = new BlockPos(3, 65, -3);
        BlockPos faraway = new BlockPos(200, 65, 200);
        int near = 0;
        int far = 0;
        // Over 60 ticks the campfire at 200, 200 is far from any helper and should pass about
        // baseSpeed × 60 times, within one. For example, baseSpeed 0.5 gives 30. The campfire near
        // the player must pass more often.
        for (int i = 0; i < 60; i++) {
            FieldTestHost.tick(1);
            if (OrdinaryProcessingSupport.permit(HOST.level, campfire, FieldRole.COOKING)) near++;
            if (OrdinaryProcessingSupport.permit(HOST.level, faraway, FieldRole.COOKING)) far++;
        }
        assertEquals(OrdinaryProcessingConfig.get().baseSpeed() * 60.0D, far, 1.0D);
        assertTrue(near > far, near + " vs " + far);
    }

    @Test
    void nativeFriendshipTicksPassOnlyOncePerConfiguredInterval() throws Exception {
        // The rule is private, so getDeclaredMethod and setAccessible reach it, and the anonymous
        // subclass supplies an instance to invoke it on.
        Method limit = PlayerPartyStoreFriendshipMixin.class.getDeclaredMethod("cfs$rateLimitNativeFriendship",
                Pokemon.class, int.class, boolean.class, int.class, Object.class);
        limit.setAccessible(true);
        PlayerPartyStoreFriendshipMixin mixin = new PlayerPartyStoreFriendshipMixin() {};
        Pokemon pokemon = new Pokemon(PokemonSpecies.getByName("eevee"), 10);
        pokemon.setFriendship(100);
        // calls is the interval divided by 120. With a 600-second interval it is 5: calls 1 to 4
        // return false, and the fifth returns true and adds 1 friendship.
        int calls = FieldProgressionConfig.get().nativeFieldedFriendshipIntervalSeconds / 120;
        for (int i = 1; i < calls; i++) assertEquals(false, limit.invoke(mixin, pokemon, 1, false, 2, null));
        assertEquals(100, pokemon.getFriendship());
        assertEquals(true, limit.invoke(mixin, pokemon, 1, false, 2, null));
        assertEquals(101, pokemon.getFriendship());
        assertEquals(false, limit.invoke(mixin, pokemon, 1, false, 2, null), "the count starts over");
    }

    @Test
    void archaeologyBonusRollsAtTheExcavationChance() {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        double bonus = FieldEfficiencyCache.get(HOST.player, FieldRole.EXCAVATION).pokemonBonus();
        // The expected chance is the bonus times the per-bonus chance, capped at the maximum. For
        // example, a bonus of 2 at 0.1 each gives 0.2 unless the cap is lower. Over 2000 rolls,
        // the observed rate must fall within 0.05 of that chance.
        double chance = Math.min(config.archaeologyExtraProgressChanceMaximum, bonus * config.archaeologyExtraProgressChancePerBonus);
        int granted = 0;
        for (int i = 0; i < 2000; i++) {
            if (ExcavationArchaeologyService.grantsExtraProgress(HOST.player)) granted++;
        }
        assertTrue(chance > 0.0D);
        assertEquals(chance, granted / 2000.0D, 0.05D);
        // A null argument must yield no extra loot rather than throw.
        assertFalse(ExcavationArchaeologyService.grantsExtraLoot(null));
    }
}
