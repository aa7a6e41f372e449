// Stand-in for Minecraft's Heightmap: the two kinds EvdeTix reads.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }
}
