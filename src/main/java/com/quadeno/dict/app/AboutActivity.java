/*
 * Shows the about screen with the installed version name and a back arrow that finishes the
 * activity, and adjusts the quick-search floating window while this screen is in the foreground.
 */
package com.quadeno.dict.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Util.setColorStatusBar(this, Color.WHITE);
        TextView textView = findViewById(R.id.version_name_about);
        PackageInfo info;
        try {
            // Reads versionName of this app's own package from the package manager and puts a
            // space in front of it; if the lookup fails, the text view keeps whatever its layout
            // gives it.
            info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            textView.setText(" " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView btnBackToPrevious = findViewById(R.id.back_to_previous);
        btnBackToPrevious.setOnClickListener(v -> finish());

    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);
        // When pref_qs_opened is nonzero, the quick-search window with id 0 gets
        // setVisibleQS(false) here and setVisibleQS(true) again in onPause, so the two calls must
        // stay paired.
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }
}
