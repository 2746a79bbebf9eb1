// Stand-in for Blaze3D: counts the vertices added; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        vertices++;
        return this;
    }

    /**
     * UV, colour and light are dropped here; the library writes each into the current vertex.
     */
    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) { return this; }

    @Override
    public VertexConsumer setLight(int packedLight) { return this; }

    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building");
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
