package com.quadeno.standout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.SplashActivity;
import com.quadeno.standout.ui.Window;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Test helper: installs the main pack the way the app does (the stand-in server's pack at the
 * expansion-file path, then SplashActivity), and plays the part of the system for the
 * quick-search service: each intent the app starts it with reaches one service instance.
 */
class QuickSearchHost {
    private ServiceController<QuickSearchWindow> service;
    private int startId;

    /** Lets the app draw over others, installs the dictionaries and returns the main screen. */
    ActivityController<MainActivity> startApp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 187)));
        obb.getParentFile().mkdirs();
        Files.copy(new File("target/stub-server/build/extra/main.187.com.quadeno.dict.app.obb").toPath(), obb.toPath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            return next;
        });
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Delivers the intents the app started the quick-search service with; returns window 0. */
    Window deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!QuickSearchWindow.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(QuickSearchWindow.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
        return QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
    }

    QuickSearchWindow service() {
        return service.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until the value is there. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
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
