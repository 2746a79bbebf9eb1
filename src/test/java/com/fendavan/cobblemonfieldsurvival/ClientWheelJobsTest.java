/*
 * Drives the Field Command wheel and the G ping key on the client of one shared test host, and
 * checks the command strings that the client connection records. Each wheel option is found and
 * pressed by the first line of its tooltip. Most tests first take a mark, which is the count of
 * commands sent so far, and then compare only the commands added after it. That way the traffic
 * from earlier tests never counts. Setup and teardown close any screen and put the player back at
 * spawn, and teardown also runs /cbs stop so that a task one test starts cannot carry over into
 * the next.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.interaction.PokemonInteractionGUICreationEvent;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelGUI;
import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import example.ExampleHost;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Field Command wheel and the ping key, run from key
 * presses and wheel clicks on the client; the commands the wheel sends go through the client
 * connection to the server.
 */
class ClientWheelJobsTest {
    /**
     * One host is shared by every test, so the screen, the player's position, the party and the
     * running tasks all carry over between tests unless the setup and teardown methods reset them.
     */
    private static final ExampleHost HOST = FieldTestHost.host();

    @BeforeEach
    void atSpawnWithNoScreen() {
        // Closes any wheel a previous test left open, so that pressing V opens a fresh party page.
        HOST.client.setScreen(null);
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 0.0F, 0.0F);
        // One tick lets the move settle before a test casts a look ray from the new position.
        FieldTestHost.tick(1);
    }

    @AfterEach
    void stopWork() {
        HOST.client.setScreen(null);
        // Ends any job a wheel press started, such as a tunnel or ore mining, so the next test
        // starts with idle Pokémon.
        FieldTestHost.run("/cbs stop");
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 0.0F, 0.0F);
    }

    @Test
    void keyVOpensThePartyPageWithSixPortraitsCloseAndGeneral() {
        String out = FieldTestHost.run("key V");
        for (String name : List.of("Field Command", "Charizard", "Blastoise", "Venusaur", "Pidgeot", "Alakazam", "Dugtrio",
                "Close", "General Command")) {
            assertTrue(out.contains(name), name + "\n" + out);
        }
        // Pressing Close must leave no screen open at all, not a parent page.
        choose("Close");
        assertNull(HOST.client.screen);
    }

    @Test
    void partySlotOpensItsCommandPageAndCareEatSendsTheEatAction() {
        int mark = sent();
        openPokemonPage("Dugtrio");
        assertEquals("Dugtrio Commands", wheel().getTitle().getString());
        choose("Care");
        choose("Eat");
        // Care then Eat sends exactly one native action, addressed by the UUID of the entity in
        // party slot 5, which the Dugtrio page acts on.
        assertEquals(List.of("cbsnative action " + entity(5).getUUID() + " eat"), sentSince(mark));
    }

    @Test
    void generalPageSleepRestsEachFieldedPokemonAndWakeAndStopAllAddressTheTeam() {
        int mark = sent();
        FieldTestHost.run("key V");
        choose("General Command");
        choose("Sleep");
        List<String> rest = sentSince(mark);
        // Sleep sends one rest command per fielded party member, so a party of six gives six
        // commands, one of which targets slot 0.
        assertEquals(6, rest.size(), rest.toString());
        assertTrue(rest.contains("cbs rest " + entity(0).getUUID()), rest.toString());
        mark = sent();
        FieldTestHost.run("key V");
        choose("General Command");
        choose("Wake Up");
        FieldTestHost.run("key V");
        choose("General Command");
        choose("Stop All Actions");
        // Wake Up sends a single team-wide command, and Stop All Actions sends two, in this order:
        // the survival stop, then the native idle for all.
        assertEquals(List.of("cbs wake", "cbs stop", "cbsnative action all idle"), sentSince(mark));
    }

    @Test
    void generalCombatPageGroupsTheTeamsProvidersPerCommand() {
        FieldTestHost.run("key V");
        choose("General Command");
        choose("Combat");
        assertEquals("Team Combat", wheel().getTitle().getString());
        // On the team combat page, at least one option's tooltip must name the provider that
        // supplies the command.
        assertTrue(wheel().getOptions().values().stream().anyMatch(option -> option.getTooltipText().contains("Provider: ")),
                tooltips());
    }

    @Test
    void stopOnThePokemonPageStopsThatPokemonOnly() {
        int mark = sent();
        openPokemonPage("Venusaur");
        choose("Stop All Actions");
        String uuid = entity(2).getUUID().toString();
        // On a single Pokémon's page, Stop sends the same pair as the general page, but each
        // command is scoped to that Pokémon's UUID instead of the whole team.
        assertEquals(List.of("cbs stop " + uuid, "cbsnative action " + uuid + " idle"), sentSince(mark));
    }

    @Test
    void gPingsTheLookedAtBlockFaceOrMarksTheLookedAtPokemon() {
        int mark = sent();
        // Yaw 90 faces negative X, so the eye ray from x -7.5 hits the wall block at x -10 on its
        // east face. The ping argument is the block's x, y and z followed by the face.
        HOST.player.moveTo(-7.5D, 65.0D, -0.5D, 90.0F, 0.0F);
        FieldTestHost.tick(1);
        String out = FieldTestHost.run("key G");
        assertEquals(List.of("cbsnative ping -10,66,-1,EAST"), sentSince(mark), out);

        PokemonEntity venusaur = entity(2);
        venusaur.moveTo(0.5D, 65.0D, -2.5D, 0.0F, 0.0F);
        // Venusaur stands three blocks toward negative Z, the player faces that way at yaw 180,
        // and the slight downward pitch puts the entity in the ray, so G marks the entity instead
        // of a block.
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 180.0F, 15.0F);
        // The client tick refreshes what the client considers looked at, which the G key reads.
        HOST.client.tick();
        mark = sent();
        FieldTestHost.run("key G");
        assertEquals(List.of("cbsnative pingentity " + venusaur.getUUID()), sentSince(mark));
    }

    @Test
    void gWithNothingInReachSendsNothingAndSaysWhy() {
        // Pitch -60 aims up into open sky, so no block or entity is in reach.
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 180.0F, -60.0F);
        HOST.client.tick();
        int mark = sent();
        String out = FieldTestHost.run("key G");
        // With no target, G sends nothing and only prints a hint.
        assertTrue(out.contains("Look at a block or creature before pressing G"), out);
        assertEquals(List.of(), sentSince(mark));
    }

    @Test
    void tunnelPresetAfterAWallPingStartsTheTunnelThere() {
        HOST.player.moveTo(-7.5D, 65.0D, -0.5D, 90.0F, 0.0F);
        FieldTestHost.tick(1);
        // The wall ping is taken before the mark, so it is excluded from the comparison; the
        // tunnel preset reuses this last ping as its start.
        FieldTestHost.run("key G");
        int mark = sent();
        openPokemonPage("Dugtrio");
        choose("Pokémon Actions");
        choose("Straight Tunnel");
        assertEquals("Tunnel Size", wheel().getTitle().getString());
        // The 6x6 size stays listed but disabled for Dugtrio, whereas choose would fail on a
        // disabled option.
        assertFalse(option("Tunnel 6x6").getEnabled(), "a 6x6 tunnel needs a heavier Pokémon");
        choose("Tunnel 1x2");
        // The tunnel argument joins the ping's x, y, z and face, the worker UUID, the width, the
        // height and the direction with underscores, for example
        // -10_66_-1_east_<uuid>_1_2_FORWARD.
        assertEquals(List.of("cbs tunnel -10_66_-1_east_" + entity(5).getUUID() + "_1_2_FORWARD"), sentSince(mark));
        assertTrue(HOST.received().contains("Dugtrio started a 1x2 forward tunnel"));
    }

    @Test
    void tunnelAfterAFloorPingIsRefusedOnTheClient() {
        // Pitch 90 looks straight down, so the ping lands on the floor's top face, which the
        // client rejects for tunnels without sending anything.
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 0.0F, 90.0F);
        HOST.client.tick();
        FieldTestHost.run("key G");
        int mark = sent();
        openPokemonPage("Dugtrio");
        choose("Pokémon Actions");
        choose("Straight Tunnel");
        choose("Tunnel 1x2");
        assertEquals(List.of(), sentSince(mark));
        assertTrue(HOST.received().contains("Tunnel needs a ping on a horizontal wall face."));
    }

    @Test
    void oreMiningFromTheWheelSendsOremineAndRefusesAnUntrustedPokemon() {
        int mark = sent();
        openPokemonPage("Dugtrio");
        choose("Pokémon Actions");
        choose("Ore Mining");
        assertEquals(List.of("cbs oremine " + entity(5).getUUID()), sentSince(mark));
        // Ends the first mining job before the second attempt under low friendship.
        FieldTestHost.run("/cbs stop");

        Pokemon dugtrio = HOST.party.get(5);
        // Friendship 0 makes Dugtrio refuse the job. The finally block restores the party value
        // because later tests share this Pokémon.
        dugtrio.setFriendship(0);
        try {
            mark = sent();
            openPokemonPage("Dugtrio");
            choose("Pokémon Actions");
            choose("Ore Mining");
            assertEquals(List.of(), sentSince(mark));
            assertTrue(HOST.received().contains("does not trust you yet"));
            // A refused action also closes the wheel.
            assertNull(HOST.client.screen);
        } finally {
            dugtrio.setFriendship(ExampleHost.PARTY_FRIENDSHIP);
        }
    }

    @Test
    void scoutOpensTheDestinationPickerAndSendsTheChosenBiome() {
        int mark = sent();
        openPokemonPage("Pidgeot");
        choose("Pokémon Actions");
        choose("Scout");
        assertEquals("Scout: Biomes", wheel().getTitle().getString());
        choose("Forest");
        // Choosing a biome sends the scout target with the Pidgeot entity's UUID and the biome
        // key.
        assertEquals(List.of("cbsnative scouttarget " + entity(3).getUUID() + " biome_forest"), sentSince(mark));
    }

    @Test
    void cooldownPayloadGreysTheOptionUntilResetAllClearsIt() {
        Pokemon alakazam = HOST.party.get(4);
        // A server-side cooldown of 30 seconds for the teleport action on Alakazam reaches the
        // client and greys that option, and its tooltip shows the time left as 0:30.
        PacketDistributor.sendToPlayer(HOST.player, new ActionCooldownPayload("teleport", alakazam.getUuid().toString(), 30));
        openPokemonPage("Alakazam");
        choose("Movement");
        InteractWheelOption teleport = option("Teleport");
        assertFalse(teleport.getEnabled());
        assertTrue(teleport.getTooltipText().contains("Ready in 0:30"), teleport.getTooltipText());

        // A reset_all payload clears the cooldowns. The page is reopened because options are built
        // when the wheel opens.
        PacketDistributor.sendToPlayer(HOST.player, new ActionCooldownPayload("reset_all", alakazam.getUuid().toString(), 0));
        HOST.client.setScreen(null);
        openPokemonPage("Alakazam");
        choose("Movement");
        assertTrue(option("Teleport").getEnabled(), tooltips());
    }

    @Test
    void survivalTasksEntryInCobblemonsInteractWheelOpensThatPokemonsCommandPage() {
        Multimap<Orientation, InteractWheelOption> options = ArrayListMultimap.create();
        // Posting Cobblemon's interaction-wheel creation event lets this mod add its own entry to
        // the options multimap, the same way Cobblemon's own wheel for party slot 1 would be
        // filled.
        CobblemonEvents.POKEMON_INTERACTION_GUI_CREATION.post(
                new PokemonInteractionGUICreationEvent(entity(1).getUUID(), false, options));
        HOST.client.setScreen(new InteractWheelGUI(options, Component.literal("Interact")));
        choose("Field Survival");
        assertEquals("Blastoise Commands", wheel().getTitle().getString());
        choose("Back");
        // Back from a page reached through Cobblemon's wheel leads to the Field Command party
        // page.
        assertEquals("Field Command", wheel().getTitle().getString());
    }

    private static void openPokemonPage(String name) {
        // Closes any open wheel first so that V always opens the party page before the name is
        // chosen.
        HOST.client.setScreen(null);
        FieldTestHost.run("key V");
        choose(name);
    }

    private static InteractWheelGUI wheel() {
        // Fails the test when the current screen is not a wheel, and otherwise returns it already
        // cast.
        return assertInstanceOf(InteractWheelGUI.class, HOST.client.screen);
    }

    private static InteractWheelOption option(String label) {
        for (InteractWheelOption option : wheel().getOptions().values()) {
            // Compares the label with the tooltip's first line after removing each § formatting
            // code, so a first line of §aTeleport matches the label Teleport.
            if (label.equals(option.getTooltipText().split("\n")[0].replaceAll("§.", ""))) return option;
        }
        // fail throws, so this return only satisfies the compiler and no option is ever returned
        // from here.
        return fail("no option " + label + " on " + tooltips());
    }

    // Presses the wheel option whose first tooltip line reads as the label.
    private static void choose(String label) {
        InteractWheelOption option = option(label);
        // A disabled option fails the test with every tooltip listed, rather than being pressed
        // silently.
        assertTrue(option.getEnabled(), () -> label + " is disabled: " + tooltips());
        option.press();
    }

    private static String tooltips() {
        StringBuilder out = new StringBuilder();
        // Writes each tooltip on its own line, with its inner newlines turned into | so that the
        // message stays one line per option.
        wheel().getOptions().values().forEach(option -> out.append(option.getTooltipText().replace('\n', '|')).append('\n'));
        return out.toString();
    }

    private static PokemonEntity entity(int slot) {
        return HOST.party.get(slot).getEntity();
    }

    private static int sent() {
        // The count of commands sent so far; it serves as the mark that sentSince cuts from.
        return HOST.client.getConnection().sentCommands().size();
    }

    private static List<String> sentSince(int mark) {
        List<String> all = HOST.client.getConnection().sentCommands();
        // A view of the recorded list from the mark to the current end, so it holds only the
        // commands sent since the mark was taken.
        return all.subList(mark, all.size());
    }
}
