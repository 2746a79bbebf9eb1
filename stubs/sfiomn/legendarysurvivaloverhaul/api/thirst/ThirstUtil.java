// Stand-in for Legendary Survival Overhaul: per-player thirst, and canteen contents kept in the stack's custom data.
package sfiomn.legendarysurvivaloverhaul.api.thirst;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Keeps hydration and saturation per player UUID, starting at 20 and 0; a drink caps hydration at
 * 20 and saturation at the new hydration. Canteen capacity and water kind are kept in the stack's
 * custom data; an absent or unknown kind reads as null.
 */
public final class ThirstUtil {
    public static final int MAX_HYDRATION = 20;
    public static final String CAPACITY_TAG = "HydrationCapacity";
    public static final String HYDRATION_TAG = "HydrationType";
    private static final Map<UUID, float[]> THIRST = new ConcurrentHashMap<>();

    private ThirstUtil() {}

    private static float[] thirst(Player player) { return THIRST.computeIfAbsent(player.getUUID(), id -> new float[] {MAX_HYDRATION, 0F}); }

    public static void takeDrink(Player player, int hydration, float saturation) {
        float[] values = thirst(player);
        values[0] = Math.min(MAX_HYDRATION, values[0] + hydration);
        values[1] = Math.min(values[0], values[1] + saturation);
    }

    public static int getCapacityTag(ItemStack stack) {
        return tag(stack).getInt(CAPACITY_TAG);
    }

    public static void setCapacityTag(ItemStack stack, int capacity) {
        CompoundTag tag = tag(stack);
        tag.putInt(CAPACITY_TAG, Math.max(0, capacity));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static HydrationEnum getHydrationEnumTag(ItemStack stack) {
        CompoundTag tag = tag(stack);
        if (!tag.contains(HYDRATION_TAG)) return null;
        try { return HydrationEnum.valueOf(tag.getString(HYDRATION_TAG)); } catch (IllegalArgumentException error) { return null; }
    }

    public static void setHydrationEnumTag(ItemStack stack, HydrationEnum type) {
        CompoundTag tag = tag(stack);
        tag.putString(HYDRATION_TAG, type.name());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
