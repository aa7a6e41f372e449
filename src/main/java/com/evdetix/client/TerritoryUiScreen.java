/*
 * Draws a tabbed territory management screen from the status snapshot in MapDataStore and the army
 * snapshot in ArmyDataStore, and turns clicks into named actions sent through ActionSender. Each
 * frame, the render pass reloads st and clears btns, and the active tab's render method records
 * every clickable button with its id and rectangle. The mouse handler tests clicks against that
 * list and routes the id through onButton, handleArmyButton or applyDropdown. Fields hold
 * screen-local state, such as the tab, scroll offset, open dropdown, item picker and
 * army/squad/vehicle selection, and both rendering and handlers read it. Input is modal in a fixed
 * order: item picker, open dropdown, text boxes, tabs, then buttons.
 */
package com.evdetix.client;

import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.NamedRegionInfo;
import com.evdetix.data.PlotInfo;
import com.evdetix.data.SeaAreaInfo;
import com.evdetix.data.StatusData;
import com.evdetix.data.ZoneInfo;
import com.evdetix.network.ActionSender;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * 领地管理界面：左侧为分页标签，右侧按当前分页渲染内容，另有下拉列表与物品选择窗。
 */
public class TerritoryUiScreen extends Screen {
    /**
     * Tab labels in display order, 11 entries with indices 0 to 10. The value of tab is an index
     * into this array, and both the render switch in m_88315_ and the tab hit test in m_6375_ rely
     * on this order and length.
     */
    private static final String[] TABS = {"我的", "领地", "演习", "战争", "任务", "外交", "国库", "语音", "土地", "整编", "区域"};
    private int tab;
    /**
     * Subtracted from every tab's starting y of 34. The wheel handler keeps it at zero or above
     * and changes it by 12 per wheel unit; a tab switch resets it to 0.
     */
    private int scroll; // 内容滚动偏移
    /**
     * m_88315_ reloads this at the start of every frame, so click handlers read the same data the
     * last drawn frame showed.
     */
    private StatusData st = MapDataStore.status();
    /**
     * Process-wide cache of the registry item list. itemCatalog fills it once and every instance
     * of this screen shares it.
     */
    private static List<ItemEntry> ITEM_CATALOG;

    /**
     * Clickable rectangle recorded while drawing: the action id that onButton or handleArmyButton
     * receives, plus x, y, width and height in screen pixels. btn always creates these 16 px tall.
     */
    private static class Btn {
        String id; int x, y, w, h;
        Btn(String id, int x, int y, int w, int h) { this.id = id; this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    /**
     * One selectable item: the registry id (submitted to the server) and its localized display name
     * (shown and matched against the search box).
     */
    private static class ItemEntry {
        /**
         * search is built once here, so refreshItemPicker only needs plain substring checks on
         * each keystroke. Example: id minecraft:diamond_sword also yields "minecraft:diamond
         * sword" in the search text, so the query "diamond sword" matches it.
         */
        final String id; final String name; final String search;
        ItemEntry(String id, String name) {
            this.id = id; this.name = name;
            // 搜索文本：名称、ID 以及下划线替换为空格后的 ID，统一小写
            this.search = (name + " " + id + " " + id.replace('_', ' ')).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Holds only the buttons of the current frame: m_88315_ clears it and btn refills it. A button
     * that was not drawn in the last frame therefore cannot be clicked.
     */
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Inputs for the Mine tab actions and the drill team name. Their text is read and trimmed only
     * when the matching button is pressed.
     */
    private EditBox inviteBox, whitelistBox, allyBox, renameBox, teamNameBox;
    // 任务页添加框：任务用 scope/type 切换；悬赏支持多物品 id:数量,id:数量
    private EditBox taskTitleBox, taskItemBox, taskCountBox, taskBountyBox, taskScoreBox;

    private EditBox peaceItemsBox;
    private EditBox treasuryCatBox;
    private EditBox plotNameBox;               // 编辑中的私人土地名称
    private EditBox regionNameBox;             // 当前领土名称 (领地主编辑)
    private String plotOwner = "";             // 选定的土地归属成员
    // 升级成本/谈判草案的文本输入
    // Upgrade-material config (item + quantity)
    private EditBox materialItemBox, materialQtyBox;
    // Server-op config (visible only when st.isServerOp)
    private EditBox upgradeLevelBox;
    // 谈判与战争页输入框
    private EditBox negItemBox, negCountBox, negPointsBox, negCounterBox;
    // Batch draft + selected permission player
    private final List<String> upgradeDraft = new ArrayList<>();
    /**
     * Set by the neg_target dropdown. neg_send returns without sending while this is empty.
     */
    private String negTarget = "";
    // 物品选择窗
    /** 物品搜索弹窗的用途：bounty=追加到悬赏栏；gun=只填枪名(只显示枪械)。 */
    private String itemPickerTarget = "";
    /**
     * While true the picker is modal: clicks, wheel, key presses and typed characters all go to
     * it, and nothing underneath reacts.
     */
    private boolean itemPickerOpen;
    private EditBox itemSearchBox;
    /**
     * Filtered matches, at most 60 entries. refreshItemPicker replaces the whole list.
     */
    private List<ItemEntry> itemPickerResults = List.of();

    /** 物品搜索弹窗几何(交互/绘制共用,每帧由 layoutItemPicker 换算)。 */
    private int pickerX, pickerY, pickerW, pickerH, pickerScroll;
    /**
     * The query that produced itemPickerResults. openItemPicker sets it to null so the first
     * refresh always rebuilds. Later frames compare against it and skip unchanged queries.
     */
    private String lastPickerQuery;
    private String taskScope = "territory"; // "territory" / "world"
    /**
     * Sent by task_create as one of SUBMIT_ITEM, KILL_ENTITY or MANUAL, as set by the type
     * buttons. It also switches the item box label between entity and item.
     */
    private String taskType = "SUBMIT_ITEM";
    private String peaceTarget = "";   // 选中的和谈对方
    private String peaceTerms = "none"; // none / items / land
    /**
     * dropdownId is null while no dropdown is shown. Otherwise it names what applyDropdown does
     * with the chosen option. dropdownOptions is a private copy made when the dropdown opens.
     */
    private String dropdownId; private List<String> dropdownOptions; private String dropdownTitle = ""; private int dropdownX, dropdownY;
    // 权限抽屉：展开中的成员
    private String permTarget = "";
    /**
     * delete_arm sets this and only delete_confirm clears it. After the first click the dissolve
     * button therefore stays in its confirm form until the second click.
     */
    private boolean deleteArmed; // two-step delete
    // 军队选择（整编页）
    /** 军队页：当前选中军团 id。 */
    private String armySel = "";
    /**
     * When not empty, this takes priority over armySel as the target of dispatch, route and
     * behaviour actions.
     */
    private String squadSel = "";
    /**
     * The vehicle detail row and the vehicle route actions appear only when this id resolves in
     * the army snapshot.
     */
    private String vehicleSel = "";
    // ---- Army management -----------------------------------------------------
    /** armyMoveBox：移动兵力的数量。 */
    private EditBox armyNameBox, armyGunBox, armySpacingBox, armyFollowBox, armySplitBox, armyMoveBox;
    // X/Y/Z inputs for the coordinate march.
    private EditBox armyCoordXBox, armyCoordYBox, armyCoordZBox;
    // Optional entity id for vehicle spawning.
    private EditBox armyVehicleTypeBox;
    // Two-step disband: the first click arms, the second confirms.
    private boolean armyDeleteArmed;
    /**
     * These values stay local until army_behavior_apply sends them. Selecting a squad overwrites
     * them with that squad's stored values through syncArmyFields.
     */
    private String armyEngagement = "AGGRESSIVE";
    private String armyFormation = "RING";
    private boolean armyAttackMonsters = true;

    public TerritoryUiScreen() { this(0); }
    /**
     * startTab is clamped into the tab range, e.g. 20 becomes 10 and -3 becomes 0.
     */
    public TerritoryUiScreen(int startTab) { super(Component.m_237113_("领地管理")); this.tab = Math.max(0, Math.min(TABS.length - 1, startTab)); }

    @Override public boolean m_7043_() { return false; }

    /**
     * Creates every text box through box() and then applies per-box values. The army spacing and
     * follow boxes start at 2 and 8, the same values army_behavior_apply falls back to when they
     * do not parse. hideBoxes runs before any tab has laid out a box, so none waits at its
     * creation point 0,0.
     */
    @Override public void m_7856_() {
        inviteBox = box(); whitelistBox = box(); allyBox = box(); renameBox = box();
        teamNameBox = box(); taskTitleBox = box(); taskItemBox = box(); taskCountBox = box();
        taskBountyBox = box(); taskScoreBox = box(); peaceItemsBox = box(); treasuryCatBox = box();
        materialItemBox = box(); materialQtyBox = box(); upgradeLevelBox = box();
        negItemBox = box(); negCountBox = box(); negPointsBox = box(); negCounterBox = box();
        itemSearchBox = box();
        plotNameBox = box(); regionNameBox = box();
        armyNameBox = box(); armyGunBox = box(); armySpacingBox = box(); armyFollowBox = box(); armySplitBox = box(); armyMoveBox = box(); armyCoordXBox = box(); armyCoordYBox = box(); armyCoordZBox = box(); armyVehicleTypeBox = box();
        plotNameBox.m_94199_(16); regionNameBox.m_94199_(20);
        armyNameBox.m_94199_(24); armyGunBox.m_94199_(72); armySpacingBox.m_94199_(1); armyFollowBox.m_94199_(2); armySplitBox.m_94199_(2); armyMoveBox.m_94199_(2); armyCoordXBox.m_94199_(9); armyCoordYBox.m_94199_(9); armyCoordZBox.m_94199_(9); armyVehicleTypeBox.m_94199_(64);
        armySpacingBox.m_94144_("2"); armyFollowBox.m_94144_("8"); armySplitBox.m_94144_("2"); armyMoveBox.m_94144_("1"); hideBoxes();
        materialQtyBox.m_94199_(9); negCountBox.m_94199_(9); negPointsBox.m_94199_(4); negCounterBox.m_94199_(4); upgradeLevelBox.m_94199_(2); upgradeLevelBox.m_94144_("0");
    }
    /**
     * Each box is created at 0,0 with size 120 by 14 and an empty label. The render methods move
     * it to its place on every frame in which its tab is drawn.
     */
    private EditBox box() { var b = new EditBox(f_96547_, 0, 0, 120, 14, Component.m_237113_("")); b.m_94199_(64); return b; }

    /**
     * Inclusive rectangle test on {x, y, w, h}: a point on the right or bottom edge counts as
     * inside. For example, x 92 still hits {4, y, 88, h}.
     */
    private static boolean hit(int[] r, double mx, double my) { return mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]; }

    /**
     * Draws the header, the tab column and the active tab, then the dropdown and the item picker
     * last so they cover the tab content. btns is cleared first so that only this frame's buttons
     * remain clickable.
     */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g); st = MapDataStore.status(); btns.clear();
        g.m_280488_(f_96547_, "===== 领地管理 =====", 8, 6, 0x55FFFF);
        g.m_280488_(f_96547_, "N/ESC 关闭 · 原指令系统仍可用", 8, 16, 0x888888);
        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 18 px tall on a 22 px pitch starting at y 34, so tab 3 spans y 100 to 118.
            // m_6375_ uses the same geometry for its tab hit test.
            int ty = 34 + i * 22; boolean sel = tab == i;
            g.m_280509_(4, ty, 92, ty + 18, sel ? 0xFF3366AA : 0xFF222222);
            g.m_280488_(f_96547_, TABS[i], 14, ty + 5, sel ? 0xFFFFFF : 0xAAAAAA);
            if (sel && i == 0) g.m_280488_(f_96547_, "我的: " + (st.territory.isEmpty() ? "无领地" : st.territory), 100, 8, 0xAAAAAA);
        }
        // Tab content starts at x 100 and gets the remaining width minus a 10 px right margin.
        // Every render method receives these as its x and width.
        int cx = 100, cw = f_96543_ - cx - 10;
        switch (tab) {
            case 0 -> renderMine(g, cx, cw, mx, my);
            case 1 -> renderTerritories(g, cx, cw);
            case 2 -> renderDrill(g, cx, cw);
            case 3 -> renderWar(g, cx, cw, mx, my);
            case 4 -> renderTasks(g, cx, cw);
            case 5 -> renderDiplomacy(g, cx, cw);
            case 6 -> renderTreasury(g, cx, cw);
            case 7 -> renderVoice(g, cx, cw);
            case 8 -> renderPlots(g, cx, cw);
            case 9 -> renderArmy(g, cx, cw, mx, my);
            case 10 -> renderRegions(g, cx, cw);
            default -> { }
        }
        if (dropdownId != null) {
            // The backdrop is sized from the option count: a title row plus 13 px per option. For
            // example, 4 options give a box from dropdownY - 3 to dropdownY + 74.
            g.m_280509_(dropdownX - 3, dropdownY - 3, dropdownX + 220, dropdownY + dropdownOptions.size() * 13 + 22, 0xEE111111);
            g.m_280488_(f_96547_, dropdownTitle + " (共" + dropdownOptions.size() + "项)", dropdownX + 2, dropdownY, 0x55FFFF);
            for (int i = 0; i < dropdownOptions.size(); i++) {
                g.m_280488_(f_96547_, dropdownOptions.get(i), dropdownX + 6, dropdownY + 13 + i * 13, 0xFFFFFF);
            }
        }
        // Drawn last so the picker covers everything. openItemPicker also closes any dropdown, so
        // the two never show together.
        if (itemPickerOpen) renderItemPicker(g, mx, my);
    }

  /**
   * Lays out the Mine tab as one running column. Each section draws at ty and advances it by its
   * own height, so a section hidden by permissions moves everything below it up. Without a
   * territory, the tab only shows creation hints and returns.
   */
  private void renderMine(GuiGraphics g, int x, int cw, int mx, int my) {
    int ty = 34 - scroll;
    if (st.territory.isEmpty()) {
      g.m_280488_(f_96547_, "你还没有领地", x, ty, 0xFFAA55);
      g.m_280488_(f_96547_, "打开地图(M) → 点击右上「圈地」拖选区域创建", x, ty + 12, 0xFFFFFF);
      // maxSize is divided by 16 for the chunk count shown, e.g. 256 shows 16.
      g.m_280488_(f_96547_, "创建费用: " + st.createCost + " · 最大 " + (st.maxSize / 16) + " 区块", x, ty + 24, 0x888888);
      g.m_280488_(f_96547_, "或在聊天栏使用 /territory select + /territory create <名称>", x, ty + 36, 0x888888);
      return;
    }
    String ownerName = "";
    // If several members carry the owner role, the last one in the list is shown. With none, the
    // name stays empty.
    for (StatusData.MemberDto m : st.members) if ("owner".equals(m.role)) ownerName = m.name;
    g.m_280488_(f_96547_, "领地「" + st.territory + "」 领地主: " + ownerName, x, ty, 0x55FFFF);
    g.m_280488_(f_96547_, "我的职位: " + roleDisplay(st.role), x, ty + 11, 0xFFFFFF);

    // Quick controls (rename, delete)
    renameBox.m_252865_(x); renameBox.m_253211_(ty + 26);
    renameBox.m_88315_(g, mx, my, 0f);
    // Owners get rename and the two-step dissolve button; every other role gets only leave. The
    // dissolve button uses its confirm id, label and colour while deleteArmed is set.
    if (st.isOwner) btn(g, "rename", "重命名", x + 126, ty + 25, 56);
    if (st.isOwner) {
      btn(g, deleteArmed ? "delete_confirm" : "delete_arm",
          deleteArmed ? "确认解散!" : "解散领地", x + 188, ty + 25, 76,
          deleteArmed ? 0xFFAA3333 : 0xFF555555);
    } else {
      btn(g, "leave", "退出领地", x + 126, ty + 25, 60);
    }
    ty += 48;

    // ── 拓建 (expand by owner) ──────────────────────────────────────────
    if (st.isOwner) {
      // An empty expandCost falls back to a fixed label text.
      btn(g, "expand", "拓建(" + (st.expandCost.isEmpty() ? "16绿宝石->+3区块" : st.expandCost) + ")", x, ty, 150, 0xFF44AAFF);
      g.m_280488_(f_96547_, "当前上限: " + (st.effectiveMaxSize/16) + " 区块  (已拓建 " + st.expansionLevel + " 次)", x + 156, ty+3, 0xAAAAAA);
      ty += 20;
    }

    // ── 等级 & 升级材料 ─────────────────────────────────────────────────
    g.m_280488_(f_96547_, "领地等级: " + st.level + "/" + Math.max(1, st.upgradeMaxLevel)
        + " · " + st.upgradeReward, x, ty, 0xFFD24A);
    ty += 12;
    // The level counts as maxed once it reaches upgradeMaxLevel. An upgradeMaxLevel of 0 therefore
    // shows the maxed note even though the header shows at least 1 as the cap.
    if (st.level >= st.upgradeMaxLevel) {
      g.m_280488_(f_96547_, "已满级", x, ty, 0x888888);
      ty += 13;
    } else {
      g.m_280488_(f_96547_, "升级至 " + st.nextUpgradeLevel + " 级所需 (背包/国库已有):", x, ty, 0x55FF55);
      ty += 11;
      // At most 8 materials are listed, because shown is tested before it is incremented and the
      // ninth entry breaks out. A line turns green when backpack plus treasury reaches need; inv 3
      // plus treasury 5 against need 8 is green.
      int shown = 0;
      if (st.upgradeMaterials.isEmpty()) {
        g.m_280488_(f_96547_, "• 无材料要求", x, ty, 0xAAAAAA); ty += 12;
      } else {
        for (StatusData.UpgradeMaterialDto m : st.upgradeMaterials) {
          if (shown++ >= 8) break;
          int have = m.inv + m.treasury;
          int color = have >= m.need ? 0x55FF55 : 0xFFAA55;
          g.m_280488_(f_96547_, "• " + itemDisplayName(m.item) + " ×" + m.need
              + "  背包 " + m.inv + " / 国库 " + m.treasury, x, ty, color);
          ty += 11;
        }
      }
      // The upgrade button depends only on canUpgrade. The material lines above are shown whether
      // or not they are satisfied.
      if (st.canUpgrade) {
        btn(g, "upgrade_level", "升级领地至 " + st.nextUpgradeLevel + " 级", x, ty, 140, 0xFF00AA55);
        ty += 20;
      }
    }

    // ── 升级材料配置 (服务器管理员) ─────────────────────────────────────
    if (st.isServerOp) {
      g.m_280488_(f_96547_, "升级材料配置 (服务器管理员):", x, ty, 0xFFAA00);
      ty += 11;
      g.m_280488_(f_96547_, "基础每级: " + st.upgradeBaseCost, x, ty, 0xAAAAAA); ty += 11;
      // The JSON is capped at 100 characters; when it is cut, the 100th character is an ellipsis.
      g.m_280488_(f_96547_, "等级覆盖: " + abbreviate(st.upgradeLevelCostsJson, 100), x, ty, 0x888888); ty += 13;
      // row: 等级 [##] 物品 [text] [选] 数量 [##] [添加]
      label(g, "等级", x, ty); upgradeLevelBox.m_252865_(x + 30); upgradeLevelBox.m_253211_(ty);
      upgradeLevelBox.m_93674_(28); upgradeLevelBox.m_88315_(g, mx, my, 0f);
      label(g, "物品", x + 64, ty); materialItemBox.m_252865_(x + 96); materialItemBox.m_253211_(ty);
      materialItemBox.m_93674_(112); materialItemBox.m_88315_(g, mx, my, 0f);
      btn(g, "pick_upgrade_item", "选", x + 210, ty - 1, 18, 0xFF3366AA);
      label(g, "数量", x + 232, ty); materialQtyBox.m_252865_(x + 260); materialQtyBox.m_253211_(ty);
      materialQtyBox.m_93674_(48); materialQtyBox.m_88315_(g, mx, my, 0f);
      btn(g, "add_upgrade_material", "添加", x + 312, ty - 1, 40, 0xFF00AA55);
      ty += 19;
      btn(g, "apply_upgrade_cost", "应用此等级配置", x, ty, 98, 0xFF3366AA);
      btn(g, "clear_upgrade_cost", "清除该等级", x + 102, ty, 76, 0xFF555555);
      btn(g, "clear_upgrade_draft", "清空草稿", x + 182, ty, 64, 0xFF555555);
      ty += 18;
      if (upgradeDraft.isEmpty()) {
        g.m_280488_(f_96547_, "(草稿为空; 等级 0=基础每级, 2/3...=指定目标等级)", x, ty, 0x666666); ty += 12;
      } else {
        // Each draft row gets a delete button whose id carries the row index. onButton checks that
        // index against the current draft size before removing.
        for (int i = 0; i < upgradeDraft.size(); i++) {
          g.m_280488_(f_96547_, "• " + upgradeDraft.get(i), x, ty, 0xFFFFFF);
          btn(g, "del_upgrade_mat:" + i, "删", x + 300, ty - 1, 20, 0xFFAA3333);
          ty += 12;
        }
      }
      ty += 4;
    }

    // ── 区划 (my zones list) ────────────────────────────────────────────
    int capitals = 0, mediums = 0, smallZones = 0;
    for (ZoneInfo z : st.myZones) {
      if (z.level == 1) capitals++; else if (z.level == 2) mediums++; else smallZones++;
    }
    g.m_280488_(f_96547_, "区划 — 首都 " + capitals + " · 中型城市 " + mediums + " · 小型城市 " + smallZones, x, ty, 0x55FFFF);
    ty += 12;
    if (st.myZones.isEmpty()) {
      g.m_280488_(f_96547_, "(未划定; 城市范围不限, 但必须位于领地内)", x, ty, 0x888888); ty += 13;
    } else {
      for (ZoneInfo z : st.myZones) {
        String lvl = z.level == 1 ? "首都" : z.level == 2 ? "中型城市" : "小型城市";
        int color = z.level == 1 ? 0xFFFFD24A : z.level == 2 ? 0xFFFF9A4A : 0xFF7FD08A;
        String star = z.level == 1 ? "★ " : "";
        g.m_280488_(f_96547_, star + "「" + z.name + "」[" + lvl + "]  " + z.x1 + "," + z.z1 + " → " + z.x2 + "," + z.z2,
            x, ty, color);
        if (st.canManageZones) {
          btn(g, "zone_edit:" + z.id, "编辑", x + cw - 102, ty - 1, 44, 0xFF3366AA);
          btn(g, "zone_del:" + z.id, "删除", x + cw - 54, ty - 1, 44, 0xFFAA3333);
        }
        ty += 15;
      }
    }
    // The capital button is offered only while no capital exists, and the other two buttons shift
    // left to fill its slot. With no capital they sit at +84 and +192, otherwise at 0 and +108.
    if (st.canManageZones) {
      if (capitals == 0) btn(g, "zone_new:1", "新设首都…", x, ty, 80, 0xFFAA7A00);
      btn(g, "zone_new:2", "新设中型城市…", x + (capitals == 0 ? 84 : 0), ty, 104, 0xFFAA5A20);
      btn(g, "zone_new:3", "新设小型城市…", x + (capitals == 0 ? 192 : 108), ty, 104, 0xFF2F7A44);
      ty += 20;
    }

    // ── 成员 ─────────────────────────────────────────────────────────────
    g.m_280488_(f_96547_, "成员 (" + st.members.size() + "/" + st.maxMembers + "):", x, ty, 0x55FF55); ty += 11;
    for (StatusData.MemberDto m : st.members) {
      // Any role other than owner and admin, including member, is shown as 成员.
      String roleZh = switch (m.role) { case "owner" -> "领地主"; case "admin" -> "管理员"; default -> "成员"; };
      String line = m.name + " [" + roleZh + (m.online ? "·在线" : "·离线") + "]";
      g.m_280488_(f_96547_, line, x, ty, m.online ? 0xFFFFFF : 0x888888);
      // Kick and permission buttons are never drawn on the owner's row. The permission button is
      // highlighted while its member is the open permTarget.
      if (st.canKick && !"owner".equals(m.role))
        btn(g, "kick:" + m.name, "踢出", x + 170, ty - 1, 48);
      if (st.canManagePerms && !"owner".equals(m.role))
        btn(g, "perm:" + m.name, "权限", x + 222, ty - 1, 44,
            permTarget.equals(m.name) ? 0xFFAA5500 : 0xFF3366AA);
      ty += 17;
    }

    // ── 土地管理员 ──────────────────────────────────────────────────────
    List<String> admins = landAdminNames();
    g.m_280488_(f_96547_, "土地管理员: " + (admins.isEmpty() ? "(未任命)" : String.join(", ", admins)), x, ty, 0x5EC8F0);
    if (st.isOwner) {
      // The appoint id takes the same appoint| path as the diplomacy tab and opens a member list.
      // revoke_land lists only the current land admins.
      btn(g, "appoint|land_admin", "任命…", x + 180, ty - 1, 44, 0xFF3366AA);
      btn(g, "revoke_land", "撤销…", x + 228, ty - 1, 44, 0xFF555555);
    }
    ty += 17;

    // ── 权限面板 (when permTarget picked) ──────────────────────────────
    if (!permTarget.isEmpty()) {
      // Shown for whichever member's permission button was last toggled on. Each permission gets
      // an off and an on button with id setperm:<player>:<perm>:<value>. onButton requires exactly
      // four colon-separated parts, so a name containing a colon sends nothing.
      g.m_280488_(f_96547_, "[" + permTarget + "] 权限开关 (点击切换):", x, ty, 0xFFAA00); ty += 11;
      String[] perms = {"build","break","chest","interact","invite","kick","manage_perms","declare_war","start_drill","manage_tasks"};
      String[] names = {"建造","破坏","容器","交互","邀请","踢出","权限管理","宣战","发起演练","任务管理"};
      // perms and names are matched by index and must stay the same length. Column i%2 picks x
      // offset 0 or 110, and ty advances after each odd index, so ten permissions fill five rows.
      for (int i = 0; i < perms.length; i++) {
        btn(g, "setperm:" + permTarget + ":" + perms[i] + ":false", names[i] + " 关", x + (i%2) * 110, ty, 50, 0xFF555555);
        btn(g, "setperm:" + permTarget + ":" + perms[i] + ":true", names[i] + " 开", x + (i%2) * 110 + 54, ty, 50, 0xFF00AA55);
        if (i%2==1) ty += 17;
      }
      ty += 8;
    }

    // ── 待处理申请 ───────────────────────────────────────────────────────
    if (!st.requests.isEmpty()) {
      g.m_280488_(f_96547_, "待处理申请:", x, ty, 0xFFAA00); ty += 11;
      // Accept and deny buttons are drawn only with invite permission; everyone else sees the list
      // read-only.
      for (String r : st.requests) {
        g.m_280488_(f_96547_, "• " + r, x, ty, 0xFFFFFF);
        if (st.canInvite) {
          btn(g, "accept:" + r, "同意", x + 120, ty - 1, 48, 0xFF00AA55);
          btn(g, "deny:" + r, "拒绝", x + 172, ty - 1, 48, 0xFFAA3333);
        }
        ty += 17;
      }
    }

    // ── 白名单 ──
    g.m_280488_(f_96547_, "白名单:", x, ty, 0x55FF55); ty += 11;
    for (String w : st.whitelist) {
      g.m_280488_(f_96547_, "• " + w, x, ty, 0xFFFFFF);
      if (st.canInvite) btn(g, "wl_remove:" + w, "移除", x + 120, ty - 1, 48, 0xFF555555);
      ty += 17;
    }
    // The whitelist input and its button appear only with invite permission. An empty box sends
    // nothing when whitelist_add is clicked.
    if (st.canInvite) {
      whitelistBox.m_252865_(x); whitelistBox.m_253211_(ty);
      whitelistBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
          (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0f);
      btn(g, "whitelist_add", "添加白名单", x + 126, ty - 1, 88);
      ty += 20;
    }

    // ── 友方领地 ──
    g.m_280488_(f_96547_, "友方领地:", x, ty, 0x55FF55); ty += 11;
    for (String a : st.allied) {
      g.m_280488_(f_96547_, "• " + a, x, ty, 0xFFFFFF);
      if (st.canInvite) btn(g, "ally_remove:" + a, "移除", x + 120, ty - 1, 48, 0xFF555555);
      ty += 17;
    }
    if (st.canInvite) {
      allyBox.m_252865_(x); allyBox.m_253211_(ty);
      allyBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
          (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0f);
      btn(g, "ally_add", "添加友方", x + 126, ty - 1, 70);
      ty += 20;
    }

    // ── 邀请 ──
    ty += 6;
    g.m_280488_(f_96547_, "邀请玩家: (输入在线玩家名)", x, ty, 0xAAAAAA); ty += 11;
    // The invite box is drawn for every member, but the invite button only appears with invite
    // permission.
    inviteBox.m_252865_(x); inviteBox.m_253211_(ty);
    inviteBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
        (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0f);
    if (st.canInvite) btn(g, "invite", "邀请", x + 126, ty - 1, 56);
  }

    /** 取某 id 的地皮; 找不到返回 null */
    private PlotInfo findPlot(String id) {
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

    /**
     * Plots tab for the viewer's territory. Plot managers get the name box, the owner picker and
     * the map creation button. A land admin without manage rights sees only a note.
     */
    private void renderPlots(GuiGraphics g, int x, int cw) {
        int pl = 34 - scroll;
        if (st.territory.isEmpty()) {
            g.m_280488_(this.f_96547_, "你还没有领地", x, pl, 0xFFAA55);
            g.m_280488_(this.f_96547_, "私人土地只能由领地成员在领地内分配", x, pl + 12, 0x888888);
            return;
        }
        // A plotMaxChunks of zero or less is shown as no size limit.
        String limit = st.plotMaxChunks > 0 ? ("每块 ≤ " + st.plotMaxChunks + " 区块") : "单块大小不限";
        g.m_280488_(this.f_96547_, "私人土地 (" + st.myPlots.size() + ") · " + limit, x, pl, 0xFF5EC8F0); pl += 12;
        g.m_280488_(this.f_96547_, "仅土地所有者 (及领地主) 可在其上建造/破坏/使用容器与交互", x, pl, 0x888888); pl += 14;
        if (st.canManagePlots) {
            g.m_280488_(this.f_96547_, "土地名称:", x, pl + 3, 0xAAAAAA);
            plotNameBox.m_252865_(x + 54); plotNameBox.m_253211_(pl); plotNameBox.m_93674_(120);
            plotNameBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
                (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0.0F);
            // The owner button turns green once plotOwner holds a choice. While it is empty,
            // plot_new opens the member dropdown instead of the editor.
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
            // A plot counts as the viewer's own only when it has a non-empty owner UUID and its
            // owner name equals st.myName.
            boolean mine = p.ownerUuid != null && !p.ownerUuid.isEmpty() && st.myName.equals(p.owner);
            // A colour of 0 falls back to a default, and the top alpha byte is forced on in both
            // cases.
            int col = 0xFF000000 | (p.color == 0 ? 0x5EC8F0 : p.color);
            g.m_280488_(this.f_96547_, "▧「" + p.name + "」 " + p.owner + (mine ? " (我)" : "")
                + " · " + p.cityLabel(), x, pl, col); pl += 10;
            g.m_280488_(this.f_96547_, "   " + p.x1 + "," + p.z1 + " → " + p.x2 + "," + p.z2
                + " · " + (p.chunks > 0 ? (p.chunks + " 区块") : ""), x, pl, 0x999999); pl += 14;
            // The edit and reclaim buttons sit at pl - 25 because pl has already advanced 10 + 14
            // = 24 past the plot's first line. The extra 1 matches the y - 1 offset other rows use
            // for buttons.
            if (st.canManagePlots) {
                btn(g, "plot_edit:" + p.id, "编辑", x + cw - 102, pl - 25, 44, 0xFF3366AA);
                btn(g, "plot_del:" + p.id, "收回", x + cw - 54, pl - 25, 44, 0xFFAA3333);
            }
        }
    }

    /**
     * Three sections: the territory's region name, its sea areas, and the public regions of the
     * current dimension. Each section shows edit and delete buttons only under its own flag:
     * isOwner, canManageSea or canManageRegions.
     */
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
                // region_name_clear sends an empty name through ActionSender directly, because the
                // send helper would drop an empty value.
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
        // Public regions are looked up in MapDataStore per dimension rather than read from st, so
        // the list follows the dimension the player is in.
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
            // The text after pub_new: is passed to the region editor as the region type.
            btn(g, "pub_new:public", "新设公共区域…", x, ry, 100, 0xFF555555);
            btn(g, "pub_new:high_seas", "新设公海…", x + 106, ry, 86, 0xFF2F6FD0); ry += 20;
        } else {
            g.m_280488_(this.f_96547_, "管理员可在本页或 /territory admin region set 划定", x, ry, 0x666666); ry += 14;
        }
    }

    // ---------------- 所有领地 ----------------
    private void renderTerritories(GuiGraphics g, int x, int cw) {
        // One row per territory in st.territories: a state tag, then up to three right-hand
        // buttons for apply, declare war and ally.
        int ly = 34 - scroll;
        g.m_280488_(this.f_96547_, "服务器领地 (" + st.territories.size() + "):", x, ly, 0x55FFFF); ly += 13;
        for (StatusData.TerritoryDto t : st.territories) {
            // Only war and drill are recognised as states; any other value is shown as peace.
            String stTxt = t.state.equals("war") ? "[战争]" : t.state.equals("drill") ? "[演习]" : "[和平]";
            int stCol = t.state.equals("war") ? 0xFFFF5555 : t.state.equals("drill") ? 0xFFFFAA00 : 0xFF55FF55;
            g.m_280488_(this.f_96547_, t.name + " [" + Math.max(1, t.level) + "级] (领地主: " + t.owner + ") 成员 "
                + t.members + "/" + t.maxMembers + " 中心 " + t.centerX + "," + t.centerZ,
                x, ly, 0xFFFFFF);
            // The state tag is placed 6 px after the measured width of the same text drawn on the
            // line above, so the two strings must stay identical.
            g.m_280488_(this.f_96547_, stTxt, x + this.f_96547_.m_92895_(t.name + " [" + Math.max(1, t.level) + "级] (领地主: " + t.owner + ") 成员 " + t.members + "/" + t.maxMembers + " 中心 " + t.centerX + "," + t.centerZ) + 6, ly, stCol);

            boolean self = t.name.equals(st.territory);
            // Applying needs a foreign territory that is not at war and not full, and the viewer's
            // role must be none.
            boolean canApply = !self && !t.state.equals("war") && t.members < t.maxMembers && "none".equals(st.role);
            if (canApply) btn(g, "apply:" + t.name, "申请", x + cw - 130, ly - 1, 52, 0xFF00AA55);
            if (st.canDeclareWar && !self && !st.warActive && !"war".equals(t.state)) {
                // Levels below 1 count as 1 on both sides. For example, own level 5 against level
                // 2 gives diff 3, so with warLevelGap 2 the text 等级差3>2 replaces the war button.
                // An own level of 0 or less always shows the text.
                int diff = Math.abs(Math.max(1, st.level) - Math.max(1, t.level));
                if (st.level > 0 && diff <= st.warLevelGap)
                    btn(g, "war:" + t.name, "宣战", x + cw - 74, ly - 1, 52, 0xFFAA3333);
                else
                    g.m_280488_(this.f_96547_, "等级差" + diff + ">" + st.warLevelGap, x + cw - 82, ly + 3, 0xFF888888);
            }
            // Alliance is offered only to territories not already in st.allied. The button is 16
            // px wider than its text.
            if (st.canInvite && !self && !st.allied.contains(t.name)) {
                btn(g, "friend:" + t.name, "结盟", x + cw - 18, ly - 1, 16 + this.f_96547_.m_92895_("结盟"));
            }
            ly += 22;
        }
    }

    // ---------------- 作战演习 ----------------
    private void renderDrill(GuiGraphics g, int x, int cw) {
        // Shows the drill status and the team list. Team buttons exist only while a drill runs,
        // and the dissolve, end and create actions also need isOwner or isCommander.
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
            // Starting needs the start permission and no running war. The 60 minutes in the label
            // is the same value drill_start sends.
            if (st.canStartDrill && !st.warActive) {
                btn(g, "drill_start", "开始演习 (60分钟)", x, fy, 132, 0xFF00AA55);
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
            // Team buttons start 230 px left of the panel's right edge: join, set leader, and
            // dissolve for commanders.
            int bx = x + cw - 230;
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
            // The owner picks the commander from st.players through the player dropdown opened by
            // openDropdown.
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

    /**
     * Draws war status, the annexation window, negotiation, participants, joinable wars and
     * incoming join requests, in that order. The war header takes a fixed 62 px block and the
     * claim block a fixed 30 px, whether or not their content is active.
     */
    private void renderWar(GuiGraphics graphics, int x, int width, int mouseX, int mouseY) {
        int y = 34 - scroll;
        if (st.warActive) {
            graphics.m_280488_(f_96547_, "⚔ 战争: " + st.warAttacker + " vs " + st.warDefender, x, y,
                    0xFFFF5555);
            graphics.m_280488_(f_96547_,
                    "剩余 " + st.warRemainMin() + " 分钟 · 存活 " + st.warAliveAttacker
                    + " / " + st.warAliveDefender, x, y + 12, 0xFFFFFF);
            graphics.m_280488_(f_96547_,
                    "都城: 我方剩余 " + st.warMyCapitalLeft + "/" + st.warMyCapitalTotal
                    + " · 敌方剩余 " + st.warEnemyCapitalLeft + "/" + st.warEnemyCapitalTotal, x,
                    y + 24, 0xFFFFD24A);
            graphics.m_280488_(f_96547_,
                    String.format("占领进度: 我方推进 %.1f%% · 敌方推进 %.1f%%",
                    st.warMyPush, st.warEnemyPush), x, y + 36, 0xFF9FD8FF);
            graphics.m_280488_(f_96547_,
                    "战争期间死亡进入旁观模式; 获胜方可在 10 分钟内圈选边境区域吞并战利品",
                    x, y + 48, 0x888888);
        } else {
            graphics.m_280488_(f_96547_, "你的领地当前不在战争中", x, y,
                    0x55FF55);
            graphics.m_280488_(f_96547_,
                    "在「领地」页签可向其他领地宣战 (需宣战权限)",
                    x, y + 12, 0x888888);
        }
        // The map shortcut depends only on canWarCommand, not on whether a war is active.
        if (st.canWarCommand) {
            btn(graphics, "open_war_map", "打开地图快捷指挥", x + width - 118, y - 1, 112,
                    0xFFAA3333);
        }
        y += 62;
        // 战胜后的吞并窗口
        if (!st.claimOpenFor.isEmpty()) {
            graphics.m_280488_(f_96547_,
                    "🏆 你方战胜了「" + st.claimOpenFor
                    + "」, 可吞并其边境区域!", x, y, 0xFFAA00);
            graphics.m_280488_(f_96547_,
                    "剩余 " + st.claimRemainMin()
                    + " 分钟 · 打开地图(M) → 圈地 → 点「吞并"
                    + st.claimOpenFor + "」", x, y + 12, 0x55FF55);
        } else {
            graphics.m_280488_(f_96547_,
                    "提示: 战争胜利后打开地图(M)圈选与己方相连的敌方边境区域(≤10x10)即可吞并",
                    x, y, 0x888888);
        }
        y += 30;
        // Negotiation content differs by side: the winner sees claimable cities and the loser only
        // a note. Both sides get the proposal form and the proposal lists below.
        if (st.negotiationActive) {
            graphics.m_280488_(f_96547_,
                    "🗣 谈判阶段 · 剩余 " + st.negotiationRemainMin()
                    + " 分钟 · 谈判点 " + st.negotiationPoints + " · 贡献 "
                    + String.format(Locale.ROOT, "%.1f", st.negotiationContribution), x, y, 0xFFFFD24A);
            y += 12;
            if (st.negotiationWinner) {
                graphics.m_280488_(f_96547_,
                        "你是胜方: 可用谈判点索取败方城市，或与败方兑换国库物资。",
                        x, y, 0x55FF55);
                y += 12;
                if (!st.negotiationZones.isEmpty()) {
                    graphics.m_280488_(f_96547_, "可索取城市:", x, y, 0xFFAA00);
                    y += 11;
                    // 最多列出 8 座城市
                    int shown = 0;
                    for (StatusData.NegotiationZoneDto zone : st.negotiationZones) {
                        if (shown++ >= 8) {
                            break;
                        }
                        String levelName = zone.level == 1 ? "首都"
                                : zone.level == 2 ? "中型城市" : "小型城市";
                        graphics.m_280488_(f_96547_,
                                "• 「" + zone.name + "」[" + levelName + "] " + zone.territory + " · "
                                + zone.chunks + "区块 · "
                                + (zone.enabled ? zone.cost + "点" : "未开放"), x, y,
                                zone.enabled ? 0xFFFFFF : 0x888888);
                        // Cities that are not enabled are listed in grey as 未开放 and get no claim
                        // button.
                        if (zone.enabled) {
                            btn(graphics, "neg_zone:" + zone.id, "索取", x + width - 54, y - 1, 46, 0xFFAA5500);
                        }
                        y += 13;
                    }
                }
            } else {
                graphics.m_280488_(f_96547_,
                        "你是败方: 可接受/拒绝胜方提案，也可主动向胜方出售国库物资。",
                        x, y, 0xAAAAAA);
                y += 12;
            }
            // The item proposal form appears only when someone can be negotiated with. It sends
            // the chosen negTarget with the item, count and points boxes.
            if (!st.negotiationTargets.isEmpty()) {
                graphics.m_280488_(f_96547_,
                        "谈判对象: " + (negTarget.isEmpty() ? "(未选择)" : negTarget), x,
                        y, 0x55FFFF);
                btn(graphics, "neg_target", "选择…", x + 190, y - 1, 48, 0xFF3366AA);
                y += 16;
                label(graphics, "物品", x, y);
                negItemBox.m_252865_(x + 36);
                negItemBox.m_253211_(y);
                negItemBox.m_93674_(110);
                negItemBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                btn(graphics, "pick_neg_item", "选", x + 149, y - 1, 18, 0xFF3366AA);
                label(graphics, "数量", x + 171, y);
                negCountBox.m_252865_(x + 199);
                negCountBox.m_253211_(y);
                negCountBox.m_93674_(46);
                negCountBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                label(graphics, "点数", x + 249, y);
                negPointsBox.m_252865_(x + 277);
                negPointsBox.m_253211_(y);
                negPointsBox.m_93674_(38);
                negPointsBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                btn(graphics, "neg_send", "发起物资提案", x + 320, y - 1, 88, 0xFF00AA55);
                y += 19;
            }
            // negCounterBox is one box placed on each incoming proposal row in turn, so it ends
            // each frame on the last row. Any 还价 button sends its single value.
            for (StatusData.NegotiationProposalDto proposal : st.negotiationIn) {
                graphics.m_280488_(f_96547_, "收到: " + proposalText(proposal), x, y, 0xFFFFFF);
                btn(graphics, "neg_accept:" + proposal.id, "接受", x + width - 146, y - 1, 44, 0xFF00AA55);
                btn(graphics, "neg_reject:" + proposal.id, "拒绝", x + width - 98, y - 1, 44, 0xFFAA3333);
                y += 14;
                label(graphics, "还价点", x, y);
                negCounterBox.m_252865_(x + 48);
                negCounterBox.m_253211_(y);
                negCounterBox.m_93674_(38);
                negCounterBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                btn(graphics, "neg_counter:" + proposal.id, "还价", x + 90, y - 1, 44, 0xFFAA5500);
                y += 17;
            }
            for (StatusData.NegotiationProposalDto proposal : st.negotiationOut) {
                graphics.m_280488_(f_96547_,
                        "→ 已提出: " + proposalText(proposal) + " (等待对方)", x, y,
                        0xAAAAAA);
                y += 13;
            }
            y += 6;
        }
        if (!st.warParts.isEmpty()) {
            graphics.m_280488_(f_96547_, "参战方 (" + st.warParts.size() + "):", x, y, 0x55FFFF);
            y += 12;
            for (StatusData.WarPartDto part : st.warParts) {
                // Push is formatted with one decimal in the ROOT locale, e.g. 12.345 shows as
                // 12.3%.
                String line = "• " + part.name + " · " + part.sideLabel + " · 存活 " + part.alive
                        + " · 都城 " + part.capitalLeft + "/" + part.capitalTotal + " · 推进 "
                        + String.format(Locale.ROOT, "%.1f%%", part.push);
                // 以领地身份参战的一方 ("T:" 前缀) 用金色显示
                graphics.m_280488_(f_96547_, line, x, y, part.side.startsWith("T:") ? 0xFFAA00 : 0xFFFFFF);
                y += 12;
            }
            y += 4;
        }
        // Needs canJoinWar. Each button carries the war key after wjoin|, and the side is picked
        // in a follow-up dropdown.
        if (st.canJoinWar && !st.joinableWars.isEmpty()) {
            graphics.m_280488_(f_96547_, "介入战争 (以领地身份加入):", x,
                    y, 0xFFAA00);
            y += 13;
            for (StatusData.WarItemDto war : st.joinableWars) {
                graphics.m_280488_(f_96547_, war.label, x, y, 0xFFFFFF);
                btn(graphics, "wjoin|" + war.key, "加入…", x + width - 70, y - 1, 60, 0xFFAA5500);
                y += 17;
            }
            y += 2;
        }
        // 只列出参战请求
        for (StatusData.ReqDto req : st.reqIn) {
            if (!"war_join".equals(req.type)) {
                continue;
            }
            graphics.m_280488_(f_96547_, "参战请求「" + req.from + "」: " + req.detail, x, y,
                    0xFFAA00);
            btn(graphics, "reqacc|" + req.id, "接受", x + width - 110, y - 1, 48, 0xFF00AA55);
            btn(graphics, "reqdec|" + req.id, "拒绝", x + width - 58, y - 1, 48, 0xFFAA3333);
            y += 16;
        }
    }

    /**
     * Lists the tasks with their action buttons, then the creation form. Everyone sees the form,
     * but only canManageTasks gets the publish button.
     */
    private void renderTasks(GuiGraphics graphics, int x, int width) {
        int y = 34 - scroll;
        graphics.m_280488_(f_96547_, "任务列表 (" + st.tasks.size() + "):", x, y, 0x55FFFF);
        y += 13;
        for (StatusData.TaskDto task : st.tasks) {
            String scopeLabel = "world".equals(task.scope) ? "世界" : "领地";
            String goal;
            // KILL_ENTITY and MANUAL have their own wording. Every other type, SUBMIT_ITEM
            // included, is shown as a submit goal.
            switch (task.type) {
                case "KILL_ENTITY":
                    goal = "击杀 " + task.item + " x" + task.count;
                    break;
                case "MANUAL":
                    goal = "领主判定";
                    break;
                default:
                    goal = "提交 " + task.item + " x" + task.count;
                    break;
            }
            graphics.m_280488_(f_96547_, "[" + task.id + "] (" + scopeLabel + ") " + task.title, x, y, 0xFFFFFF);
            graphics.m_280488_(f_96547_,
                    "   " + goal + " | 悬赏: " + task.bounty + " | 接取: " + task.claimed
                    + (task.acceptedByMe ? " | 你已接取" : ""), x, y + 9, 0xAAAAAA);
            int btnX = x + width - 230;
            // && binds tighter than ||. Accept shows when the task is not accepted yet and the
            // player has a territory, and it is not a finished MANUAL task, whatever its scope.
            if (!task.acceptedByMe && (!task.type.equals("MANUAL") || !task.manualDone) && !st.territory.isEmpty()
                    || !task.acceptedByMe && !st.territory.isEmpty() && "territory".equals(task.scope) && !task.manualDone) {
                btn(graphics, "task_accept:" + task.id, "接取", btnX, y - 1, 48, 0xFF00AA55);
            }
            // Submit is offered on accepted tasks except MANUAL ones, which are finished through
            // the complete dropdown instead.
            if (task.acceptedByMe && !task.type.equals("MANUAL")) {
                btn(graphics, "task_submit:" + task.id, "提交", btnX + 52, y - 1, 48, 0xFF3366AA);
            }
            // Only the publisher may cancel, and only while no manual completion has been
            // recorded.
            if (st.myName.equals(task.publisher) && !task.manualDone) {
                btn(graphics, "task_cancel:" + task.id, "取消", btnX + 104, y - 1, 48, 0xFFAA3333);
            }
            // Opens the player dropdown. applyDropdown then sends the chosen player with the task
            // id.
            if (st.canManageTasks && task.type.equals("MANUAL") && !task.manualDone) {
                btn(graphics, "task_complete:" + task.id, "完成→", btnX + 156, y - 1, 64, 0xFFAA5500);
            }
            y += 26;
        }
        y += 8;
        graphics.m_280488_(f_96547_,
                "发布任务 ("
                + (st.canManageTasks ? "领地管理权限" : "仅成员可接") + "):",
                x, y, 0x55FFFF);
        y += 12;
        // The selected scope and type buttons get a check mark and a highlight. They only change
        // the local fields that sendTaskCreate reads.
        btn(graphics, "scope_territory",
                taskScope.equals("territory") ? "✓ 领地任务" : "领地任务", x,
                y - 1, 74, taskScope.equals("territory") ? 0xFF00AA55 : 0xFF333333);
        btn(graphics, "scope_world",
                taskScope.equals("world") ? "✓ 世界任务" : "世界任务", x + 78,
                y - 1, 74, taskScope.equals("world") ? 0xFF00AA55 : 0xFF333333);
        y += 19;
        btn(graphics, "type_SUBMIT_ITEM",
                taskType.equals("SUBMIT_ITEM") ? "✓ 提交物品" : "提交物品", x,
                y - 1, 74, taskType.equals("SUBMIT_ITEM") ? 0xFF3366AA : 0xFF333333);
        btn(graphics, "type_KILL_ENTITY",
                taskType.equals("KILL_ENTITY") ? "✓ 击杀实体" : "击杀实体", x + 78,
                y - 1, 74, taskType.equals("KILL_ENTITY") ? 0xFF3366AA : 0xFF333333);
        btn(graphics, "type_MANUAL",
                taskType.equals("MANUAL") ? "✓ 领主判定" : "领主判定", x + 156,
                y - 1, 74, taskType.equals("MANUAL") ? 0xFF3366AA : 0xFF333333);
        y += 19;
        // 鼠标坐标按 GUI 缩放换算
        label(graphics, "标题", x, y);
        taskTitleBox.m_252865_(x + 36);
        taskTitleBox.m_253211_(y);
        taskTitleBox.m_94199_(24);
        taskTitleBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        y += 18;
        // The label follows taskType, but the same box value is sent as item in either case.
        label(graphics, taskType.equals("KILL_ENTITY") ? "实体ID" : "物品ID", x, y);
        taskItemBox.m_252865_(x + 36);
        taskItemBox.m_253211_(y);
        taskItemBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        btn(graphics, "pick_task_item", "选", x + 158, y - 1, 18, 0xFF3366AA);
        label(graphics, "数量", x + 180, y);
        taskCountBox.m_252865_(x + 216);
        taskCountBox.m_253211_(y);
        taskCountBox.m_94199_(6);
        taskCountBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        y += 18;
        label(graphics, "悬赏物品", x, y);
        taskBountyBox.m_252865_(x + 64);
        taskBountyBox.m_253211_(y);
        taskBountyBox.m_93674_(120);
        taskBountyBox.m_94199_(128);
        taskBountyBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        btn(graphics, "pick_bounty_item", "选", x + 186, y - 1, 18, 0xFF3366AA);
        graphics.m_280488_(f_96547_, "格式 id:数量, 逗号分隔", x + 210, y + 3, 0x666666);
        y += 18;
        label(graphics, "悬赏分数", x, y);
        taskScoreBox.m_252865_(x + 64);
        taskScoreBox.m_253211_(y);
        taskScoreBox.m_94199_(64);
        taskScoreBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        graphics.m_280488_(f_96547_, "如 territoryCoins:50", x + 200, y + 3, 0x666666);
        y += 20;
        if (st.canManageTasks) {
            btn(graphics, "task_create", "发布任务 (扣悬赏+10%手续费)", x,
                    y - 1, 170, 0xFF00AA55);
        }
    }

    /**
     * Diplomacy tab for members of a territory: own positions, the diplomatic team, appointment
     * and authorisation buttons, the peace form, pending peace and diplomatic-call requests, and
     * the log.
     */
    private void renderDiplomacy(GuiGraphics g, int rx, int pw) {
        int y = 34 - scroll;
        if (st.territory.isEmpty()) { g.m_280488_(f_96547_, "你还没有领地", rx, y, 0xFFAA55); return; }

        // ===== 你的外交职位 =====
        StringBuilder mine = new StringBuilder();
        if (st.isForeignMinister) mine.append("外交部部长 ");
        if (st.isDiplomat) mine.append("外交官 ");
        if (st.isTreasurer) mine.append("财政官 ");
        if (st.isLandAdmin) mine.append("土地管理员 ");
        g.m_280488_(f_96547_, "我的外交职位: " + (mine.length()==0 ? "无" : mine.toString().trim()), rx, y, 0x55FFFF); y+=12;
        if (st.isAuthorizedDiplomat) {
            // An authTarget of * means any territory, the same value applyDropdown sends for 任意领地.
            g.m_280488_(f_96547_, "已获授权: " + ("*".equals(st.authTarget) ? "任意领地" : st.authTarget), rx, y, 0x55FF55); y+=12;
        }

        // ===== 外交团队成员 =====
        g.m_280488_(f_96547_, "外交团队:", rx, y, 0x55FF55); y+=12;
        if (st.diploMembers.isEmpty()) { g.m_280488_(f_96547_, "(暂无职位成员)", rx, y, 0x888888); y+=14; }
        else {
            for (StatusData.DiploMemberDto m : st.diploMembers) {
                StringBuilder ln = new StringBuilder("• " + m.name);
                if (m.positions.contains("minister")) ln.append(" [部长]");
                if (m.positions.contains("diplomat")) ln.append(" [外交官]");
                if (m.positions.contains("treasurer")) ln.append(" [财政官]");
                if (m.positions.contains("land_admin")) ln.append(" [土地管理员]");
                if (m.authorized) ln.append(" (授权:").append("*".equals(m.authTarget)?"任意":m.authTarget).append(")");
                g.m_280488_(f_96547_, ln.toString(), rx, y, 0xFFFFFF); y+=13;
            }
        }
        y+=4;

        // ===== 任命/授权按钮 (仅有权限时) =====
        if (st.canAppoint || st.canAuthorize) {
            g.m_280488_(f_96547_, "管理:", rx, y, 0xFFAA00); y+=13;
            if (st.canAppoint) {
                btn(g,"appoint|diplomat","任命外交官…", rx, y, 76, 0xFF3366AA);
                btn(g,"appoint|minister","任命部长…", rx+80, y, 68, 0xFF3366AA);
                btn(g,"appoint|treasurer","任命财政官…", rx+152, y, 80, 0xFF3366AA);
                y+=18;
                btn(g,"appoint|none","撤销职位…", rx, y, 76, 0xFF555555);
            }
            if (st.canAuthorize) {
                // With appoint rights, the two authorisation buttons share the second row with the
                // revoke-position button, starting at +80. Otherwise they take the first row from
                // the left edge.
                int bx = st.canAppoint ? rx+80 : rx;
                btn(g,"auth1","授权外交官…", bx, y, 80, 0xFF00AA55);
                btn(g,"auth0","撤销授权…", bx+84, y, 76, 0xFF555555);
            }
            y+=18;
        }
        y+=4;

        // ===== 和谈 =====
        g.m_280488_(f_96547_, "和谈 (战争中可向敌方提议):", rx, y, 0xFFAA00); y+=13;
        // The peace form needs an active war and peace-proposal rights, and each unmet condition
        // shows its own reason.
        if (!st.warActive) {
            g.m_280488_(f_96547_, "当前不在战争中", rx, y, 0x888888); y+=13;
        } else if (!st.canPeacePropose) {
            g.m_280488_(f_96547_, "你没有发起和谈的权限 (需外交官授权/部长/领地主)", rx, y, 0x888888); y+=13;
        } else {
            g.m_280488_(f_96547_, "和谈对象: " + (peaceTarget.isEmpty()?"(未选择)":peaceTarget), rx, y, 0xFFFFFF);
            btn(g,"peacetarget","选择…", rx+220, y-1, 48, 0xFF3366AA); y+=17;
            btn(g,"terms|none", peaceTerms.equals("none")?"✓无条件":"无条件", rx, y, 66, peaceTerms.equals("none")?0xFF00AA55:0xFF333333);
            btn(g,"terms|items", peaceTerms.equals("items")?"✓赔偿物品":"赔偿物品", rx+70, y, 76, peaceTerms.equals("items")?0xFF00AA55:0xFF333333);
            btn(g,"terms|land", peaceTerms.equals("land")?"✓割让土地":"割让土地", rx+150, y, 76, peaceTerms.equals("land")?0xFF00AA55:0xFF333333);
            y+=19;
            // The items box is shown only for item terms, but peacesend always sends its current
            // text along with the terms.
            if (peaceTerms.equals("items")) {
                g.m_280488_(f_96547_, "物品(存于国库):", rx, y+3, 0xAAAAAA);
                peaceItemsBox.m_252865_(rx+90); peaceItemsBox.m_253211_(y); peaceItemsBox.m_94199_(128);
                peaceItemsBox.m_88315_(g, (int)(f_96541_.f_91067_.m_91589_()/f_96541_.m_91268_().m_85449_()), (int)(f_96541_.f_91067_.m_91594_()/f_96541_.m_91268_().m_85449_()), 0.0F);
                g.m_280488_(f_96547_, "如 minecraft:diamond:10", rx+90, y+12, 0x666666);
                y+=26;
            }
            if (peaceTerms.equals("land")) {
                g.m_280488_(f_96547_, "请先用 /territory select 圈选要割让的区域 (右键A/左键B)", rx, y, 0x888888); y+=13;
            }
            btn(g,"peacesend","提交和谈提议", rx, y, 100, 0xFF00AA55); y+=20;
        }
        y+=2;

        // ===== 收到的请求 (和谈/外交麦) =====
        g.m_280488_(f_96547_, "收到的请求:", rx, y, 0xFFAA00); y+=12;
        // Records whether either loop listed an entry, so 暂无 appears only when neither direction
        // has a peace or call_diplo request.
        boolean any=false;
        for (StatusData.ReqDto r : st.reqIn) {
            if (!"peace".equals(r.type) && !"call_diplo".equals(r.type)) continue;
            any=true;
            String kind = "peace".equals(r.type) ? "【和谈】" : "【外交麦】";
            g.m_280488_(f_96547_, kind + r.from + ": " + r.detail, rx, y, 0xFFFFFF);
            btn(g,"reqacc|"+r.id,"接受", rx+pw-110, y-1, 48, 0xFF00AA55);
            btn(g,"reqdec|"+r.id,"拒绝", rx+pw-58, y-1, 48, 0xFFAA3333);
            y+=16;
        }
        for (StatusData.ReqDto r : st.reqOut) {
            if (!"peace".equals(r.type) && !"call_diplo".equals(r.type)) continue;
            any=true;
            g.m_280488_(f_96547_, "→ "+r.to+": "+r.detail+" (等待对方处理)", rx, y, 0xAAAAAA); y+=13;
        }
        if (!any) { g.m_280488_(f_96547_, "(暂无)", rx, y, 0x888888); y+=13; }
        y+=4;

        // ===== 外交记录 =====
        g.m_280488_(f_96547_, "外交记录:", rx, y, 0xFFAA00); y+=12;
        for (StatusData.LogDto l : st.diploLogs) {
            g.m_280488_(f_96547_, "• "+fmtTime(l.time)+" "+l.text, rx, y, 0xAAAAAA); y+=12;
        }
    }

    /**
     * Treasury tab: a setup prompt while no treasury exists, otherwise level info, items,
     * containers, categories and the log. The withdraw, categorise and upgrade buttons need
     * canUseTreasury.
     */
    private void renderTreasury(GuiGraphics g, int rx, int pw) {
        int y = 34 - scroll;
        if (st.territory.isEmpty()) { g.m_280488_(f_96547_, "你还没有领地", rx, y, 0xFFAA55); return; }
        if (!st.treasurySet) {
            g.m_280488_(f_96547_, "国库未设立", rx, y, 0xFFAA55); y+=14;
            g.m_280488_(f_96547_, "国库为领地内的立方体存储区 (初始 8×8×8), 支持箱子/木桶/潜影盒, 自动识别物品", rx, y, 0x888888); y+=13;
            g.m_280488_(f_96547_, "仅财政官与领地主可操作 (取用/分类/升级), 每次取用留记录", rx, y, 0x888888); y+=18;
            if (st.canUseTreasury) btn(g,"tws_set","设立国库 (以我为中心)", rx, y, 140, 0xFF00AA55);
            return;
        }
        g.m_280488_(f_96547_, "国库 · 中心 "+st.treasuryCenter+" · "+st.treasurySize+"³ · "+st.treasuryLevel+" 级", rx, y, 0x55FFFF); y+=14;
        if (st.canUseTreasury) {
            btn(g,"tws_upgrade","升级国库 (耗: "+st.treasuryUpgradeCost+")", rx, y, 190, 0xFF3366AA); y+=19;
        } else {
            g.m_280488_(f_96547_, "仅财政官与领地主可操作", rx, y, 0x888888); y+=14;
        }
        g.m_280488_(f_96547_, "物品 ("+st.treasuryItems.size()+" 种):", rx, y, 0x55FF55); y+=12;
        int shown=0;
        // At most 25 item types are listed. Each withdraw button always asks for 64 of that item.
        for (StatusData.TItemDto it : st.treasuryItems) { if (shown++>=25) break;
            g.m_280488_(f_96547_, it.item+" x"+it.count+" ["+it.category+"]", rx, y, 0xFFFFFF);
            if (st.canUseTreasury) btn(g,"tww|"+it.item,"取64", rx+pw-56, y-1, 48, 0xFF3366AA);
            y+=14; }
        if (st.treasuryItems.isEmpty()) { g.m_280488_(f_96547_, "(国库为空, 往里放箱子吧)", rx, y, 0x888888); y+=13; }
        y+=4;
        g.m_280488_(f_96547_, "容器 ("+st.treasuryChests.size()+"):", rx, y, 0x55FF55); y+=12;
        if (st.canUseTreasury) {
            g.m_280488_(f_96547_, "分类名:", rx, y+3, 0xAAAAAA);
            treasuryCatBox.m_252865_(rx+44); treasuryCatBox.m_253211_(y); treasuryCatBox.m_94199_(16);
            treasuryCatBox.m_88315_(g, (int)(f_96541_.f_91067_.m_91589_()/f_96541_.m_91268_().m_85449_()), (int)(f_96541_.f_91067_.m_91594_()/f_96541_.m_91268_().m_85449_()), 0.0F);
            g.m_280488_(f_96547_, "输入后点容器行的[设分类] (空=清除)", rx+160, y+3, 0x666666); y+=18;
        }
        int cn=0;
        // At most 12 containers are listed. Each button id encodes the container position as
        // twc|x|y|z, which onButton splits back into four parts.
        for (StatusData.TChestDto c : st.treasuryChests) { if (cn++>=12) break;
            g.m_280488_(f_96547_, "("+c.x+","+c.y+","+c.z+") "+c.category+" · "+c.count+"件", rx, y, 0xDDDDDD);
            if (st.canUseTreasury) btn(g,"twc|"+c.x+"|"+c.y+"|"+c.z,"设分类", rx+pw-66, y-1, 58, 0xFFAA5500);
            y+=14;
        }
        y+=4;
        if (!st.treasuryCategories.isEmpty()) { g.m_280488_(f_96547_, "已有分类: "+String.join(", ",st.treasuryCategories), rx, y, 0x888888); y+=14; }
        g.m_280488_(f_96547_, "国库记录:", rx, y, 0xFFAA00); y+=12;
        for (StatusData.LogDto l : st.treasuryLogs) { g.m_280488_(f_96547_, "• "+fmtTime(l.time)+" "+l.text, rx, y, 0xAAAAAA); y+=12; }
    }

    /**
     * Voice tab. The status line combines two flags, whether the territoryvoice mod is loaded on
     * this client and whether the server reports voice, giving four messages.
     */
    private void renderVoice(GuiGraphics g, int rx, int pw) {
        int y = 34 - scroll;
        // 语音总开关状态
        boolean hasVc = ModList.get().isLoaded("territoryvoice");
        String vstat; int vcol;
        if (hasVc && st.voiceServer) { vstat = "✔ 语音已启用 (服务端+客户端均已加载语音前置) · 按住 V 说话"; vcol = 0x55FF55; }
        else if (st.voiceServer) { vstat = "⚠ 未添加语音前置 — 你的客户端未安装「领地语音前置」, 无法使用语音"; vcol = 0xFFAA00; }
        else if (hasVc) { vstat = "⚠ 服务端未添加语音前置, 无法使用"; vcol = 0xFFAA00; }
        else { vstat = "语音功能未启用 (双方均未添加语音前置)"; vcol = 0x888888; }
        g.m_280488_(f_96547_, vstat, rx, y, vcol); y+=16;

        // 语音频道列表
        g.m_280488_(f_96547_, "我的语音频道 ("+st.voiceRooms.size()+"):", rx, y, 0x55FFFF); y+=12;
        if (st.voiceRooms.isEmpty()) { g.m_280488_(f_96547_, "(无 — 依据游戏状态自动接入阵营/队伍/全体麦)", rx, y, 0x888888); y+=13; }
        for (StatusData.VoiceRoomDto vr : st.voiceRooms) {
            g.m_280488_(f_96547_, "• "+vr.label+" · "+(vr.canSpeak?"可发言":"仅收听"), rx, y, vr.canSpeak?0xFFFFFF:0xAAAAAA); y+=13;
        }
        y+=6;

        g.m_280488_(f_96547_, "说明: 阵营/队伍/全体麦按游戏状态自动接入; 私信/外交麦需对方接受", rx, y, 0x888888); y+=15;

        // 发起麦克风
        if (st.canCallPrivate) btn(g,"callpriv","发起私信麦…", rx, y, 96, 0xFF00AA55);
        if (st.canCallDiplo) btn(g,"calldiplo","发起外交麦…", rx+100, y, 96, 0xFF3366AA);
        y+=20;

        // 进行中的对话 (可挂断)
        for (StatusData.CallDto c : st.myCalls) {
            g.m_280488_(f_96547_, "通话中: "+c.label, rx, y, 0x55FF55);
            btn(g,"callend|"+c.id,"挂断", rx+pw-60, y-1, 52, 0xFFAA3333); y+=16;
        }

        // 待处理的呼叫请求
        for (StatusData.ReqDto r : st.reqIn) {
            // Only private call requests are listed here; peace and diplomatic-call requests
            // appear on the diplomacy tab.
            if (!"call_private".equals(r.type)) continue;
            g.m_280488_(f_96547_, "【私信麦】"+r.from+": "+r.detail, rx, y, 0xFFFFFF);
            btn(g,"reqacc|"+r.id,"接受", rx+pw-110, y-1, 48, 0xFF00AA55);
            btn(g,"reqdec|"+r.id,"拒绝", rx+pw-58, y-1, 48, 0xFFAA3333);
            y+=16;
        }
    }

    /**
     * Draws an enabled army button the normal way, or a grey box with grey text when disabled. A
     * disabled button is not added to btns, so a click on it reaches nothing.
     */
    private void armyBtn(GuiGraphics g, boolean en, String id, String label, int x, int y, int w) {
        if (en) btn(g, id, label, x, y, w);
        else { g.m_280509_(x, y, x + w, y + 16, 0xFF333333); g.m_280488_(f_96547_, label, x + 3, y + 4, 0xFF777777); }
    }

    /**
     * Returns the first 8 characters, or - for null or empty. armyOptionSquadId later maps such a
     * prefix back to a full squad id.
     */
    private static String armyShort(String s) {
        return (s == null || s.isEmpty()) ? "-" : s.substring(0, Math.min(8, s.length()));
    }

    /**
     * Picks the label from the first match: any commandable army gives 指挥官, else any commandable
     * squad, else 成员.
     */
    private String armyIdentity(ArmyDataStore.Snapshot snap) {
        for (ArmyDataStore.ArmyDto a : snap.armies) if (a.canCommand) return "指挥官";
        for (ArmyDataStore.SquadDto q : snap.squads) if (q.canCommand) return "小队长/直属";
        return "成员";
    }

    /**
     * Army tab, built from a fresh ArmyDataStore snapshot each frame: armies, unassigned squads,
     * the selected army's squads, squad inspector, recruiting, guns, routes, dispatch, vehicles
     * and behaviour. Buttons that need rights use armyBtn, so they show greyed out rather than
     * disappearing. An empty myName in the snapshot counts as no data yet and ends the tab early.
     */
    private void renderArmy(GuiGraphics g, int cx, int pw, int mx, int my) {
        ArmyDataStore.Snapshot snapshot = ArmyDataStore.get();
        int yy = 34 - this.scroll;
        g.m_280488_(this.f_96547_, "👑 整编 · 军团编制", cx, yy, 0x55FFFF);
        g.m_280488_(this.f_96547_, "身份: " + armyIdentity(snapshot) + " · "
                + (snapshot.combat ? "演习/战争: " + ("war".equals(snapshot.combatKind) ? "战争" : "演习") + "中" : "演习/战争: 未进行"), cx + 130, yy,
                snapshot.combat ? 0x55FF55 : 0x888888);
        yy += 14;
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
            // buttons. For example, pw 400 gives 35 characters, and narrow panels never drop
            // below 20.
            g.m_280488_(this.f_96547_, abbreviate("• 「" + a.name + "」 指挥官:" + (a.commander.isEmpty() ? "?" : a.commander)
                    + " · " + a.squadIds.size() + "支小队" + (a.territory.isEmpty() ? " · 在野" : " · " + a.territory), Math.max(20, (pw - 190) / 6)),
                    cx, yy, sel ? 0x55FF55 : 0xFFFFFF);
            btn(g, "army_sel:" + a.id, sel?"已选":"选择", cx+pw-174, yy-1, 42);
            // Rename, disband and commander buttons appear only on the selected army's row and
            // only with command rights. The commander picker also needs canSetCommander.
            if (sel && a.canCommand) {
                btn(g, "army_rename", "改名", cx+pw-128, yy-1, 42);
                btn(g, this.armyDeleteArmed ? "army_delete_confirm" : "army_delete_arm", this.armyDeleteArmed ? "确认!" : "解散",
                        cx+pw-82, yy-1, 42, this.armyDeleteArmed ? 0xFFAA3333 : 0xFF555555);
                if (a.canSetCommander) { btn(g, "army_commander", "指挥官…", cx+pw-36, yy-1, 42, 0xFFAA5500); }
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
        // This writes armySel during rendering, so handlers such as army_assign and recruit act on
        // the first army even when the user never picked one.
        if (si==null && !snapshot.armies.isEmpty()) { si = snapshot.armies.get(0); this.armySel = si.id; }
        List<ArmyDataStore.SquadDto> unassigned = snapshot.unassignedSquads();
        g.m_280488_(this.f_96547_, "军队分配 · 未分配小队 (" + unassigned.size() + "):", cx, yy, 0xFFAA00); yy += 13;
        if (unassigned.isEmpty()) { g.m_280488_(this.f_96547_, "(无未分配小队)", cx, yy, 0x888888); yy += 16; }
        for (ArmyDataStore.SquadDto sq : unassigned) {
            g.m_280488_(this.f_96547_, abbreviate(sq.typeName + " #"+armyShort(sq.id) + " · " + sq.members + "人" + (sq.leader.isEmpty()?"":" · 队长:"+sq.leader), Math.max(20, (pw - 190) / 6)),
                    cx, yy, 0xFFFFFF);
            btn(g, "army_squad_sel:" + sq.id, "选择", cx+pw-126, yy-1, 42);
            // Assigning needs command rights over both the selected army and the squad.
            armyBtn(g, si!=null && si.canCommand && sq.canCommand, "army_assign:" + sq.id, "编入", cx+pw-80, yy-1, 42);
            yy += 18;
        }
        // squads of the selected army
        if (si != null) {
            // Lists the squads belonging to si. The quick leader button needs command rights and
            // at least one squad.
            List<ArmyDataStore.SquadDto> ms = snapshot.squadsOf(si.id);
            g.m_280488_(this.f_96547_, "小队分配 · 「"+si.name+"」下辖 ("+ms.size()+"):", cx, yy, 0xFFAA00);
            if (si.canCommand && !ms.isEmpty()) { btn(g, "army_auto_leaders", "快速分队长", cx+pw-84, yy-1, 78, 0xFFAA5500); }
            yy += 13;
            if (ms.isEmpty()) { g.m_280488_(this.f_96547_, "(暂无小队，可从上方编入或直接招募)", cx, yy, 0x888888); yy += 16; }
            for (ArmyDataStore.SquadDto sq : ms) {
                g.m_280488_(this.f_96547_, abbreviate(sq.typeName + " #"+armyShort(sq.id) + " · " + sq.members + "人 · "+sq.order+" · 队长:" + (sq.leader.isEmpty()?"未任命":sq.leader), Math.max(20, (pw - 190) / 6)), cx, yy, sq.id.equals(this.squadSel)?0x55FF55:0xFFFFFF);
                btn(g, "army_squad_sel:" + sq.id, "选择", cx+pw-126, yy-1, 42);
                armyBtn(g, si.canCommand, "army_unassign:" + sq.id, "移出", cx+pw-80, yy-1, 42);
                yy += 18;
            }
        }
        // squad inspector: details, leader, split and transfer of the selected squad
        ArmyDataStore.SquadDto se = snapshot.squad(this.squadSel);
        // The inspector appears only when squadSel resolves in the snapshot. If the squad
        // disappears, the section is hidden but squadSel keeps the old id.
        if (se != null) {
            g.m_280488_(this.f_96547_, "—— 小队详情 #"+armyShort(se.id)+" ——", cx, yy, 0x55FFFF); yy += 12;
            g.m_280488_(this.f_96547_, se.typeName+" · 人数 "+se.members+" · 补给 "+se.supply+" · 命令 "+se.order,
                    cx, yy, 0xFFFFFF); yy += 11;
            g.m_280488_(this.f_96547_, "小队长: "+(se.leader.isEmpty()?"未任命":se.leader)+" · 装备: "+(se.gun.isEmpty()?"兵种默认":se.gun),
                    cx, yy, 0xAAAAAA); yy += 13;
            // The leader picker needs canLead and split needs canCommand. The move and merge
            // pickers are always clickable and build their lists in handleArmyButton.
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
            // Recruiting is allowed when there is no army at all, where the heading says one will
            // be created, or when the selected army can be commanded.
            boolean canRecruit = si==null || si.canCommand;
            for (ArmyDataStore.TypeDto t : snapshot.types) {
                String label = t.name+" "+t.soldiers+"人 · "+t.cost;
                int bw = this.f_96547_.m_92895_(label) + 8;
                // Example: with cx 100 and pw 300 the limit is x 396. A 60 px button at sx 350
                // would end at 410, so it starts a new row at x 100, 18 px lower.
                if (sx + bw > cx+pw-4) { sx = cx; yy += 18; }
                armyBtn(g, canRecruit, "army_recruit:"+t.id, label, sx, yy, bw); sx += bw + 4;
            }
            yy += 20;
        }

        g.m_280488_(this.f_96547_, "装备分配（仅 TaCZ / 卓越前线枪械）", cx, yy, 0xFFAA00); yy += 13;
        this.armyGunBox.m_252865_(cx); this.armyGunBox.m_253211_(yy); this.armyGunBox.m_93674_(150);
        this.armyGunBox.m_88315_(g, mx, my, 0f);
        btn(g, "army_gun_pick", "选择枪械…", cx+156, yy-1, 76, 0xFF3366AA);
        // Applying a gun needs a selected squad that has canGun.
        armyBtn(g, se!=null && se.canGun, "army_gun_apply", "分配", cx+236, yy-1, 42);
        yy += 20;

        // A selected squad decides by its own canRoute. Otherwise the selected army must be in
        // combat and commandable.
        boolean canRoute = se!=null ? se.canRoute : si!=null && si.combat && si.canCommand;
        g.m_280488_(this.f_96547_, "作战路线（仅演习/战争可用）" + (snapshot.combat ? " · 可编辑" : " · 已锁定"), cx, yy,
                canRoute ? 0x55FF55 : 0x888888); yy += 13;
        armyBtn(g, canRoute, "army_route_here", "以我位置添加", cx, yy, 82);
        armyBtn(g, canRoute, "army_route_map", "地图选点", cx+86, yy, 64);
        armyBtn(g, canRoute, "army_route_clear", "清空", cx+154, yy, 44);
        // Patrol also needs a non-empty route on the same target the route buttons act on: the
        // squad if selected, else the army.
        armyBtn(g, canRoute && (se!=null ? !se.route.isEmpty() : si!=null && !si.route.isEmpty()), "army_dispatch_patrol", "路线巡逻", cx+202, yy, 64);
        yy += 18;
        // preview of the first five route points
        List<ArmyDataStore.Pos> route = se!=null ? se.route : si!=null ? si.route : List.of();
        StringBuilder summary = new StringBuilder("路线 " + route.size() + " 点:");
        for (int i = 0; i < Math.min(5, route.size()); i++) { summary.append(" (").append(route.get(i).x).append(",").append(route.get(i).z).append(")"); }
        if (route.size() > 5) summary.append(" …");
        // This row has no buttons, so it uses the full width. For example, pw 400 gives 66
        // characters.
        g.m_280488_(this.f_96547_, abbreviate(summary.toString(), Math.max(20, pw / 6)), cx, yy, route.isEmpty() ? 0x888888 : 0xAAAAAA);
        yy += 15;

        // with a squad selected only that squad is dispatched, otherwise the whole army
        boolean canDispatch = se!=null ? se.canCommand : si!=null && si.canCommand;
        {
            // The label follows the same target rule as handleArmyButton: the selected squad
            // first, then the whole selected army.
            String target = se!=null ? "小队 #" + armyShort(se.id) : si!=null ? "整个「" + si.name + "」" : "未选择";
            g.m_280488_(this.f_96547_, "快速调遣（仅直属军队）" + " · 目标: "+target, cx, yy, 0xFFAA00); yy += 13;
            armyBtn(g, canDispatch, "army_dispatch_move_here", "行军至我位置", cx, yy, 88);
            armyBtn(g, canDispatch, "army_dispatch_hold", "原地防守", cx+92, yy, 62);
            armyBtn(g, canDispatch, "army_dispatch_follow", "跟随", cx+158, yy, 42);
            armyBtn(g, canDispatch, "army_dispatch_attack", "进攻", cx+204, yy, 42);
            yy += 18;
            this.armyCoordXBox.m_252865_(cx); this.armyCoordYBox.m_252865_(cx+54); this.armyCoordZBox.m_252865_(cx+108);
            // The three coordinate boxes share the row and a width of 48. Only their x differs, in
            // 54 px steps.
            for (EditBox b : new EditBox[]{this.armyCoordXBox, this.armyCoordYBox, this.armyCoordZBox}) { b.m_253211_(yy); b.m_93674_(48); b.m_88315_(g, mx, my, 0f); }
            armyBtn(g, canDispatch, "army_dispatch_coord", "行军至坐标", cx+162, yy-1, 76);
            g.m_280488_(this.f_96547_, "X / Y / Z", cx+242, yy+3, 0x777777); yy += 21;
        }

        // ---- vehicles and their routes ----
        g.m_280488_(this.f_96547_, "载具分配 / 载具路线", cx, yy, 0xFFAA00); yy += 13;
        { String[] vehicleCategories = {"tank","apc","spg","plane","heli"};
          String[] vehicleLabels = {"坦克","步战","火炮","飞机","直升机"};
          int vx = cx;
          // vehicleCategories and vehicleLabels are matched by index, so they must keep the same
          // length and order.
          for (int i = 0; i < vehicleCategories.length; i++) { btn(g, "army_vehicle_spawn:"+vehicleCategories[i], vehicleLabels[i], vx, yy, 46, 0xFF005588); vx += 50; }
          // Every spawn button sends this box's trimmed text as type, together with the button's
          // category and armySel.
          this.armyVehicleTypeBox.m_252865_(cx+260); this.armyVehicleTypeBox.m_253211_(yy); this.armyVehicleTypeBox.m_93674_(100);
          this.armyVehicleTypeBox.m_88315_(g, mx, my, 0f);
          g.m_280488_(this.f_96547_, "实体ID(可空)", cx+364, yy+3, 0x777777); yy += 19; }
        for (ArmyDataStore.VehicleDto v : snapshot.vehicles) {
            g.m_280488_(this.f_96547_, abbreviate("• [" + v.category + "] #"+armyShort(v.id) + " · 航点"+v.waypoints.size() + " · " + (v.autoFire?"自动开火":"停火") + " · " + v.routeMode, Math.max(18, (pw - 190) / 6)),
                    cx, yy, v.id.equals(this.vehicleSel)?0x55FF55:0xFFFFFF);
            btn(g, "army_veh_sel:" + v.id, "选择", cx+pw-126, yy-1, 42);
            // Assigning a vehicle targets the selected army and needs command over both the army
            // and the vehicle.
            armyBtn(g, si!=null && si.canCommand && v.canCommand, "army_veh_assign:" + v.id, "配属", cx+pw-80, yy-1, 42);
            yy += 18;
        }
        // The detail row appears only when vehicleSel resolves. Its order, fire and mode buttons
        // are drawn enabled whatever ve.canCommand holds.
        ArmyDataStore.VehicleDto ve = snapshot.vehicle(this.vehicleSel);
        if (ve != null) {
            g.m_280488_(this.f_96547_, "载具 #"+armyShort(ve.id) + " · "+ve.type+" · 配属 " + (ve.armyId.isEmpty()?"无":armyShort(ve.armyId)), cx, yy, 0xAAAAAA); yy += 13;
            armyBtn(g, ve.canCommand, "army_veh_wp_here", "加航点(我)", cx, yy, 66);
            armyBtn(g, ve.canCommand, "army_veh_map", "地图选点", cx+70, yy, 58);
            armyBtn(g, ve.canCommand, "army_veh_clear", "清空", cx+132, yy, 42);
            btn(g, "army_veh_order", "巡逻/悬停", cx+178, yy, 66, 0xFF3366AA);
            btn(g, "army_veh_fire", ve.autoFire?"停火":"开火", cx+248, yy, 44, 0xFF555555);
            // The label names the opposite mode: ONCE shows 改循环, and any other mode shows 改单次.
            btn(g, "army_veh_mode", ve.routeMode.equals("ONCE")?"改循环":"改单次", cx+296, yy, 52, 0xFF555555);
            yy += 18;
        }

        // behaviour settings apply to the selected squad, or to the selected army when no squad is selected
        {
            String scope = se!=null ? "小队 #"+armyShort(se.id) : si!=null ? "军队「"+si.name+"」" : "未选择";
            g.m_280488_(this.f_96547_, "行为设定（作用于 " + scope + "）", cx, yy, 0xFFAA00); yy += 13;
            g.m_280488_(this.f_96547_, "交战:", cx, yy+3, 0xAAAAAA);
            int bx = cx+34;
            // The current engagement and formation are highlighted. A click only changes the local
            // field until 应用 is pressed.
            for (String[] e : new String[][]{{"AGGRESSIVE","主动"},{"DEFENSIVE","防御"},{"HOLD_FIRE","停火"}}) { btn(g, "army_eng:"+e[0], e[1], bx, yy, 42, this.armyEngagement.equals(e[0])?0xFF00AA55:0xFF444444); bx+=46; }
            yy += 18;
            g.m_280488_(this.f_96547_, "阵型:", cx, yy+3, 0xAAAAAA); bx = cx+34;
            for (String[] e : new String[][]{{"RING","环形"},{"LINE","横队"},{"COLUMN","纵队"}}) { btn(g, "army_form:"+e[0], e[1], bx, yy, 42, this.armyFormation.equals(e[0])?0xFF00AA55:0xFF444444); bx+=46; }
            yy += 18;
            g.m_280488_(this.f_96547_, "间距:", cx, yy+3, 0xAAAAAA);
            this.armySpacingBox.m_252865_(cx+34); this.armySpacingBox.m_253211_(yy); this.armySpacingBox.m_93674_(24);
            this.armySpacingBox.m_88315_(g, mx, my, 0f);
            g.m_280488_(this.f_96547_, "跟随距离:", cx+66, yy+3, 0xAAAAAA);
            this.armyFollowBox.m_252865_(cx+126); this.armyFollowBox.m_253211_(yy); this.armyFollowBox.m_93674_(26);
            this.armyFollowBox.m_88315_(g, mx, my, 0f);
            // The monster toggle only flips a local flag. 应用 sends everything and uses the same
            // rights check as dispatch.
            btn(g, "army_toggle_monsters", this.armyAttackMonsters?"打怪:开":"打怪:关", cx+160, yy, 62, this.armyAttackMonsters?0xFF00AA55:0xFF555555);
            armyBtn(g, canDispatch, "army_behavior_apply", "应用", cx+228, yy, 42); yy += 22;
        }

        g.m_280488_(this.f_96547_, "提示：作战路线/巡逻仅演习或战争期间可用；小队长只能调遣自己的小队。", cx, yy, 0x777777);

    }

    /**
     * Draws a grey field label 3 px lower, so its text lines up with a box placed at the same y.
     */
    private void label(GuiGraphics g, String t, int x, int y){ g.m_280488_(this.f_96547_, t, x, y+3, 0xAAAAAA); }

    private void btn(GuiGraphics g, String id, String t, int x, int y, int w){ btn(g, id, t, x, y, w, 0xFF00AA55); }
    /**
     * Registers the button in btns with its id and a fixed height of 16 before painting it; that
     * entry is what makes it clickable in m_6375_.
     */
    private void btn(GuiGraphics g, String id, String t, int x, int y, int w, int col){
        btns.add(new Btn(id, x, y, w, 16));
        g.m_280509_(x, y, x+w, y+16, col);
        g.m_280488_(this.f_96547_, t, x+3, y+4, 0xFFFFFF);
    }

    /**
     * Any role other than owner, admin or member, including none, is shown as 在野.
     */
    private String roleDisplay(String role) {
        return switch (role) {
            case "owner" -> "领地主";
            case "admin" -> "管理员";
            case "member" -> "成员";
            default -> "在野";
        };
    }

    /**
     * Routes a click in priority order: item picker, open dropdown, text boxes, tab labels, then
     * the buttons of the last frame. The first layer that takes the click returns true, so one
     * click never acts in two layers.
     */
    @Override
    public boolean m_6375_(double mx, double my, int b) {
        if (itemPickerOpen) {
            // Recomputes the picker geometry from the current screen size so the hit areas match
            // what was last drawn.
            layoutItemPicker();
            int closeX = pickerX + pickerW - 20;
            if (mx >= closeX && mx <= closeX + 14 && my >= pickerY + 5 && my <= pickerY + 19) { closeItemPicker(); return true; }
            if (itemSearchBox.m_5953_(mx, my)) { m_7522_(itemSearchBox); itemSearchBox.m_93692_(true); itemSearchBox.m_6375_(mx, my, b); return true; }
            int listTop = pickerY + 50;
            // Same row formula as renderItemPicker, whose footY equals pickerY + pickerH - 14.
            // offset is clamped here too, because arrow keys can push pickerScroll past maxScroll
            // between frames.
            int rows = Math.max(1, (pickerY + pickerH - 14 - listTop - 2) / 12);
            int maxScroll = Math.max(0, itemPickerResults.size() - rows);
            int offset = Math.min(pickerScroll, maxScroll);
            // Example: with listTop 70, a click at y 95 gives row 2, which picks result offset +
            // 2.
            int row = (int) ((my - listTop) / 12);
            if (mx >= pickerX + 5 && mx <= pickerX + pickerW - 5 && my >= listTop && row >= 0 && row < rows) {
                int idx = offset + row;
                if (idx >= 0 && idx < itemPickerResults.size()) { applyPickedItem(itemPickerResults.get(idx).id); return true; }
            }
            // Any click that hits neither the close button, the search box nor a result closes the
            // picker.
            closeItemPicker();
            return true;
        }
        if (dropdownId != null) {
            // Options start 13 px below dropdownY and each is 13 px tall. Any click closes the
            // dropdown, whether or not an option was hit, unless the choice opened a follow-up list.
            int idx = (int) Math.floor((my - (dropdownY + 13)) / 13);
            String was = dropdownId;
            if (mx >= dropdownX - 3 && mx < dropdownX + 220 && idx >= 0 && idx < dropdownOptions.size()) { applyDropdown(dropdownOptions.get(idx)); }
            if (was.equals(dropdownId)) dropdownId = null;
            return true;
        }
        // Boxes are tested before tabs and buttons. Boxes of other tabs are parked off-screen by
        // hideBoxes, so they cannot catch clicks here.
        for (EditBox box : allBoxes()) {
            if (box.m_5953_(mx, my) && box.m_6375_(mx, my, b)) {
                focusBox(box);
                return true;
            }
        }
        for (int t=0;t<TABS.length;t++){
            // Switching tabs resets scroll, the dropdown and the permission panel, drops all
            // focus, and parks every box off-screen until the new tab places its own.
            if (hit(new int[]{4, 34+t*22, 88, 18}, mx, my)) { tab=t; scroll=0; dropdownId=null; permTarget=""; blurBoxes(); hideBoxes(); return true; }
        }
        // The first matching rectangle in drawing order wins when buttons overlap.
        for (Btn x : btns) {
            if (mx >= x.x && mx <= x.x+x.w && my >= x.y && my <= x.y+x.h) { onButton(x.id); return true; }
        }
        return super.m_6375_(mx, my, b);
    }

    /**
     * Dispatches a button id by prefix or exact match. Ids carry their argument after a fixed
     * prefix, and each substring offset equals that prefix's length, e.g. task_accept: is 12
     * characters. Ids that match nothing reach the final switch and do nothing.
     */
    private void onButton(String id) {
        if (id.startsWith("army_")) { handleArmyButton(id); return; }
        if (id.startsWith("setperm:")) {
            String[] p = id.split(":");
            if (p.length==4) {
                JsonObject a = ActionSender.params("player", p[1]);
                ActionSender.put(a, "perm", p[2]);
                ActionSender.put(a, "value", Boolean.parseBoolean(p[3]));
                ActionSender.send("setperm", a);
            }
            return;
        }
        if (id.startsWith("perm:")) { String t=id.substring(5); permTarget = permTarget.equals(t)?"":t; return; }
        // The send helper drops the action when the text after the prefix is empty.
        if (id.startsWith("kick:")) { send("kick","player",id.substring(5)); return; }
        if (id.startsWith("accept:")) { send("accept_join","player",id.substring(7)); return; }
        if (id.startsWith("deny:")) { send("deny_join","player",id.substring(5)); return; }
        if (id.startsWith("wl_remove:")) { send("whitelist_remove","player",id.substring(10)); return; }
        if (id.startsWith("ally_remove:")) { send("ally_remove","territory",id.substring(12)); return; }
        if (id.startsWith("apply:")) { send("apply","territory",id.substring(6)); return; }
        if (id.startsWith("war:")) { send("war_declare", "territory", id.substring(4)); return; }
        if (id.startsWith("friend:")) { send("ally_add", "territory", id.substring(7)); return; }
        // Builds the params directly so the empty player field is still sent; the send helper
        // would drop an empty value.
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
            // appoint|none lists members whose position is to be removed. applyDropdown sends the
            // chosen member with the text after appoint|.
            openDropdownList("appointvalue|" + pos, pos.equals("none") ? "选择要撤销职位的成员" : "选择成员", memberNames());
            return;
        }
        if (id.equals("revoke_land")) { openDropdownList("revoke_land", "选择要撤销的土地管理员", landAdminNames()); return; }
        // 和谈与请求处理
        if (id.startsWith("terms|")) { peaceTerms = id.substring(6); return; }
        if (id.equals("peacetarget")) { openDropdownList("peacetarget", "选择和谈对象", new ArrayList<>(st.peaceTargets)); return; }
        // Sends the current target, terms and items text as they are, without checking that a
        // target was chosen.
        if (id.equals("peacesend")) { JsonObject a = ActionSender.params("target", peaceTarget); ActionSender.put(a, "terms", peaceTerms); ActionSender.put(a, "items", peaceItemsBox.m_94155_().trim()); ActionSender.send("peace_propose", a); return; }
        if (id.startsWith("reqacc|")) { send("req_accept", "id", id.substring(7)); return; }
        if (id.startsWith("reqdec|")) { send("req_decline", "id", id.substring(7)); return; }
        // 国库分类与物品提取
        if (id.startsWith("tww|")) { JsonObject a = ActionSender.params("item", id.substring(4)); ActionSender.put(a, "count", 64); ActionSender.send("treasury_withdraw", a); return; }
        if (id.startsWith("twc|")) { String[] p = id.split("\\|"); if (p.length==4) { JsonObject a = ActionSender.params("x", p[1]); ActionSender.put(a, "y", p[2]); ActionSender.put(a, "z", p[3]); ActionSender.put(a, "category", treasuryCatBox.m_94155_().trim()); ActionSender.send("treasury_cat_set", a); } return; }
        // 参战阵营
        if (id.startsWith("wjoin|")) { openDropdownList("warjoin|" + id.substring(6), "选择阵营 (第三方=独立参战)", List.of("进攻方", "防守方", "第三方")); return; }
        // 通话结束
        if (id.startsWith("callend|")) { send("call_end","id",id.substring(8)); return; }
        // 通话请求下拉
        if (id.equals("callpriv")) { openDropdownList("callprivate", "选择在线领地成员", onlineMemberNames()); return; }
        if (id.equals("calldiplo")) { openDropdownList("calldiplo", "选择其他领地", otherTerritoryNames()); return; }
        // 土地与分区管理
        if (id.equals("plot_pick_owner")) { openDropdownList("plotowner", "选择土地归属成员", memberNames()); return; }
        if (id.equals("plot_new")) {
            // Without an owner, the first click only opens the owner dropdown. After a choice, the
            // next click opens the map plot editor with the typed name and an empty area.
            if (plotOwner.isEmpty()) openDropdownList("plotowner", "选择土地归属成员", memberNames());
            else MapScreen.openPlotEditor("", plotNameBox.m_94155_().trim(), plotOwner, 0, 0, 0, 0, false);
            return;
        }
        if (id.startsWith("plot_edit:")) { PlotInfo p = findPlot(id.substring(10)); if (p != null) MapScreen.openPlotEditor(p.id, p.name, p.owner, p.x1, p.z1, p.x2, p.z2, true); return; }
        if (id.startsWith("plot_del:")) { send("plot_delete", "id", id.substring(9)); return; }
        // The zone level comes from the id suffix; a suffix that is not a number falls back to 3.
        if (id.startsWith("zone_new:")) { int lv; try { lv = Integer.parseInt(id.substring(9)); } catch (NumberFormatException e) { lv = 3; } MapScreen.openZoneEditor("", "", lv, 0, 0, 0, 0, false); return; }
        if (id.startsWith("zone_edit:")) { ZoneInfo z = findZone(id.substring(10)); if (z != null) MapScreen.openZoneEditor(z.id, z.name, z.level, z.x1, z.z1, z.x2, z.z2, true); return; }
        if (id.startsWith("zone_del:")) { send("zone_delete", "id", id.substring(9)); return; }
        // 区域
        if (id.equals("region_name_save")) { send("region_name", "name", regionNameBox.m_94155_().trim()); return; }
        if (id.equals("region_name_clear")) { ActionSender.send("region_name", ActionSender.params("name", "")); return; }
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
        // An entry item:quantity is added only when both boxes are filled and the quantity parses
        // to a positive number, e.g. minecraft:iron_ingot and 16 give minecraft:iron_ingot:16. On
        // success both boxes are cleared; otherwise they keep their text.
        if (id.equals("add_upgrade_material")) {
            String it = materialItemBox.m_94155_().trim(), q = materialQtyBox.m_94155_().trim();
            if (!it.isEmpty() && !q.isEmpty()) {
                try { int n = Integer.parseInt(q); if (n > 0) { upgradeDraft.add(it + ":" + n); materialItemBox.m_94144_(""); materialQtyBox.m_94144_(""); } } catch (NumberFormatException ignored) {}
            }
            return;
        }
        if (id.startsWith("del_upgrade_mat:")) {
            try { int i = Integer.parseInt(id.substring(16)); if (i >= 0 && i < upgradeDraft.size()) upgradeDraft.remove(i); } catch (NumberFormatException ignored) {}
            return;
        }
        if (id.equals("clear_upgrade_draft")) { upgradeDraft.clear(); return; }
        // The level falls back to 0 when the box does not parse; the draft hint describes 0 as the
        // base per-level cost. The draft is sent comma-joined and stays in place afterwards.
        if (id.equals("apply_upgrade_cost")) {
            int lv = 0; try { lv = Integer.parseInt(upgradeLevelBox.m_94155_().trim()); } catch (NumberFormatException ignored) {}
            JsonObject a = ActionSender.params("level", lv);
            ActionSender.put(a, "items", String.join(",", upgradeDraft));
            ActionSender.send("admin_upgrade_cost_set", a);
            return;
        }
        // Clears the configuration for the level in the box, again with 0 as the fallback. The
        // local draft is left untouched.
        if (id.equals("clear_upgrade_cost")) {
            int lv = 0; try { lv = Integer.parseInt(upgradeLevelBox.m_94155_().trim()); } catch (NumberFormatException ignored) {}
            ActionSender.send("admin_upgrade_cost_clear", ActionSender.params("level", lv));
            return;
        }
        if (id.startsWith("neg_zone:")) { send("neg_zone", "zoneId", id.substring(9)); return; }
        if (id.equals("neg_target")) {
            List<String> names = new ArrayList<>();
            for (StatusData.NegotiationTargetDto t : st.negotiationTargets) names.add(t.name);
            openDropdownList("neg_target", "选择谈判对象", names);
            return;
        }
        // Nothing is sent until a negotiation target is chosen. Count and points each fall back to
        // 1 when their box does not parse.
        if (id.equals("neg_send")) {
            if (negTarget.isEmpty()) return;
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
            // Sends the shared counter box value, or 1 when it does not parse.
            ActionSender.put(a, "points", parseIntOr(negCounterBox.m_94155_(), 1));
            ActionSender.send("neg_counter", a); return;
        }
        switch (id) {
            // These cases go through the send helper, so an empty box sends nothing.
            case "rename" -> send("rename","name",renameBox.m_94155_().trim());
            case "delete_arm" -> deleteArmed = true;
            case "delete_confirm" -> { send("delete_territory"); deleteArmed=false; }
            case "expand" -> send("expand_territory");
            case "leave" -> send("leave");
            case "whitelist_add" -> send("whitelist_add","player",whitelistBox.m_94155_().trim());
            case "ally_add" -> send("ally_add","territory",allyBox.m_94155_().trim());
            case "invite" -> send("invite","player",inviteBox.m_94155_().trim());
            // Always asks for 60 minutes, matching the button label.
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

    /** Apply button-click actions forwarded from the army panels. */
    private void handleArmyButton(String a) {
        // Takes a fresh snapshot for lookups. Each branch either changes local selection or input
        // state, or sends one action.
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        if (a.startsWith("army_sel:")) {
            // Selecting an army clears squad and vehicle selection, disarms disband, and copies
            // the army's name into the name box so a rename starts from it.
            armySel = a.substring(9);
            squadSel = "";
            vehicleSel = "";
            armyDeleteArmed = false;
            ArmyDataStore.ArmyDto ad = s.army(armySel);
            if (ad != null) {
                armyNameBox.m_94144_(ad.name);
            }
        } else if (a.startsWith("army_squad_sel:")) {
            // Also selects the squad's army when it has one, and loads its stored gun and
            // behaviour into the inputs.
            squadSel = a.substring(15);
            ArmyDataStore.SquadDto sq = s.squad(squadSel);
            if (sq != null) {
                if (!sq.armyId.isEmpty()) {
                    armySel = sq.armyId;
                }
                syncArmyFields(sq);
            }
        } else if (a.startsWith("army_veh_sel:")) {
            vehicleSel = a.substring(13);
        } else if (a.startsWith("army_assign:")) {
            // renderArmy normally fills armySel with the first army, so this guard only trips when
            // there are no armies.
            if (armySel.isEmpty()) return;
            JsonObject p = ActionSender.params("army", armySel);
            ActionSender.put(p, "squad", a.substring(12));
            ActionSender.send("assign_squad", p);
        } else if (a.startsWith("army_unassign:")) {
            send("unassign_squad", "squad", a.substring(14));
        } else if (a.startsWith("army_recruit:")) {
            // Sends armySel even when it is empty, and always an empty gun.
            JsonObject p = ActionSender.params("type", a.substring(13));
            ActionSender.put(p, "army", armySel);
            ActionSender.put(p, "gun", "");
            ActionSender.send("recruit", p);
        } else if (a.startsWith("army_vehicle_spawn:")) {
            JsonObject p = ActionSender.params("category", a.substring(19));
            ActionSender.put(p, "army", armySel);
            ActionSender.put(p, "type", armyVehicleTypeBox.m_94155_().trim());
            ActionSender.send("vehicle_spawn", p);
        } else if (a.startsWith("army_veh_assign:")) {
            JsonObject p = ActionSender.params("vehicle", a.substring(16));
            ActionSender.put(p, "army", armySel);
            ActionSender.send("vehicle_assign", p);
        } else if (a.startsWith("army_eng:")) {
            armyEngagement = a.substring(9);
        } else if (a.startsWith("army_form:")) {
            armyFormation = a.substring(10);
        } else if (a.equals("army_toggle_monsters")) {
            armyAttackMonsters = !armyAttackMonsters;
        } else if (a.equals("army_leader_pick")) {
            if (squadSel.isEmpty()) return;
            List<String> ln = new ArrayList<>();
            // Offline players get a suffix in the list; applyDropdown strips it again before
            // sending the name.
            for (ArmyDataStore.PlayerDto p : s.players)
                ln.add(p.name + (p.online ? "" : " (离线)"));
            openDropdownList("army_leader:" + squadSel, "任命小队长", ln);
        } else if (a.equals("army_auto_leaders")) {
            send("auto_leaders", "army", armySel);
        } else if (a.equals("army_move_pick") || a.equals("army_merge_pick")) {
            // Targets are the other squads of the same type as the selected one, each labelled
            // typeName #shortId. applyDropdown resolves the short id back through
            // armyOptionSquadId.
            ArmyDataStore.SquadDto cur = s.squad(squadSel);
            if (cur == null) return;
            List<String> opts = new ArrayList<>();
            for (ArmyDataStore.SquadDto o : s.squads)
                if (!o.id.equals(cur.id) && o.type.equals(cur.type))
                    opts.add(o.typeName + " #" + armyShort(o.id));
            openDropdownList((a.equals("army_move_pick") ? "army_move:" : "army_merge:") + squadSel,
                    a.equals("army_move_pick") ? "转移兵力到" : "并入小队", opts);
        } else if (a.equals("army_gun_pick")) {
            openItemPicker("gun");
        } else if (a.equals("army_gun_apply")) {
            if (squadSel.isEmpty()) return;
            JsonObject p = ActionSender.params("squad", squadSel);
            ActionSender.put(p, "gun", armyGunBox.m_94155_().trim());
            ActionSender.send("set_gun", p);
        } else if (a.equals("army_route_here")) {
            sendArmyRoute("route_add", myPos());
        } else if (a.equals("army_route_map")) {
            if (!squadSel.isEmpty()) MapScreen.openArmyRoutePicker("squad:" + squadSel);
            else if (!armySel.isEmpty()) MapScreen.openArmyRoutePicker("army:" + armySel);
        } else if (a.equals("army_route_clear")) {
            sendArmyRoute("route_clear", null);
        } else if (a.startsWith("army_dispatch_")) {
            // The text after army_dispatch_ picks the order, and an unknown suffix sends nothing.
            // Only move_here and coord attach a position. A selected squad is the target,
            // otherwise the selected army.
            String order = "MOVE";
            int[] pos = null;
            switch (a.substring(14)) {
                case "move_here":
                    order = "MOVE";
                    pos = myPos();
                    break;
                case "hold":
                    order = "HOLD";
                    break;
                case "follow":
                    order = "FOLLOW";
                    break;
                case "attack":
                    order = "ATTACK";
                    break;
                case "patrol":
                    order = "PATROL";
                    break;
                case "coord":
                    order = "MOVE";
                    // Empty or non-numeric boxes fall back to 0, 64 and 0.
                    pos = new int[]{parseIntOr(armyCoordXBox.m_94155_(), 0),
                            parseIntOr(armyCoordYBox.m_94155_(), 64), parseIntOr(armyCoordZBox.m_94155_(), 0)};
                    break;
                default:
                    return;
            }
            JsonObject p = ActionSender.params("order", order);
            if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
            else ActionSender.put(p, "army", armySel);
            if (pos != null) {
                ActionSender.put(p, "x", pos[0]);
                ActionSender.put(p, "y", pos[1]);
                ActionSender.put(p, "z", pos[2]);
            }
            ActionSender.send("dispatch", p);
        } else if (a.equals("army_veh_wp_here")) {
            if (vehicleSel.isEmpty()) return;
            int[] m = myPos();
            JsonObject p = ActionSender.params("vehicle", vehicleSel);
            ActionSender.put(p, "x", m[0]);
            ActionSender.put(p, "y", m[1]);
            ActionSender.put(p, "z", m[2]);
            ActionSender.send("vehicle_waypoint", p);
        } else if (a.equals("army_veh_map")) {
            if (!vehicleSel.isEmpty()) MapScreen.openArmyRoutePicker("vehicle:" + vehicleSel);
        } else if (a.equals("army_veh_clear")) {
            send("vehicle_clear_route", "vehicle", vehicleSel);
        } else if (a.equals("army_veh_order")) {
            ArmyDataStore.VehicleDto v = s.vehicle(vehicleSel);
            if (v == null) return;
            JsonObject p = ActionSender.params("vehicle", v.id);
            // HOLD becomes PATROL, and any other order becomes HOLD.
            ActionSender.put(p, "order", "HOLD".equals(v.order) ? "PATROL" : "HOLD");
            ActionSender.send("vehicle_order", p);
        } else if (a.equals("army_veh_fire") || a.equals("army_veh_mode")) {
            ArmyDataStore.VehicleDto v = s.vehicle(vehicleSel);
            if (v == null) return;
            JsonObject p = ActionSender.params("vehicle", v.id);
            // Both fields are always sent, but only the one named by the button is flipped. For
            // example, fire with autoFire true and routeMode LOOP sends false and LOOP.
            ActionSender.put(p, "autoFire", a.equals("army_veh_fire") ? !v.autoFire : v.autoFire);
            ActionSender.put(p, "routeMode", a.equals("army_veh_mode") ? (v.routeMode.equals("ONCE") ? "LOOP" : "ONCE") : v.routeMode);
            ActionSender.send("vehicle_behavior", p);
        } else if (a.equals("army_behavior_apply")) {
            // Sends the local engagement, formation and monster flag, with spacing and follow
            // distance falling back to 2 and 8.
            JsonObject p = ActionSender.params("engagement", armyEngagement);
            ActionSender.put(p, "formation", armyFormation);
            ActionSender.put(p, "spacing", parseIntOr(armySpacingBox.m_94155_(), 2));
            ActionSender.put(p, "followDistance", parseIntOr(armyFollowBox.m_94155_(), 8));
            ActionSender.put(p, "attackMonsters", armyAttackMonsters);
            if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
            else ActionSender.put(p, "army", armySel);
            ActionSender.send("set_behavior", p);
        } else if (a.equals("army_create")) {
            // The name may be empty; the hint next to the box says it is then numbered
            // automatically. The box is cleared right after sending.
            JsonObject p = new JsonObject();
            ActionSender.put(p, "name", armyNameBox.m_94155_().trim());
            ActionSender.send("create_army", p);
            armyNameBox.m_94144_("");
        } else if (a.equals("army_rename")) {
            if (armySel.isEmpty()) return;
            JsonObject p = ActionSender.params("army", armySel);
            ActionSender.put(p, "name", armyNameBox.m_94155_().trim());
            ActionSender.send("rename_army", p);
        } else if (a.equals("army_delete_arm")) {
            armyDeleteArmed = true;
        } else if (a.equals("army_delete_confirm")) {
            // All selections are cleared after the request, so no later handler keeps acting on
            // the disbanded army's ids.
            send("delete_army", "army", armySel);
            armySel = "";
            squadSel = "";
            vehicleSel = "";
            armyDeleteArmed = false;
        } else if (a.equals("army_commander")) {
            if (armySel.isEmpty()) return;
            List<String> nm = new ArrayList<>();
            for (ArmyDataStore.PlayerDto p : s.players) nm.add(p.name);
            openDropdownList("army_commander", "任命军队指挥官", nm);
        } else if (a.equals("army_split")) {
            if (squadSel.isEmpty()) return;
            JsonObject p = ActionSender.params("squad", squadSel);
            // Falls back to 1 when the box does not parse, although init fills the box with 2.
            ActionSender.put(p, "count", parseIntOr(armySplitBox.m_94155_(), 1));
            ActionSender.send("split_squad", p);
        }
    }

    /**
     * Targets the selected squad, or the selected army when no squad is selected. pos is optional;
     * route_clear passes null and sends no coordinates.
     */
    private void sendArmyRoute(String action, int[] pos) {
        JsonObject p = new JsonObject();
        if (!squadSel.isEmpty()) ActionSender.put(p, "squad", squadSel);
        else ActionSender.put(p, "army", armySel);
        if (pos != null) {
            ActionSender.put(p, "x", pos[0]);
            ActionSender.put(p, "y", pos[1]);
            ActionSender.put(p, "z", pos[2]);
        }
        ActionSender.send(action, p);
    }

    /**
     * Floors each coordinate to a block position, so -0.5 becomes -1 rather than 0. Without a
     * local player it returns 0, 64, 0.
     */
    private int[] myPos() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return new int[]{0, 64, 0};
        return new int[]{(int) Math.floor(me.m_20185_()), (int) Math.floor(me.m_20186_()), (int) Math.floor(me.m_20189_())};
    }

    /**
     * Null or empty engagement and formation fall back to AGGRESSIVE and RING. Spacing is raised
     * to at least 1 and follow distance to at least 3, so a stored 0 shows as 3.
     */
    private void syncArmyFields(ArmyDataStore.SquadDto sq) {
        armyGunBox.m_94144_(sq.gun == null ? "" : sq.gun);
        armyEngagement = sq.engagement == null || sq.engagement.isEmpty() ? "AGGRESSIVE" : sq.engagement;
        armyFormation = sq.formation == null || sq.formation.isEmpty() ? "RING" : sq.formation;
        armySpacingBox.m_94144_(String.valueOf(Math.max(1, sq.spacing)));
        armyFollowBox.m_94144_(String.valueOf(Math.max(3, sq.followDistance)));
        armyAttackMonsters = sq.attackMonsters;
    }

    // ----- sending -----

    private void send(String action, String key, String value) {
        // A null or empty value sends nothing, so actions fed from an empty input are silently
        // skipped.
        if (value == null || value.isEmpty()) return;
        ActionSender.send(action, ActionSender.params(key, value));
    }

    private void send(String action) {
        ActionSender.send(action);
    }

    /**
     * Sends the form as typed. count falls back to 1 when it does not parse, while the bounty and
     * score texts go unparsed.
     */
    private void sendTaskCreate() {
        JsonObject p = ActionSender.params("scope", taskScope);
        ActionSender.put(p, "title", taskTitleBox.m_94155_().trim());
        ActionSender.put(p, "type", taskType);
        ActionSender.put(p, "item", taskItemBox.m_94155_().trim());
        int qty = 1;
        try {
            qty = Integer.parseInt(taskCountBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
        }
        ActionSender.put(p, "count", qty);
        ActionSender.put(p, "bounty", taskBountyBox.m_94155_().trim());
        ActionSender.put(p, "bountyscore", taskScoreBox.m_94155_().trim());
        ActionSender.send("task_create", p);
    }

    // ----- anchored dropdown -----

    private void openDropdown(String id, String title) {
        this.dropdownId = id;
        this.dropdownTitle = title;
        // The options are a copy of st.players, so a status refresh does not change an open list.
        // Both dropdown kinds open at the fixed point 100, 60.
        this.dropdownOptions = new ArrayList<>(st.players);
        this.dropdownX = 100;
        this.dropdownY = 60;
    }

    /** Opens a dropdown over the given options at a fixed position. */
    private void openDropdownList(String id, String title, List<String> opts) {
        this.dropdownId = id;
        this.dropdownTitle = title;
        // Copied so that callers can pass a temporary or immutable list.
        this.dropdownOptions = new ArrayList<>(opts);
        this.dropdownX = 100;
        this.dropdownY = 60;
    }

    private List<String> memberNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.MemberDto m : st.members) r.add(m.name);
        return r;
    }

    private List<String> landAdminNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.DiploMemberDto m : st.diploMembers) if (m.positions.contains("land_admin")) r.add(m.name);
        return r;
    }

    private List<String> diplomatNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.DiploMemberDto m : st.diploMembers) if (m.positions.contains("diplomat")) r.add(m.name);
        return r;
    }

    private List<String> onlineMemberNames() {
        List<String> r = new ArrayList<>();
        // Online members other than the viewer, used as private call targets.
        for (StatusData.MemberDto m : st.members) if (m.online && !m.name.equals(st.myName)) r.add(m.name);
        return r;
    }

    private List<String> otherTerritoryNames() {
        List<String> r = new ArrayList<>();
        for (StatusData.TerritoryDto t : st.territories) if (!t.name.equals(st.territory)) r.add(t.name);
        return r;
    }

    /**
     * Lazily builds the full item list from the Forge registry, skipping air, and caches it.
     */
    private static List<ItemEntry> itemCatalog() {
        // Built once per client process; after that the cached list is returned unchanged.
        if (ITEM_CATALOG != null) return ITEM_CATALOG;
        List<ItemEntry> list = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
            if (rl == null || "minecraft:air".equals(rl.toString())) continue;
            String name;
            // A display name that throws falls back to the registry path without its namespace.
            try {
                name = new ItemStack(item).m_41786_().getString();
            } catch (Exception e) {
                name = rl.m_135815_();
            }
            list.add(new ItemEntry(rl.toString(), name));
        }
        // Sort by display name only when building the cache (one-time), not every keystroke.
        list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        ITEM_CATALOG = list;
        return list;
    }

    /**
     * Re-filters the result list from the search box. Tokens are AND-matched against each item's
     * cached lowercased {@link ItemEntry#search}; results are capped at 60. No sort is performed here
     * (the catalog was pre-sorted once in {@link #itemCatalog()}), so this stays cheap per keystroke.
     */
    private void refreshItemPicker() {
        // The query is trimmed and lowercased. An unchanged query returns at once, which keeps the
        // per-frame call from renderItemPicker cheap.
        String query = itemSearchBox == null ? "" : itemSearchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (query.equals(lastPickerQuery)) return;
        lastPickerQuery = query;
        // Tokens split on whitespace must all occur in an entry's search text. For example, "iron
        // ingot" gives iron and ingot, and only entries containing both match.
        String[] tokens = query.isEmpty() ? new String[0] : query.split("\\s+");
        List<ItemEntry> out = new ArrayList<>();
        List<ItemEntry> src;
        if ("gun".equals(itemPickerTarget)) {
            // 枪械候选来自 ArmyDataStore 的枪械清单，而非全量物品目录。
            src = new ArrayList<>();
            for (ArmyDataStore.GunDto g : ArmyDataStore.get().guns) src.add(new ItemEntry(g.id, g.name));
        } else {
            src = itemCatalog();
        }
        for (ItemEntry e : src) {
            boolean ok = true;
            for (String t : tokens) {
                if (!e.search.contains(t)) {
                    ok = false;
                    break;
                }
            }
            if (ok) out.add(e);
            // Stops at the 60th match, so for a broad query later catalog entries stay hidden
            // until the query is narrowed.
            if (out.size() >= 60) break; // plenty of hits; stop early
        }
        itemPickerResults = out;
        // Each new result list starts from its first row.
        pickerScroll = 0;
    }

    /**
     * Opens the item-search picker targeting one box. {@code target}: {@code "task"} =
     * loot bounty item, {@code "upgrade"} = territory-upgrade material item, {@code "neg"} = negotiation
     * additional/treasure item, {@code "bounty"} = bounty reward list, {@code "gun"} = squad gun.
     */
    private void openItemPicker(String target) {
        // Closes any open dropdown and unfocuses the other boxes. The search box is cleared and
        // parked off-screen until renderItemPicker places it. Resetting lastPickerQuery makes
        // refreshItemPicker rebuild even when the query is empty again.
        this.itemPickerTarget = target;
        this.itemPickerOpen = true;
        this.dropdownId = null;
        this.pickerScroll = 0;
        this.lastPickerQuery = null;
        blurBoxes();
        itemSearchBox.m_94144_("");
        itemSearchBox.m_252865_(-1000);
        itemSearchBox.m_253211_(-1000);
        itemSearchBox.m_93692_(true);
        m_7522_(itemSearchBox);
        refreshItemPicker();
    }

    /**
     * Parks the search box off-screen again so its old area cannot take clicks. The results and
     * target are left as they were.
     */
    private void closeItemPicker() {
        itemPickerOpen = false;
        itemSearchBox.m_93692_(false);
        itemSearchBox.m_252865_(-1000);
        itemSearchBox.m_253211_(-1000);
        m_7522_(null);
    }

    /** Writes the picked registry id into the target box. */
    private void applyPickedItem(String id) {
        if (itemPickerTarget == null) return;
        EditBox dest = null;
        switch (itemPickerTarget) {
            case "task":
                taskItemBox.m_94144_(id);
                dest = taskItemBox;
                break;
            case "upgrade":
                materialItemBox.m_94144_(id);
                dest = materialItemBox;
                break;
            case "neg":
                negItemBox.m_94144_(id);
                dest = negItemBox;
                break;
            case "bounty":
                // Appends id:1, adding a comma only when one is needed. For example,
                // minecraft:stone:1 plus a pick of minecraft:dirt gives
                // minecraft:stone:1,minecraft:dirt:1, and a trailing comma already present serves
                // as the separator.
                String cur = taskBountyBox.m_94155_().trim();
                String add = id + ":1";
                if (cur.isEmpty()) taskBountyBox.m_94144_(add);
                else if (cur.endsWith(",")) taskBountyBox.m_94144_(cur + add);
                else taskBountyBox.m_94144_(cur + "," + add);
                dest = taskBountyBox;
                break;
            case "gun":
                armyGunBox.m_94144_(id);
                dest = armyGunBox;
                break;
            default:
                break;
        }
        // The picker is closed before focusing, so that closing it does not undo the new focus.
        closeItemPicker();
        if (dest != null) focusBox(dest);
    }

    /**
     * Sizes the picker to the screen minus 60 px, clamped to 260-460 wide and 160-320 tall, then
     * centres it with at least 8 px of margin. For example, a 400 by 200 screen gives a 340 by 160
     * panel at 30, 20.
     */
    private void layoutItemPicker() {
        this.pickerW = Math.min(460, Math.max(260, this.f_96543_ - 60));
        this.pickerH = Math.min(320, Math.max(160, this.f_96544_ - 60));
        this.pickerX = Math.max(8, (this.f_96543_ - pickerW) / 2);
        this.pickerY = Math.max(8, (this.f_96544_ - pickerH) / 2);
    }

    /**
     * Draws a dimmed overlay, the framed panel, title and count, close button, search box, result
     * rows and a footer. The search box is positioned here every frame, so it sits on screen only
     * while the picker is open.
     */
    private void renderItemPicker(GuiGraphics g, int mx, int my) {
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
        // The close button's left edge is w - 20 from the panel's left, the same x m_6375_
        // computes from pickerX + pickerW - 20.
        boolean hot = mx >= cx && mx <= cx + 14 && my >= y + 5 && my <= y + 19;
        g.m_280509_(cx, y + 5, cx + 14, y + 19, hot ? 0xFFAA4444 : 0xFF333333);
        g.m_280488_(this.f_96547_, "×", cx + 4, y + 8, 0xFFFFFF);
        itemSearchBox.m_252865_(x + 8); itemSearchBox.m_253211_(y + 30);
        itemSearchBox.m_93674_(w - 16);
        itemSearchBox.m_88315_(g, mx, my, 0);
        // 结果列表：可点选 + 可滚动，最多容纳 rows 行(填满弹窗)。
        int listTop = y + 50;
        int footY = y + h - 14;  // 底部说明行
        // Rows that fit between the search box and the footer, at least one. Example: h = 200
        // gives listTop = y+50 and footY = y+186, so (186-50-2)/12 = 11 rows.
        int rows = Math.max(1, (footY - listTop - 2) / 12);
        // Clamps pickerScroll to the last full page; for example, 60 results with 11 rows allow at
        // most 49.
        int maxScroll = Math.max(0, itemPickerResults.size() - rows);
        if (pickerScroll > maxScroll) pickerScroll = maxScroll;
        if (pickerScroll < 0) pickerScroll = 0;
        for (int i = 0; i < rows; i++) {
            int idx = pickerScroll + i;
            if (idx >= itemPickerResults.size()) break;
            ItemEntry e = itemPickerResults.get(idx);
            int ry = listTop + i * 12;
            // The hover band spans the same 12 px per row that the click handler uses to pick a
            // result.
            if (mx >= x + 5 && mx <= x + w - 5 && my >= ry - 1 && my <= ry + 11) {
                g.m_280509_(x + 5, ry - 1, x + w - 5, ry + 11, 0xFF284A78);  // 悬停高亮
            }
            g.m_280488_(this.f_96547_, e.name, x + 9, ry, 0xFFFFFF);
            String idTxt = "§8" + e.id;  // 灰色
            int idW = this.f_96547_.m_92895_(idTxt);
            // The grey id is drawn right-aligned only when it starts more than 8 px after the end
            // of the name, so a long name hides the id rather than overlapping it.
            if (x + w - 9 - idW > x + 9 + this.f_96547_.m_92895_(e.name) + 8) {
                g.m_280488_(this.f_96547_, idTxt, x + w - 9 - idW, ry, 0x888888);  // id 右对齐(放得下才画)
            }
        }
        if (itemPickerResults.isEmpty()) {
            g.m_280488_(this.f_96547_, "无匹配物品", x + 9, listTop, 0xFF888888);
        }
        // The footer follows the target: bounty appends, gun lists only guns, and every other
        // target fills its box.
        String foot = "bounty".equals(itemPickerTarget)
                ? "点击结果追加到悬赏栏 (id:1, 可手改数量) · 滚轮翻页 · Esc 关闭"
                : ("gun".equals(itemPickerTarget)
                        ? "仅显示 TaCZ / 卓越前线枪械 · 点击填入 · 滚轮翻页 · Esc 关闭"
                        : "点击结果填入 · 滚轮翻页 · Enter 选第一个 · Esc 关闭");
        g.m_280488_(this.f_96547_, foot, x + 9, footY, 0x777777);
    }

    /** 物品 id → 显示名。 */
    private String itemDisplayName(String itemId) {
        // Returns ? for a missing id. It returns the id itself when the registry has no item for
        // it or the lookup throws, as for text the ResourceLocation constructor rejects.
        if (itemId == null || itemId.isEmpty()) return "?";
        try {
            Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            return it == null ? itemId : new ItemStack(it).m_41786_().getString();
        } catch (Exception e) { return itemId; }
    }

    /**
     * Cuts text to maxLength characters, with the last one replaced by an ellipsis; abcdef with 4
     * gives abc…. null gives an empty string.
     */
    private static String abbreviate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() <= maxLength ? text : text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
    }

    /**
     * Trims, then parses. null, empty or unparsable text gives def, so parseIntOr(" 12 ", 1) is 12
     * and parseIntOr("x", 1) is 1.
     */
    private static int parseIntOr(String s, int def) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (Exception ex) { return def; }
    }

    /**
     * ZONE proposals show the zone name, or the zone id when the name is null or empty; other
     * types show item and count. Points and the from/to pair follow in both cases.
     */
    private static String proposalText(StatusData.NegotiationProposalDto dto) {
        String thing = "ZONE".equals(dto.type)
                ? "城市「" + ((dto.zoneName == null || dto.zoneName.isEmpty()) ? dto.zoneId : dto.zoneName) + "」"
                : dto.item + " ×" + dto.count;
        return thing + " · " + dto.points + "点 · " + dto.from + " → " + dto.to;
    }

    /** 所有输入框(用于焦点互斥/Esc 收起/隐藏)。 */
    private EditBox[] allBoxes() {
        // The order matters, because the key and character handlers feed the first focused box in
        // this order. A new box must be added here, or tab switches will not hide it and input
        // will not reach it.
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
        for (EditBox b : allBoxes()) { b.m_252865_(-1000); b.m_253211_(-1000); }
    }

    /** 聚焦单框并互斥失焦其余。 */
    private void focusBox(EditBox target) {
        // Only the target ends up focused, so the key handlers cannot meet another focused box
        // before it.
        for (EditBox b : allBoxes()) b.m_93692_(b == target);
        m_7522_(target);
    }

    /**
     * Formats a millisecond timestamp as month-day hour:minute in the JVM default time zone,
     * creating a new formatter on each call.
     */
    private String fmtTime(long millis) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
    }

    /** 下拉选中后的统一动作分发。 */
    private void applyDropdown(String v) {
        // Runs before m_6375_ decides whether to close the dropdown. A branch that opens another
        // dropdown, as auth1 does, changes dropdownId and so keeps a dropdown on screen.
        if (dropdownId == null || v == null) return;
        // 军队页下拉：设将领 / 合军 / 移兵
        if (dropdownId.startsWith("army_leader:")) {
            String squadId = dropdownId.substring("army_leader:".length());
            // Strips the offline suffix added by army_leader_pick, so "name (离线)" is sent as
            // "name".
            String name = v.endsWith(" (离线)") ? v.substring(0, v.length() - " (离线)".length()) : v;
            JsonObject p = ActionSender.params("squad", squadId); ActionSender.put(p, "player", name);
            ActionSender.send("set_leader", p); return;
        }
        if (dropdownId.startsWith("army_move:") || dropdownId.startsWith("army_merge:")) {
            boolean merge = dropdownId.startsWith("army_merge:");
            // The offsets are the prefix lengths: army_merge: has 11 characters and army_move: has
            // 10.
            String from = dropdownId.substring(merge ? 11 : 10);
            String to = armyOptionSquadId(v);
            if (to.isEmpty()) return;  // 所选选项无法解析到有效 id
            if (merge) { JsonObject p = ActionSender.params("from", from); ActionSender.put(p, "to", to);
                ActionSender.send("merge_squad", p); }
            else { JsonObject p = ActionSender.params("from", from); ActionSender.put(p, "to", to);
                // The soldier count comes from the move box and falls back to 1 when it does not
                // parse.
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
            List<String> opts = new ArrayList<>(otherTerritoryNames());
            // 任意领地 is appended after the territory names, so it is always the last option.
            opts.add("任意领地");
            openDropdownList("auth2|" + v, "选择授权目标", opts);
        } else if (dropdownId.startsWith("auth2|")) {
            // The player chosen in the first step travels in the dropdown id after auth2|.
            String player = dropdownId.substring(6);
            String target = "任意领地".equals(v) ? "*" : v;  // * = 任意领地
            JsonObject p = ActionSender.params("player", player); ActionSender.put(p, "target", target);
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
            // Any option other than the two named sides is sent as third, which covers 第三方.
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
        // Takes the text after the last # as a prefix and returns the first squad in snapshot
        // order whose id starts with it. For example, "typeName #abcd1234" looks up an id starting
        // with abcd1234. Text without # or without a match gives an empty string.
        int idx = option.lastIndexOf('#');
        if (idx < 0) return "";
        String prefix = option.substring(idx + 1).trim();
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
        // Searches only the current dimension, the same list renderRegions shows.
        for (NamedRegionInfo region : MapDataStore.namedRegions(currentWorld())) if (region.id.equals(id)) return region;
        return null;
    }

    /** 物品选择器弹窗开时滚动结果列表;否则常规卡片滚动。 */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // With the picker open, each wheel event moves one row by the sign of delta, so a large
        // delta still moves a single row. Otherwise content scrolls 12 px per delta unit (delta -1
        // adds 12), with zero as the only bound.
        if (itemPickerOpen) {
            pickerScroll = Math.max(0, pickerScroll - (int) Math.signum(delta));
            return true;
        }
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
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { closeItemPicker(); return true; }                 // Esc：关闭物品选择器
            // pickerScroll can run past the last page here; renderItemPicker and the click handler
            // clamp it.
            if (keyCode == GLFW.GLFW_KEY_DOWN) { pickerScroll++; return true; }                    // 下箭头：向下滚
            if (keyCode == GLFW.GLFW_KEY_UP) { pickerScroll = Math.max(0, pickerScroll - 1); return true; } // 上箭头：向上滚
            // With no results, Enter is not taken here and goes on to the search box below.
            if (keyCode == GLFW.GLFW_KEY_ENTER && !itemPickerResults.isEmpty()) {                   // Enter：填入第一项
                applyPickedItem(itemPickerResults.get(0).id);
                return true;
            }
            if (itemSearchBox.m_93696_()) itemSearchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;                                                            // 弹窗开着时吞掉其余键
        }
        // Keys go to the first focused box in allBoxes order. While a box is focused, N is typed
        // into it instead of closing the screen.
        for (EditBox b : allBoxes()) {
            if (b.m_93696_()) {
                if (keyCode == GLFW.GLFW_KEY_ESCAPE) { b.m_93692_(false); return true; }  // Esc：先失焦
                b.m_7933_(keyCode, scanCode, modifiers);
                return true;
            }
        }
        if (keyCode == GLFW.GLFW_KEY_N || keyCode == GLFW.GLFW_KEY_ESCAPE) { f_96541_.m_91152_(null); return true; }  // N/Esc：关闭(未聚焦时)
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (itemPickerOpen) {
            if (itemSearchBox.m_93696_()) itemSearchBox.m_5534_(c, modifiers);
            return true;          // 弹窗开着时字符只进搜索框,不传给其它框
        }
        // Characters go to the first focused box in allBoxes order; with none focused, the base
        // screen handles them.
        for (EditBox b : allBoxes()) {
            if (b.m_93696_()) {
                b.m_5534_(c, modifiers);
                return true;
            }
        }
        return super.m_5534_(c, modifiers);
    }
}
