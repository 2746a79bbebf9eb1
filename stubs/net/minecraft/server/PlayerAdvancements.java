// Stand-in for Minecraft: one player's awarded advancement criteria.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> awarded = new HashMap<>();

    public PlayerAdvancements() {
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) return false;
        return awarded.computeIfAbsent(advancement.id(), k -> new LinkedHashSet<>()).add(criterion);
    }

    public boolean revoke(AdvancementHolder advancement, String criterion) {
        Set<String> done = awarded.get(advancement.id());
        return done != null && done.remove(criterion);
    }

    public boolean isDone(AdvancementHolder advancement) {
        Set<String> done = awarded.get(advancement.id());
        // Done here means every criterion is awarded, while Minecraft checks the requirement
        // groups, where any one criterion of a group can be enough.
        return done != null && !advancement.criteria().isEmpty() && done.containsAll(advancement.criteria());
    }

    public Set<ResourceLocation> awardedIds() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        awarded.forEach((id, criteria) -> { if (!criteria.isEmpty()) out.add(id); });
        return out;
    }
}
