/*
 * Redirects the default-argument friendship call inside PlayerPartyStore.onSecondPassed so it
 * reaches Cobblemon only after enough credited seconds build up. The counter lives in each
 * Pokémon's persistent data under ELAPSED_KEY and is read and written reflectively;
 * cfs$incrementNative makes the real call, and any failure in the bookkeeping falls back to
 * calling it unconditionally.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;

import java.lang.reflect.InvocationTargetException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Rate-limits Cobblemon's native friendship increment in {@code onSecondPassed} without
 * changing the friendship formula. Each native increment counts as 120 seconds toward the
 * configured interval; the increment is only passed through once that interval is reached.
 */
@Mixin(targets = "com.cobblemon.mod.common.api.storage.party.PlayerPartyStore", remap = false)
public abstract class PlayerPartyStoreFriendshipMixin {
    private static final String ELAPSED_KEY =
            "cobblemonfieldsurvival_native_friendship_elapsed_seconds";
    private static final int FORCED_PROGRESS_INTERVAL_SECONDS = 120;

    @Redirect(
            method = "onSecondPassed",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;"
                            + "incrementFriendship$default("
                            + "Lcom/cobblemon/mod/common/pokemon/Pokemon;IZILjava/lang/Object;)Z"
            )
    )
    private boolean cfs$rateLimitNativeFriendship(
            Pokemon pokemon,
            int amount,
            boolean boost,
            int mask,
            Object marker
    ) {
        // The interval never drops below 120, so with a lower configured value every native
        // increment passes through.
        int interval = Math.max(
                FORCED_PROGRESS_INTERVAL_SECONDS,
                FieldProgressionConfig.get().nativeFieldedFriendshipIntervalSeconds
        );
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            // Each redirected call credits 120 seconds on top of the stored value, using getInt
            // looked up at runtime on the tag's class.
            int elapsed = ((Number) tag.getClass()
                    .getMethod("getInt", String.class)
                    .invoke(tag, ELAPSED_KEY)).intValue()
                    + FORCED_PROGRESS_INTERVAL_SECONDS;
            // Example with interval 300: a stored 0 becomes 120, then 240, both suppressed; the
            // third call reaches 360, passes and stores 60, so the next pass comes two calls later
            // at 300.
            if (elapsed < interval) {
                tag.getClass()
                        .getMethod("putInt", String.class, int.class)
                        .invoke(tag, ELAPSED_KEY, elapsed);
                return false;
            }
            // Storing the remainder instead of zero carries leftover seconds into the next
            // interval.
            tag.getClass()
                    .getMethod("putInt", String.class, int.class)
                    .invoke(tag, ELAPSED_KEY, elapsed % interval);
        } catch (Throwable ignored) {
            // If unexpected Cobblemon internals change, preserve its native friendship tick.
            return cfs$incrementNative(pokemon, amount, boost, mask, marker);
        }
        // The mask and marker arguments are passed on to the default-argument bridge, so the
        // native default for boost still applies.
        return cfs$incrementNative(pokemon, amount, boost, mask, marker);
    }

    private static boolean cfs$incrementNative(
            Pokemon pokemon, int amount, boolean boost, int mask, Object marker) {
        try {
            return (Boolean) Pokemon.class.getMethod("incrementFriendship$default", Pokemon.class,
                            int.class, boolean.class, int.class, Object.class)
                    .invoke(null, pokemon, amount, boost, mask, marker);
        } catch (InvocationTargetException e) {
            // InvocationTargetException is a ReflectiveOperationException, so catching it first
            // keeps failures raised by the call itself out of the fallback; an unchecked cause is
            // rethrown as is, anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            // Reached only when the bridge cannot be found or invoked; this direct call passes
            // boost explicitly and drops the mask.
            return pokemon.incrementFriendship(amount, boost);
        }
    }
}
