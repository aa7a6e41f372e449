/*
 * Draws a 72-pixel square minimap in the top-left corner on each GUI frame while it is enabled.
 * The map is centred on the player at a fixed 0.6 pixels per block, with terrain at the bottom,
 * then MapDataStore overlays, the player marker, an "N" label and teleport markers on top.
 * EvdeTixMod's key handler flips enabled through toggle() and reads it back for its chat message.
 */
package com.evdetix.client;

import com.evdetix.data.MapDataStore;
import com.evdetix.render.TerrainCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * HUD 小地图：位于屏幕左上角，显示以玩家为中心的地形 + 领地/区域/地块/集合点。
 * 按 Z 开关显示，默认开启。
 */
public final class MinimapHud {
    private MinimapHud() {}

    /**
     * Static and shared by toggle and isEnabled; it resets to true whenever the class loads.
     */
    private static boolean enabled = true;
    private static final int SIZE = 72; // 方形边长
    private static final int PAD = 6;

    public static void toggle() { enabled = !enabled; }
    public static boolean isEnabled() { return enabled; }

    public static void render(GuiGraphics g) {
        if (!enabled) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // 只在游戏主 HUD（没打开其他 GUI 时）显示；其他 screen 时隐藏避免重叠
        if (mc.f_91080_ != null) return;

        int x0 = PAD, y0 = PAD;
        double px = mc.f_91074_.m_20185_(), pz = mc.f_91074_.m_20189_();

        // At 0.6 px per block, the 72 px square covers about 120 blocks.
        ViewTransform vt = new ViewTransform(px, pz, 0.6); // 小地图固定缩放
        // right and bottom are passed to every MapRenderer call and to toScreenX/toScreenZ as the
        // canvas width and height.
        int right = x0 + SIZE, bottom = y0 + SIZE;

        // 框 + 底
        g.m_280509_(x0 - 1, y0 - 1, x0 + SIZE + 1, y0 + SIZE + 1, 0xFF222222);
        g.m_280509_(x0, y0, x0 + SIZE, y0 + SIZE, 0xFF1A2A1A);

        // 地形（每帧构建预算 12）
        TerrainCache.setBuildBudget(12);
        // The terrain build budget is set on every frame, right before drawTerrain uses the shared
        // cache.
        MapRenderer.drawTerrain(g, mc.f_91073_, vt, right, bottom);

        // 叠加（post=false）
        String wk = MapDataStore.worldKey(mc.f_91073_.m_46472_());
        // wk selects the per-dimension overlay lists; allies, enemies and treasuries are not keyed
        // by wk.
        MapRenderer.drawRegions(g, MapDataStore.regions(wk), vt, right, bottom, false);
        MapRenderer.drawZones(g, MapDataStore.zones(wk), vt, right, bottom, false);
        MapRenderer.drawPlots(g, MapDataStore.plots(wk), vt, right, bottom, false);
        MapRenderer.drawWaypoints(g, MapDataStore.waypoints(wk), vt, right, bottom, px, pz, false);
        MapRenderer.drawAllies(g, MapDataStore.status().allies, vt, right, bottom, false);
        MapRenderer.drawEnemies(g, MapDataStore.status().enemies, vt, right, bottom, false);

        // 军备国库
        MapRenderer.drawTreasuries(g, MapDataStore.treasuries(), vt, right, bottom, false);
        MapRenderer.drawPlayer(g, px, pz, mc.f_91074_.m_146908_(), vt, right, bottom);

        // 顶部放 "N" 作为北向参考
        g.m_280488_(mc.f_91062_, "N", x0 + SIZE - 10, y0 + 2, 0xFF55FF55);

        // 传送点：小方块标记
        for (MapDataStore.TpWaypointDto tp : MapDataStore.teleports()) {
            if (!tp.visible) continue;
            int tpx = (int) Math.round(vt.toScreenX(tp.x, right));
            int tpy = (int) Math.round(vt.toScreenZ(tp.z, bottom));
            // Markers more than 2 px outside the square are skipped; each drawn marker is a 3×3
            // block from tpx-1 to tpx+2.
            if (tpx < x0 - 2 || tpy < y0 - 2 || tpx > x0 + SIZE + 2 || tpy > y0 + SIZE + 2) continue;
            g.m_280509_(tpx - 1, tpy - 1, tpx + 2, tpy + 2, 0xFFFFFF88);
        }
    }
}
