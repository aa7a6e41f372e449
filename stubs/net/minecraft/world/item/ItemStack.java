// Stand-in for Minecraft's ItemStack: only what EvdeTix calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Component m_41786_() {
        return Component.m_237113_(item.displayName);
    }
}
