/*
 * Feeds army JSON payloads into ArmyDataStore through the harness and checks the Snapshot that
 * ArmyDataStore.get returns. The tests cover field mapping, empty values for missing keys,
 * rejection of a malformed payload with the previous snapshot kept as the same object, and lookups
 * by id and grouping of squads by army. Each accepted payload replaces the snapshot as a whole.
 */
package com.evdetix.data;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import java.util.List;
import org.junit.jupiter.api.Test;

class ArmyDataStoreTest extends ClientHarness {
    /**
     * Sets every field on the first army, squad and vehicle. Of the other squads, s2 has no
     * armyId, s3 belongs to a1 and s4 has an empty armyId, which drives the grouping test.
     */
    private static final String FULL = """
            {"myName":"Steve","combat":true,"combatKind":"war",
             "armies":[{"id":"a1","name":"第一军","commander":"Steve","territory":"北境","squadIds":["s1","s3"],
                        "canCommand":true,"canSetCommander":true,"combat":true,"route":[{"x":1,"y":64,"z":-2}]}],
             "squads":[{"id":"s1","armyId":"a1","type":"rifle","typeName":"步兵","leader":"Alex","members":5,"supply":80,
                        "order":"HOLD","gun":"tacz:ak47","engagement":"DEFENSIVE","formation":"LINE","spacing":3,
                        "followDistance":6,"attackMonsters":true,"canCommand":true,"canLead":true,"canGun":true,"canRoute":true},
                       {"id":"s2","type":"rifle"},
                       {"id":"s3","armyId":"a1","type":"tank"},
                       {"id":"s4","armyId":""}],
             "vehicles":[{"id":"v1","category":"tank","type":"x:t34","armyId":"a1","order":"PATROL","autoFire":true,
                          "routeMode":"ONCE","canCommand":true,"waypoints":[{"x":5,"y":70,"z":6},{"x":7,"y":70,"z":8}]}],
             "players":[{"name":"Alex","online":true},{"name":"Bob"}],
             "guns":[{"id":"tacz:ak47","name":"AK-47"}],
             "types":[{"id":"rifle","name":"步兵","soldiers":5,"cost":20}]}""";

    private static List<String> ids(List<ArmyDataStore.SquadDto> squads) {
        return squads.stream().map(s -> s.id).toList();
    }

    @Test
    void armyPayloadFillsTheStore() {
        army(FULL);
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        assertEquals("Steve", s.myName);
        assertTrue(s.combat);
        assertEquals("war", s.combatKind);
        ArmyDataStore.ArmyDto a = s.armies.get(0);
        assertEquals("第一军", a.name);
        assertEquals(List.of("s1", "s3"), a.squadIds);
        assertTrue(a.canSetCommander);
        assertEquals(-2, a.route.get(0).z);
        ArmyDataStore.SquadDto q = s.squads.get(0);
        assertEquals("Alex", q.leader);
        assertEquals(80, q.supply);
        assertEquals("LINE", q.formation);
        assertEquals(6, q.followDistance);
        assertTrue(q.canRoute);
        ArmyDataStore.VehicleDto v = s.vehicles.get(0);
        assertEquals("ONCE", v.routeMode);
        assertEquals(8, v.waypoints.get(1).z);
        assertTrue(v.autoFire);
        assertEquals(2, s.players.size());
        assertEquals("AK-47", s.guns.get(0).name);
        assertEquals(20, s.types.get(0).cost);
    }

    @Test
    void missingKeysGiveEmptyValues() {
        army("""
                {"armies":[{"id":"a1","commander":null}],"squads":[{"id":"s1"}],"vehicles":[{"id":"v1"}],"players":[{}]}""");
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        assertEquals("", s.myName);
        assertFalse(s.combat);
        assertEquals("", s.combatKind);
        ArmyDataStore.ArmyDto a = s.armies.get(0);
        assertEquals("", a.name);
        assertEquals("", a.commander, "a JSON null reads as empty");
        assertEquals(List.of(), a.squadIds);
        assertEquals(List.of(), a.route);
        assertFalse(a.canCommand);
        ArmyDataStore.SquadDto q = s.squads.get(0);
        assertEquals("", q.armyId);
        assertEquals(0, q.members);
        assertEquals(0, q.spacing);
        assertFalse(q.attackMonsters);
        assertEquals(List.of(), q.route);
        assertEquals(List.of(), s.vehicles.get(0).waypoints);
        assertEquals("", s.players.get(0).name);
        assertFalse(s.players.get(0).online);
        assertEquals(List.of(), s.guns);
        assertEquals(List.of(), s.types);
    }

    @Test
    void aBadSnapshotKeepsTheOldOneWhole() {
        army(FULL);
        ArmyDataStore.Snapshot before = ArmyDataStore.get();
        // Unparsable text: assertSame shows the very same snapshot object stays in place.
        army("{not json");
        assertSame(before, ArmyDataStore.get());
        army("""
                {"myName":"Bob","armies":[],"squads":[{"id":"s9"}, 5]}""");
        assertSame(before, ArmyDataStore.get(), "a non-object entry drops the whole snapshot");
        assertEquals("Steve", ArmyDataStore.get().myName);
    }

    @Test
    void lookupsAndSquadGroupingFollowTheSnapshot() {
        army(FULL);
        ArmyDataStore.Snapshot s = ArmyDataStore.get();
        assertEquals("第一军", s.army("a1").name);
        assertEquals("tank", s.squad("s3").type);
        assertEquals("x:t34", s.vehicle("v1").type);
        assertNull(s.army("a2"));
        assertNull(s.army(""));
        // Lookups are per kind: an army id does not match a squad, and a squad id does not match a
        // vehicle.
        assertNull(s.squad("a1"));
        assertNull(s.vehicle("s1"));
        assertEquals(List.of("s1", "s3"), ids(s.squadsOf("a1")));
        assertEquals(List.of(), ids(s.squadsOf("a2")));
        // Unassigned squads keep their payload order.
        assertEquals(List.of("s2", "s4"), ids(s.unassignedSquads()), "a missing or empty armyId both count as unassigned");
        // An empty object is still a valid payload, so it replaces the snapshot and leaves no
        // armies.
        army("{}");
        assertNull(ArmyDataStore.get().army("a1"), "each snapshot replaces the previous one as a whole");
    }
}
