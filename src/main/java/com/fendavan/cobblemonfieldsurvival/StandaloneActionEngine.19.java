package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.action.ActionCooldownManager;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.field.ProfessionEngine;
import com.fendavan.cobblemonfieldsurvival.food.FoodConsumptionRules;
import com.fendavan.cobblemonfieldsurvival.food.FoodProcessingService;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.lifecycle.TimedEntityStateService;
import com.fendavan.cobblemonfieldsurvival.network.ActionCooldownPayload;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutTargetRules;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runs field actions through Cobblemon and Minecraft objects typed as Object, mostly via
 * reflection; most lookups fall back to null, false or zero instead of throwing.
 */
public final class StandaloneActionEngine {
    private static final ScoutUnlockConfig SCOUT_UNLOCKS = ScoutUnlockConfig.load();
    private final ActionCooldownManager cooldowns = new ActionCooldownManager();
    private final TimedEntityStateService temporaryGlows = new TimedEntityStateService();
    /**
     * Time base for glow expiry and cooldown commits; both compare against this counter, not world
     * game time.
     */
    private long tickCounter;

    /**
     * Any reflection failure counts as open sky, so a missing canSeeSky method never blocks a
     * sky-dependent action.
     */
    private boolean canSeeSky(Object level, Object entity) {
        try {
            Object pos = invokeNoArgs(entity, "blockPosition");
            return Boolean.TRUE.equals(findCompatibleOneArgMethod(level.getClass(), "canSeeSky", pos).invoke(level, pos));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The glow is tracked only when a one-argument setGlowingTag exists; otherwise nothing is set
     * and nothing is scheduled for removal.
     */
    private void setTemporaryGlow(Object entity, int durationTicks) {
        try {
            for (java.lang.reflect.Method method : entity.getClass().getMethods()) {
                if (method.getName().equals("setGlowingTag") && method.getParameterCount() == 1) {
                    method.invoke(entity, true);
                    temporaryGlows.activate(uuid(entity), tickCounter + durationTicks);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Expired glows are cleared by UUID; an entity not found in any level is skipped.
     */
    private void processTemporaryGlows(Object server) {
        if (temporaryGlows.isEmpty()) {
            return;
        }
        for (UUID entityUuid : temporaryGlows.takeExpired(tickCounter)) {
            Object entity = findEntityInServer(server, entityUuid);
            if (entity == null) {
                continue;
            }
            try {
                for (java.lang.reflect.Method target : entity.getClass().getMethods()) {
                    if (target.getName().equals("setGlowingTag") && target.getParameterCount() == 1) {
                        target.invoke(entity, false);
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A level that fails getEntity(UUID) is skipped rather than ending the search; the first
     * non-null match wins.
     */
    private Object findEntityInServer(Object server, UUID uuid) {
        try {
            Object levels = invokeNoArgs(server, "getAllLevels");
            if (!(levels instanceof Iterable<?> iterable)) {
                return null;
            }
            for (Object candidateLevel : iterable) {
                try {
                    Object entity = candidateLevel.getClass().getMethod("getEntity", UUID.class).invoke(candidateLevel, uuid);
                    if (entity != null) {
                        return entity;
                    }
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<ScoutTargetRules.StructureTarget> scoutStructureTargets() {
        return ScoutTargetRules.structures(
            SCOUT_UNLOCKS.oceanMonumentLevel(),
            SCOUT_UNLOCKS.woodlandLevel(),
            SCOUT_UNLOCKS.netherStructuresLevel(),
            SCOUT_UNLOCKS.strongholdLevel());
    }

    private List<Integer> availableScoutTags(Object pokemon, String dimension, String requested) throws Exception {
        return ScoutTargetRules.availableStructureIndexes(
            CobblemonFieldAccess.level(pokemon),
            dimension,
            requested,
            scoutStructureTargets());
    }

    /**
     * The target must start with "biome_" and names a vanilla biome, e.g. "biome_cherry_grove"
     * searches minecraft:cherry_grove and reports "cherry grove".
     */
    private StandaloneActionTasks.StructureResult findScoutBiome(
        Object level,
        Object entity,
        String target,
        int radius) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        String path = target.substring("biome_".length());
        // End highlands is searched only from the End; elsewhere it returns null without scanning.
        if ("end_highlands".equals(path) && !"minecraft:the_end".equals(dimensionId(level))) {
            return null;
        }
        try {
            ResourceLocation wanted = ResourceLocation.fromNamespaceAndPath("minecraft", path);
            // Scans up to radius blocks, sampling every 32 blocks horizontally and 64 vertically,
            // so narrow biomes between samples can be missed.
            var found = serverLevel.findClosestBiome3d(
                holder -> holder.unwrapKey()
                    .map(key -> key.location().equals(wanted))
                    .orElse(false),
                BlockPos.containing(x(entity), y(entity), z(entity)),
                radius,
                32,
                64);
            if (found == null) {
                return null;
            }
            BlockPos pos = found.getFirst();
            return new StandaloneActionTasks.StructureResult(
                path.replace('_', ' '),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                Math.sqrt(distanceSquaredToPoint(entity, pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * tagIndex indexes scoutStructureTargets(); an out-of-range index or a radius of zero or below
     * returns null before any search.
     */
    private StandaloneActionTasks.StructureResult findScoutStructureTag(
        Object level,
        Object entity,
        BlockPos center,
        int tagIndex,
        int radiusChunks) {
        List<ScoutTargetRules.StructureTarget> targets = scoutStructureTargets();
        if (tagIndex < 0 || tagIndex >= targets.size() || radiusChunks <= 0) {
            return null;
        }
        ScoutTargetRules.StructureTarget tagInfo = targets.get(tagIndex);
        try {
            // Tags prefixed with "@" name a single structure id rather than a StructureTags field
            if (tagInfo.tag().startsWith("@") && level instanceof ServerLevel serverLevel) {
                // "@namespace:path" becomes the structure id namespace:path; an id absent from the
                // registry returns null.
                ResourceLocation id = ResourceLocation.parse(tagInfo.tag().substring(1));
                Registry<net.minecraft.world.level.levelgen.structure.Structure> registry =
                    serverLevel.registryAccess().registryOrThrow(Registries.STRUCTURE);
                ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> key =
                    ResourceKey.create(Registries.STRUCTURE, id);
                Holder.Reference<net.minecraft.world.level.levelgen.structure.Structure> holder =
                    registry.getHolder(key).orElse(null);
                if (holder == null) {
                    return null;
                }
                // Searches for that one structure only; false means already-explored structures
                // are still returned.
                var found = serverLevel.getChunkSource().getGenerator().findNearestMapStructure(
                    serverLevel,
                    HolderSet.direct(holder),
                    center,
                    radiusChunks,
                    false);
                if (found == null) {
                    return null;
                }
                BlockPos pos = found.getFirst();
                return new StandaloneActionTasks.StructureResult(
                    tagInfo.displayName(), pos.getX(), pos.getY(), pos.getZ(),
                    Math.sqrt(distanceSquaredToPoint(entity, pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D)));
            }
            // Otherwise the tag string must equal a public static field name on StructureTags. An
            // "@" tag on a level that is not a ServerLevel also reaches this point and fails the
            // field lookup, returning null.
            Class<?> structureTags = Class.forName("net.minecraft.tags.StructureTags");
            Object tag = structureTags.getField(tagInfo.tag()).get(null);
            Object pos = null;
            // Uses the first four-argument findNearestMapStructure whose first two parameters
            // accept the tag and the centre; if none matches, pos stays null.
            for (java.lang.reflect.Method method : level.getClass().getMethods()) {
                if (!method.getName().equals("findNearestMapStructure") || method.getParameterCount() != 4) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params[0].isAssignableFrom(tag.getClass()) && params[1].isAssignableFrom(center.getClass())) {
                    pos = method.invoke(level, tag, center, radiusChunks, false);
                    break;
                }
            }
            if (pos == null) {
                return null;
            }
            int px = ((Number) invokeNoArgs(pos, "getX")).intValue();
            int py = ((Number) invokeNoArgs(pos, "getY")).intValue();
            int pz = ((Number) invokeNoArgs(pos, "getZ")).intValue();
            double distance = Math.sqrt(distanceSquaredToPoint(entity, px + .5D, py + .5D, pz + .5D));
            return new StandaloneActionTasks.StructureResult(tagInfo.displayName(), px, py, pz, distance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isCleanseableFoodEntity(Object entity) {
        try {
            if (!isItemEntity(entity)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            return stack instanceof ItemStack itemStack
                && level(entity) instanceof Level world
                && FoodProcessingService.isCleanseable(itemStack, world);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFreezableFoodEntity(Object entity) {
        try {
            return isItemEntity(entity) && isFoodFreezable(invokeNoArgs(entity, "getItem"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFoodFreezable(Object stack) {
        return stack instanceof ItemStack itemStack && FoodProcessingService.isFreezable(itemStack);
    }

    private boolean freezeFoodSpoilage(Object stack, Object level) {
        return stack instanceof ItemStack itemStack
            && level instanceof Level world
            && FoodProcessingService.freeze(itemStack, world);
    }

    /**
     * Poison-type Pokémon use the poison per-item rate; every other Pokémon uses the fairy rate.
     */
    private double cleanseBaseStamina(Object pokemon, FieldProgressionConfig settings) throws Exception {
        return typeSlot(pokemon, "poison") >= 0 ? settings.cleansePoisonStaminaPerItem
            : settings.cleanseFairyStaminaPerItem;
    }

    private void cleanseAndConsolidateInventory(Object player, Object entity, Object pokemon) throws Exception {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!FoodProcessingService.spoilageAvailable()) {
            send(player, "Inventory cleansing requires Food Spoilage to be installed.");
            return;
        }
        int eligibleItems = FoodProcessingService.inventoryCandidateCount(serverPlayer);
        if (eligibleItems <= 0) {
            send(player, "No non-rotten food in your inventory needs freshness restoration.");
            return;
        }
        boolean fairy = typeSlot(pokemon, "fairy") >= 0;
        // Fairy types pay a flat 30 regardless of count; otherwise cost scales with the pre-count,
        // e.g. 5 eligible items at 2.0 per item costs 10.0.
        double cost = fairy ? 30.0D : FieldProgressionConfig.get().cleansePoisonStaminaPerItem * eligibleItems;
        // Stamina is charged before cleansing, based on the earlier count; the later cleanse may
        // process a different number of items.
        if (!spend(pokemon, cost)) {
            send(player, name(entity) + " needs " + format(cost) + " stamina to cleanse your inventory.");
            return;
        }
        FoodProcessingService.InventoryResult processing = FoodProcessingService.cleanseInventory(
            serverPlayer,
            cleanseRestorationPercent(pokemon, serverPlayer.serverLevel(), fairy));
        int cleansedItems = processing.cleansedItems();
        int freedSlots = processing.freedSlots();
        if (fairy) {
            playAnimation(entity, "cleanse_inventory", List.of("sing", "status", "special"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_actorwave", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_actor", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            spawnCobblemonTargetedParticle(
                serverPlayer.serverLevel(), "cobblemon:sing_target", entity, serverPlayer,
                List.of("mouth", "jaw_lower", "special", "target"), List.of("middle"));
            playCobblemonMolangSound(entity, "move.sing.actor");
        } else {
            playMegaDrainCleanse(entity, serverPlayer);
        }
        removeCleanseableDebuffs(player);
        UUID persistentPokemonUuid = CobblemonFieldAccess.uuid(pokemon);
        int cooldownTicks = cleanseCooldownTicks(pokemon);
        // The cooldown is keyed by the Pokémon's UUID from CobblemonFieldAccess, and the client
        // receives the same duration in seconds. Both happen even when no item was cleansed.
        cooldowns.commit(ActionCooldownManager.pokemon("cleanse", persistentPokemonUuid),
            tickCounter, cooldownTicks);
        PacketDistributor.sendToPlayer(serverPlayer, new ActionCooldownPayload(
            "cleanse", persistentPokemonUuid.toString(),
            ActionCooldownManager.secondsFromTicks(cooldownTicks)));
        actionBar(player, name(entity) + " cleansed " + cleansedItems + " inventory food item"
            + (cleansedItems == 1 ? "" : "s") + " and freed " + freedSlots + " slot"
            + (freedSlots == 1 ? "" : "s") + " • -" + format(cost) + " stamina");
        // The tutorial is granted only when at least one item was actually cleansed.
        if (cleansedItems > 0) {
            grantTutorial(player, "action_cleanse");
        }
    }

    /**
     * Fairy types draw on PRESERVATION and others on ALCHEMY; negative contributions and any
     * failure give 0.
     */
    private double cleanseProgressionBonus(Object pokemon, Object level) {
        try {
            FieldRole role = typeSlot(pokemon, "fairy") >= 0
                ? FieldRole.PRESERVATION : FieldRole.ALCHEMY;
            long gameTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
            FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
            return contribution == null ? 0.0D : Math.max(0.0D, contribution.conditionedBeforeTeam());
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    private boolean cleanseFoodSpoilage(Object stack, Object level, double restoration) {
        return stack instanceof ItemStack itemStack
            && level instanceof Level world
            && FoodProcessingService.cleanse(itemStack, world, restoration);
    }

    private double cleanseRestorationPercent(Object pokemon, Object level, boolean fairy) {
        return FoodProcessingService.cleanseRestoration(
            cleanseProgressionBonus(pokemon, level),
            fairy);
    }

    /**
     * Only damageable stacks with damage above zero qualify.
     */
    private boolean isRepairableItemEntity(Object entity) {
        try {
            if (!isItemEntity(entity)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            return Boolean.TRUE.equals(invokeNoArgs(stack, "isDamageableItem"))
                && (((Number) invokeNoArgs(stack, "getDamageValue")).intValue()) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isEdibleItemEntity(Object player, Object pokemon, Object entity) {
        try {
            // A full Pokémon rejects every item before the stack is inspected.
            if (!isItemEntity(entity) || isPokemonFull(pokemon)) {
                return false;
            }
            Object stack = invokeNoArgs(entity, "getItem");
            FoodConsumptionRules.Profile food = foodInfo(stack);
            if (stack == null || isEmptyStack(stack)) {
                return false;
            }
            // Ice-type Pokémon accept edible food that is FROZEN or THAWING even when the food
            // registry has no match for it.
            boolean icePreserved = false;
            if (stack instanceof ItemStack realStack
                && typeSlot(pokemon, "ice") >= 0 && food.edible()) {
                String state = FoodSpoilIntegration.stateName(realStack);
                icePreserved = "FROZEN".equals(state) || "THAWING".equals(state);
            }
            if (!icePreserved
                && PokemonFoodRegistry.match(
                    pokemon, itemId(stack), food.edible()) == null) {
                return false;
            }
            // Plain items pass once the food checks pass; selecting items must also pass
            // Cobblemon's own usability checks.
            int mode = pokemonItemApplicationMode(stack);
            return mode == 0 || canApplyPokemonItem(player, stack, pokemon, mode);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 0 = plain item, 1 = Pokémon-selecting item, 2 = Pokémon-and-move-selecting item
    private int pokemonItemApplicationMode(Object stack) {
        // The single-Pokémon interface is checked first, so an item matching both reports 1; a
        // missing class yields 0.
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Class<?> selecting = Class.forName("com.cobblemon.mod.common.api.item.PokemonSelectingItem");
            if (selecting.isInstance(item)) {
                return 1;
            }
        } catch (Throwable ignored) {}
        try {
            Object item = invokeNoArgs(stack, "getItem");
            Class<?> selectingMove = Class.forName("com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem");
            return selectingMove.isInstance(item) ? 2 : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Mode 2 needs the item to accept the Pokémon and at least one move it can restore.
     */
    private boolean canApplyPokemonItem(Object player, Object stack, Object pokemon, int mode) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            if (mode == 1) {
                java.lang.reflect.Method canUse = findCompatibleMethod(
                    item.getClass(), "canUseOnPokemon", stack, pokemon);
                return Boolean.TRUE.equals(canUse.invoke(item, stack, pokemon));
            }
            if (mode != 2) {
                return false;
            }
            if (!Boolean.TRUE.equals(findCompatibleMethod(
                item.getClass(), "canUseOnPokemon", stack, pokemon).invoke(item, stack, pokemon))) {
                return false;
            }
            return findApplicableMove(item, stack, pokemon) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean applyPokemonItemLikeRightClick(Object player, Object stack, Object pokemon, int mode) {
        try {
            Object item = invokeNoArgs(stack, "getItem");
            int before = stackCount(stack);
            Object result = null;
            if (mode == 1) {
                result = findCompatibleMethod(
                    item.getClass(), "applyToPokemon", player, stack, pokemon)
                    .invoke(item, player, stack, pokemon);
            } else if (mode == 2) {
                Object move = findApplicableMove(item, stack, pokemon);
                if (move == null) {
                    return false;
                }
                findCompatibleMethod(
                    item.getClass(), "applyToPokemon", player, stack, pokemon, move)
                    .invoke(item, player, stack, pokemon, move);
            } else {
                return false;
            }
            // Mode 2 keeps no result, so it counts as applied only when the stack shrank.
            return stackCount(stack) < before || interactionSucceeded(result);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Survival] Could not apply dropped food through Cobblemon's item API.");
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first move below max PP that the item accepts. The three-argument canUseOnMove
     * is tried first, and the two-argument form is used only when that lookup throws
     * NoSuchMethodException.
     */
    private Object findApplicableMove(Object item, Object stack, Object pokemon) {
        try {
            Object moveSet = invokeNoArgs(pokemon, "getMoveSet");
            Object moves = invokeNoArgs(moveSet, "getMoves");
            if (!(moves instanceof Iterable<?> iterable)) {
                return null;
            }
            for (Object move : iterable) {
                if (move == null) {
                    continue;
                }
                int current = ((Number) invokeNoArgs(move, "getCurrentPp")).intValue();
                int maximum = ((Number) invokeNoArgs(move, "getMaxPp")).intValue();
                if (current >= maximum) {
                    continue;
                }
                try {
                    java.lang.reflect.Method canUse = findCompatibleMethod(
                        item.getClass(), "canUseOnMove", stack, pokemon, move);
                    if (Boolean.TRUE.equals(canUse.invoke(item, stack, pokemon, move))) {
                        return move;
                    }
                } catch (NoSuchMethodException ignored) {
                    java.lang.reflect.Method canUse = findCompatibleMethod(
                        item.getClass(), "canUseOnMove", stack, move);
                    if (Boolean.TRUE.equals(canUse.invoke(item, stack, move))) {
                        return move;
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks consumesAction, then isSuccess; if neither returns true, falls back to matching
     * SUCCESS or CONSUME in the result's text.
     */
    private boolean interactionSucceeded(Object resultHolder) {
        if (resultHolder == null) {
            return false;
        }
        try {
            Object result = invokeNoArgs(resultHolder, "getResult");
            for (String methodName : List.of("consumesAction", "isSuccess")) {
                try {
                    Object value = invokeNoArgs(result, methodName);
                    if (Boolean.TRUE.equals(value)) {
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
            String text = String.valueOf(result).toUpperCase(Locale.ROOT);
            return text.contains("SUCCESS") || text.contains("CONSUME");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isPokemonFull(Object pokemon) {
        return currentFullness(pokemon) >= maximumFullness(pokemon);
    }

    private int currentFullness(Object pokemon) {
        return FieldHungerAccess.current(pokemon);
    }

    private int maximumFullness(Object pokemon) {
        // Fullness is always on a fixed 0–100 scale.
        return 100;
    }

    private void applyMealFullnessPercent(Object pokemon, int fullnessBefore, double percent) {
        // Clamped to at least 1 so fullnessAfter never receives a zero maximum.
        int maximum = Math.max(1, maximumFullness(pokemon));
        try {
            int nextFullness = FoodConsumptionRules.fullnessAfter(maximum, fullnessBefore, percent);
            FieldHungerAccess.set(pokemon, nextFullness);
        } catch (Throwable ignored) {}
    }

    private String itemDisplayName(Object stack) {
        try {
            Object component = invokeNoArgs(stack, "getHoverName");
            return String.valueOf(invokeNoArgs(component, "getString"));
        } catch (Throwable ignored) {
            // Fallback strips the namespace and underscores, e.g. "minecraft:golden_apple" becomes
            // "golden apple".
            String id = itemId(stack);
            int colon = id.indexOf(':');
            return (colon >= 0 ? id.substring(colon + 1) : id).replace('_', ' ');
        }
    }

}
