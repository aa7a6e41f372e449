/*
 * Tests StatusData.parse on whole top-level JSON objects. The cases cover which defaults apply
 * when status is absent and which when it is present but empty, which keys are read inside status
 * and which at the top level, and a wrongly typed value that ends the parse with later fields at
 * their defaults. They also check the derived helpers canCommandNow and the remaining-minutes
 * methods.
 */
package com.evdetix.data;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class StatusDataTest {
    private static StatusData parse(String json) {
        return StatusData.parse(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void defaultsDependOnWhetherStatusIsSent() {
        StatusData none = parse("{}");
        // Without status the role is "none" and upgradeLevelCostsJson is ""; with an empty status
        // they are "" and "{}". warLevelGap is 3 in both cases.
        assertEquals("none", none.role);
        assertEquals(3, none.warLevelGap);
        assertEquals("", none.upgradeLevelCostsJson);
        StatusData empty = parse("{\"status\": {}}");
        assertEquals("", empty.role);
        assertEquals(3, empty.warLevelGap);
        assertEquals("{}", empty.upgradeLevelCostsJson);
        // upgradeLevelCosts is kept as its serialized JSON text rather than parsed into fields.
        assertEquals("{\"2\":\"64 金锭\"}",
                parse("{\"status\": {\"upgradeLevelCosts\": {\"2\": \"64 金锭\"}}}").upgradeLevelCostsJson);
    }

    @Test
    void keysAreReadAtTheirOwnLevelAndAllyDefaultsOnlyWhenAbsent() {
        StatusData d = parse("""
                {"status": {"members": [{"name": "甲"}], "upgradeMaterials": [{"item": "iron", "need": 3}],
                            "myZones": [{"name": "王城", "level": 1}]},
                 "upgradeMaterials": [{"item": "gold", "need": 9}],
                 "members": [{"name": "乙", "online": true}],
                 "allies": [{"name": "丙"}, {"name": "丁", "role": null, "kind": null}]}
                """);
        // members and allies are read from the top level, while upgradeMaterials and myZones come
        // from inside status; the copy at the other level is ignored.
        assertEquals(1, d.members.size());
        assertEquals("乙", d.members.get(0).name);
        assertEquals("iron", d.upgradeMaterials.get(0).item);
        assertEquals("王城", d.myZones.get(0).name);
        // Ally defaults apply only when a key is absent, and an explicit null reads as "".
        assertEquals("member", d.allies.get(0).role);
        assertEquals("territory", d.allies.get(0).kind);
        assertEquals("", d.allies.get(1).role);
        assertEquals("", d.allies.get(1).kind);
    }

    @Test
    void aMalformedValueStopsTheParseLeavingLaterFieldsAtDefaults() {
        StatusData d = parse("""
                {"status": {"myName": "甲", "maxSize": "big", "expandCost": "9"},
                 "members": [{"name": "乙"}]}
                """);
        // "big" cannot be read as maxSize, so the parse stops there: myName, read earlier,
        // survives, while maxSize, expandCost and members stay at their defaults.
        assertEquals("甲", d.myName);
        assertEquals(0, d.maxSize);
        assertEquals("", d.expandCost);
        assertTrue(d.members.isEmpty());
        // A null isServerOp reads as false.
        assertFalse(parse("{\"status\": {\"isOwner\": true, \"isServerOp\": null}}").isServerOp);
    }

    @Test
    void canCommandNowNeedsAnActiveDrillOrWarWithItsOwnPermission() {
        // Each active state counts only with its own command permission, and an active state with
        // no permission is false.
        assertTrue(parse("{\"status\": {\"drillActive\": true, \"canDrillCommand\": true}}").canCommandNow());
        assertTrue(parse("{\"status\": {\"warActive\": true, \"canWarCommand\": true}}").canCommandNow());
        assertFalse(parse("{\"status\": {\"drillActive\": true, \"canWarCommand\": true}}").canCommandNow());
        assertFalse(parse("{\"status\": {\"warActive\": true, \"canDrillCommand\": true}}").canCommandNow());
        assertFalse(parse("{\"status\": {\"drillActive\": true}}").canCommandNow());
    }

    @Test
    void remainingMinutesTruncateAndNeverGoNegative() {
        long now = System.currentTimeMillis();
        StatusData d = parse("{\"status\": {\"drillEndsAt\": " + (now + 150_000) + ", \"warEndsAt\": " + (now - 600_000)
                + ", \"negotiationDeadline\": " + (now + 59_000) + "}}");
        // 150 000 ms is 2.5 minutes and truncates to 2. The war ended 10 minutes ago and gives 0,
        // not -10, and 59 000 ms truncates to 0.
        assertEquals(2, d.drillRemainMin());
        assertEquals(0, d.warRemainMin());
        assertEquals(0, d.negotiationRemainMin());
        assertEquals(0, d.claimRemainMin(), "an absent deadline counts as passed");
    }
}
