/*
 * Integration tests that drive each /cbsnative action against the shared FieldTestHost world and
 * check what the player would observe: chat output, entity health and position, mob effects and
 * the cooldown payloads sent to the client. Each test sends out a Pokémon, spawns zombies at
 * offsets from the player's current position, issues commands through act, and advances the world
 * with ticks. The host's player, level and party persist across tests, so the after-each hook
 * discards spawned zombies and returns the player to spawn. Tests that start a lasting job end by
 * sending idle so the job does not keep running into the next test.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import example.ExampleHost;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /cbsnative action: attack, protect, buff, debuff, idle, shift, nightmare, light, teleport and
 * water breathing, and the Fighting type's damage reduction.
 * Each test sends out a fresh Pokémon (fresh stamina, no cooldown) and addresses it by UUID.
 */
class NativeCombatEffectJobsTest {
    /**
     * Zombies spawned by the current test, kept so cleanUp can remove them; JUnit's default
     * per-method lifecycle gives each test a fresh list.
     */
    private final List<Monster> zombies = new ArrayList<>();

    /**
     * Runs after every test, including failed ones. Without the teleport, a test that moved the
     * player would shift where later tests' zombies spawn, because zombie() places them relative
     * to the player.
     */
    @AfterEach
    void cleanUp() {
        zombies.forEach(Monster::discard);
        ExampleHost host = FieldTestHost.host();
        // The +0.5 on X and Z puts the player at the centre of the spawn block rather than on its
        // corner.
        host.player.teleportTo(host.level, ExampleHost.SPAWN.getX() + 0.5, ExampleHost.SPAWN.getY(), ExampleHost.SPAWN.getZ() + 0.5, 0F, 0F);
    }

    /**
     * Spawns a zombie dx and dz blocks from the player at the player's height and records it for
     * cleanup. An offset of (-6, 0) therefore means six blocks toward negative X of wherever the
     * player stands now.
     */
    private Monster zombie(double dx, double dz) {
        ExampleHost host = FieldTestHost.host();
        Monster zombie = EntityType.ZOMBIE.create(host.level);
        zombie.moveTo(host.player.getX() + dx, host.player.getY(), host.player.getZ() + dz, 0F, 0F);
        host.level.addFreshEntity(zombie);
        zombies.add(zombie);
        return zombie;
    }

    /**
     * Addresses the Pokémon by its entity UUID. The cooldown payload instead carries the Pokémon
     * data UUID, which is why cooldownSent compares against getPokemon().getUuid().
     */
    private static String act(PokemonEntity pokemon, String action) {
        return FieldTestHost.run("/cbsnative action " + pokemon.getUUID() + " " + action);
    }

    /**
     * Returns the text produced while the ticks ran, so messages raised by running jobs
     * (exhaustion, delayed grants) are checked on this result instead of on act's.
     */
    private static String ticks(int n) {
        return FieldTestHost.run("tick " + n);
    }

    /**
     * Searches every payload sent to the player's connection, not just recent ones. A match needs
     * the same action name and Pokémon UUID and a positive number of seconds.
     */
    private static boolean cooldownSent(String action, PokemonEntity pokemon) {
        return FieldTestHost.host().player.connection.sentPayloads.stream().anyMatch(p -> p instanceof ActionCooldownPayload c
                && c.action().equals(action) && c.pokemonUuid().equals(pokemon.getPokemon().getUuid().toString()) && c.seconds() > 0);
    }

    @Test
    void attackChasesAVisibleHostileAndDamagesIt() {
        PokemonEntity machop = FieldTestHost.sendOut("machop", 20);
        Monster zombie = zombie(-6, 0);
        assertTrue(act(machop, "attack").contains("Machop started Attack."));
        // After 100 ticks the Machop must have closed the six-block gap to under 3.5 blocks and
        // landed a hit.
        ticks(100);
        assertTrue(machop.distanceTo(zombie) < 3.5, "chased to melee range");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "zombie was hit");
        act(machop, "idle");
    }

    @Test
    void attackIgnoresAHostileOutOfSightBehindTheStoneFace() {
        ExampleHost host = FieldTestHost.host();
        // Moves the player to (-6.5, 65, 0.5), so the zombie at offset -10 spawns near x = -16.5,
        // on the far side of the stone face this test relies on to block sight.
        host.player.teleportTo(host.level, -6.5, 65, 0.5, 0F, 0F);
        PokemonEntity machop = FieldTestHost.sendOut("machop", 20);
        Monster zombie = zombie(-10, 0);
        act(machop, "attack");
        ticks(60);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertTrue(machop.distanceTo(zombie) > 8, "no chase");
        act(machop, "idle");
    }

    @Test
    void attackStopsWhenThePokemonRunsOutOfStamina() {
        PokemonEntity machop = FieldTestHost.sendOut("machop", 10);
        // 2.5 stamina is low enough that the attack drains it within the 160 ticks below. Once the
        // job stops from exhaustion, nothing is left for idle to stop.
        PokemonStaminaAccess.set(machop.getPokemon(), 2.5);
        zombie(-3, 0);
        act(machop, "attack");
        assertTrue(ticks(160).contains("Machop is exhausted; Attack stopped."));
        assertTrue(act(machop, "idle").contains("No commanded action was active."));
    }

    @Test
    void attackingFightingTypeTakesHalfDamageOnlyWhileAttacking() {
        PokemonEntity machamp = FieldTestHost.sendOut("machamp", 40);
        Monster zombie = zombie(12, 12);
        zombie.setHealth(1000F);
        float before = machamp.getHealth();
        // Hit before the attack job starts, the full 4 damage lands. After act(..., "attack") the
        // same hit removes only 2, which is the Fighting type's halving while attacking.
        machamp.hurt(zombie.damageSources().mobAttack(zombie), 4F);
        assertEquals(4F, before - machamp.getHealth(), 0.001F);
        act(machamp, "attack");
        before = machamp.getHealth();
        machamp.hurt(zombie.damageSources().mobAttack(zombie), 4F);
        assertEquals(2F, before - machamp.getHealth(), 0.001F);
        act(machamp, "idle");
    }

    @Test
    void guardAliasProtectsTheTrainerFromANearbyHostile() {
        PokemonEntity charizard = FieldTestHost.sendOut("charizard", 30);
        Monster zombie = zombie(-3, -4);
        assertTrue(act(charizard, "guard").contains("Charizard started Guard."));
        ticks(60);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "guard hit the hostile");
        act(charizard, "idle");
    }

    @Test
    void guardProtectsTheStayAnchorAwayFromTheTrainer() {
        ExampleHost host = FieldTestHost.host();
        PokemonEntity charizard = FieldTestHost.sendOut("charizard", 30);
        // The stay order anchors Charizard where it stands. The zombie spawns before the player
        // teleports away, so it is near the anchor and about 15 blocks from the trainer.
        FieldTestHost.run("/cbsnative stay " + charizard.getUUID());
        Monster zombie = zombie(4, 3);
        host.player.teleportTo(host.level, -12.5, 65, 12.5, 0F, 0F);
        act(charizard, "protect");
        ticks(60);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "guard hit the hostile at its anchor");
        // idle stops two things here, the guard job and the stay order, hence the count of 2.
        assertTrue(act(charizard, "idle").contains("Stopped 2 commanded action(s)."), "guard task and Stay order");
    }

    @Test
    void buffGrantsTheTypeEffectToThePlayerThenCoolsDown() {
        ExampleHost host = FieldTestHost.host();
        PokemonEntity machamp = FieldTestHost.sendOut("machamp", 40);
        String out = act(machamp, "buff");
        // (?s) lets .* cross line breaks in the output. "I+" accepts Strength I, II, III and so
        // on, because the buff's level is not fixed.
        assertTrue(out.matches("(?s).*Machamp granted Strength I+ for \\d+ seconds • -[\\d.]+ stamina • \\d+s cooldown\\..*"), out);
        assertTrue(host.player.hasEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(cooldownSent("buff", machamp));
        // The second buff within the cooldown is refused with the remaining seconds instead of a
        // grant.
        assertTrue(act(machamp, "buff").matches("(?s).*Machamp cannot use Buff for \\d+ more second\\(s\\)\\..*"));
    }

    @Test
    void debuffNeedsANearbyCreatureAndAppliesTheTypeEffects() {
        PokemonEntity umbreon = FieldTestHost.sendOut("umbreon", 30);
        double stamina = PokemonStaminaAccess.current(umbreon.getPokemon());
        assertTrue(act(umbreon, "debuff").contains("No valid creature is nearby to debuff."));
        // With no target the refusal must not charge stamina. The 0.2 tolerance allows for small
        // changes that are not the action's cost.
        assertEquals(stamina, PokemonStaminaAccess.current(umbreon.getPokemon()), 0.2, "nothing charged without a target");
        Monster zombie = zombie(-2, 3);
        String out = act(umbreon, "debuff");
        assertTrue(out.contains("Umbreon debuffed Zombie for "), out);
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS) && zombie.hasEffect(MobEffects.WEAKNESS));
        assertTrue(cooldownSent("debuff", umbreon));

        // Clears the debuff cooldown set by the first use so the second debuff can run.
        FieldTestHost.run("/cbsnative resetcooldowns");
        Monster marked = zombie(-6, 3);
        // Marks the farther zombie (offset -6) so the assertion below can show that a marked
        // target beats the nearer one at offset -2.
        FieldTestHost.run("/cbsnative pingentity " + marked.getUUID());
        act(umbreon, "debuff");
        assertTrue(marked.hasEffect(MobEffects.BLINDNESS) && marked.hasEffect(MobEffects.WEAKNESS), "the zombie marked with G, not the nearer one");
    }

    @Test
    void idleStopsOnlyTheAddressedPokemonsAction() {
        PokemonEntity machop = FieldTestHost.sendOut("machop", 20);
        // Before any job runs, idle reports nothing active. After one attack it stops exactly one,
        // and a repeated idle is again a no-op.
        assertTrue(act(machop, "idle").contains("No commanded action was active."));
        act(machop, "attack");
        assertTrue(act(machop, "idle").contains("Stopped 1 commanded action(s)."));
        assertTrue(act(machop, "idle").contains("No commanded action was active."));
    }

    @Test
    void shiftPutsThePlayerIntoAGhostlyStateWithAPlayerCooldown() {
        ExampleHost host = FieldTestHost.host();
        PokemonEntity gengar = FieldTestHost.sendOut("gengar", 30);
        assertTrue(act(gengar, "shift").contains("Gengar shifted you into a ghostly state for "));
        assertTrue(host.player.hasEffect(MobEffects.INVISIBILITY) && host.player.hasEffect(MobEffects.JUMP)
                && host.player.hasEffect(MobEffects.WEAKNESS) && host.player.hasEffect(MobEffects.MOVEMENT_SPEED));
        // Unlike cooldownSent, this match ignores the Pokémon UUID and seconds; the refusal text
        // also differs from the per-Pokémon "cannot use" form used by buff.
        assertTrue(host.player.connection.sentPayloads.stream().anyMatch(p -> p instanceof ActionCooldownPayload c && c.action().equals("shift")));
        assertTrue(act(gengar, "shift").contains("Shift is on cooldown for "));
    }

    @Test
    void nightmareAuraWeakensAndRepelsHostilesUntilExhausted() {
        PokemonEntity umbreon = FieldTestHost.sendOut("umbreon", 30);
        Monster zombie = zombie(1.5, 3);
        double before = zombie.distanceTo(umbreon);
        assertTrue(act(umbreon, "nightmare").contains("Umbreon started Nightmare."));
        ticks(25);
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && zombie.hasEffect(MobEffects.CONFUSION)
                && zombie.hasEffect(MobEffects.WEAKNESS));
        assertTrue(zombie.distanceTo(umbreon) > before, "pushed away");
        // Party slot 0's entity is the trainer's other sent-out Pokémon and must not be confused
        // by the aura.
        assertFalse(FieldTestHost.host().party.get(0).getEntity().hasEffect(MobEffects.CONFUSION), "the trainer's own Pokémon are spared");
        // Dropping stamina to 0.01 makes the aura end within the next five ticks.
        PokemonStaminaAccess.set(umbreon.getPokemon(), 0.01);
        assertTrue(ticks(5).contains("Umbreon's Nightmare Aura faded from exhaustion."));
    }

    @Test
    void lightGivesNightVisionToThePlayerAndMakesThePokemonGlow() {
        PokemonEntity raichu = FieldTestHost.sendOut("raichu", 30);
        assertTrue(act(raichu, "light").contains("Raichu illuminated the area for 120 seconds."));
        assertTrue(FieldTestHost.host().player.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(raichu.hasEffect(MobEffects.GLOWING));
    }

    @Test
    void teleportNeedsAPingThenMovesThePlayerThere() {
        ExampleHost host = FieldTestHost.host();
        PokemonEntity alakazam = FieldTestHost.sendOut("alakazam", 34);
        String refused = act(alakazam, "teleport");
        assertTrue(refused.contains("Press G while looking at a destination before teleporting."), refused);
        // The refusal must be about the missing ping, not stamina, so the check for destination
        // comes first or independently.
        assertFalse(refused.contains("too exhausted"), refused);
        // With the player moved to x = -10.5, this ping at x = 60 is about 70 blocks away and
        // outside teleport range.
        FieldTestHost.run("/cbsnative ping 60,64,0");
        host.player.teleportTo(host.level, -10.5, 65, 0.5, 0F, 0F);
        String far = act(alakazam, "teleport");
        // The far message must not mention a secondary type, since Alakazam's teleport is refused
        // only for distance.
        assertTrue(far.contains("Alakazam can only teleport about ") && !far.contains("secondary type"), far);
        FieldTestHost.run("/cbsnative ping 4,64,8");
        assertTrue(act(alakazam, "teleport").contains("Alakazam teleported you to the ping • -"));
        // The pinged block (4, 64, 8) becomes the block centre (4.5, 8.5) one block higher at Y
        // 65, so the player stands on top of it.
        assertEquals(4.5, host.player.getX(), 0.01);
        assertEquals(65.0, host.player.getY(), 0.01);
        assertEquals(8.5, host.player.getZ(), 0.01);
        assertTrue(cooldownSent("teleport", alakazam));
        assertTrue(act(alakazam, "teleport").contains("Alakazam cannot use Teleport for "));
    }

    @Test
    void waterBreathingIsGrantedOnTheNextTickThenCoolsDown() {
        PokemonEntity blastoise = FieldTestHost.sendOut("blastoise", 36);
        // The grant message appears only in the next tick's output, not in act's result.
        act(blastoise, "water_breathing");
        assertTrue(ticks(1).matches("(?s).*Blastoise granted Water Breathing for \\d+ seconds\\..*"));
        assertTrue(FieldTestHost.host().player.hasEffect(MobEffects.WATER_BREATHING));
        // The payload uses the normalized action name with a space, not the command spelling
        // water_breathing.
        assertTrue(cooldownSent("water breathing", blastoise));
        act(blastoise, "water_breathing");
        assertTrue(ticks(1).contains("Water Breathing is on cooldown for "));
    }

    @Test
    void refusesUnknownActionsWrongTypesAndTooLittleStamina() {
        ExampleHost host = FieldTestHost.host();
        // "all" addresses every summoned Pokémon; an unknown action is rejected before any Pokémon
        // is checked.
        assertTrue(FieldTestHost.run("/cbsnative action all fly").contains("Unsupported native action: fly."));
        PokemonEntity charizard = host.party.get(0).getEntity();
        // The first party Pokémon is held here as charizard and is expected to lack the electric
        // type Light requires.
        assertTrue(act(charizard, "light").contains("No eligible summoned Pokémon can perform Light."));
        PokemonEntity machop = FieldTestHost.sendOut("machop", 20);
        // 1.0 stamina is below Buff's cost, so the output names the needed amount and the overall
        // refusal. Guard is refused the same way.
        PokemonStaminaAccess.set(machop.getPokemon(), 1.0);
        String out = act(machop, "buff");
        assertTrue(out.contains("Machop needs ") && out.contains(" stamina to Buff."), out);
        assertTrue(out.contains("Eligible Pokémon are too exhausted to perform Buff."), out);
        assertTrue(act(machop, "guard").contains("Eligible Pokémon are too exhausted to perform Guard."));
    }

    @Test
    void rangedProfileBurnsTheHostileFromADistance() {
        PokemonEntity charizard = FieldTestHost.sendOut("charizard", 30);
        Monster zombie = zombie(-6, 0);
        act(charizard, "attack");
        ticks(40);
        // Fire ticks on the zombie distinguish the ranged Flamethrower hit from melee, and the
        // distance over 5 shows Charizard did not close in.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() && zombie.getRemainingFireTicks() > 0, "Flamethrower hit");
        assertTrue(charizard.distanceTo(zombie) > 5, "fired from range");
        act(charizard, "idle");
    }

    @Test
    void attackLeavesAWildPokemonAloneUntilItIsMarked() {
        ExampleHost host = FieldTestHost.host();
        // A wild Pokémon is not a Monster and is not in the zombies list, so the finally block
        // discards it itself.
        PokemonEntity wild = new PokemonEntity(host.level, new Pokemon(PokemonSpecies.getByName("pikachu"), 10));
        wild.moveTo(host.player.getX() - 4, host.player.getY(), host.player.getZ() + 4, 0F, 0F);
        host.level.addFreshEntity(wild);
        try {
            PokemonEntity machop = FieldTestHost.sendOut("machop", 20);
            act(machop, "attack");
            ticks(40);
            assertEquals(wild.getMaxHealth(), wild.getHealth(), "a wild Pokémon is no hostile");
            // Marking with pingentity redirects the running attack job, and the reply counts the
            // redirected attackers.
            assertTrue(FieldTestHost.run("/cbsnative pingentity " + wild.getUUID()).contains("Pikachu marked; 1 attacking Pokemon redirected."));
            ticks(60);
            assertTrue(wild.getHealth() < wild.getMaxHealth(), "the marked target was attacked");
            act(machop, "idle");
        } finally {
            wild.discard();
        }
    }
}
