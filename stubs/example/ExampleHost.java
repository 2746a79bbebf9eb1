// Example host standing in for NeoForge and Minecraft: loads the mod as a single-player client with an integrated server and runs script lines.
package example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

public final class ExampleHost {
    public static final String MOD_CLASS = "com.fendavan.cobblemonfieldsurvival.CobblemonFieldSurvival";
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
    public static final BlockPos SPAWN = new BlockPos(0, 65, 0);
    // Six species from the Cobblemon stand-in's table; together Fire, Water, Grass, Flying, Psychic and Ground.
    public static final String[][] PARTY = {
        {"charizard", "36"}, {"blastoise", "36"}, {"venusaur", "32"},
        {"pidgeot", "30"}, {"alakazam", "34"}, {"dugtrio", "28"}
    };
    // A team the player has raised: friendship above what every temper asks for.
    public static final int PARTY_FRIENDSHIP = 160;
    // The mods the loader finds besides this one.
    public static final List<String> LOADED_MODS = List.of("minecraft", "neoforge", "cobblemon");
    private static final int GROUND = 64;
    private static final int RADIUS = 24;
    private static boolean started;

    public final IEventBus modBus;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final PlayerPartyStore party;
    public final Minecraft client;
    private int serverChatSeen, serverActionBarSeen, clientChatSeen, clientActionBarSeen;
    private int mouseX, mouseY;

    private ExampleHost(IEventBus modBus, MinecraftServer server, ServerLevel level, ServerPlayer player,
            PlayerPartyStore party, Minecraft client) {
        this.modBus = modBus;
        this.server = server;
        this.level = level;
        this.player = player;
        this.party = party;
        this.client = client;
    }

    // Starts everything once per JVM (the game bus and the registries are global, as in the game).
    public static synchronized ExampleHost start(Path configDir) {
        if (started) throw new IllegalStateException("The example host runs once per JVM");
        started = true;
        // The loader's log goes through log4j's own simple logger (no logging backend is shipped).
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        // Single-player: the client distribution, with an integrated server in the same process.
        FMLEnvironment.dist = Dist.CLIENT;
        Path config = configDir.toAbsolutePath().normalize();
        FMLPaths.loadAbsolutePaths(config.getParent(), config);

        // Added to what a test may have listed before the start (an optional mod's stand-in).
        LOADED_MODS.forEach(ModList.get()::addLoaded);
        // The loader: the mod bus, the mod's constructor, then the registration events on the mod bus.
        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("The mod class is not on the class path", error);
        }
        IEventBus modBus = ModLoader.constructMod(modClass);
        ModLoader.postSetupEvents(modBus);

        // The integrated server builds its command tree (RegisterCommandsEvent) and gets one level.
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        buildSpawn(level);

        // The player, with cheats on (op level 4); the client connects, then the server logs them in.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(PLAYER_ID, PLAYER_NAME));
        player.moveTo(SPAWN.getX() + 0.5D, SPAWN.getY(), SPAWN.getZ() + 0.5D, 0.0F, 0.0F);
        server.getPlayerList().setOpPermissionLevel(4);
        server.getPlayerList().op(player.getGameProfile());
        Minecraft client = Minecraft.getInstance();
        client.attach(player);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (String[] member : PARTY) {
            Pokemon pokemon = new Pokemon(PokemonSpecies.getByName(member[0]), Integer.parseInt(member[1]));
            pokemon.setFriendship(PARTY_FRIENDSHIP);
            party.add(player, pokemon);
        }
        server.getPlayerList().placeNewPlayer(player);
        sendOutParty(player, party);
        syncClientParty(party);

        ExampleHost host = new ExampleHost(modBus, server, level, player, party, client);
        host.mouseX = client.getWindow().getGuiScaledWidth() / 2;
        host.mouseY = client.getWindow().getGuiScaledHeight() / 2;
        client.tick();
        return host;
    }

    // One small level around spawn: stone below, grass on top, a pond, a tree, ripe wheat, a stone face with ore, a lit campfire.
    private static void buildSpawn(ServerLevel level) {
        level.fill(new BlockPos(-RADIUS, GROUND - 5, -RADIUS), new BlockPos(RADIUS, GROUND - 5, RADIUS), Blocks.BEDROCK.defaultBlockState());
        level.fill(new BlockPos(-RADIUS, GROUND - 4, -RADIUS), new BlockPos(RADIUS, GROUND - 2, RADIUS), Blocks.STONE.defaultBlockState());
        level.fill(new BlockPos(-RADIUS, GROUND - 1, -RADIUS), new BlockPos(RADIUS, GROUND - 1, RADIUS), Blocks.DIRT.defaultBlockState());
        level.fill(new BlockPos(-RADIUS, GROUND, -RADIUS), new BlockPos(RADIUS, GROUND, RADIUS), Blocks.GRASS_BLOCK.defaultBlockState());

        // A pond east of spawn, two deep, with sand under it.
        level.fill(new BlockPos(6, GROUND - 2, -4), new BlockPos(11, GROUND - 2, 1), Blocks.SAND.defaultBlockState());
        level.fill(new BlockPos(6, GROUND - 1, -4), new BlockPos(11, GROUND, 1), Blocks.WATER.defaultBlockState());

        // An oak north-west of spawn: a five-log trunk and a crown of leaves.
        BlockPos trunk = new BlockPos(-6, GROUND + 1, -6);
        for (int dy = 0; dy < 5; dy++) level.setBlock(trunk.above(dy), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (int dy = 2; dy <= 5; dy++) {
            int reach = dy >= 4 ? 1 : 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = trunk.offset(dx, dy, dz);
                    if (!level.getBlockState(pos).isAir()) continue;
                    int distance = Math.min(7, Math.abs(dx) + Math.abs(dz) + Math.max(0, dy - 4));
                    level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, Math.max(1, distance)), 3);
                }
            }
        }

        // Ripe wheat south of spawn on farmland, watered by a channel.
        level.fill(new BlockPos(-2, GROUND, 5), new BlockPos(2, GROUND, 5), Blocks.WATER.defaultBlockState());
        for (int x = -2; x <= 2; x++) {
            for (int z = 6; z <= 8; z++) {
                level.setBlock(new BlockPos(x, GROUND, z), Blocks.FARMLAND.defaultBlockState(), 3);
                BlockState wheat = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
                level.setBlock(new BlockPos(x, GROUND + 1, z), wheat, 3);
            }
        }

        // A stone face west of spawn (facing east) with coal, iron and copper ore showing.
        level.fill(new BlockPos(-14, GROUND + 1, -3), new BlockPos(-10, GROUND + 5, 3), Blocks.STONE.defaultBlockState());
        level.setBlock(new BlockPos(-10, GROUND + 1, -1), Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-10, GROUND + 2, -1), Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-11, GROUND + 2, -1), Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-10, GROUND + 2, 1), Blocks.IRON_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-10, GROUND + 3, 1), Blocks.IRON_ORE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-10, GROUND + 1, 2), Blocks.COPPER_ORE.defaultBlockState(), 3);

        // A lit campfire a few steps north-east of spawn.
        level.setBlock(new BlockPos(3, GROUND + 1, -3), Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.LIT, true).setValue(CampfireBlock.FACING, Direction.SOUTH), 3);
    }

    // The party is sent out in a half ring in front of the player.
    private static void sendOutParty(ServerPlayer player, PlayerPartyStore party) {
        List<Pokemon> members = new ArrayList<>();
        for (Pokemon pokemon : party) members.add(pokemon);
        for (int i = 0; i < members.size(); i++) {
            double angle = Math.PI * (i + 0.5D) / members.size();
            double x = player.getX() + Math.cos(angle) * 3.0D;
            double z = player.getZ() + Math.sin(angle) * 3.0D;
            members.get(i).sendOut(player.serverLevel(), new Vec3(x, GROUND + 1, z));
        }
    }

    // Cobblemon's party sync: the client's six slots follow the server party.
    private static void syncClientParty(PlayerPartyStore party) {
        CobblemonClient.INSTANCE.getStorage().getParty().setAll(party.toGappyList());
    }

    // Runs one script line and returns what it printed: the chat and action-bar lines received, the open screen's text.
    public String runLine(String raw) {
        String line = raw.strip();
        StringBuilder out = new StringBuilder();
        try {
            if (line.isEmpty() || line.startsWith("#")) {
                return out.toString();
            } else if (line.startsWith("/")) {
                client.getConnection().sendCommand(line.substring(1));
            } else {
                String[] words = line.split("\\s+");
                switch (words[0].toLowerCase(Locale.ROOT)) {
                    case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "key" -> {
                        if (words.length < 2) throw new IllegalArgumentException("key NAME");
                        pressKey(words[1]);
                    }
                    case "click" -> {
                        if (words.length < 3) throw new IllegalArgumentException("click X Y");
                        click(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    }
                    default -> out.append("unknown line (use /command, tick N, key NAME, click X Y)\n");
                }
            }
        } catch (RuntimeException error) {
            out.append("error: ").append(error).append('\n');
        }
        out.append(received());
        out.append(screenText());
        return out.toString();
    }

    // N game ticks: each is a server tick (with Cobblemon's once-a-second party pass), then a client tick.
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            if (server.getTickCount() % 20 == 0) Cobblemon.INSTANCE.getStorage().onSecondPassed(server.players());
            syncClientParty(party);
            client.tick();
        }
    }

    // Presses a key mapping (by name, or by the single character of its key) for one client tick.
    public void pressKey(String name) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping != null) {
            client.pressKey(mapping.getKey());
        } else if (name.length() == 1) {
            int keyCode = Character.toUpperCase(name.charAt(0));
            if (KeyMapping.byKey(keyCode).isEmpty() && client.screen == null) {
                throw new IllegalArgumentException("No key mapping on key " + name);
            }
            client.pressKey(keyCode);
        } else {
            throw new IllegalArgumentException("No key mapping " + name);
        }
        syncClientParty(party);
        client.tick();
    }

    public void click(int x, int y) {
        if (client.screen == null) throw new IllegalStateException("No screen is open");
        mouseX = x;
        mouseY = y;
        client.click(x, y, 0);
    }

    // Chat and action-bar lines the player got since the last call, on the server player and on the client's player.
    public String received() {
        StringBuilder out = new StringBuilder();
        serverChatSeen = appendNew(out, "chat", player.chatMessages, serverChatSeen);
        serverActionBarSeen = appendNew(out, "action bar", player.actionBarMessages, serverActionBarSeen);
        Player local = client.player;
        if (local != null) {
            clientChatSeen = appendNew(out, "chat", local.chatMessages, clientChatSeen);
            clientActionBarSeen = appendNew(out, "action bar", local.actionBarMessages, clientActionBarSeen);
        }
        return out.toString();
    }

    private static int appendNew(StringBuilder out, String label, List<Component> messages, int seen) {
        for (int i = seen; i < messages.size(); i++) {
            out.append('[').append(label).append("] ").append(plain(messages.get(i).getString())).append('\n');
        }
        return messages.size();
    }

    // Renders the open screen once into a recording GuiGraphics and lists the text it drew, each at the screen point of its centre.
    public String screenText() {
        Screen screen = client.screen;
        if (screen == null) return "";
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, mouseX, mouseY, 0.0F);
        StringBuilder out = new StringBuilder();
        out.append("[screen ").append(screen.getClass().getSimpleName()).append("]\n");
        for (GuiGraphics.DrawnText text : graphics.texts()) {
            if (plain(text.text()).isBlank()) continue;
            int centerX = text.screenX() + client.font.width(text.text()) / 2;
            int centerY = text.screenY() + client.font.lineHeight / 2;
            out.append("  (").append(centerX).append(',').append(centerY).append(") ")
                    .append(plain(text.text())).append('\n');
        }
        return out.toString();
    }

    // Text as a player reads it: the legacy formatting codes (§ and one character) take no room.
    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    public Screen screen() { return client.screen; }
}
