// Stand-in for Cobblemon: the entity of a sent-out Pokémon; carries its Pokémon and owner and counts animations and cries.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.ai.FormPokemonBehaviour;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    public static final EntityType<PokemonEntity> TYPE = new EntityType<>(PokemonEntity::new, MobCategory.CREATURE, 0.7F, 1.0F, false, "cobblemon:pokemon");

    private Pokemon pokemon;
    private UUID ownerUUID;
    private final FormPokemonBehaviour behaviour = new FormPokemonBehaviour();
    private final PokemonServerDelegate delegate = new PokemonServerDelegate(this);
    private final List<String> playedAnimations = new ArrayList<>();
    private int cryCount;
    private boolean pokemonFlying;
    private boolean pokemonWalking;
    private final Set<UUID> seenBy = new HashSet<>();

    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level level) {
        super(type, level);
    }

    public PokemonEntity(Level level, Pokemon pokemon) {
        this(TYPE, level);
        this.pokemon = pokemon;
        this.ownerUUID = pokemon.getOwnerUUID();
        super.setHealth(pokemon.getCurrentHealth());
    }

    // Health is the Pokémon's: damage to the entity lowers it, and the entity dies when the Pokémon faints.
    @Override
    public float getMaxHealth() { return pokemon == null ? super.getMaxHealth() : pokemon.getMaxHealth(); }

    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        int rounded = (int) Math.ceil(getHealth());
        if (pokemon != null && pokemon.getCurrentHealth() != rounded) pokemon.setCurrentHealth(rounded);
    }

    // A removed entity no longer stands for its Pokémon.
    @Override
    public void discard() {
        super.discard();
        if (pokemon != null && pokemon.getEntity() == this) pokemon.setState(new InactivePokemonState());
    }

    public Pokemon getPokemon() { return pokemon; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public Player getOwner() {
        if (ownerUUID == null || level() == null) return null;
        for (Player player : level().players()) if (player.getUUID().equals(ownerUUID)) return player;
        return null;
    }
    public boolean isTame() { return ownerUUID != null; }
    public FormPokemonBehaviour getBehaviour() { return behaviour; }
    public PokemonServerDelegate getDelegate() { return delegate; }

    public void cry() { cryCount++; }
    public void playAnimation(String animation, List<String> expressions) { playedAnimations.add(animation); }

    public boolean isPokemonFlying() { return pokemonFlying; }
    public void setPokemonFlying(boolean flying) { this.pokemonFlying = flying; setNoGravity(flying); }
    public void setPokemonWalking(boolean walking) { this.pokemonWalking = walking; }

    // Its name is the Pokémon's (nickname or species), unless a custom name was set on the entity.
    @Override
    public net.minecraft.network.chat.Component getName() {
        return getCustomName() == null && pokemon != null ? pokemon.getDisplayName() : super.getName();
    }

    // Which players' clients track this entity (the server drops them as players go).
    public void stopSeenByPlayer(ServerPlayer player) { seenBy.remove(player.getUUID()); }
}
