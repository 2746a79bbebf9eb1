/*
 * Checks the pure client-side rules behind the field command wheel: page arithmetic, slot layout,
 * the navigation stack, pair cooldowns, portrait fit, cooldown channel lookup, party stamina
 * parsing and local weather zones. Each test calls static helpers or a fresh object directly, so
 * no running client is needed. PartyStaminaOverlay and ClientLocalWeatherZones keep state between
 * calls, and their tests end by clearing it: a blank update for the overlay, and re-upserting zone
 * "a" with 0 as its last argument for the zones.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The wheel's rules: pagination and layout, navigation, pair cooldowns, portrait placement, stamina rows, zones. */
class FieldCommandWheelRulesTest {
    @Test
    void paginationCountsSixPerPageWrapsAfterTheLastAndClampsSlices() {
        // An empty list still counts as one page. Thirteen entries make three pages of six, six
        // and one.
        assertEquals(1, FieldCommandPagination.pages(0));
        assertEquals(1, FieldCommandPagination.pages(6));
        assertEquals(3, FieldCommandPagination.pages(13));
        // Seven entries make two pages, so page 0 has a next page and page 1 has none; next from
        // page 1 wraps back to 0.
        assertTrue(FieldCommandPagination.hasNext(7, 0));
        assertFalse(FieldCommandPagination.hasNext(7, 1));
        assertEquals(1, FieldCommandPagination.next(7, 0));
        assertEquals(0, FieldCommandPagination.next(7, 1));
        List<Integer> entries = IntStream.range(0, 13).boxed().toList();
        // Page 2 of the 13 entries holds only entry 12. Page 9 is clamped down to that last page,
        // and page -1 is clamped up to page 0, the first six entries.
        assertEquals(List.of(12), FieldCommandPagination.slice(entries, 2));
        assertEquals(List.of(12), FieldCommandPagination.slice(entries, 9));
        assertEquals(entries.subList(0, 6), FieldCommandPagination.slice(entries, -1));
        assertEquals(List.of(), FieldCommandPagination.slice(List.of(), 0));
    }

    @Test
    void layoutKeepsBackAndNextOutOfTheSixEntrySlots() {
        for (List<FieldCommandLayout.Slot> slots : List.of(FieldCommandLayout.PARTY_SLOTS, FieldCommandLayout.ACTION_SLOTS)) {
            // Set.copyOf drops duplicates, so a size equal to PAGE_SIZE proves all six entry slots
            // are distinct.
            assertEquals(FieldCommandPagination.PAGE_SIZE, Set.copyOf(slots).size());
            assertFalse(slots.contains(FieldCommandLayout.BACK_OR_CLOSE));
            assertFalse(slots.contains(FieldCommandLayout.GENERAL_OR_NEXT));
        }
        assertNotEquals(FieldCommandLayout.BACK_OR_CLOSE, FieldCommandLayout.GENERAL_OR_NEXT);
        // Every Slot value appears among the POKEMON_COMMAND map's values, so each slot has a
        // command on that page.
        assertEquals(EnumSet.allOf(FieldCommandLayout.Slot.class), EnumSet.copyOf(FieldCommandLayout.POKEMON_COMMAND.values()));
    }

    @Test
    void navigationNeverPopsThePartyRootNorStacksAPageOnItself() {
        FieldCommandNavigation navigation = new FieldCommandNavigation();
        // back on a fresh stack still returns PARTY, because the root is never popped.
        assertEquals(FieldCommandPage.PARTY, navigation.back());
        navigation.push(FieldCommandPage.GENERAL);
        navigation.push(FieldCommandPage.GENERAL);
        navigation.push(null);
        // Pushing GENERAL twice and then null leaves depth 2: PARTY plus a single GENERAL.
        assertEquals(2, navigation.depth());
        assertEquals(FieldCommandPage.PARTY, navigation.back());
        assertEquals(1, navigation.depth());
    }

    @Test
    void pairCooldownWaitsForTheSlowerPartnerOfTheReadiestDistinctPair() {
        var both = new FieldCommandPairCooldown.Candidate<>("both", true, true, 0L);
        // A candidate that fills both roles cannot form a pair with itself, so it is reported as
        // not ready at 0, the same as a null list.
        assertEquals(new FieldCommandPairCooldown.Status(false, 0L), FieldCommandPairCooldown.resolve(List.of(both)));
        assertEquals(new FieldCommandPairCooldown.Status(false, 0L), FieldCommandPairCooldown.resolve(null));
        var fire = new FieldCommandPairCooldown.Candidate<>("fire", true, false, 1200L);
        var grass = new FieldCommandPairCooldown.Candidate<>("grass", false, true, 300L);
        var slowGrass = new FieldCommandPairCooldown.Candidate<>("slow", false, true, 9000L);
        // The readiest distinct pair is fire (1200) with grass (300), not slowGrass (9000), and
        // the status follows the slower partner, fire. The tests expect 1200 to be reported as 2
        // here and 300 as 1 below.
        assertEquals(new FieldCommandPairCooldown.Status(true, 2L), FieldCommandPairCooldown.resolve(List.of(fire, slowGrass, grass)));
        var readyFire = new FieldCommandPairCooldown.Candidate<>("ready", true, false, -500L);
        // A negative value for the fire partner leaves grass as the slower one.
        assertEquals(new FieldCommandPairCooldown.Status(true, 1L), FieldCommandPairCooldown.resolve(List.of(readyFire, grass)));
    }

    @Test
    void radialPortraitIsCentredOnTheScaledCobblemonIcon() {
        assertEquals(new PokemonSpriteFit.Rect(10, 0, 36, 36), RadialPortraitLayout.fitAtCobblemonIconAnchor(40.0F, 20.0F, 36));
        // A zero icon size still gives a 1×1 rect at (8, 8) rather than an empty one.
        assertEquals(new PokemonSpriteFit.Rect(8, 8, 1, 1), RadialPortraitLayout.fitAtCobblemonIconAnchor(0.0F, 0.0F, 0));
    }

    @Test
    void cooldownChannelsReadTheNamesTheServerSends() {
        assertEquals(FieldCommandCooldownChannel.WATER_SPRAY, FieldCommandCooldownChannel.forAction("spray_me"));
        assertEquals(FieldCommandCooldownChannel.HEAT_WAVE, FieldCommandCooldownChannel.forAction("heatwave"));
        // Names the server does not use, and null, fall back to NONE instead of throwing.
        assertEquals(FieldCommandCooldownChannel.NONE, FieldCommandCooldownChannel.forAction("Buff"));
        assertEquals(FieldCommandCooldownChannel.NONE, FieldCommandCooldownChannel.forAction(null));
    }

    @Test
    void partyStaminaRowsDropMalformedEntriesAndClampTheCurrentValue() {
        UUID good = UUID.randomUUID(), over = UUID.randomUUID(), zeroMax = UUID.randomUUID();
        // Rows are split by ';' and fields by ','. good has 10 of 40, so ratio 0.25 with both
        // flags set. over has 90 of 40 and is clamped to 1.0. zeroMax has a maximum of 0 and is
        // dropped, as are the row with a malformed UUID and the row with a non-numeric current
        // value.
        PartyStaminaOverlay.update(good + ",10,40,1,1;" + over + ",90,40,0;" + zeroMax + ",5,0,0;bad,1,2,0;" + UUID.randomUUID() + ",x,2,0");
        assertEquals(0.25D, PartyStaminaOverlay.ratio(good, -1.0D));
        assertTrue(PartyStaminaOverlay.isExhausted(good) && PartyStaminaOverlay.isRested(good));
        assertEquals(1.0D, PartyStaminaOverlay.ratio(over, -1.0D));
        assertFalse(PartyStaminaOverlay.hasEntry(zeroMax));
        // A blank update clears every entry.
        PartyStaminaOverlay.update(" ");
        assertFalse(PartyStaminaOverlay.hasEntry(good));
    }

    @Test
    void weatherZonesCoverWholeChunksAroundTheCentreAndExpireOrRemove() {
        ClientLocalWeatherZones.upsert("a", "HEAT_WAVE", "minecraft:overworld", -1, 64, 0, 0, 100);
        // The points fit a zone covering only chunk (-1, 0), i.e. blocks x -16..-1 and z 0..15.
        // (-16, 15) is its far corner and (0, 0) is the first block outside it.
        assertTrue(ClientLocalWeatherZones.inside("HEAT_WAVE", "minecraft:overworld", -16, 15));
        assertFalse(ClientLocalWeatherZones.inside("HEAT_WAVE", "minecraft:overworld", 0, 0));
        assertFalse(ClientLocalWeatherZones.inside("HEAT_WAVE", "minecraft:the_nether", -16, 15));
        assertFalse(ClientLocalWeatherZones.suppressesPrecipitation("minecraft:overworld", 0, 0));
        // Upserting the same id replaces zone "a"; with 0 as the last argument no zone stays
        // active.
        ClientLocalWeatherZones.upsert("a", "HEAT_WAVE", "minecraft:overworld", -1, 64, 0, 0, 0);
        assertTrue(ClientLocalWeatherZones.active("minecraft:overworld").isEmpty());
    }
}
