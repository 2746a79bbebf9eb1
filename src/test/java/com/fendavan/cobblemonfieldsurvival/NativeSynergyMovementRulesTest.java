/*
 * Checks the synergy request book and the movement orders with plain values and no world.
 * SynergyCoordinator is used with String targets so that requests can be told apart by site name,
 * and each test makes a fresh instance. tickDecision takes an order, a foreground-job flag and a
 * squared distance, and the test names give the block thresholds behind the squared numbers.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService;
import com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService.Command;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator.PendingRequest;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator.Type;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService.TickDecision.*;
import static com.fendavan.cobblemonfieldsurvival.mobility.MovementDispositionService.tickDecision;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the synergy requests and the stay/come/go orders rest on. */
class NativeSynergyMovementRulesTest {
    /**
     * Three trainer ids, created once per test run and shared by every test.
     */
    private static final UUID DEV = UUID.randomUUID(), ASH = UUID.randomUUID(), MISTY = UUID.randomUUID();

    /**
     * Uses the initiator for both trainer slots of the request, with a random id in the next slot.
     */
    private static PendingRequest<String> request(Type type, UUID initiator, boolean firstRole, String site, long expires) {
        return new PendingRequest<>(type, initiator, initiator, UUID.randomUUID(), firstRole, site, expires);
    }

    @Test
    void aRequestAsksForTheRoleItsOfferDoesNotFill() {
        // Offering the first role (true) asks for the second, and the reverse.
        assertEquals("Grass", Type.CAMPFIRE.missingRole(true));
        assertEquals("Fire", Type.CAMPFIRE.missingRole(false));
        assertEquals("Ground/Rock", Type.EARTH_REFUGE.missingRole(false));
        assertEquals("Bug", Type.IMPROVISED_BED.missingRole(false));
    }

    @Test
    void aNewOfferReplacesOnlyTheSameTrainersRequestOfThatType() {
        SynergyCoordinator<String> synergies = new SynergyCoordinator<>();
        // DEV's second campfire offer replaces DEV's first, ASH's campfire is kept, and DEV's bed
        // request is a different type and stays too. The snapshot lists ash before new, so the
        // replacement goes after the request already waiting.
        synergies.offer(request(Type.CAMPFIRE, DEV, true, "old", 600));
        synergies.offer(request(Type.CAMPFIRE, ASH, false, "ash", 600));
        synergies.offer(request(Type.IMPROVISED_BED, DEV, false, "bed", 600));
        synergies.offer(request(Type.CAMPFIRE, DEV, false, "new", 600));
        List<String> sites = synergies.snapshot(Type.CAMPFIRE, 0).stream().map(PendingRequest::target).toList();
        assertEquals(List.of("ash", "new"), sites);
        assertEquals(1, synergies.snapshot(Type.IMPROVISED_BED, 0).size());
    }

    @Test
    void requestsLastTwentyFiveSecondsIncludingTheirLastTick() {
        SynergyCoordinator<String> synergies = new SynergyCoordinator<>();
        // 100 + 500 = 600 ticks; 500 ticks is twenty-five seconds at 20 ticks per second.
        long expires = synergies.expiresAt(100);
        assertEquals(600, expires);
        synergies.offer(request(Type.EARTH_REFUGE, DEV, true, "site", expires));
        // The request is still listed at its expiry tick 600 and is gone at 601.
        assertEquals(1, synergies.snapshot(Type.EARTH_REFUGE, 600).size());
        assertEquals(0, synergies.snapshot(Type.EARTH_REFUGE, 601).size());
    }

    @Test
    void aLeavingTrainerTakesAwayTheRequestsTheyOpenedOrOffered() {
        SynergyCoordinator<String> synergies = new SynergyCoordinator<>();
        synergies.offer(request(Type.CAMPFIRE, DEV, true, "dev", 600));
        // Misty opens this request, but ASH fills the second trainer slot, so it is ASH leaving
        // that removes it.
        synergies.offer(new PendingRequest<>(Type.IMPROVISED_BED, MISTY, ASH, UUID.randomUUID(), true, "offered", 600));
        synergies.offer(request(Type.IMPROVISED_BED, MISTY, true, "misty", 600));
        // Misty's own request survives both departures.
        synergies.cancelPendingOwner(ASH);
        synergies.cancelPendingOwner(DEV);
        assertTrue(synergies.snapshot(Type.CAMPFIRE, 0).isEmpty());
        assertEquals(List.of("misty"), synergies.snapshot(Type.IMPROVISED_BED, 0).stream().map(PendingRequest::target).toList());
    }

    @Test
    void eachTrainerRunsOneJobOfATypeUntilItStops() {
        SynergyCoordinator<String> synergies = new SynergyCoordinator<>();
        // start returns the job it displaced, which is null the first time. stop returns the job
        // that was running, which is the second one.
        assertNull(synergies.start(Type.CAMPFIRE, DEV, "first"));
        assertEquals("first", synergies.start(Type.CAMPFIRE, DEV, "second"));
        assertTrue(synergies.hasActive(Type.CAMPFIRE, DEV));
        assertFalse(synergies.hasActive(Type.EARTH_REFUGE, DEV));
        assertEquals("second", synergies.stop(Type.CAMPFIRE, DEV));
        assertFalse(synergies.hasAnyActive(Type.CAMPFIRE));
    }

    @Test
    void goMovesUntilWithinTwoBlocksThenSettles() {
        Command go = new Command(DEV, "go", 0, 0, 0);
        // The distance is squared: go moves at 4.0 (two blocks) and settles just inside it.
        assertEquals(MOVE_TO_DESTINATION, tickDecision(go, false, 4.0));
        assertEquals(SETTLE_AT_DESTINATION, tickDecision(go, false, 3.9));
    }

    @Test
    void stayReturnsOnlyWhenPushedBeyondOneAndAHalfBlocks() {
        Command stay = new Command(DEV, "stay", 0, 0, 0);
        // 2.25 is 1.5 blocks squared; the stay order holds at exactly that distance and returns at
        // anything beyond it.
        assertEquals(HOLD_POSITION, tickDecision(stay, false, 2.25));
        assertEquals(RETURN_TO_ANCHOR, tickDecision(stay, false, 2.26));
    }

    @Test
    void comeFollowsBeyondFourBlocksStopsWithinTwoAndAHalfAndWaitsBetween() {
        Command come = new Command(DEV, "come", 0, 0, 0);
        // 16.0 is four blocks squared and 6.25 is 2.5 squared. The come order waits at both bounds
        // and anywhere between them, follows only past 16.0 and stops only below 6.25; a null
        // order follows.
        assertEquals(FOLLOW_OWNER, tickDecision(come, false, 16.1));
        assertEquals(WAIT, tickDecision(come, false, 16.0));
        assertEquals(WAIT, tickDecision(come, false, 6.25));
        assertEquals(STOP_NEAR_OWNER, tickDecision(come, false, 6.2));
        assertEquals(FOLLOW_OWNER, tickDecision(null, false, 20.0));
    }

    @Test
    void aForegroundJobPausesEveryOrder() {
        for (String mode : new String[] {"go", "stay", "come"}) {
            // With the foreground flag set, every mode pauses even at a squared distance of 100.
            assertEquals(PAUSE_FOR_ACTION, tickDecision(new Command(DEV, mode, 0, 0, 0), true, 100.0));
        }
        // Setting the third flag to false is enough to make the provider unavailable.
        assertTrue(MovementDispositionService.providerAvailable(true, true, true, true, false));
        assertFalse(MovementDispositionService.providerAvailable(true, true, false, true, false));
    }
}
