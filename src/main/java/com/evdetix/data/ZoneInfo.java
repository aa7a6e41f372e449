/*
 * Describes one city zone rectangle whose level sets its rank: 1 is the capital, 2 a mid-size
 * city, and any other value a small city.
 */
package com.evdetix.data;

public class ZoneInfo {
    public String id = "";
    public String name = "";
    public String territory = "";
    public int level; // 1=首都, 2=中型城市, 其余=小型城市
    public int x1, z1, x2, z2;
    public int color;

    public boolean isCapital() {
        return level == 1;
    }

    /**
     * Static, so callers can name a level without a ZoneInfo; 0, 3 and negative levels all map to
     * the small-city label.
     */
    public static String levelName(int level) {
        return switch (level) {
            case 1 -> "首都";
            case 2 -> "中型城市";
            default -> "小型城市";
        };
    }
}
