/*
 * Holds process-wide state for the dictionary app. On startup it records the app context and
 * prepares secure preferences. It then seeds or refreshes default preferences, loads the SQLCipher
 * native libraries and derives the codes used as database keys. After that it starts two
 * text-to-speech engines, logging endpoints, scheduled worker jobs and a connectivity receiver.
 * Most other members are static accessors over the shared AppConfig, so they only work after
 * onCreate has assigned config and context. Speech setup runs in two stages: initTTS creates the
 * US and UK engines, and each engine's init callback runs an InitTTSAsync task that sets its
 * language in the background.
 */
package com.quadeno.dict.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.obleto.ActionLogger;
import com.obleto.RESTUtility;
import com.obleto.StatLogger;
import com.obleto.WorkerService;
import com.obleto.WorkerServiceScheduler;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictService;
import com.quadeno.dict.core.ShortContent;
import com.quadeno.dict.core.VietComparator;
import com.quadeno.dict.core.WordRow;
import com.quadeno.dict.core.WordTreat;
import com.quadeno.dict.db.G2Dict;
import com.quadeno.dict.db.SuggestionStorage;
import com.quadeno.dict.extension.SecurePreferences;
import com.quadeno.dict.fragment.VerbsFragment;
import com.quadeno.dict.helper.DictUtil;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.TranslateService;
import com.quadeno.dict.service.ConnectivityReceiver;
import com.quadeno.dict.sliding.BaseActivity;
import com.quadeno.dict.speaker.SpeakService;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.wordofday.WordOfDayUtils;
import com.quadeno.dict.wordofday.db.WordOfDayDb;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static fields mirror the single running instance so callers without a Context can reach shared
 * state; they stay null or default until onCreate runs.
 */
public class WorkbenchApp extends Application {
    private static final String TAG = "dict app";


    private TranslateService mTranslateService;


    public static int GENERAL_TRACKER = 0;
    private static AppConfig config;
    /**
     * Set to the running instance in onCreate; getResString, getResColor, initTTS and
     * getAppContext all read it.
     */
    private static WorkbenchApp context;
    public static String packageName;
    /**
     * Backing store for the generated codes under the keys xcode and ycode, also exposed through
     * getSP.
     */
    private static SecurePreferences mSP;
    /**
     * Decrypted code returned by getCode and used as the SQLCipher key when encrypt attaches and
     * reopens the target database.
     */
    private static String mSPCode;

    private static String mCertificateCode;
    private static String mUZCode;

    /**
     * Cached copy refreshed on every getStoragePlace call and set by setStoragePlace; the stored
     * preference is what callers actually receive.
     */
    private static String mStoragePlace;
    private static String mStoragePlaceExtra;

    public static boolean sRunning = false;

    /**
     * Null until initTTS runs, and reset to null when an engine's init callback reports failure;
     * speakTTS checks for null before use.
     */
    public static TextToSpeech mTTS_US;
    public static TextToSpeech mTTS_UK;

    /**
     * One background task per locale; an AsyncTask instance can execute only once, so a second
     * execute on the same instance throws and is caught in the init listeners.
     */
    private static InitTTSAsync mInitTTSAsyncUS;
    private static InitTTSAsync mInitTTSAsyncUK;

    private static int mDictStoreVersion;

    //Word of the day
    private static boolean sAllWordOfDaySeen;
    /**
     * Both word-of-the-day flags are loaded from config in onCreate and kept in step by their
     * setters, which write the field and the stored value together.
     */
    private static boolean sIsShowWordOfDayNotificationOn;

    /**
     * In-memory only and reset to false in onCreate, so a restarted process reports no extraction
     * in progress.
     */
    private static boolean mExtractingEEDatabases;
    private static boolean mExtractingDatabases;

    /**
     * Passed through AppConstants.serverUrl in onCreate before becoming the action and stat logger
     * endpoints.
     */
    public static final String ACTIONLOG_URL = "http://dict.example/log/dict";
    public static final String STATLOG_URL = "http://dict.example/log/dictstats";

    public static final String EXTERNAL_DIRECTORY = "LabanDict";


    public enum TrackerName {
        APP_TRACKER;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // context and packageName are set first because the static helpers and SecurePreferences
        // below use them.
        context = this;
        packageName = getPackageName();
        // Derives the directory holding app databases from the path of the first name in DB_NAMES,
        // with a trailing separator so callers can append file names directly.
        AppConstants.INTERNAL_DB_PATH = getDatabasePath(AppConstants.DB_NAMES[0]).getParent() + File.separator;
        mSP = new SecurePreferences(context);
        // Removes leftover files named in DB_UNZIP from the app folder on external storage.
        deleteDraftDatabase();

        // A first launch writes the full default set; every later launch, not only upgrades,
        // rewrites the four settings in setUpdatePreferences.
        if (checkFirstLaunch()) {
            //set default values of preferences for this application
            setDefaultPreferences();

        } else{
            // update necessary preferences
            setUpdatePreferences();
        }

        // config must exist before getStoragePlace and the static config accessors are used;
        // getSPCode relies on mSP instead.
        config = new AppConfig(context);

        getStoragePlace();
        getSPCode();

        // Loads SQLCipher's native libraries, which must happen before any SQLiteDatabase call
        // such as those in encrypt.
        SQLiteDatabase.loadLibs(context);

        //tts
        initTTS();
        // The tasks are created after initTTS returns and run later from the engines' init
        // callbacks, which set each engine's language.
        mInitTTSAsyncUS = new InitTTSAsync(Locale.US);
        mInitTTSAsyncUK = new InitTTSAsync(Locale.UK);

        // translate service
        mTranslateService = new TranslateService(context);

        mExtractingEEDatabases = false;
        mExtractingDatabases = false;

        // Notifications default to on and the all-seen flag to false when neither has been saved.
        sIsShowWordOfDayNotificationOn
                = config.getBooleanValue("key_show_word_of_day", true);

        sAllWordOfDaySeen
                = config.getBooleanValue("key_all_word_of_day_seen", false);

        ZaloSDKApplication.wrap(this);

        ActionLogger.setEndPoint(AppConstants.serverUrl(ACTIONLOG_URL));
        StatLogger.setEndPoint(AppConstants.serverUrl(STATLOG_URL));
        RESTUtility.setupAgent("_dictServerAgent", "_dictServerAgent (gzip)");

        WorkerService.setTypeID(this, "mac");
        WorkerServiceScheduler.doScheduledJob(this);

        SuggestionStorage.initialize(this);

        // Queued dictionary downloads start again when Wi-Fi comes back.
        CompatUtils.registerReceiver(this, new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @return current active database's id
     */
    public static int getActiveType() {
        // Defaults to 0 when no dictionary has been chosen yet.
        return config.getIntValue("pref_active_dict", 0);
    }

    /**
     * save current active dict's database id
     * @param type current active database's id
     */
    public static void setActiveType(int type) {
        config.saveIntValue("pref_active_dict", type);
    }

    /**
     * set source dict id, destination dict id
     * @param src source lang's id
     * @param des destination lang's id
     */
    public static void setSrcDesDict(int src, int des){
        // Both ids are saved with separate writes; getSrcDictId and getDesDictId fall back to 0
        // and 1 when unset.
        config.saveIntValue("pref_source_dict", src);
        config.saveIntValue("pref_result_dict", des);
    }

    /**
     * return source database's id
     * @return source database's id
     */
    public static int getSrcDictId(){
        return config.getIntValue("pref_source_dict", 0);
    }

    /**
     * return destination database's id
     * @return destination database's id
     */
    public static int getDesDictId(){
        return config.getIntValue("pref_result_dict", 1);
    }


    /*
     * ------------- static methods --------------
     */

    public static String getResString(int id) {
        // Relies on the static context, so calling it before onCreate throws a
        // NullPointerException.
        return context.getString(id);
    }

    public static int getResColor(int id) {
        return context.getResources().getColor(id);
    }


    /**
     * check if eng-eng is still extracting or not
     *
     * @return true if the eng-eng databases are extracting
     */
    public static boolean isExtractingEngEngDatabases() {
        return mExtractingEEDatabases;
    }

    /**
     * set eng-eng db's status
     *
     * @param status current status
     */
    public static void setExtractingEngEngDatabaseStatus(boolean status) {
        mExtractingEEDatabases = status;
    }


    /**
     * @return true if the dict databases are extracting
     */
    public static boolean isExtractingDatabases() {
        return mExtractingDatabases;
    }

    /**
     * set dict db's status
     *
     * @param status the current status
     */
    public static void setExtractingDatabasesStatus(boolean status) {
        mExtractingDatabases = status;
    }


    public TranslateService getTranslateService() {
        return mTranslateService;
    }

    /*
    * ----------------- TTS manage ----------------------
    * */
    public static void speakTTS(int lang, String input) {
        // Any lang other than LANG_US goes to the UK engine. Speech is skipped silently when the
        // engine is null or when isLanguageAvailable does not report the exact country variant, so
        // a language-only match produces no sound.
        if (lang == SpeakService.LANG_US) {
            if (mTTS_US != null) {
                if (mTTS_US.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    Log.d("Speech", "tts speak (human error)");
                    // QUEUE_FLUSH drops anything still queued, so a new word interrupts the
                    // previous one.
                    mTTS_US.speak(input, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } else {
            if (mTTS_UK != null) {
                if (mTTS_UK.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    Log.d("Speech", "tts speak (human error)");
                    mTTS_UK.speak(input, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    public static void initTTS(){
        // On success the listener starts the matching language task unless it is already running;
        // on failure it clears the engine so speakTTS and a later initTTS see null.
        TextToSpeech.OnInitListener listener1 = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (mInitTTSAsyncUS.getStatus() != AsyncTask.Status.RUNNING) {
                            mInitTTSAsyncUS.execute();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("TTS", "TTS_US Initilization Failed!");
                    if (mTTS_US != null) {
                        mTTS_US = null;
                    }
                }
            }
        };

        TextToSpeech.OnInitListener listener2 = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (mInitTTSAsyncUK.getStatus() != AsyncTask.Status.RUNNING) {
                            mInitTTSAsyncUK.execute();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("TTS", "TTS_UK Initilization Failed!");
                    if (mTTS_UK != null) {
                        mTTS_UK = null;
                    }
                }
            }
        };

        // Only missing engines are created, so calling initTTS again rebuilds just the ones a
        // failed init cleared.
        if (mTTS_US == null) {
            mTTS_US = new TextToSpeech(context, listener1);
        }
        if (mTTS_UK == null) {
            mTTS_UK = new TextToSpeech(context, listener2);
        }
    }

    /***
     * delete the draft file of previous decompressFile
     */
    public void deleteDraftDatabase(){
        Log.e("deleteDraftDatabase", "deleteDraftDatabase");
        // Builds the app folder under external storage, for example the external root plus
        // /Android/data/ plus the package name, and deletes each DB_UNZIP name inside it.
        String folder = Environment.getExternalStorageDirectory().toString() +
                "/Android/data/" + getPackageName() + File.separator;

        // One try wraps the whole loop, so an IOException on one file skips the remaining
        // deletions.
        try {
            for (int i = 0; i < AppConstants.DB_UNZIP.length; i++){
                FileUtilsHelper.deleteFile(folder + AppConstants.DB_UNZIP[i]);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Holds a locale and applies it to the matching static engine off the main thread.
     */
    public static class InitTTSAsync extends AsyncTask<Void, Void, Void>{
        Locale  mLocale;

        public InitTTSAsync(Locale locale) {
            mLocale = locale;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Identity comparison with the Locale.US constant, which onCreate passes; any
                // other locale is applied to the UK engine.
                if (mLocale == Locale.US) {
                    int result = mTTS_US.setLanguage(Locale.US);
                    // A missing or unsupported language is only logged; the engine stays set, and
                    // speakTTS then skips it when isLanguageAvailable does not match.
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    }
                }
                else {
                    int result = mTTS_UK.setLanguage(Locale.UK);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    }
                }

            } catch (IllegalArgumentException e) {
            }
            return null;
        }
    }

    /*
     * =====================  encrypt database  =====================
     */

    public void encrypt(String previousDB, String newDB32) {
        // The new name resolves to the output file and the previous name to the input, both
        // through getDatabasePath.
        File original = getApplicationContext().getDatabasePath(newDB32);

        File database = getApplicationContext().getDatabasePath(previousDB);
        encrypt(original, database);
    }

    private void encrypt(File out, File in) {
        // Runs only when the encrypted target does not exist yet and the source does, so calls
        // after a successful copy do nothing.
        if (!out.exists() && in.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(in, "", null);
            int version;
            try {
            Log.e("encrypt", " encrypting   : " + out.getAbsolutePath());
            // Attaches the target under the alias encrypted with the key from getCode;
            // sqlcipher_export then copies schema and rows into it before it is detached.
            db.rawExecSQL(String.format(
                    "ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                    out.getAbsolutePath(), getCode()));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The user version is read from the source so it can be written into the encrypted
            // copy afterwards.
            version = db.getVersion();
            } catch (RuntimeException e) {
                // On failure the partial target is deleted before rethrowing, so the exists check
                // above lets a later call try again.
                db.close();
                out.delete();
                throw e;
            }
            db.close();

            // The target is reopened with the same key so the source's version can be stored in
            // it.
            db = SQLiteDatabase.openOrCreateDatabase(out, getCode(), null);
            db.setVersion(version);

            db.close();
        }
    }

    /*
     * =============================================================
     */

    // Load the codes used by the secure preferences and the database encryption
    private void getSPCode() {
        // Reads the stored code; when it is empty, one is generated from the listed classes, saved
        // under xcode and reused on later launches.
        String pref = mSP.getString("xcode", "");
        if (pref.length() == 0) {
            pref = SecurePreferences.getSecureCode(new Class[]{G2Dict.class, DictService.class,
                    BaseActivity.class, WordTreat.class, WordRow.class});
            mSP.edit().putString("xcode", pref).commit();
        }
        // Stored values stay encrypted in preferences; only the decrypted form is kept in memory
        // for getCode.
        mSPCode = SecurePreferences.decrypt(pref);

        pref = mSP.getString("ycode", "");
        if (pref.length() == 0) {
            pref = SecurePreferences.getCetificateCode(new Class[]{WordTreat.class, DictUtil.class,
                    VietComparator.class, ShortContent.class});
            mSP.edit().putString("ycode", pref).commit();
        }
        mCertificateCode = SecurePreferences.decrypt(pref);
        // Unlike the other two codes, this one is computed on every launch and never stored.
        mUZCode = SecurePreferences.decrypt(SecurePreferences.getCetificateCode(new Class[]{VerbsFragment.class}));
    }


    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * whether the active network is available, which can be true before it is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }

        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        if (context != null) {

            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Checks only the Wi-Fi network, and requires it to be connected rather than merely
            // available.
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            return info != null && info.isConnected();

        }
        return false;
    }


    /*
     * set the default preferences for dict app
     */

    private void setUpdatePreferences() {
        // Runs on every launch after the first and overwrites these four settings, so changes to
        // them are replaced on the next start.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        defaultPrefs.edit().putString("preference_ocr_engine_mode", "Tesseract").commit();
        defaultPrefs.edit().putString("preference_speech_method", "hm").commit();
        defaultPrefs.edit().putBoolean("preferences_auto_focus", false).commit();
        defaultPrefs.edit().putBoolean("preferences_play_beep", false).commit();
    }

    private void setDefaultPreferences() {
        // Each put is its own synchronous commit; the storage place starts as internal and the
        // dict store version as 0.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        //dict default preferences
        defaultPrefs.edit().putBoolean("preference_capture_continuous", false).commit();
        defaultPrefs.edit().putString("pref_display_language", "vi").commit();
        defaultPrefs.edit().putString("sourceLanguageCodeOcrPref", "eng").commit();

        defaultPrefs.edit().putBoolean("preference_translation_toggle_translation", true).commit();
        defaultPrefs.edit().putString("preference_ocr_engine_mode", "Tesseract").commit();
        defaultPrefs.edit().putString("preference_textSize", "m").commit();
        defaultPrefs.edit().putString("preference_speech_method", "hm").commit();
        defaultPrefs.edit().putBoolean("preferences_auto_focus", false).commit();
        defaultPrefs.edit().putBoolean("preferences_play_beep", false).commit();
        defaultPrefs.edit().putString("preference_page_segmentation_mode", "Auto").commit();

        defaultPrefs.edit().putString("preferences_database_storage_place", "internal").commit();

        defaultPrefs.edit().putBoolean("opening_quick_search", false).commit();
        defaultPrefs.edit().putInt("key_dict_store_version", 0).commit();
    }

    /**
     * Compares the installed versionCode with the last one recorded. Example: a fresh install of
     * version 42 reads 0, returns true and stores 42. The next launch of 42 returns false and
     * writes nothing new. An upgrade to 43 records 42 as the previous version, stores 43 and still
     * returns false.
     */
    private boolean checkFirstLaunch() {
        boolean needFirstInstall = false;

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        //check current versionCode
        try {
            int version =
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            // have installed
            int iVersion = defaultPrefs.getInt("preferences_help_version_shown", 0);
            // Saves the earlier value before any update, so the version that ran before stays
            // readable after this launch.
            defaultPrefs.edit().putInt("preferences_help_previous_version", iVersion).commit();
            if (iVersion == 0) {
                needFirstInstall = true;
            }
            if (version > iVersion) {
                defaultPrefs.edit().putInt("preferences_help_version_shown", version).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the launch is treated as not first and the update path
            // runs.
            needFirstInstall = false;
        }
        return needFirstInstall;
    }

    /*
    * ========================== getter and setter  ==========================
    * */

    public static boolean isFirstClickFloating(Context context){
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstClickFloating = false;

        try {
            // Returns true only on the first call and stores false at once; an exception while
            // reading leaves the result false.
            isFirstClickFloating = defaultPrefs.getBoolean("IS_FIRST_CLICK_FLOATING", true);
            if (isFirstClickFloating){
                defaultPrefs.edit().putBoolean("IS_FIRST_CLICK_FLOATING", false).commit();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return isFirstClickFloating;
    }

    public static SecurePreferences getSP() {
        return mSP;
    }

    public static String getCode() {
        return mSPCode;
    }

    public static String getUZCode() {
        return mUZCode;
    }

    public static String getCertificateCode() {
        return mCertificateCode;
    }

    public static String getStoragePlace() {
        // Reads the preference on each call, defaulting to internal, and refreshes the cached
        // field.
        mStoragePlace = config.getValue("preferences_database_storage_place", "internal");
        return mStoragePlace;
    }

    public static long getLastTimeMainFragmentShow() {
        return config.getLongValue("key_last_time_shown_main_fragment", 0);
    }

    public static void setMainFragmentShownTime() {
        config.saveLongValue("key_last_time_shown_main_fragment", System.currentTimeMillis());
    }

    public static int getWordOfDayVersion() {
        return config.getIntValue("key_word_of_day_version", 0);
    }

    public static void setWordOfDayVersion(int version) {
        config.saveIntValue("key_word_of_day_version", version);
    }

    public static int getCloseWodTimes() {
        return config.getIntValue("key_close_wod_times", 0);
    }

    public static void increaseCloseWodTimes() {
        // Read, increment, save: a stored 2 becomes 3.
        int times = getCloseWodTimes();
        times++;
        config.saveIntValue("key_close_wod_times", times);
    }

    public static void setWodInteractTime() {
        // Recording an interaction also resets the close counter to 0.
        config.saveLongValue("key_interact_wod_time", System.currentTimeMillis());
        config.saveIntValue("key_close_wod_times", 0);
    }

    public static long getWodInteractTime() {
        return config.getLongValue("key_interact_wod_time", 0);
    }

    public static boolean haveSuggestedTurnOffWod() {
        return config.getBooleanValue("key_have_suggested_turn_off_wod", false);
    }

    public static void setHaveSuggestedTurnOffWod() {
        config.saveBooleanValue("key_have_suggested_turn_off_wod", true);
    }

    public static boolean canShowTodayWordOfDay() {
        // All of these must hold: notifications on, a nonzero word-of-day version, a non-empty
        // WordOfDayDb, a day distance above 0 since the last close, and not every word seen. For
        // example, with notifications on, version 3, stored words and a last close that
        // getDayDistance counts as 1 day back, the result is true unless all words were seen.
        if (!sIsShowWordOfDayNotificationOn) {
            return false;
        } else {
            int versionLimit = getWordOfDayVersion();
            if (versionLimit == 0) return false;
            if (!WordOfDayDb.getInstance().isEmpty()) {
                // The reference time is the last close of the word-of-day fragment, or 0 when none
                // was saved.
                long lastShowTime = getCloseWodFragmentTime();
                int distanceDays = WordOfDayUtils.getDayDistance(lastShowTime);
                if (distanceDays > 0) {
                    return !sAllWordOfDaySeen;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    public static boolean showWordOfDayOnMenu() {
        // Shows in the menu whenever a version above 0 is saved, regardless of the notification
        // setting and the seen flag.
        int versionLimit = WorkbenchApp.getWordOfDayVersion();
        if (versionLimit > 0) {
            return true;
        }
        return false;
    }


    public static void setCloseWodFragmentTime() {
        config.saveLongValue("key_last_time_close_wod", System.currentTimeMillis());
    }

    public static long getCloseWodFragmentTime() {
        return config.getLongValue("key_last_time_close_wod", 0);
    }


    public static void setAllWordOfDaySeen(boolean allSeen) {
        sAllWordOfDaySeen = allSeen;
        config.saveBooleanValue("key_all_word_of_day_seen", allSeen);
    }

    public static boolean isAllWordOfDaySeen() {
        return sAllWordOfDaySeen;
    }

    public static void setStoragePlace(String place) {
        config.saveValue("preferences_database_storage_place", place);
        mStoragePlace = place;
    }

    public static String getStorageExtraPlace() {
        // Defaults to external, while the main storage place defaults to internal.
        mStoragePlaceExtra = config.getValue("preferences_database_storage_extra_place", "external");
        return mStoragePlaceExtra;
    }

    public static void setStorageExtraPlace(String place) {
        config.saveValue("preferences_database_storage_extra_place", place);
        mStoragePlaceExtra = place;
    }

    public static void setShowWordOfDay(boolean isShow) {
        sIsShowWordOfDayNotificationOn = isShow;
        config.saveBooleanValue("key_show_word_of_day", isShow);

    }

    public static boolean isShowWordOfDayNotificationOn() {
        return sIsShowWordOfDayNotificationOn;
    }

    public static long getWordOfDayLastTimeUpdate() {
        return config.getLongValue("key_word_of_day_last_time_update", 0);
    }

    public static void markWordOfDayLastTimeUpdate() {
        config.saveLongValue("key_word_of_day_last_time_update", System.currentTimeMillis());
    }


    public static Context getAppContext() {
        // Null until onCreate runs.
        return context;
    }

    public static AppConfig getAppConfig() {
        return config;
    }

    public static int getDictStoreVersion() {
        return config.getIntValue("key_dict_store_version", 0);
    }

    public static void setDictStoreDownloading(int dictId){
        // Stores the id of the dictionary being downloaded; getDownloadingDictId returns 0 when
        // none is stored.
        config.saveIntValue("key_dict_store_id", dictId);
    }


    public static int getDownloadingDictId(){
        return config.getIntValue("key_dict_store_id", 0);
    }

    public static void setDictStoreVersion(int version) {
        // Updates the in-memory field and the stored value together.
        mDictStoreVersion = version;
        config.saveIntValue("key_dict_store_version", version);
    }



}
