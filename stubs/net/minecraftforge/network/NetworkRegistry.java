// Stand-in for Forge's NetworkRegistry: keeps each channel by name with its version predicates.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new LinkedHashMap<>();

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                      Predicate<String> clientAcceptedVersions,
                                                      Predicate<String> serverAcceptedVersions) {
        EventNetworkChannel channel = new EventNetworkChannel(networkProtocolVersion, clientAcceptedVersions,
                serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Host side: the channel registered under this name, or null. */
    public static EventNetworkChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }
}
