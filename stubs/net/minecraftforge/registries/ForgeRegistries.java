// Stand-in for Forge's ForgeRegistries: the item registry, filled by the stand-in host.
package net.minecraftforge.registries;

import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>();
}
