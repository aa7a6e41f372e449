// Stand-in for Minecraft's BufferUploader: counts the quads drawn instead of drawing them.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static int quads;

    /** Draw with shader: EvdeTix only builds quads, four vertices each. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        quads += buffer.vertexCount() / 4;
    }

    /** Quads drawn since the last reset. */
    public static int quadCount() {
        return quads;
    }

    public static void resetCount() {
        quads = 0;
    }
}
