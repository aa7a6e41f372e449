// Stand-in for Minecraft's Axis: rotations about the positive Z axis.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {
    /** Positive Z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf m_252961_(float radians);
}
