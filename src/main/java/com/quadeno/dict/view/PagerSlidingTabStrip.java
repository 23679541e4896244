/*
 * setViewPager builds one TextView tab per adapter page and registers a page listener. Its scroll
 * callback stores the position and offset that onDraw uses to slide the indicator between tabs,
 * and its selection callback restyles the tabs. Each setter stores its value and then either
 * redraws or reapplies the styles to every existing tab, so the setters work before or after
 * setViewPager. The indicator is a filled rectangle along the bottom edge.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One tab per page of a ViewPager (the adapter's page titles), with an indicator under the current
 * tab that follows the pager's scrolling. A tab tap selects its page. With tab switch on, the
 * current tab's text has the text colour and the others the deactivate colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mPager;

    private int mIndicatorHeight;
    private static final int TEXT_COLOR = Color.WHITE;
    private int mDeactivateTextColor = Color.WHITE;
    private float mTextSize;
    private boolean mAllCaps = true;
    private boolean mShouldExpand;
    private boolean mTabSwitch;

    private int mCurrentPosition;
    private float mCurrentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to the strip's width when the tabs are narrower,
        // which is what lets shouldExpand share that width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; the indicator is drawn there, so drawing must be
        // switched on.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        // Default is 3 dp; at density 2 that is 6 px.
        mIndicatorHeight = (int) (3 * density);
        // Default is 14 sp converted to px, because updateTabStyles applies the size in px.
        mTextSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        mIndicatorPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The pager must already have its adapter, because getAdapter's result is dereferenced
        // below without a check.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the scroll and positionOffset its fraction
                // towards the next page, from 0 to 1.
                mCurrentPosition = position;
                mCurrentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles();
            }
        });
        // Tabs from an earlier call are dropped before the row is rebuilt.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            // position is a final copy of i, so each click lambda keeps its own page index.
            tab.setOnClickListener(v -> mPager.setCurrentItem(position));
            mTabsContainer.addView(tab);
        }
        // The indicator sits on the current page with no offset until the first scroll callback
        // arrives.
        mCurrentPosition = pager.getCurrentItem();
        mCurrentOffset = 0;
        updateTabStyles();
    }

    public void setIndicatorHeight(int height) {
        mIndicatorHeight = height;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(int px) {
        mTextSize = px;
        updateTabStyles();
    }

    public void setDeactivateTextColor(int color) {
        mDeactivateTextColor = color;
        updateTabStyles();
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
        updateTabStyles();
    }

    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setTabSwitch(boolean tabSwitch) {
        mTabSwitch = tabSwitch;
        updateTabStyles();
    }

    private void updateTabStyles() {
        // Without a pager no tabs exist, so the 0 fallback only avoids dereferencing null.
        int selected = mPager == null ? 0 : mPager.getCurrentItem();
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            // Width 0 with weight 1 splits the row equally among the tabs; otherwise each tab is
            // as wide as its text plus padding.
            tab.setLayoutParams(mShouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setAllCaps(mAllCaps);
            // With tab switch off, every tab gets the text colour; with it on, only the selected
            // tab does.
            tab.setTextColor(!mTabSwitch || i == selected ? TEXT_COLOR : mDeactivateTextColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index out of range, for example before setViewPager or
        // with no pages, and nothing is drawn then.
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Edges are interpolated towards the next tab: with the current tab at 0..100, the next at
        // 100..180 and offset 0.5, left becomes 50 and right 140.
        if (next != null && mCurrentOffset > 0) {
            left += (next.getLeft() - left) * mCurrentOffset;
            right += (next.getRight() - right) * mCurrentOffset;
        }
        // Tab edges are in the strip's content coordinates, so the indicator scrolls along with
        // the tabs.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
