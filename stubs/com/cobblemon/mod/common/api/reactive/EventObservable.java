// Stand-in for Cobblemon: an event stream; handlers subscribe and the host posts events to them in priority order.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventObservable<T> {
    private record Handler<T>(Priority priority, Consumer<T> action, ObservableSubscription<T> subscription) {}

    private final List<Handler<T>> handlers = new ArrayList<>();

    public synchronized ObservableSubscription<T> subscribe(Priority priority, Consumer<T> handler) {
        ObservableSubscription<T> subscription = new ObservableSubscription<>(this);
        handlers.add(new Handler<>(priority, handler, subscription));
        handlers.sort(Comparator.comparingInt(entry -> entry.priority().ordinal()));
        return subscription;
    }

    public ObservableSubscription<T> subscribe(Consumer<T> handler) {
        return subscribe(Priority.NORMAL, handler);
    }

    public T post(T event) {
        List<Handler<T>> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(handlers); }
        for (Handler<T> handler : snapshot) handler.action().accept(event);
        return event;
    }
}
