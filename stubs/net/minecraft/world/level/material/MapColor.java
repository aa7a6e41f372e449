// Stand-in for Minecraft's MapColor: the colours EvdeTix names plus a few for the stand-in terrain.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    /** Water. */
    public static final MapColor f_283864_ = new MapColor(0x4040FF);
    /** Grass. */
    public static final MapColor f_283824_ = new MapColor(0x7FB238);
    /** Plants and leaves. */
    public static final MapColor f_283761_ = new MapColor(0x007C00);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);

    /** RGB. */
    public final int f_283871_;

    private MapColor(int col) {
        this.f_283871_ = col;
    }
}
