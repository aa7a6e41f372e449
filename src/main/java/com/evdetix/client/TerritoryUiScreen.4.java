package com.evdetix.client;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen whose pages are laid out with a running y cursor that each row advances by fixed pixel
 * steps. Buttons are identified by string action keys, some with an id after ':' or '|'.
 */
public class TerritoryUiScreen extends Screen {

    /**
     * Subtracted from each page's starting y, so a larger value moves the whole page up.
     */
    private int scroll;
    /**
     * Read once when the screen is created; the render methods read only this field.
     */
    private StatusData st = MapDataStore.status();

    // 任务页添加框：任务用 scope/type 切换；悬赏支持多物品 id:数量,id:数量
    private EditBox taskTitleBox, taskItemBox, taskCountBox, taskBountyBox, taskScoreBox;
    /**
     * The defaults must match the literals compared in renderTasks, or no toggle button shows as
     * selected.
     */
    private String taskScope = "territory";
    private String taskType = "SUBMIT_ITEM";

    // 谈判与战争页输入框
    private EditBox negItemBox, negCountBox, negPointsBox, negCounterBox;
    /**
     * An empty string means no target is chosen and shows the "(未选择)" placeholder.
     */
    private String negTarget = "";

    private void renderWar(GuiGraphics graphics, int x, int width, int mouseX, int mouseY) {
        // Page content starts 34 px below the top, before scrolling.
        int y = 34 - scroll;
        if (st.warActive) {
            graphics.m_280488_(f_96547_, "⚔ 战争: " + st.warAttacker + " vs " + st.warDefender, x, y,
                    -43691);
            graphics.m_280488_(f_96547_,
                    "剩余 " + st.warRemainMin() + " 分钟 · 存活 " + st.warAliveAttacker
                    + " / " + st.warAliveDefender, x, y + 12, 16777215);
            graphics.m_280488_(f_96547_,
                    "都城: 我方剩余 " + st.warMyCapitalLeft + "/" + st.warMyCapitalTotal
                    + " · 敌方剩余 " + st.warEnemyCapitalLeft + "/" + st.warEnemyCapitalTotal, x,
                    y + 24, -11702);
            graphics.m_280488_(f_96547_,
                    String.format("占领进度: 我方推进 %.1f%% · 敌方推进 %.1f%%",
                    Double.valueOf(st.warMyPush), Double.valueOf(st.warEnemyPush)), x, y + 36, -6301441);
            graphics.m_280488_(f_96547_,
                    "战争期间死亡进入旁观模式; 获胜方可在 10 分钟内圈选边境区域吞并战利品",
                    x, y + 48, 8947848);
        } else {
            graphics.m_280488_(f_96547_, "你的领地当前不在战争中", x, y,
                    5635925);
            graphics.m_280488_(f_96547_,
                    "在「领地」页签可向其他领地宣战 (需宣战权限)",
                    x, y + 12, 8947848);
        }
        if (st.canWarCommand) {
            // Right-aligned: 118 back from the edge with a width of 112 leaves a 6 px margin.
            btn(graphics, "open_war_map", "打开地图快捷指挥", x + width - 118, y - 1, 112,
                    -5622989);
        }
        // Fixed 62 px block: the war branch uses rows at +0 to +48, which leaves a 14 px gap. The
        // idle branch uses only two rows, but the section below stays in the same place.
        y += 62;
        // 战胜后的吞并窗口
        if (!st.claimOpenFor.isEmpty()) {
            graphics.m_280488_(f_96547_,
                    "🏆 你方战胜了「" + st.claimOpenFor
                    + "」, 可吞并其边境区域!", x, y, 16755200);
            graphics.m_280488_(f_96547_,
                    "剩余 " + st.claimRemainMin()
                    + " 分钟 · 打开地图(M) → 圈地 → 点「吞并"
                    + st.claimOpenFor + "」", x, y + 12, 5635925);
        } else {
            graphics.m_280488_(f_96547_,
                    "提示: 战争胜利后打开地图(M)圈选与己方相连的敌方边境区域(≤10x10)即可吞并",
                    x, y, 8947848);
        }
        y += 30;
        if (st.negotiationActive) {
            graphics.m_280488_(f_96547_,
                    "🗣 谈判阶段 · 剩余 " + st.negotiationRemainMin()
                    + " 分钟 · 谈判点 " + st.negotiationPoints + " · 贡献 "
                    + String.format(Locale.ROOT, "%.1f", Double.valueOf(st.negotiationContribution)), x, y, -11702);
            y += 12;
            if (st.negotiationWinner) {
                graphics.m_280488_(f_96547_,
                        "你是胜方: 可用谈判点索取败方城市，或与败方兑换国库物资。",
                        x, y, 5635925);
                y += 12;
                if (!st.negotiationZones.isEmpty()) {
                    graphics.m_280488_(f_96547_, "可索取城市:", x, y, 16755200);
                    y += 11;
                    // 最多列出 8 座城市
                    int shown = 0;
                    for (StatusData.NegotiationZoneDto zone : st.negotiationZones) {
                        // Post-increment, so the loop breaks on the ninth zone and at most 8 rows
                        // are drawn.
                        if (shown++ >= 8) {
                            break;
                        }
                        // Only levels 1 and 2 have their own labels; any other value, including 0,
                        // gets the small-city label.
                        String levelName = zone.level == 1 ? "首都"
                                : zone.level == 2 ? "中型城市" : "小型城市";
                        graphics.m_280488_(f_96547_,
                                "• 「" + zone.name + "」[" + levelName + "] " + zone.territory + " · "
                                + zone.chunks + "区块 · "
                                + (zone.enabled ? zone.cost + "点" : "未开放"), x, y,
                                zone.enabled ? 16777215 : 8947848);
                        // Zones that are not enabled are drawn grey and get no claim button.
                        if (zone.enabled) {
                            btn(graphics, "neg_zone:" + zone.id, "索取", x + width - 54, y - 1, 46, -5614336);
                        }
                        y += 13;
                    }
                }
            } else {
                graphics.m_280488_(f_96547_,
                        "你是败方: 可接受/拒绝胜方提案，也可主动向胜方出售国库物资。",
                        x, y, 11184810);
                y += 12;
            }
            // The input row appears only when there is someone to negotiate with. The boxes are
            // moved every frame because their y depends on scroll and on the length of the lists
            // above.
            if (!st.negotiationTargets.isEmpty()) {
                graphics.m_280488_(f_96547_,
                        "谈判对象: " + (negTarget.isEmpty() ? "(未选择)" : negTarget), x,
                        y, 5636095);
                btn(graphics, "neg_target", "选择…", x + 190, y - 1, 48, -13408598);
                y += 16;
                label(graphics, "物品", x, y);
                negItemBox.m_252865_(x + 36);
                negItemBox.m_253211_(y);
                negItemBox.m_93674_(110);
                negItemBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                btn(graphics, "pick_neg_item", "选", x + 149, y - 1, 18, -13408598);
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
                btn(graphics, "neg_send", "发起物资提案", x + 320, y - 1, 88, -16733611);
                y += 19;
            }
            for (StatusData.NegotiationProposalDto proposal : st.negotiationIn) {
                graphics.m_280488_(f_96547_, "收到: " + proposalText(proposal), x, y, 16777215);
                btn(graphics, "neg_accept:" + proposal.id, "接受", x + width - 146, y - 1, 44, -16733611);
                btn(graphics, "neg_reject:" + proposal.id, "拒绝", x + width - 98, y - 1, 44, -5622989);
                y += 14;
                label(graphics, "还价点", x, y);
                negCounterBox.m_252865_(x + 48);
                negCounterBox.m_253211_(y);
                negCounterBox.m_93674_(38);
                negCounterBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
                btn(graphics, "neg_counter:" + proposal.id, "还价", x + 90, y - 1, 44, -5614336);
                y += 17;
            }
            for (StatusData.NegotiationProposalDto proposal : st.negotiationOut) {
                graphics.m_280488_(f_96547_,
                        "→ 已提出: " + proposalText(proposal) + " (等待对方)", x, y,
                        11184810);
                y += 13;
            }
            // A 6 px gap separates the negotiation block from the participant list.
            y += 6;
        }
        if (!st.warParts.isEmpty()) {
            graphics.m_280488_(f_96547_, "参战方 (" + st.warParts.size() + "):", x, y, 5636095);
            y += 12;
            for (StatusData.WarPartDto part : st.warParts) {
                String line = "• " + part.name + " · " + part.sideLabel + " · 存活 " + part.alive
                        + " · 都城 " + part.capitalLeft + "/" + part.capitalTotal + " · 推进 "
                        + String.format(Locale.ROOT, "%.1f%%", Double.valueOf(part.push));
                // 以领地身份参战的一方 ("T:" 前缀) 用金色显示
                graphics.m_280488_(f_96547_, line, x, y, part.side.startsWith("T:") ? 16755200 : 16777215);
                y += 12;
            }
            y += 4;
        }
        // This needs both the permission and at least one joinable war; either alone hides the
        // section.
        if (st.canJoinWar && !st.joinableWars.isEmpty()) {
            graphics.m_280488_(f_96547_, "介入战争 (以领地身份加入):", x,
                    y, 16755200);
            y += 13;
            for (StatusData.WarItemDto war : st.joinableWars) {
                graphics.m_280488_(f_96547_, war.label, x, y, 16777215);
                // This key uses '|' rather than ':' as its separator, and must be matched as
                // written.
                btn(graphics, "wjoin|" + war.key, "加入…", x + width - 70, y - 1, 60, -5614336);
                y += 17;
            }
            y += 2;
        }
        // 只列出参战请求
        for (StatusData.ReqDto req : st.reqIn) {
            // The constant-first equals skips a null type instead of throwing.
            if (!"war_join".equals(req.type)) {
                continue;
            }
            graphics.m_280488_(f_96547_, "参战请求「" + req.from + "」: " + req.detail, x, y,
                    16755200);
            btn(graphics, "reqacc|" + req.id, "接受", x + width - 110, y - 1, 48, -16733611);
            btn(graphics, "reqdec|" + req.id, "拒绝", x + width - 58, y - 1, 48, -5622989);
            y += 16;
        }
    }

    private void renderTasks(GuiGraphics graphics, int x, int width) {
        int y = 34 - scroll;
        graphics.m_280488_(f_96547_, "任务列表 (" + st.tasks.size() + "):", x, y, 5636095);
        y += 13;
        for (StatusData.TaskDto task : st.tasks) {
            // Any scope other than "world", including null, is labelled as a territory task.
            String scopeLabel = "world".equals(task.scope) ? "世界" : "领地";
            String goal;
            // task.type must be non-null, because a switch on a null String throws
            // NullPointerException. Unknown types are shown as item submissions.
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
            graphics.m_280488_(f_96547_, "[" + task.id + "] (" + scopeLabel + ") " + task.title, x, y, 16777215);
            graphics.m_280488_(f_96547_,
                    "   " + goal + " | 悬赏: " + task.bounty + " | 接取: " + task.claimed
                    + (task.acceptedByMe ? " | 你已接取" : ""), x, y + 9, 11184810);
            // Four buttons at offsets 0, 52, 104 and 156 with widths 48, 48, 48 and 64 end at 220,
            // leaving 10 px of the 230 as margin.
            int btnX = x + width - 230;
            // && binds tighter than ||. Accept shows when the task is not accepted yet and the
            // player has a territory, and either it is not a finished MANUAL task or it is
            // territory-scoped.
            if (!task.acceptedByMe && (!task.type.equals("MANUAL") || !task.manualDone) && !st.territory.isEmpty()
                    || !task.acceptedByMe && !st.territory.isEmpty() && "territory".equals(task.scope)) {
                btn(graphics, "task_accept:" + task.id, "接取", btnX, y - 1, 48, -16733611);
            }
            // MANUAL tasks never get a submit button; they end only through task_complete.
            if (task.acceptedByMe && !task.type.equals("MANUAL")) {
                btn(graphics, "task_submit:" + task.id, "提交", btnX + 52, y - 1, 48, -13408598);
            }
            // Calling equals on myName means a null publisher simply hides the cancel button.
            if (st.myName.equals(task.publisher) && !task.manualDone) {
                btn(graphics, "task_cancel:" + task.id, "取消", btnX + 104, y - 1, 48, -5622989);
            }
            if (st.canManageTasks && task.type.equals("MANUAL") && !task.manualDone) {
                btn(graphics, "task_complete:" + task.id, "完成→", btnX + 156, y - 1, 64, -5614336);
            }
            // Each task takes 26 px: the title row at y and the detail row at y+9, plus spacing.
            y += 26;
        }
        y += 8;
        graphics.m_280488_(f_96547_,
                "发布任务 ("
                + (st.canManageTasks ? "领地管理权限" : "仅成员可接") + "):",
                x, y, 5636095);
        y += 12;
        btn(graphics, "scope_territory",
                taskScope.equals("territory") ? "✓ 领地任务" : "领地任务", x,
                y - 1, 74, taskScope.equals("territory") ? -16733611 : -13421773);
        btn(graphics, "scope_world",
                taskScope.equals("world") ? "✓ 世界任务" : "世界任务", x + 78,
                y - 1, 74, taskScope.equals("world") ? -16733611 : -13421773);
        y += 19;
        btn(graphics, "type_SUBMIT_ITEM",
                taskType.equals("SUBMIT_ITEM") ? "✓ 提交物品" : "提交物品", x,
                y - 1, 74, taskType.equals("SUBMIT_ITEM") ? -13408598 : -13421773);
        btn(graphics, "type_KILL_ENTITY",
                taskType.equals("KILL_ENTITY") ? "✓ 击杀实体" : "击杀实体", x + 78,
                y - 1, 74, taskType.equals("KILL_ENTITY") ? -13408598 : -13421773);
        btn(graphics, "type_MANUAL",
                taskType.equals("MANUAL") ? "✓ 领主判定" : "领主判定", x + 156,
                y - 1, 74, taskType.equals("MANUAL") ? -13408598 : -13421773);
        y += 19;
        // 鼠标坐标按 GUI 缩放换算
        label(graphics, "标题", x, y);
        taskTitleBox.m_252865_(x + 36);
        taskTitleBox.m_253211_(y);
        taskTitleBox.m_94199_(24);
        // renderTasks receives no mouse coordinates, so each box works out the cursor position
        // here, truncated to int.
        taskTitleBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        y += 18;
        // Kill tasks reuse the same box for an entity id; only the label changes.
        label(graphics, taskType.equals("KILL_ENTITY") ? "实体ID" : "物品ID", x, y);
        taskItemBox.m_252865_(x + 36);
        taskItemBox.m_253211_(y);
        taskItemBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        btn(graphics, "pick_task_item", "选", x + 158, y - 1, 18, -13408598);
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
        btn(graphics, "pick_bounty_item", "选", x + 186, y - 1, 18, -13408598);
        graphics.m_280488_(f_96547_, "格式 id:数量, 逗号分隔", x + 210, y + 3, 6710886);
        y += 18;
        label(graphics, "悬赏分数", x, y);
        taskScoreBox.m_252865_(x + 64);
        taskScoreBox.m_253211_(y);
        taskScoreBox.m_94199_(64);
        taskScoreBox.m_88315_(graphics, (int) (f_96541_.f_91067_.m_91589_() / f_96541_.m_91268_().m_85449_()),
                (int) (f_96541_.f_91067_.m_91594_() / f_96541_.m_91268_().m_85449_()), 0.0F);
        graphics.m_280488_(f_96547_, "如 territoryCoins:50", x + 200, y + 3, 6710886);
        y += 20;
        // Without the manage permission the form is still drawn but no publish button appears.
        if (st.canManageTasks) {
            btn(graphics, "task_create", "发布任务 (扣悬赏+10%手续费)", x,
                    y - 1, 170, -16733611);
        }
    }
}
