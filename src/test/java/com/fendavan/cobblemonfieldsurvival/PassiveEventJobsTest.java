/*
 * Checks how the mod reacts to Cobblemon battle and Pokémon events, its per-tick party services,
 * and its first-login message. Battle tests build PokemonBattle objects by hand and start them
 * through BattleRegistry.startBattle. That call returns a refusal Component, or null once the
 * battle starts; the tests then end or close the battle. Friendship amounts come from
 * FieldProgressionConfig, so the expectations follow whatever is configured. Tick-driven tests
 * change stamina or hunger through the access classes, tick the shared host, and then read
 * friendship, persistent-data keys, chat, or payloads recorded on the player's connection. Several
 * of these tests restore what they changed in finally, because HOST is shared.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.network.FieldHungerPayload;
import com.fendavan.cobblemonfieldsurvival.network.PartyStaminaPayload;
import example.ExampleHost;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

/** Cobblemon events, party tick services and login. */
class PassiveEventJobsTest {
    private static final ExampleHost HOST = FieldTestHost.host();

    /**
     * Returns a fresh level-5 pidgey that is in no party and has no entity. Tests use it as the
     * opponent or as a benched member.
     */
    private static Pokemon wild() {
        return new Pokemon(PokemonSpecies.getByName("pidgey"), 5);
    }

    /**
     * Returns the payloads of one type sent after index from. Callers record from before acting,
     * so earlier traffic is ignored. toList copies the filtered view.
     */
    private static <T extends CustomPacketPayload> List<T> sentSince(int from, Class<T> type) {
        List<CustomPacketPayload> sent = HOST.player.connection.sentPayloads;
        return sent.subList(from, sent.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void exhaustedSentOutPokemonCancelsBattleStart() {
        Pokemon member = HOST.party.get(0);
        // The first party member is out in the world. Zero stamina makes it exhausted, so
        // startBattle must refuse the battle and register none.
        PokemonStaminaAccess.set(member, 0.0D);
        try {
            PokemonBattle battle = new PokemonBattle(List.of(
                    new PlayerBattleActor(HOST.player, List.of(new BattlePokemon(member))),
                    new PokemonBattleActor(new BattlePokemon(wild()))));
            Component refusal = BattleRegistry.startBattle(battle);
            assertEquals("A sleeping or exhausted Pokémon cannot start a battle.", refusal.getString());
            assertNull(BattleRegistry.getBattleByParticipatingPlayer(HOST.player));
        } finally {
            // The exhausted flag is cleared and stamina refilled, so later battles in other tests
            // can use this member.
            PokemonStaminaAccess.clearExhausted(member);
            PokemonStaminaAccess.set(member, PokemonStaminaAccess.maximum(member));
        }
    }

    @Test
    void exhaustedPokemonWithoutEntityIsDroppedInsteadOfCancelling() {
        // benched was never sent out. Unlike the case above, its exhaustion drops it from the
        // actor's list instead of refusing the battle, so only lead remains.
        Pokemon benched = wild();
        PokemonStaminaAccess.set(benched, 0.0D);
        BattlePokemon lead = new BattlePokemon(HOST.party.get(1));
        PlayerBattleActor actor = new PlayerBattleActor(HOST.player, List.of(lead, new BattlePokemon(benched)));
        PokemonBattle battle = new PokemonBattle(List.of(actor, new PokemonBattleActor(new BattlePokemon(wild()))));
        try {
            assertNull(BattleRegistry.startBattle(battle));
            assertEquals(List.of(lead), actor.getPokemonList());
        } finally {
            // The battle did start here, so it is closed to free the player's slot in the registry
            // for later tests.
            BattleRegistry.closeBattle(battle);
        }
    }

    @Test
    void faintCostsFriendshipAndEvolutionRaisesIt() {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        Pokemon pokemon = new Pokemon(PokemonSpecies.getByName("charmeleon"), 30);
        // Friendship starts at 100 so that neither the loss nor the gain reaches a bound. Setting
        // health to 0 is the faint that costs friendshipLossFaint.
        pokemon.setFriendship(100);
        pokemon.setCurrentHealth(0);
        assertEquals(100 - config.friendshipLossFaint, pokemon.getFriendship());
        // before holds the value after the faint, so only the evolution gain is measured. heal
        // revives the Pokémon before it evolves.
        int before = pokemon.getFriendship();
        pokemon.heal();
        pokemon.evolve(PokemonSpecies.getByName("charizard"));
        assertEquals(before + config.friendshipGainEvolution, pokemon.getFriendship());
    }

    @Test
    void battleWinRewardsOnlyPokemonThatFoughtAndRespectsTheCooldown() {
        int gain = FieldProgressionConfig.get().friendshipGainBattleWin;
        Pokemon fighter = new Pokemon(PokemonSpecies.getByName("pikachu"), 20);
        Pokemon bench = new Pokemon(PokemonSpecies.getByName("eevee"), 20);
        fighter.setFriendship(100);
        bench.setFriendship(100);
        // Two wins in a row with the same fighter. face marks the fighter as having met the
        // opponent, while the bench member faces no one. With a gain of 5, the fighter ends at
        // 105, not 110, and the bench member stays at 100.
        for (int round = 0; round < 2; round++) {
            BattlePokemon fought = new BattlePokemon(fighter);
            BattlePokemon opponent = new BattlePokemon(wild());
            fought.face(opponent);
            PlayerBattleActor winner = new PlayerBattleActor(HOST.player, List.of(fought, new BattlePokemon(bench)));
            PokemonBattle battle = new PokemonBattle(List.of(winner, new PokemonBattleActor(opponent)));
            assertNull(BattleRegistry.startBattle(battle));
            // Passing false ends the battle as an ordinary win. The capture test below passes
            // true.
            battle.end(List.of(winner), false);
        }
        assertEquals(100 + gain, fighter.getFriendship(), "the second win within the cooldown gives nothing");
        assertEquals(100, bench.getFriendship());
    }

    @Test
    void wildCaptureWinGivesNoFriendship() {
        Pokemon fighter = new Pokemon(PokemonSpecies.getByName("pikachu"), 20);
        fighter.setFriendship(100);
        BattlePokemon fought = new BattlePokemon(fighter);
        BattlePokemon opponent = new BattlePokemon(wild());
        fought.face(opponent);
        PlayerBattleActor winner = new PlayerBattleActor(HOST.player, List.of(fought));
        PokemonBattle battle = new PokemonBattle(List.of(winner, new PokemonBattleActor(opponent)));
        assertNull(BattleRegistry.startBattle(battle));
        // true marks this win as a wild capture, which the test expects to earn no battle-win
        // friendship.
        battle.end(List.of(winner), true);
        assertEquals(100, fighter.getFriendship());
    }

    @Test
    void partyHungryForADayLosesFriendshipOnceAndRecoversTheFlagWhenFed() {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        Pokemon member = HOST.party.get(2);
        int friendship = member.getFriendship();
        int fullness = FieldHungerAccess.current(member);
        // Hunger at 0 plus a hungry-tick count 5 ticks short of 24000 (one in-game day) means the
        // 40 ticks cross the day mark once, so the one-day loss applies exactly once.
        FieldHungerAccess.set(member, 0);
        member.getPersistentData().putLong("cobblemonfieldsurvival_hungry_party_ticks", 24_000L - 5L);
        try {
            FieldTestHost.tick(40);
            assertEquals(friendship - config.friendshipLossHungryOneDay, member.getFriendship());
            // Feeding to MAXIMUM must reset both the tick count and the applied flag, so that a
            // later hungry day can cost friendship again.
            FieldHungerAccess.set(member, FieldHungerAccess.MAXIMUM);
            FieldTestHost.tick(20);
            assertEquals(0L, member.getPersistentData().getLong("cobblemonfieldsurvival_hungry_party_ticks"));
            assertFalse(member.getPersistentData().getBoolean("cobblemonfieldsurvival_hungry_day_applied"));
        } finally {
            member.setFriendship(friendship);
            FieldHungerAccess.set(member, fullness);
        }
    }

    @Test
    void trustUnlockIsAnnouncedOnceWhenFriendshipCrossesTheRequirement() {
        Pokemon member = FieldTestHost.sendOut("eevee", 30).getPokemon();
        // Friendship 0 is ticked first so the member starts below the requirement. HOST.received
        // drains the chat collected so far.
        member.setFriendship(0);
        FieldTestHost.tick(20);
        HOST.received();
        // Going to 255 crosses the requirement. The first 20 ticks must announce it, and the next
        // 20 must add no chat line, since only the crossing is announced.
        member.setFriendship(255);
        FieldTestHost.tick(20);
        String first = HOST.received();
        FieldTestHost.tick(20);
        assertTrue(first.contains("[chat] eevee now trusts you with field work."), first);
        assertFalse(HOST.received().contains("[chat]"));
    }

    @Test
    void walkingCostsStaminaByDistance() {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        Pokemon member = HOST.party.get(4);
        PokemonEntity entity = member.getEntity();
        // One sample window is ticked first so the sampler records the current position. That
        // makes the 5-block move the only distance measured in the next window.
        FieldTestHost.tick(config.movementSampleTicks);
        double before = PokemonStaminaAccess.current(member);
        entity.setPos(entity.getX() + 5.0D, entity.getY(), entity.getZ());
        FieldTestHost.tick(config.movementSampleTicks);
        // Hungry members pay a multiplied cost. For example, 5 blocks at 0.2 per block costs 1.0
        // stamina, or 1.5 with a 1.5 multiplier. The 0.3 tolerance absorbs other drains in the
        // window.
        double multiplier = FieldHungerAccess.serverRatio(member) < config.hungryThreshold ? config.hungryStaminaMultiplier : 1.0D;
        assertEquals(before - 5.0D * config.movementStaminaPerBlock * multiplier, PokemonStaminaAccess.current(member), 0.3D);
        // Moves the entity back so later tests see it where it started.
        entity.setPos(entity.getX() - 5.0D, entity.getY(), entity.getZ());
    }

    @Test
    void fieldHungerAndPartyStaminaAreSentWhenTheyChange() {
        Pokemon member = HOST.party.get(5);
        int fullness = FieldHungerAccess.current(member);
        int from = HOST.player.connection.sentPayloads.size();
        // Setting fullness to 77 and spending 3 stamina makes both values differ from what was
        // last sent. The next pass must therefore send a hunger payload carrying 77 and a stamina
        // entry for this member.
        FieldHungerAccess.set(member, 77);
        PokemonStaminaAccess.consume(member, 3.0D);
        try {
            FieldTestHost.tick(20);
            assertTrue(sentSince(from, FieldHungerPayload.class).stream()
                    .anyMatch(p -> p.pokemonUuid().equals(member.getUuid().toString()) && p.value() == 77));
            // The entry is matched as the uuid, a comma, the exact current stamina and a comma, so
            // the payload text must carry the unrounded value.
            String staminaEntry = member.getUuid() + "," + PokemonStaminaAccess.current(member) + ",";
            assertTrue(sentSince(from, PartyStaminaPayload.class).stream().anyMatch(p -> p.entries().contains(staminaEntry)));
        } finally {
            FieldHungerAccess.set(member, fullness);
        }
    }

    @Test
    void firstStepsShowOnlyOnTheFirstLogin() {
        // Removing and re-adding the player replays login. Because chatMessages also holds the
        // earlier login, a total count of one means only the first login showed First Steps.
        HOST.server.getPlayerList().remove(HOST.player);
        HOST.server.getPlayerList().placeNewPlayer(HOST.player);
        assertEquals(1L, HOST.player.chatMessages.stream().filter(line -> line.getString().contains("First Steps")).count());
    }
}
