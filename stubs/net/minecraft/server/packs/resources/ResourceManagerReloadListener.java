// Stand-in for Minecraft: gets told when resources are (re)loaded.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
