/*
 * Drives the territory management screen through the client harness by sending scripted input
 * commands (key, click, scroll, type) and reading back the texts drawn in a freshly rendered
 * frame. The static helpers find a label in a new frame and click at its drawn position, so each
 * click depends on the layout left by the previous command; the tabs test imports these helpers as
 * well. The tests cover opening and closing with N and Esc, scroll clamping and reset on a tab
 * switch, focus taking keys, dropdown dismissal, and the token search of the item and gun pickers.
 */
package com.evdetix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics.DrawnText;
import org.junit.jupiter.api.Test;

class TerritoryUiScreenTest extends ClientHarness {
    /**
     * A main-channel snapshot that makes Steve the owner with appoint rights and gives two online
     * members, so the member dropdown shows exactly two entries under its title row.
     */
    static final String DIPLO = """
            {"world":"overworld","status":{"myName":"Steve","territory":"北境","role":"owner","isOwner":true,"canAppoint":true},
             "members":[{"name":"Steve","role":"owner","online":true},{"name":"Alex","role":"member","online":true}]}""";

    /** The first (or last) drawn text equal to label, in a freshly rendered frame. */
    static DrawnText text(String label, boolean last) {
        // Each call renders a new frame, so the positions found reflect the state after the last
        // command sent.
        List<DrawnText> t = frame().texts.stream().filter(d -> d.text().equals(label)).toList();
        assertFalse(t.isEmpty(), "not drawn: " + label);
        // A label drawn twice, such as a member name on the page and in an open list, is resolved
        // by draw order: lists are drawn above the page, so the last match is the overlay entry.
        return t.get(last ? t.size() - 1 : 0);
    }

    static void clickAt(DrawnText d, int dx) {
        // Clicks 2 px below the text's top edge so the point falls inside the text row; for text
        // at (100, 34) with dx 2 this sends "click 102 36".
        run("click " + (d.x() + dx) + " " + (d.y() + 2));
    }

    /** Clicks a tab or button by its label. */
    static void click(String label) {
        clickAt(text(label, false), 2);
    }

    /** Clicks an entry of the open dropdown or item picker (drawn above the page). */
    static void pick(String option) {
        clickAt(text(option, true), 2);
    }

    /** Clicks the box dx px right of a label (negative: left of it) and types into it. */
    static void typeNear(String label, int dx, String value) {
        // A dx of -120 lands in an input box left of a button label, while a positive dx such as
        // 40 lands in a box right of a field label.
        clickAt(text(label, false), dx);
        run("type " + value);
    }

    static void open(String tab) {
        // N opens the screen; the tab is then found and clicked by its label in the next frame.
        run("key N");
        click(tab);
    }

    private static List<String> pickerIds() {
        // Picker rows draw each id behind the two-character formatting prefix §8, so stripping it
        // yields the id and any text without that prefix is skipped.
        return frame().texts.stream().map(DrawnText::text).filter(s -> s.startsWith("§8")).map(s -> s.substring(2)).toList();
    }

    private static void search(String query) {
        // Twenty-four backspaces clear the search box before typing, which holds only while the
        // earlier query is at most 24 characters long.
        for (int i = 0; i < 24; i++) run("key BACKSPACE");
        run("type " + query);
    }

    @Test
    void nOpensTabsSwitchScrollMovesAndNOrEscCloses() {
        run("key N");
        assertInstanceOf(TerritoryUiScreen.class, screen());
        click("任务");
        // The list heading starts at y 34; two notches down move it to 10, 12 px per notch, and
        // scrolling up by 5 stops back at 34.
        assertEquals(34, text("任务列表 (0):", false).y());
        run("scroll 400 200 -2");
        assertEquals(10, text("任务列表 (0):", false).y());
        run("scroll 400 200 5");
        assertEquals(34, text("任务列表 (0):", false).y(), "scroll stops at the top");
        run("scroll 400 200 -2");
        click("区域");
        assertEquals(34, text("🗺 区域命名 / 海域 / 公共区域", false).y(), "a tab switch resets the scroll");
        run("key N");
        assertNull(screen());
        // N followed by Esc in one run shows that Esc closes the screen as well as N.
        run("key N", "key ESC");
        assertNull(screen());
    }

    @Test
    void aFocusedBoxTakesNAndTheFirstEsc() {
        open("任务");
        // With a box focused, the letter n is typed into it instead of closing the screen.
        typeNear("标题", 40, "n");
        assertInstanceOf(TerritoryUiScreen.class, screen());
        assertTrue(texts().contains("n"));
        run("key ESC");
        assertInstanceOf(TerritoryUiScreen.class, screen(), "the first Esc only unfocuses the box");
        run("key ESC");
        assertNull(screen());
    }

    @Test
    void dropdownOpensPicksAndClosesOnAnyOtherClick() {
        snapshot(DIPLO);
        open("外交");
        click("任命外交官…");
        // The open list is the last thing drawn: its title row and then the members in payload
        // order.
        assertEquals(List.of("选择成员 (共2项)", "Steve", "Alex"), texts().subList(texts().indexOf("选择成员 (共2项)"), texts().size()));
        click("选择成员 (共2项)"); // the title row picks nothing; any click closes the list
        assertFalse(texts().contains("选择成员 (共2项)"));
        assertTrue(actions().isEmpty());
        click("任命外交官…");
        // x 40 lies to the left of the list, at the same height as the Alex row, so this click
        // must miss every entry.
        run("click 40 " + (text("Alex", true).y() + 2)); // beside the list, at Alex's height
        assertFalse(texts().contains("选择成员 (共2项)"));
        assertTrue(actions().isEmpty(), "a click beside the list picks nothing");

        click("任命外交官…");
        pick("Alex");
        assertEquals("appoint_position", lastAction().get("action").getAsString());
        assertEquals("Alex", lastAction().get("player").getAsString());
        assertEquals("diplomat", lastAction().get("position").getAsString());
        assertFalse(texts().contains("选择成员 (共2项)"));
    }

    @Test
    void itemPickerMatchesEveryTokenInNameOrIdIgnoringCase() {
        open("任务");
        // Opening the item picker with an empty query lists all twelve known ids in alphabetical
        // order.
        click("选");
        assertEquals(List.of("minecraft:arrow", "minecraft:bread", "minecraft:coal", "minecraft:cobblestone",
                "minecraft:diamond", "minecraft:emerald", "minecraft:gold_ingot", "minecraft:iron_ingot",
                "minecraft:iron_sword", "minecraft:oak_log", "minecraft:stone", "minecraft:wheat"), pickerIds());
        // An upper-case query still matches lower-case ids, so matching ignores case.
        search("IRON");
        assertEquals(List.of("minecraft:iron_ingot", "minecraft:iron_sword"), pickerIds());
        // The query is split on spaces and every token must match; token order does not matter.
        search("sword iron");
        assertEquals(List.of("minecraft:iron_sword"), pickerIds());
        search("_ingot");
        assertEquals(List.of("minecraft:gold_ingot", "minecraft:iron_ingot"), pickerIds());
        search("stone");
        assertEquals(List.of("minecraft:cobblestone", "minecraft:stone"), pickerIds());
        search("zzz");
        assertTrue(texts().contains("无匹配物品"));
        search("dia");
        // Rendering a frame before Enter applies the filter, so Enter takes the first filtered
        // result.
        frame();
        run("key ENTER");
        assertFalse(texts().contains("物品搜索"));
        assertTrue(texts().contains("minecraft:diamond"), "Enter puts the first result into the item box");
    }

    @Test
    void gunPickerListsOnlyTheArmyGuns() {
        // The gun picker is filled only from the guns in the army payload, not from the item list.
        army("""
                {"myName":"Steve","guns":[{"id":"tacz:ak47","name":"AK-47"},{"id":"tacz:m4a1","name":"M4A1"}]}""");
        open("整编");
        click("选择枪械…");
        assertEquals(List.of("tacz:ak47", "tacz:m4a1"), pickerIds());
        search("m4");
        assertEquals(List.of("tacz:m4a1"), pickerIds());
    }
}
