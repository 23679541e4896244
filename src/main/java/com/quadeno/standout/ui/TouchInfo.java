package com.quadeno.standout.ui;

/**
 * The state of the touch gesture a window is going through: where a drag started and last was,
 * and the size, finger distance and scale of a pinch.
 */
public class TouchInfo {
    public int firstX, firstY, lastX, lastY;
    public int firstWidth, firstHeight;
    public double dist, scale;
    /** Width over height, fixed when the window is built. */
    public float ratio;
    public boolean moving;
}
