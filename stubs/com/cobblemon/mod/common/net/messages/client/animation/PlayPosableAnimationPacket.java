// Stand-in for Cobblemon: the packet asking clients to play animations on an entity; sends are recorded.
package com.cobblemon.mod.common.net.messages.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayPosableAnimationPacket {
    private static final List<PlayPosableAnimationPacket> SENT = new ArrayList<>();

    private final int entityId;
    private final Set<String> animation;
    private final List<String> expressions;
    private final List<UUID> receivers = new ArrayList<>();

    public PlayPosableAnimationPacket(int entityId, Set<String> animation, List<String> expressions) {
        this.entityId = entityId;
        this.animation = new LinkedHashSet<>(animation);
        this.expressions = List.copyOf(expressions);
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
