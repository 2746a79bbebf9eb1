/*
 * Handles a player right-clicking one of their own Pokémon while holding one of this mod's
 * consumables, on the server side only. Autofeeder pastes are refused with a hint, the personality
 * pill only asks the client to open a screen, and every other item goes to its use method. Each
 * use method changes the Pokémon, sends a sync payload or a chat message, and returns whether the
 * item should be used up. The handler then removes one item outside creative mode and cancels the
 * event, so no other right-click handling runs on the Pokémon. Stamina pill doses are counted in
 * the Pokémon's persistent data under two keys, which limits how many pills fit into one course.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.field.CareFriendshipService;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.network.FavoriteFoodSyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.OpenPersonalityScreenPayload;
import com.fendavan.cobblemonfieldsurvival.network.PersonalitySyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.TemperSyncPayload;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PillInteractionHandler {
    /**
     * Persistent-data key for the number of stamina pill doses in the current course.
     */
    private static final String DOSES_KEY =
            "cobblemonfieldsurvival_stamina_pill_doses";
    /**
     * Persistent-data key for the game tick of the most recent stamina pill dose.
     */
    private static final String LAST_DOSE_KEY =
            "cobblemonfieldsurvival_stamina_pill_last_tick";
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second; a longer gap since the last
     * dose starts a new course.
     */
    private static final long COURSE_RESET_TICKS = 6000L;

    @SubscribeEvent
    public void onPokemonInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // Only the server instance of the event acts; the client-side firing returns here and
        // changes nothing.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof PokemonEntity target)) return;

        UUID ownerId = target.getOwnerUUID();
        // Wild Pokémon have no owner UUID and are skipped, as are Pokémon owned by someone else.
        if (ownerId == null || !ownerId.equals(player.getUUID())) return;

        ItemStack held = event.getItemStack();

        // The pastes are cancelled with SUCCESS so holding them never triggers other right-click
        // behaviour on the Pokémon; the message goes to the action bar.
        if (held.is(ModItems.AUTOFEEDER_PASTE.get())
                || held.is(ModItems.ENRICHED_AUTOFEEDER_PASTE.get())) {
            player.displayClientMessage(
                    Component.translatable("cobblemonfieldsurvival.autofeeder.manual_only")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        boolean isStaminaPill = held.is(ModItems.STAMINA_PILL.get());
        boolean isExhaustionPill = held.is(ModItems.EXHAUSTION_PILL.get());
        boolean isSplitPill = held.is(ModItems.SPLIT_PILL.get());
        boolean isPersonalityPill = held.is(ModItems.PERSONALITY_PILL.get());
        boolean isTasteCandy = held.is(ModItems.TASTE_CANDY.get());
        boolean isTemperPill = held.is(ModItems.TEMPER_PILL.get());
        boolean isFriendshipPill = held.is(ModItems.FRIENDSHIP_PILL.get());
        // Any other item returns without cancelling, so normal interaction continues untouched.
        if (!isStaminaPill && !isExhaustionPill && !isSplitPill
                && !isPersonalityPill && !isTasteCandy && !isTemperPill
                && !isFriendshipPill) {
            return;
        }

        Pokemon pokemon = target.getPokemon();
        // The personality pill is never consumed here; the payload carries the Pokémon UUID and
        // its display name for the client screen.
        if (isPersonalityPill) {
            PacketDistributor.sendToPlayer(player, new OpenPersonalityScreenPayload(
                    pokemon.getUuid().toString(), pokemon.getDisplayName(true).getString()));
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        // Exactly one flag is true at this point, so the final branch needs no check of its own
        // and means the friendship pill.
        boolean consumed = isStaminaPill
                ? useStaminaPill(player, pokemon)
                : isExhaustionPill
                ? useExhaustionPill(player, pokemon)
                : isSplitPill
                ? useSplitPill(player, pokemon)
                : isTasteCandy
                ? useTasteCandy(player, pokemon)
                : isTemperPill
                ? useTemperPill(player, pokemon)
                : useFriendshipPill(player, pokemon);
        // A refused or failed use leaves the stack and the event untouched.
        if (!consumed) return;

        // Creative-mode players keep the item.
        if (!player.getAbilities().instabuild) held.shrink(1);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }


    private static boolean useFriendshipPill(ServerPlayer player, Pokemon pokemon) {
        // Clamps friendship to 0..255 before FriendshipPillRules decides.
        int current = Math.max(0, Math.min(255, pokemon.getFriendship()));
        if (!FriendshipPillRules.canUse(current)) {
            player.displayClientMessage(Component.literal(
                    "This Pokémon already has at least 50 Friendship.")
                    .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        pokemon.setFriendship(FriendshipPillRules.result(current), false);
        player.displayClientMessage(Component.literal(
                pokemon.getDisplayName(true).getString() + " now has 50 Friendship.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    /**
     * Docile is the lowest temper and is refused; otherwise the lowered temper is sent to the
     * client by enum name.
     */
    private static boolean useTemperPill(ServerPlayer player, Pokemon pokemon) {
        try {
            var current = TemperTrustManager.temper(pokemon);
            if (current == TemperTrustManager.Temper.DOCILE) {
                player.displayClientMessage(Component.literal("This Pokémon is already Docile.")
                        .withStyle(ChatFormatting.GRAY), false);
                return false;
            }
            var lowered = TemperTrustManager.lower(pokemon);
            PacketDistributor.sendToPlayer(player, new TemperSyncPayload(
                    pokemon.getUuid().toString(), lowered.name()));
            player.displayClientMessage(Component.literal(
                    pokemon.getDisplayName(true).getString() + " is now "
                            + lowered.display() + ".").withStyle(ChatFormatting.LIGHT_PURPLE),
                    false);
            return true;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not apply Temper Pill: " + error);
            return false;
        }
    }

    private static boolean useTasteCandy(ServerPlayer player, Pokemon pokemon) {
        // The seed mixes the world's game time with a fresh random long, so two uses in the same
        // tick can still differ.
        String previous = PokemonFoodRegistry.favoriteFood(pokemon);
        String selected = PokemonFoodRegistry.rerollFavorite(
                pokemon, player.serverLevel().getGameTime() ^ player.getRandom().nextLong());
        // A blank or unchanged result counts as a failed use and the candy is kept.
        if (selected.isBlank() || selected.equals(previous)) {
            player.displayClientMessage(
                    Component.literal("This Pokémon has no other valid favorite food.")
                            .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        PacketDistributor.sendToPlayer(player,
                new FavoriteFoodSyncPayload(pokemon.getUuid().toString(), selected));
        player.displayClientMessage(Component.literal(
                pokemon.getDisplayName(true).getString() + " now favors "
                        + PokemonFoodRegistry.displayName(selected) + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }


    private static boolean useSplitPill(ServerPlayer player, Pokemon pokemon) {
        try {
            FieldPersonality current = FieldPersonality.forPokemon(pokemon);
            FieldPersonality[] values = FieldPersonality.values();
            // Pick a random personality other than the current one.
            int index = player.getRandom().nextInt(values.length - 1);
            if (index >= current.ordinal()) index++;
            FieldPersonality next = values[index];
            FieldPersonality.set(pokemon, next);
            PacketDistributor.sendToPlayer(player,
                    new PersonalitySyncPayload(pokemon.getUuid().toString(), next.name()));
            player.displayClientMessage(Component.literal(
                    pokemon.getDisplayName(true).getString() + " is now " + pretty(next.name()) + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            return true;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not apply Split Pill: " + error);
            return false;
        }
    }

    /**
     * Turns an enum name into display text: "SOME_NAME" becomes "Some name". Expects a non-empty
     * name.
     */
    private static String pretty(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Fainted Pokémon are refused before any dose is counted.
     */
    private static boolean useStaminaPill(ServerPlayer player, Pokemon pokemon) {
        if (pokemon.isFainted()) {
            player.displayClientMessage(Component.literal(
                    "A fainted Pokémon must be revived before it can take medicine.")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            long now = player.serverLevel().getGameTime();
            // The persistent-data object is handled only through reflective getLong, getInt,
            // putInt and putLong calls by name.
            long lastDose = ((Number) tag.getClass().getMethod("getLong", String.class)
                    .invoke(tag, LAST_DOSE_KEY)).longValue();
            // Example: doses at ticks 100, 200 and 300 count 1, 2 and 3; a dose at 400 counts 4
            // and overdoses. A dose at 6400 after the last at 300 has a gap of 6100 above 6000, so
            // the count restarts at 1. Every dose moves the last-dose tick, so steady dosing never
            // resets.
            int doses = now - lastDose > COURSE_RESET_TICKS
                    ? 0 : ((Number) tag.getClass().getMethod("getInt", String.class)
                    .invoke(tag, DOSES_KEY)).intValue();
            doses++;
            tag.getClass().getMethod("putInt", String.class, int.class)
                    .invoke(tag, DOSES_KEY, doses);
            tag.getClass().getMethod("putLong", String.class, long.class)
                    .invoke(tag, LAST_DOSE_KEY, now);
            // The friendship cost and the +20 stamina apply on every dose, the overdosing one
            // included.
            reduceFriendship(pokemon, 1);
            PokemonStaminaAccess.set(pokemon, PokemonStaminaAccess.current(pokemon) + 20.0);
            if (doses > 3) {
                // Zero health faints the Pokémon; the overdose flag then blocks the exhaustion
                // pill until revival and camp rest.
                pokemon.setCurrentHealth(0);
                PokemonStaminaAccess.overdose(pokemon);
                CareFriendshipService.applyOverdoseLoss(pokemon);
                TutorialAdvancements.grant(player, TutorialAdvancements.FIRST_OVERDOSE);
                player.displayClientMessage(Component.literal(
                        pokemon.getDisplayName(true).getString() + " overdosed, fainted, and became"
                                + " exhausted. It needs revival and sheltered camp rest.")
                        .withStyle(ChatFormatting.RED), false);
            } else {
                // Regular doses report on the action bar, while the overdose message goes to chat.
                player.displayClientMessage(Component.literal(
                        pokemon.getDisplayName(true).getString() + " recovered 20 stamina (-1 friendship). Dose "
                                + doses + "/3.").withStyle(ChatFormatting.AQUA), true);
            }
            return true;
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not apply Stamina Pill: " + error);
            return false;
        }
    }

    /**
     * Only exhausted, non-overdosed Pokémon qualify. It costs 5 friendship, clears exhaustion and
     * adds 10 stamina. Unlike the other pills it has no catch, so errors are not turned into a
     * refused use.
     */
    private static boolean useExhaustionPill(ServerPlayer player, Pokemon pokemon) {
        if (!PokemonStaminaAccess.exhausted(pokemon)) {
            player.displayClientMessage(Component.literal("This Pokémon is not exhausted.")
                    .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        if (PokemonStaminaAccess.overdosed(pokemon)) {
            player.displayClientMessage(Component.literal(
                    "An overdose cannot be bypassed: revive this Pokémon, then let it rest at a sheltered campfire.")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        reduceFriendship(pokemon, 5);
        PokemonStaminaAccess.clearExhausted(pokemon);
        PokemonStaminaAccess.set(pokemon, PokemonStaminaAccess.current(pokemon) + 10.0);
        player.displayClientMessage(Component.literal(
                pokemon.getDisplayName(true).getString()
                        + " is no longer exhausted and recovered 10 stamina (-5 friendship).")
                .withStyle(ChatFormatting.BLUE), true);
        return true;
    }

    /**
     * Friendship never drops below 0: a Pokémon at 3 losing 5 ends at 0.
     */
    private static void reduceFriendship(Pokemon pokemon, int amount) {
        pokemon.setFriendship(Math.max(0, pokemon.getFriendship() - amount), false);
    }
}
