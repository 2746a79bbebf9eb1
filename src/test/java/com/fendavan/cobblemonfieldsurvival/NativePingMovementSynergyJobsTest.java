/*
 * Drives the field-survival chat command as the test player through a shared host. Each test types
 * commands with run, advances the server with tick or tickUntil, then checks chat text, block
 * states, entity positions and the payloads sent to the client. Setup before each test sets every
 * order to idle and rests the six party members in a half ring, so no test inherits movement or
 * exhaustion from another. A second trainer is created on first use and reused, with its chat read
 * through a cursor so each read returns only new lines. Tests that change config write a
 * properties file, reload, and put the old value back in finally.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomContent;
import com.fendavan.cobblemonfieldsurvival.client.ClientLocalWeatherZones;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.network.StormcallZonePayload;
import com.fendavan.cobblemonfieldsurvival.weather.LocalWeatherZoneService;
import com.mojang.authlib.GameProfile;
import example.ExampleHost;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /cbsnative pings, movement, constructions, synergies and admin, typed by a player. */
class NativePingMovementSynergyJobsTest {
    /**
     * Dimension id that the client-side weather zone lookups are keyed by; it has to match the
     * level the host runs, or the inside checks find no zone.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Static and built only once by friend(), so every later test sees the same player, with the
     * same party and chat history.
     */
    private static ServerPlayer friend;
    /**
     * Index of the first line in the second trainer's chat list not yet returned; friendSaid moves
     * it forward so earlier messages are never returned twice.
     */
    private static int friendSeen;

    private static ExampleHost host() { return FieldTestHost.host(); }
    private static String run(String line) { return FieldTestHost.run(line); }
    private static void tick(int ticks) { FieldTestHost.tick(ticks); }
    /**
     * The tests below show slot 0 is Charizard and slot 1 is Blastoise, so member(0) and member(1)
     * pick those two.
     */
    private static PokemonEntity member(int slot) { return host().party.get(slot).getEntity(); }

    /** Each test starts with no running orders and the trainer at spawn, the rested team in a half ring before them. */
    @BeforeEach
    void restedTeamAtSpawn() {
        // Cancels any order left running by an earlier test before positions are reset, so a job
        // cannot pull a Pokemon back out of place.
        run("/cbsnative action all idle");
        host().player.moveTo(0.5D, 65.0D, 0.5D, 0.0F, 0.0F);
        for (int slot = 0; slot < 6; slot++) {
            Pokemon pokemon = host().party.get(slot);
            // Clearing the exhausted flag as well as refilling stamina matters, because a full
            // stamina bar alone may leave a Pokemon marked exhausted and refused by orders.
            PokemonStaminaAccess.clearExhausted(pokemon);
            PokemonStaminaAccess.set(pokemon, PokemonStaminaAccess.maximum(pokemon));
            // Slots are 30 degrees apart starting at 15: slot 0 gets pi*0.5/6, about 15 degrees,
            // so at radius 3 it stands near (3.4, 65, 1.3); slot 5 gets 165 degrees, near (-2.4,
            // 65, 1.3). The ring is on the positive-z side of the trainer.
            double angle = Math.PI * (slot + 0.5D) / 6;
            pokemon.getEntity().setPos(0.5D + Math.cos(angle) * 3.0D, 65.0D, 0.5D + Math.sin(angle) * 3.0D);
        }
    }

    /** A second trainer, "Ash", who joins the way the first did and brings a sent-out Scyther (Bug). */
    private static ServerPlayer friend() {
        ExampleHost host = host();
        // Creation happens once; the friendship value from the host keeps the Bug on the same
        // footing as the main party's Pokemon.
        if (friend == null) {
            friend = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Ash"));
            friend.moveTo(-4.5D, 65.0D, 8.5D, 0.0F, 0.0F);
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(friend);
            Pokemon scyther = new Pokemon(PokemonSpecies.getByName("scyther"), 30);
            scyther.setFriendship(ExampleHost.PARTY_FRIENDSHIP);
            party.add(friend, scyther);
            host.server.getPlayerList().placeNewPlayer(friend);
            scyther.sendOut(host.level, new Vec3(-3.5D, 65.0D, 9.5D));
            // Drains the join messages, so the first friendRuns call returns only the reply to its
            // own command.
            friendSaid();
        }
        return friend;
    }

    /** Runs a command as the second trainer and returns the chat lines they received. */
    private static String friendRuns(String command) {
        // Unlike run, commands passed here have no leading slash, as every caller below shows.
        host().server.runCommand(friend(), command);
        return friendSaid();
    }

    private static String friendSaid() {
        StringBuilder out = new StringBuilder();
        List<Component> messages = friend.chatMessages;
        // The loop starts at the saved cursor and leaves it at the list size, so a second call
        // with no new messages returns an empty string.
        for (; friendSeen < messages.size(); friendSeen++) out.append(messages.get(friendSeen).getString()).append('\n');
        return out.toString();
    }

    /** Ticks until the player has received a line containing the text, at most maxTicks. */
    private static String tickUntil(String text, int maxTicks) {
        StringBuilder out = new StringBuilder();
        // Ticks in steps of 5 and stops after the step in which the text first shows up. A
        // maxTicks that is not a multiple of 5 rounds up: 7 runs steps at 0 and 5, which is 10
        // ticks. If the text never appears, everything collected is returned so the caller's
        // failed assertion can show it.
        for (int i = 0; i < maxTicks && !out.toString().contains(text); i += 5) {
            tick(5);
            out.append(host().received());
        }
        return out.toString();
    }

    private static <T extends CustomPacketPayload> List<T> payloads(Class<T> type, int from) {
        List<CustomPacketPayload> sent = host().player.connection.sentPayloads;
        // Only payloads at index from or later count, so tests record the list size before acting
        // and ignore packets from setup or earlier tests.
        return sent.subList(from, sent.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Edits one key of a config file in the config folder, as an admin would before /cbs reload. */
    private static String setConfig(String file, String key, String value) throws IOException {
        Path path = FieldTestHost.configDir().resolve(file);
        Properties properties = new Properties();
        // A missing file starts as empty properties, and store then creates it holding just this
        // key.
        if (Files.exists(path)) try (Reader in = Files.newBufferedReader(path)) { properties.load(in); }
        // The previous value, or null when the key was absent; callers turn null into a default
        // when they restore it.
        String old = properties.getProperty(key);
        properties.setProperty(key, value);
        try (Writer out = Files.newBufferedWriter(path)) { properties.store(out, null); }
        // The reload is what makes the new value take effect; writing the file alone changes
        // nothing in the running server.
        run("/cbs reload");
        return old;
    }

    private static void advanceGameTime(long ticks) {
        // Moves the level clock forward without running ticks, so anything that expires on game
        // time sees its lifetime pass; callers tick afterwards to let the expiry check run.
        host().level.setGameTime(host().level.getGameTime() + ticks);
    }

    @Test
    void pingStoresTheDestinationAndRefusesMalformedOrFarTargets() {
        // Ping targets are x,y,z with an optional face. From the trainer at (0.5, 65, 0.5),
        // 0,64,100 is about 100 blocks away, over the 64-block limit, and 1,2 has too few parts to
        // parse.
        assertTrue(run("/cbsnative ping 2,64,2,UP").contains("[chat] Destination pinged at 2, 64, 2."));
        assertTrue(run("/cbsnative ping 0,64,100").contains("That ping is more than 64 blocks away."));
        assertTrue(run("/cbsnative ping 1,2").contains("Invalid ping target."));
    }

    @Test
    void pingingANaturalLogHandsTheTreeToAnIdleWoodcutter() {
        // Sends out a level-30 Scyther as the woodcutter. The reply expects a five-log tree at
        // -6,-6, the same tree the resource-job tree chop test fells.
        FieldTestHost.sendOut("scyther", 30);
        String out = run("/cbsnative ping -6,65,-6,EAST");
        assertTrue(out.contains("Scyther accepted the Tree Harvest job (5 logs"), out);
    }

    @Test
    void markingACreatureMakesItGlowAndMarkingItAgainIssuesAttack() {
        Monster zombie = EntityType.ZOMBIE.create(host().level);
        zombie.moveTo(-8.5D, 65.0D, 2.5D, 0.0F, 0.0F);
        host().level.addFreshEntity(zombie);
        try {
            // First mark only flags the creature and makes it glow; marking the same creature
            // again is what starts the attack job.
            String first = run("/cbsnative pingentity " + zombie.getUUID());
            assertTrue(first.contains("marked. Start Attack to engage it."), first);
            assertTrue(zombie.hasGlowingTag());
            String again = run("/cbsnative pingentity " + zombie.getUUID());
            assertTrue(again.contains("marked again; issuing Attack."), again);
            assertTrue(run("/cbsnative debugstate all").contains("Job: attack"));
            Monster other = EntityType.ZOMBIE.create(host().level);
            other.moveTo(-8.5D, 65.0D, -1.5D, 0.0F, 0.0F);
            host().level.addFreshEntity(other);
            // While an attack is running, marking a different creature redirects the attackers.
            // That creature is discarded before the assertion so it cannot outlive a failure.
            String redirected = run("/cbsnative pingentity " + other.getUUID());
            other.discard();
            assertTrue(redirected.contains("attacking Pokemon redirected."), redirected);
        } finally {
            zombie.discard();
        }
        // Runs after finally, so the first zombie is already gone; a string that is not a UUID is
        // refused before any lookup.
        assertTrue(run("/cbsnative pingentity not-a-uuid").contains("Invalid creature ping."));
    }

    @Test
    void goSendsTheTeamToThePing() {
        // With face UP the destination is the block above, centred at (8.5, 65, 12.5), which is
        // the point distances are measured from.
        run("/cbsnative ping 8,64,12,UP");
        assertTrue(run("/cbsnative go all").contains("6 Pokémon are moving to the ping."));
        tick(120);
        assertTrue(member(1).position().distanceTo(new Vec3(8.5D, 65.0D, 12.5D)) < 2.5D, member(1).position().toString());
        // On arrival Go turns into Stay at the ping.
        assertTrue(run("/cbsnative debugstate " + member(1).getUUID()).contains("Blastoise | Job: stay"));
    }

    @Test
    void ordersRefuseATrainerWithoutAPingOrThePokemonTheyNeed() {
        // The second trainer's only Pokemon is a Bug, so each synergy below is refused for missing
        // types, and Go is refused first because no ping exists yet.
        assertTrue(friendRuns("cbsnative go all").contains("Ping a block first, then use Go!"));
        friendRuns("cbsnative ping -4,64,10,UP");
        assertTrue(friendRuns("cbsnative stormcall").contains("Stormcall needs three distinct summoned Pokemon: Electric, Water, and Fire."));
        assertTrue(friendRuns("cbsnative heatwave").contains("Heat Wave needs two distinct ready summoned Pokemon: Fire and Flying."));
        assertTrue(friendRuns("cbsnative berrybloom").contains("Berry Bloom needs two distinct ready summoned Pokémon: Water and Grass."));
        assertTrue(friendRuns("cbsnative buildcamp").contains("You need a ready Pokémon for one of the synergy roles."));
        assertTrue(friendRuns("cbsnative fillblock all").contains("No ready summoned Water Pokemon can Fill Block."));
    }

    @Test
    void stayHoldsItsPlaceAndComeFollowsTheTrainer() {
        PokemonEntity blastoise = member(1);
        // Stay holds the position each Pokemon had when the order was given; Blastoise is then
        // pushed 4 blocks off and must walk back within 1.5 blocks.
        Vec3 anchor = blastoise.position();
        assertTrue(run("/cbsnative stay all").contains("6 Pokemon set to Stay."));
        blastoise.setPos(anchor.x + 4.0D, anchor.y, anchor.z);
        tick(60);
        assertTrue(blastoise.position().distanceTo(anchor) <= 1.5D, blastoise.position() + " vs " + anchor);

        // Moving the trainer 13 blocks toward negative z makes Come measurable: Blastoise has to
        // close most of that gap within 100 ticks.
        host().player.moveTo(0.5D, 65.0D, -12.5D, 0.0F, 0.0F);
        assertTrue(run("/cbsnative come all").contains("6 Pokemon set to Come."));
        tick(100);
        assertTrue(blastoise.distanceTo(host().player) < 4.0D, blastoise.position().toString());
    }

    @Test
    void fillBlockPoursWaterAtThePing() {
        // Blastoise is the party's Water Pokemon. Water is expected in the space above the pinged
        // block, at y 65.
        run("/cbsnative ping -8,64,16,UP");
        assertTrue(run("/cbsnative fillblock all").contains("is directing Water Gun at the ping."));
        String out = tickUntil("filled the pinged space with water.", 200);
        assertTrue(out.contains("Blastoise filled the pinged space with water."), out);
        assertTrue(host().level.getBlockState(new BlockPos(-8, 65, 16)).is(Blocks.WATER));
    }

    @Test
    void cobwebWallPlacesWebsThatAreRemovedWhenTheyExpire() {
        FieldTestHost.sendOut("scyther", 30);
        // Payload count taken before the order, so the cooldown check only sees packets caused by
        // this Cobweb Wall; its action name has a space, unlike build_campfire.
        int sent = host().player.connection.sentPayloads.size();
        run("/cbsnative ping 0,64,-18,UP");
        assertTrue(run("/cbsnative cobwebwall all").contains("Scyther started spinning a Cobweb Wall."));
        String out = tickUntil("Cobweb Wall complete", 300);
        assertTrue(out.contains("web blocks placed."), out);
        assertTrue(payloads(ActionCooldownPayload.class, sent).stream().anyMatch(p -> p.action().equals("cobweb wall")));
        assertTrue(webs() > 0);

        // Skipping the configured web lifetime, then ticking 20, gives the temporary structure
        // service its chance to clear every web it placed.
        advanceGameTime(ConstructionConfig.load().cobwebLifetimeTicks());
        tick(20);
        assertEquals(0, webs());
    }

    private static int webs() {
        int count = 0;
        // Scans x -4..4, y 64..70, z -22..-14, a box reaching 4 blocks on each side of the ping at
        // 0,-18.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-4, 64, -22), new BlockPos(4, 70, -14))) {
            if (host().level.getBlockState(pos).is(Blocks.COBWEB)) count++;
        }
        return count;
    }

    @Test
    void buildCampPlacesALitCampfire() {
        // Exactly two build_campfire cooldown payloads are expected, the same count as the two
        // Pokemon named in the reply.
        int sent = host().player.connection.sentPayloads.size();
        run("/cbsnative ping 12,64,12,UP");
        assertTrue(run("/cbsnative buildcamp").contains("Charizard and Venusaur are building a campfire."));
        String out = tickUntil("The campfire is ready.", 300);
        assertTrue(out.contains("The campfire is ready."), out);
        var state = host().level.getBlockState(new BlockPos(12, 65, 12));
        assertTrue(state.is(Blocks.CAMPFIRE) && state.getValue(CampfireBlock.LIT), state.toString());
        assertEquals(2, payloads(ActionCooldownPayload.class, sent).stream().filter(p -> p.action().equals("build_campfire")).count());
    }

    @Test
    void improvisedBedIsJoinedByASecondTrainerWithTheMissingBug() {
        // Dugtrio plus the party supplies every role but Bug; creating the second trainer makes
        // their Scyther the Bug that can join.
        FieldTestHost.sendOut("dugtrio", 28);
        friend();
        run("/cbsnative ping -6,64,12,UP");
        assertTrue(run("/cbsnative improvisedbed").contains("Cooperative Improvised Bed request opened for 25 seconds; waiting for Bug."));
        // A second request from the trainer who opened it cancels it instead of opening another,
        // so the next call reopens it before the other trainer joins.
        assertTrue(run("/cbsnative improvisedbed").contains("Cooperative Improvised Bed request cancelled."));
        run("/cbsnative improvisedbed");

        String joined = friendRuns("cbsnative improvisedbed");
        assertTrue(joined.contains("You joined Dev's Improvised Bed."), joined);
        String out = tickUntil("The improvised bed is ready.", 400);
        assertTrue(out.contains("The improvised bed is ready."), out);
        assertTrue(host().level.getBlockState(new BlockPos(-6, 65, 12)).getBlock() instanceof BedBlock);
    }

    @Test
    void earthRefugeRaisesADomeThatCollapsesWhenItExpires() throws IOException {
        FieldTestHost.sendOut("dugtrio", 28);
        // A 40-tick lifetime lets the dome collapse inside the 120 ticks below. The old value is
        // kept so finally can restore it, and 6000 is used when the file had no such key.
        String lifetime = setConfig("cobblemonfieldsurvival-earth-refuge.properties", "lifetime_ticks", "40");
        try {
            run("/cbsnative ping 0,64,-10,UP");
            assertTrue(run("/cbsnative earthrefuge").contains("Dugtrio and Alakazam are preparing an Earth Refuge."));
            String out = tickUntil("The Earth Refuge is ready", 200);
            assertTrue(out.contains("The Earth Refuge is ready"), out);
            // Roof block expected 4 above the pinged y of 64, at the top of the dome.
            BlockPos roof = new BlockPos(0, 68, -10);
            assertTrue(host().level.getBlockState(roof).is(Blocks.DIRT));
            tick(120);
            assertTrue(host().level.getBlockState(roof).isAir());
        } finally {
            setConfig("cobblemonfieldsurvival-earth-refuge.properties", "lifetime_ticks", lifetime == null ? "6000" : lifetime);
        }
    }

    @Test
    void stormcallOpensALocalRainZoneAroundTheTrainer() {
        // Pikachu supplies Electric; Water and Fire come from the existing party.
        FieldTestHost.sendOut("pikachu", 30);
        int sent = host().player.connection.sentPayloads.size();
        run("/cbsnative ping 10,64,-16,UP");
        assertTrue(run("/cbsnative stormcall").contains("are taking Stormcall formation."));
        String out = tickUntil("Stormcall complete", 400);
        assertTrue(out.contains("Stormcall committed. The three elements are converging."), out);
        assertTrue(out.contains("Stormcall complete: the local storm lasts 5 min."), out);
        assertTrue(payloads(StormcallZonePayload.class, sent).stream().anyMatch(p -> p.zoneType().equals("STORMCALL")));
        LocalWeatherZoneService.Zone zone = LocalWeatherZoneService.INSTANCE.snapshot().stream()
                .filter(z -> z.type() == LocalWeatherZoneService.Type.STORMCALL).reduce((a, b) -> b).orElseThrow();
        assertTrue(zone.contains(host().player));
        // Temperature is sampled at the end of the ramp, where the zone has reached its full
        // effect, and must be below zero there.
        assertTrue(zone.temperature(zone.startTick() + zone.rampTicks()) < 0.0D);
        // Coordinates are truncated to int, as the client lookup takes block coordinates; this
        // checks the zone payload reached the client-side zone list.
        assertTrue(ClientLocalWeatherZones.inside("STORMCALL", OVERWORLD, (int) host().player.getX(), (int) host().player.getZ()));
    }

    @Test
    void heatWaveOpensALocalHeatZoneThatStopsRain() {
        int sent = host().player.connection.sentPayloads.size();
        run("/cbsnative ping -12,64,-16,UP");
        assertTrue(run("/cbsnative heatwave").contains("Charizard and Pidgeot are taking Heat Wave formation."));
        String out = tickUntil("Heat Wave complete", 400);
        assertTrue(out.contains("Heat Wave committed. Fire and wind are converging."), out);
        assertTrue(out.contains("Heat Wave complete: the heat zone lasts 5 min."), out);
        assertTrue(payloads(StormcallZonePayload.class, sent).stream().anyMatch(p -> p.zoneType().equals("HEAT_WAVE")));
        int x = (int) host().player.getX(), z = (int) host().player.getZ();
        assertTrue(ClientLocalWeatherZones.inside("HEAT_WAVE", OVERWORLD, x, z));
        assertTrue(ClientLocalWeatherZones.suppressesPrecipitation(OVERWORLD, x, z));
        // Renders one client frame and looks for the overlay text, which only appears when the
        // client thinks the player is inside the heat zone.
        assertTrue(host().client.renderFrame(0, 0, 0.0F).strings().contains("Heat Wave"), "the heat-wave overlay is drawn");
    }

    @Test
    void berryBloomGrowsABushThatIsHarvestedForBerriesAndExpires() {
        // A ping at y 69 has no suitable soil under it, so Berry Bloom is refused before any
        // formation starts.
        run("/cbsnative ping -12,69,0,UP");
        assertTrue(run("/cbsnative berrybloom").contains("Berry Bloom needs suitable soil."));

        run("/cbsnative ping -16,64,-8,UP");
        assertTrue(run("/cbsnative berrybloom").contains("Blastoise and Venusaur are taking Berry Bloom formation."));
        String out = tickUntil("Berry Bloom complete", 400);
        assertTrue(out.contains("Berry Bloom complete: a berry bush has grown."), out);
        BlockPos bush = new BlockPos(-16, 65, -8);
        assertTrue(host().level.getBlockState(bush).is(ModBlocks.BERRY_BLOOM_BUSH.get()));

        ServerPlayer player = host().player;
        // The trainer stands next to the bush so the use-block hook counts as in reach; the 15
        // ticks let the harvest give its 2 berries.
        player.moveTo(-15.5D, 65.0D, -7.5D, 0.0F, 0.0F);
        int before = player.getInventory().countItem(BerryBloomContent.berries());
        CommonHooks.onUseBlock(player, bush, Direction.UP);
        tick(15);
        assertEquals(before + 2, player.getInventory().countItem(BerryBloomContent.berries()));

        // After the configured bush lifetime plus 2 ticks the bush must be gone.
        advanceGameTime(BerryBloomConfig.load().lifetimeTicks());
        tick(2);
        assertTrue(host().level.getBlockState(bush).isAir());
    }

    @Test
    void resetCooldownsClearsEveryClientsCooldownsForOperatorsOnly() {
        int sent = host().player.connection.sentPayloads.size();
        // Both command spellings work; each sends one reset_all payload to this player, which is
        // why the count below is 2.
        assertTrue(run("/cbsnative resetcooldowns").contains("All Field Survival cooldowns were reset."));
        assertTrue(run("/cbsnative restartcooldowns").contains("All Field Survival cooldowns were reset."));
        assertEquals(2, payloads(ActionCooldownPayload.class, sent).stream().filter(p -> p.action().equals("reset_all")).count());
        // The second trainer is not an operator, so to them the command does not exist rather than
        // being refused.
        assertTrue(friendRuns("cbsnative resetcooldowns").contains("Unknown or incomplete command"));
    }

    @Test
    void masteryListsEveryFieldSkillOfTheNamedPokemon() {
        String out = run("/cbsnative mastery " + member(0).getUUID());
        assertTrue(out.contains("[chat] Charizard •"), out);
        assertTrue(out.contains("woodcutting mastery=0"), out);
        // An argument that is not a UUID gets the usage line instead of a lookup.
        assertTrue(run("/cbsnative mastery 12345").contains("Usage: /cbsnative mastery <summoned Pokémon entity UUID>"));
    }

    @Test
    void debugStateReportsEachPokemonsJobStaminaAndTrust() {
        String out = run("/cbsnative debugstate all");
        assertTrue(out.contains("Charizard | Job: idle | Stamina: "), out);
        assertTrue(out.contains("| Trust: trusted | Exhausted: false"), out);
        // An exhausted Pokémon is still listed, with its Exhausted column true.
        PokemonStaminaAccess.set(member(1).getPokemon(), 0.0);
        String tired = run("/cbsnative debugstate " + member(1).getUUID());
        assertTrue(tired.contains("Blastoise | Job: idle | Stamina: 0.0/") && tired.contains("| Exhausted: true"), tired);
    }

    @Test
    void debugPerformanceListsSamplesWhenEnabledAndResetClearsThem() throws IOException {
        // Diagnostics are off unless the config enables them, and the reload starts sampling; with
        // 3 ticks the action engine has 3 samples.
        String old = setConfig("cobblemonfieldsurvival-field-progression.properties", "performance_diagnostics", "true");
        try {
            tick(3);
            assertTrue(run("/cbsnative debugperformance").contains("standalone-action-engine | 3 samples"));
            assertTrue(run("/cbsnative debugperformance reset").contains("performance samples cleared."));
            assertTrue(run("/cbsnative debugperformance").contains("No performance samples yet."));
            // As with resetcooldowns, a non-operator does not see the debug command at all.
            assertTrue(friendRuns("cbsnative debugperformance").contains("Unknown or incomplete command"));
        } finally {
            setConfig("cobblemonfieldsurvival-field-progression.properties", "performance_diagnostics", old == null ? "false" : old);
        }
    }

    @Test
    void temporaryStructuresRemoveOnlyTheirOwnBlocksOnceExpired() {
        ServerLevel level = host().level;
        BlockPos kept = new BlockPos(20, 65, 20), removed = new BlockPos(20, 66, 20);
        level.setBlock(kept, Blocks.COBWEB.defaultBlockState(), 3);
        level.setBlock(removed, Blocks.COBWEB.defaultBlockState(), 3);
        // Registers both web positions with a 100-tick lifetime, then overwrites one with stone to
        // check that expiry only removes blocks still holding the registered block.
        TemporaryBlockStructureService.register(level, "test", host().player.getUUID(), List.of(kept, removed), Blocks.COBWEB, 100L);
        level.setBlock(kept, Blocks.STONE.defaultBlockState(), 3);
        tick(20);
        // Twenty ticks are well short of the lifetime, so the web must still be there.
        assertTrue(level.getBlockState(removed).is(Blocks.COBWEB));
        advanceGameTime(100L);
        tick(20);
        assertTrue(level.getBlockState(removed).isAir());
        assertTrue(level.getBlockState(kept).is(Blocks.STONE));
        // Clears the stone so the next test sees the world as before.
        level.setBlock(kept, Blocks.AIR.defaultBlockState(), 3);
    }
}
