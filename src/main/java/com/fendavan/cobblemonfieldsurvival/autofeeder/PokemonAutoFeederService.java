/*
 * Feeds a player's party from a linked item storage. tick is throttled per owner-and-feeder key in
 * NEXT_CHECKS. For each party Pokémon with an entity, it picks enriched or basic paste, plans
 * units with AutoFeederRules, extracts them, sets hunger, adjusts friendship and sends a
 * FieldHungerPayload to the owner. Fractional friendship is carried in the Pokémon's persistent
 * data, and empty-stock warnings are rate-limited per player in EMPTY_WARNINGS;
 * clearTransientState empties both maps.
 */
package com.fendavan.cobblemonfieldsurvival.autofeeder;

import com.fendavan.cobblemonfieldsurvival.ModItems;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CareFriendshipService;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.network.FieldHungerPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PokemonAutoFeederService {
    /**
     * Persistent-data key holding the fractional friendship change carried between feeds.
     */
    private static final String FRIENDSHIP_DELTA_REMAINDER =
            "cobblemonfieldsurvival_autofeeder_friendship_delta_remainder_v2";
    /**
     * Game time before which each player is not warned again.
     */
    private static final Map<UUID, Long> EMPTY_WARNINGS = new ConcurrentHashMap<>();
    /**
     * Game time before which each owner and feeder pair is not checked again.
     */
    private static final Map<FeederKey, Long> NEXT_CHECKS = new ConcurrentHashMap<>();
    private PokemonAutoFeederService() {}

    /**
     * Scans a feeder's linked inventory and restores hunger for the owner's party.
     * Checks are throttled per owner and feeder to the configured number of ticks.
     */
    public static void tick(ServerPlayer owner, IItemHandler storage, Object feederIdentity) {
        AutoFeederConfig cfg = AutoFeederConfig.get();
        if (!cfg.enabled()) return;
        long now = owner.level().getGameTime();
        UUID ownerUuid = owner.getUUID();
        // UUID, String and Number identities are kept by value; any other object is keyed by its
        // identity hash code rather than by equals.
        Object stableIdentity = feederIdentity instanceof UUID || feederIdentity instanceof String
                || feederIdentity instanceof Number ? feederIdentity
                : System.identityHashCode(feederIdentity);
        FeederKey feederKey = new FeederKey(ownerUuid, stableIdentity);
        long next = NEXT_CHECKS.getOrDefault(feederKey, Long.MIN_VALUE);
        // The check is skipped only when the stored time is ahead by no more than max(20, 2 ×
        // checkTicks); a time further ahead counts as stale. Example with checkTicks 20 and now
        // 100: next 110 skips, next 500 runs.
        if (now < next && next - now <= Math.max(20L, cfg.checkTicks() * 2L)) return;
        // The next time is stored before the work, so a failing pass still waits a full interval.
        NEXT_CHECKS.put(feederKey, now + Math.max(1, cfg.checkTicks()));
        try {
            boolean needsPaste = false;
            for (Object pokemon : CobblemonFieldAccess.playerParty(owner)) {
                // Pokémon for which entity returns null are skipped.
                if (CobblemonFieldAccess.entity(pokemon) == null) continue;
                int maximum = FieldHungerAccess.MAXIMUM;
                int current = FieldHungerAccess.current(pokemon);
                // Enriched paste has priority and fills up to just above the fed threshold.
                int enrichedAvailable = available(storage, ModItems.ENRICHED_AUTOFEEDER_PASTE.get());
                boolean enriched = enrichedAvailable > 0 && current < enrichedTarget(maximum);
                // plan expects a fraction, so the enriched point target is divided back down; with
                // maximum 100 and enrichedTarget 75, the fraction is 0.75.
                double target = enriched ? (double) enrichedTarget(maximum) / maximum : cfg.threshold();
                int available = enriched ? enrichedAvailable : available(storage, ModItems.AUTOFEEDER_PASTE.get());
                AutoFeederRules.Plan plan = AutoFeederRules.plan(
                        current, maximum, target, cfg.restore(), available);
                int units = plan.units();
                // Nothing to do when hunger already meets the plan and no paste is lacking.
                if (current >= plan.resultingHunger() && !plan.stillNeedsPaste()) continue;
                // Zero units with a shortfall means the chosen paste is out of stock.
                if (units <= 0) {
                    needsPaste = true;
                    continue;
                }
                int consumed = consume(storage, units, enriched
                        ? ModItems.ENRICHED_AUTOFEEDER_PASTE.get() : ModItems.AUTOFEEDER_PASTE.get());
                if (consumed <= 0) {
                    needsPaste = true;
                    continue;
                }
                // Per-unit gain is computed the same way as in plan, so desired equals
                // plan.resultingHunger when every planned unit was extracted.
                int gainPerUnit = Math.max(1, (int) Math.round(cfg.restore() * maximum));
                int gain = gainPerUnit * consumed;
                int desired = Math.min(maximum, current + gain);
                // The value returned by set, not desired, is what gets sent to the client.
                int confirmed = FieldHungerAccess.set(pokemon, desired);
                // Enriched paste adds one friendship per unit; basic paste subtracts the
                // configured cost per unit through the carried remainder.
                applyFriendshipDelta(pokemon,
                        enriched ? consumed : -cfg.basicPasteFriendshipCost() * consumed);
                PacketDistributor.sendToPlayer(owner, new FieldHungerPayload(
                        CobblemonFieldAccess.uuid(pokemon).toString(), confirmed));
                if (consumed < units || plan.stillNeedsPaste()) {
                    needsPaste = true;
                }
            }
            if (needsPaste) warnEmpty(owner, cfg);
        } catch (Throwable error) {
            FailureDiagnostics.warn("autofeeder-tick", "Processing Pokémon Auto-Feeder inventory", error);
        }
    }

    public static void clearTransientState() {
        EMPTY_WARNINGS.clear();
        NEXT_CHECKS.clear();
    }

    /** Persists the fractional friendship delta until it becomes whole friendship. */
    private static void applyFriendshipDelta(Object pokemon, double delta) {
        // Near-zero deltas return early, so the tag is not rewritten.
        if (Math.abs(delta) < 1.0E-9D) return;
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            double remainder = ((Number) tag.getClass()
                    .getMethod("getDouble", String.class)
                    .invoke(tag, FRIENDSHIP_DELTA_REMAINDER)).doubleValue() + delta;
            // The whole part is taken toward zero with a 1e-9 tolerance. With a cost of 0.33 per
            // feed, three feeds total -0.99 (whole 0); a fourth reaches -1.32, giving whole -1 and
            // a stored remainder of -0.32.
            int whole = remainder >= 0D
                    ? (int) Math.floor(remainder + 1.0E-9D)
                    : (int) Math.ceil(remainder - 1.0E-9D);
            tag.getClass().getMethod("putDouble", String.class, double.class)
                    .invoke(tag, FRIENDSHIP_DELTA_REMAINDER, remainder - whole);
            if (whole != 0) CareFriendshipService.change(pokemon, whole);
        } catch (Throwable error) {
            FailureDiagnostics.warn("autofeeder-friendship",
                    "Persisting Auto-Feeder Friendship loss", error);
        }
    }

    private static int consume(IItemHandler storage, int wanted, Item item) {
        int consumed = 0;
        // Only slots holding the item are drawn from, and the loop stops once wanted units have
        // really been extracted.
        for (int slot = 0; slot < storage.getSlots() && consumed < wanted; slot++) {
            ItemStack stack = storage.getStackInSlot(slot);
            if (stack.is(item)) consumed += storage.extractItem(slot, wanted - consumed, false).getCount();
        }
        return consumed;
    }

    private static int available(IItemHandler storage, Item item) {
        int found = 0;
        for (int slot = 0; slot < storage.getSlots(); slot++) {
            ItemStack stack = storage.getStackInSlot(slot);
            // Counts are summed across every slot holding the item.
            if (stack.is(item)) found += stack.getCount();
        }
        return found;
    }

    private static int enrichedTarget(int maximum) {
        // The target is five points above the fed threshold, capped at maximum.
        return Math.min(maximum, (int) Math.round(FieldProgressionConfig.get().fedThreshold * maximum) + 5);
    }

    private static void warnEmpty(ServerPlayer player, AutoFeederConfig cfg) {
        long now = player.level().getGameTime();
        // There is one cooldown per player, shared by all of that player's feeders.
        if (now < EMPTY_WARNINGS.getOrDefault(player.getUUID(), Long.MIN_VALUE)) return;
        // The true flag shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(
                "cobblemonfieldsurvival.autofeeder.empty"), true);
        EMPTY_WARNINGS.put(player.getUUID(), now + cfg.emptyNotificationCooldownTicks());
    }

    /**
     * Record equality combines owner UUID and feeder identity, keying NEXT_CHECKS.
     */
    private record FeederKey(UUID owner, Object feederIdentity) {}
}
