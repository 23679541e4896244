/*
 * Registers itself as the list's touch listener and follows one gesture at a time. ACTION_DOWN
 * picks the row under the finger, ACTION_MOVE turns the gesture into a horizontal swipe once it
 * passes the touch slop and drags that row, and ACTION_UP or ACTION_CANCEL animates the row either
 * off screen, then calling the callback, or back into place. The pending Undoable, the popup, the
 * hide runnable and mWaitingForTouch are shared by the touch handling, the undo button and
 * dismissUndoPopup.
 */
package com.quadeno.dict.view;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quadeno.dict.app.R;

/**
 * Lets the user swipe a row of an AbsListView away. The callback removes the row and returns an
 * Undoable; an undo popup then shows its title. Tapping undo calls undo(); otherwise discard() runs
 * when the popup hides after the auto-hide delay, on the next swipe, or on dismissUndoPopup().
 * With requireTouchBeforeDismiss, the delay only starts once the list is touched again.
 */
public class SwipeDismissList implements View.OnTouchListener {

    public enum SwipeDirection {
        BOTH, START, END
    }

    public interface OnDismissCallback {
        Undoable onDismiss(AbsListView listView, int position);
    }

    /**
     * getTitle defaults to null, which leaves the popup title empty, and discard defaults to doing
     * nothing.
     */
    public abstract static class Undoable {
        public String getTitle() {
            return null;
        }

        public abstract void undo();

        public void discard() {
        }
    }

    private final AbsListView mListView;
    private final OnDismissCallback mCallback;
    private final int mSlop;
    private final long mAnimationTime;
    /**
     * mHide is posted on the main looper, where the popup and the list live.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    /**
     * Delay in milliseconds.
     */
    private int mAutoHideDelay = 5000;
    private boolean mRequireTouchBeforeDismiss = true;

    private View mDownView;
    private int mDownPosition;
    private float mDownX, mDownY;
    /**
     * mAnimating keeps new gestures away while a row animates; mWaitingForTouch marks a popup
     * whose hide delay has not started yet.
     */
    private boolean mSwiping, mAnimating, mWaitingForTouch;

    private final PopupWindow mUndoPopup;
    private final TextView mUndoTitle;
    private Undoable mUndoable;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            dismissUndoPopup();
        }
    };

    public SwipeDismissList(AbsListView listView, OnDismissCallback callback) {
        mListView = listView;
        mCallback = callback;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // This replaces any touch listener the list already had.
        listView.setOnTouchListener(this);

        View popup = LayoutInflater.from(listView.getContext()).inflate(R.layout.undo_popup, null);
        mUndoTitle = popup.findViewById(R.id.undo_popup_title);
        popup.findViewById(R.id.undo_popup_button).setOnClickListener(v -> {
            // mUndoable is cleared before dismissUndoPopup so that call doesn't discard the item
            // being undone.
            Undoable undoable = mUndoable;
            mUndoable = null;
            dismissUndoPopup();
            if (undoable != null) {
                undoable.undo();
            }
        });
        mUndoPopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    public void setAutoHideDelay(int delay) {
        mAutoHideDelay = delay;
    }

    public void setRequireTouchBeforeDismiss(boolean require) {
        mRequireTouchBeforeDismiss = require;
    }

    /** Hides the undo popup and discards the pending dismiss, if any. */
    public void dismissUndoPopup() {
        mHandler.removeCallbacks(mHide);
        mWaitingForTouch = false;
        Undoable undoable = mUndoable;
        mUndoable = null;
        if (undoable != null) {
            undoable.discard();
        }
        if (mUndoPopup.isShowing()) {
            mUndoPopup.dismiss();
        }
    }

    private boolean isAllowed(float deltaX) {
        if (mSwipeDirection == SwipeDirection.BOTH) {
            return true;
        }
        // START means left in a left-to-right layout and right in a right-to-left one; deltaX -40
        // in a left-to-right layout is towards START.
        boolean towardsStart = mListView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? deltaX > 0 : deltaX < 0;
        return towardsStart == (mSwipeDirection == SwipeDirection.START);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // With requireTouchBeforeDismiss, the first touch after a dismiss starts the hide
                // delay.
                if (mWaitingForTouch) {
                    mWaitingForTouch = false;
                    mHandler.postDelayed(mHide, mAutoHideDelay);
                }
                mDownView = null;
                mSwiping = false;
                // A touch during a row animation is left to the list.
                if (mAnimating) {
                    return false;
                }
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != AbsListView.INVALID_POSITION) {
                    // pointToPosition gives an adapter position, while children are indexed from
                    // the first visible row.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // A swipe starts only when the horizontal movement exceeds both the slop and the
                // vertical movement, in an allowed direction; otherwise the list keeps handling
                // the gesture as a scroll.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY) && isAllowed(deltaX)) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list stops its own press and scroll handling of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Dragging in a forbidden direction holds the row at 0 instead of moving it.
                    float shown = isAllowed(deltaX) ? deltaX : 0;
                    mDownView.setTranslationX(shown);
                    // The row fades linearly with distance: a 300 px row dragged 150 px has alpha
                    // 0.5.
                    mDownView.setAlpha(1 - Math.min(1f, Math.abs(shown) / mDownView.getWidth()));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView == null || !mSwiping) {
                    mDownView = null;
                    return false;
                }
                final View view = mDownView;
                final int position = mDownPosition;
                float deltaX = event.getRawX() - mDownX;
                mDownView = null;
                mSwiping = false;
                mAnimating = true;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && isAllowed(deltaX)
                        && Math.abs(deltaX) > view.getWidth() / 3) {
                    // The row leaves in the direction of the swipe, and performDismiss runs once
                    // the animation ends.
                    view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0)
                            .setDuration(mAnimationTime).withEndAction(() -> performDismiss(view, position));
                } else {
                    view.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
                            .withEndAction(() -> mAnimating = false);
                }
                return true;
            }
        }
        return false;
    }

    private void performDismiss(View view, int position) {
        // Only one dismiss is pending at a time: the previous one is made final first.
        dismissUndoPopup();
        mUndoable = mCallback.onDismiss(mListView, position);
        // The view is reset because the list may reuse it for another row after the callback
        // changes the data.
        view.setTranslationX(0);
        view.setAlpha(1);
        mAnimating = false;
        // A null Undoable means no popup is shown and nothing is left to discard.
        if (mUndoable == null) {
            return;
        }
        mUndoTitle.setText(mUndoable.getTitle());
        // Shown centred, 16 dp above the bottom of the list's window.
        mUndoPopup.showAtLocation(mListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (16 * mListView.getResources().getDisplayMetrics().density));
        if (mRequireTouchBeforeDismiss) {
            mWaitingForTouch = true;
        } else {
            mHandler.postDelayed(mHide, mAutoHideDelay);
        }
    }
}
