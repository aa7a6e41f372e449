// Stand-in for Minecraft's BufferBuilder: keeps the vertices between begin and end, placed by
// their matrix.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final List<Vector3f> vertices = new ArrayList<>();
    private Vector3f current;

    /** Begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices.clear();
    }

    /** A vertex position; the vertex counts once m_5752_ ends it. */
    public BufferBuilder m_252986_(Matrix4f matrix, float x, float y, float z) {
        current = matrix.transformPosition(x, y, z, new Vector3f());
        return this;
    }

    /** Colour of the current vertex. */
    public BufferBuilder m_85950_(float r, float g, float b, float a) {
        return this;
    }

    /** End vertex. */
    public void m_5752_() {
        vertices.add(current);
    }

    /** End: what was built, for BufferUploader. */
    public RenderedBuffer m_231175_() {
        return new RenderedBuffer(List.copyOf(vertices));
    }

    public record RenderedBuffer(List<Vector3f> vertices) {
    }
}
