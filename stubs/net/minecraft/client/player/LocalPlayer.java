// Stand-in for Minecraft's LocalPlayer: a position and yaw, and the messages shown to the player.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    /** Every message shown to the player, oldest first. */
    public final List<String> messages = new ArrayList<>();
    private final double x, y, z;
    private final float yaw;

    public LocalPlayer(double x, double y, double z, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public double m_20185_() {
        return x;
    }

    public double getX() {
        return m_20185_();
    }

    public double m_20186_() {
        return y;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return z;
    }

    public double getZ() {
        return m_20189_();
    }

    public float m_146908_() {
        return yaw;
    }

    public float getYRot() {
        return m_146908_();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** Prints "message <text>"; overlay (action bar or chat) makes no difference here. */
    public void m_5661_(Component message, boolean overlay) {
        messages.add(message.getString());
        System.out.println("message " + message.getString());
    }

    public void displayClientMessage(Component message, boolean overlay) {
        m_5661_(message, overlay);
    }
}
