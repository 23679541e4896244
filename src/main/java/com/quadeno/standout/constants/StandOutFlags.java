package com.quadeno.standout.constants;

/**
 * Window flags, returned by StandOutWindow.getFlags(id) and tested with Utils.isSet. Each flag
 * has its own bit; a flag that only makes sense with the system decorations also carries
 * FLAG_DECORATION_SYSTEM.
 */
public class StandOutFlags {
    /** The window is framed by the system decorations (titlebar, body, corner). */
    public static final int FLAG_DECORATION_SYSTEM = 1;
    public static final int FLAG_DECORATION_CLOSE_DISABLE = FLAG_DECORATION_SYSTEM | 1 << 1;
    /** The resize corner is hidden. */
    public static final int FLAG_DECORATION_RESIZE_DISABLE = FLAG_DECORATION_SYSTEM | 1 << 2;
    /** The titlebar does not move the window. */
    public static final int FLAG_DECORATION_MOVE_DISABLE = FLAG_DECORATION_SYSTEM | 1 << 4;
    /** A drag on the body moves the window as the titlebar does. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 5;
    /** The window is kept whole on the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 9;
    /** Resizing keeps the width to height ratio of the starting size. */
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 10;
    /** Two fingers resize the window. */
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 11;
    /** The window never takes the focus. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 12;
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 13;
    /** The views of the window are not walked for compatibility fixes. */
    public static final int FLAG_FIX_COMPATIBILITY_ALL_DISABLE = 1 << 14;
    /** Neither the resize corner nor the drop-down of the window icon is wired. */
    public static final int FLAG_ADD_FUNCTIONALITY_ALL_DISABLE = 1 << 15;
    public static final int FLAG_ADD_FUNCTIONALITY_RESIZE_DISABLE = 1 << 16;
    public static final int FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE = 1 << 17;
}
