/*
 * Draws, after translucent blocks, a translucent beam and a floating label for every visible
 * teleport point in MapDataStore. A point is drawn when its dimension is null, empty or equal to
 * the current world key. renderBeam and renderLabel each push the pose stack, translate to
 * camera-relative coordinates, change render state, then restore that state and pop. The beam runs
 * from the world's minimum height to 320, and the label sits 1.2 blocks above its top, showing the
 * name, horizontal distance from the player and block coordinates.
 */
package com.evdetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evdetix.data.MapDataStore;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;

/**
 * 传送点光柱渲染：为当前维度每个可见 TP 信标在世界中画一根半透明光柱，顶部带名字与坐标标签。
 */
public final class TpBeaconRenderer {
    private TpBeaconRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so filtering to one stage keeps beams from being drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        List<MapDataStore.TpWaypointDto> tps = MapDataStore.teleports();
        if (tps.isEmpty()) return;
        String wk = MapDataStore.worldKey(mc.f_91073_.m_46472_());
        PoseStack pose = event.getPoseStack();
        Camera cam = event.getCamera();
        Vec3 camPos = cam.m_90583_();
        float pt = event.getPartialTick();

        for (MapDataStore.TpWaypointDto tp : tps) {
            if (!tp.visible) continue;
            // A null or empty dimension means the beam shows in every dimension.
            if (tp.dimension != null && !tp.dimension.isEmpty() && !tp.dimension.equals(wk)) continue;
            // Adding 0.5 centres the beam on the block rather than its corner.
            double cx = tp.x + 0.5;
            double cz = tp.z + 0.5;
            // 从世界最低高度向上打一道
            double y0 = mc.f_91073_.m_141937_();
            double y1 = 320;
            // Alpha 0x44 is 68/255 ≈ 0.27 at the base.
            renderBeam(pose, camPos, cx, y0, cz, y1, 0x44FFFF88);
            // 顶部悬浮名字与坐标标签
            renderLabel(pose, cam, mc.f_91062_, tp, cx, tp.y, cz, y1, mc.f_91074_.m_20182_(), camPos);
        }
    }

    /**
     * 画一根从 y0 到 y1 的光柱，中心在 (cx, cz)；相机相对坐标定位避免 float 精度丢失。
     * 顶端透明度为底端的一半。
     */
    private static void renderBeam(PoseStack pose, Vec3 cam, double cx, double y0, double cz, double y1,
                                   int colorArgb) {
        pose.m_85836_();
        // The origin moves to (cx, 0, cz) relative to the camera, so y0 and y1 can be used as
        // absolute heights.
        pose.m_85837_(cx - cam.f_82479_, -cam.f_82480_, cz - cam.f_82481_);
        // 根据相机到光柱的水平方向计算面的朝向
        double dx = cx - cam.f_82479_, dz = cz - cam.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the camera is within 0.001 blocks horizontally, no facing direction can be
        // computed; popping first keeps the stack balanced.
        if (len < 0.001) {
            pose.m_85849_();
            return;
        }
        // w is half the quad width, so each plane is 0.44 blocks wide.
        double w = 0.22;
        // (a, b) is the unit direction from camera to beam, and (nx, nz) is perpendicular to it,
        // so the first plane faces the camera.
        double a = dx / len, b = dz / len;
        // 法线
        double nx = -b, nz = a;
        // 画两个平面：一个垂直于视线，另一个相对旋转 45°
        double[] cxs = {nx, (nx - nz) * 0.7071};
        double[] czs = {nz, (nx + nz) * 0.7071};

        // For 0x44FFFF88 this gives R = 1, G = 1, B ≈ 0.53 and A ≈ 0.27, so Atop ≈ 0.13.
        int r = (colorArgb >> 16) & 0xFF;
        int g = (colorArgb >> 8) & 0xFF;
        int bb = colorArgb & 0xFF;
        int alpha = (colorArgb >> 24) & 0xFF;
        float R = r / 255f, G = g / 255f, B = bb / 255f, A = alpha / 255f;
        float Atop = A * 0.5f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so both faces of each plane show; it is turned back on after the draw.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf = tesselator.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // 两个方向上各画一个四边形
        for (int k = 0; k < 2; k++) {
            double sx = cxs[k], sz = czs[k];
            // 四个角（相机相对坐标）
            buf.m_252986_(pose.m_85850_().m_252922_(), (float)(-sx * w), (float) y0, (float)(-sz * w))
               .m_85950_(R, G, B, A).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), (float)(sx * w), (float) y0, (float)(sz * w))
               .m_85950_(R, G, B, A).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), (float)(sx * w), (float) y1, (float)(sz * w))
               .m_85950_(R, G, B, Atop).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), (float)(-sx * w), (float) y1, (float)(-sz * w))
               .m_85950_(R, G, B, Atop).m_5752_();
        }
        BufferUploader.m_231202_(buf.m_231175_());

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * 在 TP 信标顶部画浮动名字+距离+坐标标签
     */
    private static void renderLabel(PoseStack pose, Camera cam, Font font,
                                    MapDataStore.TpWaypointDto tp, double cx, double cy, double cz, double y1,
                                    Vec3 playerPos, Vec3 camPos) {
        pose.m_85836_();
        // The label origin is placed 1.2 blocks above the beam top, relative to the camera.
        pose.m_85837_(cx - camPos.f_82479_, y1 + 1.2 - camPos.f_82480_, cz - camPos.f_82481_);
        // Rotating by the camera orientation turns the label to face the viewer.
        pose.m_252781_(cam.m_253121_());
        float scale = 0.02f;
        // Negative x and y flip text so it reads upright. At 0.02, a 100-pixel line spans 2
        // blocks.
        pose.m_85841_(-scale, -scale, scale);
        // 玩家距离信息
        double dist = Math.sqrt((cx - playerPos.f_82479_) * (cx - playerPos.f_82479_)
                + (cz - playerPos.f_82481_) * (cz - playerPos.f_82481_));
        // An empty name falls back to a fixed default title.
        String title = tp.name.isEmpty() ? "传送点" : tp.name;
        String line1 = Math.round(dist) + "m";
        String line2 = "(" + tp.x + ", " + tp.y + ", " + tp.z + ")";
        int textColor = 0xFFFFFF88;
        // 用 MultiBufferSource 走 Font 自带的渲染流程（drawInBatch）
        MultiBufferSource.BufferSource buffer =
                Minecraft.m_91087_().m_91269_().m_110104_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        // 简易背景：用四边形画一个半透明黑底
        float w = Math.max(font.m_92895_(title), Math.max(font.m_92895_(line1), font.m_92895_(line2))) / 2f + 4;
        float h = 30f;
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf2 = tesselator.m_85915_();
        buf2.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buf2.m_252986_(mat, -w, -h / 2f, 0).m_85950_(0, 0, 0, 0.55f).m_5752_();
        buf2.m_252986_(mat, w, -h / 2f, 0).m_85950_(0, 0, 0, 0.55f).m_5752_();
        buf2.m_252986_(mat, w, h / 2f, 0).m_85950_(0, 0, 0, 0.55f).m_5752_();
        buf2.m_252986_(mat, -w, h / 2f, 0).m_85950_(0, 0, 0, 0.55f).m_5752_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off, the background and text stay visible through blocks; it is
        // restored at the end.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // The background is drawn before the text, so the text lies on top of it.
        BufferUploader.m_231202_(buf2.m_231175_());
        font.m_271703_(title, -font.m_92895_(title) / 2f, -12f, textColor, false,
                pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.SEE_THROUGH, 0x44000000, 0xF000F0);
        font.m_271703_(line1, -font.m_92895_(line1) / 2f, 0, textColor, false,
                pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.SEE_THROUGH, 0x44000000, 0xF000F0);
        font.m_271703_(line2, -font.m_92895_(line2) / 2f, 10f, 0xFFAAAA66, false,
                pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.SEE_THROUGH, 0x44000000, 0xF000F0);
        buffer.m_109911_();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }
}
