// Stand-in for FML: constructs a mod with its own mod bus and posts the mod-bus setup events, as the loader does at start.
package net.neoforged.fml;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {}

    public static IEventBus constructMod(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        ModList.get().addLoaded(mod.value());
        IEventBus modBus = BusBuilder.builder().build();
        try {
            // Only a public constructor taking just the mod bus is found here; NeoForge also
            // accepts ones asking for the mod container or Dist.
            modClass.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("Mod " + mod.value() + " failed to construct", error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Mod " + mod.value() + " has no public constructor taking IEventBus", error);
        }
        return modBus;
    }

    // Registries in their bootstrap order (blocks before items before the rest), then tickets, payloads and client registrations.
    public static void postSetupEvents(IEventBus modBus) {
        // Unlike NeoForge's loading sequence, no common or client setup events are posted here.
        BuiltInRegistries.bootstrap();
        for (Map.Entry<ResourceLocation, Registry<?>> entry : BuiltInRegistries.all().entrySet()) {
            Registry<?> registry = entry.getValue();
            ResourceKey<? extends Registry<?>> key = registry.key();
            modBus.post(new RegisterEvent(key, registry));
        }
        modBus.post(new RegisterTicketControllersEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist.isClient()) {
            modBus.post(new RegisterKeyMappingsEvent(ClientHooks.KEY_MAPPINGS));
            modBus.post(new RegisterClientReloadListenersEvent(ClientHooks.RELOAD_LISTENERS));
        }
    }
}
