// Stand-in for Minecraft's KeyMapping: a key bound to a code, with pending clicks.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final int keyCode;
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** Host side: a press of the key, one pending click on every mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping m : ALL) {
            if (m.keyCode == keyCode) m.clicks++;
        }
    }

    /** Consumes one pending click. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
