/*
 * Tests the map screen's quick-command panel in drill and war modes. It checks the actions the
 * panel sends, its hit boxes, how its mode and height follow the status flags, and that reopening
 * the map resets the form. Most tests drive the panel by clicking on drawn text. The hit-box tests
 * call CommandPanel.click directly with the panel at a fixed origin (L, T); the returned string
 * names what took the click, and null means nothing did.
 */
package com.evdetix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import com.evdetix.data.MapDataStore;
import com.evdetix.data.StatusData;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

class CommandPanelTest extends ClientHarness {

    /**
     * 红队 is drill-scoped with a leader and a member, and 蓝队 is war-scoped, so only the first team
     * and its two players belong in the drill target list.
     */
    static final String DRILL = """
            {"world":"overworld","status":{"drillActive":true,"canDrillCommand":true,"myTeam":"红队","drillRole":"队长"},
             "teams":[{"name":"红队","scope":"drill","leader":"甲","members":["乙"]},{"name":"蓝队","scope":"war","members":["丙"]}]}""";
    /**
     * Three war parts: 北境 attacks, 南国 defends and 流寇 has no side. So only 南国's zone 王城 may be
     * offered as an enemy point; its centre is (110, 120), midway between 100..120 and 100..140.
     */
    static final String WAR = """
            {"world":"overworld","status":{"warActive":true,"canWarCommand":true,"myWarSide":"attacker","warRole":"将军"},
             "warParts":[{"name":"北境","side":"attacker"},{"name":"南国","side":"defender"},{"name":"流寇"}],"teams":[{"name":"铁卫","scope":"war"}],
             "zones":[{"id":"z1","name":"王城","territory":"南国","level":1,"x1":100,"z1":100,"x2":120,"z2":140},
                      {"id":"z2","name":"山寨","territory":"流寇","level":3,"x1":0,"z1":0,"x2":10,"z2":10}]}""";
    /**
     * sq2 has no members, and the dispatch toggle below counts only 1 squad; the army route gives
     * the preset list its "2点" entry.
     */
    static final String ARMY = """
            {"myName":"甲","armies":[{"id":"a1","name":"先锋","route":[{"x":0,"y":64,"z":0},{"x":50,"y":64,"z":50}]}],
             "squads":[{"id":"sq1","typeName":"步兵","members":5,"canCommand":true},{"id":"sq2","members":0,"canCommand":true}]}""";
    /**
     * A fixed origin that makes the hit-box offsets below read directly from the panel's top-left
     * corner.
     */
    static final int L = 100, T = 200, W = CommandPanel.WIDTH;

    /**
     * Passes the current status from MapDataStore, so each call sees the mode set by the latest
     * snapshot.
     */
    static String click(int x, int y) {
        return CommandPanel.click(x, y, MapDataStore.status(), L, T);
    }

    @Test
    void drillPanelSendsDrillOrder() {
        snapshot(DRILL);
        run("key M");
        assertTrue(texts().contains("🎯 快捷指挥"));
        clickOn("▾");
        List<String> shown = texts();
        assertTrue(shown.containsAll(List.of("  红队", "  乙", "  甲")), shown.toString());
        assertFalse(shown.contains("  蓝队") || shown.contains("  丙"), "war-scoped team offered in a drill");
        clickOn("红队");
        // With the player's block at the canvas centre (480, 270) and one pixel per block, (500,
        // 260) is world (20, -10).
        run("click 500 260");
        assertTrue(texts().contains("点: 20, -10 (点地图改)"));
        clickOn("⚔ 进攻");
        assertEquals(json("""
                {"action":"drill_order","target":"红队","type":"attack","x":20,"z":-10}"""), lastAction());
    }

    @Test
    void warPanelSendsOrderRouteAndDispatch() {
        snapshot(WAR);
        army(ARMY);
        run("key M");
        clickOn("选点▾");
        assertTrue(texts().stream().noneMatch(t -> t.contains("流寇")), "a war party of unknown side offered as enemy");
        clickOn("⚔ 南国 · 王城 [首都]");
        clickOn("手绘");
        // The trailing 1 makes the last click a right click, and the route keeps the first two
        // points, (-80, -70) and (-60, -50).
        run("click 400 200", "click 420 220", "click 440 240", "click 440 240 1");
        assertTrue(texts().contains("路线: 手绘 2 点"));
        clickOn("☐ 同时派遣军团 (1 支小队)");
        clickOn("⚔ 进攻");
        // The expected order is the war order, then for each dispatched squad a route clear, one
        // route_add per drawn point plus one for the target, and finally a PATROL dispatch to the
        // target; every y is 64.
        assertEquals(List.of(
                json("""
                        {"action":"war_order","target":"all","type":"attack","x":110,"z":120,
                         "route":[{"x":-80,"z":-70,"y":64},{"x":-60,"z":-50,"y":64}]}"""),
                json("{\"action\":\"route_clear\",\"squad\":\"sq1\"}"),
                json("{\"action\":\"route_add\",\"squad\":\"sq1\",\"x\":-80,\"y\":64,\"z\":-70}"),
                json("{\"action\":\"route_add\",\"squad\":\"sq1\",\"x\":-60,\"y\":64,\"z\":-50}"),
                json("{\"action\":\"route_add\",\"squad\":\"sq1\",\"x\":110,\"y\":64,\"z\":120}"),
                json("{\"action\":\"dispatch\",\"squad\":\"sq1\",\"order\":\"PATROL\",\"x\":110,\"y\":64,\"z\":120}")),
                actions());

        // The army preset replaces the drawn route. With the toggle off again, defending sends the
        // war order alone, carrying the preset's points.
        clickOn("预设▾");
        clickOn("军队「先锋」路线 2点");
        clickOn("☑ 同时派遣军团 (1 支小队)");
        actions().clear();
        clickOn("🛡 防守");
        assertEquals(List.of(json("""
                {"action":"war_order","target":"all","type":"defend","x":110,"z":120,
                 "route":[{"x":0,"z":0,"y":64},{"x":50,"z":50,"y":64}]}""")), actions());
    }

    @Test
    void drillHitBoxesAndEdges() {
        snapshot(DRILL);
        run("key M");
        // outside the 3 px margin nothing is taken; the margin itself is the panel
        assertNull(click(L - 4, T));
        assertNull(click(L, T - 4));
        assertNull(click(L + W + 4, T));
        assertNull(click(L, T + 92 + 4));
        assertEquals("panel", click(L - 3, T - 3));
        assertEquals("panel", click(L + W + 3, T + 92 + 3));
        // buttons without a point are consumed but send nothing
        assertEquals("panel", click(L + 2, T + 42));
        // The point is sent as whole numbers: -3.7 arrives as -4 and 5.2 as 5.
        CommandPanel.setPoint(-3.7, 5.2);
        // These probe button edges: attack reaches x 64 and y 62, x 65..68 at y 50 is a gap,
        // defend starts by x 69, and rally ends at x 198. The three accepted clicks are the 3
        // actions counted below.
        assertEquals("order:attack", click(L + 64, T + 62));
        assertEquals("panel", click(L + 65, T + 50));
        assertEquals("order:defend", click(L + 69, T + 42));
        assertEquals("order:rally", click(L + 198, T + 62));
        assertEquals("panel", click(L + 199, T + 50));
        assertEquals("panel", click(L + 100, T + 63));
        assertEquals(3, actions().size());
        assertEquals(-4, lastAction().get("x").getAsDouble());
        assertEquals(5, lastAction().get("z").getAsDouble());
        // target arrow: 2 px wider than drawn
        assertEquals("panel", click(L + W - 21, T + 13));
        assertEquals("dropdown", click(L + W - 2, T + 24));
        // 4 options: the list spans T-56 .. T-2; its title row selects nothing
        assertEquals("dropdown", click(L + 10, T - 56 + 5));
        assertEquals("dropdown", click(L + W - 20, T + 13));
        // This is the second option row, 12 px below the first; here it holds 红队, as the next
        // order's target shows.
        assertEquals("dropdown", click(L + 10, T - 56 + 12 + 12));
        click(L + 69, T + 42);
        assertEquals("红队", lastAction().get("target").getAsString());
        // a click outside the open list closes it and still reaches the buttons
        click(L + W - 20, T + 13);
        assertEquals("order:rally", click(L + 150, T + 50));
        assertEquals("红队", lastAction().get("target").getAsString());
        // a list past 13 options keeps its last rows inside the list, where they can be picked
        snapshot(DRILL.replace("[\"乙\"]", "[\"m1\",\"m2\",\"m3\",\"m4\",\"m5\",\"m6\",\"m7\",\"m8\",\"m9\",\"m10\",\"m11\",\"m12\",\"m13\",\"m14\"]"));
        clickOn("▾");
        clickOn("m14");
        assertTrue(texts().contains("目标: 玩家[m14]"));
    }

    @Test
    void warHitBoxes() {
        snapshot(WAR);
        run("key M");
        // The war panel is 134 px tall, so its 3 px margin reaches T+137.
        assertEquals("panel", click(L, T + 134 + 3));
        // Without squads the toggle row does not react. Once ARMY arrives, it answers at y 93 but
        // not at y 94.
        assertEquals("panel", click(L + 10, T + 85));              // no squads: toggle is off
        assertEquals("panel", click(L + 2, T + 60));               // no point yet
        assertEquals("dropdown", click(L + W - 56, T + 26));
        // This list has one option, so the list starts 20 px above the panel and its title row
        // picks nothing.
        assertEquals("dropdown", click(L + 10, T - 20 + 5));       // 1 option: title row
        assertEquals("panel", click(L + 2, T + 60));
        assertEquals("dropdown", click(L + W - 4, T + 37));
        assertEquals("dropdown", click(L + 10, T - 20 + 12));
        // Once the single option of the second list is picked, attack sends x 110, the centre of
        // 王城.
        assertEquals("war:attack", click(L + 2, T + 60));
        assertEquals(110, lastAction().get("x").getAsDouble());
        // The hand-draw button covers W-104..W-56 across these rows; W-55 is a gap and W-52 opens
        // a list.
        assertEquals("route_draw", click(L + W - 104, T + 39));
        assertEquals("route_draw", click(L + W - 56, T + 50));
        assertEquals("panel", click(L + W - 55, T + 45));
        assertEquals("dropdown", click(L + W - 52, T + 45));
        army(ARMY);
        assertEquals("army_toggle", click(L + 10, T + 93));
        assertEquals("panel", click(L + 10, T + 94));
    }

    @Test
    void modeAndHeightFollowStatus() {
        String both = "{\"status\":{\"drillActive\":true,\"canDrillCommand\":true,\"warActive\":true,\"canWarCommand\":true}}";
        // Drill gives 92 and war with command gives 134. War without command, or drill and war
        // together, fall back to the drill height.
        assertEquals(92, CommandPanel.height(StatusData.parse(json(DRILL))));
        assertEquals(134, CommandPanel.height(StatusData.parse(json(WAR))));
        assertEquals(92, CommandPanel.height(StatusData.parse(json("{\"status\":{\"warActive\":true}}"))));
        assertEquals(92, CommandPanel.height(StatusData.parse(json(both))));

        // drill and war at once: the drill panel, placed by its own height
        snapshot(both.replace("{\"status\"", "{\"world\":\"overworld\",\"status\""));
        run("key M");
        GuiGraphics.DrawnText title = at("🎯 快捷指挥");
        // The panel's bottom sits 10 px above the 540 px screen bottom, and its title is 2 px
        // below the panel's top.
        assertEquals(540 - 92 - 10 + 2, title.y());
        // war without command right: no panel, a map click pans instead of setting a point
        snapshot("{\"world\":\"overworld\",\"status\":{\"warActive\":true}}");
        run("click 500 260");
        assertFalse(texts().contains("⚔ 战争快捷指挥"));
        assertFalse(CommandPanel.hasPoint());

        // hand drawing only takes effect in war mode
        snapshot(WAR);
        // Hand drawing is chosen in war mode and then the mode switches to drill, where a map
        // click sets a point instead.
        clickOn("手绘");
        snapshot(DRILL);
        run("click 500 260");
        assertTrue(texts().contains("点: 20, -10 (点地图改)"));
        snapshot(WAR);
        run("click 400 200");
        // Back in war, the hand-drawing choice has survived, so the click adds a route point.
        assertTrue(texts().contains("路线: 手绘 1 点"));
    }

    @Test
    void openingTheMapResetsTheForm() {
        snapshot(WAR);
        army(ARMY);
        run("key M");
        clickOn("▾");
        clickOn("铁卫");
        clickOn("选点▾");
        assertTrue(texts().stream().noneMatch(t -> t.contains("流寇")), "a war party of unknown side offered as enemy");
        clickOn("⚔ 南国 · 王城 [首都]");
        clickOn("手绘");
        run("click 400 200");
        clickOn("☐ 同时派遣军团 (1 支小队)");
        // ESC closes the map and M opens it again, which resets target, point, route and toggle.
        run("key ESC", "key M");
        List<String> shown = texts();
        assertTrue(shown.containsAll(List.of("目标: 全体", "点击地图设置进攻点", "路线: 无 (直线)",
                "☐ 同时派遣军团 (1 支小队)")), shown.toString());
        run("click 400 200");                                      // drawing is off again: sets the point
        // (400, 200) is world (-80, -70), 80 left of and 70 above the centre.
        assertTrue(texts().contains("点: -80,-70"));
    }
}
