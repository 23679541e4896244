package com.quadeno.dict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;
import com.quadeno.dict.app.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: installs the main dictionaries the way the app does. The stand-in server's main pack
 * is put where Play puts the expansion file; SplashActivity then unpacks it, "encrypts" the
 * databases and starts MainActivity. Returns that start intent.
 */
public final class MainPack {
    private MainPack() {
    }

    public static Intent install(StubServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 187)));
        obb.getParentFile().mkdirs();
        try (InputStream in = new URL(server.url() + "/extra/" + obb.getName()).openStream()) {
            Files.copy(in, obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("SplashActivity did not start the main screen");
    }
}
