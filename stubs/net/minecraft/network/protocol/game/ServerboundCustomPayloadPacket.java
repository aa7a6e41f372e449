// Stand-in for Minecraft's ServerboundCustomPayloadPacket: a channel id and its data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ServerboundCustomPayloadPacket {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    /**
     * Unlike Minecraft's, this constructor puts no limit on payload size.
     */
    public ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ResourceLocation getIdentifier() {
        return identifier;
    }

    public FriendlyByteBuf getData() {
        return data;
    }
}
