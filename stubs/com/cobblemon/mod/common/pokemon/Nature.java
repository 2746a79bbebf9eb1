// Stand-in for Cobblemon: a nature, named by its id (e.g. cobblemon:adamant).
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;

    public Nature(String name) {
        this.name = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
    }

    public ResourceLocation getName() { return name; }

    @Override
    public String toString() { return name.toString(); }
}
