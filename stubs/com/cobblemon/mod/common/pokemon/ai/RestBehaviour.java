// Stand-in for Cobblemon: whether a species can sleep.
package com.cobblemon.mod.common.pokemon.ai;

public class RestBehaviour {
    private boolean canSleep = true;

    public boolean getCanSleep() { return canSleep; }
}
