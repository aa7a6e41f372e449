// Stand-in for Minecraft's BlockPos: only what EvdeTix calls.
package net.minecraft.core;

/**
 * Unlike Minecraft's BlockPos, this stub has no constructor taking coordinates.
 */
public class BlockPos {
    protected int x, y, z;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
