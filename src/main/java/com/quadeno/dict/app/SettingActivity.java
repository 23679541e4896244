/*
 * Settings screen for a dictionary app. It switches the clipboard quick-search service on and off,
 * changes the display language and text size, and moves the dictionary database files between
 * app-internal storage and the app's folder on external storage. Toggles and radio groups write
 * straight to the shared AppConfig and act at once. A move runs as a chain: button, free-space
 * check, confirmation, storage permission, progress dialog, then a background copy, and finally a
 * dictionary reload. Direction and context are kept in fields between those steps. A broadcast
 * receiver is live only between onStart and onStop, and relays download-state and error
 * broadcasts.
 */
package com.quadeno.dict.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obleto.ActionLogger;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.service.ClipboardSearchService;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.CustomProgressDialog;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Besides the screen logic, the class holds public preference key strings that other code can
 * share. Within this class only KEY_ENABLE_TRANSLATE, KEY_FIRST_TIME_QC,
 * KEY_DISPLAY_LANGUAGE_PREFERENCE, KEY_TEXT_SIZE_PREFERENCE and KEY_QS_OPENED are read or written.
 */
public class SettingActivity extends AppCompatActivity
{
    public static final String KEY_MOVING_DATABASES = "preference_moving_data";
    public static final String KEY_DISPLAY_LANGUAGE_PREFERENCE = "pref_display_language";
    public static final String KEY_ACTIVE_DICT = "pref_active_dict";
    public static final String KEY_LAST_ENG_DICT = "pref_last_eng_dict";
    public static final String KEY_DOWNLOADING_ID = "preferences_downloading_id";
    /**
     * Stored as an int. 1 means quick search is on and 0 means off, with 0 as the default when
     * unset. When loading, any nonzero value shows the toggle as on.
     */
    public static final String KEY_ENABLE_TRANSLATE = "preferences_translate";
    /**
     * Its label and moveTitle's text are swapped by updateMovingTitle to offer the opposite of the
     * current storage place.
     */
    private Button btnMoveData;
    /**
     * Move direction chosen in moveDatabases and read later by moveDatabase. That read can come
     * after a permission round trip that carries no parameters.
     */
    private boolean mMoveToExternal;
    private NewRobotoTextView moveTitle;
    /**
     * Context saved by moveDatabases. It is handed to MovingAsyncTask and also used by
     * InitDictAsyncTask when reloading dictionaries.
     */
    private Context mActivity;
    /**
     * Kept so the progress dialog's back-key handler can cancel the running copy.
     */
    private MovingAsyncTask mMovingDataTask;
    /**
     * Last locale applied by recheckConfigure; null until the first language change.
     */
    Locale mLocate;
    private RadioGroup mRadioGrLang;
    private RadioGroup mRadioGrText;
    /**
     * Its checked state and its right-hand on/off drawable are not linked. Every path that changes
     * one sets the other by hand.
     */
    private CheckBox cbQuickSearh;
    /**
     * A new instance is created in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver mDownloadEEBroadcastReceiver;

    public static final String KEY_QS_TOAST = "pref_qs_toast";
    public static final String KEY_AES_CODE = "preferences_edoc_sea";
    public static final String KEY_CONTINUOUS_PREVIEW = "preference_capture_continuous";
    public static final String KEY_PAGE_SEGMENTATION_MODE = "preference_page_segmentation_mode";

    /**
     * Any nonzero value makes onResume hide the floating quick-search window and onPause show it
     * again.
     */
    public static final String KEY_QS_OPENED = "pref_qs_opened";
    /**
     * Read with default false. It is set to true on the first click of the quick-search toggle, so
     * the first-click branch runs only once per install of the preferences.
     */
    public static final String KEY_FIRST_TIME_QC = "preferences_first_qs";
    // preference to store whether help version has been displayed
    public static final String KEY_HELP_VERSION_SHOWN = "preferences_help_version_shown";
    // preference key for toggle translate to remember the last state.
    public static final String KEY_TOGGLE_TRANSLATION = "preference_translation_toggle_translation";

    public static final String KEY_DATABASES_VERSION = "preferences_databases_version";
    public static final String KEY_EV_DATABASE_VERSION_SHOWN = "preferences_ev_database_version";
    public static final String KEY_VE_DATABASE_VERSION_SHOWN = "preferences_ve_database_version";
    public static final String KEY_DATABASES_STORAGE_PLACE = "preferences_database_storage_place";
    public static final String KEY_OPENING_QUICK_SEARCH = "opening_quick_search";
    public static final String KEY_INTERACT_WOD_TIME = "key_interact_wod_time";
    public static final String KEY_CLOSE_WOD_TIMES = "key_close_wod_times";
    public static final String KEY_HAVE_SUGGESTED_TURN_OFF_WOD = "key_have_suggested_turn_off_wod";
    /**
     * Holds one of "s", "m", "l" or "vl". Unset or unknown values show the medium button.
     */
    public static final String KEY_TEXT_SIZE_PREFERENCE = "preference_textSize";

    public static final String KEY_DATABASES_EE_VERSION = "preferences_databases_ee_version";
    public static final String KEY_DATABASES_STORAGE_EE_PLACE = "preferences_database_storage_ee_place";

    public static final String KEY_ABOUT ="preferences_about";
    public static final String KEY_EE_DOWNLOAD_ID = "ee_download_id";
    public static final String KEY_EE_IS_DOWNLOADED = "ee_is_downloaded";
    public static final String TESSERACT_ENG_DOWNLOADED = "TessEngDownloaded";
    public static final String TESSERACT_VIE_DOWNLOADED = "TessVieDownloaded";
    public static final String TESSERACT_OSD_DOWNLOADED = "TessOsdDownloaded";

    public static final String KEY_SOURCE_TRANS = "pref_source_trans";
    public static final String KEY_RESULT_TRANS = "pref_result_trans";

    public static final String KEY_GUIDE_HOME = "pref_guide_home";
    public static final String KEY_GUIDE_INTRO = "pref_guide_intro";
    public static final String KEY_GUIDE_RECENT = "pref_guide_recent";
    public static final String KEY_GUIDE_MENU = "pref_guide_menu";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // bỏ tittle bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Applied before super.onCreate and setContentView, so the layout inflated below picks up
        // strings in the saved display language.
        setLanguage(AppConfig.getDisplayLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting);
        Util.setColorStatusBar(this, Color.WHITE);
        // Must follow setContentView, because it finds every setting view by id.
        loadPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only two actions are handled. A download-state broadcast whose state is 3 runs
        // Util.downloadQueue, and an error broadcast shows its ERROR_MSG extra as a toast.
        mDownloadEEBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                final String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if ("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION".equals(action)) {
                    // The default of 3 means a state broadcast without the DOWNLOAD_STATE extra is
                    // handled the same as an explicit 3.
                    final int state = intent.getIntExtra("DOWNLOAD_STATE", 3);
                    if (state == 3) {
                        Util.downloadQueue(SettingActivity.this);
                    }
                } else if ("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG".equals(action)) {
                    Util.showToast(SettingActivity.this, intent.getStringExtra("ERROR_MSG"), Toast.LENGTH_SHORT);
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION");
        intentFilter.addAction("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver, so only
        // broadcasts from within the app reach it.
        ContextCompat.registerReceiver(this, mDownloadEEBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDownloadEEBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Catching it keeps onStop from crashing in that case.
                unregisterReceiver(mDownloadEEBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets both the JVM default locale and this activity's Resources configuration. Views that are
     * already inflated keep their old text, which is why a language change is followed by
     * restart().
     */
    public void setLanguage(String language)
    {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Loads the saved preferences into the setting views and wires their listeners.
     */
    private void loadPreferences()
    {
        // Loaded on every call, because recheckConfigure runs this method again after a language
        // change.
        Drawable on   = getResources().getDrawable(R.drawable.toggle_active);
        Drawable off = getResources().getDrawable(R.drawable.toggle_deactive);
        cbQuickSearh = findViewById(R.id.setting_translate);
        // Sets the toggle's check mark and right-hand drawable from the stored int, without
        // starting or stopping the service.
        int translate =  WorkbenchApp.getAppConfig().getIntValue(KEY_ENABLE_TRANSLATE, 0);
        if (translate == 0)
        {
            cbQuickSearh.setChecked(false);
            cbQuickSearh.setCompoundDrawablesWithIntrinsicBounds(null, null, off, null);
        }
        else
        {
            cbQuickSearh.setChecked(true);
            cbQuickSearh.setCompoundDrawablesWithIntrinsicBounds(null, null, on, null);
        }
        cbQuickSearh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean isFirst = WorkbenchApp.getAppConfig().getBooleanValue(
                        SettingActivity.KEY_FIRST_TIME_QC, false);

                // This runs on the first click ever, whatever the checkbox state. It stores the
                // first-time flag and, when drawing over other apps is allowed, stores the
                // feature as on and starts the monitor. The
                // checked/unchecked branch below still runs afterwards, so a first click that
                // unchecks saves 0 and stops the service again.
                if (!isFirst)
                {
                    Log.e("onOpenQuickSearch", "firstTime");
                    WorkbenchApp.getAppConfig().saveBooleanValue(KEY_FIRST_TIME_QC, true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || Settings.canDrawOverlays(SettingActivity.this))
                    {
                        WorkbenchApp.getAppConfig().saveIntValue(KEY_ENABLE_TRANSLATE,1);
                        startClipboardMonitor();
                    }
                }

                // isChecked already reflects the new state after the click. The checked path can
                // still uncheck the box again inside checkSystemWindowPermission if overlay
                // permission is missing.
                if (((CheckBox) v).isChecked())
                {
                    checkSystemWindowPermission();
                } else
                {
                    // Turning off stores 0, shows the off drawable and stops the clipboard
                    // service, in that order.
                    WorkbenchApp.getAppConfig().saveIntValue(KEY_ENABLE_TRANSLATE,0);
                    cbQuickSearh.setCompoundDrawablesWithIntrinsicBounds(null, null, off, null);
                    stopService();
                }
            }
        });

        mRadioGrLang = findViewById(R.id.setting_grLang);
        // Any language other than "en", including null, selects the Vietnamese button.
        if ("en".equalsIgnoreCase(AppConfig.getDisplayLanguage())) {
            mRadioGrLang.check(R.id.setting_grLang_en);
        } else {
            mRadioGrLang.check(R.id.setting_grLang_vi);
        }

        // The listener is attached after the initial check() call above, so showing the saved
        // language does not fire it and restart the activity.
        mRadioGrLang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                RadioButton radioButton = mRadioGrLang.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    if (radioButton.getId() == R.id.setting_grLang_en) {
                        Log.e("setting", "setting_grLang_en");
                        // First the choice is saved and the configuration updated, then the
                        // default locale is set, and finally the activity is recreated so the
                        // whole layout is inflated in the new language.
                        recheckConfigure("en");
                        setLanguage("en");
                        restart();
                    } else {
                        Log.e("setting", "setting_grLang_vi");
                        recheckConfigure("vi");
                        setLanguage("vi");
                        restart();
                    }
                }
            }
        });

        mRadioGrText = findViewById(R.id.setting_grText);
        String size = WorkbenchApp.getAppConfig().getValue(KEY_TEXT_SIZE_PREFERENCE,
                "m");
        // "vl" is the stored code for the extra-large button; anything unrecognised falls back to
        // medium.
        switch (size){
            case "l":
                mRadioGrText.check(R.id.setting_grText_l);
                break;
            case "m":
                mRadioGrText.check(R.id.setting_grText_m);
                break;
            case "s":
                mRadioGrText.check(R.id.setting_grText_s);
                break;
            case "vl":
                mRadioGrText.check(R.id.setting_grText_xl);
                break;
            default:
                mRadioGrText.check(R.id.setting_grText_m);
        }

        // As with the language group, this is attached after the initial check so restoring the
        // saved size does not write it back.
        mRadioGrText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                RadioButton radioButton = mRadioGrText.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    // Each branch stores the code and passes the same code to setFontSize, so the
                    // saved preference and the live font size match. Unknown ids fall through and
                    // change nothing.
                    switch (radioButton.getId()){
                        case R.id.setting_grText_l:
                            Log.e("setting", "setting_grText_l");
                            WorkbenchApp.getAppConfig().saveValue(KEY_TEXT_SIZE_PREFERENCE,
                                    "l");
                            WorkbenchApp.getAppConfig().setFontSize("l");
                            break;
                        case R.id.setting_grText_m:
                            Log.e("setting", "setting_grText_m");
                            WorkbenchApp.getAppConfig().saveValue(KEY_TEXT_SIZE_PREFERENCE,
                                    "m");
                            WorkbenchApp.getAppConfig().setFontSize("m");
                            break;
                        case R.id.setting_grText_s:
                            Log.e("setting", "setting_grText_l");
                            WorkbenchApp.getAppConfig().saveValue(KEY_TEXT_SIZE_PREFERENCE,
                                    "s");
                            WorkbenchApp.getAppConfig().setFontSize("s");
                            break;
                        case R.id.setting_grText_xl:
                            Log.e("setting", "setting_grText_xl");
                            WorkbenchApp.getAppConfig().saveValue(KEY_TEXT_SIZE_PREFERENCE,
                                    "vl");
                            WorkbenchApp.getAppConfig().setFontSize("vl");
                            break;


                    }
                }
            }
        });


        btnMoveData = findViewById(R.id.setting_move_data);
        btnMoveData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // A move is refused while DownloadDictService reports work, and a warning toast is
                // shown instead.
                if (!DownloadDictService.isWorking()) {
                    startMovingDB();
                }else{
                    Util.showToast(SettingActivity.this, getResources().getString(R.string.moving_databases_warning),Toast.LENGTH_SHORT);
                }

            }
        });
        moveTitle = findViewById(R.id.setting_move_title);
        // Runs after both btnMoveData and moveTitle are assigned, because it writes to both.
        updateMovingTitle();

        NewRobotoTextView txtAbout = findViewById(R.id.setting_about);
        txtAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ActionLogger.log(SettingActivity.this, ActionLogCode.ACTIONLOG_109109);
                Intent i = new Intent(SettingActivity.this,
                        AboutActivity.class);
                // With CLEAR_TOP, an AboutActivity already in the task is brought forward and any
                // activities above it are closed.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        ImageView back = findViewById(R.id.back_to_previous);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    /**
     * From API 23 quick search needs the draw-over-other-apps permission. Without it the box is
     * unchecked and a dialog offers the system overlay settings for this package, with the answer
     * arriving in onActivityResult. Below API 23, or with the permission already granted, quick
     * search is turned on directly.
     */
    public  void checkSystemWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                // Unchecked before the dialog appears, so that pressing Cancel leaves the toggle
                // off.
                cbQuickSearh.setChecked(false);
                showMessageOKCancel(getResources().getString(R.string.permission_quicksearch),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH);
                            }
                        });
            }
            else
                onOpenQuickSearch();
        }
        else
            onOpenQuickSearch();
    }
    /**
     * Marks the toggle on and stores 1 before starting the service. The read-back below takes the
     * start branch whenever the value just saved returns as 1.
     */
    private void onOpenQuickSearch()
    {
        Drawable on = getResources().getDrawable(R.drawable.toggle_active);
        cbQuickSearh.setChecked(true);
        WorkbenchApp.getAppConfig().saveIntValue(KEY_ENABLE_TRANSLATE,1);
        cbQuickSearh.setCompoundDrawablesWithIntrinsicBounds(null, null, on, null);
        int isEnable = WorkbenchApp.getAppConfig().getIntValue(KEY_ENABLE_TRANSLATE, 0);
        if (isEnable == 1)
            startClipboardMonitor();
        else
            stopService();
    }

    /**
     * This no-argument helper wraps the framework's stopService(Intent). The inner call resolves
     * to that overload because it passes an Intent.
     */
    private void stopService()
    {
         Intent i = new Intent(SettingActivity.this, ClipboardSearchService.class);
        stopService(i);
    }

    private void startClipboardMonitor()
    {
        Log.e("show","show 6");
        Intent i = new Intent(SettingActivity.this, ClipboardSearchService.class);
        // startService returns null when no matching service is found. That case is only logged,
        // and the toggle stays shown as on.
        ComponentName s = startService(i);
        if (s == null)
            Log.e("startClipboardMonitor", "Can't start service " + ClipboardSearchService.class.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay permission is re-checked with canDrawOverlays instead of trusting
        // resultCode. On refusal, the stored flag, check mark and drawable are all reset to off.
        if(requestCode == Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH)
        {
            if (Settings.canDrawOverlays(this)) {
                onOpenQuickSearch();
            }
            else {
                Util.showToast(this,getResources().getString(R.string.permission_quicksearch),Toast.LENGTH_SHORT);
                Drawable off = getResources().getDrawable(R.drawable.toggle_deactive);
                WorkbenchApp.getAppConfig().saveIntValue(KEY_ENABLE_TRANSLATE, 0);
                cbQuickSearh.setChecked(false);
                cbQuickSearh.setCompoundDrawablesWithIntrinsicBounds(null, null, off, null);
            }
        }
    }
    /**
     * Relaunches with the same intent that started this instance. The new instance runs onCreate
     * again and inflates its layout under the updated locale.
     */
    private void restart()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Saves the language code first, so the relaunched activity's
     * setLanguage(AppConfig.getDisplayLanguage()) can pick it up. On the update path it passes
     * null DisplayMetrics, rebinds every setting view through loadPreferences and resets the title
     * string.
     */
    private boolean recheckConfigure(String lang)
    {
        WorkbenchApp.getAppConfig().saveValue(KEY_DISPLAY_LANGUAGE_PREFERENCE, lang);
        Locale locale = new Locale(lang);
        if (locale != mLocate)
        {
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, null);
            mLocate = locale;
            loadPreferences();
            setTitle(getString(R.string.item_settings));
            return true;
        }
        return false;
    }

    private void updateMovingTitle()
    {
        // Only the exact value "internal" counts as internal; any other stored place is handled as
        // external.
        if (WorkbenchApp.getStoragePlace().equals("internal"))
        {
            if (btnMoveData != null)
            {
                btnMoveData.setText(R.string.db_moving_external_hint);
                moveTitle.setText(R.string.setting_move_int);
            }

        }
        else
        {
            if (btnMoveData != null)
            {
                btnMoveData.setText(R.string.db_moving_internal_hint);
                moveTitle.setText(R.string.setting_move_ext);
            }

        }
    }

    /**
     * Totals getEncryptSize over Util.mDictsList. The move goes ahead only when the target has
     * more free space than that total plus a 15 MiB margin. For example, dictionaries totalling 40
     * MiB (41,943,040 bytes) need more than 57,671,680 free bytes.
     */
    private void startMovingDB()
    {
        long internalFreeSpace = MemoryHelper.getAvailableInternalMemorySize();
        long externalFreeSpace = MemoryHelper.getAvailableExternalMemorySize();
        long databaseSize = 0;
        for (DictStoreItem dictStoreItem : Util.mDictsList) {
            databaseSize += dictStoreItem.getEncryptSize();
        }
        // 15 * 1024 * 1024 = 15,728,640 bytes, which fits in int arithmetic before being widened
        // to long.
        long minOffset = 15 * 1024 * 1024;
        if (WorkbenchApp.getStoragePlace().equals("internal"))
        {
            // External free space of zero or below is reported as no external storage found. The
            // internal direction has only the low-space check.
            if (externalFreeSpace <= 0)
            {
                showWarning(getString(R.string.external_not_found_message));
            }
            else
            {
                if (externalFreeSpace > databaseSize + minOffset)
                    moveDatabases(this, true);
                else
                    showWarning(getString(R.string.external_is_low_message));
            }
        }
        else
        {
            if (internalFreeSpace > databaseSize + minOffset)
                moveDatabases(this, false);
            else
                showWarning(getString(R.string.internal_is_low_message));
        }
    }

    /**
     * A dialog with a single close button; its cancel button is hidden.
     */
    private void showWarning(String mess)
    {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        dialog.setTitleDialog(R.string.application_name);
        dialog.setMessageDialog(mess);
        dialog.setGoneCancel();
        dialog.setOkText(R.string.alert_close_string);
        dialog.setOnClickOk(new View.OnClickListener()

        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only asks for confirmation. The direction and context go into fields because the next steps
     * may resume from onRequestPermissionsResult, where no parameters carry them.
     */
    private void moveDatabases(Context activity, boolean moveToExternal)
    {
        this.mActivity = activity;
        this.mMoveToExternal = moveToExternal;

        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        if (moveToExternal){
            dialog.setMessageDialog(R.string.confirm_move_to_external_message);
        }else{
            dialog.setMessageDialog(R.string.confirm_move_to_internal_message);
        }

        dialog.setTitleDialog(R.string.application_name);
        dialog.setOnClickOk(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // OK continues to the permission check, which leads to moveDatabase either at once
                // or after the permission result.
                checkWriteDataPermission();
            }
        });

        dialog.setOnClickCancel(new View.OnClickListener()

        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

    }

    /**
     * Shows the progress dialog and starts the copy task with the context and direction stored by
     * moveDatabases.
     */
    private void moveDatabase()
    {
        CustomProgressDialog dlg = new CustomProgressDialog(this);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dlg.show();
        dlg.setTitleDialog(getString(R.string.title_please_wait));
        dlg.setMessageDialog(getString(R.string.moving_databases_message));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        // Returning true consumes every key. A back press is handled here: it cancels the task,
        // which doInBackground notices after the current file, and then dismisses the dialog.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mMovingDataTask.cancel(true);
                    dialog.dismiss();
                }
                return true;
            }
        });

        mMovingDataTask = new MovingAsyncTask(mActivity, dlg, mMoveToExternal);
        mMovingDataTask.execute();
    }

    /**
     * A non-static inner class, so it can call the activity's getPackageName, showWarning and
     * updateMovingTitle. Its source and target lists are built in the same order as
     * Util.mDictsList, so index i names the same dictionary in each list and in the copy loops.
     */
    class MovingAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Context context;
        private final CustomProgressDialog indeterminateDialog;
        private final List<String> sdcardPaths = new ArrayList<>();
        private final List<File> databases = new ArrayList<>();
        private final boolean moveToEx;

        private final String sdcardVEPath;
        private final String sdcardEVPath;
        private final String pkgPath;

        MovingAsyncTask(Context context, CustomProgressDialog deterDialog, boolean toEx)
        {

            this.context = context;
            this.indeterminateDialog = deterDialog;
            this.moveToEx = toEx;

            // The app's folder under the external storage root. For example, with root
            // /storage/emulated/0 and package name p, it is /storage/emulated/0/Android/data/p.
            pkgPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getPackageName();
            sdcardEVPath = pkgPath + File.separator + "vngev_e.db";
            sdcardVEPath = pkgPath + File.separator + "vngve_e.db";


            for (DictStoreItem dictStoreItem : Util.mDictsList) {
                sdcardPaths.add( pkgPath + File.separator + dictStoreItem.getDbFileName() );
            }
            for (DictStoreItem dictStoreItem : Util.mDictsList) {
                databases.add(this.context.getDatabasePath(dictStoreItem.getDbFileName()));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            try
            {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity has gone. It is swallowed so the result
                // is still handled.
                indeterminateDialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
            }

            boolean success = result;
            if (!success)
            {
                showWarning(context.getString(R.string.problem_move_dbs_message));
                // On failure, whatever exists at the destination-side paths is deleted. For a move
                // to external those are the files under pkgPath; otherwise they are the
                // getDatabasePath files.
                if (moveToEx) // move to external
                {
                    for (String path : sdcardPaths) {
                        final File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                else
                {
                    for (File database : databases) {
                        if (database.exists()) {
                            database.delete();
                        }
                    }
                }
            }
            else
            {
                // On success the button labels flip to the new place, and the dictionaries are
                // rebuilt on another background task.
                updateMovingTitle();
                InitDictAsyncTask task = new InitDictAsyncTask();
                task.execute();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (moveToEx)
            {

                File vevFile = context.getDatabasePath("vngve_e.db");
                File evvFile = context.getDatabasePath("vngev_e.db");

                // The flag stays true only if every internal database file exists. With three
                // dictionaries and the second missing, the loop stops at the second and the move
                // returns false before anything is copied.
                boolean isDBNotExists = true;
                for (File database : databases) {
                    if (!database.exists()) {
                        isDBNotExists = false;
                        break;
                    }
                }

                if (!isDBNotExists) // has no db
                {
                    return false;
                }
                else
                {
                    File applicationInfo = new File(pkgPath);
                    if (!applicationInfo.exists())
                    {
                        applicationInfo.mkdirs();
                    }

                    for (int i = 0; i < Util.mDictsList.size(); i++) {
                        DictStoreItem dictStoreItem = Util.mDictsList.get(i);

                        // Each copy keeps its source file name inside pkgPath.
                        File testAppFolder = new File(applicationInfo, dictStoreItem.getDbFileName());
                        try {
                            testAppFolder.createNewFile();
                            // databases was sized from Util.mDictsList in the constructor. If the
                            // list has grown since then, get(i) throws IndexOutOfBoundsException,
                            // which is caught below and fails the move.
                            FileUtilsHelper.copy(databases.get(i), testAppFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                            return false;
                        }

                        // Cancellation is checked only after each whole file, so a file that is
                        // being copied finishes first.
                        if (isCancelled())
                        {
                            return false;
                        }
                    }

                    // Source files are deleted only after every copy has succeeded. The new
                    // storage place is recorded only after that, so a failed move leaves the
                    // stored place unchanged.
                    for (File database : databases) {
                        database.delete();
                    }

                    WorkbenchApp.setStoragePlace("external");
                    return true;
                }
            }
            else // move to internal
            {

                // File objects for the external copies, in the same order as Util.mDictsList.
                List<File> mPaths = new ArrayList<>();

                for (String path : sdcardPaths) {
                    mPaths.add(new File(path));
                }

                boolean isDBNotExists = true;

                // Same all-present rule as the external direction: one missing external file ends
                // the move with false before copying starts.
                for (File database : mPaths) {
                    if (!database.exists()) {
                        isDBNotExists = false;
                        break;
                    }
                }

                if (!isDBNotExists) // has no db
                {
                    return false;
                }
                else
                {
                    // AppConstants.INTERNAL_DB_PATH is the destination folder and is created if
                    // absent.
                    File applicationInfo = new File(AppConstants.INTERNAL_DB_PATH);
                    if (!applicationInfo.exists()) {
                        applicationInfo.mkdirs();
                    }

                    for (int i = 0; i < Util.mDictsList.size(); i++) {
                        DictStoreItem dictStoreItem = Util.mDictsList.get(i);

                        File testAppFolder = new File(applicationInfo, dictStoreItem.getDbFileName());
                        try {
                            testAppFolder.createNewFile();
                            FileUtilsHelper.copy(mPaths.get(i), testAppFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }

                        if (isCancelled()) {
                            return false;
                        }
                    }

                    // Same order as the other direction: delete the sources, then record
                    // "internal" as the storage place.
                    for (File database : mPaths) {
                        database.delete();
                    }
                    WorkbenchApp.setStoragePlace("internal");
                    return true;
                }
            }
        }
    }

    private void checkWriteDataPermission(){
        Log.e("SettingActivity","checkWriteDataPermission");
        // Below API 23, or when write access is already granted, the move starts at once.
        // Otherwise the permission is requested, and the move resumes from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat
                .checkSelfPermission(SettingActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            moveDatabase();

        }else{
            // When the system reports that no rationale is needed, an explanation dialog appears
            // first and the request is made only on OK. Otherwise the request goes out directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showMessageOKCancel(getResources().getString(R.string.permission_storage_move),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SettingActivity.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(SettingActivity.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE);


        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and the pending action is dropped.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SettingActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("REQUEST_CODE", " Request Code :  "+requestCode);
        switch (requestCode) {
            // Only the storage request is handled here. A grant restarts the move from
            // moveDatabase, using the direction already stored in the fields.
            case Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE: {

                // results are empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    moveDatabase();
                } else {
                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.permission_storage), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);

        // While this screen is in front and the stored flag is nonzero, the floating quick-search
        // window is hidden. onPause passes true to show it again.
        int isEnable = WorkbenchApp.getAppConfig().getIntValue(SettingActivity.KEY_QS_OPENED, 0);
        if (isEnable != 0)
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        int isEnable = WorkbenchApp.getAppConfig().getIntValue(SettingActivity.KEY_QS_OPENED, 0);
        if (isEnable != 0) {
             StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button closes the screen, and the item is still passed on to super.
            case android.R.id.home:

                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled here by finishing, and returns true so the default key handling is
        // skipped.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Clears every dictionary held by DictManager, then adds those of the active type using the
     * context saved by moveDatabases. It runs off the main thread after a successful move.
     */
    class InitDictAsyncTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            DictManager.getInstance().clearDict();
            DictManager.getInstance().addDictByType(mActivity, WorkbenchApp.getActiveType());

            return null;
        }
    }
}
