// Stand-in for Minecraft's BufferBuilder: counts the vertices between begin and end.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder {
    private int vertices;

    /** Begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices = 0;
    }

    /** A vertex position; the vertex counts once m_5752_ ends it. */
    public BufferBuilder m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    /** Colour of the current vertex. */
    public BufferBuilder m_85950_(float r, float g, float b, float a) {
        return this;
    }

    /** End vertex. */
    public void m_5752_() {
        vertices++;
    }

    /** End: what was built, for BufferUploader. */
    public RenderedBuffer m_231175_() {
        return new RenderedBuffer(vertices);
    }

    public record RenderedBuffer(int vertexCount) {
    }
}
