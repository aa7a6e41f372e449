// Stand-in for Minecraft's Minecraft: the client singleton, only what EvdeTix calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    /** Window pixels per GUI pixel. */
    public static final double GUI_SCALE = 2.0;

    private static Minecraft instance;

    // Each pair (SRG name, official name) is always set together.
    public Screen f_91080_, screen;
    public LocalPlayer f_91074_, player;
    public ClientLevel f_91073_, level;
    public final Font f_91062_, font;
    public final MouseHandler f_91067_, mouseHandler;

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ClientPacketListener connection;

    /** Makes the client, which becomes the instance, with a GUI of this size in GUI pixels. */
    public Minecraft(int guiWidth, int guiHeight) {
        window = new Window(guiWidth, guiHeight, GUI_SCALE);
        f_91062_ = font = new Font();
        f_91067_ = mouseHandler = new MouseHandler();
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public void setPlayer(LocalPlayer player) {
        f_91074_ = this.player = player;
    }

    public void setLevel(ClientLevel level) {
        f_91073_ = this.level = level;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Shows a screen sized to the GUI; null closes the open one. */
    public void m_91152_(Screen screen) {
        f_91080_ = this.screen = screen;
        if (screen != null) screen.open(this, window.m_85445_(), window.m_85446_());
    }

    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    public Window m_91268_() {
        return window;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** Null until the host sets a connection. */
    public ClientPacketListener m_91403_() {
        return connection;
    }
}
