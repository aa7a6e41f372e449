/*
 * Maps between world X/Z and pixels: the centre maps to the middle of the canvas, and scale is
 * pixels per block. The toWorld methods invert toScreen; a scale of zero makes them divide by
 * zero. Example: centre 100, scale 2, canvas 200 sends world 110 to pixel 120.
 */
package com.evdetix.client;

/** 世界坐标 ↔ 屏幕坐标 变换（画面像素）。 */
public class ViewTransform {
    public double centerX, centerZ;
    public double scale;  // 每方块多少像素

    public ViewTransform(double centerX, double centerZ, double scale) {
        this.centerX = centerX; this.centerZ = centerZ; this.scale = scale;
    }

    public double toScreenX(double worldX, double canvasW) {
        return (worldX - centerX) * scale + canvasW / 2.0;
    }
    public double toScreenZ(double worldZ, double canvasH) {
        return (worldZ - centerZ) * scale + canvasH / 2.0;
    }
    public double toWorldX(double screenX, double canvasW) {
        return centerX + (screenX - canvasW / 2.0) / scale;
    }
    public double toWorldZ(double screenY, double canvasH) {
        return centerZ + (screenY - canvasH / 2.0) / scale;
    }
}
