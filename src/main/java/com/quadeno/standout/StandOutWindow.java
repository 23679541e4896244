package com.quadeno.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quadeno.bubble.BubbleLayout;
import com.quadeno.bubble.BubblesLayoutCoordinator;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.standout.constants.StandOutFlags;
import com.quadeno.standout.ui.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service that shows floating windows over other apps. A subclass builds each window's content
 * (createAndAttachView) and its place and size (getParams); windows are shown and closed through
 * intents to the service (show, closeAll), and while one is shown the service runs in the
 * foreground with a notification. Each window comes with a bubble: the window shrinks to it when
 * it loses the focus, and grows back when the bubble is tapped.
 */
public abstract class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "SHOW";
    private static final String ACTION_RESTORE = "RESTORE";
    private static final String ACTION_CLOSE = "CLOSE";
    private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    private static final String CHANNEL_ID = "quick_search";

    /** The shown windows of every StandOutWindow class, by class and id. */
    public static final WindowCache sWindowCache = new WindowCache();
    private static Window sFocusedWindow = null;

    /** Opened from a share: a touch outside the focused window closes every window. */
    public static boolean isShared = false;
    /** Opened for copied text: a new window opens large, its bubble is less transparent. */
    public static boolean isTranslate = false;
    public static boolean translateMode = false;
    /** Copied text waits behind the bubble: the next large opening searches it again. */
    public static boolean isVisibleTranslate = false;

    WindowManager mWindowManager;
    private NotificationManager mNotificationManager;
    private LayoutInflater mLayoutInflater;
    private BubblesLayoutCoordinator mCoordinator;
    private int mStartId;

    public static class WindowCache {
        private final Map<Class<? extends StandOutWindow>, SparseArray<Window>> mWindows = new HashMap<>();

        public Window getCache(int id, Class<? extends StandOutWindow> cls) {
            SparseArray<Window> windows = mWindows.get(cls);
            return windows == null ? null : windows.get(id);
        }

        public boolean isCached(int id, Class<? extends StandOutWindow> cls) {
            return getCache(id, cls) != null;
        }

        void putCache(int id, Class<? extends StandOutWindow> cls, Window window) {
            SparseArray<Window> windows = mWindows.get(cls);
            if (windows == null) {
                windows = new SparseArray<>();
                mWindows.put(cls, windows);
            }
            windows.put(id, window);
        }

        void removeCache(int id, Class<? extends StandOutWindow> cls) {
            SparseArray<Window> windows = mWindows.get(cls);
            if (windows != null) {
                windows.remove(id);
            }
        }

        List<Window> getCaches(Class<? extends StandOutWindow> cls) {
            List<Window> list = new ArrayList<>();
            SparseArray<Window> windows = mWindows.get(cls);
            for (int i = 0; windows != null && i < windows.size(); i++) {
                list.add(windows.valueAt(i));
            }
            return list;
        }
    }

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        Intent intent = getShowIntent(context, cls, id);
        // the clipboard watcher shows the window while the app is in the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Shows the window and looks the word up in it. */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, String word) {
        Intent intent = getShowIntent(context, cls, id).putExtra("word", word);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(getCloseAllIntent(context, cls));
    }

    /** Shows the window, or brings a hidden one back. */
    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        String action = sWindowCache.isCached(id, cls) ? ACTION_RESTORE : ACTION_SHOW;
        return new Intent(context, cls).putExtra("id", id).setAction(action);
    }

    public static Intent getCloseAllIntent(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
    }

    /**
     * Hides the window and its bubble while the app's own screens are in front (visible false),
     * and shows them again when the app goes to the background (visible true).
     */
    public static void setVisibleQS(int id, boolean visible, boolean shared, Class<? extends StandOutWindow> cls) {
        isShared = shared;
        Window window = sWindowCache.getCache(id, cls);
        if (window != null) {
            window.setVisibility(visible ? View.VISIBLE : View.GONE);
            window.viewSmallContent(visible && window.isSmallContent);
        }
    }

    /**
     * Opens the window large on the copied text (Util.clipText); a window not shown yet opens
     * large when it comes.
     */
    public static void setVisiblePopup(int id, boolean visible, Class<? extends StandOutWindow> cls) {
        translateMode = visible;
        isTranslate = visible;
        Window window = sWindowCache.getCache(id, cls);
        if (window != null && visible) {
            window.setVisibility(View.VISIBLE);
            window.showLargeContent();
            window.onFocus(true);
        }
    }

    /** The active dictionary changed: the window's selector follows. */
    public static void updateDict(int id, Class<? extends StandOutWindow> cls) {
        Window window = sWindowCache.getCache(id, cls);
        if (window != null) {
            window.updateStatusLanguage();
        }
    }

    /** Whether the window is shown. */
    public static boolean checkIntentExist(Context context, Class<? extends StandOutWindow> cls, int id) {
        return sWindowCache.isCached(id, cls);
    }

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public int getFlags(int id) {
        return 0;
    }

    public String getAppName() {
        return "";
    }

    public int getAppIcon() {
        return 0;
    }

    public int getHiddenIcon() {
        return getAppIcon();
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public String getHiddenNotificationTitle(int id) {
        return getAppName();
    }

    public String getHiddenNotificationMessage(int id) {
        return "";
    }

    public Intent getHiddenNotificationIntent(int id) {
        return null;
    }

    public List<DropDownListItem> getDropDownItems(int id) {
        return null;
    }

    /** Called each time a window grows from its bubble. */
    public void onShowLargeContent() {
    }

    public Animation getCloseAnimation(int id) {
        return null;
    }

    /** Called for each touch on the body; true consumes it. */
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        return false;
    }

    /** Called for each key the window gets; true swallows it. */
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    /** Called before the window gains or loses the focus; true refuses the change. */
    public boolean onFocusChange(int id, Window window, boolean focus) {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLayoutInflater = LayoutInflater.from(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        if (intent != null) {
            String action = intent.getAction();
            int id = intent.getIntExtra("id", 0);
            if (ACTION_SHOW.equals(action) || ACTION_RESTORE.equals(action)) {
                show(id);
            } else if (ACTION_CLOSE.equals(action)) {
                close(id);
            } else if (ACTION_CLOSE_ALL.equals(action)) {
                closeAll();
            }
        }
        return START_NOT_STICKY;
    }

    private void show(int id) {
        Window window = getWindow(id);
        if (window != null) {
            // shown already, or hidden: it comes back as it was
            mNotificationManager.cancel(getClass().hashCode() + 1);
            window.setVisibility(View.VISIBLE);
            window.viewSmallContent(window.isSmallContent);
            return;
        }
        window = new Window(this, id);
        window.data.putBoolean(Window.WindowDataKeys.IS_RESIZED,
                WorkbenchApp.getAppConfig().getBooleanValue(Window.WindowDataKeys.IS_RESIZED, false));
        mWindowManager.addView(window, window.getLayoutParams());
        window.visibility = Window.VISIBILITY_VISIBLE;
        // cached before anything edits the window's layout: updateViewLayout looks it up
        sWindowCache.putCache(id, getClass(), window);
        startForeground(getClass().hashCode(), buildNotification(getAppIcon(), getPersistentNotificationTitle(id),
                getPersistentNotificationMessage(id), getPersistentNotificationIntent(id)));
        if (isShared && !translateMode) {
            // built large at getParams' place and size, on the shared word that createAndAttachView searched
            focus(id);
        } else if (translateMode) {
            // showLargeContent takes the place and size that showSmallContent keeps: here getParams' ones
            StandOutLayoutParams params = window.getLayoutParams();
            window.data.putInt(Window.WindowDataKeys.WIDTH_BEFORE_MINIMIZE, params.width);
            window.data.putInt(Window.WindowDataKeys.HEIGHT_BEFORE_MINIMIZE, params.height);
            window.data.putInt(Window.WindowDataKeys.X_BEFORE_MINIMIZE, params.x);
            window.data.putInt(Window.WindowDataKeys.Y_BEFORE_MINIMIZE, params.y);
            window.showLargeContent();
            focus(id);
        } else {
            window.showSmallContent();
            window.startPopup();
        }
    }

    private void close(int id) {
        Window window = getWindow(id);
        if (window == null) {
            return;
        }
        window.dismissPopup();
        window.removeTrashBubble();
        if (window.smallContent != null && window.smallContent.getParent() != null) {
            mWindowManager.removeView(window.smallContent);
        }
        if (sFocusedWindow == window) {
            sFocusedWindow = null;
        }
        mWindowManager.removeView(window);
        window.visibility = Window.VISIBILITY_GONE;
        sWindowCache.removeCache(id, getClass());
        if (sWindowCache.getCaches(getClass()).isEmpty()) {
            stopForeground(true);
            mNotificationManager.cancel(getClass().hashCode() + 1);
        }
    }

    /** Closes every window of this class and stops, unless a later start is still pending. */
    public void closeAll() {
        for (Window window : sWindowCache.getCaches(getClass())) {
            close(window.id);
        }
        translateMode = false;
        isTranslate = false;
        stopSelf(mStartId);
    }

    /** Hides every window of this class and its bubble; the hidden notification shows them again. */
    public void hidePerform() {
        for (Window window : sWindowCache.getCaches(getClass())) {
            window.dismissPopup();
            window.viewSmallContent(false);
            window.setVisibility(View.GONE);
            mNotificationManager.notify(getClass().hashCode() + 1, buildNotification(getHiddenIcon(),
                    getHiddenNotificationTitle(window.id), getHiddenNotificationMessage(window.id),
                    getHiddenNotificationIntent(window.id)));
        }
    }

    private Notification buildNotification(int icon, String title, String message, Intent intent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getAppName(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(message).setOngoing(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public Window getWindow(int id) {
        return sWindowCache.getCache(id, getClass());
    }

    public Window getFocusedWindow() {
        return sFocusedWindow;
    }

    public void setFocusedWindow(Window window) {
        sFocusedWindow = window;
    }

    public boolean focus(int id) {
        Window window = getWindow(id);
        if (window == null) {
            return false;
        }
        if (sFocusedWindow != null && sFocusedWindow != window) {
            unfocus(sFocusedWindow);
        }
        return window.onFocus(true);
    }

    /** Takes the focus from the window, which then shrinks to its bubble. */
    public boolean unfocus(Window window) {
        if (window == null || !window.onFocus(false)) {
            return false;
        }
        window.dismissPopup();
        window.showSmallContent();
        return true;
    }

    public void updateViewLayout(int id, StandOutLayoutParams params) {
        Window window = getWindow(id);
        if (window == null || window.visibility == Window.VISIBILITY_GONE) {
            return;
        }
        window.setLayoutParams(params);
        mWindowManager.updateViewLayout(window, params);
    }

    /** The window icon's menu: one row per item of getDropDownItems; a tap runs the item. */
    public PopupWindow getDropDown(int id) {
        List<DropDownListItem> items = getDropDownItems(id);
        if (items == null) {
            items = new ArrayList<>();
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow dropDown = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        PopupListAdapter adapter = new PopupListAdapter(this, R.layout.simple_dropdown_list_item, items);
        for (int i = 0; i < items.size(); i++) {
            final DropDownListItem item = items.get(i);
            View row = adapter.getView(i, null, list);
            row.setOnClickListener(v -> {
                dropDown.dismiss();
                item.action.run();
            });
            list.addView(row);
        }
        dropDown.setBackgroundDrawable(getDrawable(R.drawable.border));
        return dropDown;
    }

    /** Drags the window by its titlebar, or by its body with FLAG_BODY_MOVE_ENABLE. */
    public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
        if (view.getId() == R.id.body && !Utils.isSet(window.flags, StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
            return false;
        }
        StandOutLayoutParams params = window.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                window.touchInfo.lastX = (int) event.getRawX();
                window.touchInfo.lastY = (int) event.getRawY();
                window.touchInfo.firstX = window.touchInfo.lastX;
                window.touchInfo.firstY = window.touchInfo.lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
                int deltaY = (int) event.getRawY() - window.touchInfo.lastY;
                window.touchInfo.lastX = (int) event.getRawX();
                window.touchInfo.lastY = (int) event.getRawY();
                if (window.touchInfo.moving
                        || Math.abs(window.touchInfo.lastX - window.touchInfo.firstX) >= params.threshold
                        || Math.abs(window.touchInfo.lastY - window.touchInfo.firstY) >= params.threshold) {
                    window.touchInfo.moving = true;
                    if (event.getPointerCount() == 1) {
                        window.edit().setPosition(params.x + deltaX, params.y + deltaY).commit();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (window.touchInfo.moving) {
                    window.touchInfo.moving = false;
                    saveParams(window);
                }
                break;
        }
        return true;
    }

    /** Resizes the window by its corner. */
    public boolean onTouchHandleResize(int id, Window window, View view, MotionEvent event) {
        StandOutLayoutParams params = window.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                window.touchInfo.lastX = (int) event.getRawX();
                window.touchInfo.lastY = (int) event.getRawY();
                window.touchInfo.firstX = window.touchInfo.lastX;
                window.touchInfo.firstY = window.touchInfo.lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
                int deltaY = (int) event.getRawY() - window.touchInfo.lastY;
                window.touchInfo.lastX = (int) event.getRawX();
                window.touchInfo.lastY = (int) event.getRawY();
                window.edit().setSize(params.width + deltaX, params.height + deltaY).commit();
                break;
        }
        onResize(id, window, view, event);
        return true;
    }

    /** Called for each event of a resize, by the corner or by a pinch; its end saves the geometry. */
    public void onResize(int id, Window window, View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            saveParams(window);
        }
    }

    /**
     * The window's place and size are kept for its next showing, and the default placement is
     * off, for this window and the later ones.
     */
    private void saveParams(Window window) {
        StandOutLayoutParams params = window.getLayoutParams();
        LocalStorage.getInstance().updateParams(params.x, params.y, params.width, params.height);
        window.data.putBoolean(Window.WindowDataKeys.IS_RESIZED, true);
        WorkbenchApp.getAppConfig().saveBooleanValue(Window.WindowDataKeys.IS_RESIZED, true);
    }

    /** Adds the trash target, hidden until a bubble is dragged; the bubbles added next use it. */
    public void addTrash(int layoutRes) {
        View trashView = mLayoutInflater.inflate(layoutRes, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = (int) (48 * getResources().getDisplayMetrics().density);
        trashView.setVisibility(View.GONE);
        mWindowManager.addView(trashView, params);
        mCoordinator = new BubblesLayoutCoordinator(mWindowManager, trashView, this::closeAll);
    }

    public void addBubble(BubbleLayout bubble, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        bubble.setWindowManager(mWindowManager);
        bubble.setViewParams(params);
        bubble.setLayoutCoordinator(mCoordinator);
        mWindowManager.addView(bubble, params);
    }

    private static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * A window's params: placed from the top left (x, y), or centred on the display for
     * Integer.MIN_VALUE; not focusable until focused; touches outside it reach the window as
     * ACTION_OUTSIDE.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public int minWidth, minHeight;
        public int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
        /** How far a finger moves before a touch counts as a drag. */
        public int threshold = 10;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
            super(w, h, overlayType(), FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            setFocusFlag(false);
            if (!Utils.isSet(getFlags(id), StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                flags |= FLAG_LAYOUT_NO_LIMITS;
            }
            gravity = Gravity.TOP | Gravity.LEFT;
            Display display = mWindowManager.getDefaultDisplay();
            x = xpos == Integer.MIN_VALUE ? (display.getWidth() - w) / 2 : xpos;
            y = ypos == Integer.MIN_VALUE ? (display.getHeight() - h) / 2 : ypos;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public void setFocusFlag(boolean focused) {
            if (focused) {
                flags &= ~FLAG_NOT_FOCUSABLE;
            } else {
                flags |= FLAG_NOT_FOCUSABLE;
            }
        }
    }

    public class DropDownListItem {
        public String description;
        public Runnable action;

        public DropDownListItem(String description, Runnable action) {
            this.description = description;
            this.action = action;
        }
    }
}
