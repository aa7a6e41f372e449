// Stand-in for Minecraft's LevelAccessor: the type chunk events carry their level as.
package net.minecraft.world.level;

public interface LevelAccessor {
}
