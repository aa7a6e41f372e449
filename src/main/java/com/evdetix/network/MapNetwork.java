/*
 * Declares a NeoForge network setup with two channels that carry JSON strings: a server-to-client
 * map snapshot push and a client-to-server action message. register binds the push payload's
 * buffer constructor and client handler under protocol version "1". Incoming push bytes are
 * decoded into a MapPushPayload, then handle queues the string for MapDataStore on the work
 * handler.
 */
package com.evdetix.network;

import com.evdetix.EvdeTixMod;
import com.evdetix.data.MapDataStore;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlerEvent;
import net.neoforged.neoforge.network.handling.PlayPayloadContext;

/**
 * 模组的通信通道：{@code evdetix:main} 推送、{@code evdetix:actions} 动作。
 *
 * <p>推送负载是服务器地图快照的 JSON 字符串，由 {@link MapDataStore} 解析。</p>
 */
public final class MapNetwork {

    public static final ResourceLocation CHANNEL_MAIN    = new ResourceLocation("evdetix", "main");
    public static final ResourceLocation CHANNEL_ACTIONS = new ResourceLocation("evdetix", "actions");

    private MapNetwork() {}

    public static void register(RegisterPayloadHandlerEvent event) {
        // The registrar namespace matches the namespace of both channel IDs.
        event.registrar("evdetix")
                .versioned("1")
                .optional() // 对端未安装本模组时也允许连接
                .play(MapPushPayload.ID, MapPushPayload::new,
                        h -> h.client(MapPushPayload::handle));
        // actions 只发给服务器，这里不用注册 handler，但保留 ID 供发送使用
    }

    /** 服务器 -> 客户端：服务器级地图快照。 */
    public static class MapPushPayload implements CustomPacketPayload {
        /**
         * Reusing CHANNEL_MAIN keeps the registered ID and the value returned by id() identical.
         */
        public static final ResourceLocation ID = MapNetwork.CHANNEL_MAIN;

        public final String json;

        public MapPushPayload(String json) { this.json = json; }

        /**
         * Decode and encode share the same 1 << 18 (262144) character cap, so a string accepted by
         * write also fits the read limit.
         */
        public MapPushPayload(FriendlyByteBuf buf) { this(buf.readUtf(1 << 18)); }

        @Override
        public void write(FriendlyByteBuf buf) { buf.writeUtf(json, 1 << 18); }

        @Override
        public ResourceLocation id() { return ID; }

        /**
         * The handler runs on receipt, but the snapshot itself is applied inside the submitted
         * task.
         */
        public static void handle(MapPushPayload payload, PlayPayloadContext ctx) {
            // 交给工作线程执行器解析并应用快照；解析失败只记调试日志。
            ctx.workHandler().submitAsync(() -> {
                try {
                    MapDataStore.applySnapshot(payload.json);
                } catch (Exception e) {
                    EvdeTixMod.LOGGER.debug("map snapshot parse failed", e);
                }
            });
        }
    }

    /** 客户端 -> 服务器：模组动作的传输通道。 */
    public static class MapActionPayload implements CustomPacketPayload {
        public static final ResourceLocation ID = MapNetwork.CHANNEL_ACTIONS;

        public final String json;

        public MapActionPayload(String json) { this.json = json; }

        /**
         * Action messages use a smaller 1 << 13 (8192) character cap on both read and write.
         */
        public MapActionPayload(FriendlyByteBuf buf) { this(buf.readUtf(1 << 13)); }

        @Override
        public void write(FriendlyByteBuf buf) { buf.writeUtf(json, 1 << 13); }

        @Override
        public ResourceLocation id() { return ID; }
    }
}
