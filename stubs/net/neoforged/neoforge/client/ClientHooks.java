// Stand-in for NeoForge: the moments the client posts its events, and what client mods registered.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static final List<ResourceManagerReloadListener> RELOAD_LISTENERS = new ArrayList<>();

    private ClientHooks() {}

    public static void fireClientTickPre() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    public static void fireClientTickPost() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public static void renderGui(GuiGraphics graphics, DeltaTracker partialTick) {
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick));
        // Pre and Post are posted back to back; NeoForge draws the vanilla GUI between them.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }

    public static void renderLevel(Camera camera, DeltaTracker partialTick, int renderTick) {
        // Only three of NeoForge's render stages are posted; others, such as after particles,
        // never fire here.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, renderTick, partialTick, camera));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, renderTick, partialTick, camera));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, renderTick, partialTick, camera));
    }

    public static void onClientLogout(Player player) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
    }
}
