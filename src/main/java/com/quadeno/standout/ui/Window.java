/*
 * Hosts one floating quick-search window for a StandOutWindow service, which supplies its layout
 * params, flags and body view and receives the touch, key, focus and resize events forwarded from
 * here. The window switches between a full search panel held in content and a draggable bubble
 * held in smallContent, saving the panel geometry in the data Bundle when it shrinks and restoring
 * it when it expands. Every size or position change goes through Editor, which clamps the values
 * and pushes them to the service on commit. The decorated panel connects an autocomplete search
 * box to a SearchModule and a dictionary-select popup, and both read and write shared state in
 * Util and WorkbenchApp.
 */
package com.quadeno.standout.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.bubble.BubbleBaseLayout;
import com.quadeno.bubble.BubbleLayout;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.SearchModule;
import com.quadeno.dict.core.Structure;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.spelling.SpellingView;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.ShortWordListAdapter;
import com.quadeno.standout.StandOutWindow;
import com.quadeno.standout.StandOutWindow.StandOutLayoutParams;
import com.quadeno.standout.Utils;
import com.quadeno.standout.constants.StandOutFlags;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Implements OnItemClickListener so that taps on autocomplete suggestions arrive in onItemClick
 * below.
 */
@SuppressLint({"ViewConstructor"})
public class Window extends FrameLayout implements OnItemClickListener {
    static final String TAG = "Window";
    // Values meant for the public visibility field; callers keep that field, since nothing in this
    // class assigns it.
    public static final int VISIBILITY_GONE = 0;
    public static final int VISIBILITY_TRANSITION = 2;
    public static final int VISIBILITY_VISIBLE = 1;
    private TextView btnChangeDict;
    // Set to the concrete service class in the constructor.
    public Class<? extends StandOutWindow> cls;
    // Per-window state keyed by WindowDataKeys: showSmallContent writes the four BEFORE_MINIMIZE
    // entries, and showLargeContent and onConfigurationChanged read IS_MAXIMIZED.
    public Bundle data;
    // Changed only by onFocus, which restores the old value when the service cancels the change.
    public boolean focused;
    public int id;
    // The owning service; it is null only through the one-argument constructor, and every method
    // except getLayoutParams assumes it is set.
    private final StandOutWindow mContext;
    private LayoutInflater mLayoutInflater;
    // The service-provided params, returned by getLayoutParams before the window is attached and
    // overwritten there from stored quick-search properties.
    public StandOutLayoutParams originalParams;
    // Holds the pinch state (scale, dist, firstWidth, firstHeight), the aspect ratio Editor uses
    // and the moving flag cleared on bubble release.
    public TouchInfo touchInfo;
    public int visibility;
    String searchText;
    String lastText;
    // Recomputed by getName: true when the active dictionary type has at least one active
    // dictionary; starts true before the first scan.
    private boolean hasActive = true;
    private RelativeLayout viewSelectDict;
    private ListView lvSpinner;
    private NewRobotoTextView moreText;
    private PopupWindow mPopup;
    private DictSelectAdapter lvAdapter;
    // StandOutFlags bitmask from the service, always tested with Utils.isSet.
    public int flags;
    // onConfigurationChanged swaps these two so that width is the longer side in landscape.
    int originalWidth;
    int originalHeight;
    // The minimum sizes are zeroed in bubble mode and restored from these two fields by
    // showLargeContent; getContentWidth and getContentHeight also report them.
    int originalMinWidth;
    int originalMinHeight;
    // Usable display size; the height has 25 dp subtracted, computed in the constructor and again
    // on every configuration change.
    int displayWidth;
    int displayHeight;
    // Raw coordinates of the last press on the bubble, used for the 10-pixel tap threshold on
    // release.
    int lastTouchX;
    int lastTouchY;
    // The panel view that bubble mode hides; either the inflated decorations or a plain frame.
    View content = null;
    // Gates pinch resizing in onTouchEvent; nothing in this class changes it.
    boolean resizable = true;
    private CustomAutoCompleteTextView mAutoCompleteTV;
    private SearchModule mSearchModule;
    // True after showSmallContent and false after showLargeContent.
    public boolean isSmallContent = false;
    // Points to the same BubbleLayout as smallContent, because getSmallContent returns that field.
    public BubbleBaseLayout mSmallContent = null;
    public BubbleLayout smallContent = null;
    // Press position and bubble origin captured on ACTION_DOWN; each drag step is measured from
    // them.
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;
    // Set by showLargeContent: true when the trimmed Util.clipText is non-empty and differs from
    // Util.QSlastCBText.
    boolean isNewCB = false;
    // Count of space-separated tokens in the first 300 characters of Util.clipText, including
    // empty tokens between doubled spaces.
    int wordCount = 0;
    View footer = null;

    NewRobotoTextView textViewItem;

    // Of these keys, this class uses only IS_MAXIMIZED and the four BEFORE_MINIMIZE keys.
    public static class WindowDataKeys {
        public static final String HEIGHT_BEFORE_MAXIMIZE = "heightBeforeMaximize";
        public static final String HEIGHT_BEFORE_MINIMIZE = "heightBeforeMinimize";
        public static final String IS_MAXIMIZED = "isMaximized";
        public static final String IS_RESIZED = "isResized";
        public static final String WIDTH_BEFORE_MAXIMIZE = "widthBeforeMaximize";
        public static final String WIDTH_BEFORE_MINIMIZE = "widthBeforeMinimize";
        public static final String X_BEFORE_MAXIMIZE = "xBeforeMaximize";
        public static final String X_BEFORE_MINIMIZE = "xBeforeMinimize";
        public static final String Y_BEFORE_MAXIMIZE = "yBeforeMaximize";
        public static final String Y_BEFORE_MINIMIZE = "yBeforeMinimize";
    }

    // Each Editor holds the window's live params object, so setSize and setPosition change it in
    // place and commit hands it to the service; call order is setSize, then setPosition, then
    // commit.
    public class Editor {
        /**
         * Passing this for one axis leaves that axis as it is.
         */
        public static final int UNCHANGED = Integer.MIN_VALUE;
        /**
         * The anchor is the point, as a fraction of the window size, that stays fixed while
         * resizing: (0,0) keeps the top-left corner and (0.5,0.5) the centre used by pinch.
         */
        float anchorX = 0.0f;
        float anchorY = 0.0f;
        StandOutLayoutParams mParams = Window.this.getLayoutParams();

        public Editor setAnchorPoint(float x, float y) {
            if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f) {
                throw new IllegalArgumentException("Anchor point must be between 0 and 1, inclusive.");
            }
            this.anchorX = x;
            this.anchorY = y;
            return this;
        }

        /**
         * Scales the display size, e.g. displayWidth 1080 and 0.5 give a width of 540 pixels.
         */
        public Editor setSize(float widthPercentage, float heightPercentage) {
            return setSize((int) (((float) Window.this.displayWidth) * widthPercentage), (int) (((float) Window.this.displayHeight) * heightPercentage));
        }

        public Editor setSize(int width, int height) {
            return setSize(width, height, false);
        }

        /**
         * Applies the requested size, clamps it to the min and max sizes (max is also capped at
         * the display size under edge limits), applies the aspect ratio, then moves the window so
         * the anchor point stays put.
         */
        private Editor setSize(int width, int height, boolean skipPositionChanges) {
            if (this.mParams != null) {
                if (this.anchorX < 0.0f || this.anchorX > 1.0f || this.anchorY < 0.0f || this.anchorY > 1.0f) {
                    throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
                }
                int oldWidth = this.mParams.width;
                int oldHeight = this.mParams.height;
                if (width != UNCHANGED) {
                    this.mParams.width = width;
                }
                if (height != UNCHANGED) {
                    this.mParams.height = height;
                }
                int maxWidth = this.mParams.maxWidth;
                int maxHeight = this.mParams.maxHeight;
                if (Utils.isSet(Window.this.flags, StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                    maxWidth = Math.min(maxWidth, Window.this.displayWidth);
                    maxHeight = Math.min(maxHeight, Window.this.displayHeight);
                }
                this.mParams.width = Math.min(Math.max(this.mParams.width, this.mParams.minWidth), maxWidth);
                this.mParams.height = Math.min(Math.max(this.mParams.height, this.mParams.minHeight), maxHeight);
                // With aspect ratio on, the height derived from the width is tried first, e.g.
                // ratio 1.5 and width 600 give height 400; if that falls outside the params' own
                // min/max height, the width is derived from the height instead.
                if (Utils.isSet(Window.this.flags, StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE)) {
                    int width1 = (int) (((float) this.mParams.height) * Window.this.touchInfo.ratio);
                    int height1 = (int) (((float) this.mParams.width) / Window.this.touchInfo.ratio);
                    if (height1 < this.mParams.minHeight || height1 > this.mParams.maxHeight) {
                        this.mParams.width = width1;
                    } else {
                        this.mParams.height = height1;
                    }
                }
                // Both public overloads pass false, so each resize also repositions.
                if (!skipPositionChanges) {
                    // Passes the old anchor position; setPosition subtracts newWidth*anchorX. For
                    // example x 100, old width 400 and anchor 0.5 give point 300, and a new width
                    // of 600 brings x to 0.
                    setPosition((int) (((float) this.mParams.x) + (((float) oldWidth) * this.anchorX)), (int) (((float) this.mParams.y) + (((float) oldHeight) * this.anchorY)));
                }
            }
            return this;
        }

        /**
         * Re-applies the current size so that min/max, edge limits and aspect ratio are enforced
         * against a display size that may have changed.
         */
        public void resetSize() {
            setSize(this.mParams.width, this.mParams.height, false);
        }

        /**
         * Converts display fractions to pixels, e.g. 0.25 of a 1080-pixel width is 270.
         */
        public Editor setPosition(float xPercentage, float yPercentage) {
            return setPosition((int) (((float) Window.this.displayWidth) * xPercentage), (int) (((float) Window.this.displayHeight) * yPercentage));
        }

        public Editor setPosition(int x, int y) {
            return setPosition(x, y, false);
        }

        /**
         * Treats x,y as where the anchor point should land and stores the top-left corner by
         * subtracting width*anchorX and height*anchorY.
         */
        private Editor setPosition(int x, int y, boolean skipResizeChanges) {
            if (this.mParams != null) {
                if (this.anchorX < 0.0f || this.anchorX > 1.0f || this.anchorY < 0.0f || this.anchorY > 1.0f) {
                    throw new IllegalStateException("Anchor point must be between 0 and 1, inclusive.");
                }
                if (x != UNCHANGED) {
                    this.mParams.x = (int) (((float) x) - (((float) this.mParams.width) * this.anchorX));
                }
                if (y != UNCHANGED) {
                    this.mParams.y = (int) (((float) y) - (((float) this.mParams.height) * this.anchorY));
                }
                if (Utils.isSet(Window.this.flags, StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                    // 51 is Gravity.TOP|Gravity.LEFT (48|3); the clamping below assumes x and y
                    // are measured from the top-left corner.
                    if (this.mParams.gravity != 51) {
                        throw new IllegalStateException("The window " + Window.this.id + " gravity must be TOP|LEFT if " + "FLAG_WINDOW_EDGE_LIMITS_ENABLE or FLAG_WINDOW_EDGE_TILE_ENABLE is set.");
                    }
                    // Keeps the window on screen, e.g. displayWidth 1080, width 400 and x 900 give
                    // x 680; if the window is wider than the display, the upper bound is negative
                    // and wins.
                    this.mParams.x = Math.min(Math.max(this.mParams.x, 0), Window.this.displayWidth - this.mParams.width);
                    this.mParams.y = Math.min(Math.max(this.mParams.y, 0), Window.this.displayHeight - this.mParams.height);
                    return this;
                }
            }
            return this;
        }

        /**
         * Clearing mParams makes a second commit, and any later setSize or setPosition on this
         * editor, do nothing, because they check for null.
         */
        public void commit() {
            if (this.mParams != null) {
                Window.this.mContext.updateViewLayout(Window.this.id, this.mParams);
                this.mParams = null;
            }
        }
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHigh() {
        return displayHeight;
    }

    // Reports the minimum size taken from the original params, not the current size.
    public int getContentWidth() {
        return originalMinWidth;
    }

    public int getContentHeight() {
        return originalMinHeight;
    }

    // Builds nothing and leaves mContext null, so only getLayoutParams copes with a window made
    // this way.
    public Window(Context context) {
        super(context);
        this.mContext = null;
    }

    // Reads params and flags from the service before building any views, because the decoration
    // choice and later Editor calls depend on them.
    public Window(StandOutWindow context, int id) {
        super(context);
        context.setTheme(R.style.DictTheme);

        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.cls = context.getClass();
        this.id = id;
        this.originalParams = context.getParams(id, this);
        this.originalWidth = this.originalParams.width;
        this.originalHeight = this.originalParams.height;
        this.originalMinWidth = this.originalParams.minWidth;
        this.originalMinHeight = this.originalParams.minHeight;
        this.flags = context.getFlags(id);
        this.touchInfo = new TouchInfo();
        // The aspect ratio is fixed here from the original params, e.g. 600x400 gives 1.5.
        this.touchInfo.ratio = ((float) this.originalParams.width) / ((float) this.originalParams.height);
        this.data = new Bundle();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.displayWidth = metrics.widthPixels;
        // For example heightPixels 1920 at density 2.0 leaves 1920 - 50 = 1870.
        this.displayHeight = (int) (((float) metrics.heightPixels) - (metrics.density * 25.0f));
        FrameLayout frame;
        // System decorations inflate the full search panel with its body frame; otherwise a bare
        // FrameLayout with id content becomes both content and body.
        if (Utils.isSet(this.flags, StandOutFlags.FLAG_DECORATION_SYSTEM)) {
            this.content = getSystemDecorations();
            frame = this.content.findViewById(R.id.body);
        } else {
            this.content = new FrameLayout(context);
            this.content.setId(R.id.content);
            frame = (FrameLayout) this.content;
        }
        addView(this.content);
        // Creates the bubble and registers it with the service before the body view is attached;
        // it starts hidden.
        mSmallContent = getSmallContent();
        mSmallContent.setVisibility(View.GONE);
        frame.setOnTouchListener((v, event) -> {
            // The move handler is evaluated into a local first so that it and the body handler
            // both always run; only the combined result decides consumption.
            boolean touchHandleMove = context.onTouchHandleMove(id, Window.this, v, event);
            return context.onTouchBody(id, Window.this, v, event) || touchHandleMove;
        });
        context.createAndAttachView(id, frame);
        // The service must add at least one child to the body frame in createAndAttachView.
        if (frame.getChildCount() == 0) {
            throw new RuntimeException("You must attach your view to the given frame in createAndAttachView()");
        }
        if (!Utils.isSet(this.flags, StandOutFlags.FLAG_FIX_COMPATIBILITY_ALL_DISABLE)) {
            fixCompatibility(frame);
        }
        if (!Utils.isSet(this.flags, StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE)) {
            addFunctionality(this.content);
        }
        // Exposes the tag that the service put on the body frame as this window's tag.
        setTag(frame.getTag());

    }

    // Plays the popup animator on the whole window; it is skipped in the layout editor and when no
    // bubble exists, and loading failures are printed and swallowed.
    public void startPopup() {
        if (isInEditMode() == false) {
            if (mSmallContent != null) {
                Log.e("startPopup", "startPopup");

                try {
                    AnimatorSet appearAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bubble_popup_animator);
                    appearAnimation.setTarget(this);
                    appearAnimation.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public CustomAutoCompleteTextView getEDT() {
        return mAutoCompleteTV;
    }

    // Assumes the search box's adapter is a ShortWordListAdapter; a null adapter would throw here.
    public void setClearAdapter() {
        ShortWordListAdapter adapter = (ShortWordListAdapter) mAutoCompleteTV.getAdapter();
        adapter.clear();
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation 2 is landscape and 1 is portrait; e.g. original 720x1280 becomes 1280x720 in
        // landscape, so width is the longer side.
        if (newConfig.orientation == 2) {
            if (this.originalWidth < this.originalHeight) {
                int temp = this.originalWidth;
                this.originalWidth = this.originalHeight;
                this.originalHeight = temp;
            }
        } else if (newConfig.orientation == 1 && this.originalWidth > this.originalHeight) {
            int temp = this.originalWidth;
            this.originalWidth = this.originalHeight;
            this.originalHeight = temp;
        }
        DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
        this.displayWidth = metrics.widthPixels;
        this.displayHeight = (int) (((float) metrics.heightPixels) - (metrics.density * 25.0f));
        // A maximized window is refilled to the new display size at 0,0; otherwise resetSize
        // re-clamps the current size and position to the new display.
        if (this.data.getBoolean(WindowDataKeys.IS_MAXIMIZED, false)) {
            edit().setSize(1.0f, 1.0f).setPosition(0, 0).commit();
        } else {
            Editor editor = edit();
            editor.resetSize();
            editor.commit();
        }
    }

    // ACTION_DOWN brings this window to focus first; a second finger going down with pinch resize
    // enabled resets the pinch state (scale 1, dist -1 meaning not yet measured) and intercepts,
    // so the gesture goes to onTouchEvent rather than to child views.
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onInterceptTouchEvent(MotionEvent event) {
        StandOutLayoutParams params = getLayoutParams();
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.mContext.getFocusedWindow() != this) {
            this.mContext.focus(this.id);
        }
        if (event.getPointerCount() >= 2 && Utils.isSet(this.flags, StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE) && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            this.touchInfo.scale = 1.0d;
            this.touchInfo.dist = -1.0d;
            this.touchInfo.firstWidth = params.width;
            this.touchInfo.firstHeight = params.height;
            return true;
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch on the focused window closes every quick-search window in shared mode
        // and otherwise just unfocuses; the service always gets the outside event through
        // onTouchBody.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (this.mContext.getFocusedWindow() == this) {
                if (StandOutWindow.isShared) {
                    StandOutWindow.isShared = false;
                    WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", 0);
                    StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
                    StandOutWindow.closeAll(WorkbenchApp.getAppContext(), QuickSearchWindow.class);
                } else {
                    Util.isChangeDict = false;
                    this.mContext.unfocus(this);
                }
            }
            this.mContext.onTouchBody(this.id, this, this, event);
        }
        // The distance between the first two pointers drives the pinch: the first move only
        // records the distance, and later moves multiply scale by the ratio, so scale equals
        // current over starting distance, e.g. 200 to 300 gives 1.5 and width 400 becomes 600.
        if (event.getPointerCount() >= 2 && Utils.isSet(this.flags, StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE) && this.resizable) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            double dist = Math.sqrt(Math.pow(x0 - x1, 2.0d) + Math.pow(y0 - event.getY(1), 2.0d));
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (this.touchInfo.dist == -1.0d) {
                    this.touchInfo.dist = dist;
                }
                this.touchInfo.scale *= dist / this.touchInfo.dist;
                this.touchInfo.dist = dist;
                edit().setAnchorPoint(0.5f, 0.5f).setSize((int) (this.touchInfo.firstWidth * this.touchInfo.scale), (int) (this.touchInfo.firstHeight * this.touchInfo.scale)).commit();
            }
            this.mContext.onResize(this.id, this, this, event);
        }
        // Every touch reaching this method is consumed.
        return true;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result from the service cancels the key; otherwise only the release of the back
        // key is taken here, to unfocus, and every other key, including back-key down, follows
        // normal dispatch.
        if (this.mContext.onKeyEvent(this.id, this, event)) {
            Log.d(TAG, "Window " + this.id + " key event " + event + " cancelled by implementation.");
            return false;
        } else if (event.getAction() != KeyEvent.ACTION_UP || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        } else {
            this.mContext.unfocus(this);
            return true;
        }
    }

    // Returns true only when the focus state actually changes and the service does not cancel it;
    // the bubble click flag and the opened preference are written before the service is asked, so
    // they stay set even when it cancels.
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onFocus(boolean focus) {
        if (Utils.isSet(this.flags, StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE)) {
            return false;
        }
        if (focus == this.focused) {
            return false;
        }
        Log.e("onFocus", "onFocus");

        smallContent.setClickedToOpen(true);

        if (!StandOutWindow.translateMode) {
            try {
                WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", 1);
                MainActivity.isQSOpened = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        this.focused = focus;
        if (this.mContext.onFocusChange(this.id, this, this.focused)) {
            Log.d(TAG, "Window " + this.id + " focus change " + (focus ? "(true)" : "(false)") + " cancelled by implementation.");
            this.focused = !focus;
            return false;
        }
        // content is looked up again by id; the view found here is what showSmallContent and
        // showLargeContent hide and show.
        if (!Utils.isSet(this.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE)) {
            this.content = findViewById(R.id.content);
        }
        StandOutLayoutParams params = getLayoutParams();
        // The new focus flag is pushed to the window manager at once, so keyboard focusability
        // follows the focus state.
        params.setFocusFlag(this.focused);
        this.mContext.updateViewLayout(this.id, params);
        if (focus) {
            this.mContext.setFocusedWindow(this);
        } else if (this.mContext.getFocusedWindow() == this) {
            this.mContext.setFocusedWindow(null);
        }
        return true;
    }

    // Other LayoutParams types are rejected so that the cast in getLayoutParams holds.
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof StandOutLayoutParams) {
            super.setLayoutParams(params);
            return;
        }
        throw new IllegalArgumentException("Window" + this.id + ": LayoutParams must be an instance of StandOutLayoutParams.");
    }

    // Every call returns a fresh Editor on the same live params object, so writes through
    // edit().mParams take effect immediately.
    public Editor edit() {
        return new Editor();
    }

    public StandOutLayoutParams getLayoutParams() {
        // Before the window is attached, super returns null and the stored quick-search property
        // fills originalParams instead: entries 0 and 1 give width and height, and 2 and 3 give x
        // and y, so the list needs at least four entries.
        StandOutLayoutParams params = (StandOutLayoutParams) super.getLayoutParams();
        if (params == null) {
            if (mContext != null) {
                List<Integer> list = LocalStorage.getInstance().getQuickSearchProperty();
                // A zero stored width or height falls back to full display width and 60% of the
                // height, e.g. 1920 pixels gives 1152.
                if (list.get(0) == 0 || list.get(1) == 0) {
                    DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
                    originalParams.width = metrics.widthPixels;
                    originalParams.height = (int) ((metrics.heightPixels) * 0.6);
                } else {
                    originalParams.width = list.get(0);
                    originalParams.height = list.get(1);
                }
                originalParams.x = list.get(2);
                originalParams.y = list.get(3);
            }
            return this.originalParams;
        }
        return params;
    }

    public void viewSmallContent(boolean show) {
        if (mSmallContent != null) {
            if (show) {
                mSmallContent.setVisibility(View.VISIBLE);
            } else {
                mSmallContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to set Language
     *
     * @param lang language code
     */
    @SuppressLint("NewApi")
    public void setLanguage(String lang) {
        // Replaces the process default Locale and updates this view's resources with a fresh
        // Configuration that carries only the locale.
        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = locale;
        Locale.setDefault(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // Hides the keyboard, saves the panel geometry, then shrinks the panel window to 1x1 at the
    // origin while the separate bubble overlay becomes visible.
    public void showSmallContent() {

        ((InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAutoCompleteTV.getWindowToken(),
                0);
        if (mSmallContent != null && content != null) {
            // A window already at 1x1 is in bubble mode; skipping the save keeps a second call
            // from overwriting the saved size with 1x1.
            if (!(edit().mParams.width == 1 && edit().mParams.height == 1)) {

                this.data.putInt(WindowDataKeys.WIDTH_BEFORE_MINIMIZE,
                        edit().mParams.width);
                this.data.putInt(WindowDataKeys.HEIGHT_BEFORE_MINIMIZE,
                        edit().mParams.height);
                this.data.putInt(WindowDataKeys.X_BEFORE_MINIMIZE,
                        edit().mParams.x);
                this.data.putInt(WindowDataKeys.Y_BEFORE_MINIMIZE,
                        edit().mParams.y);
            }

            mSmallContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);


            {
                // The minimums must drop to zero first, or setSize(1,1) would be clamped back up,
                // e.g. to a minimum width of 300.
                edit().mParams.minWidth = 0;
                edit().mParams.minHeight = 0;
            }
            // setSize keeps x with the default anchor of 0, so a separate setPosition moves the
            // shrunken window to 0,0.
            edit().setSize(1, 1).commit();
            edit().setPosition(0, 0).commit();

            isSmallContent = true;
        }
    }

    // Reverses showSmallContent: refreshes the dictionary lists, restores the minimum sizes before
    // resizing so the clamps apply again, restores the saved or maximized geometry, then decides
    // whether Util.clipText holds new text.
    public void showLargeContent() {
        // Captured before QSlastCBText is overwritten below, so the comparison uses the previous
        // value.
        String lastCB = Util.QSlastCBText;
        if (mSmallContent != null && content != null) {

            this.getName();
            // fall back to the English - Vietnamese dict
            if (!hasActive) {
                Log.e("hasActive", "Change dict -----------> EV");
                WorkbenchApp.setActiveType(0);// eng - viet
                WorkbenchApp.setSrcDesDict(0, 1);
                Util.currentPos = 0;
            }
            setIcon();// update dictionary button label

            content.setVisibility(View.VISIBLE);
            mSmallContent.setVisibility(View.GONE);


            edit().mParams.minWidth = originalMinWidth;
            edit().mParams.minHeight = originalMinHeight;
            if (data.getBoolean(WindowDataKeys.IS_MAXIMIZED, false)) {
                edit().setSize(displayWidth, displayHeight)
                        .setPosition(0, 0)
                        .commit();
            } else {
                int width = data.getInt(WindowDataKeys.WIDTH_BEFORE_MINIMIZE, 0);
                int height = data.getInt(WindowDataKeys.HEIGHT_BEFORE_MINIMIZE, 0);
                // With no saved values, width and height 0 are raised to the minimum size by
                // setSize, and -1 positions are clamped to 0 when edge limits are on.
                int x = data.getInt(WindowDataKeys.X_BEFORE_MINIMIZE, -1);
                int y = data.getInt(WindowDataKeys.Y_BEFORE_MINIMIZE, -1);
                edit().setSize(width, height)
                        .setPosition(x, y)
                        .commit();
            }

            String selectedText = Util.clipText;

            // Util.clipText must be non-null here; the text is limited to 300 characters before
            // counting words.
            if (selectedText.length() > 300) {
                selectedText = selectedText.substring(0, 300);
            }
            // Splits on single spaces, so "a b  c" counts 4 tokens.
            wordCount = selectedText.split(" ").length;
            // New text is non-empty and either differs from the trimmed last value or has no last
            // value to compare with; it is stored and flagged, while repeated or empty text
            // instead focuses the search box and forces the keyboard open after 100 ms.
            if (!TextUtils.isEmpty(selectedText) &&
                    (!selectedText.trim().equals(lastCB) || TextUtils.isEmpty(lastCB))) {
                Util.QSlastCBText = selectedText.trim();
                isNewCB = true;
            } else {
                isNewCB = false;
                mAutoCompleteTV.postDelayed(() -> {
                    mAutoCompleteTV.requestFocus();
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mAutoCompleteTV, InputMethodManager.SHOW_FORCED);
                }, 100);
            }
            mContext.onShowLargeContent();
            // Selects the box's text so that typing replaces it.
            mAutoCompleteTV.selectAll();
            isSmallContent = false;
        }
    }

    // Returns the trimmed text up to its first space, e.g. "  hello world " gives "hello"; null in
    // gives null out.
    private String getFirstText(CharSequence text) {
        if (text == null)
            return null;
        String myString = text.toString().trim();
        if (myString.indexOf(' ') > -1)
            myString = myString.substring(0, myString.indexOf(' '));
        return myString;
    }

    // Resting bubble params: overlay type by API level (TYPE_PHONE before Android O), not
    // focusable so the bubble never takes the keyboard, top-start gravity, and alpha 0.9 in
    // translate mode or 0.5 otherwise.
    private WindowManager.LayoutParams buildLayoutParamsForBubble(int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;


        
        if (StandOutWindow.isTranslate) {
            params.alpha = .9f;
        }else {
            params.alpha = .5f;
        }


        return params;
    }

    // Same as the resting params but always at alpha 0.9; the drag handler uses these while moving
    // and ACTION_UP switches back.
    private WindowManager.LayoutParams buildLayoutParamsForBubbleWhenTouch(int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        params.alpha = 0.9f;
        return params;
    }

    // Each call inflates a new bubble, registers a trash layout and the bubble with the service at
    // (0,150), and installs a touch handler that drags the bubble, opens the panel on a tap and
    // snaps back to the wall otherwise; the handler consumes every touch.
    @SuppressLint("SetTextI18n")
    public BubbleBaseLayout getSmallContent() {
        smallContent = (BubbleLayout) LayoutInflater.from(mContext).inflate(R.layout.bubble_layout, null);
        mContext.addTrash(R.layout.bubble_trash_layout);
        mContext.addBubble(smallContent, 0, 150);
        WindowManager.LayoutParams params = buildLayoutParamsForBubble(0, 150);
        smallContent.setViewParams(params);
        smallContent.setShouldStickToWall(true);
        smallContent.setOnBubbleRemoveListener(bubble -> {
        });

        smallContent.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press position and bubble origin are saved so that moves are relative and
                    // release can test for a tap.
                    lastTouchX = (int) event.getRawX();
                    lastTouchY = (int) event.getRawY();
                    initialX = smallContent.getViewParams().x;
                    initialY = smallContent.getViewParams().y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    smallContent.updateSize();
                    ((BubbleLayout) v).setBubbleOnHold(true);

                    break;

                case MotionEvent.ACTION_UP:
                    touchInfo.moving = false;
                    int moveX = (int) event.getRawX();
                    int moveY = (int) event.getRawY();
                    // Rebuilding params from the current position returns the bubble to its
                    // resting transparency.
                    smallContent.setViewParams(buildLayoutParamsForBubble(smallContent.getViewParams().x, smallContent.getViewParams().y));

                    // a release close to the press point counts as a tap and opens the window
                    if (Math.abs(moveX - lastTouchX) < 10 && Math.abs(moveY - lastTouchY) < 10) {
                        ActionLogger.log(this.mContext, ActionLogCode.ACTIONLOG_112101);
                        showLargeContent();
                        onFocus(true);
                    } else {
                        // A drag ends by unfocusing the window and snapping the bubble to the
                        // nearest wall.
                        touchOutsite(event);
                        smallContent.goToWall();
                    }

                    if (smallContent.getLayoutCoordinator() != null) {
                        smallContent.getLayoutCoordinator().notifyBubbleRelease(smallContent);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // New position is start plus finger delta, e.g. initialX 0 with the finger
                    // going from 50 to 170 gives x 120.
                    int x = initialX + (int) (event.getRawX() - initialTouchX);
                    int y = initialY + (int) (event.getRawY() - initialTouchY);
                    smallContent.getViewParams().x = x;
                    smallContent.getViewParams().y = y;
                    smallContent.setBubbleOnHold(true);
                    try {
                        smallContent.getWindowManager().updateViewLayout(smallContent, smallContent.getViewParams());
                        if (smallContent.getLayoutCoordinator() != null) {
                            // While the trash view is hidden, the coordinator is told about moves
                            // only after the finger has left the 10-pixel tap zone; once it shows,
                            // every move is reported.
                            if (!smallContent.getLayoutCoordinator().checkVisibleTrashView()) {
                                if (Math.abs(event.getRawX() - lastTouchX) > 10 || Math.abs(event.getRawY() - lastTouchY) > 10) {
                                    smallContent.setViewParams(buildLayoutParamsForBubbleWhenTouch(smallContent.getViewParams().x, smallContent.getViewParams().y));
                                    smallContent.getLayoutCoordinator().notifyBubblePositionChanged(smallContent, x, y);
                                }
                            } else {
                                smallContent.getLayoutCoordinator().notifyBubblePositionChanged(smallContent, x, y);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

            }
            return true;
        });
        return smallContent;
    }

    // Does what the non-shared outside-touch branch of onTouchEvent does, for a bubble drag that
    // ends away from the press point.
    private void touchOutsite(MotionEvent event) {
        if (this.mContext.getFocusedWindow() == this) {
            this.mContext.unfocus(this);
        }
        this.mContext.onTouchBody(this.id, this, this, event);
    }

    public void removeTrashBubble() {
        if (smallContent.getLayoutCoordinator() != null) {
            smallContent.getLayoutCoordinator().removeTrash(smallContent);
        }
    }

    // Inflates the decorated panel and wires it all: app launcher icon, spelling suggestions, the
    // autocomplete search box and its SearchModule, the dictionary selector, and the move and
    // resize handles.
    private View getSystemDecorations() {
        View view = this.mLayoutInflater.inflate(R.layout.system_window_decorators, null);
        ImageView window_icon = view.findViewById(R.id.window_icon);
        // addFunctionality runs later in the constructor and replaces this listener unless
        // FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE or FLAG_ADD_FUNCTIONALITY_ALL_DISABLE is set.
        window_icon.setOnClickListener(view1 -> {
            ((InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    window_icon.getWindowToken(), 0);
            if (mContext.getFocusedWindow() == Window.this)
                mContext.unfocus(Window.this);
            Util.isChangeDict = false;
            Intent intent1 = new Intent(WorkbenchApp.getAppContext(), MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("fromQS", true);
            mContext.startActivity(intent1);
        });
        // spelling suggestion
        SpellingView spellingView = new SpellingView(mContext, 0, new SpellingView.ClickableSpanGenerator() {
            // Each suggested word becomes a span without an underline that, when tapped, searches
            // that word.
            @Override
            public ClickableSpan generate(final String word) {
                return new ClickableSpan() {
                    final String mWord = word;

                    @Override
                    public void updateDrawState(TextPaint textPaint) {
                        super.updateDrawState(textPaint);
                        textPaint.setUnderlineText(false);
                    }

                    public void onClick(View view) {
                        // A bare space is ignored; other words are searched after a 150 ms delay,
                        // only when the service is a QuickSearchWindow.
                        if (!mWord.equals(" "))
                            new Handler().postDelayed(() -> {
                                if (mWord != null && mWord.length() != 0)
                                    if (mContext instanceof QuickSearchWindow) {
                                        ((QuickSearchWindow) mContext).doSearch(mWord + " ",
                                                true, true, false, false);

                                        Util.hideKeyboard(mContext, mAutoCompleteTV.getWindowToken());
                                    }
                            }, 150);

                    }
                };
            }
        });


        View rlTranslate = view.findViewById(R.id.rlTranslate);
        TextView translateView2 = view.findViewById(R.id.tvTranslateResult);
        // Lets a long translation result scroll inside its TextView.
        translateView2.setMovementMethod(new ScrollingMovementMethod());
        spellingView.setVisibility(GONE);
        LinearLayout llSpelling = view.findViewById(R.id.llSpelling);
        llSpelling.addView(spellingView);

        mAutoCompleteTV = view.findViewById(R.id.my_autocomplete_tv);
        mAutoCompleteTV.setDropDownBackgroundResource(R.drawable.dropdown_border);
        // Suggestions start after a single typed character.
        mAutoCompleteTV.setThreshold(1);

        mSearchModule = new SearchModule();
        mSearchModule.setClearTextView(view.findViewById(R.id.btClearText));
        // setQuickSearchWindow casts the service, so this decorated panel requires a
        // QuickSearchWindow service.
        mSearchModule.setMaxSuggestionDisplay(5)
                .setResultListAdapter(new ShortWordListAdapter(getContext(), R.layout.simple_dropdown_list_item))
                .setCustomAutoCompleteTextView(mAutoCompleteTV)
                .setTranslateUI(rlTranslate)
                .setCorrectionSuggestionView(spellingView)
                .setResultTitle((TextView) view.findViewById(R.id.tvEmpty))
                .setTranslateButton(view.findViewById(R.id.btTranslate))
                .setTranslateResultView(translateView2)
                .setQuickSearchWindow((QuickSearchWindow) mContext);

        mSearchModule.turnOnTranslator(Controller.getInstance().getMainActivity(),null);
        // Handles only the search action: empty text is consumed with no search, a suggestion list
        // searches its first item, and otherwise text of two or more words goes to the translator;
        // any other action returns false for default handling.
        mAutoCompleteTV.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = mAutoCompleteTV.getText().toString();

                if (TextUtils.isEmpty(searchText)) {
                    return true;
                }

                ShortWordListAdapter adapter = (ShortWordListAdapter) mAutoCompleteTV.getAdapter();
                if (adapter != null && adapter.getCount() > 0) {
                    String firstSuggestion = adapter.getItem(0);
                    boolean isStructure = false;
                    Log.e("", "text : " + searchText + "  dapter 1: " + firstSuggestion);
                    Util.isChangeDict = false;
                    isStructure = adapter.getIsStructure();
                    Map<Integer, Structure> mStructs = Controller.getInstance().getStructures();
                    // The structure flag survives only when the map is non-null and non-empty, and
                    // then the entry under key 0 becomes the current structure.
                    if (isStructure && mStructs != null) {
                        try {
                            if (!mStructs.isEmpty()) {
                                Controller.getInstance().setStruc(mStructs.get(0));
                            } else {
                                isStructure = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        isStructure = false;
                    }
                    // Puts the last searched text back into the box when the typed text differs
                    // from it, ignoring case.
                    if (!searchText.equalsIgnoreCase(Util.QSlastText))
                        mAutoCompleteTV.setText(Util.QSlastText);
                    Util.isPerformSearch = true;
                    mAutoCompleteTV.dismissDropDown();
                    if (firstSuggestion != null)
                        if (mContext instanceof QuickSearchWindow) {
                            StatLogger.log(mContext, ActionLogCode.STAT_108);
                            ((QuickSearchWindow) mContext).doSearch(firstSuggestion + " ", true, true, isStructure, false);
                            Util.hideKeyboard(mContext, mAutoCompleteTV.getWindowToken());
                        }
                } else {
                    searchText = searchText.trim().replace("\\s+", " ");
                    String[] textSplitArr = searchText.split(" ");

                    // no suggestion: translate phrases of more than one word
                    if (textSplitArr != null && textSplitArr.length > 1) {
                        mSearchModule.performTranslating();
                    }
                }
                return true;
            }
            return false;
        });

        mAutoCompleteTV.setOnItemClickListener(this);

        viewSelectDict = (RelativeLayout) view
                .findViewById(R.id.viewSelectDict);
        // Rebuilds the adapter from whichever name list matches the display language each time,
        // because getName rebuilds those shared lists.
        viewSelectDict.setOnClickListener(v -> {
            try {

                if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                    lvAdapter = new DictSelectAdapter(mContext,
                            Util.spnTypeNamesEV);
                } else {
                    lvAdapter = new DictSelectAdapter(mContext,
                            Util.spnTypeNamesVE);
                }
                lvSpinner.setAdapter(lvAdapter);
                moreText.setText(mContext.getResources().getString(R.string.more));
                lvAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPopup.showAsDropDown(v);
        });

        btnChangeDict = view.findViewById(R.id.qs_btnChangeDict);
        // If the active type has no active dictionary, the type resets to 0 with source 0 and
        // destination 1, the same fallback as in showLargeContent and updateStatusLanguage.
        this.getName();
        if (!hasActive) {
            Log.e("hasActive", "false");
            WorkbenchApp.setActiveType(0);
            WorkbenchApp.setSrcDesDict(0, 1);
            Util.currentPos = 0;
        } else {
            Log.e("hasActive", "true");
        }

        setIcon();
        // The corner resizes and the title bar moves the window through the service; the flags
        // below can disable either.
        View corner = view.findViewById(R.id.corner);
        corner.setOnTouchListener((v, event) -> mContext.onTouchHandleResize(id, Window.this, v, event));

        View titlebar = view.findViewById(R.id.titlebar);
        titlebar.setOnTouchListener((v, event) -> mContext.onTouchHandleMove(id, Window.this, v, event));

        if (Utils.isSet(this.flags, StandOutFlags.FLAG_DECORATION_MOVE_DISABLE)) {
            titlebar.setOnTouchListener(null);
        }
        if (Utils.isSet(this.flags, StandOutFlags.FLAG_DECORATION_RESIZE_DISABLE)) {
            corner.setVisibility(View.GONE);
        }

        // Built last, since it reads the name lists that getName has just filled and the active
        // type it may have reset.
        mPopup = popupWindow();

        return view;
    }


    // Builds the dictionary drop-down: a list of dictionary names with a check on Util.currentPos,
    // plus a "more" row that opens StoreActivity.
    public PopupWindow popupWindow() {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(mContext);

        // the drop down list is a list view
        View view = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_spinner_qs, null);
        lvSpinner = view.findViewById(R.id.lvSpinner);
        moreText = view.findViewById(R.id.item_spinner);
        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
            lvAdapter = new DictSelectAdapter(mContext,
                    Util.spnTypeNamesEV);
        } else {
            lvAdapter = new DictSelectAdapter(mContext,
                    Util.spnTypeNamesVE);
        }
        lvSpinner.setAdapter(lvAdapter);
        moreText = moreText.findViewById(R.id.item_spinner);
        moreText.setOnClickListener(v -> {
            popupWindow.dismiss();
            ((InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    lvSpinner.getWindowToken(), 0);
            if (mContext.getFocusedWindow() == Window.this)
                mContext.unfocus(Window.this);
            Util.isChangeDict = false;
            Intent intent2 = new Intent(WorkbenchApp.getAppContext(), StoreActivity.class);
            intent2.putExtra("fromSelect", true);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mContext.startActivity(intent2);
        });

        // Marks the row whose name matches the active dictionary; getListIndex returns 0 when
        // nothing matches.
        Util.currentPos = getListIndex(lvSpinner,
                Util.getDictNameByDictId(WorkbenchApp.getActiveType()));

        lvSpinner
                .setOnItemClickListener((parent, view1, position, id) -> {
                    // Re-selecting the checked row skips the dictionary switch but still refreshes
                    // the check, label and popup.
                    if (Util.currentPos != position) {
                        // Reads the EV list whatever the display language; getName fills both
                        // lists in step, so the same position names the same type.
                        String dict = Util.spnTypeNamesEV.get(position);
                        Log.e(TAG, "dict : " + dict);
                        int type = 0;
                        int srcD = 0;
                        int desD = 1;

                        // Takes the first dictionary whose EV language name ends with the picked
                        // name; with no match the defaults (type 0, source 0, destination 1) are
                        // applied.
                        for (int i = 0; i < Util.mDictsList.size(); i++) {
                            if (Util.mDictsList.get(i)
                                    .getLanguageEV().endsWith(dict)) {
                                type = Util.mDictsList.get(i)
                                        .getType();
                                srcD = Util.mDictsList.get(i)
                                        .getmSrcId();
                                desD = Util.mDictsList.get(i)
                                        .getmDesId();
                                break;
                            }
                        }
                        WorkbenchApp.setActiveType(type);
                        WorkbenchApp.setSrcDesDict(srcD, desD);

                        toggleDict();
                    }
                    Drawable img = getResources().getDrawable(
                            R.drawable.ic_check_quicksearch);
                    TextView item_Spinner = (TextView) view1
                            .findViewById(R.id.item_spinner);
                    item_Spinner.setCompoundDrawablesWithIntrinsicBounds(null,
                            null, img, null);
                    Util.currentPos = position;

                    setIcon();
                    popupWindow.dismiss();
                });

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        popupWindow.setFocusable(true);

        // Measures with unspecified size on both axes so the popup width matches the list's
        // natural width.
        lvSpinner.measure(0, 0);
        popupWindow.setWidth(lvSpinner.getMeasuredWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the background and the inflated list layout as popup content
        Drawable drawable = mContext.getDrawable(R.drawable.border);
        popupWindow.setBackgroundDrawable(drawable);
        popupWindow.setContentView(view);

        return popupWindow;
    }

    // Shows the short name of the first dictionary whose type matches the active type, in the
    // display language; "E-V" and "A-V" stay when none matches.
    private void setIcon() {
        if (btnChangeDict != null) {
            String shortEV = "E-V";
            String shortVE = "A-V";
            for (DictStoreItem item : Util.mDictsList) {
                if (item.getType() == WorkbenchApp.getActiveType()) {
                    shortEV = item.getShortLanguageEV();
                    shortVE = item.getShortLanguageVE();
                    break;
                }
            }
            if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                btnChangeDict.setText(shortEV);
            } else {
                btnChangeDict.setText(shortVE);
            }
        }
    }

    // Returns the position of the last matching item, or 0 when none match, e.g. a match at
    // positions 1 and 3 gives 3.
    private int getListIndex(ListView spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    // Same search as getListIndex over a Spinner's items: the last match wins and 0 is returned
    // when none match.
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    private void toggleDict() {
        // The flag is set before SearchModule is notified, so the change handling sees it.
        Util.isChangeDict = true;
        mSearchModule.onActiveDictChanged();
    }

    public void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    // Rebuilds the shared name lists from types that have at least one active dictionary;
    // dictTypeIds, dictTypeNamesEV and dictTypeNamesVE are read by the same index, and
    // mActiveDicts must hold a list for every id.
    private void getName() {
        Util.spnTypeNamesEV.clear();
        Util.spnTypeNamesVE.clear();
        hasActive = false;
        for (int i = 0; i < Util.dictTypeIds.size(); i++) {
            if (Util.mActiveDicts.get(Util.dictTypeIds.get(i)).size() > 0) {
                Util.spnTypeNamesEV.add(Util.dictTypeNamesEV.get(i));
                Util.spnTypeNamesVE.add(Util.dictTypeNamesVE.get(i));
                if (WorkbenchApp.getActiveType() == Util.dictTypeIds
                        .get(i)) {
                    hasActive = true;
                }
            }

        }
    }

    /* update status VE - EV */
    public void updateStatusLanguage() {

        // Reloads dictionaries for the active type and refreshes labels after a language change;
        // the adapter built here is not attached to lvSpinner, which gets a fresh adapter each
        // time viewSelectDict is clicked.
        if (btnChangeDict != null && btnChangeDict != null && mContext != null) {

            // Reload dict data for the active type
            DictManager.getInstance().addDictByType(mContext, WorkbenchApp.getActiveType());

            if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                lvAdapter = new DictSelectAdapter(mContext,
                        Util.spnTypeNamesEV);
            } else {
                lvAdapter = new DictSelectAdapter(mContext,
                        Util.spnTypeNamesVE);
            }
            lvAdapter.notifyDataSetChanged();

            // Re-reads the hint so it follows the resources' current language.
            mAutoCompleteTV.setHint(mContext.getResources().getString(R.string.search_hint_short));

            this.getName();
            if (!hasActive) {
                Log.e("hasActive", "Change dict -----------> EV");
                WorkbenchApp.setActiveType(0);// eng - viet
                WorkbenchApp.setSrcDesDict(0, 1);
                Util.currentPos = 0;
            }
            setIcon();
        }
    }

    // Wires optional window features on the given frame; each one is skipped when its disable flag
    // is set or its view is missing.
    void addFunctionality(View frame) {

        if (!Utils.isSet(this.flags, StandOutFlags.FLAG_ADD_FUNCTIONALITY_RESIZE_DISABLE)) {
            final View corner = frame.findViewById(R.id.corner);
            if (corner != null) {
                corner.setOnTouchListener((v, event) -> Window.this.mContext.onTouchHandleResize(Window.this.id, Window.this, v, event));
            }
        }
        if (!Utils.isSet(this.flags, StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE)) {
            final View windowIcon = frame.findViewById(R.id.window_icon);
            if (windowIcon != null) {
                windowIcon.setOnClickListener(v -> {
                    // The service decides whether this window has a drop-down; a null popup means
                    // nothing is shown.
                    PopupWindow popup = Window.this.mContext.getDropDown(id);
                    if (popup != null) {
                        popup.showAsDropDown(windowIcon);
                    }
                });
            }
        }
    }

    // Walks the view tree under root breadth-first with a queue and returns once every descendant
    // has been dequeued.
    void fixCompatibility(View root) {
        Queue<View> queue = new LinkedList<>();
        queue.add(root);
        while (true) {
            View v = queue.poll();
            if (v == null) {
                return;
            }
            ViewGroup viewGroup;
            int i;
            if (v instanceof ViewGroup) {
                viewGroup = (ViewGroup) v;
                for (i = 0; i < viewGroup.getChildCount(); i++) {
                    queue.add(viewGroup.getChildAt(i));
                }
            }
        }
    }

    // Searches the tapped suggestion; the structure flag is kept only when the adapter reports
    // structures, the map is non-empty and the position is at or past the controller's current
    // count, e.g. count 5 and position 7 give 2.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShortWordListAdapter adapter = (ShortWordListAdapter) mAutoCompleteTV.getAdapter();

        String text = adapter.getItem(position);
        boolean isStructure = adapter.getIsStructure();

        int structPosition = position - Controller.getInstance().getCurrentCount();
        // The structures map must be non-null here, as isEmpty is called on it directly.
        Map<Integer, Structure> mStructs = Controller.getInstance().getStructures();

        if (isStructure && !mStructs.isEmpty() && structPosition >= 0) {
            Controller.getInstance().setStruc(mStructs.get(position));
        } else {
            isStructure = false;
        }

        // remember the last searched text
        Util.QSlastText = text;

        if (text != null)
            if (mContext instanceof QuickSearchWindow) {
                StatLogger.log(mContext, ActionLogCode.STAT_108);
                ((QuickSearchWindow) mContext).doSearch(text + " ", true, true, isStructure, false);
                Util.hideKeyboard(mContext, mAutoCompleteTV.getWindowToken());
            }
    }

    // Rows show dictionary names with a check on the row at Util.currentPos; mList is the shared
    // Util list itself, so getName's clearing and refilling changes what this adapter shows.
    @SuppressLint("ViewHolder")
    class DictSelectAdapter extends ArrayAdapter<String> {
        private final Context mContext;
        private final List<String> mList;

        public DictSelectAdapter(Context context, List<String> dictTypeNames) {
            super(context, R.layout.spinner_dict, dictTypeNames);
            mContext = context;
            mList = dictTypeNames;
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the list has none to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_spinner, parent, false);
            }

            NewRobotoTextView item_Spinner = (NewRobotoTextView) convertView
                    .findViewById(R.id.item_spinner);
            item_Spinner.setText(getItem(position));

            Drawable img = getResources().getDrawable(
                    R.drawable.ic_check_quicksearch);
            // mark the currently selected dictionary with a check icon
            if (position == Util.currentPos) {
                item_Spinner.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, img, null);
            } else {
                item_Spinner.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, null, null);
            }
            return convertView;
        }
    }
}
