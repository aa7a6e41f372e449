// Stand-in for Minecraft's Font: fixed widths, the same on every machine.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public class Font {
    /** Every text drawn in the world (m_271703_), oldest first. */
    public static final List<String> worldLabels = new ArrayList<>();

    public enum DisplayMode { SEE_THROUGH }

    /** 6 px per character below U+1100, 9 px per wider one (CJK, symbols, emoji). */
    public int m_92895_(String text) {
        return text.codePoints().map(c -> c < 0x1100 ? 6 : 9).sum();
    }

    public int width(String text) {
        return m_92895_(text);
    }

    /** Draw in batch: only records the text. Returns the x where the text ends. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        worldLabels.add(text);
        return (int) x + m_92895_(text);
    }
}
