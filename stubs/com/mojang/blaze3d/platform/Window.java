// Stand-in for Minecraft's Window: the GUI-scaled size and the GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiWidth;
    private final int guiHeight;
    private final double guiScale;

    public Window(int guiWidth, int guiHeight, double guiScale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.guiScale = guiScale;
    }

    public int m_85445_() {
        return guiWidth;
    }

    public int m_85446_() {
        return guiHeight;
    }

    /** Window pixels per GUI pixel. */
    public double m_85449_() {
        return guiScale;
    }
}
