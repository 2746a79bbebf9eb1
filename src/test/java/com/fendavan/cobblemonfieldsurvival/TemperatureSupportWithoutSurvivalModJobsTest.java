/*
 * Runs the temperature support commands (spray, icy wind, warm, dry and shade) on the shared test
 * host with no survival mod loaded. For each one it checks the chat text the command or the
 * following ticks return, the host player's fire and Fire Resistance state, and the stamina-status
 * payloads sent on the player's connection. The host and player are fetched once for the whole
 * class, so after every test the running jobs are stopped and the fire and effect are cleared.
 * Payload checks record the size of the sent list before a command and read only what arrives
 * after it.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;
import example.ExampleHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The temperature support jobs on a host with no survival mod: they start, run and report their vanilla effects. */
class TemperatureSupportWithoutSurvivalModJobsTest {
    private static ExampleHost host;
    private static ServerPlayer player;

    /**
     * Runs once, so both tests share one host and one player; that is why the per-test cleanup
     * below has to undo whatever a test leaves on the player.
     */
    @BeforeAll
    static void start() {
        host = FieldTestHost.host();
        player = host.player;
    }

    @AfterEach
    void stopTasks() {
        // Stops the jobs before clearing Fire Resistance and burning, so the next test starts with
        // no protection left over from this one.
        FieldTestHost.run("/cbs stop");
        player.removeEffect(MobEffects.FIRE_RESISTANCE);
        player.clearFire();
    }

    /**
     * Matches the species name ignoring case and skips empty party slots. It throws with the
     * species as the message when no member matches, so a missing Pokémon fails the test at once.
     */
    private static PokemonEntity member(String species) {
        for (var pokemon : host.party) {
            if (pokemon != null && pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        throw new IllegalStateException(species);
    }

    /** The stamina-status states sent since the given payload count (the mod's action-bar line). */
    private static String statusSince(int from) {
        StringBuilder states = new StringBuilder();
        var sent = player.connection.sentPayloads;
        // Reads only the payloads from index from onward, i.e. those sent after the caller's
        // snapshot. A from larger than the list size would make subList throw.
        for (var payload : sent.subList(from, sent.size())) {
            if (payload instanceof StaminaStatusPayload status) states.append(status.state()).append('\n');
        }
        return states.toString();
    }

    @Test
    void sprayAndIcyWindPutOutFireAndSayWhatTheyDidWithoutTemperature() {
        // 200 ticks of fire far outlast the 30 ticks run next, so a remaining count of 0 can only
        // come from the spray.
        player.setRemainingFireTicks(200);
        FieldTestHost.run("/cbs spray " + member("blastoise").getUUID());
        String sprayed = FieldTestHost.run("tick 30");
        assertTrue(sprayed.contains("Blastoise sprayed and extinguished Dev with Water Gun."), sprayed);
        assertEquals(0, player.getRemainingFireTicks());

        player.setRemainingFireTicks(200);
        PokemonEntity glalie = FieldTestHost.sendOut("glalie", 30);
        // Icy Wind is checked straight from the command output with no ticks run, so its
        // extinguish and effect must apply immediately.
        String icy = FieldTestHost.run("/cbs icywind " + glalie.getUUID());
        // The text stops at "for " because the duration that follows is not asserted.
        assertTrue(icy.contains("Glalie used Icy Wind: extinguished fire and granted Fire Resistance for "), icy);
        assertEquals(0, player.getRemainingFireTicks());
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE));
    }

    @Test
    void warmDryAndShadeRunTheirPassesWithVanillaProtection() {
        PokemonEntity charizard = member("charizard");
        int sent = player.connection.sentPayloads.size();
        FieldTestHost.run("/cbs warm " + charizard.getUUID());
        String warming = FieldTestHost.run("tick 50");
        assertTrue(warming.contains("Charizard used Ember on Dev"), warming);
        assertTrue(statusSince(sent).contains("Warming +7"), statusSince(sent));
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE));

        // Takes a fresh snapshot so the drying check cannot be satisfied by states sent during
        // warming.
        sent = player.connection.sentPayloads.size();
        assertTrue(FieldTestHost.run("/cbs dry " + charizard.getUUID()).contains("Charizard is actively drying you."));
        FieldTestHost.tick(20);
        assertTrue(statusSince(sent).contains("Drying -4 wetness/s"), statusSince(sent));

        // Removing the Fire Resistance that Ember granted makes the check after Shade prove that
        // Venusaur's canopy granted it.
        player.removeEffect(MobEffects.FIRE_RESISTANCE);
        FieldTestHost.run("/cbs shade " + member("venusaur").getUUID());
        String shade = FieldTestHost.run("tick 30");
        assertTrue(shade.contains("Venusaur formed a cooling leafy canopy"), shade);
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE), "heat protection stands in for cooling");
    }
}
