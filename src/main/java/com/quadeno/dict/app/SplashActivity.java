/*
 * Runs the launch gate that gets the dictionary databases ready before the main screen opens.
 * After the storage permission check, a stored database version and a check on file sizes decide
 * between three paths: open straight away, extract the expansion archive, or first download it
 * through the expansion downloader service. Download callbacks and two background tasks move the
 * flow forward, and a flag held app-wide stops two extractions from running at once. Every path
 * that succeeds ends in InitDictAsyncTask, which fills the shared dictionary lists in Util,
 * optionally checks the online store list, then starts MainActivity and finishes.
 */
package com.quadeno.dict.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obleto.StatLogger;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.db.G2Dict;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.expansions.MyDownloaderService;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.helper.ZipHelper;
import com.quadeno.dict.service.OnClearFromRecentService;
import com.quadeno.dict.util.JSONParser;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.CustomProgressDialog;
import com.quadeno.dict.wordofday.db.WordOfDayDb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "SplashActivity";
    /**
     * Result codes that checkToExtractObbIfCan returns and that ExtractAsyncTask.onPostExecute
     * maps to a dialog; any value other than 1, 2 or 3 falls into the generic retry-extract
     * branch.
     */
    private static final int EXTRACT_RESULT_OK = 1;
    private static final int EXTRACT_RESULT_NOT_EXNOUGH_MEMORY = 2;
    private static final int EXTRACT_RESULT_ZIP_ERROR = 3;
    private static final int EXTRACT_RESULT_ERROR = 4;
    private static final int DELAY_TIME = 1000; /// 1 second

    private CustomDialog dialogConfirm = null;
    private CustomDialog alertDialog = null;
    private CustomDialog networkAlertDialog = null;
    private CustomProgressDialog indeterminateDialog = null;

    /// xu ly download
    private IStub mBridge;
    private IDownloaderService mProxy;
    /**
     * The progress views are static and are assigned only in showProcessingDialog;
     * setProgressPercent and onDownloadStateChanged null-check them because download callbacks can
     * arrive before the dialog exists.
     */
    private static ProgressBar mProgressBar;
    private static TextView mPercentLeftTv;
    private static TextView mPercentRightTv;
    private static TextView mMessageTv;
    private static Button mExitBtn;

    private static boolean mDownloading = false;
    /**
     * Static, so it outlives a single activity instance; its isShowing state is also used as the
     * marker that a download is in progress, which gates both the confirm prompt and the failure
     * dialogs.
     */
    private static CustomDialog mDownloadProgressDialog = null;
    public static final String ACTION_SHOW_ERROR_MSG = "com.quadeno.dict.ACTION_SHOW_DOWNLOAD_MAIN_ERROR_MSG";
    public static final String ACTION_START = "com.quadeno.dict.START_DOWNLOAD_MAIN";
    public static final String ACTION_DOWNLOAD_STATE = "com.quadeno.dict.DOWNLOAD_MAIN_STATE_ACTION";
    public static final String ACTION_EXTRACT_MAIN = "com.quadeno.dict.ACTION_EXTRACT_MAIN";
    public static final String UPDATE_PROGRESS = "com.quadeno.dict.UPDATE_PROGRESS";
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String ERROR_TITLE = "ERROR_TITLE";
    public static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";

    /**
     * Base folder on shared storage that ends with a separator, so file names are appended
     * straight to it; it is one of the two places where the databases can live.
     */
    private String mSdcardDataPath;

    /**
     * Holds a start timestamp and is then overwritten in place with the elapsed milliseconds for
     * logging, so its meaning depends on where it is read.
     */
    private long startTime;

    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mSdcardDataPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
                + getPackageName() + File.separator;
        Util.setColorStatusBar(this, getResources().getColor(R.color.main_color));
        // The three dialogs are built before checkStoragePermission because that call can lead
        // straight into checkExpansionFileDownloadIfNecessary, which shows dialogConfirm or
        // networkAlertDialog.
        setContentView(R.layout.splash);
        this.setLanguage(AppConfig.getDisplayLanguage());
        dialogConfirm = new CustomDialog(this);
        alertDialog = new CustomDialog(this);
        networkAlertDialog = new CustomDialog(this);
        checkStoragePermission();
    }

    /**
     * Asks at runtime only on API levels 23 through 29; on any other level the flow goes straight
     * to checkObbAndStart. When the permission is missing and the system reports that no rationale
     * should be shown, an explanation dialog is shown first and its OK button makes the request.
     * Otherwise the request is made directly, and the answer comes back in
     * onRequestPermissionsResult.
     */
    public void checkStoragePermission() {
        Log.e(TAG, "checkStoragePermission");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT <= 29)) {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel(getResources().getString(R.string.permission_storage));
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                }
            } else {
                checkObbAndStart();
            }
        } else {
            checkObbAndStart();
        }
    }

    /**
     * The dialog has only a positive button, so the user can leave it only by accepting, which
     * fires the permission request again.
     */
    private void showMessageOKCancel(String content) {
        new AlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE) {
            try {
                // An empty grantResults array counts as a denial: the user sees the
                // forced-permission message and the activity finishes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkObbAndStart();
                } else {
                    showMessageAndFinish(getResources().getString(R.string.permission_storage_force));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showMessageAndFinish(String content) {
        new AlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> finish())
                .show();
    }

    /**
     * Saves the language preference, sets the JVM default locale and updates the resource
     * configuration. Strings looked up after this call, such as the dialog messages, resolve in
     * the new language.
     */
    public void setLanguage(String language) {
        WorkbenchApp.getAppConfig().saveValue("pref_display_language", language);
        Locale locale = new Locale(language);
        Configuration config = new Configuration();
        config.locale = locale;
        Locale.setDefault(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0 for both animations turns off the activity transition when the activity comes
        // back to the foreground.
        overridePendingTransition(0, 0);
    }

    /**
     * Kiem tra expansion file da ton tai hay chua
     */
    private boolean hasExpansionFile(boolean mainFile, int version) {
        // The file counts as present only if FileUtilsHelper.doesFileExist accepts it against the
        // expected byte size of 14464437, so a partly downloaded archive is not taken as complete.
        String fileName = Helpers.getExpansionAPKFileName(this, mainFile, version);

        long fileSize = 14464437L;
        String filePath = new File(Helpers.generateSaveFileName(this, fileName)).getAbsolutePath();
        return FileUtilsHelper.doesFileExist(filePath, fileSize, false);
    }

    /**
     * kiem tra databases da extract het hay chua
     */
    private void checkObbAndStart() {
        startTime = System.currentTimeMillis();
        // When no value is stored, the default of 116 is returned. Any value below 187 leads to
        // the download check, and isUpdating is true only when an older version other than 116 was
        // saved. Example: a stored 150 gives isUpdating = true and the update wording, while a
        // fresh install reads 116 and gets the first-download wording.
        int dbVersion = WorkbenchApp.getAppConfig().getIntValue("preferences_databases_version", 116);

        if (dbVersion < 187) {
            checkExpansionFileDownloadIfNecessary(dbVersion != 116);
        } else {
            // da download va extract obb file thanh cong
            boolean hasDatabaseFiles = checkExistDatabaseFiles();
            // Even when the version is current, the database files may be gone, for example after
            // app data is cleared. In that case the flow falls back to the download check without
            // the update wording.
            if (hasDatabaseFiles) {
                startTime = System.currentTimeMillis() - startTime;
                Log.e(TAG, " TIME : " + startTime);
                // db file exist in bundle
                initAndStartMainActivity();
            } else {
                // db file khong ton tai do da xoa app data hoac chua download file obb
                checkExpansionFileDownloadIfNecessary(false);
            }
        }
    }

    private boolean checkExistDatabaseFiles() {
        String dbFileEV = "vngev_e.db";
        String dbFileVE = "vngve_e.db";
        boolean hasInBundleEV = FileUtilsHelper.doesFileExist(
                getDatabasePath(dbFileEV).getAbsolutePath(), 37436416L, false);

        boolean hasInSdCardEV = FileUtilsHelper.doesFileExist(
                mSdcardDataPath + dbFileEV, 37436416L, false);

        boolean hasInBundleVE = FileUtilsHelper.doesFileExist(
                getDatabasePath(dbFileVE).getAbsolutePath(), 6935552L, false);

        boolean hasInSdcardVE = FileUtilsHelper.doesFileExist(
                mSdcardDataPath + dbFileVE, 6935552L, false);

        // && binds tighter than ||, so both databases must sit in the same place, either both in
        // the app databases folder or both on shared storage, each at its expected size. One file
        // in each place does not count.
        boolean hasDBFile = hasInBundleEV && hasInBundleVE || hasInSdCardEV && hasInSdcardVE;

        return hasDBFile;
    }

    /**
     * kiem tra expansion file da ton tai hay chua
     * Neu chua co thi download neu co mang interner
     *
     * @param isUpdating khi update version len thi isUpdating = true
     */
    private void checkExpansionFileDownloadIfNecessary(boolean isUpdating) {

        // When the archive is already there, extraction starts unless another extraction has
        // already set the app-wide flag. This guard matters because the download-complete callback
        // can also start one.
        if (hasExpansionFile(true, 187)) {
            if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing())
                mDownloadProgressDialog.dismiss();

            if (!WorkbenchApp.isExtractingDatabases())
                extractObb();
        } else {
            /// neu cos mang thi hien thi dialog hoi download file obb
            if (WorkbenchApp.isNetworkConnected(this.getApplicationContext())) {
                // A dialog object is created here only so that isShowing can be asked. The confirm
                // prompt is skipped while the progress dialog is showing, which means a download
                // is already running.
                if (mDownloadProgressDialog == null) {
                    mDownloadProgressDialog = new CustomDialog(this);
                }
                if (!mDownloadProgressDialog.isShowing()) {

                    dialogConfirm.show();
                    dialogConfirm.setCanceledOnTouchOutside(false);
                    dialogConfirm.setCancelable(false);
                    dialogConfirm.setTitleDialog(R.string.application_name);
                    if (isUpdating) {
                        dialogConfirm.setMessageDialog(getString(R.string.message_accept_download_expansions));
                    } else {
                        dialogConfirm.setMessageDialog(getString(R.string.message_accept_download));
                    }

                    dialogConfirm.setOnClickCancel(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogConfirm.dismiss();
                            exitApp();
                        }
                    });

                    dialogConfirm.setOnClickOk(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogConfirm.dismiss();
                            downloadExpansionFile();
                        }
                    });
                }

            } else {
                // With no network the only way out is the close button, which ends the process
                // through exitApp. There is no retry.
                networkAlertDialog.show();
                networkAlertDialog.setCanceledOnTouchOutside(false);
                networkAlertDialog.setCancelable(false);
                networkAlertDialog.setTitleDialog(R.string.application_name);
                networkAlertDialog.setMessageDialog(getString(R.string.message_network_disconnect));
                networkAlertDialog.setGoneCancel();
                networkAlertDialog.setOkText(R.string.alert_close_string);
                networkAlertDialog.setOnClickOk(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkAlertDialog.dismiss();
                        exitApp();
                    }
                });
            }
        }
    }

    /**
     * Bat dau download expansion file
     */
    private void downloadExpansionFile() {
        /// kiem tra xem bo nho external co du 30Mb hay khong
        if (MemoryHelper.getAvailableExternalMemorySize() > 30193077L) {
            // The free external space must be strictly more than 30193077 bytes. Otherwise any
            // open progress dialog is closed and an error dialog with a single exit button is
            // shown.
            showProcessingDialog();
            doDownloadExpansionFiles();
        } else {
            if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                // neu external memory not enough
                mDownloadProgressDialog.dismiss();
            }
            showErrorDialog(getString(R.string.external_is_not_enough), null, 0, null, 0);
        }
    }

    /**
     * Hien thi dialog download pro
     */
    private void showProcessingDialog() {
        // The dialog is reused when it already exists and gets a freshly inflated content view.
        // The static view fields are pointed at that new view, so progress updates always go to
        // the current layout.
        if (mDownloadProgressDialog == null)
            mDownloadProgressDialog = new CustomDialog(this);

        mDownloadProgressDialog.show();
        View view = View.inflate(mContext, R.layout.content_dialog_download_expansion, null);
        mDownloadProgressDialog.addNewView(view);
        mDownloadProgressDialog.setCanceledOnTouchOutside(false);
        mDownloadProgressDialog.setCancelable(false);
        mDownloadProgressDialog.setTitleDialog(R.string.title_please_wait);
        mProgressBar = view.findViewById(R.id.progressbar);
        mPercentLeftTv = view.findViewById(R.id.textLeft);
        mPercentRightTv = view.findViewById(R.id.textRight);
        mMessageTv = view.findViewById(R.id.message);
        mExitBtn = view.findViewById(R.id.exit_btn);
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    /**
     * Set progress percent khi download expansion file
     */
    public void setProgressPercent(int percent, long fileSize) {
        // Nothing happens until showProcessingDialog has assigned the views. Example with percent
        // 50 and fileSize 14464437: 50 * 14464437 / 100 = 7232218 in long math, which divided by
        // 1048576f is about 6.897, so the text reads "6.90MB/13.79MB". String.format uses the
        // default locale that setLanguage set, so the decimal separator follows that language.
        if (mProgressBar != null && mPercentLeftTv != null && mPercentRightTv != null) {
            mPercentLeftTv.setText(String.valueOf(percent) + "%");
            float sizeDownload = percent * fileSize / 100 / 1048576f;
            String totalSize = String.format("%.2f", fileSize / 1048576f);
            String stSizeDownload = String.format("%.2f", sizeDownload);
            String tv = stSizeDownload + "MB/" + totalSize + "MB";
            mPercentRightTv.setText(tv);
            mProgressBar.setProgress(percent);
        }
    }

    /**
     * download expansion file
     */
    private void doDownloadExpansionFiles() {
        try {
            Intent launchIntent = getIntent();
            // This intent reopens this activity when the download notification is tapped. It
            // copies the launch action and categories so the relaunch matches the original entry
            // intent, and CLEAR_TOP reuses the existing instance.
            Intent intentToLaunchThisActivityFromNotification = new Intent(
                    this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity from
            // Notification
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    this, pendingIntent, MyDownloaderService.class);

            // When a download is needed, a client stub is created and connected, and the service
            // then calls back through onServiceConnected, onDownloadStateChanged and
            // onDownloadProgress. NO_DOWNLOAD_REQUIRED instead runs the same teardown and
            // extraction as the download-complete state.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                mBridge = DownloaderClientMarshaller.CreateStub(this, MyDownloaderService.class);
                if (null != mBridge) {
                    mBridge.connect(this.getApplicationContext());
                }
            } else {
                /// download xong file obb thi thuc hien unzip file
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                }

                if (null != mBridge) {
                    mBridge.disconnect(this.getApplicationContext());
                    mBridge = null;
                    mProxy = null;
                }

                if (!WorkbenchApp.isExtractingDatabases())
                    extractObb();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Khoi tao tien trinh gia nhin dinh (extract) db tu file expansion (.obb file)
     */
    private void extractObb() {
        // The flag is set before the task is queued, so a second call to
        // checkExpansionFileDownloadIfNecessary or the download-complete state cannot start a
        // parallel extraction. onPostExecute clears it on every result.
        WorkbenchApp.setExtractingDatabasesStatus(true);
        ExtractAsyncTask extractAsyncTask = new ExtractAsyncTask(this);
        extractAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inner class, so it also reaches the outer activity's dialogs and paths directly. The
     * activity field is used only for the finishing check and getDatabasePath.
     */
    class ExtractAsyncTask extends AsyncTask<Void, Void, Integer> {

        private final SplashActivity activity;

        ExtractAsyncTask(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any earlier progress dialog is closed first, so only one stays on screen. When the
            // activity is finishing, the new one is created but never shown, which avoids showing
            // a window for a dead activity.
            if (indeterminateDialog != null) {
                indeterminateDialog.dismiss();
            }
            indeterminateDialog = new CustomProgressDialog(SplashActivity.this);
            indeterminateDialog.dismiss();
            if (activity == null || activity.isFinishing()) return;
            indeterminateDialog.show();
            indeterminateDialog.setTitleDialog(getString(R.string.title_please_wait));
            indeterminateDialog.setMessageDialog(getString(R.string.init_databases_message));
            indeterminateDialog.setCancelable(false);
            indeterminateDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // This dismiss is wrapped because the dialog's window may already be detached if
                // the activity went away while the task ran. A failure here must not stop the
                // result handling below.
                if (indeterminateDialog != null && indeterminateDialog.isShowing()) {
                    indeterminateDialog.dismiss();
                    indeterminateDialog = null;
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result == EXTRACT_RESULT_OK) {
                try {
                    // Opening and closing G2Dict once checks that the new database can be opened.
                    // Any exception becomes the initializing-error dialog instead of opening the
                    // main screen.
                    G2Dict g2Dict = new G2Dict(getApplicationContext(), 0);
                    g2Dict.close();
                    initAndStartMainActivity();
                    StatLogger.log(mContext, ActionLogCode.STAT_116);
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog(getString(R.string.initializing_error_message), null, 0, null, 0);
                }
            } else if (result == EXTRACT_RESULT_NOT_EXNOUGH_MEMORY) {
                showErrorDialog(getString(R.string.extract_error_message), null, 0, null, 0);
            } else if (result == EXTRACT_RESULT_ZIP_ERROR) {
                /// truong hop file obb bi loi
                showErrorDialog(getString(R.string.retry_download_obb), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        redownloadExpansionFile();
                    }
                }, R.string.alert_retry_string, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        exitApp();
                    }
                }, R.string.exit_hint);
            } else {
                showErrorDialog(getString(R.string.retry_extract_obb), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        reExtractExpansionFile();
                    }
                }, R.string.alert_retry_string, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        exitApp();
                    }
                }, R.string.exit_hint);
            }

            WorkbenchApp.setExtractingDatabasesStatus(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // xoa file db neu ton tai

            File databaseEV = activity.getDatabasePath("vngev_e.db");
            if (databaseEV.exists()) databaseEV.delete();
            File databaseEV_SDCard = new File(mSdcardDataPath + "vngev_e.db");
            if (databaseEV_SDCard.exists()) databaseEV_SDCard.delete();

            File databaseVE = activity.getDatabasePath("vngve_e.db");
            if (databaseVE.exists()) databaseVE.delete();
            File databaseVE_SDCard = new File(mSdcardDataPath + "vngve_e.db");
            if (databaseVE_SDCard.exists()) databaseVE_SDCard.delete();

            return checkToExtractObbIfCan();
        }
    }

    /**
     * Chon noi luu db theo bo nho con trong, giai nen va ma hoa db tu file obb
     */
    private int checkToExtractObbIfCan() {
        String obbFilePath = null;
        String dbFileEV = AppConstants.DB_UNZIP[0];
        String dbFileVE = AppConstants.DB_UNZIP[1];
        // The archive path is built the same way as in hasExpansionFile for version 187, so it
        // points at the file that check approved.
        obbFilePath = Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, 187));
        boolean hasMemory = false;
        String dirSaveDB = AppConstants.INTERNAL_DB_PATH;

        String sdcardDataPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
                + getPackageName() + File.separator;

        long internalMemory = MemoryHelper.getAvailableInternalMemorySize();
        long externalMemory = MemoryHelper.getAvailableExternalMemorySize();
        // The reserve is 10% of total internal storage, capped at 83886080 bytes. Example: free
        // internal 150000000 on a large device gives a reserve of 83886080. The first test needs
        // 187586560 and fails, the second needs 103700480 and passes, so the databases go to
        // shared storage if that also has 103700480 free and to internal storage otherwise.
        long bufferTotalMemoryIn = (long) (MemoryHelper.getTotalInternalMemorySize() * 0.1f);
        bufferTotalMemoryIn = bufferTotalMemoryIn > 83886080L ? 83886080L : bufferTotalMemoryIn;
        // True only when the target is shared storage. In that case encrypt gets full paths in
        // that folder; on the internal path it gets bare file names, and encrypt decides where
        // those names resolve.
        boolean encryptFirst = false; ///danh dau neu truong hop truy cap sdcard
        if (internalMemory >= 103700480L + bufferTotalMemoryIn) {
            hasMemory = true;
            dirSaveDB = AppConstants.INTERNAL_DB_PATH;
            WorkbenchApp.setStoragePlace("internal");
        } else if (internalMemory >= 103700480L) {
            if (externalMemory >= 103700480L) {
                hasMemory = true;
                dirSaveDB = sdcardDataPath;
                WorkbenchApp.setStoragePlace("external");
                encryptFirst = true;
            } else {
                hasMemory = true;
                dirSaveDB = AppConstants.INTERNAL_DB_PATH;
                WorkbenchApp.setStoragePlace("internal");
            }
        } else if (externalMemory >= 103700480L) {
            hasMemory = true;
            dirSaveDB = sdcardDataPath;
            WorkbenchApp.setStoragePlace("external");
            encryptFirst = true;
        }

        if (hasMemory) {
            /// tien hanh unzip file db
            File unzipDir = new File(dirSaveDB);
            if (!unzipDir.exists()) {
                unzipDir.mkdirs();
            }
            try {
                // Extracts the two intermediate database files from the archive with the password
                // from WorkbenchApp.getUZCode(). The encrypt calls then write the final database
                // files from them.
                ZipHelper.unZip(obbFilePath, dirSaveDB, WorkbenchApp.getUZCode());

                // The branch is chosen by encryptFirst, which is true only when dirSaveDB is the
                // shared-storage folder. That decides whether encrypt gets full paths or bare
                // names.
                if (encryptFirst) {
                    ((WorkbenchApp) getApplication()).encrypt(dirSaveDB + dbFileEV, dirSaveDB + "vngev_e.db");
                    ((WorkbenchApp) getApplication()).encrypt(dirSaveDB + dbFileVE, dirSaveDB + "vngve_e.db");
                } else {
                    ((WorkbenchApp) getApplication()).encrypt(dbFileEV, "vngev_e.db");
                    ((WorkbenchApp) getApplication()).encrypt(dbFileVE, "vngve_e.db");
                }
            } catch (ZipException e) {
                e.printStackTrace();
                return EXTRACT_RESULT_ZIP_ERROR;
            } catch (Throwable e) {
                e.printStackTrace();
                return EXTRACT_RESULT_ERROR;
            } finally {
                // Runs on success and on failure alike, so the unencrypted intermediate files
                // never stay on disk. A delete error is only logged and does not change the
                // result.
                try {
                    FileUtilsHelper.deleteFile(dirSaveDB + dbFileEV);
                    FileUtilsHelper.deleteFile(dirSaveDB + dbFileVE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // xoa file obb va luu version databases moi
            try {
                // The new version is saved only after the archive delete goes through. If
                // deleteFile throws, the version is left as it was while OK is still returned, so
                // the next launch goes through the download check again.
                FileUtilsHelper.deleteFile(sdcardDataPath + "main.187.com.vng.dict.app.zip");
                WorkbenchApp.getAppConfig().saveIntValue("preferences_databases_version", 187);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return EXTRACT_RESULT_OK;

        } else {
            // khong du bo nho trong.
            return EXTRACT_RESULT_NOT_EXNOUGH_MEMORY;
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy can be built only once the service messenger arrives. The client's own
        // messenger is then registered so state and progress callbacks reach this activity, and
        // the flag value 1 is passed to setDownloadFlags.
        mProxy = DownloaderServiceMarshaller.CreateProxy(m);
        mProxy.onClientUpdated(mBridge.getMessenger());
        mProxy.setDownloadFlags(1);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        switch (newState) {
            // The numeric state codes come from the downloader library. Each informational state
            // only changes the message text, state 5 (download finished) starts extraction, and
            // the rest are failures.
            case 2:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.download_init_resource);
                break;
            case 3:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.download_connecting_server);
                break;
            case 4:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.downloading_expansion_file);
                mDownloading = true;
                break;
            case 5:
                /// download xong file obb thi thuc hien unzip file
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                }
                if (null != mBridge) {
                    mBridge.disconnect(this.getApplicationContext());
                    mBridge = null;
                    mProxy = null;
                }

                if (!WorkbenchApp.isExtractingDatabases())
                    extractObb();
                break;
            case 6:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.download_network_unavailable);
                break;
            case 7:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.download_paused);
                mDownloading = false;
                break;
            case 14:
                if (mMessageTv != null)
                    mMessageTv.setText(R.string.download_sdcard_unavailable);
                break;
            // A failure dialog appears only while the progress dialog is showing, then that dialog
            // is nulled, so repeated failure callbacks produce one error dialog.
            case 15:
                trackDownloadEvent(newState);
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                    String msg = getString(R.string.download_failed_unlicensed);
                    showErrorDialog(msg, null, 0, null, 0);
                }
                break;
            case 16:
                trackDownloadEvent(newState);
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                    String msg = getString(R.string.download_failed_fetching_url);
                    showErrorDialog(msg, null, 0, null, 0);
                }
                break;
            case 18:
            case 19:
                trackDownloadEvent(newState);
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                    String msg = getString(R.string.download_failed);
                    showErrorDialog(msg, null, 0, null, 0);
                }
                break;
            case 20:
                trackDownloadEvent(newState);
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                    String msg = getString(R.string.download_failed_no_account);
                    showErrorDialog(msg, null, 0, null, 0);
                }
                break;
            default:
                break;
        }
    }

    private void trackDownloadEvent(int newState) {
        // Only states 15, 16, 18 and 19 write a log entry. Any other value passed in logs nothing.
        switch (newState) {
            case 15:
                Log.e(TAG, "failed_unlicensed");
                break;
            case 19:
                Log.e(TAG, "failed");
                break;
            case 16:
                Log.e(TAG, "failed_fetching_url");
                break;
            case 18:
                Log.e(TAG, "failed_canceled");
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The long product mOverallProgress * 100 is divided by mOverallTotal to give a whole
        // percent, and mOverallTotal also goes along as the byte size for the size text.
        setProgressPercent((int) ((progress.mOverallProgress * 100) / progress.mOverallTotal), progress.mOverallTotal);
    }

    private void exitApp() {
        if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing())
            mDownloadProgressDialog.dismiss();
        // System.exit ends the whole process, not just this activity, so no other screen is shown
        // afterwards.
        System.exit(0);
    }

    private void redownloadExpansionFile() {
        /// xoa file obb cu
        String sdcardDataPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
                + getPackageName() + File.separator;

        // Removes the archive under the fixed file name in the shared-storage data folder before
        // starting a new download.
        String obbFilePath = sdcardDataPath + "main.187.com.vng.dict.app.zip";
        File oldFile = new File(obbFilePath);
        if (oldFile.exists()) {
            oldFile.delete();
        }
        showProcessingDialog();
        doDownloadExpansionFiles();
    }

    private void reExtractExpansionFile() {
        // Deletes the intermediate unzip files in the location recorded by the last storage
        // choice, falling back to the internal path when shared storage is missing, then extracts
        // again.
        String storagePlace = WorkbenchApp.getStoragePlace();
        File externalFile = Environment.getExternalStorageDirectory();
        String dbFileEV = AppConstants.DB_UNZIP[0];
        String dbFileVE = AppConstants.DB_UNZIP[1];
        String oldDbFileEV = "";
        String oldDbFileVE = "";
        if (storagePlace.equals("internal") || externalFile == null) {
            oldDbFileEV = AppConstants.INTERNAL_DB_PATH + dbFileEV;
            oldDbFileVE = AppConstants.INTERNAL_DB_PATH + dbFileVE;
        } else {
            oldDbFileEV = externalFile + "/Android/data/" + mContext.getPackageName() + File.separator + dbFileEV;
            oldDbFileVE = externalFile + "/Android/data/" + mContext.getPackageName() + File.separator + dbFileVE;
        }

        File oldDbEV = new File(oldDbFileEV);
        if (oldDbEV.exists()) {
            oldDbEV.delete();
        }
        File oldDbVE = new File(oldDbFileVE);
        if (oldDbVE.exists()) {
            oldDbVE.delete();
        }
        extractObb();
    }

    private void showErrorDialog(String msg, final View.OnClickListener okListener, int okText,
                                 final View.OnClickListener cancelListener, int cancelText) {
        // Showing a dialog on a finishing activity can throw a window token error, so the request
        // is ignored in that state.
        if (isFinishing())
            return;

        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitleDialog(R.string.application_name);
        alertDialog.setMessageDialog(msg);
        // With no OK listener the dialog has a single exit button. Otherwise both buttons are
        // shown, using the given text resources and listeners.
        if (okListener == null) {
            alertDialog.setGoneCancel();
            alertDialog.setOkText(R.string.exit_hint);
            alertDialog.setOnClickOk(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    exitApp();
                }
            });
        } else {
            alertDialog.showCancelButton();
            alertDialog.setOkText(okText);
            alertDialog.setOnClickOk(okListener);

            alertDialog.setCancelText(cancelText);
            alertDialog.setOnClickCancel(cancelListener);
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
     * then start with the base path plus a trailing separator. fileName is appended to baseDir as
     * is, so baseDir must end with a separator. Example: base "/x/db/" with name "../a.db"
     * resolves to "/x/a.db" and gives false. The trailing separator keeps "/x/dbz/a.db" from
     * matching "/x/db". Null or empty names give false.
     */
    private static boolean isFileInsideDir(String baseDir, String fileName) throws IOException {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + fileName).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getPath().startsWith(prefix);
    }

    private void initAndStartMainActivity() {
        InitDictAsyncTask initDictAsyncTask = new InitDictAsyncTask();
        initDictAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMainActivityAndFinish() {
        // With a network connection, the store list is checked first and its task launches the
        // main screen when it ends. Without one, the same launch steps run here directly.
        if (WorkbenchApp.isNetworkConnected(this)) {
            AsyncTaskParseJson asyncTaskParseJson = new AsyncTaskParseJson();
            asyncTaskParseJson.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
            StatLogger.logOpenApp(this);
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            // NEW_TASK is needed because the start is made from the application context and not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkbenchApp.getAppContext().startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes every dialog so no window outlives the activity. It also disconnects the download
        // stub; a running extraction task is not stopped.
        this.dialogConfirm.dismiss();
        this.alertDialog.dismiss();
        this.networkAlertDialog.dismiss();
        if (indeterminateDialog != null) {
            indeterminateDialog.dismiss();
        }
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
            mDownloadProgressDialog = null;
        }
        if (null != mBridge) {
            mBridge.disconnect(this.getApplicationContext());
            mBridge = null;
            mProxy = null;
        }
        super.onDestroy();
    }

    /**
     * Runs after the databases are known to be ready and always ends by starting the main screen.
     * Its work fills the static lists in Util that the rest of the app reads.
     */
    class InitDictAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Util.mDictsList = ExtraDictDbManager.getInstance().getAll();
                // An empty table means a first run. It is seeded with default entries 0 and 1,
                // plus 2 and 9 when the stored ee version is not 1, and these are inserted before
                // the lists are built from them.
                if (Util.mDictsList.isEmpty()) {
                    ArrayList<DictStoreItem> listAddItem = new ArrayList<DictStoreItem>();
                    DictStoreItem itemEV = DictManager.getDefaultDictInfo(0);
                    listAddItem.add(itemEV);
                    DictStoreItem itemVE = DictManager.getDefaultDictInfo(1);
                    listAddItem.add(itemVE);
                    if (WorkbenchApp.getAppConfig().getIntValue("preferences_databases_ee_version", 1) != 1) {
                        DictStoreItem itemEE = DictManager.getDefaultDictInfo(2);
                        listAddItem.add(itemEE);
                        DictStoreItem itemIdiom = DictManager.getDefaultDictInfo(9);
                        listAddItem.add(itemIdiom);
                    }
                    ExtraDictDbManager.getInstance().insert(listAddItem);
                    Util.allDictsList = listAddItem;
                    for (int i = 0; i < Util.allDictsList.size(); i++) {
                        int type = Util.allDictsList.get(i).getType();
                        // Each type is registered once, and the first item seen with a type
                        // supplies its language names. Because Util's lists are shared statics,
                        // this check also stops a second run from adding duplicate types.
                        if (!Util.contain(Util.dictTypeIds, type)) {
                            List<DictStoreItem> tmpList = ExtraDictDbManager.getInstance().getActiveDictsByType(type);
                            List<DictStoreItem> tmpListStore = ExtraDictDbManager.getInstance().getDictsByType(type);
                            Util.dictTypeIds.add(type);
                            Util.dictTypeNamesEV.add(Util.allDictsList.get(i).getLanguageEV());
                            Util.dictTypeNamesVE.add(Util.allDictsList.get(i).getLanguageVE());
                            Util.mActiveDicts.put(type, tmpList);
                            Util.mStoreDicts.put(type, tmpListStore);
                        }
                    }
                } else {
                    Util.allDictsList = Util.mDictsList;
                    for (int i = 0; i < Util.mDictsList.size(); i++) {
                        int type = Util.mDictsList.get(i).getType();
                        if (!Util.contain(Util.dictTypeIds, type)) {
                            List<DictStoreItem> tmpList = ExtraDictDbManager.getInstance().getActiveDictsByType(type);
                            List<DictStoreItem> tmpListStore = ExtraDictDbManager.getInstance().getDictsByType(type);
                            Util.dictTypeIds.add(type);
                            Util.dictTypeNamesEV.add(Util.mDictsList.get(i).getLanguageEV());
                            Util.dictTypeNamesVE.add(Util.mDictsList.get(i).getLanguageVE());
                            Util.mActiveDicts.put(type, tmpList);
                            Util.mStoreDicts.put(type, tmpListStore);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            DictManager.getInstance();
            LocalStorage.getInstance();
            WordOfDayDb.getInstance().genListWithNewWord();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Measures from onPreExecute to here, replacing whatever value startTime held before.
            startTime = System.currentTimeMillis() - startTime;
            Log.e(TAG, " TIME Total : " + startTime);
            // start activity here
            startMainActivityAndFinish();
        }
    }

    /**
     * Downloads the online dictionary list to flag available updates and to remove extra
     * dictionary files that are no longer recorded locally. The main screen is launched in
     * onPostExecute whatever happens here.
     */
    public class AsyncTaskParseJson extends AsyncTask<String, String, String> {
        final String TAG = "AsyncTaskParseJson.java";
        JSONArray dataJsonArr = null;

        public AsyncTaskParseJson() {
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONParser jParser = new JSONParser();
                JSONObject jsonObject = jParser.getJSONFromUrl("http://dl.store-host.example/dict_store/dicts.json");
                if (jsonObject != null) {
                    // The store version is saved only when dict_id is present and not null. A
                    // missing "items" array throws a JSONException, which the outer catch logs.
                    if (!jsonObject.isNull("dict_id")) {
                        WorkbenchApp.getAppConfig().saveIntValue("key_dict_store_version", jsonObject.getInt("dict_id"));
                    }
                    JSONArray jSONArray = jsonObject.getJSONArray("items");
                    if (jSONArray.length() != 0) {
                        try {
                            JSONArray dictsArr = null;
                            JSONObject category = null;
                            JSONObject dictObj = null;
                            for (int i = 0; i < jSONArray.length(); i++) {
                                category = jSONArray.getJSONObject(i);
                                dictsArr = category.getJSONArray("dicts");
                                if (dictsArr.length() != 0) {
                                    // This try wraps the whole inner loop, so a bad entry stops
                                    // the rest of its category while the following categories are
                                    // still processed.
                                    try {
                                        for (int j = 0; j < dictsArr.length(); j++) {
                                            dictObj = dictsArr.getJSONObject(j);
                                            if (dictObj != null) {
                                                DictStoreItem dictItem = new DictStoreItem(dictObj);
                                                if (DictManager.hasExtraDictDatabase(dictItem)) {
                                                    Log.e("has in Extra", dictItem.getNameEV());
                                                    DictStoreItem dsi = ExtraDictDbManager.getInstance().get(dictItem.getId());
                                                    // An installed record with a lower version than the
                                                    // listed maximum sets the shared update flag. Every
                                                    // other case, including no record at all, goes on to
                                                    // the delete check.
                                                    if (dsi != null
                                                            && ExtraDictDbManager.getInstance().get(dictItem.getId()).getInstalledVersion() < dictItem.getMaxVersion()) {
                                                        Util.hasUpdate = true;
                                                    } else {
                                                        boolean hasToDelete = true;
                                                        // A file is deleted only when no dictionary in
                                                        // Util.mDictsList has the same id.
                                                        for (int k = 0; k < Util.mDictsList.size(); k++) {
                                                            if (Util.mDictsList.get(k).getId() == dictItem.getId()) {
                                                                hasToDelete = false;
                                                                break;
                                                            }
                                                        }
                                                        if (hasToDelete) {
                                                            Log.e("hasToDelete", "hasToDelete " + dictItem.getDbFileName());
                                                            String storagePlace = WorkbenchApp.getStoragePlace();
                                                            File externalFile = FileUtilsHelper.getExternalStorageDirectory();
                                                            String deleteDir = AppConstants.INTERNAL_DB_PATH;
                                                            // The folder is the one chosen by the recorded
                                                            // storage place: the internal database path by
                                                            // default, or the app's folder on shared storage
                                                            // when that was chosen and is available.
                                                            if (!storagePlace.equals("internal") && externalFile != null) {
                                                                deleteDir = externalFile + "/Android/data/"
                                                                        + Controller.getInstance().getMainActivity().getPackageName() + File.separator;
                                                            }
                                                            String deleteDB = deleteDir + dictItem.getDbFileName();
                                                            // The file name comes from the downloaded list, so
                                                            // deletion happens only when isFileInsideDir
                                                            // confirms the resolved path stays inside the chosen
                                                            // folder.
                                                            if (isFileInsideDir(deleteDir, dictItem.getDbFileName())) {
                                                                FileUtilsHelper.deleteFile(deleteDB);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String args) {
            // Runs whether the list was parsed, only partly parsed, or failed. The return value of
            // doInBackground is ignored.
            startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
            StatLogger.logOpenApp(SplashActivity.this);
            Intent intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkbenchApp.getAppContext().startActivity(intent);
            finish();
        }
    }
}
