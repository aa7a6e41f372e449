// Stand-in for Forge's EventNetworkChannel: hands each payload on the channel to its listeners.
package net.minecraftforge.network.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final Predicate<String> clientAcceptedVersions;
    private final List<Consumer<NetworkEvent>> listeners = new ArrayList<>();

    public EventNetworkChannel(Supplier<String> version, Predicate<String> clientAcceptedVersions,
                               Predicate<String> serverAcceptedVersions) {
        this.clientAcceptedVersions = clientAcceptedVersions;
    }

    public void addListener(Consumer<NetworkEvent> listener) {
        listeners.add(listener);
    }

    /** Host side: whether this client takes a server speaking the given protocol version. */
    public boolean acceptsServer(String serverVersion) {
        return clientAcceptedVersions.test(serverVersion);
    }

    /** Host side: hands one payload to every listener; answers whether one marked it handled. */
    public boolean deliver(FriendlyByteBuf payload, NetworkDirection direction) {
        boolean handled = false;
        for (Consumer<NetworkEvent> listener : listeners) {
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction);
            listener.accept(new NetworkEvent(payload, () -> ctx));
            handled |= ctx.getPacketHandled();
        }
        return handled;
    }
}
