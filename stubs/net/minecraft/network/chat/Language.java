// Stand-in for Minecraft: the en_us translation table, read from assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Minecraft, which reads vanilla names from its own en_us file, a key of the form item,
 * block or entity.minecraft.<id> that no loaded file defines gets a name built by title-casing the
 * id's underscore-separated words. Vanilla names that are not simply the title-cased id therefore
 * read differently here.
 */
public final class Language {
    private static final String[] NAMESPACES = {"minecraft", "cobblemonfieldsurvival", "cobblemon"};
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        for (String namespace : NAMESPACES) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources(path);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                System.err.println("[stand-in] could not read " + path + ": " + e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public boolean has(String key) { return table.containsKey(key) || vanillaName(key) != null; }

    public String get(String key) {
        String value = table.get(key);
        if (value != null) return value;
        String vanilla = vanillaName(key);
        return vanilla != null ? vanilla : key;
    }

    // Vanilla's own table is not on the class path: "item.minecraft.iron_ingot" reads "Iron Ingot", as in en_us.
    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !"minecraft".equals(parts[1])) return null;
        if (!parts[0].equals("item") && !parts[0].equals("block") && !parts[0].equals("entity")) return null;
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    // Fills %s, %d and %1$s with the arguments (components give their text); %% is a percent sign.
    public static String format(String pattern, Object[] args) {
        if (args == null || args.length == 0) return pattern.replace("%%", "%");
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : null;
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}
