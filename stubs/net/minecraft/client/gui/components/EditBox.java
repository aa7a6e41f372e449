// Stand-in for Minecraft's EditBox: a one-line text field that really edits.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox {
    private final Font font;
    private int x, y, width;
    private final int height;
    private String value = "";
    private int maxLength = 32;
    private boolean focused;
    private int cursor;
    /** Index of the first character shown. */
    private int displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String m_94155_() {
        return value;
    }

    public String getValue() {
        return m_94155_();
    }

    /** Sets the text, cut to the max length, with the cursor at its end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    /** Sets the max length, cutting a longer text. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value);
    }

    public void setMaxLength(int length) {
        m_94199_(length);
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public void setFocused(boolean focused) {
        m_93692_(focused);
    }

    public boolean m_93696_() {
        return focused;
    }

    public boolean isFocused() {
        return m_93696_();
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void setX(int x) {
        m_252865_(x);
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public void setY(int y) {
        m_253211_(y);
    }

    public void m_93674_(int width) {
        this.width = width;
    }

    public void setWidth(int width) {
        m_93674_(width);
    }

    /** Is mouse over. */
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A click inside focuses the box and is taken; a click outside unfocuses it. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, button);
    }

    /** Types a printable character at the cursor while focused; a full box takes it but stays unchanged. */
    public boolean m_5534_(char c, int modifiers) {
        if (!focused || c < ' ' || c == 127 || c == '\u00A7') return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + c + value.substring(cursor);
            cursor++;
        }
        return true;
    }

    public boolean charTyped(char c, int modifiers) {
        return m_5534_(c, modifiers);
    }

    /** Takes the editing keys while focused: backspace, delete, left, right, home, end. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return m_7933_(keyCode, scanCode, modifiers);
    }

    /** Frame, the part of the text that fits (scrolled to keep the cursor in view), and the cursor when focused. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        int room = width - 8;
        displayPos = Math.min(displayPos, cursor);
        while (font.m_92895_(value.substring(displayPos, cursor)) > room) displayPos++;
        String shown = value.substring(displayPos);
        while (font.m_92895_(shown) > room) shown = shown.substring(0, shown.length() - 1);
        int textX = x + 4, textY = y + (height - 8) / 2;
        g.m_280488_(font, shown, textX, textY, 0xFFE0E0E0);
        if (focused) {
            int cursorX = textX + font.m_92895_(value.substring(displayPos, cursor));
            g.m_280509_(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_88315_(g, mouseX, mouseY, partialTick);
    }
}
