package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.autofeeder.PokemonAutoFeederService;
import com.fendavan.cobblemonfieldsurvival.compat.autofeeder.SophisticatedAutoFeederCompat;
import com.fendavan.cobblemonfieldsurvival.compat.autofeeder.TravelersAutoFeederCompat;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.network.FieldHungerPayload;
import com.tiviacz.travelersbackpack.capability.AttachmentUtils;
import com.tiviacz.travelersbackpack.inventory.BackpackWrapper;
import com.tiviacz.travelersbackpack.items.TravelersBackpackItem;
import example.ExampleHost;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** The Traveler's Backpack and Sophisticated Backpacks Auto-Feeder upgrades, with both mods loaded. */
class AutoFeederBackpackJobsTest {
    static {
        // The loader finds both backpack mods beside this one.
        List.of("travelersbackpack", "sophisticatedbackpacks", "sophisticatedcore").forEach(ModList.get()::addLoaded);
    }

    private static final ExampleHost HOST = FieldTestHost.host();

    /** A fresh, hungry party member (all others full) and a clean feeder state. */
    private static Pokemon hungryMember(int hunger) {
        PokemonAutoFeederService.clearTransientState();
        Pokemon pokemon = FieldTestHost.sendOut("eevee", 20).getPokemon();
        for (Pokemon member : HOST.party) FieldHungerAccess.set(member, 100);
        FieldHungerAccess.set(pokemon, hunger);
        HOST.received();
        return pokemon;
    }

    private static int count(ItemStackHandler storage, Item item) {
        int found = 0;
        for (int slot = 0; slot < storage.getSlots(); slot++) {
            if (storage.getStackInSlot(slot).is(item)) found += storage.getStackInSlot(slot).getCount();
        }
        return found;
    }

    /** Game ticks with the worn Traveler's Backpack ticked each player tick. */
    private static void tickWearing(int ticks) {
        for (int i = 0; i < ticks; i++) {
            FieldTestHost.tick(1);
            AttachmentUtils.tickWornBackpack(HOST.player);
        }
    }

    private static BackpackWrapper wearTravelersBackpack() {
        ItemStack backpack = new ItemStack(new TravelersBackpackItem(new Item.Properties()));
        BackpackWrapper wrapper = AttachmentUtils.wrapper(backpack);
        wrapper.getUpgrades().setStackInSlot(0, new ItemStack(TravelersAutoFeederCompat.UPGRADE.get()));
        AttachmentUtils.equipBackpack(HOST.player, backpack);
        return wrapper;
    }

    @Test
    void travelersBackpackUpgradeFeedsTheWearersPartyFromBasicPaste() {
        Pokemon pokemon = hungryMember(10);
        BackpackWrapper backpack = wearTravelersBackpack();
        backpack.getStorage().setStackInSlot(3, new ItemStack(ModItems.AUTOFEEDER_PASTE.get(), 5));
        int sent = HOST.player.connection.sentPayloads.size();
        try {
            tickWearing(20);
        } finally {
            AttachmentUtils.equipBackpack(HOST.player, ItemStack.EMPTY);
        }
        assertEquals(30, FieldHungerAccess.current(pokemon));
        assertEquals(3, count(backpack.getStorage(), ModItems.AUTOFEEDER_PASTE.get()));
        assertTrue(HOST.player.connection.sentPayloads.subList(sent, HOST.player.connection.sentPayloads.size()).stream()
                .anyMatch(p -> p instanceof FieldHungerPayload h && h.value() == 30
                        && h.pokemonUuid().equals(pokemon.getUuid().toString())));
        assertEquals(ExampleHost.PARTY_FRIENDSHIP, pokemon.getFriendship());
    }

    @Test
    void enrichedPasteIsUsedFirstAndGivesFriendship() {
        Pokemon pokemon = hungryMember(10);
        BackpackWrapper backpack = wearTravelersBackpack();
        backpack.getStorage().setStackInSlot(0, new ItemStack(ModItems.AUTOFEEDER_PASTE.get(), 10));
        backpack.getStorage().setStackInSlot(1, new ItemStack(ModItems.ENRICHED_AUTOFEEDER_PASTE.get(), 10));
        try {
            tickWearing(20);
        } finally {
            AttachmentUtils.equipBackpack(HOST.player, ItemStack.EMPTY);
        }
        int target = (int) Math.round(FieldProgressionConfig.get().fedThreshold * 100) + 5;
        int units = (int) Math.ceil((target - 10) / 10.0D);
        assertEquals(Math.min(100, 10 + 10 * units), FieldHungerAccess.current(pokemon));
        assertEquals(10 - units, count(backpack.getStorage(), ModItems.ENRICHED_AUTOFEEDER_PASTE.get()));
        assertEquals(10, count(backpack.getStorage(), ModItems.AUTOFEEDER_PASTE.get()));
        assertEquals(ExampleHost.PARTY_FRIENDSHIP + units, pokemon.getFriendship());
    }

    @Test
    void anEmptyFeederWarnsOnceWithinTheCooldown() {
        Pokemon pokemon = hungryMember(10);
        wearTravelersBackpack();
        String said;
        try {
            tickWearing(20);
            said = HOST.received();
            tickWearing(20);
        } finally {
            AttachmentUtils.equipBackpack(HOST.player, ItemStack.EMPTY);
        }
        assertTrue(said.contains("[action bar] Your Pokémon Auto-Feeder is out of paste."), said);
        assertFalse(HOST.received().contains("out of paste"));
        assertEquals(10, FieldHungerAccess.current(pokemon));
    }

    @Test
    void sophisticatedBackpackUpgradeFeedsOncePerCheckAndBasicPasteCostsFriendshipInWholeSteps() {
        Pokemon pokemon = hungryMember(0);
        ItemStack stack = new ItemStack(new Item(new Item.Properties().stacksTo(1)));
        var backpack = net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper.fromStack(stack);
        assertTrue(backpack.installUpgrade(new ItemStack(SophisticatedAutoFeederCompat.UPGRADE.get())).isSuccessful());
        var refused = backpack.installUpgrade(new ItemStack(SophisticatedAutoFeederCompat.UPGRADE.get()));
        assertFalse(refused.isSuccessful());
        assertEquals("A Pokémon Auto-Feeder is already installed.", refused.getErrorMessage().getString());
        backpack.getInventoryHandler().setStackInSlot(0, new ItemStack(ModItems.AUTOFEEDER_PASTE.get(), 8));
        HOST.player.getInventory().setItem(20, stack);
        try {
            net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper.tickCarried(HOST.player);
            assertEquals(30, FieldHungerAccess.current(pokemon));
            // Three units cost 0.99 Friendship: nothing whole yet.
            assertEquals(ExampleHost.PARTY_FRIENDSHIP, pokemon.getFriendship());
            FieldHungerAccess.set(pokemon, 20);
            net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper.tickCarried(HOST.player);
            assertEquals(20, FieldHungerAccess.current(pokemon));
            FieldTestHost.tick(20);
            net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper.tickCarried(HOST.player);
        } finally {
            HOST.player.getInventory().setItem(20, ItemStack.EMPTY);
        }
        assertEquals(30, FieldHungerAccess.current(pokemon));
        assertEquals(4, count(backpack.getInventoryHandler(), ModItems.AUTOFEEDER_PASTE.get()));
        assertEquals(ExampleHost.PARTY_FRIENDSHIP - 1, pokemon.getFriendship());
    }

    @Test
    void creativeTabListsBothUpgradesWhenTheirModsAreLoaded() {
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(
                ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "field_survival"));
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals(12, items.size());
        assertEquals(List.of(TravelersAutoFeederCompat.UPGRADE.get(), SophisticatedAutoFeederCompat.UPGRADE.get()),
                items.subList(10, 12));
    }
}
