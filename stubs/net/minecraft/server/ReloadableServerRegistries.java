// Stand-in for Minecraft: the reloadable data registries (loot tables) of a server.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) {
            this.registries = registries;
        }

        // A table not in the server's LOOT_TABLE registry gives the empty table.
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            Registry<LootTable> tables = registries.registryOrThrow(Registries.LOOT_TABLE);
            LootTable table = tables.get(key);
            return table != null ? table : LootTable.EMPTY;
        }
    }
}
