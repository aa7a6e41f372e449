// Stand-in for Minecraft's Screen: only what EvdeTix and the stand-in host call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Each SRG-named member calls its official twin, so a subclass may override either name and the
 * host reaches it through the SRG name.
 */
public class Screen {
    public final Component title;
    // Each pair (SRG name, official name) is always set together.
    public Font f_96547_, font;
    public Minecraft f_96541_, minecraft;
    public int f_96543_, width;
    public int f_96544_, height;
    private EditBox focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Host side (Minecraft.setScreen calls it): sizes the screen and runs its init. */
    public void open(Minecraft minecraft, int width, int height) {
        f_96541_ = this.minecraft = minecraft;
        f_96547_ = font = minecraft.f_91062_;
        f_96543_ = this.width = width;
        f_96544_ = this.height = height;
        m_7856_();
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        render(g, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Render background: darkens the whole screen. */
    public void m_280273_(GuiGraphics g) {
        renderBackground(g);
    }

    public void renderBackground(GuiGraphics g) {
        g.m_280509_(0, 0, width, height, 0xC0101010);
    }

    /** Set focused: the given box (or none) becomes the one focused child. */
    public void m_7522_(EditBox box) {
        if (focused != null) focused.m_93692_(false);
        focused = box;
        if (box != null) box.m_93692_(true);
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, delta);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return keyPressed(keyCode, scanCode, modifiers);
    }

    /** Escape closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            minecraft.m_91152_(null);
            return true;
        }
        return false;
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return charTyped(codePoint, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }
}
