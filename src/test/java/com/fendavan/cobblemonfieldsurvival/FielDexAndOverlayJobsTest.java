/*
 * Drives the mod's client side through the shared host. Key presses, script lines and direct
 * screen calls open the FielDex and the personality screen. Payloads sent to the player are
 * checked through what the next rendered frame draws, counted as strings, fill calls or vertices
 * uploaded through BufferUploader. Every test uses the same host, so the per-test reset closes any
 * open screen and returns the player to the spawn column before each test acts.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.client.ClientLocalWeatherZones;
import com.fendavan.cobblemonfieldsurvival.client.ClientWheelIntegration;
import com.fendavan.cobblemonfieldsurvival.client.FielDexScreen;
import com.fendavan.cobblemonfieldsurvival.client.PartyStaminaOverlay;
import com.fendavan.cobblemonfieldsurvival.client.PersonalitySelectionScreen;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.network.FeedFeedbackPayload;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;
import com.fendavan.cobblemonfieldsurvival.network.StormcallZonePayload;
import com.mojang.blaze3d.vertex.BufferUploader;
import example.ExampleHost;
import java.util.Arrays;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FielDex, the personality screen and the HUD and weather drawn from server payloads; the
 * party stamina HUD among them (its heat-wave overlay is checked with /cbsnative heatwave).
 */
class FielDexAndOverlayJobsTest {
    /**
     * Shared by every test in the class, so state left by one test, such as the party,
     * advancements or zones, is what the next one starts from.
     */
    private static final ExampleHost HOST = FieldTestHost.host();
    /**
     * GLFW key codes handed to pressKey: 46 is the period key, 262 the right arrow and 264 the
     * down arrow.
     */
    private static final int KEY_PERIOD = 46, KEY_RIGHT = 262, KEY_DOWN = 264;

    @BeforeEach
    void noScreenAtSpawn() {
        // A FielDex left open by an earlier test would turn the next period press into a close, as
        // the first test shows.
        HOST.client.setScreen(null);
        HOST.player.moveTo(0.5D, 65.0D, 0.5D, 0.0F, 0.0F);
        // One tick lets the server apply the move before the test acts.
        FieldTestHost.tick(1);
    }

    @Test
    void periodKeyOpensFielDexOnTheFirstPokemonSignalsTheServerOnceAndClosesAfterTheSlide() throws InterruptedException {
        // The advancement granted when the FielDex opens, looked up by id so the test can check it
        // and then revoke it.
        AdvancementHolder opened = HOST.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "tutorial/field_stats_opened"));
        // run returns both the chat the player received and the screen's drawn text, so the screen
        // tag and the first party member's name show up in one string.
        String out = FieldTestHost.run("key .");
        assertTrue(out.contains("[screen FielDexScreen]") && out.contains("charizard"), out);
        assertTrue(HOST.player.getAdvancements().isDone(opened));

        // Revoking lets the last step see whether opening the FielDex a second time grants it
        // again.
        HOST.player.getAdvancements().revoke(opened, "triggered");
        // Pressing period with the FielDex open starts its close slide, so the screen is still set
        // right after the press.
        HOST.client.pressKey(KEY_PERIOD);
        assertInstanceOf(FielDexScreen.class, HOST.client.screen, "the close slide plays first");
        // Sleeps past the slide in real time and then ticks, so the screen is gone only once the
        // clock has passed the slide.
        Thread.sleep(1050L);
        FieldTestHost.tick(1);
        assertNull(HOST.client.screen);
        // Reopening sends no second signal, so the revoked advancement stays undone.
        FieldTestHost.run("key .");
        assertFalse(HOST.player.getAdvancements().isDone(opened), "field_stats_opened goes once per connection");
    }

    @Test
    void fielDexArrowKeysChangeTabAndPokemon() {
        FieldTestHost.run("key .");
        // Right switches to the stamina tab and down moves to the next member, blastoise, whose
        // stamina reads 98 of 98.
        HOST.client.pressKey(KEY_RIGHT);
        HOST.client.pressKey(KEY_DOWN);
        String shown = HOST.screenText();
        assertTrue(shown.contains("blastoise") && shown.contains("Stamina") && shown.contains("98 / 98"), shown);
    }

    @Test
    void fielDexWithAnEmptyPartySaysSo() {
        // Six nulls replace every client-side slot, leaving no Pokémon for the key to open on.
        CobblemonClient.INSTANCE.getStorage().getParty().setAll(Arrays.asList(new Pokemon[6]));
        HOST.client.pressKey(KEY_PERIOD);
        // One client tick delivers the action-bar message, and no screen opens.
        HOST.client.tick();
        assertTrue(HOST.received().contains("[action bar] Your party is empty."));
        assertNull(HOST.client.screen);
        FieldTestHost.tick(1);
    }

    @Test
    void summaryButtonOpensTheSelectedPokemonsFielDex() {
        // SummaryMixin.cfs$openFieldSurvival hands the summary's selection to openFieldDex.
        ClientWheelIntegration.openFieldDex(HOST.party.get(2));
        assertTrue(HOST.screenText().contains("venusaur"), HOST.screenText());
    }

    @Test
    void personalityChoiceWithoutAPillInHandChangesNothing() {
        // Party index 4 is alakazam.
        Pokemon alakazam = HOST.party.get(4);
        FieldPersonality before = FieldPersonality.forPokemon(alakazam);
        PersonalitySelectionScreen.open(alakazam.getUuid().toString(), "Alakazam");
        // Picks one of two button spots depending on whether the current personality is DILIGENT,
        // so the click asks for a different personality than the one held.
        String out = FieldTestHost.run(before == FieldPersonality.DILIGENT ? "click 267 70" : "click 159 70");
        assertNull(HOST.client.screen, "the button was pressed");
        assertFalse(out.contains("Personality changed"), out);
        // Without a pill the press still closes the screen, but the personality stays as it was.
        assertEquals(before, FieldPersonality.forPokemon(alakazam));
    }

    @Test
    void feedAndStaminaToastsDrawFromTheirPayloads() {
        // Each payload carries a name and text, a current and a maximum value, and 60; the feed
        // toast draws its two text lines as separate strings.
        PacketDistributor.sendToPlayer(HOST.player, new FeedFeedbackPayload("Blastoise", "Ate a Cooked Cod", "+20 hunger", 50.0D, 98.0D, 60));
        PacketDistributor.sendToPlayer(HOST.player, new StaminaStatusPayload("Pidgeot", "Resting", 40.0D, 91.0D, 60));
        // Renders one frame at mouse 0,0 with partial tick 0 and collects every string drawn.
        List<String> drawn = HOST.client.renderFrame(0, 0, 0.0F).strings();
        assertTrue(drawn.contains("Ate a Cooked Cod") && drawn.contains("+20 hunger"), drawn.toString());
        assertTrue(drawn.stream().anyMatch(text -> text.contains("Pidgeot") && text.contains("Resting")), drawn.toString());
        // The stamina toast prints 40.0 and 91.0 as whole numbers.
        assertTrue(drawn.contains("Stamina 40/91"), drawn.toString());
    }

    @Test
    void partyStaminaHudDrawsABarPerPokemonOnceItsDataArrives() {
        PartyStaminaOverlay.clear();
        // Twenty server ticks give the server time to resend the party's stamina, which refills
        // the cleared overlay.
        FieldTestHost.tick(20);
        int withData = HOST.client.renderFrame(0, 0, 0.0F).fills();
        PartyStaminaOverlay.clear();
        // The frame drawn right after a second clear has no data, so the difference in fills is
        // the bars alone.
        int without = HOST.client.renderFrame(0, 0, 0.0F).fills();
        assertEquals(12, withData - without, "a track and a fill for each of six Pokémon");
    }

    @Test
    void stormcallZonePayloadRainsAroundThePlayerUnlessAHeatWaveCoversTheColumn() {
        // Zones name their dimension by its id string, taken from the host's level.
        String dimension = HOST.level.dimension().location().toString();
        // A STORMCALL zone centred on the player's column at 0, 65, 0; the next frame uploads more
        // vertices, which is the rain.
        PacketDistributor.sendToPlayer(HOST.player, new StormcallZonePayload("test:rain", "STORMCALL", dimension, 0, 65, 0, 1, 200));
        int vertices = BufferUploader.vertices();
        HOST.client.renderFrame(0, 0, 0.0F);
        assertTrue(BufferUploader.vertices() > vertices);

        // A HEAT_WAVE over the same column makes the next frame upload no vertices, and the column
        // 0,0 reports precipitation suppressed.
        PacketDistributor.sendToPlayer(HOST.player, new StormcallZonePayload("test:heat", "HEAT_WAVE", dimension, 0, 65, 0, 1, 200));
        vertices = BufferUploader.vertices();
        HOST.client.renderFrame(0, 0, 0.0F);
        assertEquals(vertices, BufferUploader.vertices());
        assertTrue(ClientLocalWeatherZones.suppressesPrecipitation(dimension, 0, 0));

        // Resending both zones with 0 as the last value ends them, and afterwards no STORMCALL
        // zone is active in the dimension.
        PacketDistributor.sendToPlayer(HOST.player, new StormcallZonePayload("test:rain", "STORMCALL", dimension, 0, 65, 0, 1, 0));
        PacketDistributor.sendToPlayer(HOST.player, new StormcallZonePayload("test:heat", "HEAT_WAVE", dimension, 0, 65, 0, 1, 0));
        assertTrue(ClientLocalWeatherZones.active(dimension).stream().noneMatch(zone -> "STORMCALL".equals(zone.type())));
    }
}
