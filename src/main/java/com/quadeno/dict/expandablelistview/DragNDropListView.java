package com.quadeno.dict.expandablelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose child rows are dragged by their handle view (setDragHandleId). A
 * drag starts only on a handle that is shown and not clickable (the adapter's move mode; in menu
 * mode the same view is a button). The picked row follows the finger; on release the adapter's
 * onPick(from) and onDrop(from, to) get {group, child} positions, to being the row under the
 * finger (a group's header counts as its first child).
 */
public class DragNDropListView extends ExpandableListView {

    private int mDragHandleId;
    private int[] mDragFrom;
    private Bitmap mDragBitmap;
    private int mDragOffset;
    private int mDragY;
    private final Paint mDragPaint = new Paint();

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == null) {
            return super.onTouchEvent(ev);
        }
        mDragY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Near the top or bottom edge the list scrolls, so rows off screen can be reached.
                int step = mDragBitmap.getHeight();
                if (mDragY < getHeight() / 8) {
                    smoothScrollBy(-step, 100);
                } else if (mDragY > getHeight() * 7 / 8) {
                    smoothScrollBy(step, 100);
                }
                break;
            case MotionEvent.ACTION_UP:
                int[] from = mDragFrom;
                int[] to = positionAt(mDragY);
                stopDrag();
                ((DragNDropAdapter) getExpandableListAdapter()).onDrop(from, to);
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
        }
    }

    /**
     * Picks the child row under (x, y) when the touch is on its drag handle.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        long packed = getExpandableListPosition(position);
        if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE || handle.isClickable()) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, rect);
        rect.offset(row.getLeft(), row.getTop());
        if (!rect.contains(x, y)) {
            return false;
        }

        mDragFrom = new int[]{getPackedPositionGroup(packed), getPackedPositionChild(packed)};
        ((DragNDropAdapter) getExpandableListAdapter()).onPick(mDragFrom);
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragPaint.setAlpha(180);
        mDragOffset = y - row.getTop();
        mDragY = y;
        invalidate();
        return true;
    }

    private void stopDrag() {
        mDragFrom = null;
        mDragBitmap = null;
        invalidate();
    }

    /**
     * The {group, child} of the row at y; above the first row or below the last, that row's.
     */
    private int[] positionAt(int y) {
        int position = getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        long packed = getExpandableListPosition(position);
        int child = getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD ? getPackedPositionChild(packed) : 0;
        return new int[]{getPackedPositionGroup(packed), child};
    }
}
