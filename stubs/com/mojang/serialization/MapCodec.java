// Stand-in for Mojang serialization: a codec that builds a value from its named fields.
package com.mojang.serialization;

import java.util.function.Function;

public class MapCodec<A> {
    private final Function<Object, ? extends A> factory;

    public MapCodec(Function<Object, ? extends A> factory) {
        this.factory = factory;
    }
}
