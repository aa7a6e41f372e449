// Stand-in for the game server that EvdeTix talks to: sends snapshots on the mod's channels and
// prints each action the mod sends back.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

public final class GameServer {
    public static final String PROTOCOL_VERSION = "1";
    public static final ResourceLocation ACTIONS = new ResourceLocation("evdetix", "actions");
    /** Every action received, oldest first. */
    public static final List<JsonObject> ACTIONS_RECEIVED = new ArrayList<>();

    private GameServer() {}

    /** Sends one JSON text on a channel; false when the client has no such channel or refuses this server's protocol. */
    public static boolean send(ResourceLocation channel, String json) {
        EventNetworkChannel ch = NetworkRegistry.channel(channel);
        if (ch == null || !ch.acceptsServer(PROTOCOL_VERSION)) return false;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(json);
        return ch.deliver(buf, NetworkDirection.PLAY_TO_CLIENT);
    }

    /** A custom payload from the client: actions are JSON texts on evdetix:actions. */
    public static void receive(ResourceLocation channel, FriendlyByteBuf data) {
        if (!ACTIONS.equals(channel)) return;
        JsonObject action = JsonParser.parseString(data.m_130136_(32767)).getAsJsonObject();
        ACTIONS_RECEIVED.add(action);
        System.out.println("action " + action);
    }
}
