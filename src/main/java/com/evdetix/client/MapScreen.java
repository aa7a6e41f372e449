/*
 * Provides a full-screen map for territory work that does not pause the game: it draws terrain and
 * the shared map layers from MapDataStore, keeps a pannable and zoomable ViewTransform, and runs
 * one editing mode at a time (claim, zone, plot, public region or sea), a route-point picker or a
 * command panel. Each editor opens through a static open method that stores a request in a static
 * field and then constructs a new screen, whose constructor applies the request and clears it. In
 * an editing mode, a left or middle press starts a rectangle and dragging moves its second corner.
 * The save routine floors and sorts the corners into min/max block coordinates and sends them
 * through ActionSender. Mouse, key and character input is routed by hand in a fixed priority:
 * route picker, then editing modes or focused name boxes, then general map controls; render draws
 * layers bottom-up, then the active mode's overlay, the HUD and the route overlay.
 */
package com.evdetix.client;

import com.google.gson.JsonObject;
import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import com.evdetix.network.ActionSender;
import com.evdetix.render.TerrainCache;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** 独立领地地图界面：渲染 + 交互（拖拽/缩放/点选/拖拽圈地/拖拽区划） */
public class MapScreen extends Screen {
    /**
     * Maps between screen pixels and world X/Z; centerX, centerZ and scale are read and written
     * directly by the constructor, panning, zooming and follow code.
     */
    private final ViewTransform view;
    /**
     * When true, render recentres the view on the player every frame, so any code that moves the
     * view for good (dragging, arrow keys, opening an editor on a rectangle, the route picker)
     * must clear it first or its move is overwritten on the next frame.
     */
    private boolean follow = true;
    /**
     * Set by a left or middle press that no mode consumed and cleared on any release; mouseDragged
     * pans only while it is set.
     */
    private boolean dragging;
    /**
     * Zoom is clamped to this range in mouseScrolled, in screen pixels per block as the HUD shows
     * it; the grid is skipped above 2.0 and teleport labels below 0.12.
     */
    private static final double MIN_SCALE = 0.04;
    private static final double MAX_SCALE = 4.0;

    // 圈地模式
    private boolean claimMode;
    /**
     * True from a press in an editing mode until the next release; while set, mouseDragged moves
     * the second corner.
     */
    private boolean rectDragging;
    /**
     * Whether rectX1..rectZ2 hold a rectangle; every save routine and rectangle drawer checks it,
     * and leaving a mode through its setter clears it.
     */
    private boolean hasRect;
    /**
     * World coordinates of the two corners in press/drag order, not sorted; every reader takes min
     * and max, and saves floor them to blocks.
     */
    private double rectX1, rectZ1, rectX2, rectZ2;
    /**
     * Name of a new territory in claim mode; its value is reset to empty whenever init runs or
     * claim mode is left.
     */
    private EditBox nameBox;

    // ============ 领地区划模式 ============
    private boolean zoneMode;
    /**
     * Zone level 1..3 chosen with the panel buttons; an editor request may set any int, which
     * zoneColor draws like level 3 and which is sent unchanged.
     */
    private int zoneLevel = 1;
    /**
     * Empty means a new zone: the save button reads as create, and the id is sent empty to
     * zone_set.
     */
    private String zoneEditId = "";
    private String zoneEditName = "";
    /**
     * Zone name field, created in init from zoneEditName and focused there when zone mode is
     * already on.
     */
    private EditBox zoneNameBox;

    // ============ 私人土地分配模式 ============
    private boolean plotMode;
    /**
     * Empty for a new plot; it picks the save button text and is sent as id with plot_set.
     */
    private String plotEditId = "";
    private String plotEditName = "";
    /**
     * Member the plot is assigned to; it comes only from openPlotEditor, cannot be edited on this
     * screen, and doPlotSave refuses to send while it is empty.
     */
    private String plotEditOwner = "";
    private EditBox plotNameBox;
    /** 由 open*Editor 设置、在下一次构造时消费的待处理编辑请求 */
    private static ZoneEditRequest pendingZone;
    /**
     * Each pending field holds at most one request; the open method writes it and constructs a
     * screen in the same call, and the constructor reads it and sets it to null, so a request is
     * applied to the next MapScreen built.
     */
    private static PlotEditRequest pendingPlot;
    /**
     * Immutable carrier for opening zone mode on an existing or new zone; when hasRect is false
     * the corner values are ignored and the view stays on the player.
     */
    public static class ZoneEditRequest {
        public final String id, name; public final int level, x1, z1, x2, z2; public final boolean hasRect;
        public ZoneEditRequest(String id, String name, int level, int x1, int z1, int x2, int z2, boolean hasRect) {
            this.id = id; this.name = name; this.level = level; this.x1 = x1; this.z1 = z1; this.x2 = x2; this.z2 = z2; this.hasRect = hasRect;
        }
    }
    /** 私人土地编辑请求：id/name/owner(member) + rect */
    public static class PlotEditRequest {
        /**
         * Same carrier shape as ZoneEditRequest, with the owning member in place of a level.
         */
        public final String id, name, owner; public final int x1, z1, x2, z2; public final boolean hasRect;
        public PlotEditRequest(String id, String name, String owner, int x1, int z1, int x2, int z2, boolean hasRect) {
            this.id = id; this.name = name; this.owner = owner; this.x1 = x1; this.z1 = z1; this.x2 = x2; this.z2 = z2; this.hasRect = hasRect;
        }
    }
    /**
     * Stores the request, then replaces the current screen with a fresh MapScreen that consumes it
     * in its constructor; the store must come first because the constructor runs inside this call.
     */
    public static void openZoneEditor(String id, String name, int level, int x1, int z1, int x2, int z2, boolean hasRect) {
        pendingZone = new ZoneEditRequest(id, name, level, x1, z1, x2, z2, hasRect);
        Minecraft.getInstance().setScreen(new MapScreen());
    }
    /**
     * Same handoff as openZoneEditor, for plot mode.
     */
    public static void openPlotEditor(String id, String name, String owner, int x1, int z1, int x2, int z2, boolean hasRect) {
        pendingPlot = new PlotEditRequest(id, name, owner, x1, z1, x2, z2, hasRect);
        Minecraft.getInstance().setScreen(new MapScreen());
    }

    /**
     * Starts at scale 1.0 centred on the player, or on 0,0 with no player, then applies pending
     * requests in a fixed order: zone, plot, region, sea, route picker. Each later editing block
     * clears the mode flags of the earlier ones and overwrites any rectangle, so only the last
     * pending editing mode stays on; the route picker clears no editing mode.
     */
    public MapScreen() {
        super(Component.literal("领地地图"));
        Minecraft mc = Minecraft.getInstance();
        double cx = mc.player != null ? mc.player.getX() : 0;
        double cz = mc.player != null ? mc.player.getZ() : 0;
        this.view = new ViewTransform(cx, cz, 1.0);
        // 消费待处理的区划编辑请求
        ZoneEditRequest zr = pendingZone;
        // Cleared before use so a later screen opened some other way does not replay this request.
        pendingZone = null;
        if (zr != null) {
            zoneMode = true;
            zoneLevel = zr.level;
            zoneEditId = zr.id == null ? "" : zr.id;
            zoneEditName = zr.name == null ? "" : zr.name;
            // With a saved rectangle the view centres on its middle: corners (0,0) and (100,-40)
            // give a centre of (50,-20).
            if (zr.hasRect) {
                hasRect = true;
                rectX1 = zr.x1; rectZ1 = zr.z1; rectX2 = zr.x2; rectZ2 = zr.z2;
                view.centerX = (zr.x1 + zr.x2) / 2.0;
                view.centerZ = (zr.z1 + zr.z2) / 2.0;
                // Without this, render's follow step would snap the view back to the player on the
                // first frame.
                follow = false;
            }
        }
        // 消费待处理的私人土地编辑请求
        PlotEditRequest pr = pendingPlot;
        pendingPlot = null;
        if (pr != null) {
            plotMode = true;
            // Plot mode wins over zone mode if both requests were pending.
            zoneMode = false;
            plotEditId = pr.id == null ? "" : pr.id;
            plotEditName = pr.name == null ? "" : pr.name;
            plotEditOwner = pr.owner == null ? "" : pr.owner;
            if (pr.hasRect) {
                hasRect = true;
                rectX1 = pr.x1; rectZ1 = pr.z1; rectX2 = pr.x2; rectZ2 = pr.z2;
                view.centerX = (pr.x1 + pr.x2) / 2.0;
                view.centerZ = (pr.z1 + pr.z2) / 2.0;
                follow = false;
            }
        }
        // 消费待处理的公共区域编辑请求（管理员）
        RegionEditRequest rr = pendingRegion;
        pendingRegion = null;
        if (rr != null) {
            regionMode = true;
            zoneMode = false; plotMode = false;
            regionEditId = rr.id == null ? "" : rr.id;
            regionEditName = rr.name == null ? "" : rr.name;
            // A null or empty type falls back to public, so the type toggle always shows one of
            // its two choices as selected.
            regionEditType = rr.type == null || rr.type.isEmpty() ? "public" : rr.type;
            if (rr.hasRect) {
                hasRect = true;
                rectX1 = rr.x1; rectZ1 = rr.z1; rectX2 = rr.x2; rectZ2 = rr.z2;
                view.centerX = (rr.x1 + rr.x2) / 2.0;
                view.centerZ = (rr.z1 + rr.z2) / 2.0;
                follow = false;
            }
        }
        // 消费待处理的海域编辑请求（领地主）
        SeaEditRequest sr = pendingSea;
        pendingSea = null;
        if (sr != null) {
            seaMode = true;
            zoneMode = false; plotMode = false; regionMode = false;
            seaEditId = sr.id == null ? "" : sr.id;
            seaEditName = sr.name == null ? "" : sr.name;
            if (sr.hasRect) {
                hasRect = true;
                rectX1 = sr.x1; rectZ1 = sr.z1; rectX2 = sr.x2; rectZ2 = sr.z2;
                view.centerX = (sr.x1 + sr.x2) / 2.0;
                view.centerZ = (sr.z1 + sr.z2) / 2.0;
                follow = false;
            }
        }
        // 军卫路线规划请求
        ArmyRouteRequest ar = pendingArmyRoute;
        pendingArmyRoute = null;
        if (ar != null) {
            armyRouteMode = true;
            // The target keeps its prefix (vehicle:, army: or squad:), which both the click
            // handler and the overlay split on. Follow is turned off up front because in this mode
            // every mouse button adds a point or leaves, so no drag ever turns it off.
            armyRouteTarget = ar.target;
            follow = false;
        }
        CommandPanel.reset(); // 每次打开地图清空命令表单
    }

    /**
     * Returning false keeps the game running behind the map in single-player.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Runs when the screen is shown and again on resize, recreating every name box. The boxes are
     * not added as child widgets, so clicks, keys and characters reach them only through this
     * class's handlers, and the panel drawers set their positions each frame. Edit boxes are
     * refilled from the *EditName fields, which keep the values from the request.
     */
    @Override
    protected void init() {
        nameBox = new EditBox(font, 0, 0, 150, 14, Component.literal("领地名称"));
        // Territory, zone and plot names are capped at 16 characters; region and sea names allow
        // 20.
        nameBox.setMaxLength(16);
        nameBox.setValue("");
        zoneNameBox = new EditBox(font, 0, 0, 120, 14, Component.literal("区划名称"));
        zoneNameBox.setMaxLength(16);
        zoneNameBox.setValue(zoneEditName);
        if (zoneMode) zoneNameBox.setFocused(true);
        plotNameBox = new EditBox(font, 0, 0, 132, 14, Component.literal("土地名称"));
        plotNameBox.setMaxLength(16);
        plotNameBox.setValue(plotEditName);
        if (plotMode) plotNameBox.setFocused(true);

        regionNameBox = new EditBox(font, 0, 0, 150, 14, Component.literal("区域名称"));
        regionNameBox.setMaxLength(20);
        regionNameBox.setValue(regionEditName);
        if (regionMode) regionNameBox.setFocused(true);
        seaNameBox = new EditBox(font, 0, 0, 150, 14, Component.literal("海域名称"));
        seaNameBox.setMaxLength(20);
        seaNameBox.setValue(seaEditName);
        if (seaMode) seaNameBox.setFocused(true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Status is read once per click; the claim panel's annex button and the command panel both
        // use it.
        StatusData st = MapDataStore.status();
        // 军卫路线点选模式
        if (armyRouteMode) {
            // Right or middle click leaves the picker for TerritoryUiScreen(9), the same screen M
            // and ESC open in keyPressed.
            if (button == 1 || button == 2) { // 右键返回整编
                minecraft.setScreen(new TerritoryUiScreen(9));
                return true;
            }
            if (button == 0) {
                // The clicked world point is floored to a block; Y is the floored player Y, or 64
                // with no player, because the map gives no height to pick.
                int wx = (int) Math.floor(view.toWorldX(mouseX, width));
                int wz = (int) Math.floor(view.toWorldZ(mouseY, height));
                int wy = minecraft.player == null ? 64 : (int) Math.floor(minecraft.player.getY());
                JsonObject p = new JsonObject();
                ActionSender.put(p, "x", wx); ActionSender.put(p, "y", wy); ActionSender.put(p, "z", wz);
                // The prefix chooses both the field name and the action: vehicle:ID sends
                // vehicle_waypoint with vehicle=ID, while army: and squad: both send route_add
                // with army or squad set. Any other target, including the empty one from a null
                // argument, sends nothing, and the confirmation below still appears.
                if (armyRouteTarget.startsWith("vehicle:")) {
                    ActionSender.put(p, "vehicle", armyRouteTarget.substring(8));
                    ActionSender.send("vehicle_waypoint", p);
                } else if (armyRouteTarget.startsWith("army:")) {
                    ActionSender.put(p, "army", armyRouteTarget.substring(5));
                    ActionSender.send("route_add", p);
                } else if (armyRouteTarget.startsWith("squad:")) {
                    ActionSender.put(p, "squad", armyRouteTarget.substring(6));
                    ActionSender.send("route_add", p);
                }
                if (minecraft.player != null)
                    minecraft.player.displayClientMessage(Component.literal("📍 路线点已添加 → (" + wx + ", " + wz + ")"), true);
                return true;
            }
            // Other buttons fall through to Screen's default handling.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 公共区域编辑模式（管理员）=====
        if (regionMode) {
            // In each editing mode the name box gets the click first, so clicking into it focuses
            // it without starting a rectangle.
            if (regionNameBox != null && regionNameBox.mouseClicked(mouseX, mouseY, button)) return true;
            int px = regionPanelX(), py = regionPanelY();
            // These hit areas must match the rectangles drawRegionPanel fills, since both are
            // offsets from regionPanelX/Y; the type toggle only changes the local type, which is
            // sent on save.
            if (button == 0) {
                if (inRect(mouseX, mouseY, px + 4, py + 24, 108, 16)) { regionEditType = "public"; return true; }
                if (inRect(mouseX, mouseY, px + 118, py + 24, 108, 16)) { regionEditType = "high_seas"; return true; }
                if (inRect(mouseX, mouseY, px + 4, py + 64, 112, 16)) { doRegionSave(); return true; }
                // Cancel leaves for TerritoryUiScreen(10) and discards the rectangle; nothing is
                // sent.
                if (inRect(mouseX, mouseY, px + 120, py + 64, 70, 16)) { minecraft.setScreen(new TerritoryUiScreen(10)); return true; }
            }
            // A left press that hits no button, or any middle press, starts a new rectangle with
            // both corners on the press point. This replaces any earlier rectangle, including one
            // loaded from the request.
            if (button == 0 || button == 2) {
                rectDragging = true;
                rectX1 = rectX2 = view.toWorldX(mouseX, width);
                rectZ1 = rectZ2 = view.toWorldZ(mouseY, height);
                hasRect = true;
                return true;
            }
            // Right clicks get no special handling in editing modes, so they never reach the
            // teleport branch below.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 海域划定模式（领地主）=====
        if (seaMode) {
            if (seaNameBox != null && seaNameBox.mouseClicked(mouseX, mouseY, button)) return true;
            int px = seaPanelX(), py = seaPanelY();
            if (button == 0) {
                if (inRect(mouseX, mouseY, px + 4, py + 64, 112, 16)) { doSeaSave(); return true; }
                if (inRect(mouseX, mouseY, px + 120, py + 64, 70, 16)) { minecraft.setScreen(new TerritoryUiScreen(10)); return true; }
            }
            if (button == 0 || button == 2) {
                rectDragging = true;
                rectX1 = rectX2 = view.toWorldX(mouseX, width);
                rectZ1 = rectZ2 = view.toWorldZ(mouseY, height);
                hasRect = true;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 私人土地分配模式 =====
        if (plotMode) {
            // Plot and zone cancel only leave the mode and clear the rectangle; the map stays
            // open, unlike region and sea cancel.
            if (plotNameBox.mouseClicked(mouseX, mouseY, button)) return true;
            int px = plotPanelX(), py = plotPanelY();
            if (button == 0) {
                if (inRect(mouseX, mouseY, px + 4, py + 64, 112, 16)) { doPlotSave(); return true; }
                if (inRect(mouseX, mouseY, px + 120, py + 64, 70, 16)) { setPlotMode(false); return true; }
            }
            if (button == 0 || button == 2) {
                rectDragging = true;
                rectX1 = rectX2 = view.toWorldX(mouseX, width);
                rectZ1 = rectZ2 = view.toWorldZ(mouseY, height);
                hasRect = true;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 区划模式 =====
        if (zoneMode) {
            if (zoneNameBox.mouseClicked(mouseX, mouseY, button)) return true;
            int px = zonePanelX(), py = zonePanelY();
            if (button == 0) {
                // Three level buttons, 56 px wide and 60 px apart, starting at px+34: a click at
                // px+100 hits only i=1 (px+94..px+150) and picks level 2. Clicks in the gaps
                // between buttons fall through to rectangle drawing.
                for (int i = 0; i < 3; i++)
                    if (inRect(mouseX, mouseY, px + 34 + i * 60, py + 21, 56, 14)) { zoneLevel = i + 1; return true; }
                if (inRect(mouseX, mouseY, px + 4, py + 64, 100, 16)) { doZoneSave(); return true; }
                if (inRect(mouseX, mouseY, px + 108, py + 64, 70, 16)) { setZoneMode(false); return true; }
            }
            if (button == 0 || button == 2) {
                rectDragging = true;
                rectX1 = rectX2 = view.toWorldX(mouseX, width);
                rectZ1 = rectZ2 = view.toWorldZ(mouseY, height);
                hasRect = true;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 圈地模式 =====
        if (claimMode) {
            // Claim mode uses the same rectangle, but its buttons lead to create, expand or annex
            // through doCreate and doClaim.
            if (nameBox.mouseClicked(mouseX, mouseY, button)) return true;
            int px = claimPanelX(), py = claimPanelY();
            if (button == 0) {
                if (inRect(mouseX, mouseY, px + 4, py + 40, 100, 16)) { doCreate(); return true; }
                // The annex button exists only while status names a territory open for claiming;
                // otherwise that area behaves as empty map and starts a rectangle.
                if (!st.claimOpenFor.isEmpty() && inRect(mouseX, mouseY, px + 108, py + 40, 104, 16)) { doClaim(st); return true; }
                if (inRect(mouseX, mouseY, px + 4, py + 60, 70, 14)) { setClaimMode(false); return true; }
            }
            if (button == 0 || button == 2) {
                rectDragging = true;
                rectX1 = rectX2 = view.toWorldX(mouseX, width);
                rectZ1 = rectZ2 = view.toWorldZ(mouseY, height);
                hasRect = true;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // ===== 命令面板：按钮 / 路线点 / 坐标点选 =====
        if (st.canCommandNow()) {
            // Reached only when no editing mode is on. CommandPanel.click gets the panel's
            // top-left corner, placed at the bottom right with a 10 px margin, and a non-null
            // result means a panel control took the click. Every click in this branch returns
            // true, so the map cannot be dragged while commanding; arrow keys and the wheel still
            // move it.
            if (CommandPanel.click((int) mouseX, (int) mouseY, st, width - CommandPanel.WIDTH - 10, height - CommandPanel.height(st) - 10) != null)
                return true;
            // 路线拖点模式：左键添加航点，右键移除最后一个
            if (CommandPanel.isRouteDrawing()) {
                if (button == 1 || button == 2) CommandPanel.removeLastRoutePoint();
                else if (button == 0) CommandPanel.addRoutePoint(view.toWorldX(mouseX, width), view.toWorldZ(mouseY, height));
                return true;
            }
            // 其余点击：选坐标
            CommandPanel.setPoint(view.toWorldX(mouseX, width), view.toWorldZ(mouseY, height));
            // Any button, right included, sets the target point to the clicked world position.
            return true;
        }
        // When not commanding, left or middle starts panning; the pan itself happens in
        // mouseDragged.
        if (button == 0 || button == 2) { dragging = true; return true; }
        // 右键点击：传送请求
        if (button == 1 && !claimMode && !plotMode && !zoneMode && !regionMode && !seaMode) {
            if (st.canCommandNow()) { return super.mouseClicked(mouseX, mouseY, button); }
            // The teleport target is the clicked point floored to a block, at the floored player Y
            // or 64; the screen closes right after sending so the player sees the result in the
            // world.
            double wx = view.toWorldX(mouseX, width), wz = view.toWorldZ(mouseY, height);
            double wy = minecraft.player != null ? minecraft.player.getY() : 64;
            JsonObject p = new JsonObject();
            ActionSender.put(p, "x", (int) Math.floor(wx));
            ActionSender.put(p, "y", (int) Math.floor(wy));
            ActionSender.put(p, "z", (int) Math.floor(wz));
            ActionSender.send("tp_teleport", p);
            minecraft.setScreen(null);
            if (minecraft.player != null)
                minecraft.player.displayClientMessage(Component.literal("📡 传送请求已发送 → (" + (int) Math.floor(wx) + ", " + (int) Math.floor(wz) + ")"), true);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Ends both panning and rectangle dragging for any button; the rectangle keeps its last
     * corners.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        rectDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the second corner moves and the first stays at the press point, so dragging left or
        // up leaves corner 2 below corner 1; every reader sorts them with min and max.
        if ((claimMode || zoneMode || plotMode || regionMode || seaMode) && rectDragging) {
            rectX2 = view.toWorldX(mouseX, width);
            rectZ2 = view.toWorldZ(mouseY, height);
            return true;
        }
        if (dragging && (button == 0 || button == 2)) {
            follow = false;
            // Dividing screen pixels by scale converts the drag to blocks, and subtracting moves
            // the map with the cursor: 30 px right at scale 0.5 moves the centre 60 blocks toward
            // lower X.
            view.centerX -= dragX / view.scale;
            view.centerZ -= dragY / view.scale;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Each wheel notch multiplies or divides the scale by 1.2; a zero delta counts as zooming
        // out.
        double factor = delta > 0 ? 1.2 : 1 / 1.2;
        // At 0.04, zooming out gives 0.0333, which clamps back to 0.04; the equality test then
        // returns early so the centre is not recomputed.
        double newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.scale * factor));
        if (newScale == view.scale) return true;
        // 以鼠标位置为锚点缩放
        double wxBefore = view.toWorldX(mouseX, width);
        double wzBefore = view.toWorldZ(mouseY, height);
        view.scale = newScale;
        // Solves for the centre that puts the pre-zoom world point back under the cursor, with
        // screen x mapping to centerX + (x - width/2)/scale: a cursor 120 px right of centre 0 at
        // scale 1 marks world 120, and at scale 1.2 the centre becomes 120 - 120/1.2 = 20.
        view.centerX = wxBefore - (mouseX - width / 2.0) / newScale;
        view.centerZ = wzBefore - (mouseY - height / 2.0) / newScale;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 军卫路线模式 M/ESC → 返回整编
        if (armyRouteMode && (keyCode == GLFW.GLFW_KEY_M || keyCode == GLFW.GLFW_KEY_ESCAPE)) {
            // M and ESC leave the route picker before any other key handling, even while a name
            // box has focus.
            minecraft.setScreen(new TerritoryUiScreen(9));
            return true;
        }
        // 输入框焦点优先（区域/私人/区划/领地名称输入）
        if (plotNameBox != null && plotNameBox.isFocused()) {
            // While a name box has focus it takes every key, so M, C, F and the arrows type text
            // or are ignored instead of acting on the map. ENTER saves the mode that owns the box,
            // and ESC only drops focus, so a second ESC closes the screen. Boxes are checked in
            // the order plot, zone, region, sea, then territory name.
            if (keyCode == GLFW.GLFW_KEY_ENTER) { doPlotSave(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { plotNameBox.setFocused(false); return true; }
            plotNameBox.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        if (zoneNameBox != null && zoneNameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER) { doZoneSave(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { zoneNameBox.setFocused(false); return true; }
            zoneNameBox.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        if (regionNameBox != null && regionNameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER) { doRegionSave(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { regionNameBox.setFocused(false); return true; }
            regionNameBox.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        if (seaNameBox != null && seaNameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER) { doSeaSave(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { seaNameBox.setFocused(false); return true; }
            seaNameBox.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        // ENTER in the territory name runs doCreate, which returns without a message until a
        // rectangle exists.
        if (nameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER) { doCreate(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { nameBox.setFocused(false); return true; }
            nameBox.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        // Without a focused box, M and ESC close the map entirely, even in an editing mode, and
        // any unsaved rectangle is lost.
        if (keyCode == GLFW.GLFW_KEY_M || keyCode == GLFW.GLFW_KEY_ESCAPE) { // M 或 ESC 关闭
            minecraft.setScreen(null);
            return true;
        }
        // C toggles claim mode; turning it on ends whatever editing mode was active.
        if (keyCode == GLFW.GLFW_KEY_C) { // C 切换圈地模式
            setClaimMode(!claimMode);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_F) { // F 切换跟随
            follow = !follow;
            return true;
        }
        // Arrow keys pan a fixed 16 screen pixels: 16 blocks at scale 1, 400 blocks at scale 0.04.
        double pan = 16 / view.scale;
        if (keyCode == GLFW.GLFW_KEY_UP) { follow = false; view.centerZ -= pan; return true; } // 上
        if (keyCode == GLFW.GLFW_KEY_DOWN) { follow = false; view.centerZ += pan; return true; } // 下
        if (keyCode == GLFW.GLFW_KEY_LEFT) { follow = false; view.centerX -= pan; return true; } // 左
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { follow = false; view.centerX += pan; return true; } // 右
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters follow the same focus priority as keyPressed, so typed text lands in the box
        // whose ENTER would save it.
        if (plotNameBox != null && plotNameBox.isFocused()) { plotNameBox.charTyped(codePoint, modifiers); return true; }
        if (zoneNameBox != null && zoneNameBox.isFocused()) { zoneNameBox.charTyped(codePoint, modifiers); return true; }
        if (regionNameBox != null && regionNameBox.isFocused()) { regionNameBox.charTyped(codePoint, modifiers); return true; }
        if (seaNameBox != null && seaNameBox.isFocused()) { seaNameBox.charTyped(codePoint, modifiers); return true; }
        if (nameBox.isFocused()) { nameBox.charTyped(codePoint, modifiers); return true; }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Turning claim mode on clears the other four mode flags and focuses the territory name;
     * turning it off drops the rectangle and empties the name. Turning it on keeps any rectangle
     * that already exists.
     */
    private void setClaimMode(boolean enabled) {
        this.claimMode = enabled;
        if (enabled) { this.zoneMode = false; this.plotMode = false; this.regionMode = false; this.seaMode = false;
            if (zoneNameBox != null) zoneNameBox.setFocused(false);
            if (plotNameBox != null) plotNameBox.setFocused(false); }
        if (!enabled) {
            hasRect = false;
            rectDragging = false;
            if (nameBox != null) { nameBox.setFocused(false); nameBox.setValue(""); }
        } else if (nameBox != null) {
            nameBox.setFocused(true);
        }
    }

    /**
     * Turning zone mode on clears the other modes and moves focus to the zone name; turning it off
     * drops the rectangle and unfocuses the box, but keeps zoneEditId, zoneEditName and zoneLevel.
     */
    private void setZoneMode(boolean enabled) {
        this.zoneMode = enabled;
        if (enabled) { this.claimMode = false; this.plotMode = false; this.regionMode = false; this.seaMode = false;
            if (nameBox != null) nameBox.setFocused(false);
            if (plotNameBox != null) plotNameBox.setFocused(false);
            if (zoneNameBox != null) zoneNameBox.setFocused(true); }
        else {
            hasRect = false;
            rectDragging = false;
            if (zoneNameBox != null) zoneNameBox.setFocused(false);
        }
    }

    /**
     * Same pattern as setZoneMode for plot mode; plotEditOwner is kept when the mode ends.
     */
    private void setPlotMode(boolean enabled) {
        this.plotMode = enabled;
        if (enabled) { this.claimMode = false; this.zoneMode = false; this.regionMode = false; this.seaMode = false;
            if (nameBox != null) nameBox.setFocused(false);
            if (zoneNameBox != null) zoneNameBox.setFocused(false);
            if (plotNameBox != null) plotNameBox.setFocused(true); }
        else { hasRect = false; rectDragging = false; if (plotNameBox != null) plotNameBox.setFocused(false); }
    }

    // ============ 公共区域编辑模式（管理员）============
    private boolean regionMode;
    /**
     * An empty id means a new region. The type is public or high_seas, set by the panel toggle and
     * sent as it is.
     */
    private String regionEditId = "", regionEditName = "", regionEditType = "public";
    private EditBox regionNameBox;
    /**
     * Filled by openRegionEditor and consumed by the constructor.
     */
    private static RegionEditRequest pendingRegion;
    /**
     * Carrier for a region edit; a null or empty type becomes public in the constructor.
     */
    public static class RegionEditRequest {
        public final String id, name, type; public final int x1, z1, x2, z2; public final boolean hasRect;
        public RegionEditRequest(String id, String name, String type, int x1, int z1, int x2, int z2, boolean hasRect) {
            this.id = id; this.name = name; this.type = type; this.x1 = x1; this.z1 = z1; this.x2 = x2; this.z2 = z2; this.hasRect = hasRect;
        }
    }

    // ============ 海域划定模式（领地主）============
    private boolean seaMode;
    /**
     * An empty id means a new sea area and picks the create label on the save button.
     */
    private String seaEditId = "", seaEditName = "";
    private EditBox seaNameBox;
    private static SeaEditRequest pendingSea;
    public static class SeaEditRequest {
        public final String id, name; public final int x1, z1, x2, z2; public final boolean hasRect;
        public SeaEditRequest(String id, String name, int x1, int z1, int x2, int z2, boolean hasRect) {
            this.id = id; this.name = name; this.x1 = x1; this.z1 = z1; this.x2 = x2; this.z2 = z2; this.hasRect = hasRect;
        }
    }
    /**
     * Same handoff as openZoneEditor: store the request, then construct the screen that consumes
     * it.
     */
    public static void openSeaEditor(String id, String name, int x1, int z1, int x2, int z2, boolean hasRect) {
        pendingSea = new SeaEditRequest(id, name, x1, z1, x2, z2, hasRect);
        Minecraft.getInstance().setScreen(new MapScreen());
    }

    /**
     * Same handoff for the public region editor.
     */
    public static void openRegionEditor(String id, String name, String type, int x1, int z1, int x2, int z2, boolean hasRect) {
        pendingRegion = new RegionEditRequest(id, name, type, x1, z1, x2, z2, hasRect);
        Minecraft.getInstance().setScreen(new MapScreen());
    }

    // ============ 军卫路线规划模式（单击地图加路线点）============
    private boolean armyRouteMode;
    private String armyRouteTarget = ""; // vehicle:uuid / army:id / squad:id
    private static ArmyRouteRequest pendingArmyRoute;
    /**
     * Only the target string is carried; points already on the route are read from ArmyDataStore
     * when the overlay is drawn.
     */
    public static class ArmyRouteRequest { public final String target; public ArmyRouteRequest(String t) { this.target = t; } }
    /**
     * A null target becomes empty, which no click branch matches, so clicks send nothing for it.
     */
    public static void openArmyRoutePicker(String target) {
        pendingArmyRoute = new ArmyRouteRequest(target == null ? "" : target);
        Minecraft.getInstance().setScreen(new MapScreen());
    }

    /**
     * Turning region mode on clears the other modes and unfocuses every other name box; turning it
     * off drops the rectangle and unfocuses the region box.
     */
    private void setRegionMode(boolean on) {
        this.regionMode = on;
        if (on) { this.claimMode = false; this.zoneMode = false; this.plotMode = false; this.seaMode = false;
            if (nameBox != null) nameBox.setFocused(false); if (zoneNameBox != null) zoneNameBox.setFocused(false);
            if (plotNameBox != null) plotNameBox.setFocused(false); if (seaNameBox != null) seaNameBox.setFocused(false);
            if (regionNameBox != null) regionNameBox.setFocused(true); }
        else { hasRect = false; rectDragging = false; if (regionNameBox != null) regionNameBox.setFocused(false); }
    }
    /**
     * Region, sea and plot panels share this origin, 268 px from the right edge and 8 px from the
     * top; both the click hit tests and the drawing use it.
     */
    private int regionPanelX() { return this.width - 268; }
    private int regionPanelY() { return 8; }

    /**
     * Checks run in order, rectangle then name; each failure shows an action-bar message and sends
     * nothing. A valid save floors and sorts the corners, sends admin_region_set, and opens
     * TerritoryUiScreen(10) at once without waiting for a reply.
     */
    private void doRegionSave() {
        if (!regionMode) return;
        if (!hasRect) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(
                    Component.literal("✘ 请先在地图上拖动圈定公共区域范围"), true);
            return;
        }
        String name = regionNameBox != null ? regionNameBox.getValue().trim() : "";
        if (name.isEmpty()) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(
                    Component.literal("✘ 请先输入区域名称"), true);
            return;
        }
        JsonObject p = ActionSender.params("id", regionEditId);
        ActionSender.put(p, "name", name);
        ActionSender.put(p, "type", regionEditType);
        // Corners are sorted, then floored, so a drag from (10.7, -3.2) to (-4.1, 8.9) sends
        // x1=-5, z1=-4, x2=10, z2=8.
        ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("admin_region_set", p);
        minecraft.setScreen(new TerritoryUiScreen(10));
    }

    /**
     * Every mode draws its rectangle the same way: corners sorted in world space, mapped to screen
     * and rounded, a translucent fill, then four 2 px edge strips inside it. The colour is the
     * only difference, and here it depends on the selected type.
     */
    private void drawRegionRect(GuiGraphics g) {
        if (!hasRect) return;
        int color = "high_seas".equals(regionEditType) ? 0x2F6FD0 : 0x9AA0A6; // 公海蓝 / 公共灰
        int sx1 = (int) Math.round(view.toScreenX(Math.min(rectX1, rectX2), width));
        int sz1 = (int) Math.round(view.toScreenZ(Math.min(rectZ1, rectZ2), height));
        int sx2 = (int) Math.round(view.toScreenX(Math.max(rectX1, rectX2), width));
        int sz2 = (int) Math.round(view.toScreenZ(Math.max(rectZ1, rectZ2), height));
        // The high byte of a fill colour is alpha, so OR-ing the RGB with a low alpha gives the
        // translucent fill and with FF the solid border; the +1 includes the pixel at the far
        // corner.
        g.fill(sx1, sz1, sx2 + 1, sz2 + 1, 0x30000000 | color);
        int b = 2;
        g.fill(sx1, sz1, sx2 + 1, sz1 + b, 0xFF000000 | color);
        g.fill(sx1, sz2 + 1 - b, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        g.fill(sx1, sz1, sx1 + b, sz2 + 1, 0xFF000000 | color);
        g.fill(sx2 + 1 - b, sz1, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        // Width and height count the floored blocks that are sent, inclusive of both corners:
        // corners 0 and 9.5 give 10.
        String sizeText = ((int) Math.floor(Math.max(rectX1, rectX2)) - (int) Math.floor(Math.min(rectX1, rectX2)) + 1) + " x "
                + ((int) Math.floor(Math.max(rectZ1, rectZ2)) - (int) Math.floor(Math.min(rectZ1, rectZ2)) + 1) + " 方块";
        int tw = font.width(sizeText);
        // The size label is centred above the rectangle, 10 px above its top edge but never above
        // y=4, so it stays visible when the rectangle reaches the top of the screen.
        int tx = (sx1 + sx2) / 2 - tw / 2, ty = Math.max(4, sz1 - 10);
        g.fill(tx - 2, ty - 1, tx + tw + 2, ty + 9, 0xAA000000);
        g.drawString(font, sizeText, tx, ty, 0xFFFFFFFF);
    }

    /**
     * The panel is redrawn from current state every frame, and the name box is moved into place
     * here because init created it at 0,0; the hit areas in mouseClicked use the same offsets.
     */
    private void drawRegionPanel(GuiGraphics g) {
        int px = regionPanelX(), py = regionPanelY();
        int pw = 270, ph = 100;
        g.fill(px - 3, py - 3, px + pw - 8, py + ph, 0xCC000000);
        g.drawString(font, "▦ 公共区域 / 公海 (管理员)", px + 4, py + 2, 0xFF9AA0A6);
        g.drawString(font, "类型:", px + 4, py + 28, 0xAAAAAA);
        // The selected type's button gets its colour and the other stays grey.
        g.fill(px + 4, py + 24, px + 112, py + 40, "public".equals(regionEditType) ? 0xFF00AA55 : 0xFF333333);
        g.drawString(font, "公共区域", px + 26, py + 28, 0xFFFFFF);
        g.fill(px + 118, py + 24, px + 226, py + 40, "high_seas".equals(regionEditType) ? 0xFF2F6FD0 : 0xFF333333);
        g.drawString(font, "公海", px + 156, py + 28, 0xFFFFFF);
        g.drawString(font, "名称:", px + 4, py + 44, 0xAAAAAA);
        regionNameBox.setX(px + 40); regionNameBox.setY(py + 40); regionNameBox.setWidth(150);
        // The box is given the mouse handler's position, not the mouseX/mouseY that render
        // received.
        regionNameBox.render(g, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0f);
        g.fill(px + 4, py + 64, px + 116, py + 80, 0xFF00AA55);
        // The save button reads as create when the id is empty and as save otherwise.
        g.drawString(font, regionEditId.isEmpty() ? "划定区域" : "保存修改", px + 28, py + 67, 0xFFFFFF);
        g.fill(px + 120, py + 64, px + 190, py + 80, 0xFF555555);
        g.drawString(font, "取消", px + 144, py + 67, 0xFFFFFF);
        g.drawString(font, "拖动地图圈定范围 (不得与领地/其他区域重叠)", px + 4, py + 88, 0x888888);
    }

    /**
     * Turning sea mode on clears the other modes and unfocuses every other name box; turning it
     * off drops the rectangle and unfocuses the sea box.
     */
    private void setSeaMode(boolean on) {
        this.seaMode = on;
        if (on) { this.claimMode = false; this.zoneMode = false; this.plotMode = false; this.regionMode = false;
            if (nameBox != null) nameBox.setFocused(false); if (zoneNameBox != null) zoneNameBox.setFocused(false);
            if (plotNameBox != null) plotNameBox.setFocused(false); if (regionNameBox != null) regionNameBox.setFocused(false);
            if (seaNameBox != null) seaNameBox.setFocused(true); }
        else { hasRect = false; rectDragging = false; if (seaNameBox != null) seaNameBox.setFocused(false); }
    }
    private int seaPanelX() { return this.width - 268; }
    private int seaPanelY() { return 8; }
    /**
     * Same checks and flow as doRegionSave but without a type: rectangle, then name, then sea_set
     * with floored and sorted corners, then TerritoryUiScreen(10).
     */
    private void doSeaSave() {
        if (!seaMode) return;
        if (!hasRect) { if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("✘ 请先在地图上拖动圈定海域范围"), true); return; }
        String name = seaNameBox != null ? seaNameBox.getValue().trim() : "";
        if (name.isEmpty()) { if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("✘ 请先输入海域名称"), true); return; }
        JsonObject p = ActionSender.params("id", seaEditId);
        ActionSender.put(p, "name", name);
        ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("sea_set", p);
        minecraft.setScreen(new TerritoryUiScreen(10));
    }
    /**
     * Same outline and size label as drawRegionRect, in one fixed colour.
     */
    private void drawSeaRect(GuiGraphics g) {
        if (!hasRect) return;
        int color = 0x2FA8C8; // 浅蓝海域
        int sx1 = (int) Math.round(view.toScreenX(Math.min(rectX1, rectX2), width));
        int sz1 = (int) Math.round(view.toScreenZ(Math.min(rectZ1, rectZ2), height));
        int sx2 = (int) Math.round(view.toScreenX(Math.max(rectX1, rectX2), width));
        int sz2 = (int) Math.round(view.toScreenZ(Math.max(rectZ1, rectZ2), height));
        g.fill(sx1, sz1, sx2 + 1, sz2 + 1, 0x30000000 | color);
        int b = 2;
        g.fill(sx1, sz1, sx2 + 1, sz1 + b, 0xFF000000 | color);
        g.fill(sx1, sz2 + 1 - b, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        g.fill(sx1, sz1, sx1 + b, sz2 + 1, 0xFF000000 | color);
        g.fill(sx2 + 1 - b, sz1, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        // Sizes count blocks inclusively: corners -0.5 and 3.2 floor to -1 and 3, which gives 5.
        String sizeText = ((int) Math.floor(Math.max(rectX1, rectX2)) - (int) Math.floor(Math.min(rectX1, rectX2)) + 1) + " x "
                + ((int) Math.floor(Math.max(rectZ1, rectZ2)) - (int) Math.floor(Math.min(rectZ1, rectZ2)) + 1) + " 方块";
        int tw = font.width(sizeText);
        int tx = (sx1 + sx2) / 2 - tw / 2, ty = Math.max(4, sz1 - 10);
        g.fill(tx - 2, ty - 1, tx + tw + 2, ty + 9, 0xAA000000);
        g.drawString(font, sizeText, tx, ty, 0xFFFFFFFF);
    }
    /**
     * The sea panel has only a name box and save/cancel buttons, at the same offsets as the region
     * panel so the shared click code lines up.
     */
    private void drawSeaPanel(GuiGraphics g) {
        int px = seaPanelX(), py = seaPanelY();
        int pw = 270, ph = 100;
        g.fill(px - 3, py - 3, px + pw - 8, py + ph, 0xCC000000);
        g.drawString(font, "≈ 海域划定 (领地主)", px + 4, py + 2, 0xFF2FA8C8);
        g.drawString(font, "海域名称:", px + 4, py + 44, 0xAAAAAA);
        // The sea box sits further right than the region box because its label is longer.
        seaNameBox.setX(px + 64); seaNameBox.setY(py + 40); seaNameBox.setWidth(150);
        seaNameBox.render(g, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0f);
        g.fill(px + 4, py + 64, px + 116, py + 80, 0xFF00AA55);
        g.drawString(font, seaEditId.isEmpty() ? "划定海域" : "保存修改", px + 28, py + 67, 0xFFFFFF);
        g.fill(px + 120, py + 64, px + 190, py + 80, 0xFF555555);
        g.drawString(font, "取消", px + 144, py + 67, 0xFFFFFF);
        g.drawString(font, "拖动地图圈定范围 (须在领地内, 不与城市区划联动)", px + 4, py + 88, 0x888888);
    }

    private int plotPanelX() { return this.width - 268; }
    private int plotPanelY() { return 8; }

    /**
     * The owner is checked before the rectangle and name, since a plot opened without a member can
     * never be saved. zoneId is always sent empty from here, and a successful save goes to
     * TerritoryUiScreen(8).
     */
    private void doPlotSave() {
        if (!plotMode) return;
        if (plotEditOwner == null || plotEditOwner.isEmpty()) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("✘ 未指定土地归属成员"), true);
            return;
        }
        if (!hasRect) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("✘ 请先在地图上拖动圈定土地范围"), true);
            return;
        }
        String name = plotNameBox != null ? plotNameBox.getValue().trim() : "";
        if (name.isEmpty()) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("✘ 请先输入土地名称"), true);
            return;
        }
        JsonObject p = ActionSender.params("id", plotEditId);
        ActionSender.put(p, "name", name);
        ActionSender.put(p, "owner", plotEditOwner);
        ActionSender.put(p, "zoneId", "");
        ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("plot_set", p);
        minecraft.setScreen(new TerritoryUiScreen(8));
    }

    /**
     * Same outline as drawRegionRect, in the plot colour.
     */
    private void drawPlotRect(GuiGraphics g) {
        if (!hasRect) return;
        int color = 0x5EC8F0; // 私人土地用浅蓝区分
        int sx1 = (int) Math.round(view.toScreenX(Math.min(rectX1, rectX2), width));
        int sz1 = (int) Math.round(view.toScreenZ(Math.min(rectZ1, rectZ2), height));
        int sx2 = (int) Math.round(view.toScreenX(Math.max(rectX1, rectX2), width));
        int sz2 = (int) Math.round(view.toScreenZ(Math.max(rectZ1, rectZ2), height));
        g.fill(sx1, sz1, sx2 + 1, sz2 + 1, 0x30000000 | color);
        int b = 2;
        g.fill(sx1, sz1, sx2 + 1, sz1 + b, 0xFF000000 | color);
        g.fill(sx1, sz2 + 1 - b, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        g.fill(sx1, sz1, sx1 + b, sz2 + 1, 0xFF000000 | color);
        g.fill(sx2 + 1 - b, sz1, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        String sizeText = ((int) Math.floor(Math.max(rectX1, rectX2)) - (int) Math.floor(Math.min(rectX1, rectX2)) + 1) + " x "
                + ((int) Math.floor(Math.max(rectZ1, rectZ2)) - (int) Math.floor(Math.min(rectZ1, rectZ2)) + 1) + " 方块";
        int tw = font.width(sizeText);
        int tx = (sx1 + sx2) / 2 - tw / 2, ty = Math.max(4, sz1 - 10);
        g.fill(tx - 2, ty - 1, tx + tw + 2, ty + 9, 0xAA000000);
        g.drawString(font, sizeText, tx, ty, 0xFFFFFFFF);
    }

    /**
     * The owner is shown as plain text; unlike the name it has no input on this screen.
     */
    private void drawPlotPanel(GuiGraphics g) {
        int px = plotPanelX(), py = plotPanelY();
        int pw = 270, ph = 100;
        g.fill(px - 3, py - 3, px + pw - 8, py + ph, 0xCC000000);
        g.drawString(font, "▧ 私人土地分配", px + 4, py + 2, 0xFF5EC8F0);
        g.drawString(font, "归属成员:", px + 4, py + 20, 0xAAAAAA);
        g.drawString(font, plotEditOwner, px + 70, py + 20, 0xFFFFFFFF);
        g.drawString(font, "土地名称:", px + 4, py + 44, 0xAAAAAA);
        // The plot box keeps the 132 px width from init, so only its position is set.
        plotNameBox.setX(px + 70); plotNameBox.setY(py + 40);
        plotNameBox.render(g, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0f);
        g.fill(px + 4, py + 64, px + 116, py + 80, 0xFF00AA55);
        g.drawString(font, plotEditId.isEmpty() ? "分配土地" : "保存修改", px + 28, py + 67, 0xFFFFFF);
        g.fill(px + 120, py + 64, px + 190, py + 80, 0xFF555555);
        g.drawString(font, "取消", px + 144, py + 67, 0xFFFFFF);
        g.drawString(font, "拖动地图圈定范围 (须在领地内, 不可重叠)", px + 4, py + 88, 0x888888);
    }

    /**
     * Zone and claim panels share this narrower origin, 224 px from the right edge.
     */
    private int zonePanelX() { return this.width - 224; }
    private int zonePanelY() { return 8; }

    /**
     * Same checks as the other saves; the level is sent with the corners to zone_set, then the
     * default TerritoryUiScreen opens.
     */
    private void doZoneSave() {
        if (!zoneMode) return;
        if (!hasRect) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(
                    Component.literal("⚠ 请先在地图上拖动圈定区划范围"), true);
            return;
        }
        String name = zoneNameBox != null ? zoneNameBox.getValue().trim() : "";
        if (name.isEmpty()) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(
                    Component.literal("⚠ 请先输入区划名称"), true);
            return;
        }
        JsonObject p = ActionSender.params("id", zoneEditId);
        ActionSender.put(p, "name", name);
        ActionSender.put(p, "level", zoneLevel);
        ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("zone_set", p);
        minecraft.setScreen(new TerritoryUiScreen());
    }

    /**
     * Levels 1 and 2 have their own colours; every other value, level 3 included, uses the
     * default.
     */
    private static int zoneColor(int lv) {
        return switch (lv) { case 1 -> 0xFFD24A; case 2 -> 0xFF9A4A; default -> 0x7FD08A; };
    }

    private void drawZoneRect(GuiGraphics g) {
        if (!hasRect) return;
        int color = zoneColor(zoneLevel);
        int sx1 = (int) Math.round(view.toScreenX(Math.min(rectX1, rectX2), width));
        int sz1 = (int) Math.round(view.toScreenZ(Math.min(rectZ1, rectZ2), height));
        int sx2 = (int) Math.round(view.toScreenX(Math.max(rectX1, rectX2), width));
        int sz2 = (int) Math.round(view.toScreenZ(Math.max(rectZ1, rectZ2), height));
        // The zone fill is a little more transparent than the other modes' fills.
        g.fill(sx1, sz1, sx2 + 1, sz2 + 1, 0x24000000 | color);
        int b = 2;
        g.fill(sx1, sz1, sx2 + 1, sz1 + b, 0xFF000000 | color);
        g.fill(sx1, sz2 + 1 - b, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        g.fill(sx1, sz1, sx1 + b, sz2 + 1, 0xFF000000 | color);
        g.fill(sx2 + 1 - b, sz1, sx2 + 1, sz2 + 1, 0xFF000000 | color);
        String sizeText = ((int) Math.floor(Math.max(rectX1, rectX2)) - (int) Math.floor(Math.min(rectX1, rectX2)) + 1) + " x "
                + ((int) Math.floor(Math.max(rectZ1, rectZ2)) - (int) Math.floor(Math.min(rectZ1, rectZ2)) + 1) + " 方块";
        int tw = font.width(sizeText);
        int tx = (sx1 + sx2) / 2 - tw / 2, ty = Math.max(4, sz1 - 10);
        g.fill(tx - 2, ty - 1, tx + tw + 2, ty + 9, 0xAA000000);
        g.drawString(font, sizeText, tx, ty, 0xFFFFFFFF);
    }

    /**
     * Level buttons here must line up with the loop in mouseClicked: x = px+34+i*60, 56 px wide,
     * rows py+21 to py+35.
     */
    private void drawZonePanel(GuiGraphics g) {
        int px = zonePanelX(), py = zonePanelY();
        int pw = 222, ph = 96;
        g.fill(px - 3, py - 3, px + pw - 4, py + ph, 0xCC000000);
        g.drawString(font, "🏙 区划模式 (范围不限)", px + 4, py + 2, 0xFFFFD24A);
        // 级别按钮
        g.drawString(font, "级别:", px + 4, py + 24, 0xAAAAAA);
        // Names are indexed by level minus one.
        String[] lvName = {"首都", "中型城市", "小型城市"};
        for (int i = 0; i < 3; i++) {
            int bx = px + 34 + i * 60;
            int color = zoneColor(i + 1);
            boolean sel = zoneLevel == i + 1;
            g.fill(bx, py + 21, bx + 56, py + 35, sel ? 0xFF000000 | color : 0xFF333333);
            g.drawString(font, lvName[i], bx + 4, py + 24, sel ? 0xFFFFFFFF : 0xAAAAAA);
        }
        // 名称
        g.drawString(font, "名称:", px + 4, py + 44, 0xAAAAAA);
        // The zone box keeps its 120 px width from init.
        zoneNameBox.setX(px + 40); zoneNameBox.setY(py + 40);
        zoneNameBox.render(g, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0f);
        // 按钮
        g.fill(px + 4, py + 64, px + 104, py + 80, 0xFF00AA55);
        g.drawString(font, zoneEditId.isEmpty() ? "划定区划" : "保存修改", px + 28, py + 67, 0xFFFFFF);
        g.fill(px + 108, py + 64, px + 178, py + 80, 0xFF555555);
        g.drawString(font, "取消", px + 132, py + 67, 0xFFFFFF);
        g.drawString(font, "拖动地图圈定范围 (须在领地内)", px + 4, py + 86, 0x888888);
    }

    private int claimPanelX() { return this.width - 224; }
    private int claimPanelY() { return 8; }

    /**
     * With no rectangle the call does nothing and shows no message. An owner with a territory gets
     * an expansion that sends only the corners and ignores the name box; anyone else must enter a
     * name to create a territory. Both paths leave claim mode, which clears the rectangle and the
     * name.
     */
    private void doCreate() {
        if (!hasRect) return;
        StatusData st = MapDataStore.status();
        // 已有领地 → 拓建圈地
        if (st.isOwner && !st.territory.isEmpty()) {
            JsonObject p = new JsonObject();
            ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
            ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
            ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
            ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
            ActionSender.send("expand_area", p);
            setClaimMode(false);
            return;
        }
        // 无领地 → 创建领地
        String name = nameBox != null ? nameBox.getValue().trim() : "";
        // Only the create path needs a name; an empty trimmed name shows a warning and keeps the
        // rectangle for another try.
        if (name.isEmpty()) {
            if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("⚠ 请先输入领地名称"), true);
            return;
        }
        JsonObject payload = ActionSender.params("name", name);
        ActionSender.put(payload, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(payload, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(payload, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(payload, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("create_territory", payload);
        setClaimMode(false);
    }

    /**
     * Annexation sends the territory named by status along with the corners, using the status read
     * when the click happened.
     */
    private void doClaim(StatusData st) {
        if (!hasRect || st.claimOpenFor.isEmpty()) return;
        JsonObject p = ActionSender.params("territory", st.claimOpenFor);
        ActionSender.put(p, "x1", (int) Math.floor(Math.min(rectX1, rectX2)));
        ActionSender.put(p, "z1", (int) Math.floor(Math.min(rectZ1, rectZ2)));
        ActionSender.put(p, "x2", (int) Math.floor(Math.max(rectX1, rectX2)));
        ActionSender.put(p, "z2", (int) Math.floor(Math.max(rectZ1, rectZ2)));
        ActionSender.send("claim_territory", p);
        setClaimMode(false);
    }

    /**
     * Draws bottom to top: terrain, the 16-block grid, map layers from MapDataStore for the
     * current dimension, markers, the player and teleport markers. Then come at most one mode
     * overlay, the HUD, and the route picker overlay last.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g);
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a world and a player; drawHud and the layers below read both
        // without checks.
        if (mc.level == null || mc.player == null) return;

        // Follow recentres the view before anything is drawn, so every layer in this frame uses
        // the same centre.
        if (follow) {
            view.centerX = mc.player.getX();
            view.centerZ = mc.player.getZ();
        }
        // The terrain cache budget is set each frame just before the terrain is drawn.
        TerrainCache.setBuildBudget(64);
        MapRenderer.drawTerrain(g, mc.level, view, width, height);
        drawGrid(g);
        // Layer data is looked up by this dimension key, so only areas of the current dimension
        // appear.
        String dim = MapDataStore.worldKey(mc.level.dimension());
        // 底层：公共区域 / 公海
        MapRenderer.drawNamedRegions(g, MapDataStore.namedRegions(dim), view, width, height, true);
        MapRenderer.drawRegions(g, MapDataStore.regions(dim), view, width, height, true); // 领地
        MapRenderer.drawSeaAreas(g, MapDataStore.seaAreas(dim), view, width, height, true); // 海域
        MapRenderer.drawZones(g, MapDataStore.zones(dim), view, width, height, true); // 区划
        MapRenderer.drawPlots(g, MapDataStore.plots(dim), view, width, height, true); // 私人土地
        // 航点
        MapRenderer.drawWaypoints(g, MapDataStore.waypoints(dim), view, width, height, mc.player.getX(), mc.player.getZ(), true);
        // 战争路线
        MapRenderer.drawWarRoutes(g, MapDataStore.warRoutes(dim), view, width, height);
        // 盟友/敌国地标
        MapRenderer.drawAllies(g, MapDataStore.status().allies, view, width, height, true);
        MapRenderer.drawEnemies(g, MapDataStore.status().enemies, view, width, height, true);
        // 国库地标
        MapRenderer.drawTreasuries(g, MapDataStore.treasuries(), view, width, height, true);
        // The player arrow is drawn after all areas so it stays on top of them.
        MapRenderer.drawPlayer(g, mc.player.getX(), mc.player.getZ(), mc.player.getYRot(), view, width, height);
        // 传送点标记（名字 + 距离）
        drawTeleportMarkers(g, mc.player.getX(), mc.player.getZ());

        StatusData st = MapDataStore.status();
        // The else-if chain draws one mode overlay, in the same priority as mouseClicked; the
        // command panel appears only when no editing mode is on and status allows commanding now.
        if (regionMode) {
            drawRegionRect(g);
            drawRegionPanel(g);
        } else if (seaMode) {
            drawSeaRect(g);
            drawSeaPanel(g);
        } else if (plotMode) {
            drawPlotRect(g);
            drawPlotPanel(g);
        } else if (zoneMode) {
            drawZoneRect(g);
            drawZonePanel(g);
        } else if (claimMode) {
            drawClaimRect(g, st);
            drawClaimPanel(g, st);
        } else if (st.canCommandNow()) {
            // 命令面板
            CommandPanel.render(g, st, width - CommandPanel.WIDTH - 10, height - CommandPanel.height(st) - 10);
            CommandPanel.drawPointMarker(g, view, width, height);
        }
        // The HUD goes over the mode panels, and the route overlay is drawn after it.
        drawHud(g, mouseX, mouseY);
        // 军卫路线规划覆盖层在 HUD 之上渲染
        if (armyRouteMode) drawArmyRouteOverlay(g);
    }

    /** 军卫路线模式覆盖层：已有路线点标号 + 说明 */
    private void drawArmyRouteOverlay(GuiGraphics g) {
        // Looks the target up in the army snapshot; when the id is not found the point list stays
        // empty and the label shows the raw target.
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        List<ArmyDataStore.Pos> pts = List.of();
        String label = armyRouteTarget;
        if (armyRouteTarget.startsWith("vehicle:")) {
            ArmyDataStore.VehicleDto v = s.vehicle(armyRouteTarget.substring(8));
            // The label shows at most 8 characters of the id: vehicle:1234abcd-ef shows 1234abcd.
            if (v != null) { pts = v.waypoints; label = "载具 #" + armyRouteTarget.substring(8, Math.min(16, armyRouteTarget.length())); }
        } else if (armyRouteTarget.startsWith("army:")) {
            ArmyDataStore.ArmyDto a = s.army(armyRouteTarget.substring(5));
            if (a != null) { pts = a.route; label = "军队「" + a.name + "」"; }
        } else if (armyRouteTarget.startsWith("squad:")) {
            ArmyDataStore.SquadDto sq = s.squad(armyRouteTarget.substring(6));
            // Squad ids are cut the same way, to at most 8 characters after squad:.
            if (sq != null) { pts = sq.route; label = sq.typeName + " #" + armyRouteTarget.substring(6, Math.min(14, armyRouteTarget.length())); }
        }
        // Points are numbered from 1 in list order.
        for (int i = 0; i < pts.size(); i++) {
            ArmyDataStore.Pos p = pts.get(i);
            int sx = (int) Math.round(view.toScreenX(p.x, width));
            int sy = (int) Math.round(view.toScreenZ(p.z, height));
            g.fill(sx - 4, sy - 4, sx + 5, sy + 5, 0xFFFFDD00);
            g.fill(sx - 2, sy - 2, sx + 3, sy + 3, 0xFFAA5500);
            g.drawString(font, String.valueOf(i + 1), sx + 6, sy - 4, 0xFFFFDD00);
        }
        // 顶部说明条
        String h1 = "军团路线规划 · " + label + " · " + pts.size() + " 点", h2 = "左键添加航点 · 右键/ESC 返回整编";
        // The header box fits the wider of the two lines plus 16 px and is centred horizontally.
        int w = Math.max(font.width(h1), font.width(h2)) + 16;
        int hx = (width - w) / 2, hy = 8;
        g.fill(hx - 2, hy - 2, hx + w + 2, hy + 28, 0xCC000000);
        g.fill(hx - 2, hy - 2, hx + w + 2, hy, 0xFFFFDD00);
        g.drawString(font, h1, hx + 6, hy + 3, 0xFFFFDD00);
        g.drawString(font, h2, hx + 6, hy + 15, 0xAAAAAA);
    }

    /**
     * The claim rectangle has the same geometry as the other modes, but a fixed green and a label
     * that also shows the maximum size.
     */
    private void drawClaimRect(GuiGraphics g, StatusData st) {
        if (!hasRect) return;
        int sx1 = (int) Math.round(view.toScreenX(Math.min(rectX1, rectX2), width));
        int sz1 = (int) Math.round(view.toScreenZ(Math.min(rectZ1, rectZ2), height));
        int sx2 = (int) Math.round(view.toScreenX(Math.max(rectX1, rectX2), width));
        int sz2 = (int) Math.round(view.toScreenZ(Math.max(rectZ1, rectZ2), height));
        // 半透明填充 + 描边
        g.fill(sx1, sz1, sx2 + 1, sz2 + 1, 0x2A00FF55);
        int b = 2;
        g.fill(sx1, sz1, sx2 + 1, sz1 + b, 0xFF00FF55);
        g.fill(sx1, sz2 + 1 - b, sx2 + 1, sz2 + 1, 0xFF00FF55);
        g.fill(sx1, sz1, sx1 + b, sz2 + 1, 0xFF00FF55);
        g.fill(sx2 + 1 - b, sz1, sx2 + 1, sz2 + 1, 0xFF00FF55);
        // 尺寸标注
        String sizeText = ((int) Math.floor(Math.max(rectX1, rectX2)) - (int) Math.floor(Math.min(rectX1, rectX2)) + 1) + " x "
                + ((int) Math.floor(Math.max(rectZ1, rectZ2)) - (int) Math.floor(Math.min(rectZ1, rectZ2)) + 1) + " 方块 (最大 " + (st.maxSize / 16) + " 区块)";
        // maxSize is divided by 16 with integer division: 256 shows 16 and 250 shows 15.
        int tw = font.width(sizeText);
        int tx = (sx1 + sx2) / 2 - tw / 2;
        int ty = Math.max(4, sz1 - 10);
        g.fill(tx - 2, ty - 1, tx + tw + 2, ty + 9, 0xAA000000);
        g.drawString(font, sizeText, tx, ty, 0x55FF55);
    }

    /**
     * The panel content depends on status: an owner with a territory sees an expand line instead
     * of the name box, and the annex button appears only while a territory is open for claiming.
     */
    private void drawClaimPanel(GuiGraphics g, StatusData st) {
        int px = claimPanelX(), py = claimPanelY();
        int pw = 222, ph = 78;
        g.fill(px - 3, py - 3, px + pw - 4, py + ph, 0xCC000000);
        g.drawString(font, "⛏ 圈地模式 (C 退出)", px + 4, py + 2, 0x55FF55);

        boolean expand = st.isOwner && !st.territory.isEmpty();
        if (expand) {
            g.drawString(font, "拓建圈地 → 追加到「" + st.territory + "」", px + 4, py + 21, 0x55FF55);
        } else {
            // 名称输入（无领地 → 创建新领地）
            g.drawString(font, "名称:", px + 4, py + 21, 0xAAAAAA);
            nameBox.setX(px + 40); nameBox.setY(py + 17);
            nameBox.render(g, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), 0f);
        }

        // 操作按钮（置于 y+40；拓建蓝色，创建绿色）
        g.fill(px + 4, py + 40, px + 104, py + 56, expand ? 0xFF44AAFF : 0xFF00AA55);
        g.drawString(font, expand ? "拓建圈地" : "创建领地", px + 30, py + 43, 0xFFFFFF);
        // 吞并按钮与剩余时间（开放吞并时）
        if (!st.claimOpenFor.isEmpty()) {
            // The annex button covers px+108..px+212, the area mouseClicked tests only when
            // claimOpenFor is not empty.
            g.fill(px + 108, py + 40, px + 212, py + 56, 0xFFAA5500);
            g.drawString(font, "吞并" + st.claimOpenFor, px + 122, py + 43, 0xFFFFFF);
            g.drawString(font, "剩余 " + st.claimRemainMin() + " 分钟", px + 110, py + 60, 0xFFAA00);
        }
        // Cancel leaves claim mode through setClaimMode(false), which clears the rectangle and the
        // name.
        g.fill(px + 4, py + 60, px + 74, py + 74, 0xFF555555);
        g.drawString(font, "取消", px + 24, py + 63, 0xFFFFFF);
        g.drawString(font, "拖动鼠标圈选区域", px + 80, py + 63, 0x888888);
    }

    /** 世界坐标 16 格网格（用于理解范围） */
    private void drawGrid(GuiGraphics g) {
        if (view.scale > 2.0) return; // 放大过多时不画
        // Grid bounds are the world edges of the screen floored to multiples of 16: a left edge at
        // -37 gives -48, so the first line may fall just off screen.
        int minWx = (int) Math.floor(view.toWorldX(0, width) / 16.0) * 16;
        int maxWx = (int) Math.floor(view.toWorldX(width, width) / 16.0) * 16;
        int minWz = (int) Math.floor(view.toWorldZ(0, height) / 16.0) * 16;
        int maxWz = (int) Math.floor(view.toWorldZ(height, height) / 16.0) * 16;
        for (int wx = minWx; wx <= maxWx; wx += 16) {
            int sx = (int) Math.round(view.toScreenX(wx, width));
            // Lines on multiples of 64 are brighter; Java's % keeps the sign, but -64 % 64 is
            // still 0, so negative multiples match too.
            g.fill(sx, 0, sx + 1, height, wx % 64 == 0 ? 0x30FFFFFF : 0x14FFFFFF);
        }
        for (int wz = minWz; wz <= maxWz; wz += 16) {
            int sz = (int) Math.round(view.toScreenZ(wz, height));
            g.fill(0, sz, width, sz + 1, wz % 64 == 0 ? 0x30FFFFFF : 0x14FFFFFF);
        }
    }

    /**
     * Draws the coordinate panel, the teleport hint, the management hint and the cursor
     * coordinates. It reads mc.level and mc.player without checks and relies on render's early
     * return.
     */
    private void drawHud(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        // 坐标面板
        int x = 8, y = 8, pw = 240, ph = 92;
        g.fill(x - 3, y - 3, x + pw - 8, y + ph, 0xAA000000);
        g.drawString(font, "领地地图 - " + mc.level.dimension().location().getPath(), x, y, 0x55FFFF);
        g.drawString(font, "坐标: " + (int) mc.player.getX() + " " + (int) mc.player.getY() + " " + (int) mc.player.getZ(), x, y + 11, 0xFFFFFF);
        // Scale is shown as screen pixels per block, with two decimals.
        g.drawString(font, "缩放: 1格 = " + String.format("%.2f", view.scale) + "px", x, y + 22, 0xFFFFFF);
        g.drawString(font, "跟随: " + (follow ? "开" : "关") + " (F)", x, y + 33, follow ? 0x55FF55 : 0xFFAA55);
        g.drawString(font, "拖拽平移 · 滚轮缩放 · C圈地 · M/ESC关闭", x, y + 44, 0xAAAAAA);
        // 传送点数量提示
        int tpCount = (int) MapDataStore.teleports().stream().filter(t -> t.visible).count();
        // Only visible teleports are counted, the same ones drawTeleportMarkers draws.
        if (tpCount > 0) {
            String tpHint = "📡 传送点: " + tpCount + " 个 · 右键地图传送";
            g.fill(8, 102, 8 + font.width(tpHint) + 8, 116, 0xAA000000);
            g.drawString(font, tpHint, 12, 104, 0xFFFF88);
        }
        // 区划/土地模式下不显示管理界面提示
        if (!zoneMode && !plotMode) g.drawString(font, "N 管理界面", this.width - 70, 8, 0x55FF55);

        // 鼠标世界坐标
        double mwx = view.toWorldX(mouseX, width);
        double mwz = view.toWorldZ(mouseY, height);
        // Cursor coordinates are floored like the values sent on clicks, so -0.3 shows as -1.
        String mp = "光标: " + (int) Math.floor(mwx) + " " + (int) Math.floor(mwz);
        g.drawString(font, mp, this.width - font.width(mp) - 8, this.height - 14, 0xAAAAAA);
    }

    /**
     * Both edges are inclusive, so a test w wide covers w+1 pixels, one more than a fill drawn
     * with the same numbers.
     */
    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /** 传送点标记：方块 + 名字 + 距离 */
    private void drawTeleportMarkers(GuiGraphics g, double myX, double myZ) {
        List<MapDataStore.TpWaypointDto> wps = MapDataStore.teleports();
        // An empty list ends early.
        if (wps.isEmpty()) return;
        for (MapDataStore.TpWaypointDto wp : wps) {
            if (!wp.visible) continue;
            int sx = (int) Math.round(view.toScreenX(wp.x, width));
            int sy = (int) Math.round(view.toScreenZ(wp.z, height));
            // Markers more than 20 px outside the screen are skipped.
            if (sx < -20 || sy < -20 || sx > width + 20 || sy > height + 20) continue;
            // 方形标记，大小随缩放
            int s = Math.max(3, (int) Math.round(view.scale * 1.2));
            // Half-size s is max(3, round(scale*1.2)): 3 at scale 1 and 5 at scale 4; the black
            // square is one pixel larger on each side to form an outline.
            g.fill(sx - s - 1, sy - s - 1, sx + s + 1, sy + s + 1, 0xFF000000); // 描边
            g.fill(sx - s, sy - s, sx + s, sy + s, 0xFFFFFF88);
            // Labels appear only from scale 0.12 upward and only for named points; the distance is
            // the straight line over X and Z from the player, rounded, so offsets of 30 and 40
            // give 50m.
            if (view.scale >= 0.12 && !wp.name.isEmpty()) {
                double dist = Math.sqrt((wp.x - myX) * (wp.x - myX) + (wp.z - myZ) * (wp.z - myZ));
                String label = wp.name + "  " + Math.round(dist) + "m";
                g.drawString(font, label, sx + s + 3, sy - 5, 0xFFFFFF88);
            }
        }
    }

}
