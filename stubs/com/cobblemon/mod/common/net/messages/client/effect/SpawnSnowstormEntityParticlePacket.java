// Stand-in for Cobblemon: the packet asking clients to show a particle effect from one entity to another; sends are recorded.
package com.cobblemon.mod.common.net.messages.client.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class SpawnSnowstormEntityParticlePacket {
    private static final List<SpawnSnowstormEntityParticlePacket> SENT = new ArrayList<>();

    private final ResourceLocation effectId;
    private final int sourceEntityId;
    private final List<String> sourceLocators;
    private final Integer targetEntityId;
    private final List<String> targetLocators;
    private final List<UUID> receivers = new ArrayList<>();

    public SpawnSnowstormEntityParticlePacket(ResourceLocation effectId, int sourceEntityId, List<String> sourceLocators,
            Integer targetEntityId, List<String> targetLocators) {
        this.effectId = effectId;
        this.sourceEntityId = sourceEntityId;
        this.sourceLocators = List.copyOf(sourceLocators);
        this.targetEntityId = targetEntityId;
        this.targetLocators = List.copyOf(targetLocators);
    }

    /**
     * This stub only records the player and the packet, while Cobblemon sends the packet to that
     * player's client.
     */
    public void sendToPlayer(ServerPlayer player) {
        receivers.add(player.getUUID());
        synchronized (SENT) { if (!SENT.contains(this)) SENT.add(this); }
    }

    public void sendToPlayers(Iterable<? extends ServerPlayer> players) {
        for (ServerPlayer player : players) sendToPlayer(player);
    }
}
