/*
 * Reads and compacts Traveler's Backpack storage through reflection. api() resolves the mod's
 * utility class, backpack item class, storage-only slot supplier and methods lazily under
 * double-checked locking, and caches them in a volatile field. open() collects storage handlers
 * from backpack stacks in the player's inventory and from the worn backpack into a Session. The
 * Session can list the non-empty stacks or merge partial stacks and then synchronise the player.
 * Any reflection failure calls disable(), which switches the integration off for good, logs once,
 * and leaves callers with an empty session or partial results.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Narrow, reflection-backed access to Traveler's Backpack storage. */
public final class TravelersBackpackIntegration {
    /**
     * Cached binding. It is volatile so that the fast path in api() sees the fully built record
     * published from the locked block.
     */
    private static volatile Api api;
    /**
     * Once set it is never cleared, so api() stops retrying and disable() stops logging.
     */
    private static volatile boolean unavailable;

    private TravelersBackpackIntegration() {
    }

    /**
     * Returns EMPTY when the mod is off or no backpack storage is found. Callers can therefore
     * always use the result without a null check.
     */
    public static Session open(ServerPlayer player) {
        var binding = api();
        if (binding == null) {
            return Session.EMPTY;
        }
        try {
            var handlers = new ArrayList<>();
            // An identity set, so the same stack instance is never wrapped twice, for example the
            // worn backpack if it is also reached through the inventory. Separate stacks that
            // happen to be equal are each included.
            var seen = Collections.newSetFromMap(new IdentityHashMap<ItemStack, Boolean>());
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                var stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty() && binding.itemType().isInstance(stack.getItem()) && seen.add(stack)) {
                    // The storage-only slot selection is fetched from the mod's supplier on each
                    // wrap.
                    addHandler(handlers, binding.wrapper().invoke(null, player, stack, binding.storageOnly().get()));
                }
            }
            var worn = (ItemStack) binding.wearing().invoke(null, player);
            // The worn stack may be null, so it is checked before any other test.
            if (worn != null && !worn.isEmpty() && binding.itemType().isInstance(worn.getItem()) && seen.add(worn)) {
                addHandler(handlers, binding.wrapper().invoke(null, player, worn, binding.storageOnly().get()));
            }
            return handlers.isEmpty()
                    ? Session.EMPTY
                    : new Session(player, binding.synchronise(), handlers);
        } catch (Throwable error) {
            disable("could not open backpack storage", error);
            return Session.EMPTY;
        }
    }

    private static Api api() {
        var local = api;
        if (local != null) {
            return local;
        }
        // Refuses quickly before taking the lock once the integration is disabled or the mod is
        // absent.
        if (unavailable || !PlatformServices.environment().isModLoaded("travelersbackpack")) {
            return null;
        }
        synchronized (TravelersBackpackIntegration.class) {
            // The checks are repeated inside the lock, so concurrent first calls resolve the
            // reflection only once.
            if (api != null) {
                return api;
            }
            if (unavailable) {
                return null;
            }
            try {
                var utils = Class.forName("com.tiviacz.travelersbackpack.capability.AttachmentUtils");
                var itemType = Class.forName("com.tiviacz.travelersbackpack.items.TravelersBackpackItem");
                @SuppressWarnings("unchecked")
                var storageOnly = (Supplier<int[]>) utils.getField("STORAGE_ONLY").get(null);
                api = new Api(
                        itemType,
                        storageOnly,
                        utils.getMethod("getBackpackWrapper", Player.class, ItemStack.class, int[].class),
                        utils.getMethod("getWearingBackpack", Player.class),
                        utils.getMethod("synchronise", Player.class));
                return api;
            } catch (Throwable error) {
                disable("API is incompatible", error);
                return null;
            }
        }
    }

    private static void disable(String reason, Throwable error) {
        if (unavailable) {
            return;
        }
        unavailable = true;
        // Clearing the cache sends later api() calls to the unavailable check. Sessions that are
        // already open keep their handlers.
        api = null;
        System.err.println("[Cobblemon Field Survival] Traveler's Backpack integration disabled (" + reason
                + "); inventory fallback remains available: " + error.getClass().getSimpleName()
                + ": " + error.getMessage());
    }

    /**
     * Keeps the result of the wrapper's getStorage as a handler, and skips a null wrapper or a
     * null storage. Reflection errors propagate to open's catch.
     */
    private static void addHandler(List<Object> handlers, Object wrapper) throws Exception {
        if (wrapper == null) {
            return;
        }
        var storage = wrapper.getClass().getMethod("getStorage").invoke(wrapper);
        if (storage != null) {
            handlers.add(storage);
        }
    }

    /**
     * Holds the handlers gathered at open time. Its player and synchronise fields are null only
     * for EMPTY, and in that case mergeAndSave skips the sync.
     */
    public static final class Session {
        private static final Session EMPTY = new Session(null, null, List.of());
        private final ServerPlayer player;
        private final Method synchronise;
        private final List<Object> handlers;

        private Session(ServerPlayer player, Method synchronise, List<Object> handlers) {
            this.player = player;
            this.synchronise = synchronise;
            this.handlers = handlers;
        }

        public boolean available() {
            return !handlers.isEmpty();
        }

        /**
         * Looks up getSlots and getStackInSlot by name on each handler and adds the returned stack
         * objects as they are. If something fails, it returns the stacks gathered so far.
         */
        public List<ItemStack> stacks() {
            var result = new ArrayList<ItemStack>();
            try {
                for (var handler : handlers) {
                    int slots = (Integer) handler.getClass().getMethod("getSlots").invoke(handler);
                    var get = handler.getClass().getMethod("getStackInSlot", int.class);
                    for (int slot = 0; slot < slots; slot++) {
                        var stack = (ItemStack) get.invoke(handler, slot);
                        if (!stack.isEmpty()) {
                            result.add(stack);
                        }
                    }
                }
            } catch (Throwable error) {
                disable("could not read backpack storage", error);
            }
            return result;
        }

        /**
         * Compacts each handler separately. Each non-empty slot pulls matching items from later
         * slots until it is full, and the method returns how many slots were emptied. For example,
         * with a maximum of 64, slot 0 holding 40 and slot 3 holding 30 of the same item: moved =
         * min(30, 24) = 24, leaving 64 and 6. If slot 3 held 10 instead, all 10 move and freed
         * goes up by 1.
         */
        public int mergeAndSave() {
            int freed = 0;
            try {
                for (var handler : handlers) {
                    var type = handler.getClass();
                    int slots = (Integer) type.getMethod("getSlots").invoke(handler);
                    var get = type.getMethod("getStackInSlot", int.class);
                    var set = type.getMethod("setStackInSlot", int.class, ItemStack.class);
                    for (int targetSlot = 0; targetSlot < slots; targetSlot++) {
                        var target = (ItemStack) get.invoke(handler, targetSlot);
                        if (target.isEmpty()) {
                            continue;
                        }
                        for (int sourceSlot = targetSlot + 1; sourceSlot < slots; sourceSlot++) {
                            var source = (ItemStack) get.invoke(handler, sourceSlot);
                            // Stacks merge only when both the item and its components match.
                            if (!source.isEmpty() && ItemStack.isSameItemSameComponents(target, source)) {
                                int moved = Math.min(source.getCount(), target.getMaxStackSize() - target.getCount());
                                if (moved > 0) {
                                    target.grow(moved);
                                    source.shrink(moved);
                                    // Both slots are written back after every move so the handler
                                    // holds the new counts. A source that has been emptied is
                                    // written as ItemStack.EMPTY.
                                    set.invoke(handler, targetSlot, target);
                                    set.invoke(handler, sourceSlot, source.isEmpty() ? ItemStack.EMPTY : source);
                                    if (source.isEmpty()) {
                                        freed++;
                                    }
                                }
                            }
                        }
                        // The target slot is written again even when nothing moved into it.
                        set.invoke(handler, targetSlot, target);
                    }
                }
                // The player is synchronised once, after all handlers have been processed.
                if (player != null && synchronise != null) {
                    synchronise.invoke(null, player);
                }
            } catch (Throwable error) {
                // A failure partway through leaves the moves already written in place, and the
                // count reached so far is returned.
                disable("could not save backpack storage", error);
            }
            return freed;
        }
    }

    private record Api(Class<?> itemType, Supplier<int[]> storageOnly,
            Method wrapper, Method wearing, Method synchronise) {
    }
}
