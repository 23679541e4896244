/*
 * Builds a styled TextView bubble from a ToolTip and adds it to the parent, either at once (show)
 * or after a delay posted on the parent (showDelayed). Once added, it is positioned by place()
 * after every layout. place() reads the anchor's and the parent's window locations, picks the
 * bubble's spot from the gravity, and moves the bubble there with translation. A tap or remove()
 * detaches the bubble and cancels any pending delayed show.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A tool tip bubble laid over parent next to anchor, on the side that gravity names (TOP, BOTTOM,
 * LEFT/START or RIGHT/END), kept inside the parent's width. A tap removes it and tells the
 * listener.
 */
public class ToolTipView {

    public interface OnToolTipClickedListener {
        void onToolTipClicked(ToolTipView toolTipView);
    }

    private final View mAnchor;
    private final ViewGroup mParent;
    private final int mGravity;
    private final TextView mBubble;
    private OnToolTipClickedListener mListener;

    /**
     * Kept as one instance so that remove() can cancel a pending showDelayed, since
     * removeCallbacks matches the posted Runnable by identity.
     */
    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    private ToolTipView(Builder builder) {
        mAnchor = builder.anchor;
        mParent = builder.parent;
        mGravity = builder.gravity;
        ToolTip toolTip = builder.toolTip;

        mBubble = new TextView(builder.context);
        mBubble.setText(toolTip.text);
        mBubble.setTextColor(toolTip.textColor);
        // A size of zero or less keeps the TextView's default size. A positive size is taken in
        // raw pixels, not scaled.
        if (toolTip.textSize > 0) {
            mBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolTip.textSize);
        }
        mBubble.setPadding(toolTip.paddingLeft, toolTip.paddingTop, toolTip.paddingRight, toolTip.paddingBottom);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.backgroundColor);
        background.setCornerRadius(toolTip.cornerRadius);
        mBubble.setBackground(background);
        // The bubble is removed before the listener runs, so the listener sees it already detached
        // from the parent.
        mBubble.setOnClickListener(v -> {
            remove();
            if (mListener != null) {
                mListener.onToolTipClicked(ToolTipView.this);
            }
        });
        // Placed after each layout, when the sizes of bubble and anchor are known.
        mBubble.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
    }

    public void setOnToolTipClickedListener(OnToolTipClickedListener listener) {
        mListener = listener;
    }

    public void show() {
        // The parent check makes repeated calls harmless. A second show, or a delayed show firing
        // while the bubble is attached, adds nothing, whereas addView would throw for a view that
        // already has a parent.
        if (mBubble.getParent() == null) {
            mParent.addView(mBubble, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void showDelayed(long delay) {
        mParent.postDelayed(mShow, delay);
    }

    public void remove() {
        // Cancelling the posted show first means a remove() before the delay ends also keeps the
        // bubble from appearing later.
        mParent.removeCallbacks(mShow);
        mParent.removeView(mBubble);
    }

    private void place() {
        int[] anchor = new int[2];
        int[] parent = new int[2];
        mAnchor.getLocationInWindow(anchor);
        mParent.getLocationInWindow(parent);
        // The anchor's offset inside the parent is the difference of the two window locations.
        int ax = anchor[0] - parent[0], ay = anchor[1] - parent[1];
        int aw = mAnchor.getWidth(), ah = mAnchor.getHeight();
        int bw = mBubble.getWidth(), bh = mBubble.getHeight();

        // Both axes start centred on the anchor, and an axis whose gravity names no side stays
        // centred. For example, ax 100, aw 40 and bw 80 give x = 100 + (40 - 80) / 2 = 80.
        int x = ax + (aw - bw) / 2;
        int y = ay + (ah - bh) / 2;
        // Resolves START and END to LEFT or RIGHT by the parent's layout direction, so the switch
        // below only needs the absolute sides.
        int gravity = Gravity.getAbsoluteGravity(mGravity, mParent.getLayoutDirection());
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                // The bubble's bottom edge meets the anchor's top edge.
                y = ay - bh;
                break;
            case Gravity.BOTTOM:
                y = ay + ah;
                break;
        }
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                // The bubble's right edge meets the anchor's left edge.
                x = ax - bw;
                break;
            case Gravity.RIGHT:
                x = ax + aw;
                break;
        }
        // Clamps only horizontally, to 0..parentWidth - bw. With a parent width of 300 and bw 80,
        // x 250 becomes 220 and x -10 becomes 0; y is left as computed.
        x = Math.max(0, Math.min(x, mParent.getWidth() - bw));
        // Translation is the offset from where the parent laid the bubble out, so the bubble lands
        // at x, y in parent coordinates. Setting translation requests no new layout, so the layout
        // listener is not triggered again.
        mBubble.setTranslationX(x - mBubble.getLeft());
        mBubble.setTranslationY(y - mBubble.getTop());
    }

    /**
     * The constructor reads toolTip's fields and place() reads the anchor and parent, so all three
     * must be set before build. Gravity defaults to BOTTOM.
     */
    public static class Builder {
        private final Context context;
        private View anchor;
        private ViewGroup parent;
        private ToolTip toolTip;
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder withParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder withToolTip(ToolTip toolTip) {
            this.toolTip = toolTip;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public ToolTipView build() {
            return new ToolTipView(this);
        }
    }
}
