/*
 * Tests TerrainCache chunk textures in the ClientHarness world. getOrBuild spends budget only on a
 * new build and returns null for an unloaded chunk or once the budget is spent. A cache hit
 * returns the same object, and each built texture is registered with the texture manager. Pixels
 * are ABGR, coloured by water depth or a greener grass.
 */
package com.evdetix.render;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class TerrainCacheTest extends ClientHarness {
    @Test
    void budgetIsSpentOnlyOnBuilds() {
        ClientLevel level = mc().f_91073_;
        TerrainCache.setBuildBudget(2);
        TerrainCache.ChunkTex first = TerrainCache.getOrBuild(level, new ChunkPos(0, 0));
        assertNotNull(first);
        assertSame(first.texture, mc().m_91097_().getTexture(first.location), "registered for drawing");
        assertNull(TerrainCache.getOrBuild(level, new ChunkPos(40, 40)), "not loaded");
        assertNotNull(TerrainCache.getOrBuild(level, new ChunkPos(1, 0)), "the unloaded chunk cost nothing");
        assertNull(TerrainCache.getOrBuild(level, new ChunkPos(2, 0)), "budget spent");
        assertSame(first, TerrainCache.getOrBuild(level, new ChunkPos(0, 0)), "cache hits need no budget");
    }

    @Test
    void pixelsAreAbgrWithWaterBlueAndGrassNudgedGreen() {
        ClientLevel level = mc().f_91073_;
        TerrainCache.setBuildBudget(2);
        // Chunk -3,0 is all sea, surface y 63: block -48,0 has its floor at y 37, so depth 0.65
        // darkens 51, 110, 232 to 36, 77, 179, and shade 0.8747.
        assertEquals(0xFF9C431F, TerrainCache.getOrBuild(level, new ChunkPos(-3, 0)).image.getPixel(0, 0));
        // Block 0,0 is grass at y 67 (surface 68): 127, 178, 56 nudged to 129, 199, 54, shade 0.8791.
        assertEquals(0xFF2FAE71, TerrainCache.getOrBuild(level, new ChunkPos(0, 0)).image.getPixel(0, 0));
    }
}
