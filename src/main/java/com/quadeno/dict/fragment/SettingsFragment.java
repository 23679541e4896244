/*
 * Shows the app's settings screen from an XML preference resource, keeps the list summaries in
 * step with stored values, and logs an action code for each choice the user makes. It also holds
 * the key strings that other code uses to read and write SharedPreferences. onCreate applies the
 * stored display language to the resources before the screen inflates, and a later language change
 * rebuilds the whole screen through recheckConfigure. A database move runs as a chain:
 * startMovingDB checks free space, moveDatabases asks for confirmation, and MovingAsyncTask copies
 * the two database files off the main thread, then records the new storage place and flips the
 * move entry's title.
 */
package com.quadeno.dict.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.app.AboutActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.CustomProgressDialog;
import com.quadeno.dict.view.MCheckBoxPreference;
import com.quadeno.dict.view.MListPreference;
import com.quadeno.dict.view.MPreference;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The fragment listens to its own preference writes through two interfaces: per-preference changes
 * for the two checkboxes, and shared-preference changes for the list entries.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    public static final String KEY_DISPLAY_LANGUAGE_PREFERENCE = "pref_display_language";
    public static final String KEY_TEXT_SIZE_PREFERENCE = "preference_textSize";
    public static final String KEY_AUTO_FOCUS = "preferences_auto_focus";
    public static final String KEY_PLAY_BEEP = "preferences_play_beep";
    public static final String KEY_ABOUT = "preferences_about";
    public static final String KEY_SPEECH_METHOD_PREFERENCE = "preference_speech_method";
    public static final String KEY_OCR_ENGINE_MODE_PREFERENCE = "preference_ocr_engine_mode";
    public static final String KEY_CONTINUOUS_PREVIEW = "preference_capture_continuous";
    public static final String KEY_TOGGLE_TRANSLATION = "preference_translation_toggle_translation";
    public static final String KEY_PAGE_SEGMENTATION_MODE = "preference_page_segmentation_mode";
    public static final String KEY_SOURCE_LANGUAGE_PREFERENCE = "sourceLanguageCodeOcrPref";
    public static final String KEY_WIFI = "preferences_wifi_only";
    public static final String KEY_DATABASES_VERSION = "preferences_databases_version";
    public static final String KEY_HELP_VERSION_SHOWN = "preferences_help_version_shown";
    public static final String KEY_VE_DATABASE_VERSION_SHOWN = "preferences_ve_database_version";
    public static final String KEY_EV_DATABASE_VERSION_SHOWN = "preferences_ev_database_version";
    public static final String KEY_HELP_PREVIOUS_VERSION = "preferences_help_previous_version";
    public static final String KEY_HELP_SHOWED_TOOLTIP = "preferences_help_tooltip";
    public static final String KEY_EE_IS_DOWNLOADED = "ee_is_downloaded";
    public static final String KEY_FIRST_DOWNLOAD_ID = "ee_download_id";
    public static final String KEY_EE_DOWNLOAD_ID = "ee_download_id";
    public static final String KEY_DATABASES_STORAGE_PLACE = "preferences_database_storage_place";
    public static final String KEY_MOVING_DATABASES = "preference_moving_data";
    public static final String KEY_DATABASES_STORAGE_EXTRA_PLACE = "preferences_database_storage_extra_place";
    public static final String KEY_AES_CODE = "preferences_edoc_sea";
    public static final String TESSERACT_ENG_DOWNLOADED = "TessEngDownloaded";
    public static final String TESSERACT_VIE_DOWNLOADED = "TessVieDownloaded";
    public static final String TESSERACT_OSD_DOWNLOADED = "TessOsdDownloaded";
    // Key for storing quick guide is shown in home
    public static final String KEY_GUIDE_HOME = "pref_guide_home";
    // Key for storing quick guide is shown intro
    public static final String KEY_GUIDE_INTRO = "pref_guide_intro";
    // Key for storing quick guide is shown recent
    public static final String KEY_GUIDE_RECENT = "pref_guide_recent";
    // Key prefix for storing quick guide is shown in menu
    public static final String KEY_GUIDE_MENU = "pref_guide_menu_";

    /**
     * Read as an int; any nonzero value makes onPause and onResume toggle the quick search
     * window's visibility.
     */
    public static final String KEY_QS_OPENED = "pref_qs_opened";

    public static final String KEY_QS_TOAST = "pref_qs_toast";

    // Key for storing active dictionary
    public static final String KEY_ACTIVE_DICT = "pref_active_dict";
    // Key for storing last EE dictionary
    public static final String KEY_LAST_ENG_DICT = "pref_last_eng_dict";
    // Key for storing source text dictionary
    public static final String KEY_SOURCE_DICT = "pref_source_dict";
    // Key for storing source text translation
    public static final String KEY_SOURCE_TRANS = "pref_source_trans";
    // Key for storing result text dictionary
    public static final String KEY_RESULT_DICT = "pref_result_dict";
    // Key for storing result text translation
    public static final String KEY_RESULT_TRANS = "pref_result_trans";
    public static final String IS_FIRST_CLICK_FLOATING = "IS_FIRST_CLICK_FLOATING";

    public static final String KEY_OPENING_QUICK_SEARCH = "opening_quick_search";

    public static final String KEY_DICT_STORE_VERSION = "key_dict_store_version";

    public static final String KEY_DICT_ID_DOWNLOADING = "key_dict_store_id";

    private MCheckBoxPreference checkPreferenceAutoFocus;
    private MCheckBoxPreference checkPreferencePlayBeep;
    private MListPreference listPreferenceSpeechMethod;
    private MListPreference listPreferenceOcrEngineMode;
    private MListPreference listPreferenceDisplayLanguage;
    private MListPreference listPreferenceTextSize;
    private MPreference prefAbout;
    private MPreference prefMoveDatabases;
    /**
     * The move task started most recently, kept so that the Back key handler on the progress
     * dialog can cancel it.
     */
    private MovingAsyncTask task;
    /**
     * The locale last pushed into the resources; onCreate sets it and recheckConfigure replaces
     * it.
     */
    Locale mLocate;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Padding and scroll bar style are set on the preference list before super.onViewCreated
        // runs. The outside-inset style draws the bar in the padded margin instead of over the
        // rows.
        final RecyclerView lv = (RecyclerView) getListView();
        lv.setPadding((int) getResources().getDimension(R.dimen.preference_padding), 0, (int) getResources().getDimension(R.dimen.preference_padding), 0);
        lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stored display language is applied to the resources before onCreatePreferences
        // (called from super.onCreate) inflates the screen, so titles and summaries come out in
        // that language.
        String language = AppConfig.getDisplayLanguage();
        mLocate = new Locale(language);
        Configuration config = new Configuration();
        config.locale = mLocate;
        getResources().updateConfiguration(config, null);
        super.onCreate(savedInstanceState);
        // The title is set after super.onCreate, so getString resolves in the language just
        // applied to the resources.
        getActivity().setTitle(getString(R.string.item_settings));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // super.onCreate calls this after the locale update. rootKey is ignored, and the full
        // screen is always inflated.
        loadPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the quick search window is marked open, this passes true as the screen is left;
        // onResume passes false for the same flag while settings are showing.
        if(WorkbenchApp.getAppConfig().getIntValue(KEY_QS_OPENED, 0) != 0)
            StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // This pairs with the unregister in onStop. The listener is added on each resume, so
        // onSharedPreferenceChanged only receives writes made after the fragment has resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if(WorkbenchApp.getAppConfig().getIntValue(KEY_QS_OPENED, 0) != 0)
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void loadPreferences() {
        // recheckConfigure calls this again after setPreferenceScreen(null). Each call reassigns
        // the fields below to the freshly inflated preference objects, so later handlers use the
        // current screen.
        addPreferencesFromResource(R.xml.preferences);

        listPreferenceDisplayLanguage = (MListPreference) getPreferenceScreen().findPreference(KEY_DISPLAY_LANGUAGE_PREFERENCE);
        // getEntry returns null when the stored value matches no entry, for example when nothing
        // has been saved yet. The summary then shows the second display_languages label, and the
        // stored value itself is left untouched.
        CharSequence displayLanguageName = listPreferenceDisplayLanguage.getEntry();
        if (displayLanguageName == null) {
            displayLanguageName = getResources().getStringArray(R.array.display_languages)[1];
        }
        listPreferenceDisplayLanguage.setSummary(displayLanguageName);

        listPreferenceOcrEngineMode = (MListPreference) getPreferenceScreen().findPreference(KEY_OCR_ENGINE_MODE_PREFERENCE);
        CharSequence ocrEngineName = listPreferenceOcrEngineMode.getEntry();
        if (ocrEngineName == null) {
            // This is the same fallback, and it affects only the summary: a fixed label is shown
            // and nothing is written.
            ocrEngineName = "Tesseract";
        }
        listPreferenceOcrEngineMode.setSummary(ocrEngineName);

        listPreferenceTextSize = (MListPreference) getPreferenceScreen().findPreference(KEY_TEXT_SIZE_PREFERENCE);
        CharSequence textSize = listPreferenceTextSize.getEntry();
        if (textSize == null) {
            // Unlike the two lists above, text size stores a default value through setValue, so
            // getEntry can be read again and a real label shown. Speech method does the same below
            // with "hm".
            listPreferenceTextSize.setValue("m");
            textSize = listPreferenceTextSize.getEntry();
        }
        listPreferenceTextSize.setSummary(textSize);

        listPreferenceSpeechMethod = (MListPreference) getPreferenceScreen().findPreference(KEY_SPEECH_METHOD_PREFERENCE);
        CharSequence speechMethod = listPreferenceSpeechMethod.getEntry();
        if (speechMethod == null) {
            listPreferenceSpeechMethod.setValue("hm");
            speechMethod = listPreferenceSpeechMethod.getEntry();
        }
        listPreferenceSpeechMethod.setSummary(speechMethod);

        checkPreferenceAutoFocus = (MCheckBoxPreference) findPreference(KEY_AUTO_FOCUS);
        checkPreferencePlayBeep = (MCheckBoxPreference) findPreference(KEY_PLAY_BEEP);
        // Both checkboxes share onPreferenceChange, which accepts every value, so their own
        // persistence applies.
        checkPreferenceAutoFocus.setOnPreferenceChangeListener(this);
        checkPreferencePlayBeep.setOnPreferenceChangeListener(this);

        prefMoveDatabases = (MPreference) findPreference(KEY_MOVING_DATABASES);
        // A click logs an action code and then starts the free-space check. Returning true marks
        // the click as handled.
        prefMoveDatabases.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_109107);
                startMovingDB();
                return true;
            }
        });

        // The title offers the opposite place from where the databases are now: internal storage
        // offers a move to external, and any other place offers a move back.
        updateMovingTitle();

        prefAbout = (MPreference) findPreference(KEY_ABOUT);
        // A click logs an action code and opens the about screen.
        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_109109);
                startAbout();
                return true;
            }
        });

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object preferenceNewObj) {
        // Returning true accepts every change, so the auto focus and play beep checkboxes are
        // persisted from this screen.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three list keys and the OCR key below are handled. Any other key, including the
        // two checkbox keys, falls through without effect.
        switch (key) {
            case KEY_DISPLAY_LANGUAGE_PREFERENCE:
                // The device language is the default when the key is unset. "en" picks label index
                // 0 of display_languages and logs an extra stat; any other code picks index 1.
                String displayLanguage = sharedPreferences.getString(KEY_DISPLAY_LANGUAGE_PREFERENCE, Locale.getDefault().getLanguage());
                if (displayLanguage.equals("en")) {
                    ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910101);
                    StatLogger.log(getActivity(), ActionLogCode.STAT_114);
                    displayLanguage = getResources().getStringArray(R.array.display_languages)[0];
                } else {
                    ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910102);
                    displayLanguage = getResources().getStringArray(R.array.display_languages)[1];

                }
                // The screen is rebuilt first. The summary is then set on the new list preference
                // that loadPreferences assigned to listPreferenceDisplayLanguage.
                recheckConfigure(sharedPreferences.getString(KEY_DISPLAY_LANGUAGE_PREFERENCE, Locale.getDefault().getLanguage()));
                listPreferenceDisplayLanguage.setSummary(displayLanguage);
                break;
            case KEY_TEXT_SIZE_PREFERENCE:
                // The entry label is read once, and the logged code is chosen from the stored
                // value. There is one code for each of "s", "m", "l" and "vl"; any other value
                // logs nothing but still updates the summary.
                CharSequence textSize = listPreferenceTextSize.getEntry();
                switch (listPreferenceTextSize.getValue()) {
                    case "s":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910301);
                        break;
                    case "m":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910302);
                        break;
                    case "l":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910303);
                        break;
                    case "vl":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910304);
                        break;
                }
                listPreferenceTextSize.setSummary(textSize);
                // Re-reads the font size from the changed preferences so the app-wide config holds
                // the new size.
                WorkbenchApp.getAppConfig().loadFontSize(sharedPreferences);
                break;

            case KEY_SPEECH_METHOD_PREFERENCE:
                // "hm" and "tts" each log their own code, and other values log nothing. The
                // summary always shows the current entry label.
                switch (listPreferenceSpeechMethod.getValue()) {
                    case "hm":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910201);
                        break;
                    case "tts":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910202);
                        break;
                }
                CharSequence speechMethod = listPreferenceSpeechMethod.getEntry();

                listPreferenceSpeechMethod.setSummary(speechMethod);
                break;

            case KEY_OCR_ENGINE_MODE_PREFERENCE:
                // Unlike the other lists, the summary here is the raw stored value rather than the
                // entry label, with "Tesseract" as the default when unset.
                String ocrEngineModeName = sharedPreferences.getString(KEY_OCR_ENGINE_MODE_PREFERENCE, "Tesseract");
                listPreferenceOcrEngineMode.setSummary(ocrEngineModeName);
                switch (listPreferenceOcrEngineMode.getValue()) {
                    case "Tesseract":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910401);
                        break;
                    case "Cube":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910402);
                        break;
                    // The combined choice is matched under two spellings, and both log the same
                    // code.
                    case "Cả hai":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910403);
                        break;
                    case "Both":
                        ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910403);
                        break;
                }
                break;
        }
    }

    /**
     * Builds a Locale from the code, pushes it into the resources, clears and re-inflates the
     * screen, and resets the title. The check compares object identity with mLocate, and each call
     * builds a new Locale, so the rebuild runs and true is returned on each call. The caller does
     * not read the result.
     */
    private boolean recheckConfigure(String value) {
        Locale locale = new Locale(value);
        if (locale != mLocate) {
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, null);
            mLocate = locale;
            // The screen is cleared before loadPreferences so the second inflate starts from an
            // empty screen instead of adding entries to the old one.
            setPreferenceScreen(null);
            loadPreferences();
            getActivity().setTitle(getString(R.string.item_settings));
            return true;
        }
        return false;
    }

    private void updateMovingTitle() {
        // Any stored place other than exactly "internal" is treated as external. The null checks
        // let this run before the move entry has been found.
        if (WorkbenchApp.getStoragePlace().equals("internal")) {
            if (prefMoveDatabases != null)
                prefMoveDatabases.setTitle(R.string.db_moving_external_hint);
        } else {
            if (prefMoveDatabases != null)
                prefMoveDatabases.setTitle(R.string.db_moving_internal_hint);
        }
    }

    private void startMovingDB() {
        // Picks the direction from the current storage place and moves only when the target has
        // more than 60100608 bytes free. Moving out needs a positive external size; 0 or less
        // means no external storage. For example, with 50000000 bytes free externally the
        // low-space warning is shown, while 70000000 bytes goes on to the confirm dialog. Moving
        // back checks internal space only.
        long availableInternalMemorySize = MemoryHelper.getAvailableInternalMemorySize();
        long availableExternalMemorySize = MemoryHelper.getAvailableExternalMemorySize();
        if (WorkbenchApp.getStoragePlace().equals("internal")) {
            if (availableExternalMemorySize <= 0) {
                showWarning(getString(R.string.external_not_found_message));
            } else if (availableExternalMemorySize > 60100608L) {
                moveDatabases(getActivity(), true);
            } else {
                showWarning(getString(R.string.external_is_low_message));
            }
        } else {
            if (availableInternalMemorySize > 60100608L) {
                moveDatabases(getActivity(), false);
            } else {
                showWarning(getString(R.string.internal_is_low_message));
            }
        }
    }

    /**
     * A one-button notice: the cancel button is hidden, and OK only dismisses. The dialog is shown
     * first and then filled in, the same order the other dialogs here use.
     */
    private void showWarning(final String message) {
        final CustomDialog alertDialog = new CustomDialog(getActivity());
        alertDialog.show();
        alertDialog.setTitleDialog(R.string.application_name);
        alertDialog.setMessageDialog(message);
        alertDialog.setGoneCancel();
        alertDialog.setOkText(R.string.alert_close_string);
        alertDialog.setOnClickOk(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    /**
     * A confirm dialog that a touch outside cannot close, so a button must be chosen. OK starts
     * the move; Cancel only logs and closes.
     */
    private void moveDatabases(final Context context, final boolean isMovingToExternal) {
        final CustomDialog alertDialog = new CustomDialog(getActivity());
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        if (isMovingToExternal) {
            alertDialog.setMessageDialog(R.string.confirm_move_to_external_message);
        } else {
            alertDialog.setMessageDialog(R.string.confirm_move_to_internal_message);
        }
        alertDialog.setTitleDialog(R.string.application_name);
        alertDialog.setOnClickOk(new View.OnClickListener() {
            public void onClick(View v) {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910701);
                alertDialog.dismiss();

                // The progress dialog is cancelable, but not by a touch outside. Back is handled
                // by the key listener below, so this cancel listener covers any other cancel path.
                final CustomProgressDialog pleaseWaitDialog = new CustomProgressDialog(getActivity());
                pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pleaseWaitDialog.dismiss();
                    }

                });
                pleaseWaitDialog.show();
                pleaseWaitDialog.setTitleDialog(getString(R.string.title_please_wait));
                pleaseWaitDialog.setMessageDialog(getString(R.string.moving_databases_message));
                pleaseWaitDialog.setCancelable(true);
                pleaseWaitDialog.setCanceledOnTouchOutside(false);
                pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The key listener returns true for every key, so no key reaches the
                        // dialog's own handling. Back also stops the task, though the copy checks
                        // isCancelled only after each file finishes.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            task.cancel(true);
                            pleaseWaitDialog.dismiss();
                        }
                        return true;
                    }
                });
                // A new task is created on each confirm. The field is replaced so that Back
                // cancels the current one.
                task = new MovingAsyncTask(context, pleaseWaitDialog, isMovingToExternal);
                task.execute();
            }
        });
        alertDialog.setOnClickCancel(new View.OnClickListener() {
            public void onClick(View v) {
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10910702);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Moves the two files vngev_e.db and vngve_e.db in one direction. Both copies must succeed
     * before either source is deleted and the storage place is switched. A false result makes
     * onPostExecute delete whatever was written at the target, which leaves the sources in place.
     */
    class MovingAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final CustomProgressDialog indeterminateDialog;
        private final boolean moveToEx;
        private final String pkgPath;
        private final String sdcardEVPath;
        private final String sdcardVEPath;
        private final Context context;

        MovingAsyncTask(Context con, CustomProgressDialog dialog, boolean isMoveToEx) {
            context = con;
            indeterminateDialog = dialog;
            moveToEx = isMoveToEx;
            // The external target folder is Android/data/<package> under the external storage
            // root. getActivity() is read here on the main thread, so the fragment must be
            // attached when the task is created.
            pkgPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getActivity().getPackageName();
            sdcardEVPath = pkgPath + File.separator + "vngev_e.db";
            sdcardVEPath = pkgPath + File.separator + "vngve_e.db";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                indeterminateDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The dialog may already have been closed; nothing to do here
            }

            if (!result) {
                // The warning needs an attached fragment, while the cleanup runs either way. Files
                // are deleted on the target side of the move: the external paths when moving out,
                // and the app's database paths when moving in.
                if (getActivity() != null) showWarning(context.getString(R.string.problem_move_dbs_message));
                File tempEV = null;
                File temVE = null;
                if (moveToEx) {
                    tempEV = new File(sdcardEVPath);
                    temVE = new File(sdcardVEPath);
                    if (tempEV.exists()) tempEV.delete();
                    if (temVE.exists()) temVE.delete();
                } else {
                    tempEV = context.getDatabasePath("vngev_e.db");
                    temVE = context.getDatabasePath("vngve_e.db");
                    if (tempEV.exists()) tempEV.delete();
                    if (temVE.exists()) temVE.delete();
                }
            } else {
                // On success the entry title flips to offer the reverse move, because the storage
                // place was already updated in doInBackground.
                updateMovingTitle();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both source files must exist; otherwise nothing is copied and false is returned,
            // which triggers cleanup of target files left from any earlier attempt.
            if (moveToEx) {
                File internalEV = null;
                File internalVE = null;
                internalEV = context.getDatabasePath("vngev_e.db");
                internalVE = context.getDatabasePath("vngve_e.db");

                // check both files exist
                if (internalEV.exists() && internalVE.exists()) {
                    File path = new File(pkgPath);

                    // The result of mkdirs is not read. If the folder is still missing,
                    // createNewFile throws IOException, and the move returns false.
                    if (!path.exists()) path.mkdirs();

                    File sdcardEV = new File(path, "vngev_e.db");
                    try {
                        sdcardEV.createNewFile();
                        FileUtilsHelper.copy(internalEV, sdcardEV);
                        // Cancellation is noticed only after the whole file has copied, so a
                        // cancel in mid-copy still finishes this file first.
                        if (isCancelled()) return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    File sdcardVE = new File(path, "vngve_e.db");
                    try {
                        sdcardVE.createNewFile();
                        FileUtilsHelper.copy(internalVE, sdcardVE);
                        if (isCancelled()) return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Sources are deleted only after both copies succeed, and the new place is
                    // recorded last, so a failure before this point leaves the old place in
                    // effect.
                    internalEV.delete();
                    internalVE.delete();
                    WorkbenchApp.setStoragePlace("external");
                } else {
                    return false;
                }
                return true;
            } else {
                File internalEV = null;
                File internalVE = null;
                File sdcardEV = new File(sdcardEVPath);
                File sdcardVE = new File(sdcardVEPath);

                if (sdcardEV.exists() && sdcardVE.exists()) {
                    // The copy back goes into the fixed internal database folder from
                    // AppConstants, creating it if absent.
                    File path = new File(AppConstants.INTERNAL_DB_PATH);

                    if (!path.exists()) path.mkdirs();

                    internalEV = new File(path, "vngev_e.db");
                    try {
                        internalEV.createNewFile();
                        FileUtilsHelper.copy(sdcardEV, internalEV);
                        if (isCancelled()) return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    internalVE = new File(path, "vngve_e.db");
                    try {
                        internalVE.createNewFile();
                        FileUtilsHelper.copy(sdcardVE, internalVE);
                        if (isCancelled()) return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // This mirrors the outward move: the external copies are removed only after
                    // both internal files are written, and then "internal" is stored.
                    sdcardEV.delete();
                    sdcardVE.delete();
                    WorkbenchApp.setStoragePlace("internal");
                } else {
                    return false;
                }
                return true;
            }
        }
    }

    private void startAbout() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        // If an about screen is already in the task, the activities above it are finished instead
        // of another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
