/*
 * Registers a client receiver on the main channel that reads each packet's snapshot string and
 * passes it to MapDataStore on the client thread, logging any exception from applying it at debug
 * level instead of letting it escape the task.
 */
package com.evdetix.network;

import com.evdetix.EvdeTixMod;
import com.evdetix.data.MapDataStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

/** Client-side receiver for map snapshots sent by the server. */
@Environment(EnvType.CLIENT)
public final class MapNetworkClient {

    public static final class_2960 CHANNEL_MAIN = new class_2960("evdetix", "main");
    public static final class_2960 CHANNEL_ACTIONS = new class_2960("evdetix", "actions");

    private MapNetworkClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL_MAIN, (client, handler, buf, sender) -> {
            // Snapshot JSON, capped at 256 KiB
            String json = buf.method_10800(262144);
            // The string is read on the receiving thread, but applying it is queued onto the
            // client's main thread through execute.
            client.execute(() -> {
                try {
                    MapDataStore.applySnapshot(json);
                } catch (Exception e) {
                    EvdeTixMod.LOGGER.debug("map snapshot parse failed", e);
                }
            });
        });
    }
}
