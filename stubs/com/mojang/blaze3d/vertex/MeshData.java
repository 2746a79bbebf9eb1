// Stand-in for Blaze3D: a finished buffer (its vertex count and layout); no GPU data.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
}
