// Stand-in for Cobblemon: Pokémon genders.
package com.cobblemon.mod.common.pokemon;

public enum Gender {
    MALE, FEMALE, GENDERLESS
}
