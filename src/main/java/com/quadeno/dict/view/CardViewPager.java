/*
 * A ViewPager of cards that turns single taps into actions. A tap inside a close-button area,
 * computed from display metrics, removes the card through the Controller's main activity. Any
 * other tap is reported to the item click listener with the current page. Each page view carries
 * its position as a tag, written by setViewPosition and read back by getPosition and
 * getCurrentView. setInterceptTouch lets the pager take every touch away from its child views.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.app.R;
import com.quadeno.dict.controller.Controller;

public class CardViewPager extends ViewPager {

    /**
     * Tag key under which each page view stores its adapter position.
     */
    private static final int KEY_TAG_POSITION = R.id.id_position;

    private boolean mInterceptTouch = false;

    /**
     * Screen-space area of the close button. It stays empty (all zero) until setDisplayMetrics
     * runs, so no tap can hit it before then.
     */
    private final RectF mRectCloseBtn = new RectF();

    private final GestureDetector mGestureDetector;

    private DisplayMetrics mDisplayMetrics;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * The view must have been tagged through setViewPosition first; an untagged view yields a null
     * tag, which cannot be unboxed to int.
     */
    public static int getPosition(View view) {
        Object tag = view.getTag(KEY_TAG_POSITION);
        return (int) tag;
    }

    public static void setViewPosition(View view, int position) {
        view.setTag(KEY_TAG_POSITION, position);
    }

    public CardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public void setInterceptTouch(boolean interceptTouch) {
        mInterceptTouch = interceptTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true routes the whole gesture to this pager's onTouchEvent, so child views get
        // no touches.
        if (mInterceptTouch) { return true; }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, and ViewPager's own swipe handling is skipped only
        // when the detector reports the event as handled.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;

        int top = getStatusBarHeight();
        // The extra 10 pixels make the hit area larger than the button's dimension.
        float diameter = getResources().getDimension(R.dimen.wod_content_btn_close) + 10;

        // Example: width 1080, status bar 63 and dimension 40 give diameter 50 and the area left
        // 1010, top 63, right 1060, bottom 113, which sits 20 pixels in from the right edge.
        mRectCloseBtn.top = top;
        mRectCloseBtn.bottom = top + diameter;
        mRectCloseBtn.left = width - diameter - 20;
        mRectCloseBtn.right = (width - 20);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when the resource is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() != 0) {
                float x = e.getX();
                float y = e.getY();

                // The tap is tested as a zero-size rectangle, so this is true only when the point
                // lies strictly inside the close area.
                if (mRectCloseBtn.intersects(x, y, x, y)) {
                    Log.e("mRectCloseBtn", "+++++++++++++++++");
                    Controller.getInstance().getMainActivity().removeWod();
                    return true;
                }

                if (mOnItemClickListener != null) {
                    // Parent, view and id are passed as null, null and 0, so only the position
                    // carries meaning.
                    mOnItemClickListener.onItemClick(null, null, getCurrentItem(), 0);
                    return true;
                }
            }

            return false;
        }

    }

    public View getCurrentView() {
        View currentView;
        // Finds the child whose position tag equals the current item and returns null when no
        // child matches.
        for (int i = (getChildCount() - 1); i >= 0; i--) {
            currentView = getChildAt(i);
            if (getPosition(currentView) == getCurrentItem())
                return currentView;
        }
        return null;
    }

}
