/*
 * Keeps the client's copy of the latest army snapshot as one Snapshot object in a volatile static
 * field. apply parses the JSON into a new Snapshot, builds each list through the generic list
 * helper with one mapping lambda per entry kind and pos for coordinates, and installs it only
 * after every list has parsed. clear swaps in an empty Snapshot, and get hands out the current
 * one. Lookups on a Snapshot scan its lists in order, so they cost time linear in the list size.
 */
package com.evdetix.data;

import static com.evdetix.data.StatusData.bool;
import static com.evdetix.data.StatusData.intv;
import static com.evdetix.data.StatusData.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Client-side mirror of the army snapshot sent on "territoryarmy:ui". Each snapshot replaces the
 * previous one as a whole.
 */
public final class ArmyDataStore {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ArmyDataStore() {}

    /**
     * Readers get either the old or the new Snapshot, never a half-filled one. Its lists are
     * immutable, so a caller holding one never sees it change.
     */
    private static volatile Snapshot SNAPSHOT = new Snapshot();

    /** 服务端下发的军团快照。 */
    public static class Snapshot {
        public String myName = "";          // 空=尚未收到服务端数据
        public boolean combat;              // 演习/战争进行中
        public String combatKind = "";      // "war" 或演习
        /**
         * Each list starts as an empty immutable list, so a Snapshot made by clear or the field
         * initialiser answers lookups with null or empty results instead of failing on null.
         */
        public List<ArmyDto> armies = List.of();
        public List<SquadDto> squads = List.of();
        public List<VehicleDto> vehicles = List.of();
        public List<PlayerDto> players = List.of();
        public List<GunDto> guns = List.of();
        public List<TypeDto> types = List.of();

        /**
         * A linear scan that returns the first army whose id matches, or null when none does;
         * squad and vehicle below work the same way on their own lists.
         */
        public ArmyDto army(String id) {
            for (ArmyDto a : armies) if (a.id.equals(id)) return a;
            return null;
        }

        public SquadDto squad(String id) {
            for (SquadDto s : squads) if (s.id.equals(id)) return s;
            return null;
        }

        public VehicleDto vehicle(String id) {
            for (VehicleDto v : vehicles) if (v.id.equals(id)) return v;
            return null;
        }

        /** 该军队下辖小队（按 squad.armyId，保持快照顺序）。 */
        public List<SquadDto> squadsOf(String armyId) {
            // Returns a new mutable ArrayList on each call, unlike the snapshot's own lists, so a
            // caller may sort or edit it without touching the snapshot.
            List<SquadDto> r = new ArrayList<>();
            for (SquadDto s : squads) if (s.armyId.equals(armyId)) r.add(s);
            return r;
        }

        /** 未分配小队：armyId 为空。 */
        public List<SquadDto> unassignedSquads() {
            // Matches only squads whose armyId is exactly the empty string.
            return squadsOf("");
        }
    }

    /**
     * Public, non-final fields written once by apply before the Snapshot is published; squadIds
     * and route come from list and so cannot be modified.
     */
    public static class ArmyDto {
        public String id, name, commander, territory;   // territory 空=在野
        public List<String> squadIds;
        public boolean canCommand, canSetCommander, combat;
        public List<Pos> route;
    }

    public static class SquadDto {
        public String id, armyId, type, typeName, leader, order, gun, engagement, formation;
        /**
         * Filled through intv, like the int fields of TypeDto and Pos.
         */
        public int members, supply, spacing, followDistance;
        public boolean attackMonsters, canCommand, canLead, canGun, canRoute;
        public List<Pos> route;
    }

    public static class VehicleDto {
        /**
         * waypoints holds the vehicle's path points in the order the JSON lists them.
         */
        public String id, category, type, armyId, order, routeMode;
        public List<Pos> waypoints;
        public boolean autoFire, canCommand;
    }

    public static class PlayerDto {
        public String name;
        public boolean online;
    }

    public static class GunDto {
        public String id, name;
    }

    /** 可招募兵种。 */
    public static class TypeDto {
        public String id, name;
        public int soldiers, cost;
    }

    /** 路线点/航点（方块坐标）。 */
    public static class Pos {
        /**
         * Block coordinates, read one axis at a time by pos.
         */
        public int x, y, z;
    }

    /**
     * Applies one snapshot. Any exception, such as malformed JSON or a non-object entry, drops it
     * and keeps the old snapshot.
     */
    public static void apply(String json) {
        try {
            // getAsJsonObject throws when the top level is an array or a primitive, and that
            // exception lands in the catch below.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Fields are filled on a local object and not on SNAPSHOT, so no reader can reach a
            // half-built one. The volatile write at the end also makes all these plain field
            // writes visible to any thread that later reads SNAPSHOT.
            Snapshot s = new Snapshot();
            s.myName = str(root, "myName");
            s.combat = bool(root, "combat");
            s.combatKind = str(root, "combatKind");
            // A single non-object entry makes its lambda throw, which discards the whole snapshot
            // and not just that entry.
            s.armies = list(root, "armies", e -> {
                JsonObject o = e.getAsJsonObject();
                ArmyDto a = new ArmyDto();
                a.id = str(o, "id");
                a.name = str(o, "name");
                a.commander = str(o, "commander");
                a.territory = str(o, "territory");
                // JsonElement::getAsString throws on an element that is an array or an object,
                // which again aborts the whole apply.
                a.squadIds = list(o, "squadIds", JsonElement::getAsString);
                a.canCommand = bool(o, "canCommand");
                a.canSetCommander = bool(o, "canSetCommander");
                a.combat = bool(o, "combat");
                // An army with no route key gets an empty list rather than null.
                a.route = list(o, "route", ArmyDataStore::pos);
                return a;
            });
            s.squads = list(root, "squads", e -> {
                JsonObject o = e.getAsJsonObject();
                SquadDto q = new SquadDto();
                q.id = str(o, "id");
                q.armyId = str(o, "armyId");
                q.type = str(o, "type");
                q.typeName = str(o, "typeName");
                q.leader = str(o, "leader");
                q.members = intv(o, "members");
                q.supply = intv(o, "supply");
                q.order = str(o, "order");
                q.gun = str(o, "gun");
                q.engagement = str(o, "engagement");
                q.formation = str(o, "formation");
                q.spacing = intv(o, "spacing");
                q.followDistance = intv(o, "followDistance");
                q.attackMonsters = bool(o, "attackMonsters");
                q.canCommand = bool(o, "canCommand");
                q.canLead = bool(o, "canLead");
                q.canGun = bool(o, "canGun");
                q.canRoute = bool(o, "canRoute");
                q.route = list(o, "route", ArmyDataStore::pos);
                return q;
            });
            s.vehicles = list(root, "vehicles", e -> {
                JsonObject o = e.getAsJsonObject();
                VehicleDto v = new VehicleDto();
                v.id = str(o, "id");
                v.category = str(o, "category");
                v.type = str(o, "type");
                v.armyId = str(o, "armyId");
                // Waypoints go through the same pos mapper as army and squad routes.
                v.waypoints = list(o, "waypoints", ArmyDataStore::pos);
                v.order = str(o, "order");
                v.autoFire = bool(o, "autoFire");
                v.routeMode = str(o, "routeMode");
                v.canCommand = bool(o, "canCommand");
                return v;
            });
            s.players = list(root, "players", e -> {
                JsonObject o = e.getAsJsonObject();
                PlayerDto p = new PlayerDto();
                p.name = str(o, "name");
                p.online = bool(o, "online");
                return p;
            });
            s.guns = list(root, "guns", e -> {
                JsonObject o = e.getAsJsonObject();
                GunDto g = new GunDto();
                g.id = str(o, "id");
                g.name = str(o, "name");
                return g;
            });
            s.types = list(root, "types", e -> {
                JsonObject o = e.getAsJsonObject();
                TypeDto t = new TypeDto();
                t.id = str(o, "id");
                t.name = str(o, "name");
                t.soldiers = intv(o, "soldiers");
                t.cost = intv(o, "cost");
                return t;
            });
            // 解析完整后才整体替换
            SNAPSHOT = s;
        } catch (Exception e) {
            // 忽略格式错误，保留旧快照
        }
    }

    /** 清空为初始空快照（登录/登出时）。 */
    public static void clear() {
        // A new object is installed rather than the current one being emptied, so a caller still
        // holding the old Snapshot keeps seeing its contents unchanged.
        SNAPSHOT = new Snapshot();
    }

    /** 当前快照，从不为 null。 */
    public static Snapshot get() {
        // The reference stays the same until the next apply or clear. A caller that needs several
        // lists to agree should call this once and read them all from that one object.
        return SNAPSHOT;
    }

    // ========== 工具 ==========
    private static Pos pos(JsonElement e) {
        // Each axis is read by intv from an object element; a non-object element throws here.
        JsonObject o = e.getAsJsonObject();
        Pos p = new Pos();
        p.x = intv(o, "x");
        p.y = intv(o, "y");
        p.z = intv(o, "z");
        return p;
    }

    /** A missing key gives an empty list. The result is immutable. */
    private static <T> List<T> list(JsonObject o, String k, Function<JsonElement, T> f) {
        // A key that is present but holds null or a non-array value makes getAsJsonArray fail with
        // a cast error, which apply's catch turns into keeping the old snapshot.
        if (!o.has(k)) return List.of();
        List<T> r = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(k)) r.add(f.apply(e));
        // List.copyOf yields an unmodifiable list, so callers that try to change a snapshot list
        // get UnsupportedOperationException.
        return List.copyOf(r);
    }
}
