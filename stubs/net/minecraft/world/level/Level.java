// Stand-in for Minecraft's Level: the dimension keys.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Level {
    /**
     * Unlike Minecraft's dimension keys, these keys record no registry.
     */
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> END = new ResourceKey<>(new ResourceLocation("the_end"));
}
