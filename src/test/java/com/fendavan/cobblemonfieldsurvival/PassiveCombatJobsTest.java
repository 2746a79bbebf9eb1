/*
 * Exercises the passive combat help that sent-out party members give, using one host world that
 * all tests share. Each test sends a species out with FieldTestHost.sendOut and advances server
 * ticks with FieldTestHost.tick. It then checks mob targeting, the NeoForge incoming-damage hook,
 * entity-data packets sent to the player, movement-speed attribute modifiers, or the job state
 * held by SurvivalActionBridge. The world persists between tests, so each test that sends out
 * another species ends in a finally block that sends dugtrio out again at level 50, which is the
 * common baseline. Zombies made by zombieAt are discarded there too.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.PassiveStaminaDrain;
import example.ExampleHost;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

/** Targeting, damage, threat sense, assists and engine lifecycle. */
class PassiveCombatJobsTest {
    /**
     * Shared by every test in the class, so spawned mobs, the player's position and the sent-out
     * Pokémon carry over from one test to the next unless a test undoes them.
     */
    private static final ExampleHost HOST = FieldTestHost.host();

    /**
     * Creates a zombie at y 65 on the given x/z in the host level and adds it to the world.
     * Callers own it and must discard it, or it stays in the shared level for later tests.
     */
    private static Mob zombieAt(double x, double z) {
        Mob zombie = (Mob) EntityType.ZOMBIE.create(HOST.level);
        zombie.moveTo(x, 65.0D, z, 0.0F, 0.0F);
        HOST.level.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Looks for a movement-speed modifier whose id is in the mod's namespace with the given path.
     * This relies on the player having a movement-speed attribute, as players do in vanilla.
     */
    private static boolean hasModifier(String path) {
        return HOST.player.getAttribute(Attributes.MOVEMENT_SPEED)
                .hasModifier(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", path));
    }

    @Test
    void ghostPresenceHidesThePlayerFromFarHostilesOnly() {
        FieldTestHost.sendOut("gengar", 60);
        // The chosen provider (or none) is cached for a second per player.
        FieldTestHost.tick(21);
        // The far zombie stands 30 blocks south and the near one 3 blocks east, which puts them on
        // either side of the concealed range. The test expects setTarget on the far zombie to be
        // rejected, while the near zombie keeps the player.
        Mob far = zombieAt(0.5D, 30.5D);
        Mob near = zombieAt(3.5D, 0.5D);
        try {
            far.setTarget(HOST.player);
            near.setTarget(HOST.player);
            assertNull(far.getTarget(), "30 blocks is inside the 32-block follow range but outside the concealed range");
            assertSame(HOST.player, near.getTarget());
        } finally {
            far.discard();
            near.discard();
            // Sending dugtrio back out replaces gengar, so later tests do not inherit the
            // concealment.
            FieldTestHost.sendOut("dugtrio", 50);
        }
    }

    @Test
    void protectionSupportScalesDamageDealtAndTakenByTheTrainer() {
        Mob zombie = zombieAt(2.5D, -2.5D);
        try {
            // This is the baseline before machamp is out: a 10-point mob attack on the player
            // passes unchanged. Any later difference therefore comes from the support.
            assertEquals(10.0F, CommonHooks.onLivingIncomingDamage(HOST.player, HOST.player.damageSources().mobAttack(zombie), 10.0F).getAmount());
            FieldTestHost.sendOut("machamp", 60);
            float taken = CommonHooks.onLivingIncomingDamage(HOST.player, HOST.player.damageSources().mobAttack(zombie), 10.0F).getAmount();
            float dealt = CommonHooks.onLivingIncomingDamage(zombie, HOST.player.damageSources().playerAttack(HOST.player), 10.0F).getAmount();
            assertTrue(taken < 10.0F && dealt > 10.0F, taken + " / " + dealt);
            // Taken plus dealt must sum to 20, which means the cut on damage taken equals the
            // boost on damage dealt. For example, 8 taken requires 12 dealt.
            assertEquals(20.0F, taken + dealt, 1e-4F);
            // genericKill is neither a mob nor a player attack, so the support must leave it at
            // 10.
            assertEquals(10.0F, CommonHooks.onLivingIncomingDamage(HOST.player, HOST.player.damageSources().genericKill(), 10.0F).getAmount());
        } finally {
            zombie.discard();
            FieldTestHost.sendOut("dugtrio", 50);
        }
    }

    @Test
    void darkTypeMakesNearbyEnemiesGlowForItsTrainerOnly() {
        // Records how many packets had already been sent, so that only packets caused by this test
        // are inspected.
        int from = HOST.player.connection.sentPackets.size();
        PokemonEntity umbreon = FieldTestHost.sendOut("umbreon", 60);
        Mob zombie = zombieAt(6.5D, 6.5D);
        try {
            // A glow packet is an entity-data packet for this zombie whose shared-flags entry
            // (data id 0) has the vanilla glowing bit 0x40 set.
            Predicate<Packet<?>> glow = p -> p instanceof ClientboundSetEntityDataPacket data && data.id() == zombie.getId()
                    && data.packedItems().stream().anyMatch(v -> v.id() == 0 && (((Byte) v.value()) & 0x40) != 0);
            FieldTestHost.tick(21);
            List<Packet<?>> sent = HOST.player.connection.sentPackets.subList(from, HOST.player.connection.sentPackets.size());
            assertTrue(sent.stream().anyMatch(glow), sent.toString());
            // The glow exists only in packets sent to this trainer. The zombie's real server-side
            // flags stay clear.
            assertFalse(zombie.isCurrentlyGlowing(), "the server-side flags are unchanged");
            // The server resends the real flags whenever they change (a zombie catching fire), which
            // clears the glow on the client, so the next scan sends the glow again.
            int resync = HOST.player.connection.sentPackets.size();
            // Twenty more ticks is one more scan, and the packets sent since resync must carry the
            // glow again.
            FieldTestHost.tick(20);
            assertTrue(HOST.player.connection.sentPackets.subList(resync, HOST.player.connection.sentPackets.size()).stream().anyMatch(glow));
            assertTrue(PassiveStaminaDrain.isActive(umbreon.getPokemon().getUuid()), "the provider pays stamina while it senses");
        } finally {
            zombie.discard();
            FieldTestHost.sendOut("dugtrio", 50);
        }
    }

    @Test
    void swimmingAndElectricAssistsAddSpeedModifiers() {
        // Remembers the start position so the player can be put back, both for the dry-ground
        // check and in finally.
        Vec3 home = HOST.player.position();
        FieldTestHost.sendOut("magneton", 50);
        try {
            // The test relies on this spot being in water, which the swimming assist needs.
            // Magneton supplies the Electric speed assist.
            HOST.player.moveTo(8.5D, 64.0D, -1.5D, 0.0F, 0.0F);
            FieldTestHost.tick(20);
            assertTrue(hasModifier("water_swimming_assist"));
            assertTrue(hasModifier("electric_speed_assist"));
            HOST.player.moveTo(home.x, home.y, home.z, 0.0F, 0.0F);
            // Back on dry ground, the water modifier must be gone within 10 ticks. The Electric
            // one is not checked, because magneton is still out.
            FieldTestHost.tick(10);
            assertFalse(hasModifier("water_swimming_assist"));
        } finally {
            HOST.player.moveTo(home.x, home.y, home.z, 0.0F, 0.0F);
            FieldTestHost.sendOut("dugtrio", 50);
        }
    }

    @Test
    void forageJobHoldsItsWorkerUntilTheTrainerChangesDimension() {
        // The command's reply is kept only as the failure message. Two ticks give the job time to
        // claim a worker.
        String started = FieldTestHost.run("/cbs forage");
        FieldTestHost.tick(2);
        Pokemon forager = null;
        // The forager is whichever out member the bridge reports as movement-locked. If several
        // match, the last one in party order wins.
        for (Pokemon pokemon : HOST.party) {
            if (pokemon.getEntity() != null && SurvivalActionBridge.isMovementLockedFieldJob(pokemon.getEntity().getUUID())) forager = pokemon;
        }
        assertTrue(forager != null, started);
        // A normal respawn (the false flag, meaning not returning from the End) must leave the job
        // running.
        CommonHooks.onPlayerRespawn(HOST.player, false);
        assertTrue(SurvivalActionBridge.isMovementLockedFieldJob(forager.getEntity().getUUID()), "respawn keeps tasks");
        // Changing from the overworld to the nether ends the job at once, before any tick. The
        // next tick then recalls every party entity.
        CommonHooks.onPlayerChangedDimension(HOST.player, Level.OVERWORLD, Level.NETHER);
        assertFalse(SurvivalActionBridge.isMovementLockedFieldJob(forager.getEntity().getUUID()));
        FieldTestHost.tick(1);
        for (Pokemon pokemon : HOST.party) assertNull(pokemon.getEntity(), "the party is recalled after a dimension change");
        // Sends the party back out on a 3-block circle around the player, one radian apart, so
        // later tests find the members in the world again.
        int i = 0;
        for (Pokemon pokemon : HOST.party) pokemon.sendOut(HOST.level, new Vec3(HOST.player.getX() + Math.cos(i) * 3.0D, 65.0D, HOST.player.getZ() + Math.sin(i++) * 3.0D));
    }
}
