// Stand-in for Cobblemon: a handle to one subscription of an observable.
package com.cobblemon.mod.common.api.reactive;

public class ObservableSubscription<T> {
    private final EventObservable<T> observable;

    ObservableSubscription(EventObservable<T> observable) {
        this.observable = observable;
    }
}
