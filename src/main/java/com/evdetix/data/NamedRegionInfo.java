/*
 * Describes a named map rectangle typed as a public area or as high seas, with corners, a label
 * anchor and a color; the size methods count blocks inclusively.
 */
package com.evdetix.data;

public class NamedRegionInfo {
    public String id = "";
    public String name = "";
    public String type = "public";
    public String typeName = "公共区域";
    public int x1, z1, x2, z2;
    public int centerX, centerZ;
    public int color = 0x9AA0A6;

    public boolean isHighSeas() {
        return "high_seas".equals(type);
    }

    /**
     * Inclusive width, so x1=0 and x2=15 give 16, assuming the corners were sent with x1 <= x2.
     */
    public int sizeX() {
        return x2 - x1 + 1;
    }

    public int sizeZ() {
        return z2 - z1 + 1;
    }
}
