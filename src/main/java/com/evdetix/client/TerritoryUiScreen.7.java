package com.evdetix.client;

import com.google.gson.JsonObject;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.PlotInfo;
import com.evdetix.data.SeaAreaInfo;
import com.evdetix.data.StatusData;
import com.evdetix.data.ZoneInfo;
import com.evdetix.network.ActionSender;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/** 领地工作台界面：左侧标签栏 + 标签内容. */
public class TerritoryUiScreen extends Screen {
    private static final String[] TABS = {"我的", "领地", "演习", "战争", "任务", "外交", "国库", "语音", "土地", "整编", "区域"};

    /**
     * Index into TABS. The tab strip rows are placed in this same order.
     */
    private int tab;
    private int scroll; // 内容滚动偏移
    private StatusData st = MapDataStore.status();

    private static class Btn { String id; int x, y, w, h; Btn(String id,int x,int y,int w,int h){this.id=id;this.x=x;this.y=y;this.w=w;this.h=h;} }
    private final List<Btn> btns = new ArrayList<>();
    private EditBox inviteBox;
    private EditBox whitelistBox;
    private EditBox allyBox;
    private EditBox renameBox;
    private EditBox teamNameBox;
    private EditBox peaceItemsBox;
    private EditBox treasuryCatBox;
    private EditBox plotNameBox;
    private EditBox regionNameBox;
    /**
     * Empty means no owner has been chosen yet for a new plot.
     */
    private String plotOwner = "";
    // 升级成本/谈判草案的文本输入
    private EditBox materialItemBox;
    private EditBox materialQtyBox;
    private EditBox upgradeLevelBox;
    private EditBox negItemBox, negCountBox, negPointsBox, negCounterBox;
    private final java.util.List<String> upgradeDraft = new java.util.ArrayList<>();
    /**
     * Empty means no negotiation target has been chosen.
     */
    private String negTarget = "";

    // 文本物品选择器
    private boolean itemPickerOpen;
    private net.minecraft.client.gui.components.EditBox itemSearchBox;
    private java.util.List<ItemEntry> itemPickerResults = java.util.List.of();
    private int pickerX, pickerY, pickerW, pickerH, pickerScroll;
    private String taskScope = "territory"; // "territory" / "world"
    private String taskType = "SUBMIT_ITEM";
    private String peaceTarget = "";
    private String peaceTerms = "none";
    /**
     * A non-null id means a dropdown is open, and dropdownOptions must be set at the same time.
     */
    private String dropdownId;
    private java.util.List<String> dropdownOptions;
    private int dropdownY;
    // 权限抽屉：展开中的成员
    private String permTarget = "";
    private boolean deleteArmed;

    private void label(GuiGraphics g, String t, int x, int y){ g.m_280488_(this.f_96547_, t, x, y+3, 0xAAAAAA); }

    private void btn(GuiGraphics g, String id, String t, int x, int y, int w){ btn(g, id, t, x, y, w, 0xFF00AA55); }
    private void btn(GuiGraphics g, String id, String t, int x, int y, int w, int col){
        // Every drawn button records its hit rectangle here, with a fixed height of 16. Clicks are
        // matched only against these recorded rectangles.
        btns.add(new Btn(id, x, y, w, 16));
        g.m_280509_(x, y, x+w, y+16, col);
        g.m_280488_(this.f_96547_, t, x+3, y+4, 0xFFFFFF);
    }

    /**
     * Any role other than the three listed shows the default label. A null role throws
     * NullPointerException from the switch.
     */
    private String roleDisplay(String role) {
        return switch (role) {
            case "owner" -> "领地主";
            case "admin" -> "管理员";
            case "member" -> "成员";
            default -> "在野";
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        if (itemPickerOpen) {
            layoutItemPicker();
            int closeX = pickerX + pickerW - 20;
            if (mx >= closeX && mx <= closeX + 14 && my >= pickerY + 5 && my <= pickerY + 19) { closeItemPicker(); return true; }
            if (itemSearchBox.m_5953_(mx, my)) { m_7522_(itemSearchBox); itemSearchBox.m_93692_(true); itemSearchBox.m_6375_(mx, my, b); return true; }
            int listTop = pickerY + 50;
            // The list starts 50 px below the picker top, with 12 px rows and 14 px kept at the
            // bottom. For pickerH = 200, rows = (200 - 14 - 50 - 2) / 12 = 11. There is always at
            // least one row.
            int rows = Math.max(1, (pickerY + pickerH - 14 - listTop - 2) / 12);
            int maxScroll = Math.max(0, itemPickerResults.size() - rows);
            // pickerScroll may be larger than the result list allows, so it is clamped here. That
            // keeps the clicked row lined up with what is drawn.
            int offset = Math.min(pickerScroll, maxScroll);
            int row = (int) ((my - listTop) / 12);
            // The cast truncates toward zero, so a click just above listTop would give row 0. The
            // my >= listTop test stops that click from picking the first row.
            if (mx >= pickerX + 5 && mx <= pickerX + pickerW - 5 && my >= listTop && row >= 0 && row < rows) {
                int idx = offset + row;
                if (idx >= 0 && idx < itemPickerResults.size()) { applyPickedItem(itemPickerResults.get(idx).id); return true; }
            }
            // A click anywhere else in the picker, including an empty row past the last result,
            // closes it.
            closeItemPicker();
            return true;
        }
        if (dropdownId != null) {
            // Options start 13 px below dropdownY and each is 13 px tall. Any click closes the
            // dropdown, whether or not an option was hit.
            int idx = (int) ((my - (dropdownY + 13)) / 13);
            if (idx >= 0 && idx < dropdownOptions.size()) { applyDropdown(dropdownOptions.get(idx)); }
            dropdownId = null;
            return true;
        }
        for (EditBox box : allBoxes()) {
            // A box takes the click only if it both contains the point and accepts the click
            // itself.
            if (box.m_5953_(mx, my) && box.m_6375_(mx, my, b)) {
                focusBox(box);
                return true;
            }
        }
        for (int t=0;t<TABS.length;t++){
            // Tab t is the 88x18 strip at y = 34 + t*22, so tab 2 covers y 78..96. Switching tabs
            // resets scroll, any open dropdown and the permission drawer, and unfocuses and hides
            // the edit boxes.
            if (hit(new int[]{4, 34+t*22, 88, 18}, mx, my)) { tab=t; scroll=0; dropdownId=null; permTarget=""; blurBoxes(); hideBoxes(); return true; }
        }
        for (Btn x : btns) {
            // Bounds are inclusive, so a 16 px button reacts over 17 px. The first matching entry
            // in btns wins.
            if (mx >= x.x && mx <= x.x+x.w && my >= x.y && my <= x.y+x.h) { onButton(x.id); return true; }
        }
        return super.m_6375_(mx, my, b);
    }

    /**
     * Button ids carry their argument after a prefix. Each substring offset equals its prefix
     * length, so renaming a prefix means changing the offset too.
     */
    private void onButton(String id) {
        if (id.startsWith("army_")) { handleArmyButton(id); return; }
        if (id.startsWith("setperm:")) {
            // The expected form is setperm:player:perm:value. If a part contains ':', the split no
            // longer gives 4 parts and nothing is sent. Any value other than "true" (ignoring
            // case) is sent as false.
            String[] p = id.split(":");
            if (p.length==4) {
                JsonObject a = ActionSender.params("player", p[1]);
                ActionSender.put(a, "perm", p[2]);
                ActionSender.put(a, "value", Boolean.parseBoolean(p[3]));
                ActionSender.send("setperm", a);
            }
            return;
        }
        // Clicking the member whose drawer is already open closes it.
        if (id.startsWith("perm:")) { String t=id.substring(5); permTarget = permTarget.equals(t)?"":t; return; }
        if (id.startsWith("kick:")) { send("kick","player",id.substring(5)); return; }
        if (id.startsWith("accept:")) { send("accept_join","player",id.substring(7)); return; }
        if (id.startsWith("deny:")) { send("deny_join","player",id.substring(5)); return; }
        if (id.startsWith("wl_remove:")) { send("whitelist_remove","player",id.substring(10)); return; }
        if (id.startsWith("ally_remove:")) { send("ally_remove","territory",id.substring(12)); return; }
        if (id.startsWith("apply:")) { send("apply","territory",id.substring(6)); return; }
        if (id.startsWith("war:")) { send("war_declare", "territory", id.substring(4)); return; }
        if (id.startsWith("friend:")) { send("ally_add", "territory", id.substring(7)); return; }
        // The player field is sent as an empty string.
        if (id.startsWith("team_join:")) { JsonObject a=ActionSender.params("name", id.substring(10)); ActionSender.put(a, "player", ""); ActionSender.send("team_join", a); return; }
        if (id.startsWith("team_del:")) { send("team_delete", "name", id.substring(9)); return; }
        if (id.startsWith("team_lead:")) { openDropdown("leader:"+id.substring(10), "任命队长"); return; }
        if (id.startsWith("task_accept:")) { send("task_accept", "id", id.substring(12)); return; }
        if (id.startsWith("task_submit:")) { send("task_submit", "id", id.substring(12)); return; }
        if (id.startsWith("task_cancel:")) { send("task_cancel", "id", id.substring(12)); return; }
        if (id.startsWith("task_complete:")) { openDropdown("complete:"+id.substring(14), "选择完成的玩家"); return; }
        // 职位任命与土地管理员撤销
        if (id.startsWith("appoint|")) {
            String pos = id.substring(8);
            // The position "none" is the revoke case, which only changes the dropdown title.
            openDropdownList("appointvalue|" + pos, pos.equals("none") ? "选择要撤销职位的成员" : "选择成员", memberNames());
            return;
        }
        if (id.equals("revoke_land")) { openDropdownList("revoke_land", "选择要撤销的土地管理员", landAdminNames()); return; }
        // 和谈与请求处理
        if (id.startsWith("terms|")) { peaceTerms = id.substring(6); return; }
        if (id.equals("peacetarget")) { openDropdownList("peacetarget", "选择和谈对象", new ArrayList<>(st.peaceTargets)); return; }
        if (id.equals("peacesend")) { JsonObject a = ActionSender.params("target", peaceTarget); ActionSender.put(a, "terms", peaceTerms); ActionSender.put(a, "items", peaceItemsBox.m_94155_().trim()); ActionSender.send("peace_propose", a); return; }
        if (id.startsWith("reqacc|")) { send("req_accept", "id", id.substring(7)); return; }
        if (id.startsWith("reqdec|")) { send("req_decline", "id", id.substring(7)); return; }
        // 国库分类与物品提取
        if (id.startsWith("tww|")) { JsonObject a = ActionSender.params("item", id.substring(4)); ActionSender.put(a, "count", 64); ActionSender.send("treasury_withdraw", a); return; }
        // The form is twc|x|y|z. The coordinates are sent as strings, and the category comes from
        // the current text of the treasury box.
        if (id.startsWith("twc|")) { String[] p = id.split("\\|"); if (p.length==4) { JsonObject a = ActionSender.params("x", p[1]); ActionSender.put(a, "y", p[2]); ActionSender.put(a, "z", p[3]); ActionSender.put(a, "category", treasuryCatBox.m_94155_().trim()); ActionSender.send("treasury_cat_set", a); } return; }
        // 参战阵营
        if (id.startsWith("wjoin|")) { openDropdownList("warjoin|" + id.substring(6), "选择阵营 (第三方=独立参战)", java.util.List.of("进攻方", "防守方", "第三方")); return; }
        // 通话结束
        if (id.startsWith("callend|")) { send("call_end","id",id.substring(8)); return; }
        // 通话请求下拉
        if (id.equals("callpriv")) { openDropdownList("callprivate", "选择在线领地成员", onlineMemberNames()); return; }
        if (id.equals("calldiplo")) { openDropdownList("calldiplo", "选择其他领地", otherTerritoryNames()); return; }
        // 土地与分区管理
        if (id.equals("plot_pick_owner")) { openDropdownList("plotowner", "选择土地归属成员", memberNames()); return; }
        if (id.equals("plot_new")) {
            // A new plot needs an owner first. While plotOwner is empty, this only opens the owner
            // picker.
            if (plotOwner.isEmpty()) openDropdownList("plotowner", "选择土地归属成员", memberNames());
            else MapScreen.openPlotEditor("", plotNameBox.m_94155_().trim(), plotOwner, 0, 0, 0, 0, false);
            return;
        }
        if (id.startsWith("plot_edit:")) { PlotInfo p = findPlot(id.substring(10)); if (p != null) MapScreen.openPlotEditor(p.id, p.name, p.owner, p.x1, p.z1, p.x2, p.z2, true); return; }
        if (id.startsWith("plot_del:")) { send("plot_delete", "id", id.substring(9)); return; }
        // A level suffix that is not a number falls back to level 3.
        if (id.startsWith("zone_new:")) { int lv; try { lv = Integer.parseInt(id.substring(9)); } catch (NumberFormatException e) { lv = 3; } MapScreen.openZoneEditor("", "", lv, 0, 0, 0, 0, false); return; }
        if (id.startsWith("zone_edit:")) { ZoneInfo z = findZone(id.substring(10)); if (z != null) MapScreen.openZoneEditor(z.id, z.name, z.level, z.x1, z.z1, z.x2, z.z2, true); return; }
        if (id.startsWith("zone_del:")) { send("zone_delete", "id", id.substring(9)); return; }
        // 区域
        if (id.equals("region_name_save")) { send("region_name", "name", regionNameBox.m_94155_().trim()); return; }
        // Clearing sends an empty name.
        if (id.equals("region_name_clear")) { send("region_name", "name", ""); return; }
        if (id.equals("sea_new")) { MapScreen.openSeaEditor("", "", 0, 0, 0, 0, false); return; }
        if (id.startsWith("sea_edit:")) { SeaAreaInfo s = findSea(id.substring(9)); if (s != null) MapScreen.openSeaEditor(s.id, s.name, s.x1, s.z1, s.x2, s.z2, true); return; }
        if (id.startsWith("sea_del:")) { send("sea_delete", "id", id.substring(8)); return; }
        if (id.startsWith("pub_new:")) { MapScreen.openRegionEditor("", "", id.substring(8), 0, 0, 0, 0, false); return; }
        if (id.startsWith("pub_edit:")) { NamedRegionInfo n = findNamed(id.substring(9)); if (n != null) MapScreen.openRegionEditor(n.id, n.name, n.type, n.x1, n.z1, n.x2, n.z2, true); return; }
        if (id.startsWith("pub_del:")) { send("admin_region_delete", "id", id.substring(8)); return; }
        // ── 整编升级 / 物品选择器 / 升级成本 / 谈判 ──
        if (id.equals("upgrade_level")) { send("level_upgrade"); return; }
        if (id.equals("pick_upgrade_item")) { openItemPicker("upgrade"); return; }
        if (id.equals("pick_task_item")) { openItemPicker("task"); return; }
        if (id.equals("pick_bounty_item")) { openItemPicker("bounty"); return; }
        if (id.equals("pick_neg_item")) { openItemPicker("neg"); return; }
        if (id.equals("add_upgrade_material")) {
            String it = materialItemBox.m_94155_().trim(), q = materialQtyBox.m_94155_().trim();
            if (!it.isEmpty() && !q.isEmpty()) {
                // Only a positive whole quantity is added, as "item:count". Duplicate items are
                // kept as separate entries. The inputs are cleared only when the entry is added.
                try { int n = Integer.parseInt(q); if (n > 0) { upgradeDraft.add(it + ":" + n); materialItemBox.m_94144_(""); materialQtyBox.m_94144_(""); } } catch (NumberFormatException ignored) {}
            }
            return;
        }
        if (id.startsWith("del_upgrade_mat:")) {
            // An index that is not a number or is out of range is ignored.
            try { int i = Integer.parseInt(id.substring(16)); if (i >= 0 && i < upgradeDraft.size()) upgradeDraft.remove(i); } catch (NumberFormatException ignored) {}
            return;
        }
        if (id.equals("clear_upgrade_draft")) { upgradeDraft.clear(); return; }
        if (id.equals("apply_upgrade_cost")) {
            // An unparsable level is sent as 0. An empty draft sends an empty items string.
            int lv = 0; try { lv = Integer.parseInt(upgradeLevelBox.m_94155_().trim()); } catch (NumberFormatException ignored) {}
            JsonObject a = ActionSender.params("level", lv);
            ActionSender.put(a, "items", String.join(",", upgradeDraft));
            ActionSender.send("admin_upgrade_cost_set", a);
            return;
        }
        if (id.equals("clear_upgrade_cost")) {
            int lv = 0; try { lv = Integer.parseInt(upgradeLevelBox.m_94155_().trim()); } catch (NumberFormatException ignored) {}
            ActionSender.send("admin_upgrade_cost_clear", ActionSender.params("level", Integer.valueOf(lv)));
            return;
        }
        if (id.startsWith("neg_zone:")) { send("neg_zone", "zoneId", id.substring(9)); return; }
        if (id.equals("neg_target")) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (StatusData.NegotiationTargetDto t : st.negotiationTargets) names.add(t.name);
            openDropdownList("neg_target", "选择谈判对象", names);
            return;
        }
        if (id.equals("neg_send")) {
            // Nothing is sent until a negotiation target has been chosen.
            if (negTarget.isEmpty()) return;
            // Count and points pass 1 as the fallback to parseIntOr.
            int cnt = parseIntOr(negCountBox.m_94155_(), 1);
            int pts = parseIntOr(negPointsBox.m_94155_(), 1);
            JsonObject a = ActionSender.params("target", negTarget);
            ActionSender.put(a, "item", negItemBox.m_94155_().trim());
            ActionSender.put(a, "count", cnt);
            ActionSender.put(a, "points", pts);
            ActionSender.send("neg_items", a);
            return;
        }
        if (id.startsWith("neg_accept:")) { send("neg_accept", "id", id.substring(11)); return; }
        if (id.startsWith("neg_reject:")) { send("neg_reject", "id", id.substring(11)); return; }
        if (id.startsWith("neg_counter:")) {
            JsonObject a = ActionSender.params("id", id.substring(12));
            ActionSender.put(a, "points", parseIntOr(negCounterBox.m_94155_(), 1));
            ActionSender.send("neg_counter", a); return;
        }
        switch (id) {
            case "rename" -> send("rename","name",renameBox.m_94155_().trim());
            // Deleting takes two clicks. This click only arms the flag, and the flag is cleared
            // once the delete has been sent.
            case "delete_arm" -> deleteArmed = true;
            case "delete_confirm" -> { send("delete_territory"); deleteArmed=false; }
            case "expand" -> send("expand_territory");
            case "leave" -> send("leave");
            case "whitelist_add" -> send("whitelist_add","player",whitelistBox.m_94155_().trim());
            case "ally_add" -> send("ally_add","territory",allyBox.m_94155_().trim());
            case "invite" -> send("invite","player",inviteBox.m_94155_().trim());
            // The drill length is always 60 minutes, sent as a string.
            case "drill_start" -> send("drill_start","minutes","60");
            case "drill_end" -> send("drill_end");
            case "team_create" -> send("team_create", "name", teamNameBox.m_94155_().trim());
            case "team_leave" -> send("team_leave");
            case "commander" -> openDropdown("commander", "任命总指挥");
            case "scope_territory" -> taskScope = "territory";
            case "scope_world" -> taskScope = "world";
            case "type_SUBMIT_ITEM" -> taskType = "SUBMIT_ITEM";
            case "type_KILL_ENTITY" -> taskType = "KILL_ENTITY";
            case "type_MANUAL" -> taskType = "MANUAL";
            case "open_war_map" -> f_96541_.m_91152_(new MapScreen());
            case "task_create" -> sendTaskCreate();
            case "tws_set" -> send("treasury_set");
            case "tws_upgrade" -> send("treasury_upgrade");
            case "auth1" -> openDropdownList("auth1", "选择外交官", diplomatNames());
            case "auth0" -> openDropdownList("auth0", "选择外交官(撤销授权)", diplomatNames());
            default -> {}
        }
    }
}
