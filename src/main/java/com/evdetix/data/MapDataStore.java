/*
 * Keeps a client-side mirror of map data that arrives as JSON snapshots and serves it to readers
 * by world key. applySnapshot parses one snapshot into regions, waypoints, zones, plots, named
 * regions, sea areas and war routes, and stores them together under the snapshot's world string.
 * The same call also replaces the global status and treasury list, and replaces the teleport list
 * when the snapshot has one. Readers call the per-world getters with a key such as the one
 * worldKey produces, and get an empty list for a world no snapshot has filled yet. State is static
 * and lives in a concurrent map and volatile fields, so a snapshot written on one thread is
 * visible to readers on another; clearAll resets all of it.
 */
package com.evdetix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapDataStore {

    private MapDataStore() {}

    /**
     * Per-world data keyed by the snapshot's "world" string; each snapshot replaces the whole
     * entry for its own world and leaves other worlds untouched.
     */
    private static final Map<String, WorldMapData> WORLDS = new ConcurrentHashMap<>();
    /**
     * Replaced on every snapshot whose status parse succeeds, before the world key is even read.
     */
    private static volatile StatusData STATUS = new StatusData();
    /**
     * Global rather than per world; overwritten only when a snapshot carries a teleports array,
     * and always with an immutable copy.
     */
    private static volatile List<TpWaypointDto> TELEPORTS = List.of();
    private static volatile List<TreasuryInfo> TREASURIES = List.of();

    /**
     * Groups the seven lists of one world so a getter never sees a mix of an old and a new
     * snapshot for that world.
     */
    private record WorldMapData(List<Region> regions, List<Waypoint> waypoints,
                                List<ZoneInfo> zones, List<PlotInfo> plots,
                                List<NamedRegionInfo> namedRegions,
                                List<SeaAreaInfo> seaAreas,
                                List<WarRouteInfo> warRoutes) {}

    /**
     * 服务端下发的单个传送点（坐标、可见性与所属维度）。
     */
    public static class TpWaypointDto {
        public String name;
        public int x, y, z;
        /**
         * Defaults to true when the snapshot omits the field.
         */
        public boolean visible;
        /**
         * Kept as the raw string from the snapshot, or "" when missing.
         */
        public String dimension;
    }

    /**
     * Parses one JSON snapshot and updates the store in a fixed order: status, then the world's
     * data in one put, then treasuries, then teleports. Any exception, such as bad JSON, a
     * non-object root or a missing required coordinate, is swallowed. The steps already done stay
     * applied and the rest keep their previous values; for example, a snapshot without "world"
     * still updates status but stores no world data.
     */
    public static void applySnapshot(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            STATUS = StatusData.parse(root);
            // Required: a missing "world" makes get return null, the call throws here and the
            // parse ends.
            String world = root.get("world").getAsString();

            List<Region> regions = new ArrayList<>();
            JsonArray regArr = root.getAsJsonArray("regions");
            // An absent array leaves the list empty, so the world is still replaced, just with no
            // regions.
            if (regArr != null) {
                for (JsonElement el : regArr) {
                    JsonObject o = el.getAsJsonObject();
                    regions.add(new Region(
                            str(o, "name"), str(o, "owner"),
                            o.get("x1").getAsInt(), o.get("z1").getAsInt(),
                            o.get("x2").getAsInt(), o.get("z2").getAsInt(),
                            o.get("color").getAsInt(),
                            o.has("war") && o.get("war").getAsBoolean()));
                    // Region's constructor sets only the final fields, so the optional label and
                    // anchor are filled on the instance just added.
                    Region last = regions.get(regions.size() - 1);
                    last.displayName = str(o, "displayName");
                    // Without explicit centers, the anchor is the midpoint of the already
                    // normalized corners, and integer division truncates toward zero: x1=-5 and
                    // x2=10 give 5/2 = 2.
                    last.centerX = o.has("centerX") ? o.get("centerX").getAsInt() : (last.x1 + last.x2) / 2;
                    last.centerZ = o.has("centerZ") ? o.get("centerZ").getAsInt() : (last.z1 + last.z2) / 2;
                }
            }

            List<Waypoint> waypoints = new ArrayList<>();
            JsonArray wpArr = root.getAsJsonArray("waypoints");
            if (wpArr != null) {
                for (JsonElement el : wpArr) {
                    JsonObject o = el.getAsJsonObject();
                    waypoints.add(new Waypoint(
                            str(o, "name"), str(o, "suffix"),
                            o.get("x").getAsInt(), o.get("z").getAsInt(),
                            o.get("color").getAsInt(), str(o, "type")));
                }
            }

            List<ZoneInfo> zones = new ArrayList<>();
            JsonArray zoneArr = root.getAsJsonArray("zones");
            if (zoneArr != null) {
                for (JsonElement el : zoneArr) {
                    JsonObject o = el.getAsJsonObject();
                    ZoneInfo z = new ZoneInfo();
                    z.id = str(o, "id");
                    z.name = str(o, "name");
                    z.territory = str(o, "territory");
                    // A missing level becomes 3, which ZoneInfo treats as a small city; the
                    // corners have no default and must be present.
                    z.level = o.has("level") ? o.get("level").getAsInt() : 3;
                    z.x1 = o.get("x1").getAsInt();
                    z.z1 = o.get("z1").getAsInt();
                    z.x2 = o.get("x2").getAsInt();
                    z.z2 = o.get("z2").getAsInt();
                    z.color = o.has("color") ? o.get("color").getAsInt() : 0x7FD08A;
                    zones.add(z);
                }
            }

            List<PlotInfo> plots = new ArrayList<>();
            JsonArray plotArr = root.getAsJsonArray("plots");
            if (plotArr != null) {
                for (JsonElement el : plotArr) {
                    JsonObject o = el.getAsJsonObject();
                    PlotInfo p = new PlotInfo();
                    p.id = str(o, "id");
                    p.name = str(o, "name");
                    p.owner = str(o, "owner");
                    p.ownerUuid = str(o, "ownerUuid");
                    p.territory = str(o, "territory");
                    p.zoneId = str(o, "zoneId");
                    p.city = str(o, "city");
                    p.x1 = o.get("x1").getAsInt();
                    p.z1 = o.get("z1").getAsInt();
                    p.x2 = o.get("x2").getAsInt();
                    p.z2 = o.get("z2").getAsInt();
                    // A missing chunk count reads as 0; unlike Region, plot corners are stored as
                    // given, without being sorted into min/max order.
                    p.chunks = o.has("chunks") ? o.get("chunks").getAsInt() : 0;
                    p.color = o.has("color") ? o.get("color").getAsInt() : 0x5EC8F0;
                    plots.add(p);
                }
            }

            List<NamedRegionInfo> namedRegions = new ArrayList<>();
            JsonArray nrArr = root.getAsJsonArray("namedRegions");
            if (nrArr != null) {
                for (JsonElement el : nrArr) {
                    JsonObject o = el.getAsJsonObject();
                    NamedRegionInfo n = new NamedRegionInfo();
                    n.id = str(o, "id");
                    n.name = str(o, "name");
                    n.type = str(o, "type");
                    n.typeName = str(o, "typeName");
                    // An empty or missing typeName falls back by type: "public" gets the
                    // public-area label, and every other type, including "high_seas", gets the
                    // high-seas label.
                    if (n.typeName.isEmpty()) n.typeName = "public".equals(n.type) ? "公共区域" : "公海";
                    n.x1 = o.get("x1").getAsInt();
                    n.z1 = o.get("z1").getAsInt();
                    n.x2 = o.get("x2").getAsInt();
                    n.z2 = o.get("z2").getAsInt();
                    // Same midpoint fallback as for regions, but computed from the corners in the
                    // order they were sent.
                    n.centerX = o.has("centerX") ? o.get("centerX").getAsInt() : (n.x1 + n.x2) / 2;
                    n.centerZ = o.has("centerZ") ? o.get("centerZ").getAsInt() : (n.z1 + n.z2) / 2;
                    n.color = o.has("color") ? o.get("color").getAsInt() : 0x9AA0A6;
                    namedRegions.add(n);
                }
            }

            List<SeaAreaInfo> seaAreas = new ArrayList<>();
            JsonArray seaArr = root.getAsJsonArray("seaAreas");
            if (seaArr != null) {
                for (JsonElement el : seaArr) {
                    JsonObject o = el.getAsJsonObject();
                    SeaAreaInfo s = new SeaAreaInfo();
                    s.id = str(o, "id");
                    s.name = str(o, "name");
                    s.territory = str(o, "territory");
                    s.x1 = o.get("x1").getAsInt();
                    s.z1 = o.get("z1").getAsInt();
                    s.x2 = o.get("x2").getAsInt();
                    s.z2 = o.get("z2").getAsInt();
                    s.centerX = o.has("centerX") ? o.get("centerX").getAsInt() : (s.x1 + s.x2) / 2;
                    s.centerZ = o.has("centerZ") ? o.get("centerZ").getAsInt() : (s.z1 + s.z2) / 2;
                    s.color = o.has("color") ? o.get("color").getAsInt() : 0x2FA8C8;
                    seaAreas.add(s);
                }
            }

            List<WarRouteInfo> warRoutes = new ArrayList<>();
            JsonArray warArr = root.getAsJsonArray("warRoutes");
            if (warArr != null) {
                for (JsonElement el : warArr) {
                    JsonObject o = el.getAsJsonObject();
                    WarRouteInfo w = new WarRouteInfo();
                    w.id = str(o, "id");
                    w.type = str(o, "type");
                    w.sender = str(o, "sender");
                    w.target = str(o, "target");
                    w.color = o.has("color") ? o.get("color").getAsInt() : 0xFF4444;
                    // A route without points keeps an empty point list rather than failing.
                    JsonArray ptArr = o.has("points") ? o.getAsJsonArray("points") : new JsonArray();
                    for (JsonElement pel : ptArr) {
                        JsonObject p = pel.getAsJsonObject();
                        // Each point is a two-element array with x at index 0 and z at index 1.
                        w.points.add(new int[]{p.get("x").getAsInt(), p.get("z").getAsInt()});
                    }
                    warRoutes.add(w);
                }
            }

            // 单次 put 替换该世界的全部数据
            WORLDS.put(world, new WorldMapData(regions, waypoints, zones, plots, namedRegions, seaAreas, warRoutes));

            // 国库坐标：全局一份，不随世界 key 分桶
            List<TreasuryInfo> tres = new ArrayList<>();
            JsonArray treArr = root.getAsJsonArray("treasuries");
            if (treArr != null) {
                for (JsonElement el : treArr) {
                    JsonObject o = el.getAsJsonObject();
                    TreasuryInfo t = new TreasuryInfo();
                    t.territory = str(o, "territory");
                    t.x = o.get("x").getAsInt();
                    t.y = o.get("y").getAsInt();
                    t.z = o.get("z").getAsInt();
                    t.friendly = o.has("friendly") && o.get("friendly").getAsBoolean();
                    t.enemy = o.has("enemy") && o.get("enemy").getAsBoolean();
                    tres.add(t);
                }
            }
            // Replaced on every snapshot that reaches this step and becomes empty when the array
            // is absent; the immutable copy can be handed out without copying it again.
            TREASURIES = List.copyOf(tres);

            // 传送点：快照中存在时全量覆盖
            JsonArray tp = root.getAsJsonArray("teleports");
            // Unlike treasuries, an absent array keeps the previous teleports instead of clearing
            // them.
            if (tp != null) {
                List<TpWaypointDto> list = new ArrayList<>();
                for (JsonElement el : tp) {
                    JsonObject o = el.getAsJsonObject();
                    TpWaypointDto t = new TpWaypointDto();
                    t.name = str(o, "name");
                    t.x = o.get("x").getAsInt();
                    t.y = o.get("y").getAsInt();
                    t.z = o.get("z").getAsInt();
                    // Visible unless the snapshot explicitly says false.
                    t.visible = !o.has("visible") || o.get("visible").getAsBoolean();
                    t.dimension = str(o, "dimension");
                    list.add(t);
                }
                TELEPORTS = List.copyOf(list);
            }
        } catch (Exception e) {
            // 忽略格式错误
        }
    }

    /** Gson 读可空字符串：字段缺失或为 JSON null 时得回 ""。 */
    private static String str(JsonObject o, String key) {
        if (!o.has(key)) return "";
        JsonElement el = o.get(key);
        return el.isJsonNull() ? "" : el.getAsString();
    }

    /**
     * Returns the list stored by the latest snapshot for this key, or an immutable empty list for
     * an unknown world; the key must match the snapshot's world string exactly. The getters below
     * follow the same pattern.
     */
    public static List<Region> regions(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.regions();
    }

    public static List<Waypoint> waypoints(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.waypoints();
    }

    public static List<ZoneInfo> zones(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.zones();
    }

    public static List<PlotInfo> plots(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.plots();
    }

    public static List<NamedRegionInfo> namedRegions(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.namedRegions();
    }

    public static List<SeaAreaInfo> seaAreas(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.seaAreas();
    }

    public static List<WarRouteInfo> warRoutes(String world) {
        WorldMapData data = WORLDS.get(world);
        return data == null ? List.of() : data.warRoutes();
    }

    /** 国库坐标（世界无关）。 */
    public static List<TreasuryInfo> treasuries() {
        return TREASURIES;
    }

    /** 清空所有镜像数据。 */
    public static void clearAll() {
        // Resets every piece of mirrored state to its initial empty value, including teleports,
        // which applySnapshot alone never clears.
        WORLDS.clear();
        STATUS = new StatusData();
        TELEPORTS = List.of();
        TREASURIES = List.of();
    }

    /**
     * Returns the StatusData from the last snapshot whose status parse succeeded, or a fresh
     * default one after start-up or clearAll.
     */
    public static StatusData status() {
        return STATUS;
    }

    public static List<TpWaypointDto> teleports() {
        return TELEPORTS;
    }

    /**
     * Maps the id string taken from the key to a short store key: the three vanilla dimensions
     * become overworld, nether and end, and any other id is returned in full as namespace:path.
     */
    public static String worldKey(ResourceKey<Level> key) {
        return switch (key.m_135782_().toString()) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> key.m_135782_().toString();
        };
    }

    /**
     * A war route as parsed from a snapshot; its fields start as empty strings and a red default
     * color, so a route missing them still has values.
     */
    public static class WarRouteInfo {
        public String id = "";
        public String type = "";
        public String sender = "";
        public String target = "";
        public int color = 0xFF4444;
        /**
         * Final, and filled in place by applySnapshot.
         */
        public final List<int[]> points = new ArrayList<>();
    }
}
