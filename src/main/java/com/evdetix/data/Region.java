/*
 * Stores one territory rectangle with owner, color and war flag; the constructor sorts the
 * corners, while the display name and label anchor stay mutable for later filling.
 */
package com.evdetix.data;

public class Region {
    public final String name;
    public final String owner;
    public final int x1, z1, x2, z2;
    public final int color;
    public final boolean war;
    public String displayName = "";
    // 文字标签锚点
    public int centerX, centerZ;

    /**
     * Corners may arrive in any order: (10, 5) and (-3, 20) become x1=-3, z1=5, x2=10, z2=20.
     */
    public Region(String name, String owner, int cornerX1, int cornerZ1, int cornerX2, int cornerZ2, int color, boolean war) {
        this.name = name;
        this.owner = owner;
        this.x1 = Math.min(cornerX1, cornerX2);
        this.z1 = Math.min(cornerZ1, cornerZ2);
        this.x2 = Math.max(cornerX1, cornerX2);
        this.z2 = Math.max(cornerZ1, cornerZ2);
        this.color = color;
        this.war = war;
    }

    /**
     * Prefers a non-empty display name and otherwise uses the name.
     */
    public String label() {
        return displayName != null && !displayName.isEmpty() ? displayName : name;
    }
}
