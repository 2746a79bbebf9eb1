package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionGeometry;
import com.fendavan.cobblemonfieldsurvival.action.ActionNavigation;
import com.fendavan.cobblemonfieldsurvival.action.FairyHealingVisuals;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureReportTracker;
import com.fendavan.cobblemonfieldsurvival.feedback.VisualThrottleService;
import com.fendavan.cobblemonfieldsurvival.forage.ForageTargetRules;
import com.fendavan.cobblemonfieldsurvival.temperature.SupportVisualService;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreRouteRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.PokemonSpatialProfile;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bridges field actions to entities through reflection and fixed tick timings. Visual and sound
 * failures are caught here so the action's mechanics still run.
 */
public final class SurvivalActionBridge {
	/**
	 * Animation names are handed over in this order, so list the preferred animation first.
	 */
	private static final List<String> EMBER_ANIMATION_FALLBACKS = List.of("ember", "fire", "ranged", "special");
	private static final List<String> RAZOR_LEAF_ANIMATION_FALLBACKS = List.of("sleeppowder", "powder", "status", "cry");
	private static final List<String> FLYING_MOVE_ANIMATION_FALLBACKS = List.of("gust", "airslash", "wingattack", "fly", "ranged", "special");

	private final SupportVisualService supportVisuals = new SupportVisualService();
	private final VisualThrottleService visualThrottles = new VisualThrottleService();
	private volatile BridgeConfig config;
	private volatile ActionTuningConfig tuning;
	/**
	 * Shared time base for navigation throttles, facing windows and animation marks.
	 */
	private long tickCounter;
	private final ActionNavigation navigation = new ActionNavigation();
	private final FailureReportTracker failureReports = new FailureReportTracker();

	/**
	 * Picks a random forage block near the player, spreading the scan over several calls. Returns
	 * null while the scan is still running. Once the scan ends it returns the chosen block, or
	 * null if no block qualified, and resets the scan state.
	 */
	private Object findForageSpot(Object player, Object pokemonEntity, SurvivalActionTasks.ForageTask task, int radius) throws Exception {
		Object level = invokeNoArgs(pokemonEntity, "level");

		// The centre is fixed on the first call, so a scan that spans several calls keeps one grid
		// even if the player moves.
		if (task.forageScanCenter == null) {
			task.forageScanCenter = invokeNoArgs(player, "blockPosition");
		}

		Object center = task.forageScanCenter;
		Method offset = center.getClass().getMethod("offset", int.class, int.class, int.class);

		// Example: radius 4 gives width 9, so 9 * 9 * 8 = 648 indices. With the budget of 512 that
		// takes two calls.
		int width = radius * 2 + 1;
		int total = width * width * 8;
		// The scan is spread over several calls, checking at most this many positions per call.
		int budget = 512;
		int checked = 0;

		while (checked < budget && task.forageScanIndex < total) {
			// The lowest three bits of the index pick the layer and the rest pick the column. All
			// 8 layers of one column are checked before moving to the next column.
			int vertical = task.forageScanIndex % 8;
			int horizontal = task.forageScanIndex / 8;
			int x = (horizontal % width) - radius;
			int z = (horizontal / width) - radius;

			// Only columns inside the circle count, but corner indices still use up the budget.
			if (x * x + z * z <= radius * radius) {
				// Layers run from 3 blocks below the centre to 4 blocks above it.
				Object pos = offset.invoke(center, x, vertical - 3, z);

				// Blocks already in visitedTargets are skipped, so a block is not chosen twice in
				// one task.
				if (!task.visitedTargets.contains(pos) && isForageCandidate(level, pos)) {
					double distance = distanceSquaredToBlock(pokemonEntity, pos);

					// Spots closer than the minimum distance are left out, so the Pokemon always
					// has to walk somewhere.
					if (!(distance < tuning.forageMinTargetDistance() * tuning.forageMinTargetDistance())) {
						task.forageEligibleCount++;

						// Reservoir sampling: every eligible spot has the same chance of being picked.
						if (ThreadLocalRandom.current().nextInt(task.forageEligibleCount) == 0) {
							task.forageSelected = pos;
						}
					}
				}
			}

			checked++;
			task.forageScanIndex++;
		}

		// A partial scan keeps its index, count and current pick so the next call can resume.
		if (task.forageScanIndex < total) {
			return null;
		}

		// The result is read before the state is cleared, so the next scan starts fresh around a
		// new centre.
		Object selected = task.forageSelected;
		task.forageScanIndex = 0;
		task.forageEligibleCount = 0;
		task.forageSelected = null;
		task.forageScanCenter = null;
		task.forageScanComplete = true;
		return selected;
	}

	private boolean isForageCandidate(Object level, Object blockPos) throws Exception {
		// Unloaded chunks count as not a candidate, so the scan never reads blocks from them.
		if (!(level instanceof ServerLevel serverLevel) || !(blockPos instanceof BlockPos pos) || !serverLevel.hasChunkAt(pos)) {
			return false;
		}

		BlockState state = serverLevel.getBlockState(pos);
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		return ForageTargetRules.isCandidateBlock(id);
	}

	private void movePokemonTowardBlock(Object pokemonEntity, Object blockPos, double speed) throws Exception {
		navigation.moveToBlock(pokemonEntity, blockPos, 0.25D, speed, tickCounter, 8L);
	}

	private void moveForageTowardBlock(SurvivalActionTasks.ForageTask task, Object pokemonEntity, Object blockPos, double speed) throws Exception {
		// Navigation is reissued at most once every 8 ticks per task.
		if (tickCounter - task.lastNavigationTick < 8L) {
			return;
		}
		// The tick is recorded before moving, so a move that throws is still throttled.
		task.lastNavigationTick = tickCounter;
		movePokemonTowardBlock(pokemonEntity, blockPos, speed);
	}

	private void moveForageTowardEntity(SurvivalActionTasks.ForageTask task, Object pokemonEntity, Object target, double speed) throws Exception {
		if (tickCounter - task.lastNavigationTick < 8L) {
			return;
		}
		task.lastNavigationTick = tickCounter;
		movePokemonTowardEntity(pokemonEntity, target, speed);
	}

	/**
	 * Sets horizontal velocity straight toward the block centre at the given strength.
	 */
	private void nudgePokemonTowardBlock(Object pokemonEntity, Object blockPos, double strength) throws Exception {
		double targetX = ((Number) invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
		double targetZ = ((Number) invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;
		double dx = targetX - invokeDouble(pokemonEntity, "getX");
		double dz = targetZ - invokeDouble(pokemonEntity, "getZ");
		double horizontal = Math.sqrt(dx * dx + dz * dz);

		// Below this distance the direction cannot be normalised, so the call does nothing.
		if (horizontal < 0.00001D) {
			return;
		}

		// The current vertical velocity is kept so a jump or fall is not cut short. It becomes 0
		// if it can't be read.
		double verticalVelocity = 0.0D;
		try {
			Object velocity = invokeNoArgs(pokemonEntity, "getDeltaMovement");
			verticalVelocity = vectorComponent(velocity, "y");
		} catch (Throwable ignored) {
		}

		// Navigation is stopped first so the pathfinder does not overwrite the velocity set next.
		stopNavigationSafely(pokemonEntity);
		setEntityVelocity(pokemonEntity, dx / horizontal * strength, verticalVelocity, dz / horizontal * strength);
	}

	private void movePokemonTowardEntity(Object pokemonEntity, Object target, double speed) throws Exception {
		navigation.moveToEntity(pokemonEntity, target, speed, tickCounter, 8L);
	}

	private void stopNavigationSafely(Object pokemonEntity) {
		navigation.stop(pokemonEntity);
	}

	private double distanceSquaredToBlock(Object entity, Object blockPos) throws Exception {
		return ActionGeometry.distanceSquaredToBlock(entity, blockPos, 0.25D);
	}

	private double horizontalDistanceSquaredToBlock(Object entity, Object blockPos) throws Exception {
		return ActionGeometry.horizontalDistanceSquaredToBlock(entity, blockPos);
	}

	private double verticalDifferenceToBlock(Object entity, Object blockPos) throws Exception {
		// Uses the same 0.25 height offset as distanceSquaredToBlock.
		double y = ((Number) invokeNoArgs(blockPos, "getY")).doubleValue() + 0.25D;
		return Math.abs(invokeDouble(entity, "getY") - y);
	}

	private boolean oreWithinMiningReach(
			Object pokemonEntity,
			Object blockPos,
			int excavationWidth
	) throws Exception {
		BlockPos worker = (BlockPos) invokeNoArgs(pokemonEntity, "blockPosition");
		int targetX = ((Number) invokeNoArgs(blockPos, "getX")).intValue();
		int targetY = ((Number) invokeNoArgs(blockPos, "getY")).intValue();
		int targetZ = ((Number) invokeNoArgs(blockPos, "getZ")).intValue();
		// The cheap grid check comes first. The spatial profile is only built when it fails.
		boolean gridReach = OreRouteRules.withinBlockReach(
				worker.getX(),
				worker.getY(),
				worker.getZ(),
				targetX,
				targetY,
				targetZ,
				2
		);

		if (gridReach) {
			return true;
		}

		// Lets a large body reach an ore whose block coordinates are out of grid reach but whose
		// surface is within 2 blocks.
		if (pokemonEntity instanceof Entity entity && blockPos instanceof BlockPos target) {
			PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(entity, excavationWidth);
			return spatial.distanceToBlock(target) <= 2.0D;
		}
		return false;
	}

	/**
	 * Same test as oreWithinMiningReach with a reach of 1 instead of 2.
	 */
	private boolean oreWithinPreferredMiningReach(
			Object pokemonEntity,
			Object blockPos,
			int excavationWidth
	) throws Exception {
		BlockPos worker = (BlockPos) invokeNoArgs(pokemonEntity, "blockPosition");
		BlockPos target = (BlockPos) blockPos;
		if (OreRouteRules.withinBlockReach(
				worker.getX(),
				worker.getY(),
				worker.getZ(),
				target.getX(),
				target.getY(),
				target.getZ(),
				1
		)) {
			return true;
		}

		if (pokemonEntity instanceof Entity entity) {
			PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(entity, excavationWidth);
			return spatial.distanceToBlock(target) <= 1.0D;
		}

		return false;
	}

	private boolean isItemStackEmpty(Object stack) {
		try {
			return Boolean.TRUE.equals(invokeNoArgs(stack, "isEmpty"));
		} catch (Throwable ignored) {
			// If the reflective call fails, only null counts as empty.
			return stack == null;
		}
	}

	private String itemStackName(Object stack) {
		try {
			Object hoverName = invokeNoArgs(stack, "getHoverName");
			return String.valueOf(invokeNoArgs(hoverName, "getString"));
		} catch (Throwable ignored) {
			return "foraged supplies";
		}
	}

	/**
	 * Tries, in order: spawning the stack at the Pokemon, then the player's inventory, then a
	 * manual item drop.
	 */
	private void deliverForageLoot(Object player, Object pokemonEntity, Object stack) throws Exception {
		for (Method method : pokemonEntity.getClass().getMethods()) {
			if (!method.getName().equals("spawnAtLocation")) {
				continue;
			}

			Class<?>[] parameters = method.getParameterTypes();
			if (parameters.length == 1 && parameters[0].isAssignableFrom(stack.getClass())) {
				Object result = method.invoke(pokemonEntity, stack);

				// A null result means nothing was spawned, so the search moves on to other
				// overloads.
				if (result != null) {
					return;
				}
			}

			if (
					parameters.length == 2 &&
							parameters[0].isAssignableFrom(stack.getClass()) &&
							(parameters[1] == float.class || parameters[1] == Float.class)
			) {
				// The float is a height offset for the spawned item.
				Object result = method.invoke(pokemonEntity, stack, 0.5F);

				if (result != null) {
					return;
				}
			}
		}

		try {
			Object inventory = invokeNoArgs(player, "getInventory");
			Method add = findCompatibleOneArgMethod(inventory.getClass(), "add", stack);
			Object added = add.invoke(inventory, stack);

			// Only a true result stops here. Any other result falls through to the drop.
			if (Boolean.TRUE.equals(added)) {
				return;
			}
		} catch (Throwable ignored) {
		}

		// Last resort, so the loot is never silently lost.
		dropItemAtPokemonFallback(pokemonEntity, stack);
	}

	private void emergencyDeliverOreLoot(Object player, SurvivalActionTasks.TunnelTask task) {
		// Only ore-mining tasks that carry loot are handled.
		if (player == null || task == null || task.mode != TunnelMode.ORE_MINING || task.carriedLoot.isEmpty()) {
			return;
		}

		// Iterates over a copy, since the list is cleared once every stack has been handled.
		for (Object stack : java.util.List.copyOf(task.carriedLoot)) {
			if (stack == null || isItemStackEmpty(stack)) {
				continue;
			}

			try {
				Object inventory = invokeNoArgs(player, "getInventory");
				Method add = findCompatibleOneArgMethod(inventory.getClass(), "add", stack);
				add.invoke(inventory, stack);
				// The inventory add can leave part of the stack behind. That remainder is dropped
				// at the player.
				if (!isItemStackEmpty(stack)) {
					dropItemAtPokemonFallback(player, stack);
				}
			} catch (Throwable error) {
				try {
					if (!isItemStackEmpty(stack)) {
						dropItemAtPokemonFallback(player, stack);
					}
				} catch (Throwable fallback) {
					FailureDiagnostics.warn(
							"ore-mining-emergency-delivery",
							"Delivering carried Ore Mining loot",
							fallback
					);
				}
			}
		}
		// Cleared even when a delivery failed, so the same loot is never handed out twice.
		task.carriedLoot.clear();
	}

	private void dropItemAtPokemonFallback(Object pokemonEntity, Object stack) throws Exception {
		Object level = invokeNoArgs(pokemonEntity, "level");
		Class<?> itemEntityClass = Class.forName("net.minecraft.world.entity.item.ItemEntity");
		Constructor<?> target = null;

		// Looks for the public constructor taking a level, x, y, z and a stack. Any entity can be
		// the drop site.
		for (Constructor<?> constructor : itemEntityClass.getConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();

			if (
					parameters.length == 5 &&
							parameters[0].isAssignableFrom(level.getClass()) &&
							parameters[1] == double.class &&
							parameters[2] == double.class &&
							parameters[3] == double.class &&
							parameters[4].isAssignableFrom(stack.getClass())
			) {
				target = constructor;
				break;
			}
		}

		if (target == null) {
			throw new NoSuchMethodException("ItemEntity(Level,double,double,double,ItemStack)");
		}

		Object itemEntity = target.newInstance(
				level,
				invokeDouble(pokemonEntity, "getX"),
				invokeDouble(pokemonEntity, "getY") + 0.5D,
				invokeDouble(pokemonEntity, "getZ"),
				stack
		);

		Method addFreshEntity = findCompatibleOneArgMethod(level.getClass(), "addFreshEntity", itemEntity);
		addFreshEntity.invoke(level, itemEntity);
	}

	private void playForageLootSound(Object pokemonEntity) {
		try {
			Object level = invokeNoArgs(pokemonEntity, "level");
			Object sound = Class.forName("net.minecraft.sounds.SoundEvents").getField("ITEM_PICKUP").get(null);
			Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
			Object source = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "NEUTRAL");

			for (Method method : level.getClass().getMethods()) {
				// Takes the first eight-parameter playSound without checking parameter types. Any
				// failure stays silent.
				if (method.getName().equals("playSound") && method.getParameterCount() == 8) {
					method.invoke(
							level,
							null,
							invokeDouble(pokemonEntity, "getX"),
							invokeDouble(pokemonEntity, "getY"),
							invokeDouble(pokemonEntity, "getZ"),
							sound,
							source,
							0.6F,
							1.1F
					);
					return;
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private void startEmberVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			// The Pokemon keeps facing the player for 30 ticks.
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + 30L);
			playMoveModelAnimation(pokemonEntity, EMBER_ANIMATION_FALLBACKS);
			// The animation mark is recorded only if everything above succeeded.
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			// Only the first animation failure is printed, so repeated failures do not flood the
			// log.
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Ember model animation failed; warmth will still start.");
				error.printStackTrace();
			}
		}
	}

	private void startRazorLeafVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + 30L);
			playMoveModelAnimation(pokemonEntity, RAZOR_LEAF_ANIMATION_FALLBACKS);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Razor Leaf model animation failed; shade will still start.");
				error.printStackTrace();
			}
		}
	}

	private void startFlyingMoveVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid, long facingTicks) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			// Clamped so a zero or negative duration still faces for one tick.
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + Math.max(1L, facingTicks));
			playMoveModelAnimation(pokemonEntity, FLYING_MOVE_ANIMATION_FALLBACKS);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Flying move animation failed; mechanics will continue.");
				error.printStackTrace();
			}
		}
	}

	private void startFairyHealVisualsSafely(Object pokemonEntity, UUID pokemonUuid, Object player, UUID playerUuid) {
		try {
			facePokemonTowardPlayer(pokemonEntity, player);
			supportVisuals.start(pokemonUuid, playerUuid, tickCounter + tuning.mendWindupTicks());
			FairyHealingVisuals.beginSharedCast(
					() -> playMoveModelAnimation(pokemonEntity, FairyHealingVisuals.castingAnimations()),
					() -> spawnParticles(
							player,
							FairyHealingVisuals.primaryParticle(),
							invokeDouble(pokemonEntity, "getX"),
							invokeDouble(pokemonEntity, "getY") + entityHeight(pokemonEntity) * 0.55D,
							invokeDouble(pokemonEntity, "getZ"),
							8,
							0.45D,
							0.55D,
							0.45D,
							0.02D
					)
			);
			visualThrottles.mark(VisualThrottleService.Channel.ANIMATION, pokemonUuid, tickCounter);
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.ANIMATION)) {
				System.err.println("[Cobblemon Field Survival] Fairy healing model animation failed; mechanics will continue.");
				error.printStackTrace();
			}
		}
	}

	private void spawnFairyHealingEffectSafely(Object pokemonEntity, Object player) {
		// Config is re-read on every call, so toggling particles applies at once.
		if (!config.enableParticles()) {
			return;
		}

		try {
			Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
			Object effectId = resourceClass
					.getMethod("fromNamespaceAndPath", String.class, String.class)
					.invoke(null, "cobblemon", "lifedew");
			// Sends the healing effect to every player in the level.
			Class<?> packetClass = Class.forName(
					"com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket"
			);
			int sourceId = ((Number) invokeNoArgs(pokemonEntity, "getId")).intValue();
			int targetId = ((Number) invokeNoArgs(player, "getId")).intValue();
			Object packet = packetClass
					.getConstructor(resourceClass, int.class, List.class, Integer.class, List.class)
					.newInstance(effectId, sourceId, List.of(), targetId, List.of());
			Object level = invokeNoArgs(pokemonEntity, "level");
			Object players = invokeNoArgs(level, "players");
			packetClass.getMethod("sendToPlayers", Iterable.class).invoke(packet, players);
		} catch (Throwable ignored) {
		}

		// Separate try block, so a failed packet still leaves the vanilla particles.
		try {
			double x = invokeDouble(player, "getX");
			double y = invokeDouble(player, "getY") + entityHeight(player) * 0.55D;
			double z = invokeDouble(player, "getZ");

			spawnParticles(player, "HEART", x, y, z, 8, 0.5D, 0.7D, 0.5D, 0.02D);
			// The release burst sits 0.15 higher and is larger than the heart ring.
			FairyHealingVisuals.finishSharedCast(() -> spawnParticles(
					player,
					FairyHealingVisuals.releaseParticle(),
					x,
					y + 0.15D,
					z,
					12,
					0.6D,
					0.8D,
					0.6D,
					0.02D
			));
			spawnParticles(player, "END_ROD", x, y, z, 8, 0.5D, 0.7D, 0.5D, 0.015D);
		} catch (Throwable ignored) {
		}
	}

	private void playLocalizedHealingSoundSafely(Object player) {
		if (!config.enableSound()) {
			return;
		}

		try {
			Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
			Object soundId = resourceClass
					.getMethod("fromNamespaceAndPath", String.class, String.class)
					.invoke(null, "legendarysurvivaloverhaul", "heal_body_part");
			Class<?> registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
			Object soundRegistry = registries.getField("SOUND_EVENT").get(null);
			Method getSound = findCompatibleOneArgMethod(soundRegistry.getClass(), "get", soundId);
			Object sound = getSound.invoke(soundRegistry, soundId);

			// No sound is registered under this id, so the call returns quietly.
			if (sound == null) {
				return;
			}

			Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
			Object soundSource = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "PLAYERS");
			Object level = invokeNoArgs(player, "level");
			double x = invokeDouble(player, "getX");
			double y = invokeDouble(player, "getY") + entityHeight(player) * 0.5D;
			double z = invokeDouble(player, "getZ");

			for (Method method : level.getClass().getMethods()) {
				if (!method.getName().equals("playSound") || method.getParameterCount() != 8) {
					continue;
				}

				Class<?>[] parameterTypes = method.getParameterTypes();
				// The sound and source types are checked so the overload that takes these objects
				// is chosen.
				if (parameterTypes[4].isAssignableFrom(sound.getClass())
						&& parameterTypes[5].isAssignableFrom(soundSource.getClass())) {
					method.invoke(
							level,
							null,
							x,
							y,
							z,
							sound,
							soundSource,
							0.8F,
							1.05F
					);
					return;
				}
			}
		} catch (Throwable error) {
			if (failureReports.first(FailureReportTracker.Channel.SOUND)) {
				System.err.println("[Cobblemon Field Survival] Localized healing sound failed; healing will continue.");
				error.printStackTrace();
			}
		}
	}

	private void spawnFlyingWindBurstSafely(Object pokemonEntity, Object player, boolean strong) {
		if (!config.enableParticles()) {
			return;
		}

		try {
			// If the Pokemon's burst throws, the player's burst is skipped.
			spawnWindParticlesAroundEntity(pokemonEntity, strong);
			spawnWindParticlesAroundEntity(player, strong);
		} catch (Throwable ignored) {
		}
	}

}
