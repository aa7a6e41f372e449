// Stand-in for Minecraft's ClientLevel: generated hills and sea, with the chunks the host loads.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level implements LevelAccessor {
    /** Water fills every column up to this y. */
    public static final int SEA_LEVEL = 62;

    private final ResourceKey<Level> dimension;
    private final Set<ChunkPos> loaded = new HashSet<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public void loadChunk(ChunkPos pos) {
        loaded.add(pos);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public int m_141937_() {
        return -64;
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return loaded.contains(new ChunkPos(chunkX, chunkZ));
    }

    /** The y just above the top block; water counts as a block for all kinds but OCEAN_FLOOR. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return (type == Heightmap.Types.OCEAN_FLOOR ? groundHeight(x, z) : Math.max(groundHeight(x, z), SEA_LEVEL)) + 1;
    }

    public BlockState m_8055_(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        int ground = groundHeight(x, z);
        if (y > ground) return y <= SEA_LEVEL ? BlockState.WATER : BlockState.AIR;
        if (y < ground) return BlockState.STONE;
        if (ground <= SEA_LEVEL + 1) return BlockState.SAND;
        if (ground >= 88) return BlockState.SNOW;
        if (ground >= 82) return BlockState.STONE;
        return Math.sin(x / 9.0) * Math.sin(z / 11.0) > 0.6 ? BlockState.LEAVES : BlockState.GRASS;
    }

    /** The y of the top solid block: smooth hills between about 35 and 93. */
    private static int groundHeight(int x, int z) {
        return (int) Math.floor(64 + 18 * Math.sin(x / 40.0) * Math.cos(z / 47.0)
                + 8 * Math.sin((x + 2 * z) / 29.0) + 3 * Math.cos((x - z) / 13.0));
    }
}
