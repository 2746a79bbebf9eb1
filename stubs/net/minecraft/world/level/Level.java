// Stand-in for Minecraft: a level; blocks by position (air where unset), block entities, entities by UUID, time, weather, rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess ownRegistries = new RegistryAccess();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<String> levelEvents = new ArrayList<>();
    private Holder<Biome> defaultBiome;
    protected long gameTime;
    protected long dayTime;
    private boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        String path = dimension.location().getPath();
        this.dimensionType = path.equals("the_nether") ? DimensionType.NETHER : path.equals("the_end") ? DimensionType.END : DimensionType.OVERWORLD;
        this.defaultBiome = Biomes.holder(path.equals("the_nether") ? Biomes.NETHER_WASTES : path.equals("the_end") ? Biomes.THE_END : Biomes.PLAINS);
    }

    // --- identity and services

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : ownRegistries;
    }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public RandomSource getRandom() { return random; }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public int getMinBuildHeight() { return dimensionType.minY(); }

    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    // --- time and weather

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }


    public boolean isRaining() { return raining; }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // --- chunks

    public boolean hasChunk(int chunkX, int chunkZ) { return loadedChunks.contains(ChunkPos.asLong(chunkX, chunkZ)); }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Builds a new LevelChunk wrapper on every call, loaded or not; Minecraft returns the chunk
     * object its chunk source holds.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    public void loadChunk(int chunkX, int chunkZ) {
        if (loadedChunks.add(ChunkPos.asLong(chunkX, chunkZ))) onChunkLoad(getChunk(chunkX, chunkZ));
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        if (loadedChunks.remove(ChunkPos.asLong(chunkX, chunkZ))) onChunkUnload(getChunk(chunkX, chunkZ));
    }

    protected void onChunkLoad(LevelChunk chunk) {}

    protected void onChunkUnload(LevelChunk chunk) {}

    // --- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(pos.getX(), pos.getZ()));
        BlockState state = column == null ? null : column.get(pos.getY());
        // Unset and out-of-height positions both read as plain air; Minecraft gives void air
        // outside the build height.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }


    /**
     * No neighbour, shape or client updates and no onPlace/onRemove callbacks happen, whatever the
     * flags; Minecraft picks its updates by the flag bits.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        long key = columnKey(pos.getX(), pos.getZ());
        if (state.isAir()) {
            TreeMap<Integer, BlockState> column = columns.get(key);
            if (column != null) {
                column.remove(pos.getY());
                if (column.isEmpty()) columns.remove(key);
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.getY(), state);
        }
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockPos immutable = pos.immutable();
        BlockEntity existing = blockEntities.get(immutable);
        if (existing != null && old.getBlock() != state.getBlock()) {
            existing.setRemoved();
            blockEntities.remove(immutable);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(immutable, state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public void fill(BlockPos from, BlockPos to, BlockState state) {
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) setBlock(pos.immutable(), state, 3);
    }

    /**
     * Always leaves air and ignores isMoving; Minecraft puts the position's fluid back, so a
     * waterlogged block becomes water.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    /**
     * recursionLeft is ignored, and the block always becomes air rather than the fluid it held, as
     * it would in Minecraft.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock) dropResources(state, pos, getBlockEntity(pos), entity);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Empty here, so destroying with drops spawns no items unless a subclass overrides it;
     * Minecraft drops the block's loot at this point.
     */
    protected void dropResources(BlockState state, BlockPos pos, BlockEntity blockEntity, Entity breaker) {}

    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos.immutable());
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        if (column != null) {
            for (Map.Entry<Integer, BlockState> entry : column.descendingMap().entrySet()) {
                if (type.isOpaque().test(entry.getValue())) return entry.getKey() + 1;
            }
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) {
        return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /**
     * Every block with a non-empty collision shape counts as a full cube, and the entity, other
     * entities and the world border play no part, unlike Minecraft's check.
     */
    public boolean noCollision(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX - 1.0E-7D);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.floor(box.maxY - 1.0E-7D);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ - 1.0E-7D);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!columns.containsKey(columnKey(x, z))) continue;
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (getBlockState(pos).getCollisionShape(this, pos).isEmpty()) continue;
                    if (new AABB(pos).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Steps cell by cell along the ray and takes a hit block as a full cube, so slabs or fences
     * report the cube's face and point; Minecraft clips against the state's own shape.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        Direction face = nearestDirection(-delta.x, -delta.y, -delta.z);
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (context.hitsBlock(state) || context.hitsFluid(state.getFluidState())) {
                Vec3 hit = new AABB(pos).clip(from, to).orElse(from.add(delta.scale(t)));
                return new BlockHitResult(hit, face, pos, t == 0.0D);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX; tMaxX += tDeltaX; x += stepX; face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY; tMaxY += tDeltaY; y += stepY; face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ; tMaxZ += tDeltaZ; z += stepZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, nearestDirection(delta.x, delta.y, delta.z), BlockPos.containing(to.x, to.y, to.z));
    }

    // --- biomes

    public Holder<Biome> getBiome(BlockPos pos) {
        // A plain lookup by 4x4x4 cell, with the dimension's default biome where no cell is set;
        // Minecraft shifts each position by a seeded jitter before choosing a cell.
        return biomes.getOrDefault(biomeCell(pos), defaultBiome);
    }

    public void fillBiome(BlockPos from, BlockPos to, Holder<Biome> biome) {
        for (int x = Math.min(from.getX(), to.getX()) >> 2; x <= Math.max(from.getX(), to.getX()) >> 2; x++)
            for (int y = Math.min(from.getY(), to.getY()) >> 2; y <= Math.max(from.getY(), to.getY()) >> 2; y++)
                for (int z = Math.min(from.getZ(), to.getZ()) >> 2; z <= Math.max(from.getZ(), to.getZ()) >> 2; z++)
                    biomes.put(BlockPos.asLong(x, y, z), biome);
    }

    protected Map<Long, Holder<Biome>> biomeCells() { return biomes; }

    private static long biomeCell(BlockPos pos) { return BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    // --- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }


    public void removeEntity(Entity entity) { entities.remove(entity.getUUID()); }

    public Entity getEntity(int id) {
        for (Entity entity : entities.values()) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    protected Entity entityByUuid(UUID uuid) {
        Entity entity = uuid == null ? null : entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities.values()) if (!entity.isRemoved()) result.add(entity);
        return result;
    }

    public List<? extends Player> players() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof Player player && !player.isRemoved()) result.add(player);
        return result;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity == except || entity.isRemoved() || !entity.getBoundingBox().intersects(box)) continue;
            if (predicate == null || predicate.test(entity)) result.add(entity);
        }
        return result;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, null); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!type.isInstance(entity) || entity.isRemoved() || !entity.getBoundingBox().intersects(box)) continue;
            T typed = type.cast(entity);
            if (predicate == null || predicate.test(typed)) result.add(typed);
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, null); }

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // --- ticking (the server level drives these)

    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : blockEntityList()) {
            if (blockEntity.isRemoved()) continue;
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            tickBlockEntity(entityBlock, state, blockEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, T blockEntity) {
        // The ticker is looked up again on every tick instead of being bound once when the block
        // entity is added, as Minecraft does.
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) entity.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    protected List<BlockPos> randomlyTickingBlocks() {
        List<BlockPos> result = new ArrayList<>();
        for (Map.Entry<Long, TreeMap<Integer, BlockState>> column : columns.entrySet()) {
            BlockPos base = BlockPos.of(column.getKey());
            for (Map.Entry<Integer, BlockState> entry : column.getValue().entrySet()) {
                if (entry.getValue().isRandomlyTicking()) result.add(new BlockPos(base.getX(), entry.getKey(), base.getZ()));
            }
        }
        return result;
    }

    private static Direction nearestDirection(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double dot = x * direction.getStepX() + y * direction.getStepY() + z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    private static long columnKey(int x, int z) { return BlockPos.asLong(x, 0, z); }

    // --- effects (accepted and counted)

    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
        // Only recorded as a string; no player sees anything, unlike Minecraft, which sends the
        // event to nearby clients.
        levelEvents.add(type + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ":" + data);
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only the sound's id is recorded; position, volume and pitch are dropped and nothing is
        // played to players.
        sounds.add(sound.getLocation().toString());
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    protected void recordParticle(ParticleOptions particle, int count) {
        for (int i = 0; i < Math.max(1, count); i++) particles.add(String.valueOf(particle.getType()));
    }
}
