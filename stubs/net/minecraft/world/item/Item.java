// Stand-in for Minecraft's Item: an item known by its display name.
package net.minecraft.world.item;

public class Item {
    final String displayName;

    public Item(String displayName) {
        this.displayName = displayName;
    }
}
