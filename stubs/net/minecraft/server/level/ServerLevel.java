// Stand-in for Minecraft: the server side of a level; ticks block entities, entities and random blocks, posts NeoForge level ticks.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Map<BlockPos, Holder<Structure>> structures = new java.util.LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }


    // --- ticking

    public void tick() {
        // Unlike vanilla, whose tick takes a BooleanSupplier and also runs weather, scheduled
        // block ticks and chunk ticking, this tick only advances time and runs random,
        // block-entity and entity ticks.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        tickRandomBlocks();
        tickBlockEntities();
        tickEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void tickRandomBlocks() {
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (speed <= 0) return;
        RandomSource random = getRandom();
        for (BlockPos pos : randomlyTickingBlocks()) {
            // Each randomly ticking block is tested on its own with chance speed/4096, so speed 3
            // gives 3/4096 per block. Vanilla instead picks speed random positions in each
            // 16x16x16 section every tick, so the rate per block is about the same but the ticks
            // are spread differently.
            if (random.nextInt(4096) < speed) getBlockState(pos).randomTick(this, pos, random);
        }
    }

    // --- entities

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) result.add(player);
        return result;
    }

    public Entity getEntity(UUID uuid) { return entityByUuid(uuid); }

    // --- drops (NeoForge's BlockDropsEvent may edit or cancel them)

    @Override
    protected void dropResources(BlockState state, BlockPos pos, BlockEntity blockEntity, Entity breaker) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : Block.getDrops(state, this, pos, blockEntity, breaker, ItemStack.EMPTY)) {
            ItemEntity item = new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
            item.setDefaultPickUpDelay();
            drops.add(item);
        }
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(this, pos, state, blockEntity, drops, breaker, ItemStack.EMPTY));
        if (event.isCanceled()) return;
        for (ItemEntity item : event.getDrops()) addFreshEntity(item);
    }

    // --- chunks

    @Override
    protected void onChunkLoad(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    @Override
    protected void onChunkUnload(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
    }

    @Override
    public void unloadChunk(int chunkX, int chunkZ) {
        if (forcedChunks.contains(ChunkPos.asLong(chunkX, chunkZ))) return;
        super.unloadChunk(chunkX, chunkZ);
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (add) {
            loadChunk(chunkX, chunkZ);
            // Forced chunks live only in this in-memory set, whereas vanilla keeps them in saved
            // data and holds them loaded with chunk tickets.
            return forcedChunks.add(key);
        }
        return forcedChunks.remove(key);
    }

    public List<ChunkPos> getForcedChunks() {
        List<ChunkPos> result = new ArrayList<>();
        for (long key : forcedChunks) result.add(new ChunkPos(key));
        return result;
    }

    // --- particles

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // No particle packet is sent here: the particle is only recorded and players within 32
        // blocks are counted, whereas vanilla sends the packet to each of them.
        recordParticle(particle, count);
        int sent = 0;
        for (ServerPlayer player : players()) if (player.distanceToSqr(x, y, z) <= 32.0D * 32.0D) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double limit = force ? 512.0D : 32.0D;
        if (player.distanceToSqr(x, y, z) > limit * limit) return false;
        // Passing both checks only records the particle, whereas vanilla sends the packet to this
        // player's connection at this point.
        recordParticle(particle, count);
        return true;
    }

    // --- biome and structure searches

    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> wanted, BlockPos origin, int radius, int horizontalStep, int verticalStep) {
        // horizontalStep and verticalStep are ignored here, whereas vanilla samples the biome
        // source on a grid of those steps out to radius.
        if (wanted.test(getBiome(origin))) return Pair.of(origin, getBiome(origin));
        BlockPos best = null;
        Holder<Biome> bestBiome = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<Long, Holder<Biome>> cell : biomeCells().entrySet()) {
            if (!wanted.test(cell.getValue())) continue;
            BlockPos cellPos = BlockPos.of(cell.getKey());
            BlockPos pos = new BlockPos(cellPos.getX() << 2, cellPos.getY() << 2, cellPos.getZ() << 2);
            int dx = pos.getX() - origin.getX(), dz = pos.getZ() - origin.getZ();
            if (Math.abs(dx) > radius || Math.abs(dz) > radius) continue;
            double distance = pos.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
                bestBiome = cell.getValue();
            }
        }
        return best == null ? null : Pair.of(best, bestBiome);
    }

    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos origin, int radiusChunks, boolean skipKnown) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // skipKnown is ignored and only this level's own structure map is searched, whereas
        // vanilla asks the chunk generator's structure placements and can skip structures already
        // explored.
        for (Map.Entry<BlockPos, Holder<Structure>> entry : structures.entrySet()) {
            if (!entry.getValue().is(tag)) continue;
            BlockPos pos = entry.getKey();
            int dx = (pos.getX() >> 4) - (origin.getX() >> 4), dz = (pos.getZ() >> 4) - (origin.getZ() >> 4);
            if (Math.max(Math.abs(dx), Math.abs(dz)) > radiusChunks) continue;
            double distance = pos.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
