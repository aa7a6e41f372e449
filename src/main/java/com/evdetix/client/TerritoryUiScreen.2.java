package com.evdetix.client;

import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import com.evdetix.data.ZoneInfo;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Scrollable territory screen. Every row is placed from a running y value, so sections stack in
 * the order they are drawn.
 */
public class TerritoryUiScreen extends Screen {
  private int scroll;
  /**
   * Read once when the screen object is built. Every section below reads from this one StatusData
   * instance.
   */
  private StatusData st = MapDataStore.status();
  private EditBox inviteBox;
  private EditBox whitelistBox;
  private EditBox allyBox;

  private EditBox renameBox;
  // Upgrade-material config (item + quantity)
  private EditBox materialItemBox, materialQtyBox;
  // Server-op config (visible only when st.isServerOp)
  private EditBox upgradeLevelBox;
  // Batch draft + selected permission player
  private final List<String> upgradeDraft = new ArrayList<>();
  private String permTarget = "";

  /**
   * The first click on the delete button only arms it, and the second click sends the confirm id.
   */
  private boolean deleteArmed; // two-step delete

  /**
   * ty starts at 34 minus scroll, and each section adds its own height. Moving or removing a
   * section shifts everything below it.
   */
  private void renderMine(GuiGraphics g, int x, int right, int mx, int my) {
    int ty = 34 - scroll;
    // With no territory, only help text is drawn and the method returns before any box or button
    // is placed.
    if (st.territory.isEmpty()) {
      g.m_280488_(f_96547_, "你还没有领地", x, ty, 0xFFAA55);
      g.m_280488_(f_96547_, "打开地图(M) → 点击右上「圈地」拖选区域创建", x, ty + 12, 0xFFFFFF);
      // maxSize is shown in chunks by integer division, so 160 or 170 both show as 10.
      g.m_280488_(f_96547_, "创建费用: " + st.createCost + " · 最大 " + (st.maxSize / 16) + " 区块", x, ty + 24, 0x888888);
      g.m_280488_(f_96547_, "或在聊天栏使用 /territory select + /territory create <名称>", x, ty + 36, 0x888888);
      return;
    }
    String ownerName = "";
    // If several members have the owner role, the last one listed wins. If none does, the name
    // stays empty.
    for (StatusData.MemberDto m : st.members) if ("owner".equals(m.role)) ownerName = m.name;
    g.m_280488_(f_96547_, "领地「" + st.territory + "」 领地主: " + ownerName, x, ty, 0x55FFFF);
    g.m_280488_(f_96547_, "我的职位: " + roleDisplay(st.role), x, ty + 11, 0xFFFFFF);

    // Quick controls (rename, delete)
    renameBox.m_252865_(x); renameBox.m_253211_(ty + 26);
    renameBox.m_88315_(g, mx, my, 0f);
    if (st.isOwner) btn(g, "rename", "重命名", x + 126, ty + 25, 56);
    if (st.isOwner) {
      // The id changes with deleteArmed, so the same spot sends delete_arm first and
      // delete_confirm after.
      btn(g, deleteArmed ? "delete_confirm" : "delete_arm",
          deleteArmed ? "确认解散!" : "解散领地", x + 188, ty + 25, 76,
          deleteArmed ? 0xFFAA3333 : 0xFF555555);
    } else {
      btn(g, "leave", "退出领地", x + 126, ty + 25, 60);
    }
    ty += 48;

    // ── 拓建 (expand by owner) ──────────────────────────────────────────
    if (st.isOwner) {
      // An empty expandCost falls back to the fixed label text.
      btn(g, "expand", "拓建(" + (st.expandCost.isEmpty() ? "16绿宝石->+3区块" : st.expandCost) + ")", x, ty, 150, 0xFF44AAFF);
      g.m_280488_(f_96547_, "当前上限: " + (st.effectiveMaxSize/16) + " 区块  (已拓建 " + st.expansionLevel + " 次)", x + 156, ty+3, 0xAAAAAA);
      ty += 20;
    }

    // ── 等级 & 升级材料 ─────────────────────────────────────────────────
    g.m_280488_(f_96547_, "领地等级: " + st.level + "/" + Math.max(1, st.upgradeMaxLevel)
        + " · " + st.upgradeReward, x, ty, 0xFFD24A);
    ty += 12;
    // When upgradeMaxLevel is 0 or below, any level meets this test, so the max-level line is
    // shown.
    if (st.level >= st.upgradeMaxLevel) {
      g.m_280488_(f_96547_, "已满级", x, ty, 0x888888);
      ty += 13;
    } else {
      g.m_280488_(f_96547_, "升级至 " + st.nextUpgradeLevel + " 级所需 (背包/国库已有):", x, ty, 0x55FF55);
      ty += 11;
      int shown = 0;
      if (st.upgradeMaterials.isEmpty()) {
        g.m_280488_(f_96547_, "• 无材料要求", x, ty, 0xAAAAAA); ty += 12;
      } else {
        for (StatusData.UpgradeMaterialDto m : st.upgradeMaterials) {
          // Post-increment caps the list at 8 lines: items 0 to 7 draw, and the 9th breaks.
          if (shown++ >= 8) break;
          // Inventory and treasury are pooled, for example inv 3 plus treasury 5 covers need 8.
          int have = m.inv + m.treasury;
          int color = have >= m.need ? 0x55FF55 : 0xFFAA55;
          g.m_280488_(f_96547_, "• " + itemDisplayName(m.item) + " ×" + m.need
              + "  背包 " + m.inv + " / 国库 " + m.treasury, x, ty, color);
          ty += 11;
        }
      }
      // The button depends only on the server's canUpgrade flag, not on the material colours
      // above.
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
        // Draft level 0 means the base per-level cost, and 2, 3 and up mean a specific target
        // level.
        g.m_280488_(f_96547_, "(草稿为空; 等级 0=基础每级, 2/3...=指定目标等级)", x, ty, 0x666666); ty += 12;
      } else {
        for (int i = 0; i < upgradeDraft.size(); i++) {
          g.m_280488_(f_96547_, "• " + upgradeDraft.get(i), x, ty, 0xFFFFFF);
          // The button id carries the draft index i, which is valid only for the list as drawn
          // this frame.
          btn(g, "del_upgrade_mat:" + i, "删", x + 300, ty - 1, 20, 0xFFAA3333);
          ty += 12;
        }
      }
      ty += 4;
    }

    // ── 区划 (my zones list) ────────────────────────────────────────────
    int capitals = 0, mediums = 0, smallZones = 0;
    for (ZoneInfo z : st.myZones) {
      // Level 1 is a capital and 2 is medium. Every other level counts as small.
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
          btn(g, "zone_edit:" + z.id, "编辑", x + right - 102, ty - 1, 44, 0xFF3366AA);
          btn(g, "zone_del:" + z.id, "删除", x + right - 54, ty - 1, 44, 0xFFAA3333);
        }
        ty += 15;
      }
    }
    if (st.canManageZones) {
      // The capital button exists only while there is no capital. The next two buttons shift left
      // by 84 when it is absent.
      if (capitals == 0) btn(g, "zone_new:1", "新设首都…", x, ty, 80, 0xFFAA7A00);
      btn(g, "zone_new:2", "新设中型城市…", x + (capitals == 0 ? 84 : 0), ty, 104, 0xFFAA5A20);
      btn(g, "zone_new:3", "新设小型城市…", x + (capitals == 0 ? 192 : 108), ty, 104, 0xFF2F7A44);
      ty += 20;
    }

    // ── 成员 ─────────────────────────────────────────────────────────────
    g.m_280488_(f_96547_, "成员 (" + st.members.size() + "/" + st.maxMembers + "):", x, ty, 0x55FF55); ty += 11;
    for (StatusData.MemberDto m : st.members) {
      // Any role other than owner or admin shows as an ordinary member.
      String roleZh = switch (m.role) { case "owner" -> "领地主"; case "admin" -> "管理员"; default -> "成员"; };
      String line = m.name + " [" + roleZh + (m.online ? "·在线" : "·离线") + "]";
      g.m_280488_(f_96547_, line, x, ty, m.online ? 0xFFFFFF : 0x888888);
      // The owner row never gets kick or permission buttons.
      if (st.canKick && !"owner".equals(m.role))
        btn(g, "kick:" + m.name, "踢出", x + 170, ty - 1, 48);
      if (st.canManagePerms && !"owner".equals(m.role))
        btn(g, "perm:" + m.name, "权限", x + 222, ty - 1, 44,
            permTarget.equals(m.name) ? 0xFFAA5500 : 0xFF3366AA);
      ty += 17;
    }

    // ── 土地管理员 ──────────────────────────────────────────────────────
    java.util.List<String> admins = landAdminNames();
    g.m_280488_(f_96547_, "土地管理员: " + (admins.isEmpty() ? "(未任命)" : String.join(", ", admins)), x, ty, 0x5EC8F0);
    if (st.isOwner) {
      btn(g, "appoint|land_admin", "任命…", x + 180, ty - 1, 44, 0xFF3366AA);
      btn(g, "revoke_land", "撤销…", x + 228, ty - 1, 44, 0xFF555555);
    }
    ty += 17;

    // ── 权限面板 (when permTarget picked) ──────────────────────────────
    if (!permTarget.isEmpty()) {
      g.m_280488_(f_96547_, "[" + permTarget + "] 权限开关 (点击切换):", x, ty, 0xFFAA00); ty += 11;
      String[] perms = {"build","break","chest","interact","invite","kick","manage_perms","declare_war","start_drill","manage_tasks"};
      String[] names = {"建造","破坏","容器","交互","邀请","踢出","权限管理","宣战","发起演练","任务管理"};
      for (int i = 0; i < perms.length; i++) {
        btn(g, "setperm:" + permTarget + ":" + perms[i] + ":false", names[i] + " 关", x + (i%2) * 110, ty, 104, 0xFF555555);
        btn(g, "setperm:" + permTarget + ":" + perms[i] + ":true", names[i] + " 开", x + (i%2) * 110 + 54, ty, 50, 0xFF00AA55);
        // Two permissions share a row, and y advances after each odd index, so 10 entries take 5
        // rows.
        if (i%2==1) ty += 17;
      }
      ty += 8;
    }

    // ── 待处理申请 ───────────────────────────────────────────────────────
    if (!st.requests.isEmpty()) {
      g.m_280488_(f_96547_, "待处理申请:", x, ty, 0xFFAA00); ty += 11;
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
    inviteBox.m_252865_(x); inviteBox.m_253211_(ty);
    inviteBox.m_88315_(g, (int)(this.f_96541_.f_91067_.m_91589_() / this.f_96541_.m_91268_().m_85449_()),
        (int)(this.f_96541_.f_91067_.m_91594_() / this.f_96541_.m_91268_().m_85449_()), 0f);
    // The invite box is always drawn, but the button appears only with canInvite.
    if (st.canInvite) btn(g, "invite", "邀请", x + 126, ty - 1, 56);
  }

}
