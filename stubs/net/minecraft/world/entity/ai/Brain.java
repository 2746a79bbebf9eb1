// Stand-in for Minecraft: an entity's memories and its active activities.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Unlike Minecraft, memories here never expire, and setActiveActivityToFirstValid takes the first
 * listed activity without checking its requirements.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Set<Activity> activeActivities = new LinkedHashSet<>();
    private Activity defaultActivity = Activity.IDLE;

    public Brain() {
        activeActivities.add(defaultActivity);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.get(type) != null; }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }

    public void setActiveActivityToFirstValid(List<Activity> activities) {
        if (activities.isEmpty()) return;
        activeActivities.clear();
        activeActivities.add(Activity.CORE);
        activeActivities.add(activities.get(0));
    }

    public void useDefaultActivity() {
        activeActivities.clear();
        activeActivities.add(Activity.CORE);
        activeActivities.add(defaultActivity);
    }
}
