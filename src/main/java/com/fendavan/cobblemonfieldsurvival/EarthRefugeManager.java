/*
 * Plans, raises, keeps and later removes a temporary dome of dirt blocks around a marked point,
 * driven by a per-tick call from the server. validate checks the site and produces a block plan
 * that records each position's current state, and begin turns that plan into a tracked refuge.
 * tick moves each refuge from BUILDING to ACTIVE to COLLAPSING, and every few ticks gives a
 * neutral climate to players standing inside active refuges. Block display entities rise into
 * place before the real blocks are set. Collapse and cancel put back the recorded states, but only
 * where the dirt is still present.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.integration.SurvivalNeeds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Manages Ground/Psychic shelter prediction, staged removal, staged construction, and cleanup. */
final class EarthRefugeManager {
    /**
     * Single shared instance; all refuge and climate state lives in its fields.
     */
    static final EarthRefugeManager INSTANCE = new EarthRefugeManager();

    /**
     * Result of validate: when valid, blocks is the generated plan with each original state filled
     * in; fail carries the reason text and an empty immutable list.
     */
    static final class Validation { final boolean valid; final String reason; final List<RefugeBlock> blocks; Validation(boolean valid, String reason, List<RefugeBlock> blocks){this.valid=valid;this.reason=reason;this.blocks=blocks;} static Validation fail(String reason){return new Validation(false,reason,List.of());}}
    /**
     * delay is the tick offset from the refuge start at which this block's display spawns, and
     * layer is its height above base, from 0 to height. original holds the state captured by
     * validate, used for restoring. display holds the rising entity's UUID during animation and
     * null otherwise. placed becomes true once the real block is set.
     */
    static final class RefugeBlock { final BlockPos pos; final BlockState refuge; final int delay; final int layer; BlockState original; UUID display; boolean placed; RefugeBlock(BlockPos pos,BlockState refuge,int delay,int layer){this.pos=pos;this.refuge=refuge;this.delay=delay;this.layer=layer;} }

    /**
     * BUILDING lasts until every planned block is placed, ACTIVE until expireTick, and COLLAPSING
     * until all layers are removed, after which tick drops the refuge.
     */
    private enum State { BUILDING, ACTIVE, COLLAPSING }
    /**
     * The dimension is stored as its id string and matched against each level every tick. ground
     * and psychic are entity UUIDs that must stay findable in that level while building. started
     * is the reference tick for block delays, and phaseTick records when collapse began.
     */
    private static final class Refuge { final UUID id; final UUID owner; final UUID ground; final UUID psychic; final String dimension; final BlockPos base; final Direction entrance; final List<RefugeBlock> blocks; final long started; final long expireTick; State state=State.BUILDING; long phaseTick; Refuge(UUID id,UUID owner,String d,UUID ground,UUID psychic,BlockPos base,Direction entrance,List<RefugeBlock> blocks,long started,long expireTick){this.id=id;this.owner=owner;this.dimension=d;this.ground=ground;this.psychic=psychic;this.base=base;this.entrance=entrance;this.blocks=blocks;this.started=started;this.expireTick=expireTick;} }
    /**
     * climateControlledPlayers remembers who got refuge climate at the last update, so players who
     * have left can have it cleared.
     */
    private final Map<UUID,Refuge> active=new HashMap<>(); private final Set<UUID> climateControlledPlayers=new HashSet<>(); private Settings settings=Settings.load();

    /**
     * Blocks already generated keep their positions and delays, but animation, collapse timing and
     * climate read the new values.
     */
    void reload(){settings=Settings.load();}
    double staminaCost(){return settings.staminaCost;} int cooldownTicks(){return settings.cooldownTicks;}
    /**
     * Both checks scan every tracked refuge; ownerBuilding is true only during construction.
     */
    boolean ownerHasActive(UUID owner){return active.values().stream().anyMatch(r->r.owner.equals(owner));}
    boolean ownerBuilding(UUID owner){return active.values().stream().anyMatch(r->r.owner.equals(owner)&&r.state==State.BUILDING);}

    /**
     * Checks run in order and stop at the first failure: the mobGriefing rule, open sky at base
     * raised by height, and a solid, dry block under base. Then each column of a fixed 5x5 around
     * base must be solid and dry one below base, and non-air from depth 2 through maximumSlope+1.
     * With the default of 1 only depth 2 is checked, and with 0 that inner loop never runs.
     * Finally every planned position must have no block entity, no fluid and a clearable state,
     * which is recorded as original.
     */
    Validation validate(ServerLevel level,BlockPos base,Direction entrance){
        if(!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return Validation.fail("mobGriefing is disabled");
        if(!level.canSeeSky(base.above(settings.height))) return Validation.fail("the refuge needs an outdoor site");
        BlockState floor=level.getBlockState(base.below()); if(floor.isAir()||!floor.getFluidState().isEmpty()) return Validation.fail("the marked ground is not solid");
        for(int dx=-2;dx<=2;dx++) for(int dz=-2;dz<=2;dz++){BlockPos p=base.offset(dx,-1,dz);if(level.getBlockState(p).isAir()||!level.getFluidState(p).isEmpty())return Validation.fail("the terrain is too uneven");for(int d=2;d<=settings.maximumSlope+1;d++)if(level.getBlockState(base.offset(dx,-d,dz)).isAir())return Validation.fail("the terrain is not sufficiently supported");}
        List<RefugeBlock> blocks=generate(base,entrance); for(RefugeBlock b:blocks){BlockPos p=b.pos;BlockState s=level.getBlockState(p);BlockEntity be=level.getBlockEntity(p);if(be!=null)return Validation.fail("a block entity occupies "+compact(p));if(!level.getFluidState(p).isEmpty())return Validation.fail("water or lava occupies "+compact(p));if(!isRefugeClearable(level,p,s))return Validation.fail("an existing block occupies "+compact(p));b.original=s;} return new Validation(true,"",blocks);
    }
    /**
     * The blocks must come from a valid Validation, because their original states are what later
     * restoration writes back. Lifetime counts from begin, so build time is part of it: with now
     * 1000 and the default 6000, expireTick is 7000. In preview mode each planned position gets
     * one particle and the refuge is removed straight away, so nothing is built.
     */
    void begin(ServerLevel level,ServerPlayer owner,UUID ground,UUID psychic,BlockPos base,Direction entrance,List<RefugeBlock> blocks,long now){UUID id=UUID.randomUUID();Refuge r=new Refuge(id,owner.getUUID(),level.dimension().location().toString(),ground,psychic,base,entrance,blocks,now,now+settings.lifetimeTicks);active.put(id,r);if(settings.debug)System.out.println("[Cobblemon Field Survival] Earth Refuge "+id+": center="+base+", entrance="+entrance+", blocks="+blocks.size());if(settings.previewOnly){for(RefugeBlock b:blocks)level.sendParticles(ParticleTypes.END_ROD,b.pos.getX()+.5,b.pos.getY()+.5,b.pos.getZ()+.5,1,0,0,0,0);active.remove(id);}}

    /**
     * Iterates over a copy because build can remove entries mid-loop, and collects other removals
     * to apply afterwards. A refuge whose dimension matches no loaded level is only dropped from
     * tracking. While building, an offline owner or a missing ground or psychic entity cancels the
     * refuge. ACTIVE turns to COLLAPSING at expireTick, stamping phaseTick. Climate refreshes when
     * now is a multiple of climateUpdateTicks.
     */
    void tick(MinecraftServer server,long now){List<UUID> remove=new ArrayList<>();for(Refuge r:new ArrayList<>(active.values())){ServerLevel level=null;for(ServerLevel l:server.getAllLevels())if(l.dimension().location().toString().equals(r.dimension)){level=l;break;}if(level==null){remove.add(r.id);continue;}ServerPlayer owner=server.getPlayerList().getPlayer(r.owner);if(r.state==State.BUILDING&&(owner==null||level.getEntity(r.ground)==null||level.getEntity(r.psychic)==null)){cancel(level,r);remove.add(r.id);continue;}if(r.state==State.BUILDING){build(level,owner,r,now);}else if(r.state==State.ACTIVE&&now>=r.expireTick){r.state=State.COLLAPSING;r.phaseTick=now;level.playSound(null,r.base,SoundEvents.ROOTED_DIRT_BREAK,SoundSource.BLOCKS,.8f,.7f);}else if(r.state==State.COLLAPSING&&collapse(level,r,now))remove.add(r.id);}remove.forEach(active::remove);if(now%settings.climateUpdateTicks==0)updateClimate(server);}
    /**
     * A player is sheltered by any ACTIVE refuge in their dimension whose interior contains them,
     * and gets the neutral temperature again on each update. Anyone in the previous set but not
     * the new one is cleared, so turning climate control off releases everyone on the next update.
     * The interior test uses horizontal distance from the base block's centre against radius minus
     * 0.55; radius 3 gives 2.45. The vertical span runs from base.y-0.2 to base.y+height-0.05.
     */
    private void updateClimate(MinecraftServer server){Set<UUID> inside=new HashSet<>();for(ServerPlayer player:server.getPlayerList().getPlayers()){boolean sheltered=false;for(Refuge refuge:active.values()){if(!settings.climateControl||refuge.state!=State.ACTIVE||!refuge.dimension.equals(player.level().dimension().location().toString()))continue;if(insideInterior(player,refuge)){sheltered=true;break;}}if(sheltered){inside.add(player.getUUID());SurvivalNeeds.setRefugeClimate(player,settings.neutralTemperature);}}for(UUID previous:new HashSet<>(climateControlledPlayers))if(!inside.contains(previous)){ServerPlayer player=server.getPlayerList().getPlayer(previous);if(player!=null)SurvivalNeeds.clearRefugeClimate(player);}climateControlledPlayers.clear();climateControlledPlayers.addAll(inside);}    private boolean insideInterior(ServerPlayer player,Refuge refuge){double dx=player.getX()-(refuge.base.getX()+.5);double dz=player.getZ()-(refuge.base.getZ()+.5);double r=settings.radius-.55;return dx*dx+dz*dz<=r*r&&player.getY()>=refuge.base.getY()-.2&&player.getY()<=refuge.base.getY()+settings.height-.05;}

    /**
     * Releases every climate-controlled player, then cancels each refuge whose level is still
     * loaded, discarding displays and restoring dirt that is still standing, before emptying the
     * map.
     */
    void shutdown(MinecraftServer server){for(UUID id:new HashSet<>(climateControlledPlayers)){ServerPlayer player=server.getPlayerList().getPlayer(id);if(player!=null)SurvivalNeeds.clearRefugeClimate(player);}climateControlledPlayers.clear();for(Refuge r:new ArrayList<>(active.values())){for(ServerLevel level:server.getAllLevels()){if(level.dimension().location().toString().equals(r.dimension)){cancel(level,r);break;}}}active.clear();}
    /**
     * On the first tick at or past its delay, a block gets a full-brightness display of the dirt
     * state, spawned riseDistance below target with teleport_duration riseTicks. The teleport at
     * exactly delay+1 lets clients interpolate the rise. With delay 13 and riseTicks 8, it spawns
     * at 13, moves at 14, and the real block is placed at 22. Placement goes through
     * StandaloneActionEngine with the owner. If the spot is no longer clearable or the placement
     * is refused, the whole refuge is cancelled, removed and reported to the owner.
     */
    private void build(ServerLevel level,ServerPlayer owner,Refuge r,long now){int elapsed=(int)(now-r.started);int complete=0;for(RefugeBlock b:r.blocks){if(b.placed){complete++;continue;}if(elapsed<b.delay)continue;if(b.display==null){Display.BlockDisplay d=new Display.BlockDisplay(EntityType.BLOCK_DISPLAY,level);CompoundTag tag=new CompoundTag();tag.put("block_state",NbtUtils.writeBlockState(b.refuge));tag.putInt("teleport_duration",settings.riseTicks);CompoundTag br=new CompoundTag();br.putInt("block",15);br.putInt("sky",15);tag.put("brightness",br);d.load(tag);d.setPos(b.pos.getX(),b.pos.getY()-settings.riseDistance,b.pos.getZ());level.addFreshEntity(d);b.display=d.getUUID();continue;}Entity d=level.getEntity(b.display);if(elapsed==b.delay+1&&d!=null)d.teleportTo(b.pos.getX(),b.pos.getY(),b.pos.getZ());if((elapsed-b.delay)%2==0){level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,b.refuge),b.pos.getX()+.5,b.pos.getY()-.2,b.pos.getZ()+.5,4,.28,.35,.28,.045);level.sendParticles(ParticleTypes.DUST_PLUME,b.pos.getX()+.5,b.pos.getY()-.35,b.pos.getZ()+.5,1,.18,.12,.18,.015);if((b.delay&3)==0)level.sendParticles(ParticleTypes.ENCHANT,b.pos.getX()+.5,b.pos.getY()+.5,b.pos.getZ()+.5,2,.22,.28,.22,.02);if((b.delay+elapsed)%7==0)level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState()),b.pos.getX()+.5,b.pos.getY()+.15,b.pos.getZ()+.5,1,.2,.25,.2,.025);}if(elapsed>=b.delay+settings.riseTicks+1){if(d!=null)d.discard();b.display=null;if(!isRefugeClearable(level,b.pos,level.getBlockState(b.pos))||!StandaloneActionEngine.INSTANCE.placeBlockWithEvent(level,b.pos,b.refuge,owner)){cancel(level,r);active.remove(r.id);if(owner!=null)owner.displayClientMessage(Component.literal("Earth Refuge stopped because its site became obstructed."),false);return;}b.placed=true;complete++;}}
        // Minutes use integer division, so the default 6000 ticks reads as 5.
        if(complete==r.blocks.size()){r.state=State.ACTIVE;level.playSound(null,r.base,SoundEvents.ROOTED_DIRT_PLACE,SoundSource.BLOCKS,1f,.75f);level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState()),r.base.getX()+.5,r.base.getY()+2,r.base.getZ()+.5,24,2.5,1.5,2.5,.08);if(owner!=null)owner.displayClientMessage(Component.literal("The Earth Refuge is ready and will remain for "+(settings.lifetimeTicks/1200)+" minutes."),false);}}
    /**
     * Layers fall top-down, each delayed by (height-layer)*speed, where speed is
     * collapseTicks/(height+1) with a minimum of 1. Defaults give 40/4=10, so layer 3 starts at 0
     * and layer 0 at 30. A block is restored only if it still equals the placed dirt, so anything
     * changed there is left alone. Returns true once no layer is waiting.
     */
    private boolean collapse(ServerLevel level,Refuge r,long now){int elapsed=(int)(now-r.phaseTick);int speed=Math.max(1,settings.collapseTicks/Math.max(1,settings.height+1));boolean pending=false;for(RefugeBlock b:r.blocks){int start=(settings.height-b.layer)*speed;if(elapsed<start){pending=true;continue;}if(b.placed&&level.getBlockState(b.pos).equals(b.refuge)){level.setBlock(b.pos,b.original,3);level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,b.refuge),b.pos.getX()+.5,b.pos.getY()+.5,b.pos.getZ()+.5,3,.2,.3,.2,.04);}b.placed=false;}return!pending;}
    /**
     * Positions never placed, or no longer holding the refuge state, are left untouched; callers
     * remove the refuge afterwards.
     */
    private void cancel(ServerLevel level,Refuge r){for(RefugeBlock b:r.blocks){if(b.display!=null){Entity e=level.getEntity(b.display);if(e!=null)e.discard();}if(b.placed&&level.getBlockState(b.pos).equals(b.refuge))level.setBlock(b.pos,b.original,3);}}

    /**
     * Layers 0 and 1 use the full radius, and higher ones shrink by one per layer with a minimum
     * of 1. Walls keep cells with x²+z² between (r-1)² and r²+1, while the top layer is a filled
     * disc. Delay is baseDelay + y*layerDelay + floorMod(31x+17z+13y, stagger+1). For x=1, z=0,
     * y=0 with defaults, that is 31 mod 6 = 1, giving 14. Sorting by delay, then packed position,
     * gives a fixed order.
     */
    private List<RefugeBlock> generate(BlockPos base,Direction entrance){List<RefugeBlock> out=new ArrayList<>();for(int y=0;y<=settings.height;y++){int r=y<=1?settings.radius:Math.max(1,settings.radius-(y-1));for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){boolean shell=y==settings.height?x*x+z*z<=r*r+1:(x*x+z*z<=r*r+1&&x*x+z*z>=(r-1)*(r-1));if(!shell||doorway(x,y,z,entrance))continue;int jitter=Math.floorMod(x*31+z*17+y*13,settings.staggerTicks+1);out.add(new RefugeBlock(base.offset(x,y,z),net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(),settings.baseDelayTicks+y*settings.layerDelayTicks+jitter,y));}}out.sort(Comparator.comparingInt((RefugeBlock b)->b.delay).thenComparingLong(b->b.pos.asLong()));return out;}
    /**
     * Only layers 0 and 1 open, on the outer row facing the entrance. Cells qualify when their
     * offset is under entranceWidth, so width 1 opens the centre cell and width 2 opens three.
     * EAST and any vertical direction fall to the +x side.
     */
    private boolean doorway(int x,int y,int z,Direction e){if(y>1)return false;return switch(e){case NORTH->z==-settings.radius&&Math.abs(x)<settings.entranceWidth;case SOUTH->z==settings.radius&&Math.abs(x)<settings.entranceWidth;case WEST->x==-settings.radius&&Math.abs(z)<settings.entranceWidth;default->x==settings.radius&&Math.abs(z)<settings.entranceWidth;};}
    /**
     * Used both during validation and before each placement. Air and replaceable states, snow
     * layers, flowers, saplings, tree-replaceable blocks and the listed rough_beginnings rock
     * blocks always pass. Anything else must have no block entity, no fluid and an empty collision
     * shape.
     */
    private static boolean isRefugeClearable(ServerLevel level,BlockPos pos,BlockState state){if(state.isAir()||state.canBeReplaced())return true;if(state.is(net.minecraft.world.level.block.Blocks.SNOW)||state.is(BlockTags.FLOWERS)||state.is(BlockTags.SAPLINGS)||state.is(BlockTags.REPLACEABLE_BY_TREES))return true;ResourceLocation id=BuiltInRegistries.BLOCK.getKey(state.getBlock());String path=id.getPath();if("rough_beginnings".equals(id.getNamespace())&&(path.equals("rock")||path.endsWith("_rock")||path.contains("ground_rock")))return true;return!state.hasBlockEntity()&&state.getFluidState().isEmpty()&&state.getCollisionShape(level,pos).isEmpty();}

    /**
     * Formats coordinates as "x, y, z" for failure reasons.
     */
    private static String compact(BlockPos p){return p.getX()+", "+p.getY()+", "+p.getZ();}
    /**
     * An unreadable file is ignored, so defaults apply. Missing keys are filled in and the whole
     * set is written back, leaving every key listed in the file. Numbers are clamped, and
     * unparsable or non-finite values fall back to defaults: radius "20" becomes 12 and "abc"
     * becomes 3. Only "true", in any case, enables a boolean. maximum_supported_depth feeds
     * maximumSlope.
     */
    private record Settings(int radius,int height,int entranceWidth,int maximumSlope,double staminaCost,int cooldownTicks,int baseDelayTicks,int layerDelayTicks,int staggerTicks,int riseTicks,double riseDistance,int lifetimeTicks,int collapseTicks,boolean climateControl,double neutralTemperature,int climateUpdateTicks,boolean debug,boolean previewOnly){static Settings load(){Path path=ConfigPathResolver.configFile("cobblemonfieldsurvival-earth-refuge.properties","cobblebrainsurvival-earth-refuge.properties");Properties p=new Properties();if(Files.exists(path))try(BufferedReader r=Files.newBufferedReader(path,StandardCharsets.UTF_8))
     {p.load(r);}catch(IOException ignored){}p.putIfAbsent("radius","3");p.putIfAbsent("height","3");p.putIfAbsent("entrance_width","1");p.putIfAbsent("maximum_supported_depth","1");p.putIfAbsent("base_delay_ticks","13");p.putIfAbsent("stamina_cost_per_pokemon","35.0");p.putIfAbsent("cooldown_ticks","12000");p.putIfAbsent("layer_delay_ticks","10");p.putIfAbsent("stagger_ticks","5");p.putIfAbsent("rise_ticks","8");p.putIfAbsent("rise_distance","1.50");p.putIfAbsent("lifetime_ticks","6000");p.putIfAbsent("collapse_ticks","40");p.putIfAbsent("debug","false");p.putIfAbsent("preview_only","false");p.putIfAbsent("climate_control_enabled","true");p.putIfAbsent("neutral_temperature","20.0");p.putIfAbsent("climate_update_ticks","10");try{Files.createDirectories(path.getParent());try(BufferedWriter w=Files.newBufferedWriter(path,StandardCharsets.UTF_8)){p.store(w,"Earth Refuge: Psychic + Ground temporary shelter settings");}}catch(IOException ignored){}return new Settings(integer(p,"radius",3,2,12),integer(p,"height",3,2,12),integer(p,"entrance_width",1,1,4),integer(p,"maximum_supported_depth",1,0,8),decimal(p,"stamina_cost_per_pokemon",35,0,10000),integer(p,"cooldown_ticks",12000,0,51840000),integer(p,"base_delay_ticks",13,0,1200),integer(p,"layer_delay_ticks",10,0,1200),integer(p,"stagger_ticks",5,0,1200),integer(p,"rise_ticks",8,1,1200),decimal(p,"rise_distance",1.5,0,32),integer(p,"lifetime_ticks",6000,20,51840000),integer(p,"collapse_ticks",40,1,72000),bool(p,"climate_control_enabled"),decimal(p,"neutral_temperature",20,-100,100),integer(p,"climate_update_ticks",10,1,1200),bool(p,"debug"),bool(p,"preview_only"));}private static int integer(Properties p,String k,int d,int min,int max){try{return Math.max(min,Math.min(max,Integer.parseInt(p.getProperty(k))));}catch(Exception e){return d;}}private static double decimal(Properties p,String k,double d,double min,double max){try{double v=Double.parseDouble(p.getProperty(k));return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(Exception e){return d;}}private static boolean bool(Properties p,String k){return Boolean.parseBoolean(p.getProperty(k,"false"));}}
}
