// Stand-in for Minecraft client: a named key binding with a click queue; the host presses keys through it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static List<KeyMapping> byKey(int keyCode) {
        List<KeyMapping> result = new ArrayList<>();
        for (KeyMapping mapping : all()) if (mapping.key == keyCode) result.add(mapping);
        return result;
    }

    public static void click(int keyCode) {
        for (KeyMapping mapping : byKey(keyCode)) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setDown(boolean down) { isDown = down; }

    /**
     * This stub ignores the scan code; Minecraft matches on the scan code instead when the key
     * code is the unknown key.
     */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    public int getKey() { return key; }
}
