// Stand-in for Minecraft's BufferUploader: keeps the vertices drawn instead of drawing them.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class BufferUploader {
    /** Every vertex drawn since the last reset, camera-relative, oldest first. */
    public static final List<Vector3f> drawn = new ArrayList<>();

    /** Draw with shader: EvdeTix only builds quads, four vertices each. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawn.addAll(buffer.vertices());
    }

    /** Quads drawn since the last reset. */
    public static int quadCount() {
        return drawn.size() / 4;
    }

    public static void resetCount() {
        drawn.clear();
    }
}
