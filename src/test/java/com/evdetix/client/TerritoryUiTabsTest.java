/*
 * Checks the main action of each tab of the management screen. Each test loads a snapshot that
 * grants only the permissions that action needs, drives the UI with the helpers shared from
 * TerritoryUiScreenTest, and then reads the JSON action the screen sent. The status helper builds
 * one owner snapshot for Steve with two members, and the last helper takes the most recent action
 * and checks its name, so every assertion reads what the click just before it produced. Loading a
 * new snapshot in the middle of a test changes what the open tab offers without reopening the
 * screen.
 */
package com.evdetix.client;

import static com.evdetix.client.TerritoryUiScreenTest.click;
import static com.evdetix.client.TerritoryUiScreenTest.open;
import static com.evdetix.client.TerritoryUiScreenTest.pick;
import static com.evdetix.client.TerritoryUiScreenTest.typeNear;
import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** One main action a tab of the management screen, each with the permissions it needs. */
class TerritoryUiTabsTest extends ClientHarness {
    /**
     * A bare JSON fragment with no braces, spliced into the top-level object; Alex is the only
     * non-owner member, so member pickers and permission rows target him.
     */
    private static final String MEMBERS = """
            "members":[{"name":"Steve","role":"owner","online":true},{"name":"Alex","role":"member","online":true}]""";

    /** A snapshot for Steve, owner of 北境, with these extra status keys and top-level keys. */
    private static void status(String statusKeys, String rootKeys) {
        // Both key strings must start with a comma: statusKeys is appended after isOwner inside
        // status, and rootKeys after members. For example status(",\"canInvite\":true", "") yields
        // ...\"isOwner\":true,\"canInvite\":true},\"members\":[...]}.
        snapshot("{\"world\":\"overworld\",\"status\":{\"myName\":\"Steve\",\"territory\":\"北境\",\"role\":\"owner\",\"isOwner\":true"
                + statusKeys + "}," + MEMBERS + rootKeys + "}");
    }

    private static JsonObject last(String action) {
        JsonObject a = lastAction();
        assertNotNull(a, "nothing sent, expected " + action);
        assertEquals(action, a.get("action").getAsString());
        return a;
    }

    private static String s(JsonObject a, String key) {
        // Reads every value as a string, so numbers sent as strings, such as drill minutes "60",
        // compare directly.
        return a.get(key).getAsString();
    }

    @Test
    void mineInvitesRenamesSetsPermissionsAndDeletesInTwoSteps() {
        status(",\"canInvite\":true,\"canManagePerms\":true", "");
        open("我的");
        // The box to the left of the invite button holds the player name that the invite sends.
        typeNear("邀请", -120, "Alex");
        click("邀请");
        assertEquals("Alex", s(last("invite"), "player"));
        typeNear("重命名", -120, "南境");
        click("重命名");
        assertEquals("南境", s(last("rename"), "name"));
        click("权限");
        // The build toggle in Alex's permission row sends setperm with the value true.
        click("建造 开");
        JsonObject perm = last("setperm");
        assertEquals("Alex", s(perm, "player"));
        assertEquals("build", s(perm, "perm"));
        assertTrue(perm.get("value").getAsBoolean());
        // The action count is recorded so the first delete click can be shown to send nothing.
        int sent = actions().size();
        click("解散领地");
        assertEquals(sent, actions().size(), "the first click only arms the delete");
        click("确认解散!");
        last("delete_territory");
    }

    @Test
    void territoriesDeclareWarAllyAndApply() {
        status(",\"canDeclareWar\":true,\"canInvite\":true,\"level\":2", """
                ,"territories":[{"name":"北境","level":2,"members":2,"maxMembers":10},
                                {"name":"南岭","level":1,"state":"peace","members":1,"maxMembers":10}]""");
        open("领地");
        // War and alliance buttons act on the other listed territory, never the player's own.
        click("宣战");
        assertEquals("南岭", s(last("war_declare"), "territory"));
        click("结盟");
        assertEquals("南岭", s(last("ally_add"), "territory"));
        // With role none, the territory list offers an apply button; the tab updates from this
        // snapshot while it stays open.
        snapshot("""
                {"world":"overworld","status":{"myName":"Steve","role":"none"},
                 "territories":[{"name":"南岭","level":1,"state":"peace","members":1,"maxMembers":10}]}""");
        click("申请");
        assertEquals("南岭", s(last("apply"), "territory"));
    }

    @Test
    void drillStartsAndTeamsCanBeJoined() {
        status(",\"canStartDrill\":true", "");
        open("演习");
        // The drill length is sent as the string "60", not as a number.
        click("开始演习 (60分钟)");
        assertEquals("60", s(last("drill_start"), "minutes"));
        // An active drill with one team shows a join button; the join action sends the team name
        // and an empty player string.
        status(",\"drillActive\":true", ",\"teams\":[{\"name\":\"红队\",\"leader\":\"\",\"members\":[]}]");
        click("加入");
        JsonObject join = last("team_join");
        assertEquals("红队", s(join, "name"));
        assertEquals("", s(join, "player"));
        typeNear("创建队伍", -120, "蓝队");
        click("创建队伍");
        assertEquals("蓝队", s(last("team_create"), "name"));
    }

    @Test
    void warJoinPicksASideAndNegotiationSendsAnOffer() {
        status(",\"warActive\":true,\"canJoinWar\":true,\"negotiationActive\":true,\"negotiationTargets\":[{\"name\":\"南岭\"}]",
                ",\"joinableWars\":[{\"key\":\"w1\",\"label\":\"南岭 vs 东海\"}]");
        open("战争");
        click("加入…");
        pick("防守方");
        JsonObject join = last("war_join");
        assertEquals("w1", s(join, "war"));
        assertEquals("defender", s(join, "side"));
        click("选择…");
        pick("南岭");
        // dx 32 reaches the count box. The offer carries count 3 and a points value of 1, which
        // this test never types.
        typeNear("数量", 32, "3");
        click("发起物资提案");
        JsonObject offer = last("neg_items");
        assertEquals("南岭", s(offer, "target"));
        assertEquals(3, offer.get("count").getAsInt());
        assertEquals(1, offer.get("points").getAsInt());
    }

    @Test
    void taskIsCreatedWithAnItemFromThePicker() {
        status(",\"canManageTasks\":true", "");
        open("任务");
        typeNear("标题", 40, "收集钻石");
        click("选");
        run("type dia");
        // The picker row is chosen by its display name, but the item id is what ends up in the
        // task.
        pick("Diamond");
        typeNear("数量", 40, "5");
        // Scope territory and type SUBMIT_ITEM are not chosen anywhere in this test, so they are
        // what the form sends by default.
        click("发布任务 (扣悬赏+10%手续费)");
        JsonObject t = last("task_create");
        assertEquals("收集钻石", s(t, "title"));
        assertEquals("minecraft:diamond", s(t, "item"));
        assertEquals(5, t.get("count").getAsInt());
        assertEquals("territory", s(t, "scope"));
        assertEquals("SUBMIT_ITEM", s(t, "type"));
    }

    @Test
    void diplomacyAppointsAuthorizesAndProposesPeace() {
        status(",\"canAppoint\":true,\"canAuthorize\":true,\"warActive\":true,\"canPeacePropose\":true", """
                ,"diploMembers":[{"name":"Alex","positions":"diplomat"}],"peaceTargets":["南岭"]""");
        open("外交");
        click("任命财政官…");
        pick("Alex");
        assertEquals("treasurer", s(last("appoint_position"), "position"));
        // Authorizing takes two picks in a row: first the member, then the target, where the
        // any-territory entry is sent as "*".
        click("授权外交官…");
        pick("Alex");
        pick("任意领地");
        JsonObject auth = last("authorize_diplomat");
        assertEquals("Alex", s(auth, "player"));
        assertEquals("*", s(auth, "target"));
        click("选择…");
        pick("南岭");
        // No terms are chosen, so the proposal is sent with terms "none".
        click("提交和谈提议");
        JsonObject peace = last("peace_propose");
        assertEquals("南岭", s(peace, "target"));
        assertEquals("none", s(peace, "terms"));
    }

    @Test
    void treasuryWithdrawsAStack() {
        status(",\"treasurySet\":true,\"canUseTreasury\":true",
                ",\"treasuryItems\":[{\"item\":\"minecraft:diamond\",\"count\":100,\"category\":\"矿物\"}]");
        open("国库");
        // One click withdraws a stack of 64 out of the 100 held.
        click("取64");
        JsonObject w = last("treasury_withdraw");
        assertEquals("minecraft:diamond", s(w, "item"));
        assertEquals(64, w.get("count").getAsInt());
    }

    @Test
    void voiceStartsAPrivateCallWithAnotherOnlineMember() {
        // Marks the voice mod as loaded on the client; together with voiceServer the tab reports
        // voice as enabled.
        run("mod territoryvoice");
        status(",\"voiceServer\":true,\"canCallPrivate\":true", "");
        open("语音");
        assertTrue(texts().contains("✔ 语音已启用 (服务端+客户端均已加载语音前置) · 按住 V 说话"));
        click("发起私信麦…");
        // The count is 1 because Steve, the player himself, is left out of the two online members.
        assertTrue(texts().contains("选择在线领地成员 (共1项)"), "the player's own name is left out");
        pick("Alex");
        JsonObject call = last("call_start");
        assertEquals("private", s(call, "type"));
        assertEquals("Alex", s(call, "target"));
    }

    @Test
    void plotAndZoneEditorsOpenTheMap() {
        status(",\"canManagePlots\":true,\"canManageZones\":true", "");
        open("土地");
        click("划定土地…");
        // The first click opens the member dropdown and picking sets the owner; the second click
        // on the same button opens the map editor.
        pick("Alex");
        click("划定土地…");
        assertInstanceOf(MapScreen.class, screen());
        assertTrue(texts().contains("▧ 私人土地分配"));
        assertTrue(texts().contains("Alex"), "the chosen owner is carried into the editor");
        // Clears the current screen so that the management screen can be opened again with N.
        mc().m_91152_(null);
        open("我的");
        click("新设首都…");
        assertInstanceOf(MapScreen.class, screen());
        assertTrue(texts().contains("🏙 区划模式 (范围不限)"));
    }

    @Test
    void armySquadIsSelectedAndGivenAnOrder() {
        army("""
                {"myName":"Steve","armies":[{"id":"a1","name":"第一军","commander":"Steve","squadIds":["s1"],"canCommand":true}],
                 "squads":[{"id":"s1","armyId":"a1","type":"rifle","typeName":"步兵","members":5,"order":"MOVE","canCommand":true}]}""");
        open("整编");
        // With no squad selected, the order goes to the first army by its id.
        click("原地防守");
        JsonObject army = last("dispatch");
        assertEquals("HOLD", s(army, "order"));
        assertEquals("a1", s(army, "army"), "with no squad chosen the first army is the target");
        // Selecting the squad makes the next order go to it alone: the payload has a squad key and
        // no army key.
        click("选择");
        click("进攻");
        JsonObject squad = last("dispatch");
        assertEquals("ATTACK", s(squad, "order"));
        assertEquals("s1", s(squad, "squad"));
        assertFalse(squad.has("army"));
    }

    @Test
    void seaAndPublicRegionEditorsOpenTheMap() {
        status(",\"canManageSea\":true,\"canManageRegions\":true", "");
        open("区域");
        click("恢复默认");
        // Resetting to the default sends region_name with an empty name.
        assertEquals("", s(last("region_name"), "name"), "the region name is reset with an empty name");
        click("新设海域…");
        assertInstanceOf(MapScreen.class, screen());
        assertTrue(texts().contains("≈ 海域划定 (领地主)"));
        mc().m_91152_(null);
        open("区域");
        click("新设公海…");
        assertInstanceOf(MapScreen.class, screen());
        assertTrue(texts().contains("▦ 公共区域 / 公海 (管理员)"));
    }
}
