// Stand-in for Minecraft's ClientPacketListener: sending hands the payload to the stand-in server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;

import standin.GameServer;

public class ClientPacketListener {
    public void m_104955_(ServerboundCustomPayloadPacket packet) {
        GameServer.receive(packet.getIdentifier(), packet.getData());
    }
}
