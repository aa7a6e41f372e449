// Stand-in for Minecraft's DynamicTexture: a texture drawn straight from its NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Upload: blits read the image itself, so there is nothing to copy. */
    public void m_117985_() {
    }

    public void close() {
    }
}
