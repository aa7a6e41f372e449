// Stand-in for Minecraft's TextureManager: textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * An unknown location gives null here; Minecraft loads a new texture.
 */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    /** Register. */
    public void m_118495_(ResourceLocation location, DynamicTexture texture) {
        textures.put(location, texture);
    }

    /** Release. */
    public void m_118513_(ResourceLocation location) {
        textures.remove(location);
    }

    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
