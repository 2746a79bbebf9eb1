/*
 * Keeps one expiry tick per entity UUID and answers whether that entity's timed state is still
 * running at a tick the caller supplies. activate overwrites any earlier expiry, and both isActive
 * and takeExpired drop entries whose tick has been reached, so the map keeps no clock of its own.
 */
package com.fendavan.cobblemonfieldsurvival.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Entity UUID と有効期限 tick の純粋なタイマー集合。
 *
 * <p>期限が過ぎたら、その状態を有効にしていた特定の期限 Entry だけを削除し、
 * 再設定された新しい期限を残す。
 */
public final class TimedEntityStateService {
    private final Map<UUID, Long> untilByEntity = new HashMap<>();

    /** 期限 tick を設定または再設定する。 */
    public void activate(UUID entityUuid, long untilTick) {
        untilByEntity.put(entityUuid, untilTick);
    }

    /** Entity の期限を取り消す。 */
    public void cancel(UUID entityUuid) {
        untilByEntity.remove(entityUuid);
    }

    /** 期限未到達ならtrue。満了した Entry はこのアクセスで削除する。 */
    public boolean isActive(UUID entityUuid, long tick) {
        Long untilTick = untilByEntity.get(entityUuid);
        if (untilTick == null) {
            return false;
        }
        // The expiry tick itself counts as expired: with an expiry of 100, tick 99 is active and
        // tick 100 is not.
        if (tick < untilTick) {
            return true;
        }
        untilByEntity.remove(entityUuid, untilTick);
        return false;
    }

    /** 期限到来済み UUID を削除して返す。将来期限の Entry は Map 未変更で処理する。 */
    public List<UUID> takeExpired(long tick) {
        if (untilByEntity.isEmpty()) {
            return List.of();
        }
        List<UUID> expired = new ArrayList<>();
        // Iterates a copy because removing from the map while iterating its own entry set would
        // throw ConcurrentModificationException.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(untilByEntity.entrySet())) {
            if (tick >= entry.getValue() && untilByEntity.remove(entry.getKey(), entry.getValue())) {
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    public void discardExpired(long tick) {
        takeExpired(tick);
    }

    public boolean isEmpty() {
        return untilByEntity.isEmpty();
    }

    public void clear() {
        untilByEntity.clear();
    }
}
