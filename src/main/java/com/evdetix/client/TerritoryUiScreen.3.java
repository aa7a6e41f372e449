package com.evdetix.client;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.PlotInfo;
import com.evdetix.data.SeaAreaInfo;
import com.evdetix.data.StatusData;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * 领地界面
 */
public class TerritoryUiScreen extends Screen {

    private EditBox teamNameBox;
    private EditBox plotNameBox;               // 编辑中的私人土地名称
    private EditBox regionNameBox;             // 当前领土名称 (领地主编辑)
    private String plotOwner = "";             // 选定的土地归属成员
    private int scroll = 0;                    // 列表滚动偏移

    /**
     * Read once when the screen is built; every tab reads from this same object.
     */
    private StatusData st = MapDataStore.status();

    /** 取某 id 的地皮; 找不到返回 null */
    private PlotInfo findPlot(String id) {
        // Linear scan; if ids repeat, the first match wins.
        for (PlotInfo p : st.myPlots) if (p.id.equals(id)) return p;
        return null;
    }
    /** 当前所处维度的 key; 无世界时为 "overworld" */
    private String currentWorld() {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            return MapDataStore.worldKey(this.f_96541_.f_91073_.m_46472_());
        }
        return "overworld";
    }

    private void renderPlots(GuiGraphics g, int x, int cw) {
        // Every tab starts at y = 34 and moves up by the scroll offset, so rows can be drawn above
        // 34.
        int pl = 34 - scroll;
        // With no territory, the plot tab shows only the hint and no list or controls.
        if (st.territory.isEmpty()) {
            g.m_280488_(this.f_96547_, "你还没有领地", x, pl, 0xFFAA55);
            g.m_280488_(this.f_96547_, "私人土地只能由领地成员在领地内分配", x, pl + 12, 0x888888);
            return;
        }
        // A limit of 0 or less means no size limit; e.g. 16 shows "每块 ≤ 16 区块".
        String limit = st.plotMaxChunks > 0 ? ("每块 ≤ " + st.plotMaxChunks + " 区块") : "单块大小不限";
        g.m_280488_(this.f_96547_, "私人土地 (" + st.myPlots.size() + ") · " + limit, x, pl, 0xFF5EC8F0); pl += 12;
        g.m_280488_(this.f_96547_, "仅土地所有者 (及领地主) 可在其上建造/破坏/使用容器与交互", x, pl, 0x888888); pl += 14;
        if (st.canManagePlots) {
            g.m_280488_(this.f_96547_, "土地名称:", x, pl + 3, 0xAAAAAA);
            // The box is moved every frame so that it follows the scroll offset.
            plotNameBox.m_252865_(x + 54); plotNameBox.m_253211_(pl); plotNameBox.m_93674_(120);
            plotNameBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
                (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0.0F);
            btn(g, "plot_pick_owner", "归属: " + (plotOwner.isEmpty() ? "选择成员…" : plotOwner),
                x + 180, pl - 1, 120, plotOwner.isEmpty() ? 0xFF3366AA : 0xFF00AA55);
            pl += 19;
            btn(g, "plot_new", "划定土地…", x, pl, 96, 0xFFAA7A00);
            g.m_280488_(this.f_96547_, "在地图上拖选范围 (须在领地内, 不可与他人的土地重叠)", x + 102, pl + 3, 0x888888);
            pl += 20;
        } else if (st.isLandAdmin) {
            g.m_280488_(this.f_96547_, "你是土地管理员, 可分配/调整私人土地", x, pl, 0x55FF55);
            pl += 14;
        }
        if (st.myPlots.isEmpty()) { g.m_280488_(this.f_96547_, "(暂无私人土地)", x, pl, 0x888888); pl += 14; }
        for (PlotInfo p : st.myPlots) {
            // This needs a non-empty owner UUID, but the match itself is by display name, not by
            // UUID.
            boolean mine = p.ownerUuid != null && !p.ownerUuid.isEmpty() && st.myName.equals(p.owner);
            // A colour of 0 falls back to the default blue, and the alpha byte is forced opaque,
            // e.g. 0x123456 becomes 0xFF123456.
            int col = 0xFF000000 | (p.color == 0 ? 0x5EC8F0 : p.color);
            g.m_280488_(this.f_96547_, "▧「" + p.name + "」 " + p.owner + (mine ? " (我)" : "")
                + " · " + p.cityLabel(), x, pl, col); pl += 10;
            g.m_280488_(this.f_96547_, "   " + p.x1 + "," + p.z1 + " → " + p.x2 + "," + p.z2
                + " · " + (p.chunks > 0 ? (p.chunks + " 区块") : ""), x, pl, 0x999999); pl += 14;
            if (st.canManagePlots) {
                // Two rows advance pl by 10 + 14 = 24, so pl - 25 is the first row's y minus 1,
                // the same one-pixel lift the other row buttons use.
                btn(g, "plot_edit:" + p.id, "编辑", x + cw - 102, pl - 25, 44, 0xFF3366AA);
                btn(g, "plot_del:" + p.id, "收回", x + cw - 54, pl - 25, 44, 0xFFAA3333);
            }
        }
    }

    private void renderRegions(GuiGraphics g, int x, int cw) {
        int ry = 34 - scroll;
        g.m_280488_(this.f_96547_, "🗺 区域命名 / 海域 / 公共区域", x, ry, 0x55FFFF); ry += 12;
        g.m_280488_(this.f_96547_, "地图(M)会显示区域类型与中心坐标; 公共区域仅管理员可设", x, ry, 0x888888);
        ry += 18;
        // 1) 当前领土名称
        g.m_280488_(this.f_96547_, "【我的领地】", x, ry, 0xFFAA00); ry += 12;
        if (st.territory.isEmpty()) { g.m_280488_(this.f_96547_, "你还没有领地", x, ry, 0xFFAA55); ry += 12; }
        else {
            g.m_280488_(this.f_96547_, "领地「" + st.territory + "」 · 区域名称: " + st.myRegionName,
                x, ry, 0xFFFFFF); ry += 12;
            g.m_280488_(this.f_96547_, "类型: 领地 · 中心 (" + st.myCenterX + ", " + st.myCenterZ + ")"
                + (st.isOwner ? "" : " · 仅领地主可改名"), x, ry, 0xAAAAAA); ry += 14;
            if (st.isOwner) {
                regionNameBox.m_252865_(x); regionNameBox.m_253211_(ry);
                regionNameBox.m_93674_(150);
                regionNameBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
                    (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0.0F);
                btn(g, "region_name_save", "保存区域名", x + 156, ry - 1, 82, 0xFF00AA55);
                btn(g, "region_name_clear", "恢复默认", x + 242, ry - 1, 64, 0xFF555555);
                ry += 20;
            }
        }
        ry += 4;
        // 2) 海域 (与城市区划完全独立)
        g.m_280488_(this.f_96547_, "【海域】与城市区划完全独立 (共 " + st.mySeaAreas.size() + " 个)",
            x, ry, 0x2FA8C8); ry += 12;
        if (st.mySeaAreas.isEmpty()) { g.m_280488_(this.f_96547_, "(未划定海域)", x, ry, 0x888888); ry += 12; }
        for (SeaAreaInfo sa : st.mySeaAreas) {
            g.m_280488_(this.f_96547_, "≈ 「" + sa.name + "」 [海域] 中心 (" + sa.centerX + ", " + sa.centerZ
                + ") · (" + sa.x1 + "," + sa.z1 + ")→(" + sa.x2 + "," + sa.z2 + ")", x, ry, 0xFF7FD8F0);
            if (st.canManageSea) {
                btn(g, "sea_edit:" + sa.id, "编辑", x + cw - 102, ry - 1, 44, 0xFF3366AA);
                btn(g, "sea_del:" + sa.id, "删除", x + cw - 54, ry - 1, 44, 0xFFAA3333);
            }
            ry += 15;
        }
        if (st.canManageSea) {
            btn(g, "sea_new", "新设海域…", x, ry, 84, 0xFF2F7A9A);
            g.m_280488_(this.f_96547_, "在地图上拖动圈定, 名称 2-20 位", x + 90, ry + 3, 0x888888);
            ry += 20;
        }
        ry += 4;
        // 3) 公共区域 / 公海
        g.m_280488_(this.f_96547_, "【公共区域 / 公海】(管理员, 不得与领地重叠)", x, ry, 0xFF9AA0A6);
        ry += 12;
        // Public regions are looked up for the current dimension, unlike sea areas, which come
        // from the status data.
        List<NamedRegionInfo> regs = MapDataStore.namedRegions(currentWorld());
        if (regs.isEmpty()) { g.m_280488_(this.f_96547_, "(当前维度暂无命名公共区域)", x, ry, 0x888888); ry += 12; }
        for (NamedRegionInfo n : regs) {
            int col = n.isHighSeas() ? 0xFF6FA8FF : 0xFFCCCCCC;
            g.m_280488_(this.f_96547_, "▦ 「" + n.name + "」[" + n.typeName + "] 中心 (" + n.centerX + ", " + n.centerZ
                + ") · (" + n.x1 + "," + n.z1 + ")→(" + n.x2 + "," + n.z2 + ")", x, ry, col);
            if (st.canManageRegions) {
                btn(g, "pub_edit:" + n.id, "编辑", x + cw - 102, ry - 1, 44, 0xFF3366AA);
                btn(g, "pub_del:" + n.id, "删除", x + cw - 54, ry - 1, 44, 0xFFAA3333);
            }
            ry += 15;
        }
        if (st.canManageRegions) {
            btn(g, "pub_new:public", "新设公共区域…", x, ry, 100, 0xFF555555);
            btn(g, "pub_new:high_seas", "新设公海…", x + 106, ry, 86, 0xFF2F6FD0); ry += 20;
        } else {
            g.m_280488_(this.f_96547_, "管理员可在本页或 /territory admin region set 划定", x, ry, 0x666666); ry += 14;
        }
    }

    // ---------------- 所有领地 ----------------
    private void renderTerritories(GuiGraphics g, int x, int cw) {
        int ly = 34 - scroll;
        g.m_280488_(this.f_96547_, "服务器领地 (" + st.territories.size() + "):", x, ly, 0x55FFFF); ly += 13;
        for (StatusData.TerritoryDto t : st.territories) {
            // Any state other than "war" or "drill" is shown as peace, including unknown values.
            String stTxt = t.state.equals("war") ? "[战争]" : t.state.equals("drill") ? "[演习]" : "[和平]";
            int stCol = t.state.equals("war") ? 0xFFFF5555 : t.state.equals("drill") ? 0xFFFFAA00 : 0xFF55FF55;
            // Levels below 1 are shown as level 1.
            g.m_280488_(this.f_96547_, t.name + " [" + Math.max(1, t.level) + "级] (领地主: " + t.owner + ") 成员 "
                + t.members + "/" + t.maxMembers + " 中心 " + t.centerX + "," + t.centerZ,
                x, ly, 0xFFFFFF);
            g.m_280488_(this.f_96547_, stTxt, x + this.f_96547_.m_92895_(t.name + " [" + Math.max(1, t.level) + "级] (领地主: " + t.owner + ") 成员 " + t.members + "/" + t.maxMembers + " 中心 " + t.centerX + "," + t.centerZ) + 6, ly, stCol);

            boolean self = t.name.equals(st.territory);
            // Applying needs all four: another territory, one not at war, a free member slot, and
            // a player whose role is "none".
            boolean canApply = !self && !t.state.equals("war") && t.members < t.maxMembers && "none".equals(st.role);
            if (canApply) btn(g, "apply:" + t.name, "申请", x + cw - 130, ly - 1, 52, 0xFF00AA55);
            if (st.canDeclareWar && !self && !st.warActive && !"war".equals(t.state)) {
                // Both levels are raised to at least 1 before subtracting, so own level 3 against
                // a level-0 territory gives a gap of 2, not 3.
                int diff = Math.abs(Math.max(1, st.level) - Math.max(1, t.level));
                // This tests the unclamped level, so a territory at level 0 never gets the war
                // button even when the clamped gap is within range.
                if (st.level > 0 && diff <= st.warLevelGap)
                    btn(g, "war:" + t.name, "宣战", x + cw - 74, ly - 1, 52, 0xFFAA3333);
                else
                    g.m_280488_(this.f_96547_, "等级差" + diff + ">" + st.warLevelGap, x + cw - 82, ly + 3, 0xFF888888);
            }
            if (st.canInvite && !self && !st.allied.contains(t.name)) {
                btn(g, "friend:" + t.name, "结盟", x + cw - 18, ly - 1, 16 + this.f_96547_.m_92895_("结盟"));
            }
            // Each territory row is 22 pixels tall, which leaves room for the buttons beside it.
            ly += 22;
        }
    }

    // ---------------- 作战演习 ----------------
    private void renderDrill(GuiGraphics g, int x, int cw) {
        int fy = 34 - scroll;
        if (st.drillActive) {
            g.m_280488_(this.f_96547_, "🎯 演习进行中 · 剩余 " + st.drillRemainMin() + " 分钟",
                x, fy, 0x55FFFF); fy += 12;
            g.m_280488_(this.f_96547_, "我的职位: " + st.drillRole + (st.myTeam.isEmpty() ? "" : " · 队伍: " + st.myTeam),
                x, fy, 0xFFFFFF); fy += 12;
            if (st.isOwner || st.isCommander) {
                btn(g, "drill_end", "结束演习", x, fy, 72, 0xFFAA3333);
            }
            g.m_280488_(this.f_96547_, "M 打开地图 → 右下角快捷指挥 (点击地图设点, 选目标, 下达指令)",
                x, fy + 16, 0x55FF55); fy += 36;
        } else {
            g.m_280488_(this.f_96547_, "当前没有进行中的演习", x, fy, 0xAAAAAA); fy += 12;
            // Starting a drill is not offered while a war is active.
            if (st.canStartDrill && !st.warActive) {
                btn(g, "drill_start", "开始演习 (60分钟)", x, fy, 132, 0xFF00AA55);
                // This hint is fixed text; no cooldown is checked here.
                g.m_280488_(this.f_96547_, "需要 8 小时冷却", x + 138, fy + 4, 0x888888);
            }
            fy += 28;
        }

        // 队伍列表
        g.m_280488_(this.f_96547_, "队伍 (" + st.teams.size() + "):", x, fy, 0x55FF55); fy += 12;
        if (st.teams.isEmpty()) { g.m_280488_(this.f_96547_, "(暂无队伍)", x, fy, 0x888888); fy += 14; }
        for (var t : st.teams) {
            StringBuilder sb = new StringBuilder("• [" + t.name + "]");
            if (!t.leader.isEmpty()) sb.append(" 队长: ").append(t.leader);
            sb.append(" 队员(").append(t.members.size()).append(")");
            g.m_280488_(this.f_96547_, sb.toString(), x, fy, 0xFFFFFF);
            // Team buttons are placed from a point 230 pixels left of the right edge, at offsets
            // 0, 52 and 112.
            int bx = x + cw - 230;
            // Team buttons appear only during a drill; disbanding needs the owner or the
            // commander.
            if (st.drillActive) {
                btn(g, "team_join:" + t.name, "加入", bx, fy - 1, 48, 0xFF00AA55);
                btn(g, "team_lead:" + t.name, "设队长", bx + 52, fy - 1, 56, 0xFF3366AA);
                if (st.isOwner || st.isCommander) {
                    btn(g, "team_del:" + t.name, "解散", bx + 112, fy - 1, 48, 0xFFAA3333);
                }
            }
            fy += 18;
        }

        // 指挥员可见: 创建队伍
        if (st.drillActive && (st.isOwner || st.isCommander)) {
            teamNameBox.m_252865_(x); teamNameBox.m_253211_(fy);
            teamNameBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
                    (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0.0F);
            btn(g, "team_create", "创建队伍", x + 126, fy - 1, 72);
            fy += 20;
        }
        if (st.drillActive) {
            btn(g, "team_leave", "退出当前队伍", x, fy, 96, 0xFF555555); fy += 20;
        }
        if (st.drillActive && st.isOwner) {
            btn(g, "commander", "任命总指挥…", x, fy, 96, 0xFFAA5500);
            g.m_280488_(this.f_96547_, "当前总指挥: " + (st.isCommander ? "你" : drillCommanderName()), x + 100, fy + 3, 0xAAAAAA);
        }
    }

    private String drillCommanderName() {
        // 总指挥名未知, 固定显示 "?"
        for (var m : st.members) if (m.name.equals(st.myName)) { /*占位*/ }
        for (var t : st.teams) if (t.leader.isEmpty()) { /*占位*/ }
        return "?";
    }
}
