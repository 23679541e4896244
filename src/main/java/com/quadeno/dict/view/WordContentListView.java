/*
 * A list view that shows or hides a separate header view as the user scrolls its rows. A scroll
 * listener installed in onFinishInflate compares the first row's top edge between callbacks and
 * calls showHeader or hideHeader. Callers must supply the header and shadow views through the
 * setters before scrolling has any effect.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quadeno.dict.app.R;

/**
 * ListView that shows or hides a header view depending on the scroll direction
 */
public class WordContentListView extends ListView {

    /**
     * Assigned only in onFinishInflate and used to load animations, so showHeader and hideHeader
     * need inflation to have happened first.
     */
    private Context mContext;
    /**
     * Both this and mShadow must be set, or onScroll returns without doing anything.
     */
    private View mViewHeader;
    private View mShadow;

    public WordContentListView(Context context) {
        super(context);
    }

    public WordContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordContentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewHeader(View headerView) {
        this.mViewHeader = headerView;
    }

    public void setShadow(View shadow) {
        this.mShadow = shadow;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = getContext();
        setOnScrollListener(new OnScrollListener() {

            // Dead zone in pixels: the top edge must move more than this between callbacks before
            // the header is toggled.
            private final int space = 10;
            private boolean isShowHeader = false;
            private int oldFirstVisibleItem;
            // Top edge of the first row at the previous callback.
            private int oldTop = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (mViewHeader == null || mShadow == null || view != WordContentListView.this)
                    return;

                // With no child rows, currentTop is 0, which counts as the list being at rest.
                View firstVisibleView = view.getChildAt(0);
                int currentTop;
                if (firstVisibleView == null)
                    currentTop = 0;
                else
                    currentTop = firstVisibleView.getTop();


                // At the start of the list the header is always visible and the shadow under it is
                // hidden.
                if (firstVisibleItem == 0) { // First position
                    showHeader(false);
                    // When currentTop is 0 or below and no slide-in happened, the header moves
                    // with the content; for example, currentTop -30 shifts it up 30 pixels.
                    if (currentTop > 0 || isShowHeader) {
                        if (isShowHeader)
                            mViewHeader.setTranslationY(0);
                    } else {
                        mViewHeader.setTranslationY(currentTop);
                    }

                    // The flag is cleared once the first row is fully aligned again.
                    if (isShowHeader && currentTop == 0)
                        isShowHeader = false;
                    mShadow.setVisibility(View.GONE);
                    // Scroll normal
                } else {
                    mShadow.setVisibility(View.VISIBLE);

                    if (firstVisibleItem == oldFirstVisibleItem) { // Still in same
                        // Example: oldTop -40 and currentTop -25 gives -25 > -30, so the content
                        // moved down and the header slides in.
                        if (currentTop > oldTop + space) {	//	request show  view hint
                            if (isShowHeader && mViewHeader.getTranslationY() != 0) {
                                mViewHeader.setTranslationY(0);
                            }
                            showHeader(true);
                            isShowHeader = true;
                        } else if (currentTop < oldTop - space) {
                            hideHeader(true); 
                            isShowHeader = false;
                        }
                        oldTop = currentTop;
                    } else { // new pos
                        // A new first row only records its position; the header is not toggled on
                        // this callback.
                        View firtstView = view.getChildAt(0);
                        if (firtstView != null) { // Keep
                            oldFirstVisibleItem = firstVisibleItem;
                            oldTop = firtstView.getTop();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing if the header is already visible; the slide animation is used while scrolling
     * and the fade when returning to the start.
     */
    public void showHeader(boolean isAnim) {
        if (mViewHeader.getVisibility() == View.GONE) {
            mViewHeader.setVisibility(View.VISIBLE);

            if (isAnim) {
            	 mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_down_wordview));
            } else {
            	mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.mainfadein));
            }
        }
    }

    /**
     * Does nothing unless the header is visible; without animation it is hidden at once.
     */
    public void hideHeader(boolean isAnim) {
        if (mViewHeader.getVisibility() == View.VISIBLE) {
            mViewHeader.setVisibility(View.GONE);

            if (isAnim) {
                mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up_wordview));
            } 
        }
    }

}
