// Stand-in for Minecraft: advancements read from data/<ns>/advancement/<path>.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();

    public ServerAdvancementManager() {
    }

    /**
     * Each id is read from the classpath on first request and cached, a miss included, while
     * Minecraft loads all advancements when data packs load.
     */
    public synchronized AdvancementHolder get(ResourceLocation id) {
        if (id == null) return null;
        if (!loaded.containsKey(id)) loaded.put(id, load(id));
        return loaded.get(id);
    }

    private static AdvancementHolder load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : List.of());
                ResourceLocation parent = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
                String title = json.has("display") && json.getAsJsonObject("display").has("title")
                    ? json.getAsJsonObject("display").get("title").getAsString() : id.toString();
                return new AdvancementHolder(id, parent, title, criteria);
            }
        } catch (Exception e) {
            System.err.println("[stand-in] could not read advancement " + path + ": " + e);
            return null;
        }
    }
}
