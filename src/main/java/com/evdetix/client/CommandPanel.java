/*
 * Keeps one shared, static command toolbar and switches between a drill layout and a war layout
 * based on the current status. render draws the toolbar from the static fields. click hit-tests
 * against the same pixel offsets and then either changes those fields or sends actions through
 * ActionSender. Map code feeds in the command point and route waypoints through setPoint and
 * addRoutePoint, and draws them back with drawPointMarker. Both render and click refresh warMode,
 * so isRouteDrawing reflects whichever of them ran last. Every offset used in click must stay in
 * step with the layout drawn in render.
 */
package com.evdetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.Region;
import com.evdetix.data.StatusData;
import com.evdetix.data.TreasuryInfo;
import com.evdetix.data.ZoneInfo;
import com.evdetix.network.ActionSender;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 指令工具条（演习/战斗双模式）：目标成员/队伍 + 指令枢纽位置 + 进攻/防守/集结。
 * 只管 UI 状态、绘制、命中检测与指令发送。
 */
public final class CommandPanel {

    /**
     * Used both for drawing and for hit-testing, so changing it moves every right-aligned control
     * in both places together.
     */
    public static final int WIDTH = 200;

    /**
     * Holds "all", a team name or a player name, and is sent unchanged as the "target" parameter;
     * targetDisplay only decides how it is shown.
     */
    private static String target = "all";
    /**
     * These are only meaningful while hasPoint is true, and they are floored whenever they are
     * sent.
     */
    private static double pointX, pointZ;
    private static boolean hasPoint;
    private static String pointLabel = "";                       // 已选地点的可读名
    /**
     * Decides which option list and title are shown, and how applyDropdown interprets the row that
     * is picked.
     */
    private static String dropdownKind;                           // 当前展开的下拉: "target"/"location"/"route"/null
    private static boolean warMode;                                // 最近一次渲染/点击时是否战斗模式（供地图点击写点用）
    // 手绘路线（路点列表，按下达顺序；进攻时随指令下发，末端为地图点下的进攻点）
    private static final List<double[]> routePoints = new ArrayList<>();
    /**
     * This only takes effect in war mode, because isRouteDrawing also requires warMode.
     */
    private static boolean routeDrawing;
    /**
     * Stores the 16-character abbreviation of the preset label, which is the same form render
     * compares against to tick the selected row.
     */
    private static String routePreset = "";                       // 当前预设路线名（"" 表示无预设）
    // 战斗模式下：是否把指令与路线同步派遣给己方所有可指挥小队（对接军团系统）
    private static boolean dispatchArmy;

    private CommandPanel() {
    }

    /**
     * pointX and pointZ are left as they are, but they are ignored while hasPoint is false.
     */
    public static void reset() {
        target = "all";
        hasPoint = false;
        pointLabel = "";
        dropdownKind = null;
        warMode = false;
        routePoints.clear();
        routeDrawing = false;
        routePreset = "";
        dispatchArmy = false;
    }

    public static boolean hasPoint() {
        return hasPoint;
    }

    public static void setPoint(double x, double z) {
        pointX = x;
        pointZ = z;
        hasPoint = true;
        // A point set from the map has no name, so any label left over from a location pick is
        // dropped; the route is not touched.
        pointLabel = "";
    }

    /** 手绘路线模式开启时返回 true（地图点击改为加路点） */
    public static boolean isRouteDrawing() {
        // Requiring warMode means that leaving war mode stops map clicks from adding waypoints,
        // even though routeDrawing itself stays set.
        return warMode && routeDrawing;
    }

    public static void addRoutePoint(double x, double z) {
        // The route is capped at 16 waypoints; further points are dropped silently and the caller
        // is not told.
        if (routePoints.size() >= 16) return;
        routePoints.add(new double[]{x, z});
        routePreset = "";                  // 手动改路线即脱离预设
    }

    /**
     * Returns whether a waypoint was actually removed, so an empty route reports false.
     */
    public static boolean removeLastRoutePoint() {
        if (routePoints.isEmpty()) return false;
        routePoints.remove(routePoints.size() - 1);
        routePreset = "";
        return true;
    }

    /** 面板总高度（含标题与必要说明，按当前模式；下拉按钮不占行） */
    public static int height(StatusData s) {
        // Each height must reach past the last text row (top+108 in war, top+79 in drill); click
        // reuses the same value for its outer bounds.
        return isWar(s) ? 134 : 92;
    }

    public static int height() {
        return height(MapDataStore.status());
    }

    private static boolean isWar(StatusData s) {
        // A running drill forces the drill layout even during a war, and the war layout also needs
        // command permission.
        return s.warActive && s.canWarCommand && !s.drillActive;
    }

    /** 目标候选：全体 + 当前模式的队伍 + 当前模式范围内可见玩家。 */
    private static List<String> targetOptions(StatusData s) {
        // Team names come first and members and leaders after, using two passes over the teams;
        // list.contains prevents duplicates. A team with an empty scope appears in both modes.
        // Example: in war, team A (scope "war", members p1 and p2, leader p1) plus a drill-only
        // team B gives [all, A, p1, p2].
        List<String> list = new ArrayList<>();
        list.add("all");
        boolean war = isWar(s);
        for (StatusData.TeamDto t : s.teams) {
            boolean scoped = war ? ("war".equals(t.scope) || t.scope.isEmpty()) : ("drill".equals(t.scope) || t.scope.isEmpty());
            if (scoped) list.add(t.name);
        }
        for (StatusData.TeamDto t : s.teams) {
            boolean scoped = war ? ("war".equals(t.scope) || t.scope.isEmpty()) : ("drill".equals(t.scope) || t.scope.isEmpty());
            if (!scoped) continue;
            for (String m : t.members) if (!list.contains(m)) list.add(m);
            if (!t.leader.isEmpty() && !list.contains(t.leader)) list.add(t.leader);
        }
        return list;
    }

    private static String targetDisplay(StatusData s, String tok) {
        if ("all".equals(tok)) return "全体";
        // A token that matches a team name is shown as a team even if a player has the same name;
        // anything unmatched is shown as a player.
        for (StatusData.TeamDto t : s.teams) {
            if (t.name.equals(tok)) return "队伍[" + tok + "]";
        }
        return "玩家[" + tok + "]";
    }

    /** 从战报(warParts)里提取敌对方单位名。按「我方阵营=myWarSide」判敌, 剔除我方;
     *  无我方信息(myWarSide 空)或对方阵营未知时不收录。 */
    private static Set<String> enemyNames(StatusData s) {
        // A LinkedHashSet keeps the order of the war parts and drops names that repeat.
        Set<String> names = new LinkedHashSet<>();
        String mySide = s.myWarSide;
        for (StatusData.WarPartDto p : s.warParts) {
            // Any part whose side is null, empty or equals our side is skipped. If our side is null
            // or empty, the set stays empty.
            if (mySide != null && !mySide.isEmpty() && p.side != null && !p.side.isEmpty() && !p.side.equals(mySide)) {
                names.add(p.name);
            }
        }
        return names;
    }

    /** 进攻地点候选: 名称 → 世界坐标。 */
    private static final class LocChoice {
        /**
         * The label is both the row text and the key applyDropdown uses to find the pick again,
         * and the first matching label wins.
         */
        final String label;
        final int x, z;
        LocChoice(String label, int x, int z) {
            this.label = label;
            this.x = x;
            this.z = z;
        }
    }

    /** 进攻地点候选: 敌方城市区域、敌方领地中心、敌方国库, 以及公海区域。
     *  无敌对方信息时一律不给。 */
    private static List<LocChoice> locationChoices(StatusData s) {
        List<LocChoice> out = new ArrayList<>();
        Set<String> enemy = enemyNames(s);
        // Returning early here also hides the high-seas entries, which do not depend on the enemy
        // set.
        if (enemy.isEmpty()) return out;
        String world = mapWorld();
        for (ZoneInfo z : MapDataStore.zones(world)) {
            if (!enemy.contains(z.territory)) continue;          // 只收敌方区域
            // Level 1 is shown as a capital, 2 as a medium city, and any other level as a small
            // city.
            String cls = z.level == 1 ? "首都" : z.level == 2 ? "中型城市" : "小型城市";
            // The centre is the integer average of the corners. For example, x1=100 and x2=201
            // give 150; for negatives, -101 and -200 give -150 because division truncates toward
            // zero.
            out.add(new LocChoice("⚔ " + z.territory + " · " + z.name + " [" + cls + "]",
                    (z.x1 + z.x2) / 2, (z.z1 + z.z2) / 2));
        }
        for (Region r : MapDataStore.regions(world)) {
            if (!enemy.contains(r.name)) continue;
            out.add(new LocChoice("🏰 " + r.label() + " · 领地中心", r.centerX, r.centerZ));
        }
        // Treasuries are not filtered by world, and they rely on their own enemy flag rather than
        // on the enemy name set.
        for (TreasuryInfo t : MapDataStore.treasuries()) {
            if (!t.enemy) continue;                              // 只敌国库可进攻点
            out.add(new LocChoice("📦 " + t.territory + " · 国库", t.x, t.z));
        }
        for (NamedRegionInfo n : MapDataStore.namedRegions(world)) {
            if (!n.isHighSeas()) continue;
            out.add(new LocChoice("≈ 公海 · " + n.name, n.centerX, n.centerZ));
        }
        return out;
    }

    private static String mapWorld() {
        var mc = Minecraft.m_91087_();
        // When no level is loaded, the zone, region and named-region lookups fall back to the
        // "overworld" key.
        if (mc.f_91073_ == null) return "overworld";
        return MapDataStore.worldKey(mc.f_91073_.m_46472_());
    }

    /** 预设路线：取自军团/小队的现有路线（少于两点则不成候选） */
    private static final class RoutePreset {
        final String label;
        final List<double[]> points;
        RoutePreset(String label, List<double[]> points) {
            this.label = label;
            this.points = points;
        }
    }

    /**
     * Armies are listed first, then squads. Routes with fewer than two points are skipped. The
     * list is rebuilt from ArmyDataStore on every call, so if the store changes between drawing
     * and clicking, a picked label may resolve differently or not match at all.
     */
    private static List<RoutePreset> routePresets() {
        List<RoutePreset> out = new ArrayList<>();
        ArmyDataStore.Snapshot snap = ArmyDataStore.get();
        for (ArmyDataStore.ArmyDto a : snap.armies) {
            if (a.route.size() < 2) continue;
            // Fresh arrays are built per call, so routePoints never holds the Pos objects from the
            // store.
            List<double[]> pts = new ArrayList<>();
            for (ArmyDataStore.Pos p : a.route) pts.add(new double[]{p.x, p.z});
            out.add(new RoutePreset("军队「" + a.name + "」路线 " + pts.size() + "点", pts));
        }
        for (ArmyDataStore.SquadDto sq : snap.squads) {
            if (sq.route.size() < 2) continue;
            List<double[]> pts = new ArrayList<>();
            for (ArmyDataStore.Pos p : sq.route) pts.add(new double[]{p.x, p.z});
            out.add(new RoutePreset(sq.typeName + " #" + shortId(sq.id) + " 路线 " + pts.size() + "点", pts));
        }
        return out;
    }

    private static String shortId(String id) {
        // Uses at most the first 8 characters, and "-" for a null or empty id.
        return id == null || id.isEmpty() ? "-" : id.substring(0, Math.min(8, id.length()));
    }

    /** 可被指令派遣的己方小队数（有可指挥权限且在编的才能派遣） */
    private static int dispatchableSquads(StatusData s) {
        // This must use the same filter as the dispatch loop in sendWarOrder, so the count shown
        // matches the number of squads dispatched.
        int n = 0;
        for (ArmyDataStore.SquadDto sq : ArmyDataStore.get().squads) {
            if (sq.canCommand && sq.members > 0) n++;
        }
        return n;
    }

    public static void render(GuiGraphics g, StatusData s, int left, int top) {
        Font f = Minecraft.m_91087_().f_91062_;
        // warMode is refreshed before drawing so that map-click handling sees the layout currently
        // on screen.
        warMode = isWar(s);
        g.m_280509_(left - 3, top - 3, left + WIDTH + 3, top + height(s) + 3, 0xCC000000);
        if (warMode) {
            g.m_280488_(f, "⚔ 战争快捷指挥", left + 2, top + 2, 0xFFFF8888);
            g.m_280488_(f, "目标: " + targetDisplay(s, target), left + 2, top + 15, 0xFFFFFF);
            g.m_280509_(left + WIDTH - 18, top + 13, left + WIDTH - 4, top + 24, 0xFF333333);
            g.m_280488_(f, "▾", left + WIDTH - 16, top + 13, 0xFFFFFF);
            // 目标地点行（含：进攻点选择下拉，亦可地图点击设置）
            g.m_280488_(f, abbreviate(hasPoint ? "点: " + (int) pointX + "," + (int) pointZ
                    + (pointLabel.isEmpty() ? "" : " " + pointLabel) : "点击地图设置进攻点", 24),
                    left + 2, top + 28, hasPoint ? 0xFFFFAA : 0x888888);
            g.m_280509_(left + WIDTH - 56, top + 26, left + WIDTH - 4, top + 37, 0xFF333333);
            g.m_280488_(f, "选点▾", left + WIDTH - 50, top + 28, 0xFFFFFF);
            // 路线行：手绘开关 + 下拉选择预设路线（或“无路线”）
            g.m_280488_(f, abbreviate(routePreset.isEmpty()
                            ? (routePoints.isEmpty() ? "路线: 无 (直线)" : "路线: 手绘 " + routePoints.size() + " 点")
                            : "路线: " + routePreset, 22),
                    left + 2, top + 41, routeDrawing ? 0x55FF55 : 0xAAAAAA);
            g.m_280509_(left + WIDTH - 104, top + 39, left + WIDTH - 56, top + 50,
                    routeDrawing ? 0xFF00AA55 : 0xFF333333);
            g.m_280488_(f, "手绘", left + WIDTH - 96, top + 41, 0xFFFFFF);
            g.m_280509_(left + WIDTH - 52, top + 39, left + WIDTH - 4, top + 50, 0xFF333333);
            g.m_280488_(f, "预设▾", left + WIDTH - 46, top + 41, 0xFFFFFF);
            // The buttons look disabled without a point, and click refuses to send in that case
            // too.
            drawBtn(g, "war:attack", left + 2, top + 56, 62, 20, "⚔ 进攻", 0xFFFF4444, hasPoint);
            drawBtn(g, "war:defend", left + 69, top + 56, 62, 20, "🛡 防守", 0xFF4488FF, hasPoint);
            drawBtn(g, "war:rally", left + 136, top + 56, 62, 20, "🚩 集结", 0xFF44AA44, hasPoint);
            // 军团同步：指令+路线同时派遣给己方所有可指挥小队（对接军团系统）
            int canCmdSquads = dispatchableSquads(s);
            String armyTxt = canCmdSquads == 0 ? "军团: 无可指挥小队"
                    : (dispatchArmy ? "☑ 同时派遣军团 (" + canCmdSquads + " 支小队)"
                                    : "☐ 同时派遣军团 (" + canCmdSquads + " 支小队)");
            g.m_280488_(f, armyTxt, left + 2, top + 81,
                    canCmdSquads == 0 ? 0x777777 : (dispatchArmy ? 0x55FF55 : 0xCCCCCC));
            // This row shows, in order of priority: the drawing hint, the hint for clearing the
            // route, then the remaining war time.
            if (routeDrawing) {
                g.m_280488_(f, "左键加路线点 · 右键删一点 · 再点「手绘」结束",
                        left + 2, top + 95, 0x55FF55);
            } else if (!routePoints.isEmpty()) {
                g.m_280488_(f, "清除路线: 点击「预设▾」→ 无路线", left + 2, top + 95, 0x888888);
            } else {
                g.m_280488_(f, "剩余 " + s.warRemainMin() + " 分钟 · 职位 " + s.warRole, left + 2, top + 95, 0xAAAAAA);
            }
            if (dispatchArmy) {
                g.m_280488_(f, "军团将沿路线巡逻/进攻, 终点为上面的进攻点",
                        left + 2, top + 108, 0x88CCFF);
            } else {
                g.m_280488_(f, "指令与路线会同步给同阵营玩家并显示在地图",
                        left + 2, top + 108, 0x888888);
            }
        } else {
            g.m_280488_(f, "🎯 快捷指挥", left + 2, top + 2, 0x55FFFF);
            g.m_280488_(f, "目标: " + targetDisplay(s, target), left + 2, top + 15, 0xFFFFFF);
            g.m_280509_(left + WIDTH - 18, top + 13, left + WIDTH - 4, top + 24, 0xFF333333);
            g.m_280488_(f, "▾", left + WIDTH - 16, top + 13, 0xFFFFFF);
            if (hasPoint) {
                g.m_280488_(f, "点: " + (int) pointX + ", " + (int) pointZ + " (点地图改)", left + 2, top + 27, 0xFFFFAA);
            } else {
                g.m_280488_(f, "点击地图设置指令点", left + 2, top + 27, 0x888888);
            }
            drawBtn(g, "order:attack", left + 2, top + 42, 62, 20, "⚔ 进攻", 0xFFFF4444, hasPoint);
            drawBtn(g, "order:defend", left + 69, top + 42, 62, 20, "🛡 防守", 0xFF4488FF, hasPoint);
            drawBtn(g, "order:rally", left + 136, top + 42, 62, 20, "🚩 集结", 0xFF44AA44, hasPoint);
            g.m_280488_(f, "演习剩余: " + s.drillRemainMin() + " 分钟", left + 2, top + 68, 0xAAAAAA);
            if (!s.myTeam.isEmpty()) {
                g.m_280488_(f, "我的队伍: " + s.myTeam + " (" + s.drillRole + ")", left + 2, top + 79, 0xAAAAAA);
            } else {
                g.m_280488_(f, "我的职位: " + s.drillRole, left + 2, top + 79, 0xAAAAAA);
            }
        }
        // 下拉（目标 / 进攻地点 / 路线）
        if (dropdownKind != null) {
            List<String> opts = dropdownOptions(s);
            // This must be computed the same way as in click, or hit rows will not line up with
            // drawn rows. For example, 3 options give 3 * 12 + 6 = 42 px.
            int dH = opts.size() * 12 + 6;
            // The list opens upward above the panel and is clamped to y=4. Example: top=200 with 3
            // options gives dH=42 and dTop=156; with top=30, dTop becomes 4.
            int dTop = Math.max(4, top - dH - 2);
            g.m_280509_(left - 3, dTop - 3, left + WIDTH + 3, dTop + dH + 3, 0xEE111111);
            g.m_280488_(f, dropdownTitle(), left + 2, dTop, 0x55FFFF);
            for (int i = 0; i < opts.size(); i++) {
                String o = opts.get(i);
                int oy = dTop + 12 + i * 12;
                // Targets match exactly and routes match through the 16-character abbreviation;
                // location rows are never ticked.
                boolean sel = ("target".equals(dropdownKind) && o.equals(target))
                        || ("route".equals(dropdownKind) && abbreviate(o, 16).equals(routePreset));
                int col = sel ? 0x55FF55 : 0xFFFFFF;
                g.m_280488_(f, (sel ? "✓ " : "  ") + abbreviate(o, 28), left + 4, oy, col);
            }
        }
    }

    private static List<String> dropdownOptions(StatusData s) {
        if ("target".equals(dropdownKind)) return targetOptions(s);
        if ("location".equals(dropdownKind)) {
            List<String> names = new ArrayList<>();
            for (LocChoice l : locationChoices(s)) names.add(l.label);
            // The placeholder matches no LocChoice label, so picking it leaves the point
            // unchanged.
            if (names.isEmpty()) names.add("(无可快捷选择的敌方目标)");
            return names;
        }
        if ("route".equals(dropdownKind)) {
            List<String> names = new ArrayList<>();
            // The route list always starts with the no-route entry and ends with the hand-drawn
            // entry, with presets in between; applyDropdown matches those two by their exact text.
            names.add("无路线");
            for (RoutePreset r : routePresets()) names.add(r.label);
            names.add("手绘路线");
            return names;
        }
        return List.of();
    }

    private static String dropdownTitle() {
        // Only called while dropdownKind is non-null; the default branch covers "target".
        return switch (dropdownKind) {
            case "location" -> "选择进攻地点:";
            case "route" -> "选择路线:";
            default -> "选择目标:";
        };
    }

    private static void drawBtn(GuiGraphics g, String id, int x, int y, int w, int h,
                                String label, int color, boolean enabled) {
        // A coloured outer area with an inset inner area of the same size minus 1 px on each side
        // forms the border.
        g.m_280509_(x, y, x + w, y + h, enabled ? color : 0xFF333333);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, enabled ? 0xFF1A1A1A : 0xFF222222);
        int tx = enabled ? 0xFFFFFF : 0x666666;
        Minecraft mc = Minecraft.m_91087_();
        int tw = mc.f_91062_.m_92895_(label);
        // Text is centred by measured width and an 8 px glyph height. Example: w=62 and a 30 px
        // label give x+16.
        g.m_280488_(mc.f_91062_, label, x + (w - tw) / 2, y + (h - 8) / 2, tx);
    }

    /** 处理面板内点击。返回非 null 表示已消费：目标下拉 / 进攻点输入 / 各指令按钮 */
    public static String click(int mx, int my, StatusData s, int left, int top) {
        warMode = isWar(s);
        if (dropdownKind != null) {
            List<String> opts = dropdownOptions(s);
            int dH = opts.size() * 12 + 6;
            int dTop = Math.max(4, top - dH - 2);
            if (mx >= left - 3 && mx <= left + WIDTH + 3 && my >= dTop - 3 && my <= dTop + dH + 3) {
                // floorDiv makes clicks on the title row negative, so nothing is applied but the
                // list still closes. Example: dTop=156 and my=175 give floorDiv(7,12)=0, the first
                // option.
                int idx = Math.floorDiv(my - (dTop + 12), 12);
                // applyDropdown reads dropdownKind, so it must run before the field is cleared on
                // the next line.
                if (idx >= 0 && idx < opts.size()) applyDropdown(s, opts.get(idx));
                dropdownKind = null;
                return "dropdown";
            }
            dropdownKind = null;                   // 点下拉外 → 关闭并继续判定面板其它区域
        }
        // Uses the same 3 px margin as the drawn background.
        if (mx < left - 3 || mx > left + WIDTH + 3 || my < top - 3 || my > top + height(s) + 3) return null;

        // The hit box is 2 px wider on each side than the drawn arrow box.
        if (my >= top + 13 && my <= top + 24 && mx >= left + WIDTH - 20 && mx <= left + WIDTH - 2) {
            dropdownKind = "target";
            return "dropdown";
        }
        if (!warMode) {
            // 演习快捷：点地图即设; 进攻/防守/集结
            if (my >= top + 42 && my <= top + 62) {
                String type = null;
                if (mx >= left + 2 && mx <= left + 64) type = "attack";
                else if (mx >= left + 69 && mx <= left + 131) type = "defend";
                else if (mx >= left + 136 && mx <= left + 198) type = "rally";
                // Without a point, a button click is still consumed as "panel" and nothing is
                // sent.
                if (type != null && hasPoint) {
                    JsonObject p = ActionSender.params("target", target);
                    ActionSender.put(p, "type", type);
                    ActionSender.put(p, "x", Math.floor(pointX));
                    ActionSender.put(p, "z", Math.floor(pointZ));
                    ActionSender.send("drill_order", p);
                    return "order:" + type;
                }
            }
            return "panel";
        }
        // 战斗：进攻点选择下拉 + 手绘开关 / 路线预设下拉 / 三指令按钮
        if (my >= top + 26 && my <= top + 37 && mx >= left + WIDTH - 56 && mx <= left + WIDTH - 4) {
            dropdownKind = "location";
            return "dropdown";
        }
        if (my >= top + 39 && my <= top + 50) {
            if (mx >= left + WIDTH - 104 && mx <= left + WIDTH - 56) {
                // Turning drawing on drops the preset name but keeps the current points, so new
                // waypoints extend them.
                routeDrawing = !routeDrawing;
                if (routeDrawing) routePreset = "";
                return "route_draw";
            }
            if (mx >= left + WIDTH - 52 && mx <= left + WIDTH - 4) {
                dropdownKind = "route";
                return "dropdown";
            }
        }
        // 军团同步开关：无可指挥小队时不可开启(灰显)
        if (my >= top + 81 && my <= top + 93 && dispatchableSquads(s) > 0) {
            dispatchArmy = !dispatchArmy;
            return "army_toggle";
        }
        if (my >= top + 56 && my <= top + 76) {
            String type = null;
            if (mx >= left + 2 && mx <= left + 64) type = "attack";
            else if (mx >= left + 69 && mx <= left + 131) type = "defend";
            else if (mx >= left + 136 && mx <= left + 198) type = "rally";
            if (type != null && hasPoint) {
                sendWarOrder(s, type);
                return "war:" + type;
            }
        }
        return "panel";
    }

    /**
     * The selected text is compared against freshly rebuilt lists, so it must equal a label
     * produced by the same builder.
     */
    private static void applyDropdown(StatusData s, String opt) {
        if ("target".equals(dropdownKind)) {
            target = opt;
            return;
        }
        if ("location".equals(dropdownKind)) {
            for (LocChoice l : locationChoices(s)) {
                if (l.label.equals(opt)) {
                    pointX = l.x;
                    pointZ = l.z;
                    hasPoint = true;
                    // Cut to 14 characters so it fits after the coordinates in the 24-character
                    // point row.
                    pointLabel = abbreviate(l.label, 14);
                    break;
                }
            }
            return;
        }
        if ("route".equals(dropdownKind)) {
            // Clears everything, including drawing mode.
            if ("无路线".equals(opt)) {
                routePoints.clear();
                routePreset = "";
                routeDrawing = false;
                return;
            }
            if ("手绘路线".equals(opt)) {
                routePoints.clear();
                routePreset = "";
                // The next map click in war mode adds a waypoint because isRouteDrawing now
                // returns true.
                routeDrawing = true;          // 进入手绘模式，请在地图点路点
                return;
            }
            for (RoutePreset r : routePresets()) {
                if (r.label.equals(opt)) {
                    routePoints.clear();
                    // Once copied, a later addRoutePoint or removeLastRoutePoint keeps these
                    // points but clears routePreset, so the row then shows a hand-drawn count.
                    routePoints.addAll(r.points);
                    routePreset = abbreviate(opt, 16);
                    routeDrawing = false;
                    return;
                }
            }
        }
    }

    /** 战斗指令：发往服务器，可选同时派遣己方可指挥小队，并在动作栏提示。 */
    private static void sendWarOrder(StatusData s, String type) {
        JsonObject p = ActionSender.params("target", target);
        ActionSender.put(p, "type", type);
        ActionSender.put(p, "x", Math.floor(pointX));
        ActionSender.put(p, "z", Math.floor(pointZ));
        // 手绘路线（按下达顺序，末端=地图点下的进攻点）；无手绘路点时不下发路线
        JsonArray arr = new JsonArray();
        for (double[] r : routePoints) {
            JsonObject o = new JsonObject();
            o.addProperty("x", r[0]);
            o.addProperty("z", r[1]);
            // Every waypoint is sent at y=64, and x and z stay unfloored doubles here.
            o.addProperty("y", 64);
            arr.add(o);
        }
        if (!arr.isEmpty()) p.add("route", arr);
        ActionSender.send("war_order", p);

        // 军团同步：把指令点/路线同步派遣给己方所有可指挥小队。
        // 仅对有可指挥权限且在编的小队下发，每支：清空路线 → 加路线点 → 派遣
        // (有手绘路线→PATROL; 否则 ATTACK)。
        if (dispatchArmy) {
            List<ArmyDataStore.SquadDto> squads = new ArrayList<>();
            for (ArmyDataStore.SquadDto sq : ArmyDataStore.get().squads) {
                if (sq.canCommand && sq.members > 0) squads.add(sq);
            }
            for (ArmyDataStore.SquadDto sq : squads) {
                ActionSender.send("route_clear", ActionSender.params("squad", sq.id));
                // 终点 = 战斗点；有手绘路线则路线(含战斗点)作为巡逻路径
                List<double[]> pts = new ArrayList<>(routePoints);
                pts.add(new double[]{pointX, pointZ});
                for (double[] r : pts) {
                    JsonObject rp = ActionSender.params("squad", sq.id);
                    ActionSender.put(rp, "x", (int) Math.floor(r[0]));
                    ActionSender.put(rp, "y", 64);
                    ActionSender.put(rp, "z", (int) Math.floor(r[1]));
                    ActionSender.send("route_add", rp);
                }
                JsonObject dp = ActionSender.params("squad", sq.id);
                // Without waypoints the squad goes straight to the point with ATTACK; with
                // waypoints the route is used with PATROL.
                ActionSender.put(dp, "order", routePoints.isEmpty() ? "ATTACK" : "PATROL");
                ActionSender.put(dp, "x", (int) Math.floor(pointX));
                ActionSender.put(dp, "y", 64);
                ActionSender.put(dp, "z", (int) Math.floor(pointZ));
                ActionSender.send("dispatch", dp);
            }
        }

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Any type other than attack or defend is labelled as rally.
            String label = "attack".equals(type) ? "进攻" : "defend".equals(type) ? "防守" : "集结";
            // (int) truncates toward zero, so -10.5 is shown as -10 while the value sent through
            // Math.floor was -11.0.
            mc.f_91074_.m_5661_(Component.m_237113_("⚔ 已下达" + label + "指令 → "
                    + (int) pointX + "," + (int) pointZ
                    + (routePoints.isEmpty() ? "" : " · 路线 " + routePoints.size() + " 点")
                    + (dispatchArmy ? " · 已派遣军团" : "")), true);
        }
    }

    private static String abbreviate(String value, int maxLength) {
        if (value == null) return "";
        // The result is at most maxLength characters, with the ellipsis taking the last one, e.g.
        // "abcdefgh" with 5 gives "abcd…". Length counts UTF-16 units, so "🏰" counts as two.
        return value.length() <= maxLength ? value : value.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    /**
     * 在地图上标记指令点（十字标记）；有手绘路点时另画路线与编号路点。
     */
    public static void drawPointMarker(GuiGraphics g, ViewTransform vt, int viewW, int viewH) {
        // Nothing is drawn without a command point, even if waypoints exist.
        if (!hasPoint) return;
        int px = (int) Math.round(vt.toScreenX(pointX, viewW));
        int pz = (int) Math.round(vt.toScreenZ(pointZ, viewH));
        // 手绘路线：线串起路点，路点编号小方点，最后一段连到指令点（进攻点）
        if (!routePoints.isEmpty()) {
            int rc = 0xFFFFAA00;
            // The -1 values are never drawn, because a segment is only drawn from the second
            // waypoint onward.
            int prevX = -1, prevZ = -1;
            for (int i = 0; i < routePoints.size(); i++) {
                double[] r = routePoints.get(i);
                int rx = (int) Math.round(vt.toScreenX(r[0], viewW));
                int rz = (int) Math.round(vt.toScreenZ(r[1], viewH));
                if (i > 0) drawLine(g, prevX, prevZ, rx, rz, rc, viewW, viewH);
                prevX = rx;
                prevZ = rz;
                g.m_280509_(rx - 3, rz - 3, rx + 4, rz + 4, 0xCC000000);
                g.m_280509_(rx - 2, rz - 2, rx + 3, rz + 3, rc);
                g.m_280488_(Minecraft.m_91087_().f_91062_, String.valueOf(i + 1), rx + 5, rz - 4, rc);
            }
            // The last segment joins the final waypoint to the command point, the end of the
            // route.
            drawLine(g, prevX, prevZ, px, pz, rc, viewW, viewH);
        }
        // 指令点: 白底十字 + 红色内芯, 深浅底都可见
        int s = 8;
        g.m_280509_(px - s, pz - 1, px + s, pz + 2, 0xFFFFFFFF);
        g.m_280509_(px - 1, pz - s, px + 2, pz + s, 0xFFFFFFFF);
        g.m_280509_(px - s + 2, pz, px + s - 1, pz + 1, 0xFFFF0000);
        g.m_280509_(px, pz - s + 2, px + 1, pz + s - 1, 0xFFFF0000);
    }

    /** 简易 Bresenham 画线（GuiGraphics 无划线原语），只画视图内的一段 */
    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int viewW, int viewH) {
        // Clipping happens first, and a null result means the segment lies entirely outside the
        // view. The result is read as x0, y0, x1, y1.
        int[] c = MapRenderer.clipToView(x0, y0, x1, y1, viewW, viewH);
        if (c == null) return;
        x0 = c[0]; y0 = c[1]; x1 = c[2]; y1 = c[3];
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        // Standard Bresenham error term. Example: (0,0) to (3,1) draws (0,0), (1,0), (2,1), (3,1),
        // each as a 2×2 block.
        int err = dx - dy;
        int x = x0, y = y0;
        // The guard stops after 2048 steps, so a clipped segment longer than that is drawn only in
        // part.
        for (int guard = 0; guard < 2048; guard++) {
            g.m_280509_(x, y, x + 2, y + 2, color);
            if (x == x1 && y == y1) break;
            int e2 = err * 2;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
        }
    }
}
