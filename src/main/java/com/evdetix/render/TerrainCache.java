package com.evdetix.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Builds and caches terrain textures per chunk. Each chunk is rendered as a 16x16 image of the
 * surface block's map color.
 *
 * Only chunks loaded client-side can be sampled; a build budget (set via setBuildBudget) limits how
 * many textures are built before it is reset.
 */
public final class TerrainCache {

    /** A chunk's image together with its uploaded texture and registered location. */
    public static class ChunkTex {
        public final NativeImage image;
        public final DynamicTexture texture;
        public final ResourceLocation location;
        ChunkTex(NativeImage image, DynamicTexture texture, ResourceLocation location) {
            this.image = image;
            this.texture = texture;
            this.location = location;
        }
    }

    private static final Map<ChunkPos, ChunkTex> CACHE = new ConcurrentHashMap<>();
    /**
     * Only getOrBuild decrements this and only setBuildBudget restores it, so building stops once
     * it reaches zero until it is set again.
     */
    private static int buildBudget = 32;

    private TerrainCache() {}

    public static void setBuildBudget(int budget) {
        buildBudget = budget;
    }

    /** Returns the cached or newly built texture for a chunk, or null if the chunk isn't loaded or the budget is spent. */
    public static ChunkTex getOrBuild(ClientLevel level, ChunkPos pos) {
        // Cache hits and unloaded chunks never consume budget.
        ChunkTex cached = CACHE.get(pos);
        if (cached != null) return cached;
        if (!level.m_7232_(pos.f_45578_, pos.f_45579_)) return null;
        if (buildBudget <= 0) return null;
        buildBudget--;

        NativeImage img = buildImage(level, pos);
        if (img == null) return null;
        DynamicTexture dyn = new DynamicTexture(img);
        // The name depends only on the chunk coordinates, so a rebuilt chunk registers under the
        // same location again.
        ResourceLocation loc = new ResourceLocation("evdetix", "chunk_" + pos.f_45578_ + "_" + pos.f_45579_);
        Minecraft.m_91087_().m_91097_().m_118495_(loc, dyn);
        dyn.m_117985_();
        ChunkTex result = new ChunkTex(img, dyn, loc);
        CACHE.put(pos, result);
        return result;
    }

    /** Evicts one chunk's cached texture so it gets rebuilt. */
    public static void invalidate(ChunkPos pos) {
        ChunkTex c = CACHE.remove(pos);
        if (c != null) {
            try { Minecraft.m_91087_().m_91097_().m_118513_(c.location); } catch (Exception ignored) {}
            try { c.texture.close(); } catch (Exception ignored) {}
        }
    }

    public static void clearAll() {
        // Walks a snapshot of the keys, since invalidate removes entries from the map.
        for (ChunkPos p : new ArrayList<>(CACHE.keySet())) invalidate(p);
        CACHE.clear();
    }

    public static int getCacheSize() {
        return CACHE.size();
    }

    private static NativeImage buildImage(ClientLevel level, ChunkPos pos) {
        boolean overworld = level.m_46472_().equals(Level.f_46428_);
        // The overworld uses WORLD_SURFACE; every other dimension uses MOTION_BLOCKING.
        Heightmap.Types hm = overworld ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.MOTION_BLOCKING;
        NativeImage img = new NativeImage(16, 16, false);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.f_45578_ * 16 + lx;
                int z = pos.f_45579_ * 16 + lz;
                int y = level.m_6924_(hm, x, z);

                BlockState state;
                mpos.m_122178_(x, y, z);
                state = level.m_8055_(mpos);
                // Step down past air (at most 4 blocks) to a real block.
                int down = 1;
                // If all four blocks below are still air, the air state is kept and colored.
                while (state.m_60795_() && down <= 4) {
                    mpos.m_122178_(x, y - down, z);
                    state = level.m_8055_(mpos);
                    down++;
                }

                // mpos still holds the last sampled position, so the color comes from the block
                // actually found.
                MapColor mapColor = state.m_284242_(level, mpos);
                int rgb = mapColor.f_283871_;
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;

                // Fluids (or the water map color) get a fixed blue; two map colors are nudged toward green.
                boolean isWater = !(state.m_60819_().m_76178_() && mapColor != MapColor.f_283864_);
                if (isWater) {
                    r = 51; g = 110; b = 232;
                    // deeper water = darker, measured from the floor under the water, since y is
                    // the water's surface
                    double depth = Math.max(0, Math.min(1, (63 - level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z)) / 40.0));
                    // Depth is zero with the floor at y 63 and above and full at y 23 and below. For
                    // example, a floor at y 43 gives depth 0.5 and the color 39, 85, 191.
                    r = (int) (r * (1 - 0.45 * depth)); g = (int) (g * (1 - 0.45 * depth)); b = (int) (b * (1 - 0.35 * depth));
                } else if (mapColor == MapColor.f_283824_) {
                    r = Math.min(255, (int) (r * 1.02)); g = Math.min(255, (int) (g * 1.12)); b = (int) (b * 0.98);
                } else if (mapColor == MapColor.f_283761_) {
                    r = Math.min(255, (int) (r * 1.06)); g = Math.min(255, (int) (g * 1.06)); b = (int) (b * 0.95);
                }

                // higher terrain is drawn slightly brighter
                double shade = 0.84 + 0.16 * Math.min(1.0, Math.max(0, (y - 24) / 180.0));
                // The shade runs from 0.84 at y 24 or below to 1.0 at y 204 or above; y 114 gives
                // 0.92. Blue goes in the higher color byte and red in the lowest, under a fully
                // opaque alpha.
                img.m_84988_(lx, lz, 0xFF000000 | ((int) (b * shade) << 16) | ((int) (g * shade) << 8) | (int) (r * shade));
            }
        }
        return img;
    }
}
