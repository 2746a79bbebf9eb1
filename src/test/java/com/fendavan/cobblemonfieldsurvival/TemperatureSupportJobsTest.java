/*
 * Tests the temperature support jobs (warm, dry, spray, icy wind, shade) and passive Fire- and
 * cold-type resistance. It drives them through /cbs commands and the host's tick output, and reads
 * target temperature, wetness and resistances through the Legendary Survival Overhaul API. Before
 * each next test, stopTasks ends jobs, clears cooldowns, dries and neutralises the player, and
 * moves them back to the origin, so each test starts near 20 degrees. The last group calls the
 * underlying rules directly: PendingCastService's timed casts, TemperatureSupportService's
 * replacement, expiry and drying bookkeeping, stamina transitions, and passive resistance scaling.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.fendavan.cobblemonfieldsurvival.action.PendingCastService;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.StaminaTransitionRules;
import com.fendavan.cobblemonfieldsurvival.integration.LegendarySurvivalIntegration;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.temperature.PassiveTemperatureRules;
import com.fendavan.cobblemonfieldsurvival.temperature.TemperatureSupportService;
import example.ExampleHost;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sfiomn.legendarysurvivaloverhaul.api.temperature.TemperatureUtil;
import sfiomn.legendarysurvivaloverhaul.api.wetness.WetnessUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The temperature support jobs and the passive part of Fire-type support, with Legendary Survival Overhaul's stand-in listed as loaded. */
class TemperatureSupportJobsTest {
    private static ExampleHost host;
    private static ServerPlayer player;

    @BeforeAll
    static void startWithSurvivalMod() {
        // Runs before host() so the mod list already reports the survival mod when the host is set
        // up.
        ModList.get().addLoaded("legendarysurvivaloverhaul");
        host = FieldTestHost.host();
        player = host.player;
    }

    @AfterEach
    void stopTasks() {
        // Jobs stop first, so no running job reapplies warmth or wetness after the resets below.
        FieldTestHost.run("/cbs stop");
        SurvivalActionBridge.clearAllCooldowns();
        WetnessUtil.addWetness(player, -WetnessUtil.MAX_WETNESS);
        TemperatureUtil.setEnvironmentTemperature(player, TemperatureUtil.NEUTRAL);
        player.teleportTo(0.5D, 65.0D, 0.5D);
        player.clearFire();
    }

    /**
     * Returns the entity of the party member of the named species, matched case-insensitively. The
     * entity is null if that member is not out. An absent species throws, so a setup gap fails at
     * once.
     */
    private static PokemonEntity member(String species) {
        for (var pokemon : host.party) {
            if (pokemon != null && pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        throw new IllegalStateException(species);
    }

    private static double target() {
        return TemperatureUtil.getPlayerTargetTemperature(player);
    }

    @Test
    void warmWindsUpThenWarmsEachPassUntilExhausted() {
        PokemonEntity flareon = FieldTestHost.sendOut("flareon", 30);
        String start = FieldTestHost.run("/cbs warm " + flareon.getUUID());
        assertTrue(start.contains("Flareon is preparing Ember for Dev."), start);
        // Ember winds up for 30 ticks. The first 29 must not cast it, and the thirtieth must.
        assertFalse(FieldTestHost.run("tick 29").contains("used Ember"));
        assertTrue(FieldTestHost.run("tick 1").contains("Flareon used Ember on Dev and is keeping them warm."));

        double before = PokemonStaminaAccess.current(flareon.getPokemon());
        FieldTestHost.tick(20);
        // A target above 26 means the +7 warmth was added to the neutral 20.
        assertTrue(target() > 26.0D, "warmth +7 applied: " + target());
        assertTrue(PokemonStaminaAccess.current(flareon.getPokemon()) < before, "warming drains stamina");

        // Leaving only 0.01 stamina lets the next 20-tick pass exhaust it. That ends the warmth,
        // so the target falls back to about 20.
        PokemonStaminaAccess.set(flareon.getPokemon(), 0.01D);
        String end = FieldTestHost.run("tick 20");
        assertTrue(end.contains("Flareon is exhausted and can no longer keep you warm."), end);
        assertTrue(Math.abs(target() - 20.0D) < 0.5D, "warmth removed: " + target());
    }

    @Test
    void pokemonWarmthKeepsItsOwnModifierBesideStormcallCooling() {
        double neutral = target();
        try {
            // Cooling and warmth sit in separate modifiers. Cooling at -5 lowers the target,
            // adding +7 warmth raises it, and clearing the warmth returns exactly to the cooled
            // value instead of resetting both.
            LegendarySurvivalIntegration.setStormcallCooling(player, -5.0D);
            double cooled = target();
            LegendarySurvivalIntegration.setTemperatureModifier(player, 7.0D);
            assertTrue(target() > cooled, "warmth adds to the cooling: " + target());
            LegendarySurvivalIntegration.setTemperatureModifier(player, 0.0D);
            assertEquals(cooled, target(), 0.01D, "ending the warmth leaves the stormcall's cooling");
            assertTrue(cooled < neutral);
        } finally {
            LegendarySurvivalIntegration.setTemperatureModifier(player, 0.0D);
            LegendarySurvivalIntegration.clearStormcallCooling(player);
        }
    }

    @Test
    void dryRemovesWetnessAndRefusesWhileInWater() {
        PokemonEntity charizard = member("charizard");
        // Wetness of 100 gives the drying something to remove over the next 20 ticks.
        WetnessUtil.addWetness(player, 100);
        String start = FieldTestHost.run("/cbs dry " + charizard.getUUID());
        assertTrue(start.contains("Charizard is actively drying you."), start);
        // The maximum shown is Charizard's own, as /cbs stamina shows it, not the config's.
        Matcher shown = Pattern.compile("Stamina: [\\d.]+/([\\d.]+)\\.").matcher(start);
        assertTrue(shown.find() && Math.abs(Double.parseDouble(shown.group(1)) - PokemonStaminaAccess.maximum(charizard.getPokemon())) < 0.01, start);
        FieldTestHost.tick(20);
        assertTrue(WetnessUtil.getWetness(player) < 100, "wetness " + WetnessUtil.getWetness(player));
        FieldTestHost.run("/cbs stop");

        // This spot is in water, so the start check must refuse Dry Me.
        player.teleportTo(7.5D, 64.0D, -0.5D);
        String refused = FieldTestHost.run("/cbs dry " + charizard.getUUID());
        assertTrue(refused.contains("Dry Me cannot start: you are in or submerged in water."), refused);
    }

    @Test
    void sprayPaysStaminaStartsCooldownThenCoolsWetsAndExtinguishes() {
        PokemonEntity blastoise = member("blastoise");
        double before = PokemonStaminaAccess.current(blastoise.getPokemon());
        int payloads = player.connection.sentPayloads.size();
        // Two hundred fire ticks let the landing be seen to extinguish the player.
        player.setRemainingFireTicks(200);

        String start = FieldTestHost.run("/cbs spray " + blastoise.getUUID());
        assertTrue(start.contains("Blastoise is preparing Water Spray for Dev. The spray lands in 1.5 seconds."), start);
        // Stamina is paid and the cooldown payload sent when the command runs, before the spray
        // lands. A second command in the same tick is refused by that cooldown.
        assertTrue(PokemonStaminaAccess.current(blastoise.getPokemon()) < before, "stamina paid up front");
        assertTrue(player.connection.sentPayloads.subList(payloads, player.connection.sentPayloads.size()).stream()
                .anyMatch(p -> p instanceof ActionCooldownPayload c && c.action().equals("water_spray") && c.seconds() > 0));
        assertTrue(FieldTestHost.run("/cbs spray " + blastoise.getUUID()).contains("Water Spray is ready again in"));

        // Thirty ticks is the 1.5-second wind-up. On landing, wetness is set to 80, the target
        // drops to about 13 (20 minus 7, hence the bound of 14), and the fire is cleared.
        String landed = FieldTestHost.run("tick 30");
        assertTrue(landed.contains("Blastoise sprayed Dev: +80 wetness and -7 temperature for 20 seconds."), landed);
        assertEquals(80, WetnessUtil.getWetness(player));
        assertTrue(target() < 14.0D, "cooled: " + target());
        assertEquals(0, player.getRemainingFireTicks());
    }

    @Test
    void icyWindReplacesWarmthCoolsClearsFireAndGivesFireResistanceForItsTime() {
        // Charizard's warmth runs first so the icy wind can be seen to replace it.
        FieldTestHost.run("/cbs warm " + member("charizard").getUUID());
        FieldTestHost.tick(50);
        PokemonEntity glalie = FieldTestHost.sendOut("glalie", 30);
        player.setRemainingFireTicks(200);
        String out = FieldTestHost.run("/cbs icywind " + glalie.getUUID());
        assertTrue(out.contains("Glalie used Icy Wind: temperature -16 and heat protection for "), out);
        // The protection time is parsed from the chat text and must equal the Fire Resistance
        // duration in ticks; for example, 30 seconds gives 600.
        int seconds = Integer.parseInt(out.replaceAll("(?s).*heat protection for (\\d+) seconds.*", "$1"));
        assertEquals(0, player.getRemainingFireTicks());
        assertEquals(seconds * 20, player.getEffect(MobEffects.FIRE_RESISTANCE).getDuration());
        assertTrue(target() < 5.0D, "cooled by 16: " + target());
        // Forty more ticks span two warmth passes. The target must stay below 5, which shows the
        // warmth did not return.
        FieldTestHost.tick(40);
        assertTrue(target() < 5.0D, "still cooled after the warmth's passes: " + target());
    }

    @Test
    void shadeFromANormalTypeStopsWarmthAndFormsItsCanopyAfterTheWindUp() {
        // Warmth is set up first to show that the shade command stops it immediately, 30 ticks
        // before the canopy forms.
        FieldTestHost.run("/cbs warm " + member("charizard").getUUID());
        FieldTestHost.tick(50);
        assertTrue(target() > 26.0D);

        String start = FieldTestHost.run("/cbs shade " + member("pidgeot").getUUID());
        assertTrue(start.contains("Pidgeot is preparing a leafy canopy. Shade begins in 1.5 seconds."), start);
        assertTrue(Math.abs(target() - 20.0D) < 0.5D, "warmth stopped at once: " + target());
        assertFalse(FieldTestHost.run("tick 29").contains("canopy"));
        String formed = FieldTestHost.run("tick 1");
        assertTrue(formed.contains("Pidgeot formed a cooling leafy canopy"), formed);
        // The next 40 ticks must not report the shade ending, so the canopy outlasts two seconds.
        assertFalse(FieldTestHost.run("tick 40").contains("stopped shading"));
        assertTrue(target() < 20.0D, "shaded: " + target());
    }

    @Test
    void partyFireAndColdTypesGiveResistanceAndDrainOnlyWhenHelpIsUseful() {
        // After one pass, the party's Fire and cold types must each give between 0.1 and 0.5
        // resistance.
        FieldTestHost.tick(20);
        assertTrue(TemperatureUtil.getColdResistance(player) >= 0.1D && TemperatureUtil.getColdResistance(player) <= 0.5D);
        assertTrue(TemperatureUtil.getHeatResistance(player) >= 0.1D && TemperatureUtil.getHeatResistance(player) <= 0.5D);
        UUID charizard = member("charizard").getPokemon().getUuid();
        FieldTestHost.tick(40);
        // At a neutral temperature, warming helps no one, so charizard is not billed.
        assertFalse(PassiveStaminaDrain.isActive(charizard), "no drain at a neutral temperature");

        // At 5 degrees, warming becomes useful and the passive drain starts.
        TemperatureUtil.setEnvironmentTemperature(player, 5.0D);
        FieldTestHost.tick(20);
        assertTrue(PassiveStaminaDrain.isActive(charizard), "the Fire type is billed while the cold makes it useful");
    }

    @Test
    void startsAreRefusedForWrongTypeLowStaminaDistrustAndForeignUuid() {
        // Blastoise is not Fire-type, and a random UUID matches no owned entity, so both get the
        // no-eligible reply.
        assertTrue(FieldTestHost.run("/cbs warm " + member("blastoise").getUUID())
                .contains("No eligible conscious owned Fire-type Pokemon is sent out within 10 blocks."));
        assertTrue(FieldTestHost.run("/cbs warm " + UUID.randomUUID())
                .contains("No eligible conscious owned Fire-type Pokemon"));

        PokemonEntity vulpix = FieldTestHost.sendOut("vulpix", 20);
        PokemonStaminaAccess.set(vulpix.getPokemon(), 5.0D);
        // Five stamina is below the 15 needed to start, and the reply states both numbers.
        String tired = FieldTestHost.run("/cbs warm " + vulpix.getUUID());
        assertTrue(tired.contains("Vulpix needs at least 15 stamina before warming again. Current: 5."), tired);

        PokemonEntity ninetales = FieldTestHost.sendOut("ninetales", 20);
        // Friendship 0 must block the start. The reply wording varies between refuses and
        // hesitates, so the regex accepts either.
        ninetales.getPokemon().setFriendship(0);
        String distrust = FieldTestHost.run("/cbs warm " + ninetales.getUUID());
        assertFalse(distrust.contains("preparing Ember"), distrust);
        assertTrue(distrust.matches("(?s).*\\[action bar\\] Ninetales (refuses|hesitates) .*Friendship 0.*"), distrust);
    }

    // Rules the jobs rest on.

    @Test
    void windUpCastIsDueOnlyFromItsTriggerTickAndAReplacedCastIsNotTaken() {
        // Casts are keyed by player, so put replaces the pending one. takeDue(129) is too early,
        // the replaced cast due at 130 is never returned, and the replacement is taken at 140,
        // which leaves the service empty.
        record Cast(long triggerTick, UUID pokemonUuid) implements PendingCastService.TimedCast {}
        PendingCastService<Cast> casts = new PendingCastService<>();
        UUID player = UUID.randomUUID();
        casts.put(player, new Cast(130L, UUID.randomUUID()));
        assertTrue(casts.takeDue(129L).isEmpty());
        Cast replacement = new Cast(140L, UUID.randomUUID());
        casts.put(player, replacement);
        assertTrue(casts.takeDue(130L).isEmpty());
        assertEquals(replacement, casts.takeDue(140L).get(0).cast());
        assertTrue(casts.isEmpty());
    }

    @Test
    void temperatureEffectsReplaceEachOtherButIcyWindOutlastsWater() {
        TemperatureSupportService service = new TemperatureSupportService();
        UUID player = UUID.randomUUID(), fire = UUID.randomUUID(), water = UUID.randomUUID(), grass = UUID.randomUUID();
        // Warm, shade and dry exclude each other per player, so starting one clears the others.
        service.startWarm(player, fire);
        service.activateShade(player, grass, Long.MAX_VALUE);
        assertNull(service.warmProvider(player));
        service.startWarm(player, fire);
        assertNull(service.shadeProvider(player));
        service.startDry(player, fire);
        assertNull(service.warmProvider(player));
        // Water clears dry. Water started after an icy wind leaves the icy wind in place, but a
        // later icy wind clears water. takeExpiredIcyWind(200) returns the player whose icy wind
        // ends at tick 200.
        service.activateIcyWind(player, 100L);
        service.activateWater(player, water, 50L);
        assertNull(service.dryProvider(player));
        assertTrue(service.hasIcyWind());
        service.activateIcyWind(player, 200L);
        assertFalse(service.hasWater(player));
        assertEquals(Set.of(player), service.takeExpiredIcyWind(200L));
    }

    @Test
    void finishPassResetsOnlyPlayersWhoLostSupport() {
        TemperatureSupportService service = new TemperatureSupportService();
        UUID kept = UUID.randomUUID(), lost = UUID.randomUUID(), iced = UUID.randomUUID(), pokemon = UUID.randomUUID();
        service.activateWater(kept, pokemon, 10L);
        service.activateShade(lost, pokemon, Long.MAX_VALUE);
        service.activateWater(iced, pokemon, 10L);
        service.activateIcyWind(iced, 100L);
        // finishPass receives the players supported this pass and returns those to reset. lost had
        // only shade and is absent, so it is reset. iced is held by its icy wind. kept is
        // supported, and its mapped Pokémon becomes the active warm provider. In the empty second
        // pass, only kept lacks support and is reset.
        assertEquals(Set.of(lost), service.finishPass(Set.of(kept), Map.of(kept, pokemon), Map.of()));
        assertEquals(pokemon, service.activeWarmProvider(kept));
        assertEquals(Set.of(kept), service.finishPass(Set.of(), Map.of(), Map.of()));
    }

    @Test
    void dryingCarriesFractionsUntilAWholePointOfWetness() {
        TemperatureSupportService service = new TemperatureSupportService();
        UUID player = UUID.randomUUID();
        // Fractions build up per player and whole points are paid out. 0.4 gives 0; adding 0.75
        // makes 1.15, which gives 1 and keeps 0.15; adding 0.8 makes 0.95, which gives 0. stopDry
        // drops that 0.95, so 0.9 alone gives 0.
        assertEquals(0, service.accumulateDrying(player, 0.4D));
        assertEquals(1, service.accumulateDrying(player, 0.75D));
        assertEquals(0, service.accumulateDrying(player, 0.8D));
        service.stopDry(player);
        assertEquals(0, service.accumulateDrying(player, 0.9D));
    }

    @Test
    void staminaExhaustsOnlyOnTheStepThatReachesZeroAndTiredWarmthShrinks() {
        // Going from 0.5 to 0.00005 keeps that value but still reports a new, action-caused
        // exhaustion. Staying at 0 is not a new exhaustion, and a negative result is clamped to 0.
        StaminaTransitionRules.Transition drained = StaminaTransitionRules.transition(0.5D, 0.00005D, 100.0D, true);
        assertEquals(0.00005D, drained.value());
        assertTrue(drained.newlyExhausted() && drained.actionCaused());
        assertFalse(StaminaTransitionRules.transition(0.0D, 0.0D, 100.0D, true).newlyExhausted());
        assertEquals(0.0D, StaminaTransitionRules.transition(5.0D, -3.0D, 100.0D, false).value());

        // With both flags set, output is full at 50 of 100 stamina, 0.75 at 20, and 0.4 just below
        // 20. When the second flag is false, output stays at 1.0 even at 1 stamina.
        assertEquals(1.0D, PassiveTemperatureRules.tiredOutputMultiplier(true, true, 50.0D, 100.0D));
        assertEquals(0.75D, PassiveTemperatureRules.tiredOutputMultiplier(true, true, 20.0D, 100.0D));
        assertEquals(0.4D, PassiveTemperatureRules.tiredOutputMultiplier(true, true, 19.9D, 100.0D));
        assertEquals(1.0D, PassiveTemperatureRules.tiredOutputMultiplier(true, false, 1.0D, 100.0D));
    }

    @Test
    void passiveResistanceScalesWithinBoundsAndHelpsOnlyAwayFromNeutral() {
        // 0.5 maps to 0.3, halfway from 0.1 to 0.5. 3.0 is capped at 0.5, and NaN gives 0. When
        // the lower bound 0.2 exceeds the upper bound 0.1, the result stays at 0.2.
        assertEquals(0.3D, PassiveTemperatureRules.resistance(0.5D, 0.1D, 0.5D), 1.0E-9);
        assertEquals(0.5D, PassiveTemperatureRules.resistance(3.0D, 0.1D, 0.5D), 1.0E-9);
        assertEquals(0.0D, PassiveTemperatureRules.resistance(Double.NaN, 0.1D, 0.5D));
        assertEquals(0.2D, PassiveTemperatureRules.resistance(1.0D, 0.2D, 0.1D), 1.0E-9);
        // Exactly 20 is neutral, where neither kind of help is useful. Warming counts just below
        // 20 and cooling just above it.
        assertFalse(PassiveTemperatureRules.warmingUseful(20.0D) || PassiveTemperatureRules.coolingUseful(20.0D));
        assertTrue(PassiveTemperatureRules.warmingUseful(19.99D) && PassiveTemperatureRules.coolingUseful(20.01D));
    }
}
