/*
 * Holds one territory treasury's block coordinates and whether it is flagged friendly or enemy.
 */
package com.evdetix.data;

/**
 * 一座领土国库的坐标。
 */
public class TreasuryInfo {
    public String territory = "";
    public int x, y, z;
    public boolean friendly;
    public boolean enemy;
}
