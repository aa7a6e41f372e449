/*
 * Checks how MapDataStore applies snapshots from the main channel. Regions, waypoints, zones,
 * plots, named regions, sea areas and war routes are kept per world under worldKey, while status,
 * treasuries and teleports are global. The tests trace the apply order: status first, then the
 * world key, then that world's lists, then treasuries, then teleports, so a failure at one step
 * leaves every later part as it was. Further tests cover the parse defaults and how dimension keys
 * are shortened.
 */
package com.evdetix.data;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MapDataStoreTest extends ClientHarness {
    private static final String W = "overworld";
    private static final String FULL = """
            {"world": "overworld", "status": {"myName": "Steve"},
             "regions": [{"name": "北境", "owner": "Alex", "x1": -120, "z1": -90, "x2": 40, "z2": 30, "color": 3381759}],
             "waypoints": [{"name": "集合点", "x": 10, "z": -20, "color": 16776960, "type": "rally"}],
             "zones": [{"id": "z1", "name": "王城", "x1": -60, "z1": -50, "x2": -10, "z2": -10}],
             "plots": [{"id": "p1", "name": "农场", "x1": 0, "z1": 0, "x2": 15, "z2": 15}],
             "namedRegions": [{"id": "n1", "name": "中央广场", "type": "public", "x1": 50, "z1": -80, "x2": 110, "z2": -30}],
             "seaAreas": [{"id": "s1", "name": "东海", "x1": 200, "z1": 0, "x2": 260, "z2": 40}],
             "warRoutes": [{"id": "w1", "points": [{"x": 0, "z": 0}, {"x": 50, "z": 60}]}],
             "treasuries": [{"territory": "北境", "x": -30, "y": 70, "z": -25, "friendly": true}],
             "teleports": [{"name": "主城", "x": 0, "y": 72, "z": 0, "dimension": "overworld"}]}
            """;

    @Test
    void snapshotOnMainChannelFillsStoreAndMalformedOneChangesNothing() {
        snapshot(FULL);
        assertEquals("Alex", MapDataStore.regions(W).get(0).owner);
        assertEquals("集合点", MapDataStore.waypoints(W).get(0).name);
        assertEquals("王城", MapDataStore.zones(W).get(0).name);
        assertEquals("农场", MapDataStore.plots(W).get(0).name);
        assertEquals("中央广场", MapDataStore.namedRegions(W).get(0).name);
        assertEquals("东海", MapDataStore.seaAreas(W).get(0).name);
        // A war route point is an int pair {x, z}.
        assertArrayEquals(new int[]{50, 60}, MapDataStore.warRoutes(W).get(0).points.get(1));
        assertTrue(MapDataStore.treasuries().get(0).friendly);
        assertEquals(72, MapDataStore.teleports().get(0).y);
        assertEquals("Steve", MapDataStore.status().myName);

        List<Region> regions = MapDataStore.regions(W);
        StatusData status = MapDataStore.status();
        List<TreasuryInfo> treasuries = MapDataStore.treasuries();
        // Truncated JSON: assertSame shows that none of the stored references were replaced.
        snapshot("{\"world\": \"overworld\", \"status\": {}, \"regions\": [");
        assertSame(regions, MapDataStore.regions(W));
        assertSame(status, MapDataStore.status());
        assertSame(treasuries, MapDataStore.treasuries());
    }

    @Test
    void applyOrderStatusFirstTreasuriesAlwaysReplacedTeleportsKeptWhenAbsent() {
        snapshot(FULL);
        // There is no world key, so after status the apply stops and the overworld keeps its one
        // region.
        snapshot("{\"status\": {\"myName\": \"Alex\"}, \"regions\": []}");
        assertEquals("Alex", MapDataStore.status().myName, "status is set before the missing world aborts");
        assertEquals(1, MapDataStore.regions(W).size());

        // A bad treasury (no x) aborts after the world's data was put, before teleports.
        snapshot("{\"world\": \"overworld\", \"treasuries\": [{\"territory\": \"南岭\"}], \"teleports\": []}");
        // The world's lists were already replaced, empty because their keys are absent, while the
        // old treasury and the teleport remain.
        assertTrue(MapDataStore.regions(W).isEmpty());
        assertEquals("北境", MapDataStore.treasuries().get(0).territory);
        assertEquals(1, MapDataStore.teleports().size());

        // Absent treasuries replace the old ones with an empty list, but absent teleports are
        // kept; only an explicit empty list clears teleports.
        snapshot("{\"world\": \"overworld\"}");
        assertTrue(MapDataStore.treasuries().isEmpty());
        assertEquals(1, MapDataStore.teleports().size());
        snapshot("{\"world\": \"overworld\", \"teleports\": []}");
        assertTrue(MapDataStore.teleports().isEmpty());

        snapshot(FULL);
        // A nether snapshot leaves the overworld lists untouched.
        snapshot("{\"world\": \"nether\"}");
        assertEquals(1, MapDataStore.regions(W).size(), "each world keeps its own data");
    }

    @Test
    void regionCornersAreOrderedAndMissingValuesGetDefaults() {
        snapshot("""
                {"world": "overworld",
                 "regions": [{"name": "甲", "x1": 10, "z1": 0, "x2": -4, "z2": -5, "color": 1},
                             {"name": "乙", "x1": 0, "z1": 0, "x2": 8, "z2": 8, "color": 1, "centerX": 100, "centerZ": -100}],
                 "seaAreas": [{"x1": 10, "z1": 0, "x2": -4, "z2": -5}],
                 "zones": [{"x1": 0, "z1": 0, "x2": 1, "z2": 1}],
                 "namedRegions": [{"type": "public", "x1": 0, "z1": 0, "x2": 1, "z2": 1},
                                  {"type": "", "x1": 0, "z1": 0, "x2": 1, "z2": 1},
                                  {"type": "public", "typeName": "广场", "x1": 0, "z1": 0, "x2": 1, "z2": 1}],
                 "warRoutes": [{"id": "w"}],
                 "teleports": [{"x": 1, "y": 2, "z": 3}, {"x": 1, "y": 2, "z": 3, "visible": false}]}
                """);
        Region a = MapDataStore.regions(W).get(0), b = MapDataStore.regions(W).get(1);
        // Region corners are sorted so that x1 <= x2 and z1 <= z2: (10, 0) and (-4, -5) become -4,
        // -5, 10, 0.
        assertArrayEquals(new int[]{-4, -5, 10, 0}, new int[]{a.x1, a.z1, a.x2, a.z2});
        assertEquals(3, a.centerX, "centre from the ordered corners");
        // (-4 + 10) / 2 = 3, and (-5 + 0) / 2 = -2.5 truncates to -2 under Java int division.
        assertEquals(-2, a.centerZ, "division truncates toward zero");
        assertFalse(a.war);
        // An explicit centerX and centerZ override the computed centre.
        assertEquals(100, b.centerX);
        assertEquals(-100, b.centerZ);

        SeaAreaInfo sea = MapDataStore.seaAreas(W).get(0);
        assertEquals(10, sea.x1, "only regions order their corners");
        // The sea area keeps its corners as sent, yet its centre is still (10 + -4) / 2 = 3.
        assertEquals(3, sea.centerX);
        // A zone without a level gets 3.
        assertEquals(3, MapDataStore.zones(W).get(0).level);
        // typeName comes from type when it is missing: public and an empty type each map to their
        // own label, while an explicit typeName is kept.
        assertEquals(List.of("公共区域", "公海", "广场"),
                MapDataStore.namedRegions(W).stream().map(n -> n.typeName).toList());
        assertTrue(MapDataStore.warRoutes(W).get(0).points.isEmpty());
        // visible defaults to true and is false only when sent as false.
        assertTrue(MapDataStore.teleports().get(0).visible);
        assertFalse(MapDataStore.teleports().get(1).visible);
    }

    @Test
    void worldKeyShortensOnlyVanillaDimensions() {
        // Vanilla dimension keys map to their bare path, while any other key keeps namespace:path.
        assertEquals("overworld", MapDataStore.worldKey(Level.f_46428_));
        assertEquals("nether", MapDataStore.worldKey(Level.NETHER));
        assertEquals("end", MapDataStore.worldKey(Level.END));
        assertEquals("mymod:mining", MapDataStore.worldKey(new ResourceKey<>(new ResourceLocation("mymod", "mining"))));
    }
}
