/*
 * Checks that ViewTransform maps world coordinates to screen pixels around the canvas centre, and
 * that converting back returns the same coordinates.
 */
package com.evdetix.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ViewTransformTest {
    @Test
    void worldAndScreenRoundTripAroundTheCanvasCentre() {
        ViewTransform v = new ViewTransform(100, -50, 0.6);
        // X: the canvas centre is 960/2 = 480, and 10 blocks times 0.6 adds 6, giving 486. Z:
        // 540/2 = 270, and -5 blocks times 0.6 gives -3, so 267.
        assertEquals(480 + 6, v.toScreenX(110, 960), 1e-9, "10 blocks east at 0.6 px a block");
        assertEquals(270 - 3, v.toScreenZ(-55, 540), 1e-9);
        for (double w : new double[]{-1234.5, 0, 77.25}) {
            assertEquals(w, v.toWorldX(v.toScreenX(w, 960), 960), 1e-9);
            assertEquals(w, v.toWorldZ(v.toScreenZ(w, 540), 540), 1e-9);
        }
    }
}
