// Stand-in for Cobblemon: events around the start of a battle; Pre can be cancelled with a reason.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.Cancelable;
import net.minecraft.network.chat.Component;

public interface BattleStartedEvent {
    PokemonBattle getBattle();

    class Pre extends Cancelable implements BattleStartedEvent {
        private final PokemonBattle battle;
        private Component reason;

        public Pre(PokemonBattle battle) {
            this.battle = battle;
        }

        @Override
        public PokemonBattle getBattle() { return battle; }
        public Component getReason() { return reason; }
        public void setReason(Component reason) { this.reason = reason; }
    }

    class Post implements BattleStartedEvent {
        private final PokemonBattle battle;

        public Post(PokemonBattle battle) {
            this.battle = battle;
        }

        @Override
        public PokemonBattle getBattle() { return battle; }
    }
}
