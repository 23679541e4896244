package com.quadeno.dict.sliding;

/**
 * The content view of a SlidingMenu. Only its page listener is used.
 */
public class CustomViewAbove {

    /**
     * Told when the content slides over the menu (page 0) or back (page 1).
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }
}
