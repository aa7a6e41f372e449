// Stand-in for Minecraft's NativeImage: ABGR pixels in a plain int array.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Sets one pixel, given as ABGR (alpha in the top byte, red in the lowest). */
    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
