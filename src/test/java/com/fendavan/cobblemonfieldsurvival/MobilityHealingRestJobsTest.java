/*
 * Tests for the Flying, Fairy and rest abilities that run the mod's /cbs commands through the
 * shared host, advance the world with "tick N", and check the collected text, packets and entity
 * state. Setup runs once for the class and caches the host and its player. After each test,
 * restore() stops mobility actions, wakes resting Pokémon, clears every cooldown, removes the test
 * roof and puts the player back at the start with no velocity and full health, so one test's state
 * does not carry into the next. Party members are found by species, or new Pokémon are sent out.
 * The last four tests call the rule classes and services behind these commands directly, with
 * hand-picked numbers, and need no world at all.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.healing.FairyPartyHealingRules;
import com.fendavan.cobblemonfieldsurvival.healing.HealingPlanRules;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingMobilityService.CatchDecision;
import com.fendavan.cobblemonfieldsurvival.mobility.FlyingRescueRules;
import com.fendavan.cobblemonfieldsurvival.mobility.UpdraftRules;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.rest.PokemonRestService;
import com.fendavan.cobblemonfieldsurvival.rest.RestEnvironmentRules;
import example.ExampleHost;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyDamageUtil;
import sfiomn.legendarysurvivaloverhaul.api.bodydamage.BodyPartEnum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mobility, healing and rest jobs (and the sleeping lock), run without a survival mod unless a test lists one. */
class MobilityHealingRestJobsTest {
    /**
     * Corners of a one-block-thick stone roof at y 68, spanning x 1 to 5 and z -5 to -1; the rest
     * tests build it and restore() clears it to air.
     */
    private static final BlockPos ROOF_FROM = new BlockPos(1, 68, -5), ROOF_TO = new BlockPos(5, 68, -1);
    /**
     * Set once in start() and shared by every test in the class.
     */
    private static ExampleHost host;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        host = FieldTestHost.host();
        player = host.player;
        // Advances the world 20 ticks before the first test runs.
        FieldTestHost.tick(20);
    }

    @AfterEach
    void restore() {
        // Clears state in a set order: active mobility actions, then resting Pokémon, then
        // cooldowns, then the roof, then the player's position, motion and health.
        FieldTestHost.run("/cbs stop");
        FieldTestHost.run("/cbs wake");
        SurvivalActionBridge.clearAllCooldowns();
        host.level.fill(ROOF_FROM, ROOF_TO, Blocks.AIR.defaultBlockState());
        player.teleportTo(0.5D, 65.0D, 0.5D);
        // The updraft and fall tests leave the player moving; zeroing velocity keeps that motion
        // out of the next test.
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Returns the entity of the first party member whose species name matches, ignoring case and
     * skipping empty slots; throws with the species name if none matches.
     */
    private static PokemonEntity member(String species) {
        for (Pokemon pokemon : host.party) {
            if (pokemon != null && pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        throw new IllegalStateException(species);
    }

    /**
     * True only if a cooldown packet for this action with a positive number of seconds was sent at
     * or after index from.
     */
    private static boolean cooldownSent(String action, int from) {
        List<?> sent = player.connection.sentPayloads;
        return sent.subList(from, sent.size()).stream()
                .anyMatch(p -> p instanceof ActionCooldownPayload c && c.action().equals(action) && c.seconds() > 0);
    }

    /** Ticks until the player stands on the ground again (at most the given ticks); returns what was received. */
    private static String fallToGround(int maxTicks) {
        StringBuilder out = new StringBuilder();
        // The on-ground check only starts after the third tick, so the loop cannot stop before the
        // fall has begun; otherwise it runs until landing or maxTicks.
        for (int i = 0; i < maxTicks && !(i > 2 && player.onGround()); i++) out.append(FieldTestHost.run("tick 1"));
        return out.toString();
    }

    /** Lays a stone roof over the campfire and moves the Pokémon under it, beside the fire. */
    private static PokemonEntity underRoofByCampfire(PokemonEntity entity) {
        host.level.fill(ROOF_FROM, ROOF_TO, Blocks.STONE.defaultBlockState());
        // (2.5, 65, -1.5) lies inside the roofed area, so the spot counts as covered.
        entity.teleportTo(2.5D, 65.0D, -1.5D);
        return entity;
    }

    @Test
    void catchSlowsADangerousFallSoTheLandingDoesNoHarm() {
        PokemonEntity pidgeot = member("pidgeot");
        // Readies Pidgeot to catch falls before the player is dropped.
        String ready = FieldTestHost.run("/cbs catch " + pidgeot.getUUID());
        assertTrue(ready.contains("Pidgeot is ready to catch you. It will slow dangerous falls while summoned and nearby."), ready);
        // From y 90 to the ground at about y 65 is a 25-block fall, deadly without the catch.
        player.teleportTo(0.5D, 90.0D, 0.5D);
        String fall = fallToGround(120);
        assertTrue(fall.contains("Pidgeot caught you!"), fall);
        assertTrue(player.onGround());
        assertEquals(player.getMaxHealth(), player.getHealth(), "a 25-block fall did no damage");

        // A second, 15-block fall checks that the catch is still armed after the first landing.
        player.teleportTo(0.5D, 80.0D, 0.5D);
        String second = fallToGround(120);
        assertTrue(second.contains("Pidgeot caught you!"), "still ready after the first landing: " + second);
        assertEquals(player.getMaxHealth(), player.getHealth(), "the second 15-block fall did no damage");
    }

    @Test
    void updraftCommitsCooldownThenLiftsThePlayerAndSlowsTheFall() {
        PokemonEntity pidgeot = member("pidgeot");
        // Pidgeot stands just north of the player, who is at z 0.5; the lift pushes the player
        // away from it, toward larger z.
        pidgeot.teleportTo(0.5D, 65.0D, -1.0D);
        int sent = player.connection.sentPayloads.size();
        String start = FieldTestHost.run("/cbs updraft " + pidgeot.getUUID());
        assertTrue(start.contains("Pidgeot is preparing Updraft. The gust lifts you in 1 second."), start);
        // The cooldown packet goes out when the command is accepted, before the gust fires.
        assertTrue(cooldownSent("updraft", sent));

        // The gust fires on the 20th tick, which is 1 second at 20 ticks per second; nothing
        // happens in the first 19.
        assertFalse(FieldTestHost.run("tick 19").contains("launched"));
        String launch = FieldTestHost.run("tick 1");
        assertTrue(launch.contains("Pidgeot launched you into the air. Your fall is slowed for 6 seconds."), launch);
        assertTrue(player.getDeltaMovement().y > 0.5D, "lifted: " + player.getDeltaMovement());
        // Asking again during the cooldown is refused.
        assertTrue(FieldTestHost.run("/cbs updraft " + pidgeot.getUUID()).contains("Updraft is ready again in"));
        fallToGround(200);
        assertTrue(player.getZ() > 1.5D, "pushed away from the Pokémon: " + player.getZ());
        assertEquals(player.getMaxHealth(), player.getHealth(), "the slowed fall did no damage");
    }

    @Test
    void mendGrantsRegenerationAfterItsWindUpAndCommitsItsCooldown() {
        PokemonEntity clefable = FieldTestHost.sendOut("clefable", 30);
        // Refused while the player is at full health.
        assertTrue(FieldTestHost.run("/cbs mend " + clefable.getUUID()).contains("You do not currently need healing."));
        player.hurt(player.damageSources().generic(), 6.0F);
        int sent = player.connection.sentPayloads.size();
        String start = FieldTestHost.run("/cbs mend " + clefable.getUUID());
        assertTrue(start.contains("Clefable is preparing Mend Wounds."), start);
        // Mend has a 30-tick wind-up; it applies on the 30th tick.
        assertFalse(FieldTestHost.run("tick 29").contains("Regeneration"));
        String done = FieldTestHost.run("tick 1");
        assertTrue(done.contains("Clefable granted Regeneration for "), done);
        // Pulls the number of seconds out of the message, so the effect's duration in ticks can be
        // checked as seconds × 20.
        int seconds = Integer.parseInt(done.replaceAll("(?s).*Regeneration for (\\d+) seconds.*", "$1"));
        assertEquals(seconds * 20, player.getEffect(MobEffects.REGENERATION).getDuration());
        assertTrue(cooldownSent("mend_wounds", sent));
        assertTrue(FieldTestHost.run("/cbs mend " + clefable.getUUID()).contains("Mend Wounds is ready again in"));
    }

    @Test
    void mendSchedulesLocalizedHealingWhenLegendarySurvivalOverhaulIsLoaded() {
        PokemonEntity clefable = FieldTestHost.sendOut("clefable", 30);
        BodyDamageUtil.hurtBodyPart(player, BodyPartEnum.LEFT_LEG, 1.0F);
        BodyDamageUtil.hurtBodyPart(player, BodyPartEnum.HEAD, 2.0F);
        // Marks Legendary Survival Overhaul as loaded so Mend takes the body-part healing path;
        // the finally block restores the host's usual mod list.
        ModList.get().addLoaded("legendarysurvivaloverhaul");
        try {
            FieldTestHost.run("/cbs mend " + clefable.getUUID());
            String done = FieldTestHost.run("tick 40");
            // Head damage 2 plus left-leg damage 1 gives 3 localized health.
            assertTrue(done.contains("Clefable began mending Head, Left Leg for 3 localized health over 30 seconds"), done);
            assertEquals(2.0F, BodyDamageUtil.getTotalRemainingHealing(player, BodyPartEnum.HEAD), 1.0E-4F);
            // The healing scheduled on each part equals the damage dealt to it.
            assertEquals(1.0F, BodyDamageUtil.getTotalRemainingHealing(player, BodyPartEnum.LEFT_LEG), 1.0E-4F);
        } finally {
            ModList.get().setLoaded(ExampleHost.LOADED_MODS);
        }
    }

    @Test
    void pokemonHealRestoresConsciousInjuredMembersAndIsRefusedInCombat() {
        PokemonEntity clefable = FieldTestHost.sendOut("clefable", 30);
        Pokemon blastoise = member("blastoise").getPokemon(), alakazam = member("alakazam").getPokemon();
        // Refused while no conscious party member is hurt.
        assertTrue(FieldTestHost.run("/cbs pokemonheal " + clefable.getUUID()).contains("No conscious party Pokemon currently needs healing."));
        blastoise.setCurrentHealth(10);
        // Alakazam at 0 health is fainted, so only Blastoise counts, hence "1 conscious party
        // Pokemon" below.
        alakazam.setCurrentHealth(0);
        try {
            int sent = player.connection.sentPayloads.size();
            assertTrue(FieldTestHost.run("/cbs pokemonheal " + clefable.getUUID()).contains("Clefable is preparing Pokemon Heal"));
            String done = FieldTestHost.run("tick 40");
            assertTrue(done.contains("Clefable restored health to 1 conscious party Pokemon."), done);
            assertTrue(blastoise.getCurrentHealth() > 10, "healed: " + blastoise.getCurrentHealth());
            assertEquals(0, alakazam.getCurrentHealth());
            assertTrue(cooldownSent("pokemon_heal", sent));

            PokemonBattle battle = new PokemonBattle(List.of(
                    new PlayerBattleActor(player, List.of(new BattlePokemon(blastoise))),
                    new PokemonBattleActor(new BattlePokemon(new Pokemon(PokemonSpecies.getByName("pidgey"), 5)))));
            // startBattle returns null when the battle starts; a refusal comes back as a message,
            // as in the rest test below.
            assertEquals(null, BattleRegistry.startBattle(battle));
            try {
                assertTrue(FieldTestHost.run("/cbs pokemonheal").contains("Pokemon Heal cannot be used during combat."));
            } finally {
                // Closed in finally so the open battle cannot block later tests.
                BattleRegistry.closeBattle(battle);
            }
        } finally {
            // Restores both Pokémon even if an assertion fails, since the party is shared by all
            // tests.
            blastoise.heal();
            alakazam.heal();
        }
    }

    @Test
    void restNeedsARoofAndCampfireStopsTasksLocksBattlesAndWakesWhenRested() {
        PokemonEntity pidgey = FieldTestHost.sendOut("pidgey", 20);
        pidgey.teleportTo(2.5D, 65.0D, -1.5D);
        // No roof has been built yet, so resting here is refused as exposed.
        String exposed = FieldTestHost.run("/cbs rest " + pidgey.getUUID());
        assertTrue(exposed.contains("this position is exposed to the sky; find a covered refuge."), exposed);

        // Gives Pidgey a catch task, so the mobilitystop check below shows that resting cancelled
        // it.
        FieldTestHost.run("/cbs catch " + pidgey.getUUID());
        underRoofByCampfire(pidgey);
        String rest = FieldTestHost.run("/cbs rest " + pidgey.getUUID());
        assertTrue(rest.contains("Pidgey is sleeping beside the heat source. 1 Pokemon currently resting."), rest);
        assertTrue(FieldTestHost.run("/cbs mobilitystop " + pidgey.getUUID()).contains("No matching Flying Pokemon mobility action was active."));
        assertTrue(FieldTestHost.run("/cbs updraft " + pidgey.getUUID()).contains("Pidgey is sleeping. Wake it before using Updraft."));
        assertTrue(FieldTestHost.run("/cbs shade " + pidgey.getUUID()).contains("Pidgey is sleeping. Wake it before asking for shade."));
        PokemonBattle battle = new PokemonBattle(List.of(
                new PlayerBattleActor(player, List.of(new BattlePokemon(pidgey.getPokemon()))),
                new PokemonBattleActor(new BattlePokemon(new Pokemon(PokemonSpecies.getByName("pidgey"), 5)))));
        Component refused = BattleRegistry.startBattle(battle);
        // The battle lock refuses the battle by returning this message instead of null.
        assertEquals("A sleeping or exhausted Pokémon cannot start a battle.", refused.getString());

        // One stamina short of the maximum, so waking depends on the rest tick filling it.
        PokemonStaminaAccess.set(pidgey.getPokemon(), PokemonStaminaAccess.maximum(pidgey.getPokemon()) - 1.0D);
        StringBuilder out = new StringBuilder();
        // Ticks in 20-tick steps, at most six times (120 ticks), and stops once a wake-up message
        // appears.
        for (int i = 0; i < 6 && !out.toString().contains("woke up"); i++) out.append(FieldTestHost.run("tick 20"));
        assertTrue(out.toString().contains("Pidgey is fully rested and woke up."), out.toString());
        assertEquals(PokemonStaminaAccess.maximum(pidgey.getPokemon()), PokemonStaminaAccess.current(pidgey.getPokemon()), 1.0E-6);
    }

    @Test
    void wakeWakesOneOrAllOrSaysNoneIsResting() {
        assertTrue(FieldTestHost.run("/cbs wake").contains("No Pokemon is currently resting."));
        PokemonEntity eevee = underRoofByCampfire(FieldTestHost.sendOut("eevee", 20));
        FieldTestHost.run("/cbs rest " + eevee.getUUID());
        PokemonEntity venusaur = member("venusaur");
        venusaur.teleportTo(3.5D, 65.0D, -1.5D);
        // Two Pokémon are resting at once; the count in the message includes both.
        assertTrue(FieldTestHost.run("/cbs rest " + venusaur.getUUID()).contains("2 Pokemon currently resting."));

        assertTrue(FieldTestHost.run("/cbs wake " + eevee.getUUID()).contains("Eevee woke up."));
        // Waking the same Pokémon again is refused, because it is no longer sleeping.
        assertTrue(FieldTestHost.run("/cbs wake " + eevee.getUUID()).contains("That Pokemon is not currently sleeping."));
        assertTrue(FieldTestHost.run("/cbs wake not-a-uuid").contains("That Pokemon target is no longer valid."));
        // Wake-all with no UUID wakes only the one still resting, Venusaur, and lifts its battle
        // lock.
        assertTrue(FieldTestHost.run("/cbs wake").contains("Woke 1 resting Pokemon."));
        assertFalse(SurvivalActionBridge.isRestingBattleLocked(venusaur.getUUID()));
    }

    // Rules the jobs rest on.

    @Test
    void fallRescueStartsOnlyOnADangerousFallAndReleasesOnLandingBeforeExhaustion() {
        FlyingMobilityService service = new FlyingMobilityService();
        UUID player = UUID.randomUUID();
        // Before a catch is assigned, every call is CANCEL_INVALID.
        assertEquals(CatchDecision.CANCEL_INVALID, service.evaluateCatch(player, true, true, false, -1.0D, 10.0D, 3.0D, true));
        service.assignCatch(player, UUID.randomUUID());
        // With a catch assigned, a fifth argument of -0.1 waits, and so does a sixth argument of
        // 2.9 against a seventh of 3.0; reaching 3.0 starts the rescue, so the limit is inclusive.
        assertEquals(CatchDecision.WAIT, service.evaluateCatch(player, true, true, false, -0.1D, 10.0D, 3.0D, true));
        assertEquals(CatchDecision.WAIT, service.evaluateCatch(player, true, true, false, -1.0D, 2.9D, 3.0D, true));
        assertEquals(CatchDecision.START_RESCUE, service.evaluateCatch(player, true, true, false, -1.0D, 3.0D, 3.0D, true));
        // After holding begins, the same inputs continue the rescue, and a false last argument
        // cancels it as exhausted.
        service.beginHolding(player, 5L);
        assertEquals(CatchDecision.CONTINUE_RESCUE, service.evaluateCatch(player, true, true, false, 0.0D, 0.0D, 3.0D, true));
        assertEquals(CatchDecision.CANCEL_EXHAUSTED, service.evaluateCatch(player, true, true, false, -0.5D, 0.0D, 3.0D, false));
        // With the fourth argument true the result is RELEASE even though the last argument is
        // false, so that check comes before the exhaustion check; a false second argument gives
        // CANCEL_INVALID.
        assertEquals(CatchDecision.RELEASE, service.evaluateCatch(player, true, true, true, 0.0D, 0.0D, 3.0D, false));
        assertEquals(CatchDecision.CANCEL_INVALID, service.evaluateCatch(player, false, true, false, -1.0D, 9.0D, 3.0D, true));

        // From these inputs, y 66.8 becomes a perch target at y 67.0 and z 0.5.
        FlyingRescueRules.Point perch = FlyingRescueRules.perchTarget(0.0D, 66.8D, 0.0D, 0.0D, 0.0D, 0.5D, 0.2D);
        assertEquals(67.0D, perch.y(), 1.0E-9);
        assertEquals(0.5D, perch.z(), 1.0E-9);
        // A vertical speed of -0.6 becomes -0.5608.
        assertEquals(-0.5608D, FlyingRescueRules.halfGravityVerticalSpeed(-0.6D), 1.0E-9);
    }

    @Test
    void updraftPowerIsCurvedCappedAndFlooredAndPointsAwayFromThePokemon() {
        // These inputs give a multiplier of 1.5 and a vertical velocity of 1.8, which is 1.5 × the
        // last argument, 1.2.
        UpdraftRules.Power plain = UpdraftRules.power(1.0D, 0.5D, 2.0D, 0.5D, 2.0D, 1.0D, 0.6D, 1.2D);
        assertEquals(1.5D, plain.multiplier(), 1.0E-9);
        assertEquals(1.8D, plain.verticalVelocity(), 1.0E-9);
        // A large first input is capped at a multiplier of 3.0, and zero inputs are floored at
        // 0.5.
        assertEquals(3.0D, UpdraftRules.power(9.0D, 1.0D, 2.0D, 0.5D, 2.0D, 1.0D, 0.6D, 1.2D).multiplier(), 1.0E-9);
        assertEquals(0.5D, UpdraftRules.power(0.0D, 0.0D, 2.0D, 0.5D, 2.0D, 1.0D, 0.6D, 1.2D).multiplier(), 1.0E-9);

        // Player at (3, 4) and Pokémon at (0, 0) give the unit vector (0.6, 0.8).
        assertEquals(new UpdraftRules.Direction(0.6D, 0.8D), UpdraftRules.direction(3.0D, 4.0D, 0.0D, 0.0D, -1.0D, 0.0D));
        // With the two positions equal, the direction falls back to the last pair (-2, 0),
        // normalized to (-1, 0).
        assertEquals(new UpdraftRules.Direction(-1.0D, 0.0D), UpdraftRules.direction(1.0D, 1.0D, 1.0D, 1.0D, -2.0D, 0.0D));
        // When both the positions and the fallback are zero, the result is (0, 1).
        assertEquals(new UpdraftRules.Direction(0.0D, 1.0D), UpdraftRules.direction(1.0D, 1.0D, 1.0D, 1.0D, 0.0D, 0.0D));
    }

    @Test
    void healingPlanFillsTheWorstInjuriesFirstWithinCapacity() {
        List<HealingPlanRules.Target<String>> plan = HealingPlanRules.allocate(List.of(
                new HealingPlanRules.Candidate<>("head", 3.0D, "Head"),
                new HealingPlanRules.Candidate<>("arm", -1.0D, "Arm"),
                new HealingPlanRules.Candidate<>("leg", 4.0D, "Leg"),
                new HealingPlanRules.Candidate<>("foot", 2.0D, "Foot")), 5.0D);
        // With capacity 5: head gets its full 3, arm's negative amount is skipped, leg gets the 2
        // left over, and foot gets nothing.
        assertEquals(List.of(new HealingPlanRules.Target<>("head", 3.0F, "Head"), new HealingPlanRules.Target<>("leg", 2.0F, "Leg")), plan);
        // Capacity 0.01 produces no target at all.
        assertTrue(HealingPlanRules.allocate(List.of(new HealingPlanRules.Candidate<>("head", 3.0D, "Head")), 0.01D).isEmpty());
        // Repeated and trailing underscores are dropped and each word is title-cased.
        assertEquals("Right Foot", HealingPlanRules.friendlyPartName("RIGHT__FOOT_"));

        // 4 of 20 at 0.01 still gains 1; 15 at 0.6 is capped at the maximum of 20; 0 stays 0.
        assertEquals(5, FairyPartyHealingRules.healedHealth(4, 20, 0.01D));
        assertEquals(20, FairyPartyHealingRules.healedHealth(15, 20, 0.6D));
        assertEquals(0, FairyPartyHealingRules.healedHealth(0, 20, 0.6D));
        // An input of 0.5 gives 0.4, while 2.0 is capped at the last argument, 0.65.
        assertEquals(0.4D, FairyPartyHealingRules.fraction(0.5D, 0.2D, 0.6D, 0.65D), 1.0E-9);
        assertEquals(0.65D, FairyPartyHealingRules.fraction(2.0D, 0.2D, 0.6D, 0.65D), 1.0E-9);
    }

    @Test
    void restNeedsShelterBeforeHeatAndWakesOnlyWhenFullAndSleptLongEnough() {
        // Only the pattern of flags decides the status: (true, false, true) is EXPOSED, (true,
        // true, false) is NO_HEAT, and a false first flag is VALID.
        assertEquals(RestEnvironmentRules.Status.EXPOSED, RestEnvironmentRules.status(true, false, true));
        assertEquals(RestEnvironmentRules.Status.NO_HEAT, RestEnvironmentRules.status(true, true, false));
        assertEquals(RestEnvironmentRules.Status.VALID, RestEnvironmentRules.status(false, false, true));
        // Both the block id must be a campfire and the state string must contain lit=true; a
        // furnace string with lit=true is rejected.
        assertTrue(RestEnvironmentRules.isLitCampfire("minecraft:soul_campfire", "Block{minecraft:soul_campfire}[facing=north,lit=true]"));
        assertFalse(RestEnvironmentRules.isLitCampfire("minecraft:campfire", "Block{minecraft:campfire}[lit=false]"));
        assertFalse(RestEnvironmentRules.isLitCampfire("minecraft:furnace", "[lit=true]"));

        PokemonRestService rest = new PokemonRestService();
        UUID owner = UUID.randomUUID(), pokemon = UUID.randomUUID();
        // Adding a Pokémon at tick 100 locks it out of battle; battleLocked is static, so the lock
        // is seen without the instance.
        rest.add(owner, pokemon, 100L);
        assertTrue(PokemonRestService.battleLocked(pokemon));
        // At tick 150, stamina 99.5 is filled to the maximum of 100, but the Pokémon keeps
        // sleeping.
        PokemonRestService.TickResult early = rest.tickRest(true, false, true, 99.5D, 100.0D, 1.0D, 1.0D, 1.0D, pokemon, 150L, 100L);
        assertEquals(PokemonRestService.Transition.CONTINUE, early.transition());
        assertEquals(100.0D, early.stamina());
        // The same stamina at tick 200 wakes it as rested.
        assertEquals(PokemonRestService.Transition.WAKE_RESTED,
                rest.tickRest(true, false, true, 99.5D, 100.0D, 1.0D, 1.0D, 1.0D, pokemon, 200L, 100L).transition());
        // Half stamina at tick 300 keeps it resting.
        assertEquals(PokemonRestService.Transition.CONTINUE,
                rest.tickRest(true, false, true, 50.0D, 100.0D, 1.0D, 0.5D, 2.0D, pokemon, 300L, 100L).transition());
        // A false third flag stops the rest as invalid and leaves stamina at 50.
        assertEquals(new PokemonRestService.TickResult(PokemonRestService.Transition.STOP_INVALID, 50.0D),
                rest.tickRest(true, false, false, 50.0D, 100.0D, 1.0D, 1.0D, 1.0D, pokemon, 300L, 100L));
        // Removing the Pokémon clears its battle lock.
        rest.remove(owner, pokemon);
        assertFalse(PokemonRestService.battleLocked(pokemon));
    }
}
