package com.evdetix.client;

import com.google.gson.JsonObject;
import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.SeaAreaInfo;
import com.evdetix.data.StatusData;
import com.evdetix.data.ZoneInfo;
import com.evdetix.network.ActionSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class TerritoryUiScreen extends Screen {

    private int scroll;
    private StatusData st = MapDataStore.status();
    private EditBox inviteBox, whitelistBox, allyBox, renameBox, teamNameBox;
    private EditBox taskTitleBox, taskItemBox, taskCountBox, taskBountyBox, taskScoreBox;
    private EditBox peaceItemsBox, treasuryCatBox;
    private EditBox plotNameBox, regionNameBox;
    private String plotOwner = "";
    private EditBox materialItemBox, materialQtyBox, upgradeLevelBox;
    private EditBox negItemBox, negCountBox, negPointsBox, negCounterBox;
    private String negTarget = "";

    /** 物品搜索弹窗的用途：bounty=追加到悬赏栏；gun=只填枪名(只显示枪械)。 */
    private String itemPickerTarget = "";
    private boolean itemPickerOpen = false;
    private EditBox itemSearchBox;
    private List<ItemEntry> itemPickerResults = List.of();
    /** 物品搜索弹窗几何(交互/绘制共用,每帧由 layoutItemPicker 换算)。 */
    private int pickerX, pickerY, pickerW, pickerH, pickerScroll;
    /** 下拉选中的开战目标。 */
    private String peaceTarget = "";

    /** 物品选择器里的一条：id(如 minecraft:iron_ingot) + 中文/英文名，便于按中文搜。 */
    private static class ItemEntry {
        final String id, name, search;
        ItemEntry(String id, String name) { this.id = id; this.name = name;
            // Lowercased with Locale.ROOT so matching does not depend on the user locale.
            // Underscores are also given as spaces so "iron ingot" finds iron_ingot.
            this.search = (name + " " + id + " " + id.replace('_', ' ')).toLowerCase(Locale.ROOT); }
    }

    private String dropdownId;

    /** 军队页：当前选中军团 id。 */
    private String armySel = "";
    private EditBox armyNameBox;
    private EditBox armyGunBox, armySpacingBox;
    private EditBox armyFollowBox;
    /** armyMoveBox：移动兵力的数量。 */
    private EditBox armySplitBox, armyMoveBox;
    private EditBox armyCoordXBox, armyCoordYBox, armyCoordZBox;
    private EditBox armyVehicleTypeBox;

    private void renderItemPicker(GuiGraphics g, int mx, int my) {
        // Layout and search results are recomputed on every frame, so geometry and matches follow
        // resizing and typing without separate events.
        layoutItemPicker();
        int x = pickerX, y = pickerY, w = pickerW, h = pickerH;
        refreshItemPicker();
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB0000000);
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF55FFFF);
        g.m_280509_(x, y, x + w, y + h, 0xFF141414);
        g.m_280488_(this.f_96547_, "物品搜索", x + 8, y + 7, 0x55FFFF);
        g.m_280488_(this.f_96547_, "共 " + itemPickerResults.size() + " 项", x + 70, y + 7, 0x777777);
        g.m_280488_(this.f_96547_, "中文名 / 英文名 / ID · 自动包含模组物品", x + 8, y + 18, 0x888888);
        int cx = x + w - 20;  // ×关闭钮
        boolean hot = mx >= cx && mx <= cx + 14 && my >= y + 5 && my <= y + 19;
        g.m_280509_(cx, y + 5, cx + 14, y + 19, hot ? 0xFFAA4444 : 0xFF333333);
        g.m_280488_(this.f_96547_, "×", cx + 4, y + 8, 0xFFFFFF);
        itemSearchBox.m_252865_(x + 8); itemSearchBox.m_253211_(y + 30);
        itemSearchBox.m_93674_(w - 16);
        itemSearchBox.m_88315_(g, mx, my, 0);
        // 结果列表：可点选 + 可滚动，最多容纳 rows 行(填满弹窗)。
        int listTop = y + 50;
        int closeY = y + h - 14;  // 底部说明行
        // Rows that fit between the search box and the footer, at least one. Example: h = 200
        // gives listTop = y+50 and closeY = y+186, so (186-50-2)/12 = 11 rows.
        int rows = Math.max(1, (closeY - listTop - 2) / 12);
        // Example: 30 results with 11 rows allow scrolling up to 19. The wheel and arrow keys only
        // clamp at 0, so the upper bound is enforced here on every frame.
        int maxScroll = Math.max(0, itemPickerResults.size() - rows);
        if (pickerScroll > maxScroll) pickerScroll = maxScroll;
        if (pickerScroll < 0) pickerScroll = 0;
        for (int i = 0; i < rows; i++) {
            int idx = pickerScroll + i;
            if (idx >= itemPickerResults.size()) break;
            ItemEntry e = itemPickerResults.get(idx);
            int ry = listTop + i * 12;
            if (mx >= x + 5 && mx <= x + w - 5 && my >= ry - 1 && my <= ry + 11) {
                g.m_280509_(x + 5, ry - 1, x + w - 5, ry + 11, 0xFF284A78);  // 悬停高亮
            }
            g.m_280488_(this.f_96547_, e.name, x + 9, ry, 0xFFFFFF);
            String idTxt = "§8" + e.id;  // 灰色
            int idW = this.f_96547_.m_92895_(idTxt);
            // The id is drawn right-aligned only if it leaves at least an 8 px gap after the name.
            // Otherwise it is dropped for that row.
            if (x + w - 9 - idW > x + 9 + this.f_96547_.m_92895_(e.name) + 8) {
                g.m_280488_(this.f_96547_, idTxt, x + w - 9 - idW, ry, 0x888888);  // id 右对齐(放得下才画)
            }
        }
        if (itemPickerResults.isEmpty()) {
            g.m_280488_(this.f_96547_, "无匹配物品", x + 9, listTop, 0xFF888888);
        }
        String foot = "bounty".equals(itemPickerTarget)
                ? "点击结果追加到悬赏栏 (id:1, 可手改数量) · 滚轮翻页 · Esc 关闭"
                : ("gun".equals(itemPickerTarget)
                        ? "仅显示 TaCZ / 卓越前线枪械 · 点击填入 · 滚轮翻页 · Esc 关闭"
                        : "点击结果填入 · 滚轮翻页 · Enter 选第一个 · Esc 关闭");
        g.m_280488_(this.f_96547_, foot, x + 9, closeY, 0x777777);
    }

    /** 物品 id → 显示名。 */
    private String itemDisplayName(String itemId) {
        if (itemId == null || itemId.isEmpty()) return "?";
        try {
            // A malformed id makes ResourceLocation throw. It is caught, and like an unknown item
            // it shows the raw id.
            Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            return it == null ? itemId : new ItemStack(it).m_41786_().getString();
        } catch (Exception e) { return itemId; }
    }

    private static String abbreviate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        // The result never exceeds maxLength characters, ellipsis included. Example: "abcdefg"
        // with 5 gives "abcd…". A limit of 0 or 1 gives just "…".
        return text.length() <= maxLength ? text : text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
    }

    private static int parseIntOr(String s, int def) {
        // Null, blank, non-numeric and out-of-range input all yield def. Surrounding spaces are
        // ignored.
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (Exception ex) { return def; }
    }

    private static String proposalText(StatusData.NegotiationProposalDto dto) {
        // A zone proposal falls back to the zone id when it has no name.
        String thing = "ZONE".equals(dto.type)
                ? "城市「" + ((dto.zoneName == null || dto.zoneName.isEmpty()) ? dto.zoneId : dto.zoneName) + "」"
                : dto.item + " ×" + dto.count;
        return thing + " · " + dto.points + "点 · " + dto.from + " → " + dto.to;
    }

    /** 所有输入框(用于焦点互斥/Esc 收起/隐藏)。 */
    private EditBox[] allBoxes() {
        // A new array is built on each call. Every box must exist before the focus and hide
        // helpers run, since they dereference each element.
        return new EditBox[]{inviteBox, whitelistBox, allyBox, renameBox, teamNameBox, taskTitleBox, taskItemBox, taskCountBox,
                taskBountyBox, taskScoreBox, peaceItemsBox, treasuryCatBox, materialItemBox, materialQtyBox, upgradeLevelBox,
                negItemBox, negCountBox, negPointsBox, negCounterBox, itemSearchBox, plotNameBox, regionNameBox,
                armyNameBox, armyGunBox, armySpacingBox, armyFollowBox, armySplitBox, armyMoveBox,
                armyCoordXBox, armyCoordYBox, armyCoordZBox, armyVehicleTypeBox};
    }

    /** 失焦全部。 */
    private void blurBoxes() {
        for (EditBox b : allBoxes()) b.m_93692_(false);
        m_7522_(null);
    }

    /** 隐藏全部(移出屏幕)。 */
    private void hideBoxes() {
        // Boxes are parked off-screen rather than removed, so their text survives page switches.
        for (EditBox b : allBoxes()) { b.m_252865_(-1000); b.m_253211_(-1000); }
    }

    /** 聚焦单框并互斥失焦其余。 */
    private void focusBox(EditBox target) {
        // Leaves exactly one box focused and makes it the screen's focus too.
        for (EditBox b : allBoxes()) b.m_93692_(b == target);
        m_7522_(target);
    }

    private String fmtTime(long flaw) {
        // Formatted in the default time zone, with no year.
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(flaw));
    }

    /** 下拉选中后的统一动作分发。 */
    private void applyDropdown(String v) {
        if (dropdownId == null || v == null) return;
        // 军队页下拉：设将领 / 合军 / 移兵
        if (dropdownId.startsWith("army_leader:")) {
            String squadId = dropdownId.substring("army_leader:".length());
            // Offline members are listed with a " (离线)" suffix. It is stripped so the server gets
            // the bare player name.
            String name = v.endsWith(" (离线)") ? v.substring(0, v.length() - " (离线)".length()) : v;
            JsonObject p = ActionSender.params("squad", squadId); ActionSender.put(p, "player", name);
            ActionSender.send("set_leader", p); return;
        }
        if (dropdownId.startsWith("army_move:") || dropdownId.startsWith("army_merge:")) {
            boolean merge = dropdownId.startsWith("army_merge:");
            // The offsets are the prefix lengths: "army_merge:" is 11 characters and "army_move:"
            // is 10, so the rest of the dropdown id is the source squad id.
            String from = dropdownId.substring(merge ? 11 : 10);
            String to = armyOptionSquadId(v);
            if (to.isEmpty()) return;  // 所选选项无法解析到有效 id
            if (merge) { JsonObject p = ActionSender.params("from", from); ActionSender.put(p, "to", to);
                ActionSender.send("merge_squad", p); }
            else { JsonObject p = ActionSender.params("from", from); ActionSender.put(p, "to", to);
                // The move count falls back to 1 when the box is empty or not a number.
                ActionSender.put(p, "count", parseIntOr(armyMoveBox.m_94155_(), 1)); ActionSender.send("move_soldiers", p); }
            return;
        }
        if (dropdownId.equals("army_commander")) {
            JsonObject p = ActionSender.params("army", armySel); ActionSender.put(p, "player", v);
            ActionSender.send("set_army_commander", p);
        } else if (dropdownId.startsWith("leader:")) {
            JsonObject p = ActionSender.params("name", dropdownId.substring(7)); ActionSender.put(p, "player", v);
            ActionSender.send("team_leader", p);
        } else if (dropdownId.equals("commander")) {
            ActionSender.send("drill_commander", ActionSender.params("player", v));
        } else if (dropdownId.startsWith("complete:")) {
            JsonObject p = ActionSender.params("id", dropdownId.substring(9)); ActionSender.put(p, "player", v);
            ActionSender.send("task_complete", p);
        } else if (dropdownId.equals("plotowner")) {
            this.plotOwner = v;  // 只记住所有者
        } else if (dropdownId.equals("revoke_land")) {
            JsonObject p = ActionSender.params("player", v); ActionSender.put(p, "position", "land_admin"); ActionSender.put(p, "remove", true);
            ActionSender.send("appoint_position", p);
        } else if (dropdownId.startsWith("appointvalue|")) {
            JsonObject p = ActionSender.params("player", v); ActionSender.put(p, "position", dropdownId.substring(13));
            ActionSender.send("appoint_position", p);
        } else if (dropdownId.equals("auth1")) {
            // 已选授权人,再弹第二份下拉选授权目标。
            java.util.List<String> opts = new java.util.ArrayList<>(otherTerritoryNames());
            opts.add("任意领地");
            // Two-step pick. The first choice (the player) is carried inside the next dropdown id
            // after "auth2|" and read back out when the second choice arrives.
            openDropdownList("auth2|" + v, "选择授权目标", opts);
        } else if (dropdownId.startsWith("auth2|")) {
            String showId = dropdownId.substring(6);
            // "*" means any territory. An empty target (see auth0) revokes instead.
            String target = "任意领地".equals(v) ? "*" : v;  // * = 任意领地
            JsonObject p = ActionSender.params("player", showId); ActionSender.put(p, "target", target);
            ActionSender.send("authorize_diplomat", p);
        } else if (dropdownId.equals("auth0")) {
            JsonObject p = ActionSender.params("player", v); ActionSender.put(p, "target", "");  // 空目标 = 收回授权
            ActionSender.send("authorize_diplomat", p);
        } else if (dropdownId.equals("peacetarget")) {
            this.peaceTarget = v;
        } else if (dropdownId.equals("neg_target")) {
            this.negTarget = v;
        } else if (dropdownId.startsWith("warjoin|")) {
            // 加入战争：按所选阵营发送。
            String warId = dropdownId.substring("warjoin|".length());
            // Any label other than the attacker and defender ones falls through to "third".
            String sideKey = v.equals("进攻方") ? "attacker" : (v.equals("防守方") ? "defender" : "third");
            JsonObject wj = ActionSender.params("war", warId); ActionSender.put(wj, "side", sideKey);
            ActionSender.send("war_join", wj);
        } else if (dropdownId.equals("callprivate")) {
            JsonObject cp = ActionSender.params("type", "private"); ActionSender.put(cp, "target", v);
            ActionSender.send("call_start", cp);
        } else if (dropdownId.equals("calldiplo")) {
            JsonObject cd = ActionSender.params("type", "diplo"); ActionSender.put(cd, "target", v);
            ActionSender.send("call_start", cd);
        }
    }

    /** 合军/移兵选项 ...#<squadIdPrefix> 按前缀反查真实 squad id。 */
    private String armyOptionSquadId(String option) {
        // Uses the last '#', so a '#' earlier in the option label does not break parsing. With no
        // '#' the result is empty and the caller skips sending.
        int idx = option.lastIndexOf('#');
        if (idx < 0) return "";
        String prefix = option.substring(idx + 1).trim();
        // Options carry only an id prefix. The first squad in store order whose id starts with it
        // wins, so an ambiguous prefix resolves to the earliest match.
        for (ArmyDataStore.SquadDto s : ArmyDataStore.get().squads) if (s.id.startsWith(prefix)) return s.id;
        return "";
    }

    private ZoneInfo findZone(String id) {
        for (ZoneInfo z : st.myZones) if (z.id.equals(id)) return z;
        return null;
    }

    private SeaAreaInfo findSea(String id) {
        for (SeaAreaInfo sea : st.mySeaAreas) if (sea.id.equals(id)) return sea;
        return null;
    }

    private NamedRegionInfo findNamed(String id) {
        // Searches only the regions of the current world.
        for (NamedRegionInfo region : MapDataStore.namedRegions(currentWorld())) if (region.id.equals(id)) return region;
        return null;
    }

    /** 物品选择器弹窗开时滚动结果列表;否则常规卡片滚动。 */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (itemPickerOpen) {
            // One row per wheel notch whatever the delta size. Only the lower bound is kept here;
            // the render pass clamps the top.
            pickerScroll = Math.max(0, pickerScroll - (int) Math.signum(delta));
            return true;
        }
        // The card view scrolls 12 px per unit of delta and never goes below 0.
        scroll = Math.max(0, scroll - (int) (delta * 12));
        return true;
    }

    /**
     * 弹窗开着时优先处理 Esc / Enter / 方向键,先于 N 键关闭与其它输入框,
     * 否则在搜索框里打 n 会被当成"关闭"。其余键一律吞掉。
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (itemPickerOpen) {
            if (keyCode == 256) { closeItemPicker(); return true; }                 // Esc：关闭物品选择器
            // May overshoot the end. It is pulled back on the next render.
            if (keyCode == 264) { pickerScroll++; return true; }                    // 下箭头：向下滚
            if (keyCode == 265) { pickerScroll = Math.max(0, pickerScroll - 1); return true; } // 上箭头：向上滚
            if (keyCode == 257 && !itemPickerResults.isEmpty()) {                   // Enter：填入第一项
                applyPickedItem(itemPickerResults.get(0).id);
                return true;
            }
            // Keys reach the search box only while it is focused. Otherwise they are still
            // swallowed.
            if (itemSearchBox.m_93696_()) itemSearchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;                                                            // 弹窗开着时吞掉其余键
        }
        // The first focused box takes the key. Esc there only unfocuses it, so a second Esc is
        // needed to close the screen.
        for (EditBox b : allBoxes()) {
            if (b.m_93696_()) {
                if (keyCode == 256) { b.m_93692_(false); return true; }  // Esc：先失焦
                b.m_7933_(keyCode, scanCode, modifiers);
                return true;
            }
        }
        // Reached only when no box is focused, so typing n into a field never closes the screen.
        if (keyCode == 78 || keyCode == 256) { f_96541_.m_91152_(null); return true; }  // N/Esc：关闭(未聚焦时)
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (itemPickerOpen) {
            if (itemSearchBox.m_93696_()) itemSearchBox.m_5534_(c, modifiers);
            return true;          // 弹窗开着时字符只进搜索框,不传给其它框
        }
        for (EditBox b : allBoxes()) {
            if (b.m_93696_()) {
                b.m_5534_(c, modifiers);
                return true;
            }
        }
        return super.m_5534_(c, modifiers);
    }

}
