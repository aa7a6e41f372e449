/*
 * Tests the map screen's rectangle editors for zones, plots, regions and seas, and its army route
 * picker. Each editor is opened through a static MapScreen opener, given a rectangle by dragging
 * and a name by typing, sends one action and returns to TerritoryUiScreen. An edit request seeds
 * id, name and rectangle. A save without rectangle, name or plot owner is refused with a message
 * and sends nothing.
 */
package com.evdetix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

class MapEditorsTest extends ClientHarness {

    /**
     * The army has one route point, so the picker title counts 1 point; the vehicle starts with no
     * waypoints.
     */
    static final String ARMY = """
            {"myName":"甲","armies":[{"id":"a1","name":"先锋","route":[{"x":5,"y":64,"z":5}]}],
             "squads":[{"id":"sq1","typeName":"步兵","members":3,"canCommand":true}],
             "vehicles":[{"id":"v1","waypoints":[]}]}""";

    /** Drags from world (60,50) to (20,30), clicks into the box right of the label, types the name, saves. */
    static void drawAndSave(String nameLabel, String name, String save) {
        // From the canvas centre (480, 270), (540, 320) is world (60, 50) and (500, 300) is (20,
        // 30); the sent rectangle puts the smaller corner first.
        run("drag 540 320 500 300");
        GuiGraphics.DrawnText label = at(nameLabel);
        // Clicks 30 px past the label's right end, inside its text box, and then types.
        run("click " + (label.x() + mc().f_91062_.m_92895_(nameLabel) + 30) + " " + (label.y() + 2), "type " + name);
        clickOn(save);
    }

    @Test
    void editorsSendTheirActions() {
        MapScreen.openZoneEditor("", "", 2, 0, 0, 0, 0, false);
        GuiGraphics.DrawnText capital = at("首都");
        run("click " + (capital.x() + 45) + " " + (capital.y() - 2)); // right end of the drawn 首都 button
        drawAndSave("名称:", "王城", "划定区划");
        // Level 1 is sent even though the editor opened with 2, because of the click on 首都.
        assertEquals(json("""
                {"action":"zone_set","id":"","name":"王城","level":1,"x1":20,"z1":30,"x2":60,"z2":50}"""), lastAction());
        assertInstanceOf(TerritoryUiScreen.class, screen());

        // The owner 乙 comes from the opener, so only the name has to be typed.
        MapScreen.openPlotEditor("", "", "乙", 0, 0, 0, 0, false);
        drawAndSave("土地名称:", "麦田", "分配土地");
        assertEquals(json("""
                {"action":"plot_set","id":"","name":"麦田","owner":"乙","zoneId":"","x1":20,"z1":30,"x2":60,"z2":50}"""), lastAction());
        assertInstanceOf(TerritoryUiScreen.class, screen());

        MapScreen.openRegionEditor("", "", "public", 0, 0, 0, 0, false);
        // Choosing 公海 sends the type high_seas in place of the opener's public.
        clickOn("公海");
        drawAndSave("名称:", "东海", "划定区域");
        assertEquals(json("""
                {"action":"admin_region_set","id":"","name":"东海","type":"high_seas","x1":20,"z1":30,"x2":60,"z2":50}"""), lastAction());
        assertInstanceOf(TerritoryUiScreen.class, screen());

        MapScreen.openSeaEditor("", "", 0, 0, 0, 0, false);
        drawAndSave("海域名称:", "内海", "划定海域");
        assertEquals(json("""
                {"action":"sea_set","id":"","name":"内海","x1":20,"z1":30,"x2":60,"z2":50}"""), lastAction());
        assertInstanceOf(TerritoryUiScreen.class, screen());
        // Four editors, one action each.
        assertEquals(4, actions().size());
    }

    @Test
    void editRequestSeedsTheFormAndSavesAreChecked() {
        // an edit keeps id, name and rectangle: saving at once sends them unchanged
        MapScreen.openZoneEditor("z9", "旧城", 3, -10, -10, 30, 10, true);
        clickOn("保存修改");
        assertEquals(json("""
                {"action":"zone_set","id":"z9","name":"旧城","level":3,"x1":-10,"z1":-10,"x2":30,"z2":10}"""), lastAction());
        // a new editor checks the rectangle, then the name; a plot also needs its owner
        MapScreen.openSeaEditor("", "", 0, 0, 0, 0, false);
        clickOn("划定海域");
        run("drag 500 300 540 320");
        clickOn("划定海域");
        MapScreen.openPlotEditor("", "田", "", 0, 0, 0, 0, false);
        run("drag 500 300 540 320");
        clickOn("分配土地");
        assertEquals(1, actions().size());
        assertEquals(List.of("✘ 请先在地图上拖动圈定海域范围", "✘ 请先输入海域名称", "✘ 未指定土地归属成员"), messages());
        // the request is used by one screen only: a plain open shows no editor
        run("key ESC", "key M");
        assertInstanceOf(MapScreen.class, screen());
        assertFalse(texts().contains("▧ 私人土地分配"));
    }

    @Test
    void armyRoutePickerAddsPointsAndReturnsToArmyTab() {
        army(ARMY);
        MapScreen.openArmyRoutePicker("army:a1");
        assertTrue(texts().contains("军团路线规划 · 军队「先锋」 · 1 点"));
        // (500, 260) is world (20, -10); the y sent is the player's 70.
        run("click 500 260");
        assertEquals(json("{\"action\":\"route_add\",\"army\":\"a1\",\"x\":20,\"y\":70,\"z\":-10}"), lastAction());
        // A right click ends picking and returns to the army tab.
        run("click 500 260 1");
        assertTrue(texts().contains("👑 整编 · 军团编制"));

        MapScreen.openArmyRoutePicker("squad:sq1");
        // (470, 290) is world (-10, 20), used for both a squad and a vehicle.
        run("click 470 290");
        assertEquals(json("{\"action\":\"route_add\",\"squad\":\"sq1\",\"x\":-10,\"y\":70,\"z\":20}"), lastAction());
        MapScreen.openArmyRoutePicker("vehicle:v1");
        run("click 470 290");
        assertEquals(json("{\"action\":\"vehicle_waypoint\",\"vehicle\":\"v1\",\"x\":-10,\"y\":70,\"z\":20}"), lastAction());
        // ESC also returns to the army tab.
        run("key ESC");
        assertTrue(texts().contains("👑 整编 · 军团编制"));
        assertEquals(3, actions().size());
    }
}
