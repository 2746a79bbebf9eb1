package com.fendavan.cobblemonfieldsurvival;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.integration.ToughAsNailsWaterRules;
import com.fendavan.cobblemonfieldsurvival.integration.WaterContainerRules;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;

public final class StandaloneActionEngine {

  /**
   * Works out what a dropped stack becomes when cooked, or null if nothing. Purification is
   * checked first, so a water container becomes its purified form instead of going through
   * smelting recipes.
   */
  private Object cookingResult(Object level, Object inputStack) {
    if (inputStack == null) {
      return null;
    }
    try {
      Object purification = purificationResult(level, inputStack);
      if (purification != null) {
        return purification;
      }
      // A potion that did not purify stops here and never reaches the recipe lookup or the
      // raw-food table.
      if ("minecraft:potion".equals(itemId(inputStack))) {
        return null;
      }
      Class<?> inputClass = Class.forName("net.minecraft.world.item.crafting.SingleRecipeInput");
      Object input = inputClass.getConstructor(Class.forName("net.minecraft.world.item.ItemStack"))
          .newInstance(copyStackWithCount(inputStack, 1));
      Object manager = invokeNoArgs(level, "getRecipeManager");
      Class<?> recipeTypeClass = Class.forName("net.minecraft.world.item.crafting.RecipeType");

      // The three recipe types are tried in this order, and the first match wins. A food with both
      // a smelting and a smoking recipe takes the smelting result.
      for (String field : List.of("SMELTING", "SMOKING", "CAMPFIRE_COOKING")) {
        Object type = recipeTypeClass.getField(field).get(null);
        Object optional = null;
        for (Method method : manager.getClass().getMethods()) {
          // Several three-argument getRecipeFor overloads may exist. An IllegalArgumentException
          // only means this overload rejected the arguments, so the next one is tried.
          if (method.getName().equals("getRecipeFor") && method.getParameterCount() == 3) {
            try {
              optional = method.invoke(manager, type, input, level);
              break;
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
        if (optional instanceof Optional<?> opt && !opt.isEmpty()) {
          Object holder = opt.get();
          Object recipe = invokeNoArgs(holder, "value");
          Object access = invokeNoArgs(level, "registryAccess");
          Object result = null;
          for (Method method : recipe.getClass().getMethods()) {
            if (method.getName().equals("assemble") && method.getParameterCount() == 2) {
              try {
                result = method.invoke(recipe, input, access);
                break;
              } catch (Throwable ignored) {
              }
            }
          }
          // If no assemble overload gave a result, the recipe's stored result item is used
          // instead.
          if (result == null) {
            try {
              result = findCompatibleOneArgMethod(recipe.getClass(), "getResultItem", access).invoke(recipe, access);
            } catch (Throwable ignored) {
            }
          }
          if (result != null && !isEmptyStack(result)) {
            // The result count is never below 1. A reported count of 0 still yields one item.
            return copyStackWithCount(result, Math.max(1, stackCount(result)));
          }
        }
      }
    } catch (Throwable ignored) {
    }
    // Reached when any reflective step fails or no recipe matched. Only these raw foods still
    // cook.
    String fallbackId = switch (itemId(inputStack)) {
      case "minecraft:beef" -> "minecraft:cooked_beef";
      case "minecraft:chicken" -> "minecraft:cooked_chicken";
      case "minecraft:porkchop" -> "minecraft:cooked_porkchop";
      case "minecraft:mutton" -> "minecraft:cooked_mutton";
      case "minecraft:rabbit" -> "minecraft:cooked_rabbit";
      case "minecraft:cod" -> "minecraft:cooked_cod";
      case "minecraft:salmon" -> "minecraft:cooked_salmon";
      case "minecraft:potato" -> "minecraft:baked_potato";
      case "minecraft:kelp" -> "minecraft:dried_kelp";
      default -> null;
    };
    return fallbackId == null ? null : createItemStackById(fallbackId, 1);
  }

  /**
   * Ground items qualify if they have a cooking result or are frozen or thawing food. Cold food
   * counts even when no recipe exists, so that its cold state can be cleared.
   */
  private boolean isCookTarget(Object level, Object itemEntity) {
    if (!isItemEntity(itemEntity)) {
      return false;
    }
    try {
      Object stack = invokeNoArgs(itemEntity, "getItem");
      return cookingResult(level, stack) != null || isColdPreservedFood(stack);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isColdPreservedFood(Object stack) {
    if (stack instanceof ItemStack itemStack) {
      String state = FoodSpoilIntegration.stateName(itemStack);
      return "FROZEN".equals(state) || "THAWING".equals(state);
    }
    return false;
  }

  private boolean clearCookColdState(Object stack, Object level) {
    if (!(stack instanceof ItemStack itemStack) || !(level instanceof Level world)
        || !isColdPreservedFood(itemStack)) {
      return false;
    }
    try {
      long gameTime = ((Number) invokeNoArgs(level, "getGameTime")).longValue();
      return FoodSpoilIntegration.clearColdState(itemStack, world, gameTime);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isFillableWaterContainerEntity(Object level, Object entity) {
    try {
      return isItemEntity(entity) && isFillableWaterContainer(level, invokeNoArgs(entity, "getItem"));
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isFillableWaterContainer(Object level, Object stack) {
    if (stack == null || isEmptyStack(stack)) {
      return false;
    }
    String id = itemId(stack);
    if (WaterContainerRules.isVanillaFillable(id)) {
      return true;
    }
    return canFillLsoCanteenOrdinarily(stack, level);
  }

  private Object filledWaterContainerResult(Object level, Object input) throws Exception {
    if (input == null || isEmptyStack(input)) {
      return null;
    }
    String id = itemId(input);
    String vanillaResult = WaterContainerRules.vanillaFilledResultId(id);
    // A vanilla potion result must carry water contents, so it is built separately rather than as
    // a plain item.
    if ("minecraft:potion".equals(vanillaResult)) {
      return createWaterPotionStack(level);
    }
    if (vanillaResult != null) {
      return createItemStackById(vanillaResult, 1);
    }
    if (isLsoCanteenStack(input) && canFillLsoCanteenOrdinarily(input, level)) {
      Object result = copyStackWithCount(input, 1);
      // Fills one charge per pass until the canteen reports full. A failed charge returns null, so
      // a stack that still reports fillable cannot loop forever.
      while (canFillLsoCanteenOrdinarily(result, level)) {
        if (!fillLsoCanteenOneOrdinaryCharge(result, level)) {
          return null;
        }
      }
      return result;
    }
    return null;
  }

  private boolean isLsoCanteenStack(Object stack) {
    try {
      Object item = invokeNoArgs(stack, "getItem");
      return Class.forName("sfiomn.legendarysurvivaloverhaul.common.items.drink.CanteenItem")
          .isInstance(item);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean isTanCanteenStack(Object stack) {
    return ToughAsNailsWaterRules.isCanteen(itemId(stack));
  }

  private boolean isPurifiableCanteenStack(Object stack) {
    return isLsoCanteenStack(stack) || isTanCanteenStack(stack);
  }

  private String tanPurificationResultId(Object stack) {
    return ToughAsNailsWaterRules.resultId(itemId(stack));
  }

  /**
   * Returns 0 when the lookup fails.
   */
  private int lsoCanteenCapacity(Object stack) {
    try {
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      return ((Number) thirst.getMethod("getCapacityTag", Class.forName("net.minecraft.world.item.ItemStack"))
          .invoke(null, stack)).intValue();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Returns an empty string when the lookup fails or the tag is null.
   */
  private String lsoHydrationType(Object stack) {
    try {
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      Object value = thirst.getMethod("getHydrationEnumTag", Class.forName("net.minecraft.world.item.ItemStack"))
          .invoke(null, stack);
      return value == null ? "" : String.valueOf(value);
    } catch (Throwable ignored) {
      return "";
    }
  }

  private int lsoCanteenMaximum(Object stack, Object level) {
    try {
      Object item = invokeNoArgs(stack, "getItem");
      for (Method method : item.getClass().getMethods()) {
        // The two-argument getMaxCapacity(stack, level) is preferred. The no-argument form is the
        // fallback. Any failure gives 0.
        if (method.getName().equals("getMaxCapacity") && method.getParameterCount() == 2) {
          try {
            return ((Number) method.invoke(item, stack, level)).intValue();
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      return ((Number) invokeNoArgs(item, "getMaxCapacity")).intValue();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private boolean canFillLsoCanteenOrdinarily(Object stack, Object level) {
    if (!isLsoCanteenStack(stack)) {
      return false;
    }
    return WaterContainerRules.canFillLegendaryCanteen(
        lsoCanteenCapacity(stack), lsoCanteenMaximum(stack, level), lsoHydrationType(stack));
  }

  private boolean fillLsoCanteenOneOrdinaryCharge(Object stack, Object level) {
    try {
      if (!canFillLsoCanteenOrdinarily(stack, level)) {
        return false;
      }
      Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
      Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
      Class<?> hydration = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.HydrationEnum");
      int capacity = lsoCanteenCapacity(stack);
      int maximum = lsoCanteenMaximum(stack, level);
      thirst.getMethod("setCapacityTag", stackClass, int.class)
          .invoke(null, stack, Math.min(maximum, capacity + 1));
      // Filling always resets the hydration type to NORMAL, so a filled canteen holds ordinary
      // water whatever it held before.
      Object normal = hydration.getField("NORMAL").get(null);
      thirst.getMethod("setHydrationEnumTag", stackClass, hydration).invoke(null, stack, normal);
      return true;
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not fill an LSO canteen.");
      error.printStackTrace();
      return false;
    }
  }

  /**
   * Checks LSO canteens first, then TAN canteens, and only then plain water bottles.
   */
  private boolean isPurifiableWaterContainer(Object stack) {
    if (stack == null || isEmptyStack(stack)) {
      return false;
    }
    if (isLsoCanteenStack(stack)) {
      return WaterContainerRules.canPurifyLegendaryCanteen(lsoCanteenCapacity(stack), lsoHydrationType(stack));
    }
    if (isTanCanteenStack(stack)) {
      return tanPurificationResultId(stack) != null;
    }
    return isWaterPotionStack(stack);
  }

  private Object purificationResult(Object level, Object stack) {
    try {
      if (isLsoCanteenStack(stack)) {
        if (!isPurifiableWaterContainer(stack)) {
          return null;
        }
        // Only the one-item copy is marked PURIFIED.
        Object copy = copyStackWithCount(stack, 1);
        Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
        Class<?> thirst = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
        Class<?> hydration = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.HydrationEnum");
        Object purified = hydration.getField("PURIFIED").get(null);
        thirst.getMethod("setHydrationEnumTag", stackClass, hydration).invoke(null, copy, purified);
        return copy;
      }
      String tanResult = tanPurificationResultId(stack);
      if (tanResult != null) {
        return createItemStackById(tanResult, 1);
      }
      if (!isWaterPotionStack(stack)) {
        return null;
      }
      // Which purified bottle a water bottle becomes depends on which of the two survival mods are
      // loaded. A null id means no purification.
      String resultId = WaterContainerRules.purifiedBottleResultId(
          ModList.get().isLoaded("legendarysurvivaloverhaul"),
          ModList.get().isLoaded("toughasnails"));
      return resultId == null ? null : createItemStackById(resultId, 1);
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not purify the dropped water container.");
      error.printStackTrace();
      return null;
    }
  }

  private boolean isWaterPotionStack(Object stack) {
    if (!"minecraft:potion".equals(itemId(stack))) {
      return false;
    }
    try {
      Object componentType = Class.forName("net.minecraft.core.component.DataComponents")
          .getField("POTION_CONTENTS").get(null);
      Object contents = findCompatibleOneArgMethod(stack.getClass(), "get", componentType)
          .invoke(stack, componentType);
      if (contents == null) {
        return false;
      }
      // Matches on the component's text: either the full water id or "water" as a whole word. If
      // neither matches, the potion holder's own text is checked.
      String serialized = String.valueOf(contents).toLowerCase(Locale.ROOT);
      if (serialized.contains("minecraft:water")
          || serialized.matches(".*\\bwater\\b.*")) {
        return true;
      }
      try {
        Object optional = invokeNoArgs(contents, "potion");
        if (optional instanceof Optional<?> value && value.isPresent()) {
          String holder = String.valueOf(value.get()).toLowerCase(Locale.ROOT);
          return holder.contains("minecraft:water");
        }
      } catch (Throwable ignored) {
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  private Object createWaterPotionStack(Object level) {
    try {
      Object potionItem = registryItem("minecraft:potion");
      if (potionItem == null) {
        return null;
      }
      Object water = Class.forName("net.minecraft.world.item.alchemy.Potions")
          .getField("WATER").get(null);
      Object holder = water;
      // When the WATER field holds a ResourceKey, it is resolved to a holder through the level's
      // potion registry before use.
      if (water.getClass().getName().contains("ResourceKey")) {
        Object access = invokeNoArgs(level, "registryAccess");
        Object potionRegistry = Class.forName("net.minecraft.core.registries.Registries")
            .getField("POTION").get(null);
        Object lookup = findCompatibleOneArgMethod(access.getClass(), "lookupOrThrow", potionRegistry)
            .invoke(access, potionRegistry);
        holder = findCompatibleOneArgMethod(lookup.getClass(), "getOrThrow", water)
            .invoke(lookup, water);
      }
      Class<?> contentsClass = Class.forName("net.minecraft.world.item.alchemy.PotionContents");
      // The static two-argument createItemStack is tried first. If none accepts the arguments, the
      // contents component is set on a plain potion stack.
      for (Method method : contentsClass.getMethods()) {
        if (Modifier.isStatic(method.getModifiers())
            && method.getName().equals("createItemStack") && method.getParameterCount() == 2) {
          try {
            return method.invoke(null, potionItem, holder);
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      Object stack = createItemStackById("minecraft:potion", 1);
      Object empty = contentsClass.getField("EMPTY").get(null);
      Object contents = findCompatibleOneArgMethod(empty.getClass(), "withPotion", holder)
          .invoke(empty, holder);
      Object componentType = Class.forName("net.minecraft.core.component.DataComponents")
          .getField("POTION_CONTENTS").get(null);
      for (Method method : stack.getClass().getMethods()) {
        if (method.getName().equals("set") && method.getParameterCount() == 2) {
          try {
            method.invoke(stack, componentType, contents);
            return stack;
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
    } catch (Throwable error) {
      System.err.println("[Cobblemon Survival] Could not create an ordinary water bottle.");
      error.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when the id cannot be looked up.
   */
  private Object registryItem(String id) {
    try {
      Object registry = Class.forName("net.minecraft.core.registries.BuiltInRegistries")
          .getField("ITEM").get(null);
      Object location = resourceLocation(id);
      return findCompatibleOneArgMethod(registry.getClass(), "get", location).invoke(registry, location);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private Object createItemStackById(String id, int count) {
    try {
      Object item = registryItem(id);
      if (item == null) {
        return null;
      }
      Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");
      // Uses the first public one-argument constructor whose parameter type accepts the item, then
      // applies the count.
      for (Constructor<?> constructor : stackClass.getConstructors()) {
        if (constructor.getParameterCount() == 1) {
          Class<?> parameter = constructor.getParameterTypes()[0];
          if (parameter.isAssignableFrom(item.getClass())) {
            Object stack = constructor.newInstance(item);
            stack.getClass().getMethod("setCount", int.class).invoke(stack, count);
            return stack;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Returns the growable block closest to the entity by squared distance, or null if there is
   * none. The box spans radius blocks sideways, 3 below and 4 above. Radius 2 checks 5 × 5 × 8 =
   * 200 positions. Ties keep the first block found.
   */
  private int[] findGrowable(Object level, Object entity, int radius) throws Exception {
    // Flooring maps negative coordinates to the right block: -0.5 becomes -1, not 0.
    int ex = (int) Math.floor(x(entity));
    int ey = (int) Math.floor(y(entity));
    int ez = (int) Math.floor(z(entity));
    int[] best = null;
    double bestDistance = Double.MAX_VALUE;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        for (int dy = -3; dy <= 4; dy++) {
          if (isGrowable(level, ex + dx, ey + dy, ez + dz)) {
            double d = (dx * dx) + (dy * dy) + (dz * dz);
            if (d < bestDistance) {
              bestDistance = d;
              best = new int[] {ex + dx, ey + dy, ez + dz};
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * A block counts only if it is bonemealable and its first three-argument isValidBonemealTarget
   * returns true.
   */
  private boolean isGrowable(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      Object block = invokeNoArgs(state, "getBlock");
      Class<?> bonemealable = Class.forName("net.minecraft.world.level.block.BonemealableBlock");
      if (!bonemealable.isInstance(block)) {
        return false;
      }
      for (Method method : block.getClass().getMethods()) {
        if (method.getName().equals("isValidBonemealTarget") && method.getParameterCount() == 3) {
          Object result = method.invoke(block, level, pos, state);
          return Boolean.TRUE.equals(result);
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  private int performBonemealArea(Object level, Object player, int centerX, int centerY, int centerZ, int radius) {
    int grown = 0;
    // Each column tries the same level, then one above, then one below.
    int[] verticalOffsets = {0, 1, -1};
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        for (int dy : verticalOffsets) {
          int x = centerX + dx;
          int y = centerY + dy;
          int z = centerZ + dz;
          if (!isGrowable(level, x, y, z)) {
            continue;
          }
          if (performBonemeal(level, player, x, y, z)) {
            grown++;
          }
          // Each column is handled once. After the first growable block, the scan moves to the
          // next column even if bonemeal failed. Radius 1 gives at most 9 grown blocks.
          break;
        }
      }
    }
    return grown;
  }

  private boolean performBonemeal(Object level, Object player, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      // The event is posted only when every object has its server-side type. A cancelled event
      // stops the growth. Other levels skip the event.
      if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
          && pos instanceof BlockPos blockPos && state instanceof BlockState blockState) {
        BonemealEvent event = new BonemealEvent(
            serverPlayer, serverLevel, blockPos, blockState, new ItemStack(Items.BONE_MEAL));
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
          return false;
        }
      }
      Object block = invokeNoArgs(state, "getBlock");
      Object random = invokeNoArgs(level, "getRandom");
      for (Method method : block.getClass().getMethods()) {
        if (method.getName().equals("performBonemeal") && method.getParameterCount() == 4) {
          method.invoke(block, level, random, pos, state);
          // Returns true once the block's performBonemeal has run, whatever it changed.
          return true;
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  boolean isWater(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object state = findCompatibleOneArgMethod(level.getClass(), "getBlockState", pos).invoke(level, pos);
      String id = blockId(invokeNoArgs(state, "getBlock"));
      // Any block whose id contains "water" counts, before the fluid state is checked.
      if (id.equals("minecraft:water") || id.contains("water")) {
        return true;
      }
      Object fluid = findCompatibleOneArgMethod(level.getClass(), "getFluidState", pos).invoke(level, pos);
      // An empty fluid state is never water.
      if (Boolean.TRUE.equals(invokeNoArgs(fluid, "isEmpty"))) {
        return false;
      }
      String fluidText = String.valueOf(fluid).toLowerCase(Locale.ROOT);
      return fluidText.contains("water");
    } catch (Throwable ignored) {
      return false;
    }
  }

  boolean isWaterSource(Object level, int x, int y, int z) {
    try {
      Object pos = blockPos(x, y, z);
      Object fluid = findCompatibleOneArgMethod(level.getClass(), "getFluidState", pos).invoke(level, pos);
      // An empty fluid state is never a source.
      if (Boolean.TRUE.equals(invokeNoArgs(fluid, "isEmpty"))) {
        return false;
      }
      try {
        return Boolean.TRUE.equals(invokeNoArgs(fluid, "isSource"));
      } catch (Throwable ignored) {
        // Fall back to the block check when the fluid state has no isSource method.
        return isWater(level, x, y, z);
      }
    } catch (Throwable ignored) {
      return false;
    }
  }

  boolean isEntityInOrBesideWater(Object level, Object entity) {
    try {
      int ex = (int) Math.floor(x(entity));
      int ey = (int) Math.floor(y(entity));
      int ez = (int) Math.floor(z(entity));
      // Scan the 3x3x3 cube around the entity's block for a water source.
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (isWaterSource(level, ex + dx, ey + dy, ez + dz)) {
              return true;
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

}
