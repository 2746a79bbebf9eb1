// Stand-in for Minecraft: finds resource files by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    // Resources from the classpath under root ("assets" for the client, "data" for the server): <root>/<ns>/<path>.
    static ResourceManager classpath(String root) {
        return id -> {
            java.net.URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
        };
    }
}
