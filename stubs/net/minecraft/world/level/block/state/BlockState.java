// Stand-in for Minecraft's BlockState: the few blocks of the stand-in terrain.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    public static final BlockState AIR = new BlockState(MapColor.NONE, FluidState.EMPTY);
    public static final BlockState WATER = new BlockState(MapColor.f_283864_, FluidState.WATER);
    public static final BlockState GRASS = new BlockState(MapColor.f_283824_, FluidState.EMPTY);
    public static final BlockState LEAVES = new BlockState(MapColor.f_283761_, FluidState.EMPTY);
    public static final BlockState SAND = new BlockState(MapColor.SAND, FluidState.EMPTY);
    public static final BlockState STONE = new BlockState(MapColor.STONE, FluidState.EMPTY);
    public static final BlockState SNOW = new BlockState(MapColor.SNOW, FluidState.EMPTY);

    private final MapColor mapColor;
    private final FluidState fluid;

    private BlockState(MapColor mapColor, FluidState fluid) {
        this.mapColor = mapColor;
        this.fluid = fluid;
    }

    /**
     * Only the AIR constant counts as air here; Minecraft also counts cave and void air.
     */
    public boolean m_60795_() {
        return this == AIR;
    }

    public FluidState m_60819_() {
        return fluid;
    }

    public MapColor m_284242_(LevelAccessor level, BlockPos pos) {
        return mapColor;
    }
}
