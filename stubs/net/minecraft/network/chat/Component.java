// Stand-in for Minecraft's Component: plain literal text only.
package net.minecraft.network.chat;

/**
 * Minecraft's Component is an interface; this stub is a class.
 */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public static Component literal(String text) {
        return m_237113_(text);
    }

    public String getString() {
        return text;
    }
}
