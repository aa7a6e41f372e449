/*
 * Tests ActionSender against the ClientHarness. put keeps booleans, numbers and strings as JSON
 * values and stores null and other objects as their text. send writes the action name into the
 * caller's params, which the harness then records. Nothing is recorded without a connection or a
 * player.
 */
package com.evdetix.network;

import static org.junit.jupiter.api.Assertions.*;

import com.evdetix.ClientHarness;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActionSenderTest extends ClientHarness {
    @Test
    void putKeepsJsonTypesAndStoresAnythingElseAsText() {
        JsonObject o = ActionSender.params("name", "北境");
        ActionSender.put(o, "flag", true);
        ActionSender.put(o, "n", 5);
        ActionSender.put(o, "d", 2.5);
        ActionSender.put(o, "nil", null);
        ActionSender.put(o, "list", List.of(1, 2));
        // The null becomes the string "null" and the list its toString text, not a JSON null or
        // array.
        assertEquals("{\"name\":\"北境\",\"flag\":true,\"n\":5,\"d\":2.5,\"nil\":\"null\",\"list\":\"[1, 2]\"}", o.toString());
    }

    @Test
    void sendAddsTheActionNameToTheParams() {
        JsonObject p = ActionSender.params("x", 5);
        ActionSender.put(p, "action", "old");
        ActionSender.send("tp_teleport", p);
        assertEquals("{\"x\":5,\"action\":\"tp_teleport\"}", lastAction().toString());
        assertEquals("tp_teleport", p.get("action").getAsString(), "written into the caller's object");
        ActionSender.send("refresh");
        assertEquals("{\"action\":\"refresh\"}", lastAction().toString());
    }

    @Test
    void nothingIsSentWithoutConnectionOrPlayer() {
        run("logout");
        ActionSender.send("refresh");
        run("login");
        // The connection is back after login, so only the missing player stops this second send.
        mc().setPlayer(null);
        ActionSender.send("refresh");
        assertTrue(actions().isEmpty());
    }
}
