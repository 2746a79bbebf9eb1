/*
 * Runs the /cbs and /cfs commands on the shared test host and checks three things: the chat text,
 * the payloads sent to the player's connection, and the config files on disk. Tests that change a
 * file use edit, which asserts that the text really changed and returns the old text. They put
 * that text back in a finally block with restore, which rewrites the file and reloads, so later
 * tests see the defaults again. Payload checks record how many payloads the player has been sent
 * before acting and then inspect only the ones added after. The later tests call the loaders
 * directly to check clamping, fallbacks on bad text, keys and sections that get added, and the
 * handling of legacy file names.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.network.FieldConfigPayload;
import com.fendavan.cobblemonfieldsurvival.network.StaminaStatusPayload;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Stop, stamina, status, reload, platform, config files and their sync. */
class CommandsAndConfigJobsTest {
    /**
     * The common TOML file name. It appears in several tests and in the status line's config path.
     */
    private static final String COMMON = "cobblemonfieldsurvival-common.toml";

    private static PokemonEntity member(String species) {
        for (Pokemon pokemon : FieldTestHost.host().party) {
            // Compares species names ignoring case, so "charizard" finds Charizard; the first
            // matching party member wins.
            if (pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        // A species that is not in the party fails at once instead of giving a null entity later.
        throw new IllegalStateException("No " + species + " in the party");
    }

    private static String uuid(String species) {
        return member(species).getUUID().toString();
    }

    private static Path file(String name) {
        return FieldTestHost.configDir().resolve(name);
    }

    /** Edits a config file, returning its text before the edit. */
    private static String edit(String name, UnaryOperator<String> change) throws IOException {
        String before = Files.readString(file(name));
        String after = change.apply(before);
        // Guards against a replace target that is missing from the current default file, since the
        // test would then pass without testing anything.
        assertNotEquals(before, after, "the edit changed nothing in " + name);
        Files.writeString(file(name), after);
        return before;
    }

    private static void restore(String name, String text) throws IOException {
        Files.writeString(file(name), text);
        // Reloading after the write makes the running values match the restored file again.
        FieldTestHost.run("/cbs reload");
    }

    private static List<CustomPacketPayload> payloadsSince(int from) {
        List<CustomPacketPayload> sent = FieldTestHost.host().player.connection.sentPayloads;
        // Copies the tail so that payloads sent later cannot change the list the assertions read.
        return List.copyOf(sent.subList(from, sent.size()));
    }

    private static FieldConfigPayload lastFieldConfig(List<CustomPacketPayload> payloads) {
        FieldConfigPayload last = null;
        // Keeps the last field_config payload in the range, which is the newest snapshot sent.
        for (CustomPacketPayload payload : payloads) if (payload instanceof FieldConfigPayload field) last = field;
        assertNotNull(last, "no field_config payload was sent: " + payloads);
        return last;
    }

    @Test
    void stopEndsEveryTaskOfThePlayer() {
        String started = FieldTestHost.run("/cbs warm " + uuid("charizard")) + FieldTestHost.run("/cbs forage " + uuid("venusaur"));
        String status = FieldTestHost.run("/cbs status");
        // Status reports the last task started, here foraging.
        assertTrue(status.contains("task=foraging"), started + status);
        assertTrue(FieldTestHost.run("/cbs stop").contains("[chat] All Pokemon survival tasks stopped."));
        assertTrue(FieldTestHost.run("/cbs status").contains("task=idle"));
        // A second stop with no active task gets a different answer.
        assertTrue(FieldTestHost.run("/cbs stop").contains("[chat] No Pokemon survival task was active."));
    }

    @Test
    void stopWithAPokemonEndsOnlyThatPokemonsTasks() {
        String charizard = uuid("charizard");
        FieldTestHost.run("/cbs warm " + charizard);
        FieldTestHost.run("/cbs catch " + uuid("pidgeot"));
        try {
            // Stopping by UUID ends only Charizard's warming, while Pidgeot's catch task remains
            // and keeps status at catch-ready.
            assertTrue(FieldTestHost.run("/cbs stop " + charizard).contains("[chat] Charizard stopped its tasks."));
            assertTrue(FieldTestHost.run("/cbs status").contains("task=catch-ready"));
            assertTrue(FieldTestHost.run("/cbs stop " + charizard).contains("[chat] That Pokemon had no active task to stop."));
            // A species name is not accepted where a UUID is expected.
            assertTrue(FieldTestHost.run("/cbs stop charizard").contains("That Pokemon target is no longer valid."));
        } finally {
            FieldTestHost.run("/cbs stop");
        }
    }

    @Test
    void fieldstopEndsForagingButNotAnotherPokemonsJobOrTemperatureSupport() {
        String venusaur = uuid("venusaur");
        String started = FieldTestHost.run("/cbs forage " + venusaur) + FieldTestHost.run("/cbs warm " + uuid("charizard"));
        try {
            // A fieldstop for Alakazam, which has no field task, leaves Venusaur's foraging
            // running.
            assertTrue(FieldTestHost.run("/cbs fieldstop " + uuid("alakazam")).contains("[chat] No matching Pokemon field task was active."), started);
            assertTrue(FieldTestHost.run("/cbs fieldstop " + venusaur).contains("[chat] Pokemon field task stopped."));
            // Once Venusaur's foraging has ended, fieldstop with no argument finds no match, and
            // Charizard's warming is not counted as a field task.
            assertTrue(FieldTestHost.run("/cbs fieldstop").contains("[chat] No matching Pokemon field task was active."));
            // The pending Ember is still there for /cbs stop to end.
            assertTrue(FieldTestHost.run("/cbs stop").contains("[chat] All Pokemon survival tasks stopped."));
        } finally {
            FieldTestHost.run("/cbs stop");
        }
    }

    @Test
    void mobilitystopEndsCatchMe() {
        FieldTestHost.run("/cbs catch " + uuid("pidgeot"));
        assertTrue(FieldTestHost.run("/cbs status").contains("task=catch-ready"));
        // mobilitystop ends Pidgeot's catch task, so status returns to idle and a repeat reports
        // nothing active.
        assertTrue(FieldTestHost.run("/cbs mobilitystop").contains("[chat] Flying Pokemon mobility assistance stopped."));
        assertTrue(FieldTestHost.run("/cbs status").contains("task=idle"));
        assertTrue(FieldTestHost.run("/cbs mobilitystop").contains("[chat] No matching Flying Pokemon mobility action was active."));
    }

    @Test
    void staminaShowsTheReadoutInChatAndSendsTheActionBarStatus() {
        int before = FieldTestHost.host().player.connection.sentPayloads.size();
        String out = FieldTestHost.run("/cbs stamina " + uuid("charizard"));
        // (?s) lets .* span newlines. The line must show the name, a bar of one or more █
        // characters, a percent, current/max stamina, the Power and Cost multipliers and the two
        // trailing labels.
        assertTrue(out.matches("(?s).*\\[chat] Charizard • Stamina \\[█+\\] \\d+% \\([\\d.]+/[\\d.]+\\) • Power [\\d.]+x • Cost [\\d.]+x • final • ultra rare\n.*"), out);
        // Besides the chat line, the command pushes a stamina status payload to the player for the
        // action bar.
        assertTrue(payloadsSince(before).stream().anyMatch(StaminaStatusPayload.class::isInstance));
    }

    @Test
    void staminaAsksToSendOutAPokemonWhenNoneIsNearby() {
        ExampleHost host = FieldTestHost.host();
        double x = host.player.getX(), y = host.player.getY(), z = host.player.getZ();
        // Moves the player 200 blocks away so that no sent-out Pokémon is nearby. The finally
        // block moves the player back to the saved coordinates.
        host.player.teleportTo(200.5, 65, 200.5);
        try {
            assertTrue(FieldTestHost.run("/cbs stamina").contains("[chat] Send out a Pokemon to view its survival stamina."));
        } finally {
            host.player.teleportTo(x, y, z);
        }
    }

    /** ProgressionConfig.actionPower (used by the client and the passive handlers) must equal the bridge's profile. */
    @Test
    void progressionActionPowerAgreesWithTheStaminaReadout() {
        for (Pokemon pokemon : FieldTestHost.host().party) {
            String out = FieldTestHost.run("/cbs stamina " + pokemon.getEntity().getUUID());
            double power = ProgressionConfig.get().actionPower(pokemon);
            // Takes the number printed after "Power ", for example 1.35 from "Power 1.35x".
            String shown = out.replaceAll("(?s).*Power ([\\d.]+)x.*", "$1");
            // The 0.006 tolerance allows for the readout printing fewer decimals than actionPower
            // returns.
            assertEquals(Double.parseDouble(shown), power, 0.006, pokemon.getSpecies().getName() + ": " + out);
        }
    }

    @Test
    void statusReportsVersionTaskWarmthStaminaRangeAndConfigPath() {
        String out = FieldTestHost.run("/cbs status");
        // The status line joins the version, current task, warmth, max stamina, range and the full
        // path of the common file, separated by |.
        assertTrue(out.contains("[chat] Cobblemon Field Survival v0.19.1-beta | task=idle | warmth=7 | max stamina=100 | range=5 | config="
                + file(COMMON)), out);
    }

    @Test
    void reloadAnswersWithTheValuesAndSendsTheFieldSnapshotToEveryone() {
        int before = FieldTestHost.host().player.connection.sentPayloads.size();
        String out = FieldTestHost.run("/cbs reload");
        assertTrue(out.contains("[chat] Cobblemon Field Survival config reloaded: warmth=7, max stamina=100, range=5 blocks."), out);
        // Reload answers in chat and also sends a field_config snapshot whose text carries the
        // reloaded values, such as fed_threshold=0.5.
        assertTrue(lastFieldConfig(payloadsSince(before)).snapshot().contains("fed_threshold=0.5"));
    }

    @Test
    void reloadIsRefusedWithoutPermissionLevelTwo() {
        ExampleHost host = FieldTestHost.host();
        // Without operator status, reload is hidden from the player, so the command is reported as
        // unknown. The finally block restores op.
        host.server.getPlayerList().deop(host.player.getGameProfile());
        try {
            String out = FieldTestHost.run("/cbs reload");
            assertTrue(out.contains("Unknown or incomplete command") && !out.contains("config reloaded"), out);
        } finally {
            host.server.getPlayerList().op(host.player.getGameProfile());
        }
    }

    @Test
    void joiningClientGetsTheServersFieldSnapshotAndLogoutDropsIt() {
        ExampleHost host = FieldTestHost.host();
        // A snapshot such as another server would send is installed over the local file's values.
        NetworkRegistry.sendToClient(host.player, new FieldConfigPayload("fed_threshold=0.9\n"));
        assertEquals(0.9, FieldProgressionConfig.get().fedThreshold);
        // Logout followed by detach drops the received snapshot, so the client falls back to its
        // local file's value of 0.5.
        CommonHooks.onPlayerLogout(host.server, host.player);
        host.client.detach();
        assertEquals(0.5, FieldProgressionConfig.get().fedThreshold);
        // Keeps the local instance so the test can show that the join installs a different object,
        // not the same one.
        FieldProgressionConfig local = FieldProgressionConfig.get();

        int sent = host.player.connection.sentPayloads.size();
        host.client.attach(host.player);
        // Attaching the client before login ensures it receives the snapshot that the login sends.
        CommonHooks.onPlayerLogin(host.server, host.player);
        assertTrue(lastFieldConfig(payloadsSince(sent)).snapshot().contains("fed_threshold=0.5"));
        assertNotSame(local, FieldProgressionConfig.get(), "the join installed the server's snapshot");
        assertEquals(0.5, FieldProgressionConfig.get().fedThreshold);
    }

    @Test
    void platformDescribesLoaderVersionAndCobblemon() {
        // The platform line reports the version, the loader, whether Cobblemon is present and
        // whether gameplay is enabled.
        assertTrue(FieldTestHost.run("/cfs platform").contains("[chat] CFS 0.19.1-beta | NeoForge | Cobblemon: present | Gameplay enabled"));
    }

    @Test
    void firstStartWritesEveryDefaultConfigFile() throws IOException {
        // Getting the host starts the server, and the default files are written during that start.
        FieldTestHost.host();
        for (String name : List.of(COMMON, "cobblemonfieldsurvival-progression.properties",
                "cobblemonfieldsurvival-standalone-actions.properties", "cobblemonfieldsurvival-field-progression.properties",
                "cobblemonfieldsurvival-foraging-loot.json", "cobblemonfieldsurvival-fishing-loot.json",
                "cobblemonfieldsurvival-tunnel-discoveries.json", "cobblemonfieldsurvival-woodcutting.properties",
                "cobblemonfieldsurvival-berry-bloom.properties", "cobblemonfieldsurvival-trust.properties",
                "cobblemonfieldsurvival-earth-refuge.properties", "cobblemonfieldsurvival-autofeeder.toml",
                "cobblemonfieldsurvival-mastery.properties", "cobblemonfieldsurvival-stormcall.properties",
                "cobblemonfieldsurvival-heatwave.properties", "cobblemonfieldsurvival-construction.properties",
                "cobblemonfieldsurvival-scout.properties", "cobblemonfieldsurvival-workers.properties",
                "cobblemonfieldsurvival-compatibility.toml")) {
            assertTrue(Files.isRegularFile(file(name)), name);
        }
        String common = Files.readString(file(COMMON));
        // The default common file must have its sections and the default tunnel range of 8.0.
        assertTrue(common.contains("[warmth]") && common.contains("[action_tuning]") && common.contains("tunnel_max_player_range = 8.0"));
        assertTrue(Files.readString(file("cobblemonfieldsurvival-progression.properties")).contains("level_maximum_multiplier=2.0"));
        assertTrue(Files.readString(file("cobblemonfieldsurvival-standalone-actions.properties")).contains("light_duration_seconds=120"));
        assertTrue(Files.readString(file("cobblemonfieldsurvival-field-progression.properties")).contains("team_multipliers=1.0,0.5,0.25,0.1"));
    }

    @Test
    void legacyStandaloneFileIsRenamedAndItsValuesApplyAfterReload() throws IOException {
        String current = "cobblemonfieldsurvival-standalone-actions.properties";
        String legacy = "cobblebrainsurvival-standalone-actions.properties";
        String defaults = Files.readString(file(current));
        // With the current file deleted and only the legacy name present, reload has just the
        // legacy file to pick up.
        Files.delete(file(current));
        Files.writeString(file(legacy), "light_duration_seconds=45\n");
        try {
            FieldTestHost.run("/cbs reload");
            // After reload the legacy file has been renamed to the current name, and its value of
            // 45 seconds is kept.
            assertFalse(Files.exists(file(legacy)));
            assertTrue(Files.readString(file(current)).contains("light_duration_seconds=45"));
            // Pikachu is sent out to use the light action. The finally block sends Dugtrio back
            // out and restores the default file.
            FieldTestHost.sendOut("pikachu", 30);
            String out = FieldTestHost.run("/cbsnative action " + uuid("pikachu") + " light");
            assertTrue(out.contains("Pikachu illuminated the area for 45 seconds."), out);
        } finally {
            FieldTestHost.sendOut("dugtrio", 28);
            restore(current, defaults);
        }
    }

    @Test
    void obsoleteStaminaSectionIsStrippedFromTheCommonFileWithABackup() throws IOException {
        Path backup = file(COMMON + ".pre-migration.bak");
        Files.deleteIfExists(backup);
        // Inserts an obsolete stamina section just before [timing] in the common file.
        String before = edit(COMMON, text -> text.replace("[timing]", "[cobblebrain_stamina]\nlegacy_stamina_rate = 3.0\n\n[timing]"));
        try {
            FieldTestHost.run("/cbs reload");
            String now = Files.readString(file(COMMON));
            // Reload strips the whole obsolete section but keeps the real sections and their
            // values in place.
            assertFalse(now.contains("cobblebrain_stamina") || now.contains("legacy_stamina_rate"), now);
            assertTrue(now.contains("[warmth]") && now.contains("[timing]\n") && now.contains("process_interval_ticks = 20"), now);
            // The pre-migration backup keeps the text as it was, obsolete section included.
            assertTrue(Files.readString(backup).contains("[cobblebrain_stamina]"));
        } finally {
            Files.deleteIfExists(backup);
            restore(COMMON, before);
        }
    }

    // ---- an edit takes effect after /cbs reload ----

    @Test
    void editedProgressionCurveChangesActionPowerAfterReload() throws IOException {
        String charizard = uuid("charizard");
        // With progression disabled, the new curve counts only after a reload; until then the
        // readout still shows a power other than 1x.
        String before = edit("cobblemonfieldsurvival-progression.properties", text -> text.replace("progression_enabled=true", "progression_enabled=false"));
        try {
            assertFalse(FieldTestHost.run("/cbs stamina " + charizard).contains("Power 1x"));
            String out = FieldTestHost.run("/cbs reload") + FieldTestHost.run("/cbs stamina " + charizard);
            // Once progression is off, the readout shows flat 1x power and cost and the base and
            // common labels.
            assertTrue(out.contains("Power 1x • Cost 1x • base • common"), out);
            // The direct progression lookup for party slot 0 agrees with the readout and returns
            // exactly 1.0.
            assertEquals(1.0, ProgressionConfig.get().actionPower(FieldTestHost.host().party.get(0)));
        } finally {
            restore("cobblemonfieldsurvival-progression.properties", before);
        }
    }

    @Test
    void editedActionTuningChangesTheTunnelRangeAfterReload() throws IOException {
        // The wall at -10,65,0 lies outside both ranges from where the player stands, so each
        // refusal names the configured range: 8 by default and 3 after the edit.
        String target = "/cbs tunnel -10_65_0_east_" + uuid("dugtrio");
        assertTrue(FieldTestHost.run(target).contains("Select a block within 8 blocks."));
        String before = edit(COMMON, text -> text.replace("tunnel_max_player_range = 8.0", "tunnel_max_player_range = 3.0"));
        try {
            FieldTestHost.run("/cbs reload");
            String out = FieldTestHost.run(target);
            assertTrue(out.contains("Select a block within 3 blocks."), out);
        } finally {
            restore(COMMON, before);
        }
    }

    @Test
    void editedForageTableIsWhatForageRollsFromAfterReload() throws IOException {
        String name = "cobblemonfieldsurvival-foraging-loot.json";
        ExampleHost host = FieldTestHost.host();
        PokemonEntity venusaur = member("venusaur");
        BlockPos at = venusaur.blockPosition();
        // Four spots four blocks from Venusaur along each axis are planted with grass so that a
        // forage trip has places to search.
        List<BlockPos> spots = List.of(at.offset(4, 0, 0), at.offset(-4, 0, 0), at.offset(0, 0, 4), at.offset(0, 0, -4));
        StringBuilder diamonds = new StringBuilder();
        // Builds one diamond entry for each rarity from 0 to 4 with a huge weight, so any roll
        // picks diamond. The trailing comma lets the entries go in front of the existing ones.
        for (int rarity = 0; rarity <= 4; rarity++) diamonds.append("{\"item\":\"minecraft:diamond\",\"weight\":1000000,\"min\":1,\"max\":1,\"rarity\":").append(rarity).append("},");
        // Sets every "_chance" value to 0. "$10" is read as group 1 followed by a literal 0,
        // because the pattern has no tenth group.
        String before = edit(name, text -> text.replaceAll("(_chance\": )[0-9.]+", "$10").replace("\"entries\": [", "\"entries\": [" + diamonds));
        try {
            for (BlockPos spot : spots) host.level.setBlock(spot, Blocks.SHORT_GRASS.defaultBlockState(), 3);
            FieldTestHost.run("/cbs reload");
            String out = FieldTestHost.run("/cbs forage " + venusaur.getUUID());
            // Ticks up to 1200 times until the Pokémon reports a find.
            for (int i = 0; i < 1200 && !out.contains("brought back"); i++) out += FieldTestHost.run("tick 1");
            assertTrue(out.contains("brought back Diamond"), out);
            // Rolling must not rewrite the edited table back to the defaults.
            assertTrue(Files.readString(file(name)).contains("minecraft:diamond"), "the roll kept the edited table");
        } finally {
            // Removes the grass and stops foraging before the table is restored.
            for (BlockPos spot : spots) host.level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3);
            FieldTestHost.run("/cbs stop");
            restore(name, before);
        }
    }

    // ---- rules: parsing, clamping, fallbacks, migration ----

    @Test
    void originalForageTableWithAStickButNoVivichokeIsUpgradedToTheDefaultPoolThatLaterChecksKeep() throws IOException {
        String name = "cobblemonfieldsurvival-foraging-loot.json";
        String before = Files.readString(file(name));
        // Writes an old single-entry table that has a stick but no vivichoke entry.
        Files.writeString(file(name), "{\"entries\": [{\"item\":\"minecraft:stick\",\"weight\":14,\"min\":1,\"max\":3,\"rarity\":0}]}");
        try {
            ForagingLootTable.ensureDefaultFile();
            // ensureDefaultFile upgrades that old table to exactly the default text. A second call
            // leaves the current table unchanged.
            assertEquals(before, Files.readString(file(name)));
            ForagingLootTable.ensureDefaultFile();
            assertEquals(before, Files.readString(file(name)), "the current table is not patched again");
        } finally {
            restore(name, before);
        }
    }

    @Test
    void fishingRollKeepsAnEditedTemperPillChance() throws IOException {
        String name = "cobblemonfieldsurvival-fishing-loot.json";
        // Raises the temper pill chance, and a roll must leave that edited value in the file.
        String before = edit(name, text -> text.replace("\"temper_pill_chance\": 0.00015", "\"temper_pill_chance\": 0.01"));
        try {
            StandaloneFishingLootTable.roll();
            assertTrue(Files.readString(file(name)).contains("\"temper_pill_chance\": 0.01"));
        } finally {
            restore(name, before);
        }
    }

    @Test
    void commonFileMissingTheVisualsSectionKeepsItsRepeatAnimationWhenTheSectionIsAdded() throws IOException {
        // Renaming the visuals section leaves repeat_animation = true under an unknown header.
        // load still honors it and adds the [warmth_visuals] section back.
        String before = edit(COMMON, text -> text.replace("repeat_animation = false", "repeat_animation = true")
                .replace("[warmth_visuals]", "[old_visuals]"));
        try {
            assertTrue(BridgeConfig.load().repeatAnimation());
            assertTrue(Files.readString(file(COMMON)).contains("[warmth_visuals]"));
        } finally {
            restore(COMMON, before);
        }
    }

    @Test
    void progressionFileClampsValuesFallsBackOnTextAndWritesMissingKeys() throws IOException {
        String name = "cobblemonfieldsurvival-progression.properties";
        String before = Files.readString(file(name));
        // Sets one key above its range, one to text and one below zero.
        Files.writeString(file(name), "level_maximum_multiplier=99\nlevel_minimum_multiplier=lots\nforage_maximum_bonus_rolls=-4\n");
        try {
            ProgressionConfig config = ProgressionConfig.load();
            // 99 is clamped to 10.0, "lots" falls back to the default of 0.6, -4 is clamped to 0,
            // and the missing enabled key defaults to true.
            assertEquals(10.0, config.levelMaximumMultiplier());
            assertEquals(0.6, config.levelMinimumMultiplier());
            assertEquals(0, config.forageMaximumBonusRolls());
            assertTrue(config.enabled());
            String written = Files.readString(file(name));
            // The user's own text stays as written, with 99 kept in the file, and only the missing
            // keys such as tunnel_iron_requirement are appended.
            assertTrue(written.contains("level_maximum_multiplier=99") && written.contains("tunnel_iron_requirement=1.2"), written);
        } finally {
            Files.writeString(file(name), before);
        }
    }

    @Test
    void actionTuningReadsTheLastValidOccurrenceClampedAndKeepsDefaultsForBadText() throws IOException {
        String before = Files.readString(file(COMMON));
        // Appends later occurrences in a new section: a range of 0.2 and a text value for the spot
        // count.
        Files.writeString(file(COMMON), before + "\n[extra]\ntunnel_max_player_range = 0.2 # too short\nforage_spots_per_trip = many\n");
        try {
            ActionTuningConfig tuning = ActionTuningConfig.load();
            // The later 0.2 is used and clamped to 1.0, the text value leaves the spot count at 3,
            // and the untouched tunnel length stays at 16.
            assertEquals(1.0, tuning.tunnelMaxPlayerRange());
            assertEquals(3, tuning.forageSpotsPerTrip());
            assertEquals(16, tuning.tunnelMaxLength());
        } finally {
            Files.writeString(file(COMMON), before);
        }
    }

    @Test
    void fieldSnapshotClampsFallsBackAndEndsTheTeamListWithZero() {
        try {
            // A fed threshold of 7 is clamped to 1.0 and "far" falls back to 16.0. For
            // team_multipliers "1,x", index 1 gets 0.5, while indexes past the list's end or below
            // zero give 0.0.
            FieldProgressionConfig.installNetworkSnapshot("fed_threshold=7\nassist_range=far\nteam_multipliers=1,x\n");
            FieldProgressionConfig config = FieldProgressionConfig.get();
            assertEquals(1.0, config.fedThreshold);
            assertEquals(16.0, config.assistRange);
            assertEquals(0.5, config.teamMultiplier(1));
            assertEquals(0.0, config.teamMultiplier(4));
            assertEquals(0.0, config.teamMultiplier(-1));
        } finally {
            // Installs networkSnapshot()'s text again so that the bad values do not stay installed
            // for later tests.
            FieldProgressionConfig.installNetworkSnapshot(FieldProgressionConfig.networkSnapshot());
        }
    }

    @Test
    void legacyFileIsLeftAloneWhenTheCurrentOneExists() throws IOException {
        Path legacy = file("cobblebrainsurvival-scout.properties");
        Files.writeString(legacy, "stronghold_unlock_level=5\n");
        try {
            // When the current file exists, the resolver returns its path and leaves the legacy
            // file in place, without merging the legacy value into the current file.
            Path current = ConfigPathResolver.configFile("cobblemonfieldsurvival-scout.properties", "cobblebrainsurvival-scout.properties");
            assertEquals(file("cobblemonfieldsurvival-scout.properties"), current);
            assertTrue(Files.exists(legacy));
            assertFalse(Files.readString(current).contains("stronghold_unlock_level=5"));
        } finally {
            Files.deleteIfExists(legacy);
        }
    }
}
