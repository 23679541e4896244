/*
 * Hosts TranslateFragment, with the resource locale set to the app's display language before the
 * activity is created. Between onStart and onStop, a broadcast receiver listens for download-state
 * and download-error actions; it restarts the download queue or shows the error as a toast. While
 * in front, the floating quick-search window is hidden if "pref_qs_opened" is non-zero, and it is
 * shown again on pause.
 */
package com.quadeno.dict.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obleto.ActionLogger;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.fragment.TranslateFragment;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.Locale;

public class TranslateActivity extends AppCompatActivity {

    private BroadcastReceiver mDownloadEEBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, and the locale is applied
        // before super.onCreate so that later inflation uses the new language.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setLanguage(AppConfig.getDisplayLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);

        TranslateFragment queryFragment = new TranslateFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, queryFragment)
                .commit();
        Util.setColorStatusBar(this, Color.WHITE);
        ImageView mBackButton = findViewById(R.id.back_to_previous);
        mBackButton.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is built on every onStart and unregistered in onStop, so it is active
        // only while the screen is visible.
        mDownloadEEBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                if ("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION".equals(action)) {
                    // The default of 3 means a state broadcast without a DOWNLOAD_STATE extra also
                    // restarts the download queue.
                    int state = intent.getIntExtra("DOWNLOAD_STATE", 3);
                    if (state == 3) {
                        Util.downloadQueue(TranslateActivity.this);
                    }
                } else if ("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG".equals(action)) {
                    Util.showToast(TranslateActivity.this,
                            intent.getStringExtra("ERROR_MSG"),
                            Toast.LENGTH_SHORT);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION");
        intentFilter.addAction("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(this,
                mDownloadEEBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mDownloadEEBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught and logged so onStop cannot crash.
                unregisterReceiver(mDownloadEEBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLanguage(String lang) {
        // Also sets the JVM default locale, so Locale-based formatting elsewhere in the process
        // follows the chosen language.
        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = locale;
        Locale.setDefault(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);

        final AppConfig appConfig = WorkbenchApp.getAppConfig();
        int qsOpened = appConfig.getIntValue("pref_qs_opened", 0);
        if (qsOpened != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final AppConfig appConfig = WorkbenchApp.getAppConfig();
        int qsOpened = appConfig.getIntValue("pref_qs_opened", 0);
        if (qsOpened != 0) {
            StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The log call runs after super.onBackPressed, which may already have started finishing
        // the activity.
        ActionLogger.log(this, ActionLogCode.ACTIONLOG_107101);
    }
}
