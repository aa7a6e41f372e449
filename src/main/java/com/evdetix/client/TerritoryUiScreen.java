package com.evdetix.client;

import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 领地管理界面：左侧为分页标签，右侧按当前分页渲染内容，另有下拉列表与物品选择窗。
 */
public class TerritoryUiScreen extends Screen {
    private static final String[] TABS = {"我的", "领地", "演习", "战争", "任务", "外交", "国库", "语音", "土地", "整编", "区域"};
    private int tab;
    private int scroll;
    private StatusData st = MapDataStore.status();
    private static List<ItemEntry> ITEM_CATALOG;

    private static class Btn {
        String id; int x, y, w, h;
        Btn(String id, int x, int y, int w, int h) { this.id = id; this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    private static class ItemEntry {
        final String id; final String name; final String search;
        /**
         * For example, id "oak_log" with name "Oak Log" gives the search text "oak log oak_log oak
         * log".
         */
        ItemEntry(String id, String name) {
            this.id = id; this.name = name;
            // 搜索文本：名称、ID 以及下划线替换为空格后的 ID，统一小写
            this.search = (name + " " + id + " " + id.replace('_', ' ')).toLowerCase(Locale.ROOT);
        }
    }

    private final List<Btn> btns = new ArrayList<>();
    private EditBox inviteBox, whitelistBox, allyBox, renameBox, teamNameBox;
    private EditBox taskTitleBox, taskItemBox, taskCountBox, taskBountyBox, taskScoreBox;

    private EditBox peaceItemsBox;
    private EditBox treasuryCatBox;
    private EditBox plotNameBox, regionNameBox;
    private String plotOwner = "";
    private EditBox materialItemBox, materialQtyBox, upgradeLevelBox;
    private EditBox negItemBox, negCountBox, negPointsBox, negCounterBox;
    private final List<String> upgradeDraft = new ArrayList<>();
    private String negTarget = "";
    // 物品选择窗
    private String itemPickerTarget = "";
    private boolean itemPickerOpen;
    private EditBox itemSearchBox;
    private List<ItemEntry> itemPickerResults = java.util.List.of();

    private int pickerX, pickerY, pickerW, pickerH, pickerScroll;
    private String lastPickerQuery;
    private String taskScope = "territory", taskType = "SUBMIT_ITEM", peaceTarget = "", peaceTerms = "none";
    private String dropdownId; private List<String> dropdownOptions; private String dropdownTitle = ""; private int dropdownX, dropdownY; private String permTarget = "";
    private boolean deleteArmed;
    // 军队选择（整编页）
    private String armySel = "", squadSel = "", vehicleSel = "";
    private EditBox armyNameBox, armyGunBox, armySpacingBox, armyFollowBox, armySplitBox, armyMoveBox, armyCoordXBox, armyCoordYBox, armyCoordZBox, armyVehicleTypeBox;
    private boolean armyDeleteArmed;
    private String armyEngagement = "AGGRESSIVE";
    private String armyFormation = "RING";
    private boolean armyAttackMonsters = true;

    public TerritoryUiScreen() { this(0); }
    /**
     * Clamps the requested tab into 0..TABS.length-1, so 99 opens the last tab (10) and -3 opens
     * the first (0).
     */
    public TerritoryUiScreen(int startTab) { super(Component.m_237113_("领地管理")); this.tab = Math.max(0, Math.min(TABS.length - 1, startTab)); }

    @Override public boolean m_7043_() { return false; }

    /**
     * Every box is created anew here, so any earlier text is dropped and only the defaults set
     * below remain.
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
    private EditBox box() { var b = new EditBox(f_96547_, 0, 0, 120, 14, Component.m_237113_("")); b.m_94199_(64); return b; }

    /**
     * r is {x, y, w, h} with inclusive edges, so {10, 20, 30, 14} accepts mx 10..40 and my 20..34.
     */
    private static boolean hit(int[] r, double mx, double my) { return mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The status is re-read and btns is emptied on every frame, so the render methods must
        // re-add their buttons each frame.
        m_280273_(g); st = MapDataStore.status(); btns.clear();
        g.m_280488_(f_96547_, "===== 领地管理 =====", 8, 6, 0x55FFFF);
        g.m_280488_(f_96547_, "N/ESC 关闭 · 原指令系统仍可用", 8, 16, 0x888888);
        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 18 px tall on a 22 px pitch from y=34, so the eleventh tab spans 254..272.
            int ty = 34 + i * 22; boolean sel = tab == i;
            g.m_280509_(4, ty, 92, ty + 18, sel ? 0xFF3366AA : 0xFF222222);
            g.m_280488_(f_96547_, TABS[i], 14, ty + 5, sel ? 0xFFFFFF : 0xAAAAAA);
            if (sel && i == 0) g.m_280488_(f_96547_, "我的: " + (st.territory.isEmpty() ? "无领地" : st.territory), 100, 8, 0xAAAAAA);
        }
        // The second argument is f_96543_ minus 110, for example 430 when f_96543_ is 540.
        int cx = 100, cy = f_96543_ - cx - 10;
        // These cases must stay in the same order as TABS, because tab is an index into that
        // array.
        switch (tab) {
            case 0 -> renderMine(g, cx, cy, mx, my);
            case 1 -> renderTerritories(g, cx, cy);
            case 2 -> renderDrill(g, cx, cy);
            case 3 -> renderWar(g, cx, cy, mx, my);
            case 4 -> renderTasks(g, cx, cy);
            case 5 -> renderDiplomacy(g, cx, cy);
            case 6 -> renderTreasury(g, cx, cy);
            case 7 -> renderVoice(g, cx, cy);
            case 8 -> renderPlots(g, cx, cy);
            case 9 -> renderArmy(g, cx, cy, mx, my);
            case 10 -> renderRegions(g, cx, cy);
            default -> { }
        }
        // Drawn after the tab content so the list sits on top of it; dropdownOptions must be
        // non-null whenever dropdownId is set. Each option takes 13 px plus 22 px for the title,
        // so 5 options give a backdrop from dropdownY-3 to dropdownY+87.
        if (dropdownId != null) {
            g.m_280509_(dropdownX - 3, dropdownY - 3, dropdownX + 220, dropdownY + dropdownOptions.size() * 13 + 22, 0xEE111111);
            g.m_280488_(f_96547_, dropdownTitle + " (共" + dropdownOptions.size() + "项)", dropdownX + 2, dropdownY, 0x55FFFF);
            for (int i = 0; i < dropdownOptions.size(); i++) {
                g.m_280488_(f_96547_, dropdownOptions.get(i), dropdownX + 6, dropdownY + 13 + i * 13, 0xFFFFFF);
            }
        }
        // The item picker is drawn last, above both the tab content and any open dropdown.
        if (itemPickerOpen) renderItemPicker(g, mx, my);
    }
}
