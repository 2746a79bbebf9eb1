// Stand-in for Blaze3D: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", List.of("Position", "UV0", "Color", "UV2"));

    private DefaultVertexFormat() {
    }
}
