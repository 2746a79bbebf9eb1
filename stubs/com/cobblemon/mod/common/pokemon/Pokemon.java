// Stand-in for Cobblemon: a Pokémon (species, level, friendship, health, owner, persistent data, sent-out entity).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonFaintedEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class Pokemon {
    public static final int MAX_FRIENDSHIP = 255;

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private Gender gender = Gender.GENDERLESS;
    private int level;
    private int friendship;
    private int currentHealth;
    private boolean shiny;
    private MutableComponent nickname;
    /**
     * Every Pokémon in this stub starts with the hardy nature, while Cobblemon picks a random
     * nature.
     */
    private Nature nature = new Nature("hardy");
    private Nature mintedNature;
    private int currentFullness;
    private final MoveSet moveSet = new MoveSet();
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> aspects = new HashSet<>();
    private PokemonState state = new InactivePokemonState();
    private UUID ownerUUID;
    private ServerPlayer ownerPlayer;

    public Pokemon(Species species, int level) {
        this.species = species;
        this.form = species.getStandardForm();
        this.level = Math.max(1, Math.min(100, level));
        this.friendship = 50;
        this.currentHealth = getMaxHealth();
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; this.form = species.getStandardForm(); }
    public FormData getForm() { return form; }
    public Gender getGender() { return gender; }
    public int getLevel() { return level; }
    public boolean getShiny() { return shiny; }
    public CompoundTag getPersistentData() { return persistentData; }
    public MoveSet getMoveSet() { return moveSet; }

    public Iterable<ElementalType> getTypes() { return species.getTypes(); }
    public PreEvolution getPreEvolution() { return species.getPreEvolution(); }
    public List<Evolution> getEvolutions() { return species.getEvolutions(); }
    public boolean isLegendary() { return species.getLabels().contains("legendary"); }
    public boolean isMythical() { return species.getLabels().contains("mythical"); }
    public boolean isUltraBeast() { return species.getLabels().contains("ultra_beast"); }

    public Nature getNature() { return nature; }
    public Nature getEffectiveNature() { return mintedNature != null ? mintedNature : nature; }

    public MutableComponent getDisplayName() { return getDisplayName(false); }
    public MutableComponent getDisplayName(boolean showTitle) {
        if (nickname != null) return nickname.copy();
        // This stub builds a literal from the species name with its first letter in upper case,
        // while Cobblemon uses the species' translated name.
        return Component.literal(Character.toUpperCase(species.getName().charAt(0)) + species.getName().substring(1));
    }

    // Friendship: 0..255. With coerceSafe an out-of-range value is clamped, otherwise it is refused.
    public int getFriendship() { return friendship; }
    public boolean setFriendship(int amount, boolean coerceSafe) {
        if (!coerceSafe && (amount < 0 || amount > MAX_FRIENDSHIP)) return false;
        friendship = Math.max(0, Math.min(MAX_FRIENDSHIP, amount));
        return true;
    }
    public boolean setFriendship(int amount) { return setFriendship(amount, true); }
    public boolean incrementFriendship(int amount, boolean coerceSafe) {
        if (amount <= 0 || friendship >= MAX_FRIENDSHIP) return false;
        return setFriendship(friendship + amount, coerceSafe);
    }
    // The Kotlin default-argument bridge: bit 2 of the mask means coerceSafe was left to its default (true).
    public static boolean incrementFriendship$default(Pokemon pokemon, int amount, boolean coerceSafe, int mask, Object marker) {
        return pokemon.incrementFriendship(amount, (mask & 2) != 0 || coerceSafe);
    }

    // Health: the usual HP formula without IVs and EVs.
    public int getMaxHealth() { return (2 * species.getBaseHp() * level) / 100 + level + 10; }
    public int getCurrentHealth() { return currentHealth; }
    public void setCurrentHealth(int health) {
        boolean wasFainted = isFainted();
        currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
        PokemonEntity entity = getEntity();
        if (entity != null && (int) Math.ceil(entity.getHealth()) != currentHealth) entity.setHealth(currentHealth);
        if (!wasFainted && isFainted()) CobblemonEvents.POKEMON_FAINTED.post(new PokemonFaintedEvent(this, 0));
    }
    public boolean isFainted() { return currentHealth <= 0; }
    public void heal() { setCurrentHealth(getMaxHealth()); }

    // Fullness grows with weight: 2 for the lightest species up to 12.
    public int getMaxFullness() { return Math.max(2, Math.min(12, 2 + Math.round(species.getWeight() / 250F))); }
    public int getCurrentFullness() { return currentFullness; }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwner(ServerPlayer player) { this.ownerPlayer = player; this.ownerUUID = player == null ? null : player.getUUID(); }

    public PokemonState getState() { return state; }
    public void setState(PokemonState state) { this.state = state; }
    public PokemonEntity getEntity() { return state instanceof SentOutState sent ? sent.getEntity() : null; }
    public RenderablePokemon asRenderablePokemon() { return new RenderablePokemon(species, Set.copyOf(aspects)); }

    public PokemonEntity sendOut(ServerLevel level, Vec3 position) {
        if (isFainted()) return null;
        recall();
        PokemonEntity entity = new PokemonEntity(level, this);
        entity.setPos(position.x, position.y, position.z);
        level.addFreshEntity(entity);
        state = new SentOutState(entity);
        return entity;
    }

    public void recall() {
        PokemonEntity entity = getEntity();
        state = new InactivePokemonState();
        if (entity != null && !entity.isRemoved()) entity.discard();
    }

    public boolean evolve(Species into) {
        if (into == null) return false;
        boolean listed = false;
        for (Evolution evolution : species.getEvolutions()) if (into.getName().equalsIgnoreCase(evolution.getResult().getSpecies())) listed = true;
        if (!listed) return false;
        int missing = getMaxHealth() - currentHealth;
        setSpecies(into);
        currentHealth = Math.max(1, getMaxHealth() - missing);
        CobblemonEvents.EVOLUTION_COMPLETE.post(new EvolutionCompleteEvent(this, into.getName()));
        return true;
    }

    @Override
    public String toString() { return species.getName() + " Lv." + level + " (" + uuid + ")"; }
}
