// Stand-in for Cobblemon: a species (name, types, base HP, catch rate, weight, labels, evolution line).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Species {
    private final String name;
    private final int nationalPokedexNumber;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final int baseHp;
    private final int catchRate;
    private final float weight;
    private final Set<String> labels = new LinkedHashSet<>();
    private PreEvolution preEvolution;
    private final List<Evolution> evolutions = new ArrayList<>();
    private final FormData standardForm = new FormData("Normal");

    public Species(String name, int nationalPokedexNumber, ElementalType primaryType, ElementalType secondaryType,
            int baseHp, int catchRate, float weight) {
        this.name = name;
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.baseHp = baseHp;
        this.catchRate = catchRate;
        this.weight = weight;
    }

    public String getName() { return name; }
    /**
     * This stub derives the identifier from the lower-cased name under the cobblemon namespace,
     * whereas Cobblemon sets a species' identifier when it loads the species data.
     */
    public ResourceLocation getResourceIdentifier() { return ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase(java.util.Locale.ROOT)); }
    public Iterable<ElementalType> getTypes() { return secondaryType == null ? List.of(primaryType) : List.of(primaryType, secondaryType); }
    public int getBaseHp() { return baseHp; }
    public int getCatchRate() { return catchRate; }
    public float getWeight() { return weight; }
    public Set<String> getLabels() { return labels; }
    public PreEvolution getPreEvolution() { return preEvolution; }
    public void setPreEvolution(PreEvolution preEvolution) { this.preEvolution = preEvolution; }
    public List<Evolution> getEvolutions() { return evolutions; }
    public FormData getStandardForm() { return standardForm; }

    @Override
    public String toString() { return name; }
}
