/*
 * Tests that drive the mod's consumable items, its Berry Bloom bush and its creative tab through
 * one shared test host, plus a few pure rule classes checked with plain numbers. Item tests put a
 * stack in the player's main hand, fire the same entity-interaction hook the game fires, and read
 * back the action-bar and chat text the host collected. Packet checks take the size of the
 * player's sent-payload list before an action, then look only at packets sent after that index.
 * The host, level and player are static and shared by every test here, so a test that changes
 * player state, such as food level or creative mode, puts it back itself.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;
import com.fendavan.cobblemonfieldsurvival.autofeeder.AutoFeederRules;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomBlockEntity;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomHarvestState;
import com.fendavan.cobblemonfieldsurvival.client.PersonalitySelectionScreen;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.network.FavoriteFoodSyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.OpenPersonalityScreenPayload;
import com.fendavan.cobblemonfieldsurvival.network.PersonalitySyncPayload;
import com.fendavan.cobblemonfieldsurvival.network.TemperSyncPayload;
import example.ExampleHost;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

/** Pills and candy used on an owned Pokémon, paste by hand, sweet berries, the Berry Bloom bush, the creative tab. */
class ItemsAndPillsJobsTest {
    /**
     * Shared by all tests in the class; its sent-payload list only grows, which is why tests
     * snapshot its size before acting.
     */
    private static final ExampleHost HOST = FieldTestHost.host();
    /**
     * Persistent-data keys for the number of doses in the current stamina-pill course and the game
     * tick of the last dose; one test writes them directly to fake an earlier course.
     */
    private static final String DOSES = "cobblemonfieldsurvival_stamina_pill_doses";
    private static final String LAST_DOSE = "cobblemonfieldsurvival_stamina_pill_last_tick";

    /** The player right-clicks the Pokémon holding the stack; returns what the player was told. */
    private static String use(ItemStack held, PokemonEntity target) {
        // Drains whatever was received earlier, so the text returned below holds only this
        // interaction's messages.
        HOST.received();
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Goes through the NeoForge hook rather than calling the item, so the mod's interaction
        // handler runs as it would in game; the result is ignored here.
        CommonHooks.onInteractEntity(HOST.player, target, InteractionHand.MAIN_HAND);
        return HOST.received();
    }

    /**
     * Keeps the packets from index from to the end that are instances of type, cast and in send
     * order; from is normally the list size taken just before the action under test.
     */
    private static <T extends CustomPacketPayload> List<T> payloads(Class<T> type, int from) {
        List<CustomPacketPayload> sent = HOST.player.connection.sentPayloads;
        return sent.subList(from, sent.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void staminaPillGivesStaminaPerDoseAndTheFourthDoseOfACourseFaints() {
        PokemonEntity entity = FieldTestHost.sendOut("pikachu", 20);
        Pokemon pokemon = entity.getPokemon();
        // Starts at 10 stamina so the first dose is seen as 10 + 20 = 30.
        PokemonStaminaAccess.set(pokemon, 10.0D);
        ItemStack pills = new ItemStack(ModItems.STAMINA_PILL.get(), 5);
        String said = use(pills, entity);
        assertTrue(said.contains("[action bar] Pikachu recovered 20 stamina (-1 friendship). Dose 1/3."), said);
        assertEquals(30.0D, PokemonStaminaAccess.current(pokemon), 1e-9);
        assertEquals(ExampleHost.PARTY_FRIENDSHIP - 1, pokemon.getFriendship());
        // The first dose took one pill: 5 becomes 4.
        assertEquals(4, pills.getCount());
        // Doses two and three; the count goes 4, 3, 2 and the fourth use below overdoses with the
        // last pill but one.
        use(pills, entity);
        assertTrue(use(pills, entity).contains("Dose 3/3."));
        said = use(pills, entity);
        assertTrue(said.contains("[chat] Pikachu overdosed, fainted, and became exhausted."), said);
        assertTrue(pokemon.isFainted());
        assertTrue(PokemonStaminaAccess.overdosed(pokemon));
        assertTrue(HOST.player.getAdvancements().awardedIds().contains(TutorialAdvancements.FIRST_OVERDOSE));
        // Four doses used four of five pills.
        assertEquals(1, pills.getCount());
        // A fainted Pokémon is refused and the pill kept.
        assertTrue(use(pills, entity).contains("A fainted Pokémon must be revived before it can take medicine."));
        assertEquals(1, pills.getCount());
    }

    @Test
    void aStaminaPillMoreThan6000TicksAfterTheLastDoseStartsANewCourse() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        var tag = entity.getPokemon().getPersistentData();
        long now = HOST.level.getGameTime();
        tag.putInt(DOSES, 3);
        // 6001 ticks since the last dose is past the limit, so the stored count of 3 is ignored
        // and a new course begins at dose 1.
        tag.putLong(LAST_DOSE, now - 6001L);
        assertTrue(use(new ItemStack(ModItems.STAMINA_PILL.get()), entity).contains("Dose 1/3."));
        // Exactly 6000 ticks is not past the limit, so this dose continues the course begun by the
        // previous use and reports dose 2.
        tag.putLong(LAST_DOSE, now - 6000L);
        assertTrue(use(new ItemStack(ModItems.STAMINA_PILL.get()), entity).contains("Dose 2/3."));
    }

    @Test
    void exhaustionPillClearsOrdinaryExhaustionButNotAnOverdose() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        ItemStack pills = new ItemStack(ModItems.EXHAUSTION_PILL.get(), 3);
        // Refused on a Pokémon that is not exhausted, and the stack keeps all three pills.
        assertTrue(use(pills, entity).contains("[chat] This Pokémon is not exhausted."));
        assertEquals(3, pills.getCount());
        // Zero stamina is enough to make the Pokémon count as exhausted.
        PokemonStaminaAccess.set(pokemon, 0.0D);
        assertTrue(PokemonStaminaAccess.exhausted(pokemon));
        String said = use(pills, entity);
        assertTrue(said.contains("Eevee is no longer exhausted and recovered 10 stamina (-5 friendship)."), said);
        assertFalse(PokemonStaminaAccess.exhausted(pokemon));
        assertEquals(10.0D, PokemonStaminaAccess.current(pokemon), 1e-9);
        assertEquals(ExampleHost.PARTY_FRIENDSHIP - 5, pokemon.getFriendship());
        assertEquals(2, pills.getCount());
        // An overdose refuses the pill even though the Pokémon is otherwise treated as exhausted,
        // and the count stays at 2.
        PokemonStaminaAccess.overdose(pokemon);
        assertTrue(use(pills, entity).contains("An overdose cannot be bypassed"));
        assertEquals(2, pills.getCount());
    }

    @Test
    void splitPillAlwaysGivesAnotherPersonalityAndSyncsIt() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        ItemStack pills = new ItemStack(ModItems.SPLIT_PILL.get(), 16);
        // Twelve uses of sixteen pills leave four; each round checks the personality actually
        // changed.
        for (int i = 0; i < 12; i++) {
            FieldPersonality before = FieldPersonality.forPokemon(pokemon);
            // Snapshot per round so the payload read below is the one sent by this use.
            int sent = HOST.player.connection.sentPayloads.size();
            String said = use(pills, entity);
            FieldPersonality after = FieldPersonality.forPokemon(pokemon);
            assertNotEquals(before, after);
            // Builds the message label from the enum name, e.g. PROTECTIVE becomes Protective.
            String label = after.name().charAt(0) + after.name().substring(1).toLowerCase();
            assertTrue(said.contains("Eevee is now " + label + "."), said);
            assertEquals(after.name(), payloads(PersonalitySyncPayload.class, sent).get(0).personality());
        }
        assertEquals(4, pills.getCount());
    }

    @Test
    void personalityPillOpensTheChoiceScreenAndIsUsedUpWhenTheChoiceArrives() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        ItemStack pills = new ItemStack(ModItems.PERSONALITY_PILL.get(), 2);
        int sent = HOST.player.connection.sentPayloads.size();
        use(pills, entity);
        assertEquals(pokemon.getUuid().toString(), payloads(OpenPersonalityScreenPayload.class, sent).get(0).pokemonUuid());
        // Opening the screen does not use up a pill; the count only drops once the client's choice
        // reaches the server.
        assertEquals(2, pills.getCount());
        assertTrue(HOST.screen() instanceof PersonalitySelectionScreen);
        String screen = HOST.screenText();
        assertTrue(screen.contains("Choose Eevee's personality"), screen);
        // Picks a personality other than the current one, so the change below is observable:
        // Energetic if the Pokémon is already Protective, otherwise Protective.
        String wanted = FieldPersonality.forPokemon(pokemon) == FieldPersonality.PROTECTIVE ? "Energetic" : "Protective";
        // The host's screen text lists each button as "(x,y) Label" on its own line; the captured
        // coordinates are fed to the click command.
        Matcher at = Pattern.compile("\\((\\d+),(\\d+)\\) " + wanted + "\\n").matcher(screen);
        assertTrue(at.find(), screen);
        String said = FieldTestHost.run("click " + at.group(1) + " " + at.group(2));
        assertTrue(said.contains("[chat] Personality changed to " + wanted + "."), said);
        assertEquals(wanted.toUpperCase(), FieldPersonality.forPokemon(pokemon).name());
        assertEquals(1, pills.getCount());
        // The screen closes after the choice is applied.
        assertNull(HOST.screen());
    }

    @Test
    void tasteCandyRerollsTheFavoriteFoodWithinItsDiet() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        String before = PokemonFoodRegistry.favoriteFood(pokemon);
        ItemStack candy = new ItemStack(ModItems.TASTE_CANDY.get(), 2);
        int sent = HOST.player.connection.sentPayloads.size();
        String said = use(candy, entity);
        String after = PokemonFoodRegistry.favoriteFood(pokemon);
        // The new favorite must differ from the old one, so a reroll that lands on the same food
        // would fail this test.
        assertNotEquals(before, after);
        assertTrue(said.contains("Eevee now favors " + PokemonFoodRegistry.displayName(after) + "."), said);
        assertEquals(after, payloads(FavoriteFoodSyncPayload.class, sent).get(0).favorite());
        assertEquals(1, candy.getCount());
    }

    @Test
    void temperPillLowersTemperOneStepAndIsRefusedOnDocile() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        // Forces the starting temper to DISTRUSTFUL so each pill is seen stepping it down:
        // DISTRUSTFUL to STUBBORN to DOCILE.
        TemperTrustManager.synchronize(pokemon.getUuid().toString(), "DISTRUSTFUL");
        ItemStack pills = new ItemStack(ModItems.TEMPER_PILL.get(), 3);
        int sent = HOST.player.connection.sentPayloads.size();
        assertTrue(use(pills, entity).contains("Eevee is now Stubborn."));
        assertEquals(TemperTrustManager.Temper.STUBBORN, TemperTrustManager.temper(pokemon));
        assertTrue(use(pills, entity).contains("Eevee is now Docile."));
        // One sync packet per successful step, in order; the refused use below sends none.
        assertEquals(List.of("STUBBORN", "DOCILE"),
                payloads(TemperSyncPayload.class, sent).stream().map(TemperSyncPayload::temper).toList());
        assertEquals("DOCILE", pokemon.getPersistentData().getString("cobblemonfieldsurvival_temper"));
        // A third pill on a Docile Pokémon is refused and kept, so three pills end at one.
        assertTrue(use(pills, entity).contains("This Pokémon is already Docile."));
        assertEquals(1, pills.getCount());
    }

    @Test
    void friendshipPillRaisesLowFriendshipTo50Only() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        Pokemon pokemon = entity.getPokemon();
        ItemStack pills = new ItemStack(ModItems.FRIENDSHIP_PILL.get(), 2);
        // The party's default friendship is at least 50, so the pill is refused and kept.
        assertTrue(use(pills, entity).contains("This Pokémon already has at least 50 Friendship."));
        // 12 is below 50, so the pill sets it to exactly 50 and one pill is used.
        pokemon.setFriendship(12);
        assertTrue(use(pills, entity).contains("Eevee now has 50 Friendship."));
        assertEquals(50, pokemon.getFriendship());
        assertEquals(1, pills.getCount());
    }

    @Test
    void pillsIgnoreOthersPokemonAndAreKeptInCreative() {
        // A Pokémon created directly and sent out has no player owner.
        Pokemon wild = new Pokemon(PokemonSpecies.getByName("eevee"), 10);
        wild.setFriendship(10);
        PokemonEntity wildEntity = wild.sendOut(HOST.level, new Vec3(4.5D, 65.0D, 4.5D));
        ItemStack pills = new ItemStack(ModItems.FRIENDSHIP_PILL.get(), 2);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, pills);
        // The hook passes on a Pokémon the player does not own, and the friendship of 10 is left
        // as it was.
        assertEquals(InteractionResult.PASS, CommonHooks.onInteractEntity(HOST.player, wildEntity, InteractionHand.MAIN_HAND));
        assertEquals(10, wild.getFriendship());
        // Removed so the wild entity does not linger in the shared level for later tests.
        wildEntity.discard();

        PokemonEntity own = FieldTestHost.sendOut("eevee", 20);
        own.getPokemon().setFriendship(10);
        // instabuild is the creative-mode ability flag; it is reset in finally so a failed
        // assertion cannot leave later tests in creative mode.
        HOST.player.getAbilities().instabuild = true;
        try {
            assertTrue(use(pills, own).contains("now has 50 Friendship."));
        } finally {
            HOST.player.getAbilities().instabuild = false;
        }
        // Neither the refused use on the wild Pokémon nor the creative use consumed a pill.
        assertEquals(2, pills.getCount());
    }

    @Test
    void pasteFedByHandIsRefusedAndKept() {
        PokemonEntity entity = FieldTestHost.sendOut("eevee", 20);
        ItemStack paste = new ItemStack(ModItems.AUTOFEEDER_PASTE.get(), 3);
        // Hand-feeding paste is refused and all three units are kept.
        assertTrue(use(paste, entity).contains("[action bar] Auto-Feeder Paste can only be used by a Pokémon Auto-Feeder."));
        assertEquals(3, paste.getCount());
    }

    @Test
    void survivalSweetBerriesAreEatenForThreeNutrition() {
        var food = HOST.player.getFoodData();
        food.setFoodLevel(10);
        food.setSaturation(0.0F);
        ItemStack berries = new ItemStack(ModItems.SURVIVAL_SWEET_BERRIES.get(), 2);
        // Calls finishUsingItem directly, skipping the eating time; the food level goes from 10 to
        // 13 and saturation from 0 to 1.2.
        berries.getItem().finishUsingItem(berries, HOST.level, HOST.player);
        assertEquals(13, food.getFoodLevel());
        assertEquals(1.2F, food.getSaturationLevel(), 1e-5F);
        assertEquals(1, berries.getCount());
        // Puts the shared player's hunger back to full for later tests.
        food.setFoodLevel(20);
    }

    @Test
    void berryBloomBushDropsBerriesPerHarvestAndGoesAfterTheLast() {
        BlockPos pos = new BlockPos(-16, 65, 14);
        // Flag 3 is the usual block-update plus client-notify flag.
        HOST.level.setBlock(pos, ModBlocks.BERRY_BLOOM_BUSH.get().defaultBlockState(), 3);
        BerryBloomBlockEntity bush = (BerryBloomBlockEntity) HOST.level.getBlockEntity(pos);
        // Without this the bush has no yield set; it starts the bush with the default config at
        // the current game time.
        bush.initialize(BerryBloomConfig.defaults(), HOST.level.getGameTime());
        int berries = 0;
        for (int harvest = 0; harvest < 3; harvest++) {
            assertTrue(HOST.level.getBlockState(pos).is(ModBlocks.BERRY_BLOOM_BUSH.get()));
            CommonHooks.onUseBlock(HOST.player, pos, Direction.UP);
            // Every dropped item near the bush must be survival sweet berries; discarding each one
            // keeps it from being counted again in the next round.
            for (ItemEntity item : HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0D), e -> true)) {
                assertTrue(item.getItem().is(ModItems.SURVIVAL_SWEET_BERRIES.get()));
                berries += item.getItem().getCount();
                item.discard();
            }
            // The running total after harvest n (from 0) is 2 × (n + 1): 2, 4, then 6 berries.
            assertEquals(2 * (harvest + 1), berries);
        }
        // After the third harvest the bush is gone and the block is air.
        assertTrue(HOST.level.getBlockState(pos).isAir());
    }

    @Test
    void creativeTabListsTheTenItemsWithoutTheUnregisteredUpgrades() {
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(
                ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "field_survival"));
        assertEquals("Cobblemon Field Survival", tab.getDisplayName().getString());
        // Compares the tab's display items with these ten, in this order, so any extra, missing or
        // reordered item fails.
        assertEquals(List.of(ModItems.STAMINA_PILL.get(), ModItems.EXHAUSTION_PILL.get(), ModItems.SPLIT_PILL.get(),
                        ModItems.PERSONALITY_PILL.get(), ModItems.TASTE_CANDY.get(), ModItems.TEMPER_PILL.get(),
                        ModItems.FRIENDSHIP_PILL.get(), ModItems.SURVIVAL_SWEET_BERRIES.get(),
                        ModItems.AUTOFEEDER_PASTE.get(), ModItems.ENRICHED_AUTOFEEDER_PASTE.get()),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertTrue(tab.getIconItem().is(ModItems.STAMINA_PILL.get()));
    }

    @Test
    void friendshipPillRuleRaisesOnlyBelowFiftyAndClamps() {
        // The pill can be used only below 50: 49 is allowed, 50 is not.
        assertTrue(FriendshipPillRules.canUse(49));
        assertFalse(FriendshipPillRules.canUse(50));
        // Results are raised to at least 50 and capped at 255: 0 gives 50, 300 gives 255, and 80
        // stays 80.
        assertEquals(50, FriendshipPillRules.result(0));
        assertEquals(255, FriendshipPillRules.result(300));
        assertEquals(80, FriendshipPillRules.result(80));
    }

    @Test
    void berryBloomHarvestStateCountsDownAndGivesNothingWhenSpent() {
        BerryBloomHarvestState state = new BerryBloomHarvestState(2, 3);
        // Two harvests left at three berries each give a remaining yield of 6.
        assertEquals(6, state.remainingYield());
        // harvest does not change state; it returns the berries and a new state, so the chain
        // below threads each returned state forward.
        var first = state.harvest();
        assertEquals(3, first.berries());
        var second = first.state().harvest();
        assertEquals(0, second.state().remaining());
        // A spent state can still be harvested, but it yields 0 berries.
        var spent = second.state().harvest();
        assertEquals(0, spent.berries());
        // A negative harvest count is treated as no yield rather than a negative total.
        assertEquals(0, new BerryBloomHarvestState(-4, 2).remainingYield());
        assertEquals(0, state.discard().remainingYield());
    }

    @Test
    void autoFeederPlanFillsToTheThresholdWithWhatIsAvailable() {
        // Starting at 10 of 100 with a target of 30 and units of 10, two units are needed but only
        // one is available, so it fills to 20 and the flag is true.
        assertEquals(new AutoFeederRules.Plan(1, 20, true), AutoFeederRules.plan(10, 100, 0.30, 0.10, 1));
        // With 64 units available both are used, it reaches 30 and the flag is false.
        assertEquals(new AutoFeederRules.Plan(2, 30, false), AutoFeederRules.plan(10, 100, 0.30, 0.10, 64));
        // Already at 30, so no units are used.
        assertEquals(new AutoFeederRules.Plan(0, 30, false), AutoFeederRules.plan(30, 100, 0.30, 0.10, 64));
        // Nothing available: no change, and the flag is true.
        assertEquals(new AutoFeederRules.Plan(0, 5, true), AutoFeederRules.plan(5, 100, 0.30, 0.10, 0));
        // A fill past the maximum is capped; an odd gap still takes a whole unit.
        assertEquals(new AutoFeederRules.Plan(1, 100, false), AutoFeederRules.plan(95, 100, 1.0, 0.10, 64));
        // A negative count costs nothing; 3 at 0.33 costs 0.99.
        assertEquals(0.0D, AutoFeederRules.friendshipCost(-3, 0.33), 1e-9);
        assertEquals(0.99D, AutoFeederRules.friendshipCost(3, 0.33), 1e-9);
    }
}
