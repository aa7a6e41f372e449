// Stand-in for Minecraft's Heightmap: the kinds EvdeTix reads.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, OCEAN_FLOOR }
}
