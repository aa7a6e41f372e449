/*
 * Client side of the mod: it opens two network channels whose handlers pass server JSON to
 * MapDataStore or ArmyDataStore on the main client thread, and it registers the M, Z and N key
 * mappings on the mod bus. Once client setup has run, ClientEvents on the Forge bus polls those
 * keys every tick and draws the minimap and a drill banner. It also drops TerrainCache entries as
 * client chunks load or unload, empties all stores on login and logout, and forwards world
 * rendering to TpBeaconRenderer.
 */
package com.evdetix;

import com.mojang.logging.LogUtils;
import com.evdetix.client.MapScreen;
import com.evdetix.client.MinimapHud;
import com.evdetix.client.TerritoryUiScreen;
import com.evdetix.client.TpBeaconRenderer;
import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import com.evdetix.render.TerrainCache;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

@Mod(EvdeTixMod.MODID)
public class EvdeTixMod {
    public static final String MODID = "evdetix";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation CHANNEL = new ResourceLocation(MODID, "main");
    /**
     * Both channels accept the other side only when its version string equals this exact value.
     */
    private static final String PROTOCOL_VERSION = "1";

    // M = open map; N = open command menu;
    // Z = toggle minimap HUD.
    public static KeyMapping OPEN_MAP;
    /**
     * These stay null until registerKeyMappings runs, and that only happens on the client dist, so
     * onClientTick null-checks each one.
     */
    public static KeyMapping TOGGLE_MINIMAP;
    public static KeyMapping OPEN_MENU;

    /**
     * Both channels are created on either dist, while the key-mapping listener is added only on
     * the client.
     */
    public EvdeTixMod(IEventBus bus) {
        LOGGER.info("EvdeTix 构造完成");

        // The two predicates check the client side and the server side of the handshake, and both
        // use the same exact-match test.
        EventNetworkChannel channel = NetworkRegistry.newEventChannel(CHANNEL, () -> PROTOCOL_VERSION,
                v -> PROTOCOL_VERSION.equals(v), v -> PROTOCOL_VERSION.equals(v));

        // 接收地图快照（交给 MapDataStore）
        channel.addListener(EvdeTixMod::onPayload);
        // 接收军队状态
        NetworkRegistry.newEventChannel(new ResourceLocation("territoryarmy", "ui"), () -> PROTOCOL_VERSION,
                v -> PROTOCOL_VERSION.equals(v), v -> PROTOCOL_VERSION.equals(v))
                .addListener(EvdeTixMod::onArmyPayload);

        // clientSetup 用 mod bus（FML 生命周期），key 注册也走 mod bus
        bus.addListener(EvdeTixMod::clientSetup);
        if (FMLEnvironment.dist.isClient()) {
            bus.addListener(EvdeTixMod::registerKeyMappings);
        }
    }

    /**
     * Only PLAY_TO_CLIENT packets are read, and the read is capped at 262144. applySnapshot is
     * queued through enqueueWork so it runs on the main client thread, which means exceptions it
     * throws later are not caught by this try. Read failures are only logged at debug level.
     */
    private static void onPayload(NetworkEvent e) {
        NetworkEvent.Context ctx = e.getSource().get();
        try {
            if (ctx.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                FriendlyByteBuf buf = e.getPayload();
                if (buf != null) {
                    String json = buf.m_130136_(262144);
                    ctx.enqueueWork(() -> MapDataStore.applySnapshot(json));
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("map snapshot parse failed", ex);
        }
        // This sits outside the try, so the packet is marked handled even after a failed read or a
        // wrong direction.
        ctx.setPacketHandled(true);
    }

    /**
     * Same shape as onPayload, but it feeds ArmyDataStore; 1 << 18 is the same 262144 cap.
     */
    private static void onArmyPayload(NetworkEvent e) {
        NetworkEvent.Context ctx = e.getSource().get();
        try {
            if (ctx.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                FriendlyByteBuf buf = e.getPayload();
                if (buf != null) {
                    String json = buf.m_130136_(1 << 18);
                    ctx.enqueueWork(() -> ArmyDataStore.apply(json));
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("army snapshot parse failed", ex);
        }
        ctx.setPacketHandled(true);
    }

    private static void clientSetup(FMLClientSetupEvent e) {
        LOGGER.info("EvdeTix clientSetup 被调用");
        // 事件监听器注册到 FORGE bus
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
    }

    /**
     * Each key lands in the "key.categories.evdetix" category with M, Z or N as its default, and
     * must be registered with the event to take effect.
     */
    private static void registerKeyMappings(RegisterKeyMappingsEvent e) {
        LOGGER.info("EvdeTix registerKeyMappings 被调用, 注册 M/Z/N");
        OPEN_MAP = new KeyMapping("key.evdetix.open_map", GLFW.GLFW_KEY_M,
                "key.categories.evdetix");
        TOGGLE_MINIMAP = new KeyMapping("key.evdetix.toggle_minimap", GLFW.GLFW_KEY_Z,
                "key.categories.evdetix");
        OPEN_MENU = new KeyMapping("key.evdetix.open_menu", GLFW.GLFW_KEY_N,
                "key.categories.evdetix");
        e.register(OPEN_MAP);
        e.register(TOGGLE_MINIMAP);
        e.register(OPEN_MENU);
    }

    @Mod.EventBusSubscriber(modid = MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ClientEvents {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Handling only the END phase means each key is checked once per tick, not twice.
            if (e.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // Map and menu open only while mc.f_91080_ is null; otherwise the press is ignored.
            if (OPEN_MAP != null && OPEN_MAP.m_90859_()) {
                if (mc.f_91080_ == null) mc.m_91152_(new MapScreen());
            }
            if (OPEN_MENU != null && OPEN_MENU.m_90859_()) {
                if (mc.f_91080_ == null) mc.m_91152_(new TerritoryUiScreen());
            }
            // The toggle happens first, so the message shows the new state; it is skipped when
            // mc.f_91074_ is null.
            if (TOGGLE_MINIMAP != null && TOGGLE_MINIMAP.m_90859_()) {
                MinimapHud.toggle();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                            Component.m_237113_("[领地地图] 小地图: " + (MinimapHud.isEnabled() ? "开" : "关")), true);
                }
            }
        }

        // HUD 叠加：小地图 + 演习中横幅
        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post e) {
            // The minimap is drawn on every post-GUI event, before any of the banner's early
            // returns.
            MinimapHud.render(e.getGuiGraphics());
            // 演习中横幅（屏幕右下角，避开小地图）
            StatusData st = MapDataStore.status();
            // The banner appears only when a status exists and canCommandNow() is true.
            if (st == null || !st.canCommandNow()) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ != null || mc.f_91074_ == null) return;
            String msg = "🎯 演习中·" + st.drillRole + " · 按 M 打开地图快捷指挥";
            int color = 0xFF55FFFF;
            int w = mc.m_91268_().m_85445_();
            int h = mc.m_91268_().m_85446_();
            // The text is right-aligned 8 px from the right edge and 20 px up from the bottom. For
            // example, w = 854 with text width 200 gives x = 646.
            e.getGuiGraphics().m_280488_(mc.f_91062_, msg, w - mc.f_91062_.m_92895_(msg) - 8, h - 20, color);
        }

        @SubscribeEvent
        public static void onChunkLoad(ChunkEvent.Load e) {
            // Only client levels touch the terrain cache; chunk events from any other level are
            // ignored.
            if (e.getLevel() instanceof ClientLevel) {
                // Load and unload both invalidate by the same chunk key, so a reloaded chunk is
                // rebuilt rather than shown stale.
                TerrainCache.invalidate(e.getChunk().m_7697_());
            }
        }

        @SubscribeEvent
        public static void onChunkUnload(ChunkEvent.Unload e) {
            if (e.getLevel() instanceof ClientLevel) {
                TerrainCache.invalidate(e.getChunk().m_7697_());
            }
        }

        // 登录/登出时清空旧 store 与地形缓存
        @SubscribeEvent
        public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn e) {
            // Login and logout run the same three clears, so data from a previous server never
            // carries over.
            MapDataStore.clearAll();
            ArmyDataStore.clear();
            TerrainCache.clearAll();
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
            MapDataStore.clearAll();
            ArmyDataStore.clear();
            TerrainCache.clearAll();
        }

        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent e) {
            // TpBeaconRenderer does its own stage filtering, so every stage is passed straight
            // through.
            TpBeaconRenderer.onRenderLevelStage(e);
        }
    }
}
