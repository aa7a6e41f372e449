/*
 * Tests MapScreen's view and input: opening, panning by drag and arrow keys, zooming about the
 * cursor, follow mode and closing. It also covers routes from far-off points, claim mode creating,
 * expanding and annexing territory, and right-click teleport requests. Screen pixels map to blocks
 * with the player's block at the canvas centre (480, 270), at one pixel per block until zoomed.
 */
package com.evdetix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics.DrawnText;

import org.junit.jupiter.api.Test;

class MapScreenTest extends ClientHarness {
    private static final String PANEL = "⛏ 圈地模式 (C 退出)";

    /** The first text drawn in a fresh frame that starts with the given prefix. */
    private static DrawnText drawn(String prefix) {
        return frame().texts.stream().filter(t -> t.text().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + prefix));
    }

    /**
     * Compares all four corners at once, so a failure shows the whole rectangle.
     */
    private static void assertRect(JsonObject a, int x1, int z1, int x2, int z2) {
        assertArrayEquals(new int[]{x1, z1, x2, z2}, new int[]{a.get("x1").getAsInt(), a.get("z1").getAsInt(),
                a.get("x2").getAsInt(), a.get("z2").getAsInt()});
    }

    @Test
    void mapOpensPansZoomsFollowsAndCloses() {
        snapshot("{\"world\": \"overworld\", \"teleports\": [{\"name\": \"主城\", \"x\": 0, \"y\": 72, \"z\": 0}]}");
        run("key M");
        assertInstanceOf(MapScreen.class, screen());
        // The teleport at the player's block is marked at the canvas centre (480), its label 6 px right.
        assertEquals(486, drawn("主城").x());
        assertEquals("跟随: 开 (F)", drawn("跟随").text());
        // A 100 px drag to the left moves the label from 486 to 386 and turns following off.
        run("drag 500 300 400 300");
        assertEquals(386, drawn("主城").x(), "the map follows the cursor");
        assertEquals("跟随: 关 (F)", drawn("跟随").text());
        run("key RIGHT");
        assertEquals(370, drawn("主城").x(), "an arrow pans 16 px");
        run("scroll 480 270 1");
        assertEquals("缩放: 1格 = " + String.format("%.2f", 1.2) + "px", drawn("缩放").text());
        // After the drag and the arrow key the view centre is 116 blocks right of the player.
        assertEquals(347, drawn("主城").x(), "zoomed about the cursor at the centre: (0 - 116) * 1.2 + 480 + 6");
        run("key F");
        assertEquals("跟随: 开 (F)", drawn("跟随").text());
        assertEquals(486, drawn("主城").x(), "following recentres on the player");
        run("key M");
        assertNull(screen());
        run("key M");
        assertNotNull(screen());
        run("key ESC");
        assertNull(screen());
    }

    @Test
    void routesFromAFarPointAreDrawnWhereTheyCrossTheMap() {
        snapshot("""
                {"world": "overworld", "status": {"warActive": true, "canWarCommand": true},
                 "warRoutes": [{"id": "w1", "color": 16711680, "points": [{"x": 6000, "z": 0}, {"x": 0, "z": 0}]}]}""");
        army("{\"armies\": [{\"id\": \"a1\", \"name\": \"先锋\", \"route\": [{\"x\": 6000, \"z\": 40}, {\"x\": 0, \"z\": 40}]}]}");
        run("key M");
        clickOn("预设▾");
        clickOn("军队「先锋」路线 2点");
        // Picking the army preset and clicking (0, 40) gives the panel a route whose z of 40 lands
        // on screen row 310.
        run("click 480 310");
        // The player's block sits at the canvas centre (480, 270); both routes run right from x 480.
        assertEquals(0xFFFF0000, frame().image.getRGB(700, 270), "the war route");
        assertEquals(0xFFFFAA00, frame().image.getRGB(700, 310), "the command panel's route");
    }

    @Test
    void claimModeCreatesTerritoryOnlyOnceNamed() {
        run("key M", "key C");
        assertEquals(PANEL, drawn("⛏").text());
        // (520, 320) to (490, 290) is world (40, 50) to (10, 20), sent as 10, 20, 40, 50.
        run("drag 520 320 490 290");
        // Without a name no action is sent, and the last message is the warning.
        clickOn("创建领地");
        assertTrue(actions().isEmpty());
        assertEquals("⚠ 请先输入领地名称", messages().get(messages().size() - 1));

        DrawnText label = drawn("名称:");
        // Clicks 40 px right of the label, inside the name box.
        run("click " + (label.x() + 40) + " " + label.y(), "type 北境");
        clickOn("创建领地");
        JsonObject a = lastAction();
        assertEquals("create_territory", a.get("action").getAsString());
        assertEquals("北境", a.get("name").getAsString());
        assertRect(a, 10, 20, 40, 50);
        assertTrue(frame().texts.stream().noneMatch(t -> t.text().equals(PANEL)), "claim mode ends");

        run("key C", "drag 520 320 490 290");
        label = drawn("名称:");
        // The name holds M and C, so the check below proves that keys typed into the box are not
        // taken as shortcuts.
        run("click " + (label.x() + 40) + " " + label.y(), "type Camp Mace");
        assertEquals(PANEL, drawn("⛏").text(), "M and C typed into the name box neither close the map nor leave claim mode");
        clickOn("创建领地");
        assertEquals("Camp Mace", lastAction().get("name").getAsString());
    }

    @Test
    void claimExpandsAnOwnedTerritoryAndAnnexesAnOpenOne() {
        // Owner status with a territory offers expansion, and claimOpenFor offers annexing 南岭.
        snapshot("{\"world\": \"overworld\", \"status\": {\"isOwner\": true, \"territory\": \"北境\", \"claimOpenFor\": \"南岭\"}}");
        run("key M", "key C");
        frame();
        // (470, 260) to (500, 280) is world (-10, -10) to (20, 10).
        run("drag 470 260 500 280");
        clickOn("拓建圈地");
        JsonObject a = lastAction();
        assertEquals("expand_area", a.get("action").getAsString());
        // Expansion sends only the rectangle, with no name.
        assertFalse(a.has("name"));
        assertRect(a, -10, -10, 20, 10);

        run("key C");
        frame();
        run("drag 470 260 500 280");
        clickOn("吞并南岭");
        a = lastAction();
        assertEquals("claim_territory", a.get("action").getAsString());
        assertEquals("南岭", a.get("territory").getAsString());
        assertRect(a, -10, -10, 20, 10);
    }

    @Test
    void rightClickOnTheMapRequestsTeleportToTheFlooredBlock() {
        run("key M", "scroll 480 270 1");
        frame();
        // At scale 1.2 one pixel left of and above the player is block -0.83, floored to -1.
        run("click 479 269 1");
        JsonObject a = lastAction();
        assertEquals("tp_teleport", a.get("action").getAsString());
        assertArrayEquals(new int[]{-1, 70, -1},
                new int[]{a.get("x").getAsInt(), a.get("y").getAsInt(), a.get("z").getAsInt()});
        assertNull(screen());
        assertEquals("📡 传送请求已发送 → (-1, -1)", messages().get(messages().size() - 1));
    }
}
