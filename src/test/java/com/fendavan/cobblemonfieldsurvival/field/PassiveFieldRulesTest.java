/*
 * Checks the pure numeric rules behind the passive field handlers and the vanilla-processing
 * mixins: processing speed and tick permits, ghost concealment, fighting damage support, and field
 * hunger drain. Each rule is a static function called with plain numbers, so edge inputs such as
 * NaN, negative values and boundary equality can be tested directly.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendavan.cobblemonfieldsurvival.processing.OrdinaryProcessingRules;
import org.junit.jupiter.api.Test;

/** The pure rules under the passive handlers and the vanilla-processing mixins. */
class PassiveFieldRulesTest {
    @Test
    void processingSpeedRisesFromBaseToNormalThenShinyMaximum() {
        // With base 0.67, normal 1.0 and shiny 1.05: 0 gives the base, 0.5 gives the midpoint 0.67
        // + 0.5 × 0.33 = 0.835, and 1 gives normal. 9 gives no more than the 1.05 maximum. NaN and
        // negative inputs fall back to the base.
        assertEquals(0.67D, OrdinaryProcessingRules.multiplier(0.0D, 0.67D, 1.0D, 1.05D), 1e-9);
        assertEquals(0.835D, OrdinaryProcessingRules.multiplier(0.5D, 0.67D, 1.0D, 1.05D), 1e-9);
        assertEquals(1.0D, OrdinaryProcessingRules.multiplier(1.0D, 0.67D, 1.0D, 1.05D), 1e-9);
        assertEquals(1.05D, OrdinaryProcessingRules.multiplier(9.0D, 0.67D, 1.0D, 1.05D), 1e-9);
        assertEquals(0.67D, OrdinaryProcessingRules.multiplier(Double.NaN, 0.67D, 1.0D, 1.05D), 1e-9);
        assertEquals(0.67D, OrdinaryProcessingRules.multiplier(-2.0D, 0.67D, 1.0D, 1.05D), 1e-9);
    }

    @Test
    void processingPermitLetsThroughTheMultipliersShareOfTicks() {
        int half = 0;
        int twoThirds = 0;
        // Over 300 ticks with phase 7, a rate of 0.5 permits exactly 150 ticks and 2/3 permits
        // exactly 200, so permits are spread deterministically. A rate of 1 permits every tick,
        // while 0 and NaN permit none.
        for (long tick = 0; tick < 300; tick++) {
            if (OrdinaryProcessingRules.permit(tick, 7, 0.5D)) half++;
            if (OrdinaryProcessingRules.permit(tick, 7, 2.0D / 3.0D)) twoThirds++;
            assertTrue(OrdinaryProcessingRules.permit(tick, 7, 1.0D));
            assertFalse(OrdinaryProcessingRules.permit(tick, 7, 0.0D));
            assertFalse(OrdinaryProcessingRules.permit(tick, 7, Double.NaN));
        }
        assertEquals(150, half);
        assertEquals(200, twoThirds);
        assertTrue(OrdinaryProcessingRules.permit(3, 0, 0.5D) != OrdinaryProcessingRules.permit(3, 1, 0.5D), "the phase shifts the pattern");
    }

    @Test
    void ghostConcealmentBlocksOnlyBeyondTheConcealedRange() {
        // Acquisition is blocked only when the first value strictly exceeds the second; equal
        // values (144 and 144) do not block.
        assertTrue(GhostPresenceHandler.shouldPreventAcquisition(145.0D, 144.0D));
        assertFalse(GhostPresenceHandler.shouldPreventAcquisition(144.0D, 144.0D));
        assertFalse(GhostPresenceHandler.shouldPreventAcquisition(100.0D, 144.0D));
    }

    @Test
    void fightingSupportNeverTurnsDamageNegativeAndIgnoresBadProtection() {
        // NaN and 0 both give no support at all, and 0.5 gives more than the 0.05 passed in.
        assertEquals(0.0D, FightingSupportRules.support(Double.NaN, 0.05D, 0.25D, 0.3D));
        assertEquals(0.0D, FightingSupportRules.support(0.0D, 0.05D, 0.25D, 0.3D));
        assertTrue(FightingSupportRules.support(0.5D, 0.05D, 0.25D, 0.3D) > 0.05D);
        // A 0.2 bonus turns 1.0 outgoing damage into 1.2, and a negative bonus is ignored.
        // Incoming 1.0 becomes 0.8, and 4.0 against 6.0 is clamped at 0 rather than going
        // negative.
        assertEquals(1.2D, FightingSupportRules.outgoing(1.0D, 0.2D), 1e-9);
        assertEquals(1.0D, FightingSupportRules.outgoing(1.0D, -0.5D), 1e-9);
        assertEquals(0.8D, FightingSupportRules.incoming(1.0D, 0.2D), 1e-9);
        assertEquals(0.0D, FightingSupportRules.incoming(4.0D, 6.0D), 1e-9);
        assertFalse(FightingSupportRules.shouldScaleDamage(true));
    }

    @Test
    void fieldHungerDrainCarriesFractionsAndStopsAtZero() {
        // The numbers fit 30/60 = 0.5 lost per call. The first call keeps 50 and carries 0.5; the
        // second reaches a whole point and drops to 49 with a loss of 1.
        FieldHungerRules.DrainStep step = FieldHungerRules.drain(50, 0.0D, 30.0D, 60.0D);
        assertEquals(50, step.value());
        assertEquals(0.5D, step.remainder(), 1e-9);
        step = FieldHungerRules.drain(50, step.remainder(), 30.0D, 60.0D);
        assertEquals(49, step.value());
        assertEquals(1, step.loss());
        // 300/60 would be 5, but the value stops at 0, so the loss is only 1.
        step = FieldHungerRules.drain(1, 0.0D, 300.0D, 60.0D);
        assertEquals(0, step.value());
        assertEquals(1, step.loss());
        assertEquals(FieldHungerRules.Activity.FIELD_ACTION, FieldHungerRules.activity(false, true, true));
        assertEquals(FieldHungerRules.Activity.PASSIVE_ACTIVE, FieldHungerRules.activity(true, true, false));
        assertEquals(0.0D, FieldHungerRules.ratePerMinute(FieldHungerRules.Activity.FIELDED, 0, Double.NaN, 1, 2));
        // With 0.3, a value of 30 is not hungry and 29 is.
        assertTrue(FieldHungerRules.isHungry(29, 0.3D));
        assertFalse(FieldHungerRules.isHungry(30, 0.3D));
    }
}
