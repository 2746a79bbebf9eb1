// Stand-in for Cobblemon: the table of elemental types.
package com.cobblemon.mod.common.api.types;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ElementalTypes {
    private static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();
    public static final ElementalTypes INSTANCE = new ElementalTypes();
    public static final ElementalType NORMAL = register("normal");
    public static final ElementalType FIRE = register("fire");
    public static final ElementalType WATER = register("water");
    public static final ElementalType GRASS = register("grass");
    public static final ElementalType ELECTRIC = register("electric");
    public static final ElementalType ICE = register("ice");
    public static final ElementalType FIGHTING = register("fighting");
    public static final ElementalType POISON = register("poison");
    public static final ElementalType GROUND = register("ground");
    public static final ElementalType FLYING = register("flying");
    public static final ElementalType PSYCHIC = register("psychic");
    public static final ElementalType BUG = register("bug");
    public static final ElementalType ROCK = register("rock");
    public static final ElementalType GHOST = register("ghost");
    public static final ElementalType DRAGON = register("dragon");
    public static final ElementalType DARK = register("dark");
    public static final ElementalType STEEL = register("steel");
    public static final ElementalType FAIRY = register("fairy");

    private ElementalTypes() {}

    private static ElementalType register(String name) {
        ElementalType type = new ElementalType(name);
        TYPES.put(name, type);
        return type;
    }

    public static ElementalType get(String name) {
        return name == null ? null : TYPES.get(name.toLowerCase(Locale.ROOT));
    }
}
