package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.action.PingCommandState;
import com.fendavan.cobblemonfieldsurvival.action.PingEntityMark;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomConfig;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;
import com.fendavan.cobblemonfieldsurvival.synergy.BerryBloomSynergy;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveConfig;
import com.fendavan.cobblemonfieldsurvival.synergy.HeatWaveSynergy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StandaloneActionEngine {
    private static final TagKey<Block> BUSH_GROWABLE_SOILS = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "bush_growable_soils")
    );

    private final ActionCooldownManager cooldowns = new ActionCooldownManager();

    /** Active pings and their temporary positional targeting marks. */
    private final PingCommandState<PingTarget, PingEntityMark> pingCommands = new PingCommandState<>();
    private final HeatWaveSynergy heatWaves = new HeatWaveSynergy();
    /**
     * Volatile so a config swapped in from another thread is seen by the next command. Each
     * command reads it once into a local, so one cast uses a single config.
     */
    private volatile HeatWaveConfig heatWaveConfig = HeatWaveConfig.load();
    private final BerryBloomSynergy berryBlooms = new BerryBloomSynergy();
    private volatile BerryBloomConfig berryBloomConfig = BerryBloomConfig.load();
    private long tickCounter;

    /**
     * Returns 1 once a Heat Wave cast is registered and 0 on any refusal or error. Every check
     * runs before heatWaves.start, so a refused command leaves no cast behind.
     */
    private int startHeatWave(CommandSourceStack source) {
        try {
            ServerPlayer owner = source.getPlayerOrException();
            HeatWaveConfig config = heatWaveConfig;
            if (!config.enabled()) { sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.disabled"); return 0; }
            if (heatWaves.active(owner.getUUID())) { send(owner, "Your Heat Wave ritual is already in progress."); return 0; }
            PingTarget target = pingCommands.ping(owner.getUUID());
            // A ping from another dimension is treated the same as no ping.
            if (target == null || !target.dimension.equals(dimensionId(owner.serverLevel()))) { send(owner, "Ping an outdoor ground position first."); return 0; }
            Direction ping = Direction.byName(target.direction.toLowerCase(Locale.ROOT));
            // An unrecognised direction name falls back to UP, so the center becomes the block
            // above the pinged one.
            if (ping == null) ping = Direction.UP;
            BlockPos center = new BlockPos(target.x, target.y, target.z).relative(ping);
            // The impact height is rounded to whole blocks; 4.6 places the impact 5 blocks above
            // center.
            BlockPos impact = center.above((int) Math.round(config.impactHeight()));
            ServerLevel level = owner.serverLevel();
            // The center and the impact point must both see the sky.
            if (!level.canSeeSky(center) || !level.canSeeSky(impact)) { sendKey(owner, "cobblemonfieldsurvival.synergy.heat_wave.open_sky"); return 0; }

            double toX = center.getX() + 0.5 - owner.getX();
            double toZ = center.getZ() + 0.5 - owner.getZ();
            double length = Math.sqrt(toX * toX + toZ * toZ);
            // When the owner stands on the center column the horizontal vector is near zero and
            // cannot be normalised. The owner's facing stands in as a unit vector instead.
            if (length < 0.01) { Direction facing = owner.getDirection(); toX = facing.getStepX(); toZ = facing.getStepZ(); length = 1.0; }
            toX /= length; toZ /= length;
            // Rotates the unit vector a quarter turn in the horizontal plane. For a target due
            // east, (1, 0), the side is (0, 1), so the Fire anchor lands `distance` blocks south
            // of center and the Flying anchor the same distance north.
            double sideX = -toZ;
            double sideZ = toX;
            double distance = config.formationDistance();
            BlockPos fireIdeal = BlockPos.containing(center.getX() + 0.5 + sideX * distance, center.getY(), center.getZ() + 0.5 + sideZ * distance);
            BlockPos flyingIdeal = BlockPos.containing(center.getX() + 0.5 - sideX * distance, center.getY(), center.getZ() + 0.5 - sideZ * distance);

            long tick = tickCounter;
            // Cooldown keys carry the server instance and dimension, so the same Pokémon is
            // tracked separately in each.
            String worldId = System.identityHashCode(owner.getServer()) + ":" + dimensionId(level);
            List<Object> eligible = new ArrayList<>();
            for (Object pokemon : playerParty(owner)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(owner, entity)) continue;
                UUID mon = CobblemonFieldAccess.uuid(pokemon);
                if (cooldowns.ready(ActionCooldownManager.worldPokemon("heatwave", worldId, mon), tick)) eligible.add(entity);
            }
            Object fire = null, flying = null;
            // Takes the first Fire-type that has any other eligible Flying-type partner, then
            // stops both loops. A dual Fire/Flying Pokémon can fill one role but never both,
            // because `second != first`.
            for (Object first : eligible) {
                if (typeSlot(invokeNoArgs(first, "getPokemon"), "fire") < 0) continue;
                for (Object second : eligible) if (second != first && typeSlot(invokeNoArgs(second, "getPokemon"), "flying") >= 0) { fire = first; flying = second; break; }
                if (fire != null) break;
            }
            if (fire == null || flying == null) { send(owner, "Heat Wave needs two distinct ready summoned Pokemon: Fire and Flying."); return 0; }

            // The Fire stand is reserved before the Flying anchor is searched, so the two
            // participants never share a block.
            Set<BlockPos> occupied = new HashSet<>();
            BlockPos fireStand = findStormStand(level, fire, fireIdeal, occupied);
            if (fireStand != null) occupied.add(fireStand);
            BlockPos flyingStand = findHeatWaveFlyingAnchor(level, flying, flyingIdeal, occupied);
            if (fireStand == null || flyingStand == null) { send(owner, "The Heat Wave formation has no safe reachable footing within one block of its anchors."); return 0; }
            Object firePokemon = invokeNoArgs(fire, "getPokemon"), flyingPokemon = invokeNoArgs(flying, "getPokemon");
            // Trust is checked only after both positions are found, so a failed search never
            // reaches this step.
            if (!TemperTrustManager.validate(owner, fire, firePokemon, tick) || !TemperTrustManager.validate(owner, flying, flyingPokemon, tick)) return 0;
            // Stamina is only compared here, never deducted.
            double fireCost = poolFloorCost(firePokemon, config.fireCost(), 1.0 / 3.0), flyingCost = poolFloorCost(flyingPokemon, config.flyingCost(), 1.0 / 3.0);
            if (stamina(firePokemon) < fireCost || stamina(flyingPokemon) < flyingCost) { send(owner, "Each Heat Wave participant needs at least one third of its maximum stamina."); return 0; }

            // The armor stand marks the impact point; its UUID is stored in the cast.
            ArmorStand stand = synergyTarget(level, impact, 0.0);
            heatWaves.start(new HeatWaveSynergy.Cast(owner.getUUID(), uuid(fire), uuid(flying), stand.getUUID(), center, fireStand, flyingStand, tick));
            send(owner, name(fire) + " and " + name(flying) + " are taking Heat Wave formation.");
            return 1;
        } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Heat Wave failed to start."); error.printStackTrace(); return 0; }
    }

    private int startBerryBloom(CommandSourceStack source) {
        try {
            ServerPlayer owner = source.getPlayerOrException();
            BerryBloomConfig config = berryBloomConfig;
            if (!config.enabled()) { send(owner, "Berry Bloom is disabled in the server configuration."); return 0; }
            if (berryBlooms.active(owner.getUUID())) { send(owner, "Your Berry Bloom ritual is already in progress."); return 0; }
            PingTarget ping = pingCommands.ping(owner.getUUID());
            if (ping == null || !ping.dimension.equals(dimensionId(owner.serverLevel()))) { send(owner, "Ping suitable soil first."); return 0; }
            // The bush grows in the block directly above the pinged soil, which must be
            // replaceable.
            BlockPos soil = new BlockPos(ping.x, ping.y, ping.z), plant = soil.above();
            ServerLevel level = owner.serverLevel();
            BlockState ground = level.getBlockState(soil);
            if (!ground.is(BUSH_GROWABLE_SOILS) || !level.getBlockState(plant).canBeReplaced()) { send(owner, "Berry Bloom needs suitable soil."); return 0; }
            long tick = tickCounter;
            String worldId = System.identityHashCode(owner.getServer()) + ":" + dimensionId(level);
            List<Object> eligible = new ArrayList<>();
            for (Object pokemon : playerParty(owner)) {
                if (pokemon == null || invokeBoolean(pokemon, "isFainted") || PokemonStaminaAccess.exhausted(pokemon)) continue;
                Object entity = invokeNoArgs(pokemon, "getEntity");
                if (entity == null || !sameLevel(owner, entity)) continue;
                UUID mon = CobblemonFieldAccess.uuid(pokemon);
                if (cooldowns.ready(ActionCooldownManager.worldPokemon("berry_bloom", worldId, mon), tick)) eligible.add(entity);
            }
            Object water = null, grass = null;
            for (Object first : eligible) {
                if (typeSlot(invokeNoArgs(first, "getPokemon"), "water") < 0) continue;
                // Water and Grass roles must go to two different entities.
                for (Object second : eligible) {
                    if (second != first && typeSlot(invokeNoArgs(second, "getPokemon"), "grass") >= 0) { water = first; grass = second; break; }
                }
            }
            if (water == null || grass == null) { send(owner, "Berry Bloom needs two distinct ready summoned Pokémon: Water and Grass."); return 0; }
            Direction facing = owner.getDirection();
            // The casting spots sit 3 blocks to the owner's right (Water) and left (Grass) of the
            // plant block, based on the owner's horizontal facing.
            BlockPos waterIdeal = plant.relative(facing.getClockWise(), 3), grassIdeal = plant.relative(facing.getCounterClockWise(), 3);
            Set<BlockPos> reserved = new HashSet<>();
            BlockPos waterPos = findStormStand(level, water, waterIdeal, reserved);
            if (waterPos != null) reserved.add(waterPos);
            BlockPos grassPos = findStormStand(level, grass, grassIdeal, reserved);
            if (waterPos == null || grassPos == null) { send(owner, "Berry Bloom has no safe reachable casting positions."); return 0; }
            Object waterPokemon = invokeNoArgs(water, "getPokemon"), grassPokemon = invokeNoArgs(grass, "getPokemon");
            if (!TemperTrustManager.validate(owner, water, waterPokemon, tick) || !TemperTrustManager.validate(owner, grass, grassPokemon, tick)) return 0;
            double waterCost = poolFloorCost(waterPokemon, config.waterCost(), 1.0 / 3.0), grassCost = poolFloorCost(grassPokemon, config.grassCost(), 1.0 / 3.0);
            if (stamina(waterPokemon) < waterCost || stamina(grassPokemon) < grassCost) { send(owner, "Each Berry Bloom participant needs at least one third of its maximum stamina."); return 0; }

            // The target sits 0.15 above the plant block, unlike Heat Wave's 0.0 offset.
            ArmorStand stand = synergyTarget(level, plant, 0.15);
            berryBlooms.start(new BerryBloomSynergy.Cast(owner.getUUID(), uuid(water), uuid(grass), stand.getUUID(), soil, plant, waterPos, grassPos, tick));
            send(owner, name(water) + " and " + name(grass) + " are taking Berry Bloom formation.");
            return 1;
        } catch (Throwable error) { System.err.println("[Cobblemon Field Survival] Berry Bloom failed to start: " + error); return 0; }
    }

    /**
     * Holds the dimension, the block coordinates and the name of the face that was pinged.
     */
    private record PingTarget(
        String dimension,
        int x,
        int y,
        int z,
        String direction
    ) {
    }
}
