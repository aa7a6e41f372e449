/*
 * Holds an immutable point with integer x and z coordinates, plus a name, suffix, color and type,
 * all fixed by the constructor.
 */
package com.evdetix.data;

public class Waypoint {
    public final String name;
    public final String suffix;
    public final int x, z;
    public final int color;
    public final String type;

    public Waypoint(String name, String suffix, int x, int z, int color, String type) {
        this.name = name;
        this.suffix = suffix;
        this.x = x;
        this.z = z;
        this.color = color;
        this.type = type;
    }
}
