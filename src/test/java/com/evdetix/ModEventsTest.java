/*
 * Tests client event handling against the stores. Logging out or in empties the map store, the
 * army store and the terrain texture cache. Forge chunk load and unload events for the client
 * level evict cached chunk textures. Z toggles the minimap, and the HUD shows the drill command
 * banner only with command permission and no open screen. Teleport beacons are drawn per dimension
 * with camera-relative geometry.
 */
package com.evdetix;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.data.ArmyDataStore;
import com.evdetix.data.MapDataStore;
import com.evdetix.render.TerrainCache;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ModEventsTest extends ClientHarness {
    /**
     * Fills every field that assertCleared checks: one region in overworld, the status name, one
     * treasury and one teleport.
     */
    private static final String SNAPSHOT = """
            {"world": "overworld", "status": {"myName": "Steve"},
             "regions": [{"name": "北境", "x1": 0, "z1": 0, "x2": 9, "z2": 9, "color": 1}],
             "treasuries": [{"x": 1, "y": 2, "z": 3}], "teleports": [{"x": 1, "y": 2, "z": 3}]}
            """;

    /**
     * Posts a Forge chunk event on the global bus for a new chunk at (x, z); load chooses Load
     * over Unload.
     */
    private static void chunkEvent(boolean load, LevelAccessor level, int x, int z) {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(x, z));
        MinecraftForge.EVENT_BUS.post(load ? new ChunkEvent.Load(level, chunk) : new ChunkEvent.Unload(level, chunk));
    }

    /**
     * With a build budget of 1, the single getOrBuild call can build, and the assertion proves the
     * cache holds an entry before its clearing is checked.
     */
    private static void fillStores() {
        snapshot(SNAPSHOT);
        army("{\"myName\": \"Steve\"}");
        TerrainCache.setBuildBudget(1);
        assertNotNull(TerrainCache.getOrBuild(mc().f_91073_, new ChunkPos(0, 0)));
    }

    private static void assertCleared() {
        assertTrue(MapDataStore.regions("overworld").isEmpty());
        assertEquals("", MapDataStore.status().myName);
        assertTrue(MapDataStore.treasuries().isEmpty());
        assertTrue(MapDataStore.teleports().isEmpty());
        assertEquals("", ArmyDataStore.get().myName);
        assertEquals(0, TerrainCache.getCacheSize());
    }

    @Test
    void loginAndLogoutClearStoresAndChunkEventsInvalidateTheirChunk() {
        fillStores();
        run("logout");
        assertCleared();
        // The stores are filled again between logout and login, so the second check shows that
        // login clears them by itself.
        fillStores();
        run("login");
        assertCleared();

        ClientLevel level = mc().f_91073_;
        // A budget of 2 lets both chunks be built here.
        TerrainCache.setBuildBudget(2);
        TerrainCache.ChunkTex first = TerrainCache.getOrBuild(level, new ChunkPos(0, 0));
        TerrainCache.getOrBuild(level, new ChunkPos(1, 0));
        // Unloading chunk (0, 0) drops the cache from two entries to one.
        chunkEvent(false, level, 0, 0);
        assertEquals(1, TerrainCache.getCacheSize());
        assertNull(mc().m_91097_().getTexture(first.location), "unloading releases the chunk's texture");
        // An anonymous LevelAccessor is a level other than the client's, so its load event must
        // not touch the cache.
        chunkEvent(true, new LevelAccessor() {}, 1, 0);
        assertEquals(1, TerrainCache.getCacheSize(), "chunks of non-client levels are left alone");
        // A load event on the client level evicts the matching cached chunk too, so (1, 0) goes
        // and the cache is empty.
        chunkEvent(true, level, 1, 0);
        assertEquals(0, TerrainCache.getCacheSize());
    }

    @Test
    void zTogglesMinimapAndHudShowsCommandBannerOnlyWhileCommandIsOn() {
        // The toggle is global; whatever state it starts in, two presses flip it and flip it back.
        run("key Z");
        // The first message shows which state the first press reached; the later checks are made
        // relative to it.
        boolean on = messages().get(0).equals("[领地地图] 小地图: 开");
        assertEquals(on, texts().contains("N"), "minimap's north mark follows the toggle");
        run("key Z");
        assertEquals("[领地地图] 小地图: " + (on ? "关" : "开"), messages().get(1));
        assertEquals(!on, texts().contains("N"));

        String banner = "🎯 演习中·红方 · 按 M 打开地图快捷指挥";
        // Drill status without canDrillCommand, so the banner must stay hidden.
        snapshot("{\"world\": \"overworld\", \"status\": {\"drillActive\": true, \"drillRole\": \"红方\"}}");
        assertFalse(texts().contains(banner), "no banner without command permission");
        snapshot("{\"world\": \"overworld\", \"status\": {\"drillActive\": true, \"drillRole\": \"红方\", \"canDrillCommand\": true}}");
        GuiGraphics.DrawnText t = at(banner);
        // The GUI is 960 by 540 here, so the banner's right end sits at 952 and its top at 520.
        assertEquals(960 - 8, t.x() + mc().f_91062_.width(banner), "right-aligned 8 px from the edge");
        assertEquals(540 - 20, t.y());
        run("key M");
        assertFalse(texts().contains(banner), "hidden while a screen is open");
    }

    @Test
    void beaconsAreDrawnForVisibleTeleportsOfTheCurrentDimension() {
        // One teleport is explicitly in overworld, one has no dimension, one is hidden and one is
        // in the nether. In overworld the first two are drawn; in the nether, the one with no
        // dimension and the nether one are drawn.
        snapshot("""
                {"world": "overworld", "teleports": [
                  {"name": "主城", "x": 10, "y": 72, "z": 0, "dimension": "overworld"},
                  {"name": "驿站", "x": -20, "y": 64, "z": 5},
                  {"name": "密道", "x": 30, "y": 64, "z": 30, "visible": false},
                  {"name": "地狱门", "x": 5, "y": 40, "z": 5, "dimension": "nether"}]}
                """);
        frame();
        // Each beacon: two crossed beam quads and one label backing, and three label lines.
        assertEquals(6, BufferUploader.quadCount());
        assertEquals(List.of("主城", "11m", "(10, 72, 0)", "驿站", "20m", "(-20, 64, 5)"), Font.worldLabels);
        // Drawn camera-relative, the camera at y 70: the beam from the floor (-64) to 320, its label 1.2 above.
        List<Vector3f> v = BufferUploader.drawn;
        // The first 8 vertices are the two beam quads: -64 minus the camera's 70 gives -134, and
        // 320 minus 70 gives 250.
        assertEquals(Set.of(-134f, 250f), v.subList(0, 8).stream().map(p -> p.y).collect(Collectors.toSet()));
        assertEquals(251.2, v.subList(8, 12).stream().mapToDouble(p -> p.y).average().orElseThrow(), 1e-3);

        run("world the_nether");
        frame();
        assertEquals(6, BufferUploader.quadCount());
        // Each beacon adds three label lines, so index 0 and index 3 are the two beacon names.
        assertEquals(List.of("驿站", "地狱门"), List.of(Font.worldLabels.get(0), Font.worldLabels.get(3)));
    }
}
