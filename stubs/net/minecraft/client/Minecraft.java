// Stand-in for Minecraft client: the single-player client, attached by the host to a player of the integrated server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    // Single-player in one process: the client's level is the integrated server's level object itself,
    // so entity.level() == minecraft.level holds for the entities the client sees (the mod compares by identity).
    public Level level;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private ClientPacketListener connection;
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = ResourceManager.classpath("assets");
    private final Camera camera = new Camera();
    private int renderTick;

    private Minecraft() {
        NetworkRegistry.setClientPlayer(() -> player);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public static boolean useFancyGraphics() {
        return getInstance().options.fancyGraphics;
    }

    public static boolean useShaderTransparency() {
        return getInstance().options.fabulousGraphics;
    }

    /** Logs the client into the integrated server as the given player: it sees that player's level and entities. */
    public void attach(ServerPlayer serverPlayer) {
        if (connection != null) detach();
        connection = new ClientPacketListener(serverPlayer);
        player = new LocalPlayer(serverPlayer, connection);
        level = serverPlayer.level();
        hitResult = null;
    }

    /** Logs out: closes the screen, posts LoggingOut and forgets player, level and connection. */
    public void detach() {
        if (connection == null) return;
        setScreen(null);
        ClientHooks.onClientLogout(player);
        player = null;
        level = null;
        hitResult = null;
        connection = null;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One client tick: Pre event, the player follows its server player, the aim is picked, the screen ticks, Post event. */
    public void tick() {
        ClientHooks.fireClientTickPre();
        if (player != null) {
            player.syncFromServer();
            level = player.level();
            pick();
        }
        if (screen != null) screen.tick();
        ClientHooks.fireClientTickPost();
    }

    /** One frame: the level stages, the HUD (RenderGuiEvent.Post) and the open screen are drawn into a recording GuiGraphics. */
    public GuiGraphics renderFrame(int mouseX, int mouseY, float partialTick) {
        DeltaTracker delta = new DeltaTracker(partialTick, screen != null && screen.isPauseScreen());
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        renderTick++;
        if (level != null && getCameraEntity() != null) {
            camera.setup(getCameraEntity(), partialTick);
            ClientHooks.renderLevel(camera, delta, renderTick);
        }
        if (!options.hideGui) ClientHooks.renderGui(graphics, delta);
        if (screen != null) screen.render(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }

    /** A key press: goes to the open screen, otherwise clicks the key mappings bound to that key. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
        } else {
            KeyMapping.click(keyCode);
        }
    }

    /** A mouse click (press and release) on the open screen; true when the screen used it. */
    public boolean click(double mouseX, double mouseY, int button) {
        if (screen == null) return false;
        Screen target = screen;
        boolean used = target.mouseClicked(mouseX, mouseY, button);
        target.mouseReleased(mouseX, mouseY, button);
        return used;
    }

    private void pick() {
        Entity camera = getCameraEntity();
        Vec3 start = camera.getEyePosition(1.0F);
        Vec3 end = start.add(camera.getViewVector(1.0F).scale(4.5D));
        hitResult = camera.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
    }

    // The camera is the player's entity in the shared level (the server player), so rays skip it as the game's do.
    public Entity getCameraEntity() {
        return player == null ? null : player.serverPlayer();
    }

    public ClientPacketListener getConnection() { return connection; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
}
