package com.quadeno.dict.sliding;

/**
 * The side menu an activity implementing SlidingActivityBase hosts. The app shows its menu with
 * its own drawer, so nothing of this class is used but its name.
 */
public class SlidingMenu {
}
