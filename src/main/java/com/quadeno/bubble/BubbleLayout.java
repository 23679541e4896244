package com.quadeno.bubble;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import com.quadeno.dict.app.R;

/**
 * The floating bubble. Its owner moves it with the finger; on release it can glide to the
 * nearer side wall, and a drop on the trash target removes it.
 */
public class BubbleLayout extends BubbleBaseLayout {
    private OnBubbleRemoveListener onBubbleRemoveListener;
    private boolean shouldStickToWall = true;
    private boolean onHold;
    private boolean clickedToOpen;
    /** The x a bubble at the right wall has: the display width less the bubble's width. */
    private int width;

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        onBubbleRemoveListener = listener;
    }

    void notifyBubbleRemoved() {
        if (onBubbleRemoveListener != null) {
            onBubbleRemoveListener.onBubbleRemoved(this);
        }
    }

    public void setShouldStickToWall(boolean shouldStick) {
        this.shouldStickToWall = shouldStick;
    }

    /** Held while a finger is on it; the coordinator lets go of it on release. */
    public void setBubbleOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    /** Set once the bubble has been tapped open; it ends a repeating popup animation. */
    public void setClickedToOpen(boolean clickedToOpen) {
        this.clickedToOpen = clickedToOpen;
    }

    public void updateSize() {
        width = getContext().getResources().getDisplayMetrics().widthPixels - getWidth();
    }

    /**
     * Pops the bubble up to draw the eye (nothing while a finger holds it). With repeat, it pops
     * again after each run until the bubble is tapped open.
     */
    public void playAnimationPopup(final boolean repeat) {
        if (onHold) {
            return;
        }
        clickedToOpen = false;
        Animator animator = AnimatorInflater.loadAnimator(getContext(), R.animator.bubble_popup_animator);
        animator.setTarget(this);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (repeat && !clickedToOpen && isAttachedToWindow()) {
                    animation.start();
                }
            }
        });
        animator.start();
    }

    /** Glides to the left or right wall, whichever the bubble's middle is nearer to. */
    public void goToWall() {
        if (!shouldStickToWall || getViewParams() == null || getWindowManager() == null) {
            return;
        }
        final int targetX = getViewParams().x + getWidth() / 2 >= (width + getWidth()) / 2 ? width : 0;
        ValueAnimator animator = ValueAnimator.ofInt(getViewParams().x, targetX);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            if (isAttachedToWindow()) {
                getViewParams().x = (int) animation.getAnimatedValue();
                getWindowManager().updateViewLayout(BubbleLayout.this, getViewParams());
            }
        });
        animator.start();
    }
}
