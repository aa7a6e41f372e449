// Stand-in for Minecraft's MouseHandler: the cursor position.
package net.minecraft.client;

/** The cursor in window pixels: GUI pixels times the GUI scale (Minecraft.GUI_SCALE). */
public class MouseHandler {
    private double x, y;

    /** In window pixels. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double m_91589_() {
        return x;
    }

    public double xpos() {
        return m_91589_();
    }

    public double m_91594_() {
        return y;
    }

    public double ypos() {
        return m_91594_();
    }
}
