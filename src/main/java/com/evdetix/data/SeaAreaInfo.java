/*
 * Describes one sea area rectangle tied to a territory, with a label anchor, a color and inclusive
 * block sizes.
 */
package com.evdetix.data;

public class SeaAreaInfo {
    public String id = "";
    public String name = "";
    public String territory = "";
    public int x1, z1, x2, z2;
    public int centerX, centerZ;
    public int color = 0x2FA8C8;

    public int sizeX() {
        return x2 - x1 + 1;
    }

    public int sizeZ() {
        return z2 - z1 + 1;
    }
}
