package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.StormcallSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.SynergyCoordinator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * This is the server-side engine for cooperative two-Pokémon synergies and the three-Pokémon
 * Stormcall ritual. tickCounter is the clock for request expiry and action cooldowns.
 */
public final class StandaloneActionEngine {
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final SynergyCoordinator<PingTarget> synergies = new SynergyCoordinator<>();
    private final StormcallSynergy stormcalls = new StormcallSynergy();
    private volatile StormcallConfig stormcallConfig = StormcallConfig.load();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private long tickCounter;

    /**
     * This is the pinged block's coordinates plus the name of the clicked face. dimension is
     * compared against dimensionId of a level.
     */
    private record PingTarget(String dimension, int x, int y, int z, String direction) {}

    /**
     * The player either joins another player's open request of the same type or opens a new one.
     * first and second are the player's candidates for each role, and either may be null. It
     * returns 1 when a request opens, otherwise the result of starting the synergy.
     */
    private int offerOrJoinSynergy(ServerPlayer player, SynergyCoordinator.Type type, PingTarget ping, Object first, Object second, String worldId) throws Exception {
        for (SynergyCoordinator.PendingRequest<PingTarget> request : synergies.snapshot(type, tickCounter)) {
            PingTarget target = request.target();
            // Own requests and requests in another dimension can never be joined by this player.
            if (request.initiatorUuid().equals(player.getUUID())
                    || !target.dimension.equals(dimensionId(level(player)))) {
                continue;
            }
            // The joiner must fill the role the initiator left open. offeredFirstRole means the
            // initiator's Pokémon takes the first role, so the joiner supplies the second.
            Object contribution = request.offeredFirstRole() ? second : first;
            if (contribution == null
                    || distanceSquaredToPoint(player, target.x + 0.5,
                    target.y + 0.5, target.z + 0.5) > synergies.rangeSquared()) {
                continue;
            }
            ServerPlayer initiator = player.getServer().getPlayerList().getPlayer(request.initiatorUuid());
            Object offeredOwner = player.getServer().getPlayerList().getPlayer(request.offeredOwnerUuid());
            Object offered = offeredOwner == null ? null
                    : findOwnedEntity(offeredOwner, request.offeredEntityUuid());
            // Stale requests are dropped and scanning continues. They are stale when the initiator
            // or the offered owner is offline, or the offered entity is gone, dead or in another
            // level.
            if (initiator == null || offered == null || !isAlive(offered) || !sameLevel(initiator, offered)) {
                synergies.remove(request);
                continue;
            }
            Object firstEntity = request.offeredFirstRole() ? offered : contribution;
            Object secondEntity = request.offeredFirstRole() ? contribution : offered;
            UUID firstOwner = request.offeredFirstRole() ? request.offeredOwnerUuid() : player.getUUID();
            UUID secondOwner = request.offeredFirstRole() ? player.getUUID() : request.offeredOwnerUuid();
            int result = startCooperativeSynergy(initiator, type, target, firstOwner,
                    firstEntity, secondOwner, secondEntity, worldId);
            if (result > 0) {
                synergies.remove(request);
                send(player, "You joined " + initiator.getName().getString() + "'s " + type.displayName() + ".");
            }
            // Only the first usable request is tried. A failed join returns 0 without removing it,
            // so the request stays open for another attempt.
            return result;
        }
        // When the player has candidates for both roles, the first role is offered.
        Object offered = first != null ? first : second;
        if (offered == null) {
            send(player, "You need a ready Pokémon for one of the synergy roles.");
            return 0;
        }
        Object offeredPokemon = invokeNoArgs(offered, "getPokemon");
        if (!TemperTrustManager.validate(player, offered, offeredPokemon, tickCounter)) {
            return 0;
        }
        // The initiator also owns the offered Pokémon. first != null records whether it takes the
        // first role.
        SynergyCoordinator.PendingRequest<PingTarget> request = new SynergyCoordinator.PendingRequest<>(
                type, player.getUUID(), player.getUUID(), uuid(offered), first != null, ping,
                synergies.expiresAt(tickCounter)
        );
        synergies.offer(request);
        String missing = type.missingRole(first != null);
        String invitation = player.getName().getString() + " needs a " + missing
                + " Pokémon for " + type.displayName() + ". Use the same synergy action to join.";
        for (ServerPlayer nearby : player.getServer().getPlayerList().getPlayers()) {
            if (nearby == player || !dimensionId(nearby.serverLevel()).equals(ping.dimension)
                    || distanceSquaredToPoint(nearby, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5)
                    > synergies.rangeSquared()) {
                continue;
            }
            nearby.displayClientMessage(Component.literal(invitation), true);
        }
        send(player, "Cooperative " + type.displayName() + " request opened for 25 seconds; waiting for " + missing + ".");
        return 1;
    }

    /**
     * Every requirement is checked before anything is spent, so any failure returns 0 with no
     * stamina, cooldown or block change.
     */
    private int startCooperativeSynergy(ServerPlayer initiator, SynergyCoordinator.Type type,
                                        PingTarget ping, UUID firstOwner, Object first,
                                        UUID secondOwner, Object second, String worldId) throws Exception {
        ServerPlayer firstTrainer = initiator.getServer().getPlayerList().getPlayer(firstOwner);
        ServerPlayer secondTrainer = initiator.getServer().getPlayerList().getPlayer(secondOwner);
        // 256.0 is 16 blocks squared, measured to the centre of the pinged block.
        if (firstTrainer == null || secondTrainer == null
                || distanceSquaredToPoint(firstTrainer, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5) > 256.0
                || distanceSquaredToPoint(secondTrainer, ping.x + 0.5, ping.y + 0.5, ping.z + 0.5) > 256.0) {
            send(initiator, "Both trainers must remain within 16 blocks of the synergy site.");
            return 0;
        }
        Object firstPokemon = invokeNoArgs(first, "getPokemon");
        Object secondPokemon = invokeNoArgs(second, "getPokemon");
        if (!TemperTrustManager.validate(firstTrainer, first, firstPokemon, tickCounter)
                || !TemperTrustManager.validate(secondTrainer, second, secondPokemon, tickCounter)) {
            return 0;
        }
        double baseCost = type == SynergyCoordinator.Type.EARTH_REFUGE
                ? EarthRefugeManager.INSTANCE.staminaCost() : 35.0;
        // The 1/3 fraction matches the rule in the message below: each participant needs one third
        // of its maximum stamina.
        double firstCost = poolFloorCost(firstPokemon, baseCost, 0.3333333333333333);
        double secondCost = poolFloorCost(secondPokemon, baseCost, 0.3333333333333333);
        if (stamina(firstPokemon) < firstCost || stamina(secondPokemon) < secondCost) {
            send(initiator, "Each Pokémon needs at least one third of its maximum stamina.");
            return 0;
        }
        ServerLevel world = initiator.serverLevel();
        String dimension = dimensionId(world);
        UUID firstPersistent = CobblemonFieldAccess.uuid(firstPokemon);
        UUID secondPersistent = CobblemonFieldAccess.uuid(secondPokemon);
        String action = type.actionId();
        // Cooldowns are keyed by action, world id and the Pokémon's persistent uuid. A Pokémon
        // that is respawned or resummoned keeps its cooldown.
        if (!cooldowns.ready(ActionCooldownManager.worldPokemon(action, worldId, firstPersistent), tickCounter)
                || !cooldowns.ready(ActionCooldownManager.worldPokemon(action, worldId, secondPersistent), tickCounter)) {
            send(initiator, "One participating Pokémon is still on cooldown.");
            return 0;
        }
        // Direction.byName returns null for unknown names. Falling back to UP builds on top of the
        // pinged block.
        Direction face = Direction.byName(ping.direction.toLowerCase(Locale.ROOT));
        if (face == null) face = Direction.UP;
        // Building happens in the block beside the clicked face, not in the pinged block itself.
        BlockPos place = new BlockPos(ping.x, ping.y, ping.z).relative(face);
        if (type == SynergyCoordinator.Type.CAMPFIRE) {
            BlockState camp = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
            if (!world.getBlockState(place).canBeReplaced() || !camp.canSurvive(world, place)) {
                send(initiator, "The campfire site is obstructed or unsupported.");
                return 0;
            }
        }
        // These defaults apply to types that do not set their own value.
        Direction facing = Direction.NORTH;
        BlockPos secondPlace = place;
        List<EarthRefugeManager.RefugeBlock> refugeBlocks = List.of();
        Block bedBlock = Blocks.AIR;
        BlockPos earthFirstStand = null;
        BlockPos earthSecondStand = null;
        if (type == SynergyCoordinator.Type.EARTH_REFUGE) {
            // The facing points from the site toward the initiator along the dominant horizontal
            // axis. When |dx| equals |dz|, the z axis wins. dx = 3, dz = -1 gives EAST; dx = 0, dz
            // = -2 gives NORTH.
            double dx = initiator.getX() - (place.getX() + 0.5);
            double dz = initiator.getZ() - (place.getZ() + 0.5);
            facing = Math.abs(dx) > Math.abs(dz)
                    ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            EarthRefugeManager.Validation validation = EarthRefugeManager.INSTANCE.validate(world, place, facing);
            if (!validation.valid) {
                send(initiator, "That location is unsuitable: " + validation.reason + ".");
                return 0;
            }
            refugeBlocks = validation.blocks;
            // The second search excludes the first stand, so the two casters never share a
            // position.
            Set<BlockPos> reserved = new HashSet<>();
            // The casting anchors sit five blocks to either side of the facing direction.
            earthFirstStand = findStormStand(world, first,
                    place.relative(facing.getClockWise(), 5), reserved);
            if (earthFirstStand != null) reserved.add(earthFirstStand);
            earthSecondStand = findStormStand(world, second,
                    place.relative(facing.getCounterClockWise(), 5), reserved);
            if (earthFirstStand == null || earthSecondStand == null) {
                send(initiator, "Earth Refuge needs safe reachable casting positions near both five-block anchors.");
                return 0;
            }
        } else if (type == SynergyCoordinator.Type.IMPROVISED_BED) {
            // The mod's sleeping bag is used when registered; otherwise a vanilla white bed is
            // used.
            bedBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("travelersbackpack", "white_sleeping_bag")).orElse(Blocks.AIR);
            if (bedBlock == Blocks.AIR) bedBlock = Blocks.WHITE_BED;
            double dx = initiator.getX() - (place.getX() + 0.5);
            double dz = initiator.getZ() - (place.getZ() + 0.5);
            facing = Math.abs(dx) > Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            // The bed's second half extends toward the initiator.
            secondPlace = place.relative(facing);
            if (!world.getBlockState(place).canBeReplaced() || !world.getBlockState(secondPlace).canBeReplaced()
                    || world.getBlockState(place.below()).isAir() || world.getBlockState(secondPlace.below()).isAir()) {
                send(initiator, "The ping needs a supported, clear 2x1 space.");
                return 0;
            }
        }
        // Stamina is taken only after every site check has passed. Cooldowns are committed only
        // after both spends succeed. A mob-griefing rule set to false aborts without a message.
        if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || !spend(firstPokemon, firstCost) || !spend(secondPokemon, secondCost)) {
            return 0;
        }
        // 12000 ticks is ten minutes at 20 ticks per second.
        int cooldownTicks = type == SynergyCoordinator.Type.EARTH_REFUGE
                ? EarthRefugeManager.INSTANCE.cooldownTicks() : 12000;
        cooldowns.commit(ActionCooldownManager.worldPokemon(action, worldId, firstPersistent), tickCounter, cooldownTicks);
        cooldowns.commit(ActionCooldownManager.worldPokemon(action, worldId, secondPersistent), tickCounter, cooldownTicks);
        // The client identifies the cooldown by "dimension|persistent uuid".
        PacketDistributor.sendToPlayer(firstTrainer, new ActionCooldownPayload(action,
                dimension + "|" + firstPersistent, ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        PacketDistributor.sendToPlayer(secondTrainer, new ActionCooldownPayload(action,
                dimension + "|" + secondPersistent, ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        UUID owner = initiator.getUUID();
        if (type == SynergyCoordinator.Type.CAMPFIRE) {
            ArmorStand target = synergyTarget(world, place, 0.4);
            synergies.start(type, owner, new StandaloneActionTasks.BuildCampfireTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), target.getUUID(),
                    place, tickCounter));
        } else if (type == SynergyCoordinator.Type.EARTH_REFUGE) {
            synergies.start(type, owner, new StandaloneActionTasks.EarthRefugeTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), place,
                    earthFirstStand, earthSecondStand, facing, refugeBlocks, tickCounter));
        } else {
            // The marker goes on the bed's midpoint using integer division, so it lands on one of
            // the two blocks. x = 4 and 5 gives 4, while x = -5 and -4 gives -4.
            ArmorStand target = synergyTarget(world, new BlockPos((place.getX() + secondPlace.getX()) / 2, place.getY(), (place.getZ() + secondPlace.getZ()) / 2), 0.3);
            synergies.start(type, owner, new StandaloneActionTasks.ImprovisedBedTask(
                    owner, firstOwner, secondOwner, uuid(first), uuid(second), target.getUUID(),
                    place, secondPlace, facing, bedBlock, tickCounter));
        }
        send(initiator, type.firstRole() + " and " + type.secondRole()
                + " Pokémon began cooperative " + type.displayName() + " construction.");
        return 1;
    }

    /**
     * This spawns an invisible, invulnerable, gravity-free armour stand as a fixed marker. Its
     * uuid is handed to the running task.
     */
    private ArmorStand synergyTarget(ServerLevel world, BlockPos pos, double yOffset) {
        ArmorStand target = new ArmorStand(world, pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        target.setInvisible(true);
        target.setInvulnerable(true);
        target.setNoGravity(true);
        world.addFreshEntity(target);
        return target;
    }

    /**
     * Every failure is caught and logged, so the command returns 0 instead of throwing.
     */
    private int startStormcall(CommandSourceStack source) {
        try {
        ServerPlayer player = source.getPlayerOrException();
        StormcallConfig cfg = stormcallConfig;
        if (!cfg.enabled()) { sendKey(player, "cobblemonfieldsurvival.synergy.stormcall.disabled"); return 0; }
        if (stormcalls.active(player.getUUID())) { send(player, "Your Stormcall ritual is already in progress."); return 0; }
        PingTarget ping = pingCommands.ping(player.getUUID());
        if (ping == null || !ping.dimension.equals(dimensionId(player.serverLevel()))) { send(player, "Ping an outdoor ground position first."); return 0; }
        Direction clicked = Direction.byName(ping.direction.toLowerCase(Locale.ROOT)); if (clicked == null) clicked = Direction.UP;
        BlockPos center = new BlockPos(ping.x, ping.y, ping.z).relative(clicked);
        // impactHeight is rounded to whole blocks. Both the site and the impact point need open
        // sky.
        BlockPos impact = center.above((int)Math.round(cfg.impactHeight())); ServerLevel world = player.serverLevel();
        if (!world.canSeeSky(center) || !world.canSeeSky(impact)) { sendKey(player, "cobblemonfieldsurvival.synergy.stormcall.open_sky"); return 0; }
        // Unit vector in the xz plane from the player toward the site. If the player stands on the
        // site, the player's facing is used instead. (-fz, fx) is perpendicular to it. Electric
        // stands beyond the site, water on the +perpendicular side and fire on the other. Facing
        // north with d = 3, that is 3 north, 3 east and 3 west of the centre.
        double fx = center.getX()+0.5-player.getX(), fz = center.getZ()+0.5-player.getZ(); double length = Math.sqrt(fx*fx+fz*fz);
        if (length < 0.01) { Direction facing=player.getDirection(); fx=facing.getStepX(); fz=facing.getStepZ(); length=1.0; } fx/=length; fz/=length; double leftX=-fz,leftZ=fx; double d=cfg.formationDistance();
        BlockPos electricIdeal=BlockPos.containing(center.getX()+0.5+fx*d,center.getY(),center.getZ()+0.5+fz*d), waterIdeal=BlockPos.containing(center.getX()+0.5+leftX*d,center.getY(),center.getZ()+0.5+leftZ*d), fireIdeal=BlockPos.containing(center.getX()+0.5-leftX*d,center.getY(),center.getZ()+0.5-leftZ*d);
        // The world id combines the server instance's identity hash with the dimension. Cooldown
        // keys therefore differ between server instances in one JVM and between dimensions.
        String worldId = System.identityHashCode(player.getServer()) + ":" + dimensionId(world); List<Object> summoned = new ArrayList<>(); List<Object> eligible = new ArrayList<>();
        // Fainted, exhausted, unsummoned Pokémon and those in another level are skipped. summoned
        // keeps cooled-down ones for the cooldown message.
        for (Object pokemon : playerParty(player)) { if (pokemon==null||invokeBoolean(pokemon,"isFainted")||PokemonStaminaAccess.exhausted(pokemon)) continue; Object entity=invokeNoArgs(pokemon,"getEntity"); if (entity==null||!sameLevel(player,entity)) continue; summoned.add(entity); UUID persistent=CobblemonFieldAccess.uuid(pokemon); if (cooldowns.ready(ActionCooldownManager.worldPokemon("stormcall",worldId,persistent),tickCounter)) eligible.add(entity); }
        Object[] trio = stormcallTrio(eligible); Object electric=trio==null?null:trio[0], water=trio==null?null:trio[1], fire=trio==null?null:trio[2];
        // No trio is off cooldown here. If a trio exists once cooldowns are ignored, report the
        // longest remaining cooldown among its members; otherwise report the missing types.
        if (trio==null) { Object[] present=stormcallTrio(summoned); if (present!=null) { long remaining=0; for (Object participant:present) { Object pokemon=invokeNoArgs(participant,"getPokemon"); remaining=Math.max(remaining,cooldowns.remainingSeconds(ActionCooldownManager.worldPokemon("stormcall",worldId,CobblemonFieldAccess.uuid(pokemon)),tickCounter)); } send(player,"Stormcall's Pokemon are present, but at least one is still on cooldown ("+remaining+"s remaining)."); return 0; } send(player,"Stormcall needs three distinct summoned Pokemon: Electric, Water, and Fire."); return 0; }
        if (electric==null||water==null||fire==null) { sendKey(player,"cobblemonfieldsurvival.synergy.stormcall.requirements"); return 0; }
        // Stands are reserved in order electric, water, fire, so no two participants are sent to
        // the same block.
        Set<BlockPos> reserved=new HashSet<>(); BlockPos electricStand=findStormStand(world,electric,electricIdeal,reserved); if (electricStand!=null) reserved.add(electricStand); BlockPos waterStand=findStormStand(world,water,waterIdeal,reserved); if (waterStand!=null) reserved.add(waterStand); BlockPos fireStand=findStormStand(world,fire,fireIdeal,reserved);
        if (electricStand==null||waterStand==null||fireStand==null) { sendKey(player,"cobblemonfieldsurvival.synergy.stormcall.formation_failed"); return 0; }
        Object ep=invokeNoArgs(electric,"getPokemon"),wp=invokeNoArgs(water,"getPokemon"),fp=invokeNoArgs(fire,"getPokemon");
        if (!TemperTrustManager.validate(player,electric,ep,tickCounter)||!TemperTrustManager.validate(player,water,wp,tickCounter)||!TemperTrustManager.validate(player,fire,fp,tickCounter)) return 0;
        double electricCost=poolFloorCost(ep,cfg.electricCost(),0.3333333333333333), waterCost=poolFloorCost(wp,cfg.waterCost(),0.3333333333333333), fireCost=poolFloorCost(fp,cfg.fireCost(),0.3333333333333333);
        if (stamina(ep)<electricCost||stamina(wp)<waterCost||stamina(fp)<fireCost) { send(player,"Each Stormcall participant needs at least one third of its maximum stamina."); return 0; }
        ArmorStand target=synergyTarget(world,impact,0); stormcalls.start(new StormcallSynergy.Cast(player.getUUID(),uuid(electric),uuid(water),uuid(fire),target.getUUID(),center,electricStand,waterStand,fireStand,tickCounter));
        send(player,name(electric)+", "+name(water)+", and "+name(fire)+" are taking Stormcall formation."); return 1; } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Stormcall failed to start."); error.printStackTrace(); return 0; }
    }

    private Object[] stormcallTrio(List<Object> candidates) throws Exception {
        // This returns the first combination in list order. Candidates are compared by identity,
        // so a dual-type Pokémon fills only one role per trio. It returns null when no trio
        // exists.
        for (Object electric : candidates) if (typeSlot(invokeNoArgs(electric, "getPokemon"), "electric") >= 0) for (Object water : candidates) { if (water == electric || typeSlot(invokeNoArgs(water, "getPokemon"), "water") < 0) continue; for (Object fire : candidates) if (fire != electric && fire != water && typeSlot(invokeNoArgs(fire, "getPokemon"), "fire") >= 0) return new Object[] { electric, water, fire }; }
        return null;
    }

}
