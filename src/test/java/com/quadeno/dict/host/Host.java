package com.quadeno.dict.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.SplashActivity;
import com.quadeno.dict.checkupdateapp.UpdateDialogActivity;
import com.quadeno.dict.expansions.MyDownloaderService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in running the app under Robolectric, for the start command ({@link Start}) and
 * the tests, and no more. Robolectric runs an activity, service or download only when told, so the
 * host: delivers Play's expansion file; launches SplashActivity as the launcher does and builds
 * each activity of the app that is started (the one below pauses, and stops unless the new one is
 * translucent; a finished one is destroyed, and its result goes to the activity that started it
 * for one); runs each service the app starts (one instance a class, destroyed once it stops) and
 * binds the expansion downloader; makes room for the soft keyboard while the app shows it, laying
 * the windows out again ({@link Keyboard}); stands in for the system download manager (fetches
 * each enqueued request from its URL into its destination, marks it successful and announces it);
 * and gives what a user gives (permissions, a Google account, the network or not, the recogniser's
 * answer, a skip of the app's update offer). Its clock shows today's date (Robolectric's framework
 * clock starts in 1970, the app's own calls read the real one).
 */
public class Host {
    public static final String PACKAGE = "com.quadeno.dict.app";
    private static final String DOWNLOADS = "com.android.providers.downloads";

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** Each activity started for a result: the activity that asked. */
    private final Map<Activity, Activity> askers = new HashMap<>();
    private final Set<Long> fetched = new HashSet<>();
    /** The user skips the app's offer to update itself whenever it shows. */
    public boolean skipUpdateOffer = true;
    private final Map<String, Integer> lastStart = new HashMap<>();
    private int startId;

    /** The device: its clock on today's date, its external storage mounted, the system's download manager installed. */
    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // Robolectric gives a bound service no binder of its own: the downloader's is registered
        // before the app binds to it.
        ServiceController<MyDownloaderService> downloader = Robolectric.buildService(MyDownloaderService.class).create();
        services.put(MyDownloaderService.class.getName(), downloader);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MyDownloaderService.class),
                new ComponentName(app, MyDownloaderService.class), downloader.get().onBind(null));
        // the soft keyboard shown or hidden: its room changes (Keyboard), so each window is laid out again
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setSoftInputVisibilityHandler(
                shown -> WindowManagerGlobal.getInstance().getWindowViews().forEach(View::requestLayout));
    }

    /** Play delivers the expansion file with the app: the stand-in server's main pack at the OBB path. */
    public static void deliverMainPack(String server) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 187)));
        if (obb.exists()) {
            return;
        }
        obb.getParentFile().mkdirs();
        try (InputStream in = new URL(server + "/extra/" + obb.getName()).openStream()) {
            Files.copy(in, obb.toPath());
        }
    }

    /** What a user grants: storage, drawing over other apps, and a Google account for the cloud backup. */
    public static void grant(String googleAccount) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
    }

    /**
     * Takes the network away, or brings it back (over Wi-Fi when wifi is set), as the system reports it;
     * the Wi-Fi network is reported disconnected while the network is mobile data or down.
     */
    public static void network(boolean up, boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        if (!wifi) {
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** The recogniser hears text: the answer to the activity's last speech request. */
    public static void answerRecognizer(Activity activity, String text) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(request.getAction())) {
            throw new AssertionError("not a speech request: " + request);
        }
        ArrayList<String> results = new ArrayList<>();
        results.add(text);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }

    /** The launcher starts the app: SplashActivity with the launcher's intent. */
    public Activity launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PACKAGE, SplashActivity.class.getName()));
        return top();
    }

    /**
     * Installs the main pack the way the app does: the main pack at the expansion-file path, then
     * SplashActivity, which unpacks it. Returns the intent it starts MainActivity with.
     */
    public static Intent installMainPack(String server) throws Exception {
        deliverMainPack(server);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        return waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            return next;
        });
    }

    /** The activity on top, or null. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** The running activity of that class (the topmost), or null. */
    public <A extends Activity> A activity(Class<A> type) {
        for (ActivityController<? extends Activity> a : activities) {
            if (type.isInstance(a.get()) && !a.get().isFinishing()) {
                return type.cast(a.get());
            }
        }
        return null;
    }

    /** The top activity's shown dialog that waits for a tap (its OK button shows and does something), or null. */
    public Dialog dialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            View ok = d.findViewById(R.id.btnOk);
            if (owner == top() && d.isShowing() && ok != null && ok.isShown() && ok.hasOnClickListeners()) {
                return d;
            }
        }
        return null;
    }

    /** Runs the app and the host's part, with real time going by, until the value is there. */
    public <T> T until(Supplier<T> value) throws Exception {
        for (int i = 0; i < 1500; i++) {
            step();
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; on top: " + top());
    }

    /** One round of the host's part: the main looper, started activities and services, downloads. */
    public void step() throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        activities();
        services();
        downloads();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offer = dialog();
        if (skipUpdateOffer && top() instanceof UpdateDialogActivity && offer != null
                && offer.findViewById(R.id.btnCancel).isShown()) {
            System.out.println("Update offer, skipped: " + ((TextView) offer.findViewById(R.id.message)).getText());
            offer.findViewById(R.id.btnCancel).performClick();
        }
    }

    private void activities() {
        Application app = RuntimeEnvironment.getApplication();
        if (!activities.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            boolean translucent = translucent(done.get());
            done.pause().stop().destroy();
            if (!activities.isEmpty()) {
                ActivityController<? extends Activity> below = activities.peek();
                if (!translucent) {
                    below.restart();
                }
                results(below.get());
                below.resume();
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) {
                start(next);
            }
        }
    }

    /**
     * The activity below pauses; the new one comes on top; the one below stops unless the new one is
     * translucent (and goes, if it finished).
     */
    private void start(Intent intent) {
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> started = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (below != null && below.get().isFinishing()) {
            activities.remove(below);
            below.stop().destroy();
        } else if (below != null) {
            if (!translucent(started.get())) {
                below.stop();
            }
            if (requestCode(intent) >= 0) {
                askers.put(started.get(), below.get());
            }
        }
        activities.push(started);
    }

    /** Before the activity resumes, it gets the result of each finished activity that it started for one. */
    private void results(Activity asker) {
        for (Iterator<Map.Entry<Activity, Activity>> it = askers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Activity, Activity> started = it.next();
            Activity done = started.getKey();
            if (started.getValue() == asker && done.isDestroyed()) {
                it.remove();
                shadowOf(asker).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    /** The request code the activity was started with: -1 when the app wants no result. */
    private static int requestCode(Intent intent) {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Object request = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        return ReflectionHelpers.getField(request, "requestCode");
    }

    private static boolean translucent(Activity activity) {
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return theme.getBoolean(0, false);
        } finally {
            theme.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops each service the app stopped or that stopped itself, then runs each service the app started. */
    @SuppressWarnings("unchecked")
    public void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service.get());
            Integer last = lastStart.get(service.get().getClass().getName());
            // stopSelf(), or stopSelf(startId) with the last start's id
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() + shadow.getStopSelfResultId() == 0
                    || last != null && (shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last))) {
                services.values().remove(service);
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            lastStart.put(intent.getComponent().getClassName(), ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
    }

    /** The running service of that class, or null. */
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** The user swipes the app's task away: each running service is told, as Android does. */
    public void removeTask() {
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.get().onTaskRemoved(activities.isEmpty() ? null : activities.peekLast().getIntent());
        }
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
    }

    /** The system download manager: each new request is fetched into its destination and announced. */
    public void downloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor all = manager.query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                long id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
                if (!fetched.add(id)) {
                    continue;
                }
                DownloadManager.Request request = shadowOf(manager).getRequest(id);
                File to = new File(Uri.parse(all.getString(all.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                int status = DownloadManager.STATUS_SUCCESSFUL;
                try (InputStream in = new URL(all.getString(all.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
                    to.getParentFile().mkdirs();
                    Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadowOf(request).setTotalSize(to.length());
                    shadowOf(request).setBytesSoFar(to.length());
                } catch (IOException e) {
                    status = DownloadManager.STATUS_FAILED;
                }
                shadowOf(request).setStatus(status);
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    /** Keeps the app's files (its data folder and the external storage) in dir, as a device keeps them. */
    public static void keep(File dir) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        QueuedWork.waitToFinish();
        copy(app.getDataDir().toPath(), dir.toPath().resolve("data"));
        copy(Environment.getExternalStorageDirectory().toPath(), dir.toPath().resolve("external"));
    }

    /** Puts the app's files kept in dir back, before the app starts. */
    static void restore(File dir, Context app) throws IOException {
        copy(dir.toPath().resolve("data"), app.getDataDir().toPath());
        copy(dir.toPath().resolve("external"), Environment.getExternalStorageDirectory().toPath());
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(to)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the main looper only. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until the value is there. */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
