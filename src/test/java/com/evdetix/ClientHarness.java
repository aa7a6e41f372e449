package com.evdetix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;

import standin.GameServer;
import standin.Launcher;

/**
 * Joins the mod to the stand-in host as the launcher does; each test starts in a fresh session:
 * a player at 0 70 0 in the overworld, just logged in, no screen, no actions yet.
 */
public abstract class ClientHarness {

    @BeforeEach
    void freshSession() {
        Launcher.boot();
        mc().m_91152_(null);
        run("player 0 70 0 0", "world overworld", "logout", "login");
        GameServer.ACTIONS_RECEIVED.clear();
        mc().f_91074_.messages.clear();
    }

    protected static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    protected static Screen screen() {
        return mc().f_91080_;
    }

    /** Runs launcher commands, one a line. */
    protected static void run(String... lines) {
        try {
            for (String line : lines) Launcher.run(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The game server sends a map snapshot on evdetix:main. */
    protected static void snapshot(String json) {
        GameServer.send(EvdeTixMod.CHANNEL, json);
    }

    /** The game server sends an army snapshot on territoryarmy:ui. */
    protected static void army(String json) {
        GameServer.send(new ResourceLocation("territoryarmy", "ui"), json);
    }

    /** Every action the game server has received in this test. */
    protected static List<JsonObject> actions() {
        return GameServer.ACTIONS_RECEIVED;
    }

    protected static JsonObject lastAction() {
        List<JsonObject> a = actions();
        return a.isEmpty() ? null : a.get(a.size() - 1);
    }

    /** Renders one frame and answers the texts drawn, in order. */
    protected static List<String> texts() {
        return frame().texts.stream().map(GuiGraphics.DrawnText::text).toList();
    }

    protected static GuiGraphics frame() {
        return Launcher.frame();
    }

    /** The first text drawn, spaces around it aside, equal to this one in a fresh frame. */
    protected static GuiGraphics.DrawnText at(String text) {
        return frame().texts.stream().filter(t -> t.text().strip().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + text + " in " + texts()));
    }

    /** Clicks just inside the first drawn text equal to this one. */
    protected static void clickOn(String text) {
        GuiGraphics.DrawnText t = at(text);
        run("click " + (t.x() + 3) + " " + (t.y() + 3));
    }

    protected static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Messages shown to the player in this test. */
    protected static List<String> messages() {
        return mc().f_91074_.messages;
    }
}
