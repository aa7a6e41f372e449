/*
 * Holds one land plot from a snapshot: identity, owner, territory, zone and city, corners, chunk
 * count and color, plus helpers that treat an empty or null city as unassigned.
 */
package com.evdetix.data;

public class PlotInfo {
    public String id = "";
    public String name = "";
    public String owner = "";
    public String ownerUuid = "";
    public String territory = "";
    public String zoneId = "";
    /** 所属城邦；空表示未划区。 */
    public String city = "";
    public int x1, z1, x2, z2;
    public int chunks;
    public int color;

    public boolean hasCity() {
        return city != null && !city.isEmpty();
    }

    public String cityLabel() {
        return hasCity() ? city : "未划区";
    }
}
