// Stand-in for Blaze3D: counts the meshes "drawn"; nothing reaches a GPU.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static int draws;
    private static int vertices;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        draws++;
        vertices += mesh.vertexCount();
    }

    public static int vertices() { return vertices; }
}
