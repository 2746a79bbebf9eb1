// Stand-in for Minecraft: a loaded advancement with its id, parent, title and criteria.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, ResourceLocation parent, String title, List<String> criteria) {
}
