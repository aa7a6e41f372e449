package com.evdetix.client;

import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;

public class TerritoryUiScreen extends Screen {

    private int scroll;

    private StatusData st = MapDataStore.status();

    private EditBox peaceItemsBox;
    private EditBox treasuryCatBox;
    /**
     * An empty string means no target is chosen yet.
     */
    private String peaceTarget = "";   // 选中的和谈对方
    /**
     * One of none, items or land. It picks which term button is highlighted and which extra input
     * is drawn.
     */
    private String peaceTerms = "none"; // none / items / land

    private void renderDiplomacy(GuiGraphics g, int rx, int pw) {
        // Every section draws at y and then moves it down, so starting from 34 - scroll shifts the
        // whole tab up as scroll grows.
        int y = 34 - scroll;
        if (st.territory.isEmpty()) { g.m_280488_(f_96547_, "你还没有领地", rx, y, 0xFFAA55); return; }

        // ===== 你的外交职位 =====
        StringBuilder mine = new StringBuilder();
        if (st.isForeignMinister) mine.append("外交部部长 ");
        if (st.isDiplomat) mine.append("外交官 ");
        if (st.isTreasurer) mine.append("财政官 ");
        if (st.isLandAdmin) mine.append("土地管理员 ");
        // trim drops the trailing space left by the last appended title.
        g.m_280488_(f_96547_, "我的外交职位: " + (mine.length()==0 ? "无" : mine.toString().trim()), rx, y, 0x55FFFF); y+=12;
        if (st.isAuthorizedDiplomat) {
            // An authTarget of "*" means the grant covers any territory.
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
                // With appoint rights, the "撤销职位" button already takes rx..rx+76 on this row, so
                // the authorize buttons start at rx+80. Otherwise they start at rx.
                int bx = st.canAppoint ? rx+80 : rx;
                btn(g,"auth1","授权外交官…", bx, y, 80, 0xFF00AA55);
                btn(g,"auth0","撤销授权…", bx+84, y, 76, 0xFF555555);
            }
            y+=18;
        }
        y+=4;

        // ===== 和谈 =====
        g.m_280488_(f_96547_, "和谈 (战争中可向敌方提议):", rx, y, 0xFFAA00); y+=13;
        if (!st.warActive) {
            g.m_280488_(f_96547_, "当前不在战争中", rx, y, 0x888888); y+=13;
        } else if (!st.canPeacePropose) {
            g.m_280488_(f_96547_, "你没有发起和谈的权限 (需外交官授权/部长/领地主)", rx, y, 0x888888); y+=13;
        } else {
            g.m_280488_(f_96547_, "和谈对象: " + (peaceTarget.isEmpty()?"(未选择)":peaceTarget), rx, y, 0xFFFFFF);
            // y-1 lines the button up with the text drawn on this row.
            btn(g,"peacetarget","选择…", rx+220, y-1, 48, 0xFF3366AA); y+=17;
            // Only the button matching peaceTerms gets the check mark and green fill.
            btn(g,"terms|none", peaceTerms.equals("none")?"✓无条件":"无条件", rx, y, 66, peaceTerms.equals("none")?0xFF00AA55:0xFF333333);
            btn(g,"terms|items", peaceTerms.equals("items")?"✓赔偿物品":"赔偿物品", rx+70, y, 76, peaceTerms.equals("items")?0xFF00AA55:0xFF333333);
            btn(g,"terms|land", peaceTerms.equals("land")?"✓割让土地":"割让土地", rx+150, y, 76, peaceTerms.equals("land")?0xFF00AA55:0xFF333333);
            y+=19;
            if (peaceTerms.equals("items")) {
                g.m_280488_(f_96547_, "物品(存于国库):", rx, y+3, 0xAAAAAA);
                // The box is moved on every frame because its y depends on scroll and on which
                // sections above were drawn.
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
        // Set by both the incoming and outgoing loops, so "(暂无)" appears only when neither list
        // has a matching request.
        boolean any=false;
        for (StatusData.ReqDto r : st.reqIn) {
            // Only peace and diplomatic-mic requests belong to this tab. Private-call requests are
            // listed in the voice tab.
            if (!"peace".equals(r.type) && !"call_diplo".equals(r.type)) continue;
            any=true;
            String kind = "peace".equals(r.type) ? "【和谈】" : "【外交麦】";
            g.m_280488_(f_96547_, kind + r.from + ": " + r.detail, rx, y, 0xFFFFFF);
            // Buttons are right-aligned to pw: accept at pw-110 and decline at pw-58, each 48
            // wide, with a 4px gap.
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

    private void renderTreasury(GuiGraphics g, int rx, int pw) {
        // Starts from 34 - scroll so the whole tab scrolls together.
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
        // Post-increment lets rows with shown 0..24 through, so at most 25 items are drawn, while
        // the header above still counts every item.
        for (StatusData.TItemDto it : st.treasuryItems) { if (shown++>=25) break;
            g.m_280488_(f_96547_, it.item+" x"+it.count+" ["+it.category+"]", rx, y, 0xFFFFFF);
            if (st.canUseTreasury) btn(g,"tww|"+it.item,"取64", rx+pw-56, y-1, 48, 0xFF3366AA);
            y+=14; }
        if (st.treasuryItems.isEmpty()) { g.m_280488_(f_96547_, "(国库为空, 往里放箱子吧)", rx, y, 0x888888); y+=13; }
        y+=4;
        g.m_280488_(f_96547_, "容器 ("+st.treasuryChests.size()+"):", rx, y, 0x55FF55); y+=12;
        if (st.canUseTreasury) {
            g.m_280488_(f_96547_, "分类名:", rx, y+3, 0xAAAAAA);
            // The box is moved on every frame because its y depends on scroll and on which
            // sections above were drawn.
            treasuryCatBox.m_252865_(rx+44); treasuryCatBox.m_253211_(y); treasuryCatBox.m_94199_(16);
            treasuryCatBox.m_88315_(g, (int)(f_96541_.f_91067_.m_91589_()/f_96541_.m_91268_().m_85449_()), (int)(f_96541_.f_91067_.m_91594_()/f_96541_.m_91268_().m_85449_()), 0.0F);
            g.m_280488_(f_96547_, "输入后点容器行的[设分类] (空=清除)", rx+160, y+3, 0x666666); y+=18;
        }
        int cn=0;
        // Same cap as the item list: at most 12 containers are drawn, but the header shows the
        // full count.
        for (StatusData.TChestDto c : st.treasuryChests) { if (cn++>=12) break;
            g.m_280488_(f_96547_, "("+c.x+","+c.y+","+c.z+") "+c.category+" · "+c.count+"件", rx, y, 0xDDDDDD);
            // The container coordinates are encoded into the button id, separated by '|'.
            if (st.canUseTreasury) btn(g,"twc|"+c.x+"|"+c.y+"|"+c.z,"设分类", rx+pw-66, y-1, 58, 0xFFAA5500);
            y+=14;
        }
        y+=4;
        if (!st.treasuryCategories.isEmpty()) { g.m_280488_(f_96547_, "已有分类: "+String.join(", ",st.treasuryCategories), rx, y, 0x888888); y+=14; }
        g.m_280488_(f_96547_, "国库记录:", rx, y, 0xFFAA00); y+=12;
        for (StatusData.LogDto l : st.treasuryLogs) { g.m_280488_(f_96547_, "• "+fmtTime(l.time)+" "+l.text, rx, y, 0xAAAAAA); y+=12; }
    }

    private void renderVoice(GuiGraphics g, int rx, int pw) {
        // Starts from 34 - scroll so the whole tab scrolls together.
        int y = 34 - scroll;
        // 语音总开关状态
        boolean hasVc = ModList.get().isLoaded("territoryvoice");
        boolean svoice = st.voiceServer;
        String vstat; int vcol;
        // The four branches cover every combination of the client voice mod being loaded and the
        // server flag.
        if (hasVc && svoice) { vstat = "✔ 语音已启用 (服务端+客户端均已加载语音前置) · 按住 V 说话"; vcol = 0x55FF55; }
        else if (svoice) { vstat = "⚠ 未添加语音前置 — 你的客户端未安装「领地语音前置」, 无法使用语音"; vcol = 0xFFAA00; }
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
            if (!"call_private".equals(r.type)) continue;
            g.m_280488_(f_96547_, "【私信麦】"+r.from+": "+r.detail, rx, y, 0xFFFFFF);
            btn(g,"reqacc|"+r.id,"接受", rx+pw-110, y-1, 48, 0xFF00AA55);
            btn(g,"reqdec|"+r.id,"拒绝", rx+pw-58, y-1, 48, 0xFFAA3333);
            y+=16;
        }
    }

    private void armyBtn(GuiGraphics g, boolean en, String id, String label, int x, int y, int w) {
        // When disabled, draws a grey box of the same 16px height and width so the layout doesn't
        // shift.
        if (en) btn(g, id, label, x, y, w);
        else { g.m_280509_(x, y, x + w, y + 16, 0xFF333333); g.m_280488_(f_96547_, label, x + 3, y + 4, 0xFF777777); }
    }

    private static String armyShort(String s) {
        // Null or empty gives "-". Anything else is cut to at most 8 chars, e.g. "abcdefghij"
        // becomes "abcdefgh".
        return (s == null || s.isEmpty()) ? "-" : s.substring(0, Math.min(8, s.length()));
    }

    private String armyIdentity(ArmyDataStore.Snapshot snap) {
        // Army command is checked before squad command, so someone holding both is shown as "指挥官".
        for (ArmyDataStore.ArmyDto a : snap.armies) if (a.canCommand) return "指挥官";
        for (ArmyDataStore.SquadDto q : snap.squads) if (q.canCommand) return "小队长/直属";
        return "成员";
    }

}
