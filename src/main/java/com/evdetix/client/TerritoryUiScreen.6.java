package com.evdetix.client;

import com.evdetix.data.ArmyDataStore;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public class TerritoryUiScreen extends Screen {
    private int scroll;
    private String armySel = "";
    private String squadSel = "";
    private String vehicleSel = "";

    // ---- Army management -----------------------------------------------------
    private EditBox armyNameBox, armyGunBox, armySpacingBox, armyFollowBox, armySplitBox, armyMoveBox;
    // X/Y/Z inputs for the coordinate march.
    private EditBox armyCoordXBox, armyCoordYBox, armyCoordZBox;
    // Optional entity id for vehicle spawning.
    private EditBox armyVehicleTypeBox;
    // Two-step disband: the first click arms, the second confirms.
    private boolean armyDeleteArmed;
    private String armyEngagement = "AGGRESSIVE", armyFormation = "RING";
    private boolean armyAttackMonsters = true;

    /**
     * Draws the army panel top to bottom. Every row is placed from the running yy, so inserting a
     * row means advancing yy by its height, or later rows overlap it.
     */
    private void renderArmy(GuiGraphics g, int cx, int ppw, int mx, int my) {
        ArmyDataStore.Snapshot snapshot = ArmyDataStore.get();
        // Scrolling shifts the whole panel up. A scroll of 20 puts the header at y 14.
        int yy = 34 - this.scroll;
        g.m_280488_(this.f_96547_, "👑 整编 · 军团编制", cx, yy, 0x55FFFF);
        g.m_280488_(this.f_96547_, "身份: " + armyIdentity(snapshot) + " · "
                + (snapshot.combat ? "演习/战争: " + ("war".equals(snapshot.combatKind) ? "战争" : "演习") + "中" : "演习/战争: 未进行"), cx + 130, yy,
                snapshot.combat ? 0x55FF55 : 0x888888);
        yy += 14;
        // An empty own name means no server data has arrived. Nothing else is drawn and no
        // selection fallback runs until it does.
        if (snapshot.myName.isEmpty()) {
            g.m_280488_(this.f_96547_, "等待服务端军团数据…（需要服务端安装 territoryarmy）", cx, yy, 0xFFAA55);
            return;
        }
        g.m_280488_(this.f_96547_, "军队 (" + snapshot.armies.size() + "):", cx, yy, 0xFFAA00); yy += 13;
        if (snapshot.armies.isEmpty()) {
            g.m_280488_(this.f_96547_, "(暂无军队，先创建一个)", cx, yy, 0x888888); yy += 16;
        }
        for (ArmyDataStore.ArmyDto a : snapshot.armies) {
            boolean sel = a.id.equals(this.armySel);
            // The text limit assumes about 6 px per character, with 190 px reserved for the row
            // buttons. For example, ppw 400 gives 35 characters, and narrow panels never drop
            // below 20.
            g.m_280488_(this.f_96547_, abbreviate("• 「" + a.name + "」 指挥官:" + (a.commander.isEmpty() ? "?" : a.commander)
                    + " · " + a.squadIds.size() + "支小队" + (a.territory.isEmpty() ? " · 在野" : " · " + a.territory), Math.max(20, (ppw - 190) / 6)),
                    cx, yy, sel ? 0x55FF55 : 0xFFFFFF);
            btn(g, "army_sel:" + a.id, sel?"已选":"选择", cx+ppw-174, yy-1, 42);
            if (sel && a.canCommand) {
                btn(g, "army_rename", "改名", cx+ppw-128, yy-1, 42);
                // The action id changes with the armed flag, so a single click can only arm the
                // disband, never perform it.
                btn(g, this.armyDeleteArmed ? "army_delete_confirm" : "army_delete_arm", this.armyDeleteArmed ? "确认!" : "解散",
                        cx+ppw-82, yy-1, 42, this.armyDeleteArmed ? 0xFFAA3333 : 0xFF555555);
                if (a.canSetCommander) { btn(g, "army_commander", "指挥官…", cx+ppw-36, yy-1, 42, 0xFFAA5500); }
            }
            yy += 18;
        }
        // create army row
        this.armyNameBox.m_252865_(cx);
        this.armyNameBox.m_253211_(yy);
        this.armyNameBox.m_93674_(122);
        this.armyNameBox.m_88315_(g, mx, my, 0f);
        btn(g, "army_create", "创建军队", cx+128, yy-1, 64, 0xFF00AA55);
        g.m_280488_(this.f_96547_, "输入名称（可留空自动编号）", cx+198, yy+4, 0x888888);
        yy += 22;
        // falls back to the first army when nothing valid is selected
        ArmyDataStore.ArmyDto si = snapshot.army(this.armySel);
        // Writing the fallback back into armySel makes the first army the real selection. Later
        // clicks then target the army that is highlighted.
        if (si==null && !snapshot.armies.isEmpty()) { si = snapshot.armies.get(0); this.armySel = si.id; }
        List<ArmyDataStore.SquadDto> unassigned = snapshot.unassignedSquads();
        g.m_280488_(this.f_96547_, "军队分配 · 未分配小队 (" + unassigned.size() + "):", cx, yy, 0xFFAA00); yy += 13;
        if (unassigned.isEmpty()) { g.m_280488_(this.f_96547_, "(无未分配小队)", cx, yy, 0x888888); yy += 16; }
        for (ArmyDataStore.SquadDto sq : unassigned) {
            g.m_280488_(this.f_96547_, abbreviate(sq.typeName + " #"+armyShort(sq.id) + " · " + sq.members + "人" + (sq.leader.isEmpty()?"":" · 队长:"+sq.leader), Math.max(20, (ppw - 190) / 6)),
                    cx, yy, 0xFFFFFF);
            btn(g, "army_squad_sel:" + sq.id, "选择", cx+ppw-126, yy-1, 42);
            // Assigning needs command over both the selected army and the squad, and is disabled
            // when no army exists.
            armyBtn(g, si!=null && si.canCommand && sq.canCommand, "army_assign:" + sq.id, "编入", cx+ppw-80, yy-1, 42);
            yy += 18;
        }
        // squads of the selected army
        if (si != null) {
            List<ArmyDataStore.SquadDto> ms = snapshot.squadsOf(si.id);
            g.m_280488_(this.f_96547_, "小队分配 · 「"+si.name+"」下辖 ("+ms.size()+"):", cx, yy, 0xFFAA00);
            if (si.canCommand && !ms.isEmpty()) { btn(g, "army_auto_leaders", "快速分队长", cx+ppw-84, yy-1, 78, 0xFFAA5500); }
            yy += 13;
            if (ms.isEmpty()) { g.m_280488_(this.f_96547_, "(暂无小队，可从上方编入或直接招募)", cx, yy, 0x888888); yy += 16; }
            for (ArmyDataStore.SquadDto sq : ms) {
                g.m_280488_(this.f_96547_, abbreviate(sq.typeName + " #"+armyShort(sq.id) + " · " + sq.members + "人 · "+sq.order+" · 队长:" + (sq.leader.isEmpty()?"未任命":sq.leader), Math.max(20, (ppw - 190) / 6)), cx, yy, sq.id.equals(this.squadSel)?0x55FF55:0xFFFFFF);
                btn(g, "army_squad_sel:" + sq.id, "选择", cx+ppw-126, yy-1, 42);
                armyBtn(g, si.canCommand, "army_unassign:" + sq.id, "移出", cx+ppw-80, yy-1, 42);
                yy += 18;
            }
        }
        // squad inspector: details, leader, split and transfer of the selected squad
        ArmyDataStore.SquadDto se = snapshot.squad(this.squadSel);
        // The inspector and every squad-scoped control below depend on squadSel resolving in the
        // current snapshot.
        if (se != null) {
            g.m_280488_(this.f_96547_, "—— 小队详情 #"+armyShort(se.id)+" ——", cx, yy, 0x55FFFF); yy += 12;
            g.m_280488_(this.f_96547_, se.typeName+" · 人数 "+se.members+" · 补给 "+se.supply+" · 命令 "+se.order,
                    cx, yy, 0xFFFFFF); yy += 11;
            g.m_280488_(this.f_96547_, "小队长: "+(se.leader.isEmpty()?"未任命":se.leader)+" · 装备: "+(se.gun.isEmpty()?"兵种默认":se.gun),
                    cx, yy, 0xAAAAAA); yy += 13;
            if (se.canLead) { btn(g, "army_leader_pick", "任命小队长…", cx, yy, 82, 0xFFAA5500); }
            this.armySplitBox.m_252865_(cx+88);
            this.armySplitBox.m_253211_(yy);
            this.armySplitBox.m_93674_(24);
            this.armySplitBox.m_88315_(g, mx, my, 0f);
            armyBtn(g, se.canCommand, "army_split", "拆分", cx+116, yy-1, 44);
            btn(g, "army_move_pick", "调兵到…", cx+164, yy-1, 58, 0xFF3366AA);
            btn(g, "army_merge_pick", "并入…", cx+226, yy-1, 46, 0xFF555555);
            this.armyMoveBox.m_252865_(cx+276);
            this.armyMoveBox.m_253211_(yy);
            this.armyMoveBox.m_93674_(24);
            this.armyMoveBox.m_88315_(g, mx, my, 0f);
            g.m_280488_(this.f_96547_, "调兵数", cx+304, yy+3, 0x777777);
            yy += 19;
        }
        g.m_280488_(this.f_96547_, "兵种招募"+(si==null?"（将自动创建军队）":" → 「"+si.name+"」"), cx, yy, 0xFFAA00); yy += 13;
        {
            // recruit buttons wrap to a new row instead of running past the panel edge
            int sx = cx;
            // With no army at all, recruiting stays enabled because the label says an army will be
            // created. Otherwise the selected army must be commandable.
            boolean canRe = si==null || si.canCommand;
            for (ArmyDataStore.TypeDto t : snapshot.types) {
                String label = t.name+" "+t.soldiers+"人 · "+t.cost;
                int bw = this.f_96547_.m_92895_(label) + 8;
                // Buttons wrap when the next one would pass 4 px inside the right edge. Each
                // button is its text width plus 8, followed by a 4 px gap.
                if (sx + bw > cx+ppw-4) { sx = cx; yy += 18; }
                armyBtn(g, canRe, "army_recruit:"+t.id, label, sx, yy, bw); sx += bw + 4;
            }
            yy += 20;
        }

        g.m_280488_(this.f_96547_, "装备分配（仅 TaCZ / 卓越前线枪械）", cx, yy, 0xFFAA00); yy += 13;
        this.armyGunBox.m_252865_(cx); this.armyGunBox.m_253211_(yy); this.armyGunBox.m_93674_(150);
        this.armyGunBox.m_88315_(g, mx, my, 0f);
        btn(g, "army_gun_pick", "选择枪械…", cx+156, yy-1, 76, 0xFF3366AA);
        armyBtn(g, se!=null && se.canGun, "army_gun_apply", "分配", cx+236, yy-1, 42);
        yy += 20;

        // A selected squad decides by its own flag. Without one, the army must be in combat and
        // commandable. The route preview and patrol button use the same squad-over-army
        // precedence.
        boolean canRoute = se!=null ? se.canRoute : si!=null && si.combat && si.canCommand;
        g.m_280488_(this.f_96547_, "作战路线（仅演习/战争可用）" + (snapshot.combat ? " · 可编辑" : " · 已锁定"), cx, yy,
                canRoute ? 0x55FF55 : 0x888888); yy += 13;
        armyBtn(g, canRoute, "army_route_here", "以我位置添加", cx, yy, 82);
        armyBtn(g, canRoute, "army_route_map", "地图选点", cx+86, yy, 64);
        armyBtn(g, canRoute, "army_route_clear", "清空", cx+154, yy, 44);
        // Patrol also needs a non-empty route on whichever target canRoute was taken from.
        armyBtn(g, canRoute && (se!=null ? !se.route.isEmpty() : si!=null && !si.route.isEmpty()), "army_dispatch_patrol", "路线巡逻", cx+202, yy, 64);
        yy += 18;
        // preview of the first five route points
        List<ArmyDataStore.Pos> route = se!=null ? se.route : si!=null ? si.route : List.of();
        StringBuilder summary = new StringBuilder("路线 " + route.size() + " 点:");
        // Only x and z are shown. A 7-point route lists its first five pairs, then appends " …".
        for (int i = 0; i < Math.min(5, route.size()); i++) { summary.append(" (").append(route.get(i).x).append(",").append(route.get(i).z).append(")"); }
        if (route.size() > 5) summary.append(" …");
        // This row has no buttons, so it uses the full width. For example, ppw 400 gives 66
        // characters.
        g.m_280488_(this.f_96547_, abbreviate(summary.toString(), Math.max(20, ppw / 6)), cx, yy, route.isEmpty() ? 0x888888 : 0xAAAAAA);
        yy += 15;

        // with a squad selected only that squad is dispatched, otherwise the whole army
        boolean canDispatch = se!=null ? se.canCommand : si!=null && si.canCommand;
        {
            String target = se!=null ? "小队 #" + armyShort(se.id) : si!=null ? "整个「" + si.name + "」" : "未选择";
            g.m_280488_(this.f_96547_, "快速调遣（仅直属军队）" + " · 目标: "+target, cx, yy, 0xFFAA00); yy += 13;
            armyBtn(g, canDispatch, "army_dispatch_move_here", "行军至我位置", cx, yy, 88);
            armyBtn(g, canDispatch, "army_dispatch_hold", "原地防守", cx+92, yy, 62);
            armyBtn(g, canDispatch, "army_dispatch_follow", "跟随", cx+158, yy, 42);
            armyBtn(g, canDispatch, "army_dispatch_attack", "进攻", cx+204, yy, 42);
            yy += 18;
            this.armyCoordXBox.m_252865_(cx); this.armyCoordYBox.m_252865_(cx+54); this.armyCoordZBox.m_252865_(cx+108);
            // The X, Y and Z boxes are 48 px wide and sit 54 px apart, leaving a 6 px gap. The
            // march button starts right after the Z box.
            for (EditBox b : new EditBox[]{this.armyCoordXBox, this.armyCoordYBox, this.armyCoordZBox}) { b.m_253211_(yy); b.m_93674_(48); b.m_88315_(g, mx, my, 0f); }
            armyBtn(g, canDispatch, "army_dispatch_coord", "行军至坐标", cx+162, yy-1, 76);
            g.m_280488_(this.f_96547_, "X / Y / Z", cx+242, yy+3, 0x777777); yy += 21;
        }

        // ---- vehicles and their routes ----
        g.m_280488_(this.f_96547_, "载具分配 / 载具路线", cx, yy, 0xFFAA00); yy += 13;
        { String[] vcl = {"tank","apc","spg","plane","heli"};
          String[] vcnLabel = {"坦克","步战","火炮","飞机","直升机"};
          int vx = cx;
          // vcl and vcnLabel are matched by index, so they must keep the same length and order.
          for (int i = 0; i < vcl.length; i++) { btn(g, "army_vehicle_spawn:"+vcl[i], vcnLabel[i], vx, yy, 46, 0xFF005588); vx += 50; }
          this.armyVehicleTypeBox.m_252865_(cx+260); this.armyVehicleTypeBox.m_253211_(yy); this.armyVehicleTypeBox.m_93674_(100);
          this.armyVehicleTypeBox.m_88315_(g, mx, my, 0f);
          g.m_280488_(this.f_96547_, "实体ID(可空)", cx+364, yy+3, 0x777777); yy += 19; }
        for (ArmyDataStore.VehicleDto v : snapshot.vehicles) {
            // Vehicle rows use a floor of 18 characters instead of 20.
            g.m_280488_(this.f_96547_, abbreviate("• [" + v.category + "] #"+armyShort(v.id) + " · 航点"+v.waypoints.size() + " · " + (v.autoFire?"自动开火":"停火") + " · " + v.routeMode, Math.max(18, (ppw - 190) / 6)),
                    cx, yy, v.id.equals(this.vehicleSel)?0x55FF55:0xFFFFFF);
            btn(g, "army_veh_sel:" + v.id, "选择", cx+ppw-126, yy-1, 42);
            armyBtn(g, si!=null && si.canCommand && v.canCommand, "army_veh_assign:" + v.id, "配属", cx+ppw-80, yy-1, 42);
            yy += 18;
        }
        ArmyDataStore.VehicleDto ve = snapshot.vehicle(this.vehicleSel);
        if (ve != null) {
            g.m_280488_(this.f_96547_, "载具 #"+armyShort(ve.id) + " · "+ve.type+" · 配属 " + (ve.armyId.isEmpty()?"无":armyShort(ve.armyId)), cx, yy, 0xAAAAAA); yy += 13;
            armyBtn(g, ve.canCommand, "army_veh_wp_here", "加航点(我)", cx, yy, 66);
            armyBtn(g, ve.canCommand, "army_veh_map", "地图选点", cx+70, yy, 58);
            armyBtn(g, ve.canCommand, "army_veh_clear", "清空", cx+132, yy, 42);
            btn(g, "army_veh_order", "巡逻/悬停", cx+178, yy, 66, 0xFF3366AA);
            btn(g, "army_veh_fire", ve.autoFire?"停火":"开火", cx+248, yy, 44, 0xFF555555);
            // Only the exact value "ONCE" counts as single-run. Any other mode is treated as
            // looping and offers the switch to once.
            btn(g, "army_veh_mode", ve.routeMode.equals("ONCE")?"改循环":"改单次", cx+296, yy, 52, 0xFF555555);
            yy += 18;
        }

        // behaviour settings apply to the selected squad, or to the selected army when no squad is selected
        {
            String scope = se!=null ? "小队 #"+armyShort(se.id) : si!=null ? "军队「"+si.name+"」" : "未选择";
            g.m_280488_(this.f_96547_, "行为设定（作用于 " + scope + "）", cx, yy, 0xFFAA00); yy += 13;
            g.m_280488_(this.f_96547_, "交战:", cx, yy+3, 0xAAAAAA);
            int bx = cx+34;
            // The highlighted option reflects this screen's pending choice, not the selected
            // squad's or army's current setting.
            for (String[] e : new String[][]{{"AGGRESSIVE","主动"},{"DEFENSIVE","防御"},{"HOLD_FIRE","停火"}}) { btn(g, "army_eng:"+e[0], e[1], bx, yy, 42, this.armyEngagement.equals(e[0])?0xFF00AA55:0xFF444444); bx+=46; }
            yy += 18;
            g.m_280488_(this.f_96547_, "阵型:", cx, yy+3, 0xAAAAAA); bx = cx+34;
            // Formation highlighting works the same way: it shows the pending local choice, not
            // the target's stored formation.
            for (String[] e : new String[][]{{"RING","环形"},{"LINE","横队"},{"COLUMN","纵队"}}) { btn(g, "army_form:"+e[0], e[1], bx, yy, 42, this.armyFormation.equals(e[0])?0xFF00AA55:0xFF444444); bx+=46; }
            yy += 18;
            g.m_280488_(this.f_96547_, "间距:", cx, yy+3, 0xAAAAAA);
            this.armySpacingBox.m_252865_(cx+34); this.armySpacingBox.m_253211_(yy); this.armySpacingBox.m_93674_(24);
            this.armySpacingBox.m_88315_(g, mx, my, 0f);
            g.m_280488_(this.f_96547_, "跟随距离:", cx+66, yy+3, 0xAAAAAA);
            this.armyFollowBox.m_252865_(cx+126); this.armyFollowBox.m_253211_(yy); this.armyFollowBox.m_93674_(26);
            this.armyFollowBox.m_88315_(g, mx, my, 0f);
            // The monster toggle only flips the local flag. It reaches the target only through the
            // apply button.
            btn(g, "army_toggle_monsters", this.armyAttackMonsters?"打怪:开":"打怪:关", cx+160, yy, 62, this.armyAttackMonsters?0xFF00AA55:0xFF555555);
            armyBtn(g, canDispatch, "army_behavior_apply", "应用", cx+228, yy, 42); yy += 22;
        }

        g.m_280488_(this.f_96547_, "提示：作战路线/巡逻仅演习或战争期间可用；小队长只能调遣自己的小队。", cx, yy, 0x777777);

    }
}
