// Stand-in for Minecraft's GuiGraphics: paints onto a BufferedImage, one image pixel per GUI pixel.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class GuiGraphics {
    /** A text drawn, at its position on the image. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** Every text drawn, in drawing order. */
    public final List<DrawnText> texts = new ArrayList<>();
    public final BufferedImage image;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /** Fills the rectangle between the two corners (the far edges excluded), blending by the colour's alpha. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        paint(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), (lx, ly) -> argb);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        m_280509_(x1, y1, x2, y2, argb);
    }

    /**
     * Draws the text with its top left at x, y; a colour with no alpha is opaque. Returns the x
     * where the text ends.
     */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Matrix4f m = pose.m_85850_().m_252922_();
        texts.add(new DrawnText(text, Math.round(m.m00() * x + m.m10() * y + m.m30()),
                Math.round(m.m01() * x + m.m11() * y + m.m31()), color));
        // AWT needs fonts; on a machine without any the text is only recorded.
        try {
            Graphics2D g = image.createGraphics();
            try {
                g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
                g.setColor(new Color(color, true));
                g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9));
                // Each character at the advance Font gives it, so the picture matches the layout.
                int cx = x;
                for (int c : text.codePoints().toArray()) {
                    String ch = Character.toString(c);
                    g.drawString(ch, cx, y + 8);
                    cx += font.m_92895_(ch);
                }
            } finally {
                g.dispose();
            }
        } catch (Throwable ignored) {
        }
        return x + font.m_92895_(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return m_280488_(font, text, x, y, color);
    }

    /**
     * Blit: draws the part u, v, uWidth, vHeight of a registered texture (textureWidth by
     * textureHeight in texture units) stretched over width by height at x, y. An unknown location
     * draws nothing.
     */
    public void m_280411_(ResourceLocation location, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        DynamicTexture texture = Minecraft.m_91087_().m_91097_().getTexture(location);
        if (texture == null) return;
        NativeImage img = texture.getPixels();
        paint(x, y, x + width, y + height, (lx, ly) -> {
            double tu = (u + (lx - x) / width * uWidth) / textureWidth;
            double tv = (v + (ly - y) / height * vHeight) / textureHeight;
            int px = Math.min(img.getWidth() - 1, Math.max(0, (int) Math.floor(tu * img.getWidth())));
            int py = Math.min(img.getHeight() - 1, Math.max(0, (int) Math.floor(tv * img.getHeight())));
            int abgr = img.getPixel(px, py);
            // ABGR to ARGB: swap the red and blue bytes.
            return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
        });
    }

    private interface Source {
        int argb(double localX, double localY);
    }

    /**
     * Paints every image pixel whose centre, taken back through the pose, falls in the local
     * rectangle [x0, x1) x [y0, y1).
     */
    private void paint(double x0, double y0, double x1, double y1, Source source) {
        Matrix4f m = pose.m_85850_().m_252922_();
        double a = m.m00(), b = m.m01(), c = m.m10(), d = m.m11(), tx = m.m30(), ty = m.m31();
        double det = a * d - b * c;
        if (det == 0 || x0 >= x1 || y0 >= y1) return;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double cx : new double[]{x0, x1}) {
            for (double cy : new double[]{y0, y1}) {
                double sx = a * cx + c * cy + tx, sy = b * cx + d * cy + ty;
                minX = Math.min(minX, sx); maxX = Math.max(maxX, sx);
                minY = Math.min(minY, sy); maxY = Math.max(maxY, sy);
            }
        }
        int px0 = (int) Math.max(0, Math.floor(minX)), px1 = (int) Math.min(image.getWidth(), Math.ceil(maxX));
        int py0 = (int) Math.max(0, Math.floor(minY)), py1 = (int) Math.min(image.getHeight(), Math.ceil(maxY));
        for (int py = py0; py < py1; py++) {
            for (int px = px0; px < px1; px++) {
                double sx = px + 0.5 - tx, sy = py + 0.5 - ty;
                double lx = (d * sx - c * sy) / det, ly = (a * sy - b * sx) / det;
                if (lx >= x0 && lx < x1 && ly >= y0 && ly < y1) blend(px, py, source.argb(lx, ly));
            }
        }
    }

    /** Source-over blending of one ARGB colour onto the image. */
    private void blend(int px, int py, int argb) {
        int sa = argb >>> 24;
        if (sa == 0) return;
        if (sa == 255) {
            image.setRGB(px, py, argb);
            return;
        }
        int dst = image.getRGB(px, py);
        int da = dst >>> 24;
        int keep = da * (255 - sa) / 255;
        int oa = sa + keep;
        int out = oa << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int s = (argb >> shift) & 0xFF, t = (dst >> shift) & 0xFF;
            out |= ((s * sa + t * keep) / oa) << shift;
        }
        image.setRGB(px, py, out);
    }
}
