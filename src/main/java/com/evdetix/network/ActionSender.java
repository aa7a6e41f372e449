package com.evdetix.network;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;

/**
 * Sends actions from the client to the server as a JSON custom payload on the
 * {@code evdetix:actions} channel.
 */
public final class ActionSender {

    private static final ResourceLocation CHANNEL = new ResourceLocation("evdetix", "actions");

    private ActionSender() {}

    /** Sends an action with raw JSON parameters to the server; the action name is added to the params. */
    public static void send(String action, JsonObject params) {
        Minecraft mc = Minecraft.m_91087_();
        // Either being null drops the action silently, so callers get no sign that nothing was
        // sent.
        if (mc.m_91403_() == null || mc.f_91074_ == null) {
            return; // not connected
        }
        try {
            // This writes into the caller's object, so the params are changed after the call and
            // any existing "action" key is replaced.
            params.addProperty("action", action);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The whole payload is one string holding the JSON text.
            buf.m_130070_(params.toString());
            mc.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(CHANNEL, buf));
        } catch (Exception ignored) {
        }
    }

    /** Convenience overload for actions without parameters. */
    public static void send(String action) {
        send(action, new JsonObject());
    }

    /** Builds a params JSON object from a key/value pair (unknown value types are added as strings). */
    public static JsonObject params(String key, Object value) {
        JsonObject o = new JsonObject();
        put(o, key, value);
        return o;
    }

    public static void put(JsonObject o, String key, Object value) {
        if (value instanceof String s) {
            o.addProperty(key, s);
        } else if (value instanceof Boolean b) {
            o.addProperty(key, b);
        } else if (value instanceof Number n) {
            o.addProperty(key, n);
        } else {
            // Any other value, null included, goes through String.valueOf, so null is stored as
            // the string "null".
            o.addProperty(key, String.valueOf(value));
        }
    }
}
