/*
 * Downloads one dictionary archive through the system DownloadManager, then unpacks and encrypts
 * it into the database folder and registers it as an installed dictionary. Callers set the static
 * mDownloadingDictItem, then send ACTION_START through startDownload. startDownloadingDict
 * enqueues the request and starts one polling thread that publishes a percentage. When the
 * completion broadcast reports success, mDownloadingDictItem goes through ExtractExtraAsyncTask,
 * whose onPostExecute updates the shared dictionary lists and stops the service. Progress and
 * state live in static fields that the UI reads directly, and each change is also announced by an
 * ACTION_DOWNLOAD_STATE broadcast.
 */
package com.quadeno.dict.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.helper.ZipHelper;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class DownloadDictService extends Service {

    private static final String TAG = "DownloadDictService";

    /**
     * Values held in sDownloadState and sent in the DOWNLOAD_STATE extra; after an extraction
     * error the broadcast carries STATE_ERROR while sDownloadState itself is reset to STATE_NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_EXTRACTING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_ERROR = 4;

    /**
     * Results of ExtractExtraAsyncTask.doInBackground; onPostExecute handles ZIP and UNKNOWN in
     * the same final branch.
     */
    private static final int EXTRACT_RESULT_OK = 1;
    private static final int EXTRACT_RESULT_ERROR_ZIP = 2;
    private static final int EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY = 3;
    private static final int EXTRACT_RESULT_ERROR_UNKNOWN = 4;


    /**
     * ACTION_START and ACTION_EXTRACT_EE are handled in onStartCommand; ACTION_DOWNLOAD_STATE and
     * ACTION_SHOW_ERROR_MSG are sent out by this service for listeners.
     */
    public static final String ACTION_START = "com.quadeno.dict.START_DOWNLOAD_EE";
    public static final String ACTION_DOWNLOAD_STATE = "com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION";
    public static final String ACTION_EXTRACT_EE = "com.quadeno.dict.ACTION_EXTRACT_EE";
    public static final String ACTION_SHOW_ERROR_MSG = "com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG";
    public static final String UPDATE_PROGRESS = "com.quadeno.dict.UPDATE_PROGRESS";
    /**
     * Carries an int dictionary id; 0 means use WorkbenchApp.getDownloadingDictId(), and the
     * default -1 means nothing to do.
     */
    public static final String EXTRA_DICT_ID = "com.quadeno.dict.downloaddictservice.DICT_TYPE";
    /**
     * Extra keys of the state broadcast; UPDATE_PROGRESS holds sDownloadPercent as an int from 0
     * to 100.
     */
    public static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";
    public static final String ERROR_TITLE = "ERROR_TITLE";
    public static final String ERROR_MSG = "ERROR_MSG";


    /**
     * Obtained in onCreate; used for every query and for enqueue.
     */
    private DownloadManager mDownloadManager;
    /**
     * Static so callers can check isWorking and friends without binding, since onBind returns
     * null; it is written on the main thread and read by the polling thread.
     */
    public static int sDownloadState = STATE_NONE;
    /**
     * Set to 0 when a download is enqueued and recomputed by the polling thread; attached to every
     * state broadcast.
     */
    public static int sDownloadPercent;
    /**
     * Set to the dictionary type on enqueue and reset to 0 as soon as any completion broadcast
     * arrives.
     */
    public static int sDownloadingDictType;
    /**
     * The dictionary being downloaded or extracted; ACTION_START only proceeds when a caller has
     * set it, while ACTION_EXTRACT_EE sets it by id from Util.allDictsList.
     */
    public static DictStoreItem mDownloadingDictItem;
    /**
     * Chooses in showErrorMessage between an error broadcast and a toast.
     */
    public static boolean sIsAppClosed;
    /**
     * Static handle checked in startThreadUpdateDownloadProgress so that at most one live polling
     * thread exists.
     */
    private static Thread mUpdateDownloadProgress;
    private ExtraDictDbManager mExtraDictManager;

    /**
     * Only DOWNLOADING and EXTRACTING count as busy; NONE, DONE and ERROR are all idle.
     */
    public static boolean isWorking() {
        return sDownloadState == STATE_DOWNLOADING || sDownloadState == STATE_EXTRACTING;
    }

    public static boolean isDownloading() {
        return sDownloadState == STATE_DOWNLOADING;
    }

    public static boolean isExtracting() {
        return sDownloadState == STATE_EXTRACTING;
    }

    /**
     * Only sends an intent; the work happens in onStartCommand, where dictType is read as the
     * dictionary id.
     */
    public static void startDownload(Context context, int dictType) {
        Log.e("DownloadDictService", "startDownload");
        Intent intent = new Intent(context, DownloadDictService.class);
        intent.setAction(ACTION_START);
        Log.e("startDownload", "dictId: " + dictType);
        intent.putExtra(EXTRA_DICT_ID, dictType);
        context.startService(intent);
    }

    /**
     * Skips the download step; the archive is expected to already sit under
     * FileUtilsHelper.getDownloadPath() with the item's zip name.
     */
    public static void startExtract(Context context, int dictType) {
        Log.e("DownloadDictService", "startExtract");
        Intent intent = new Intent(context, DownloadDictService.class);
        intent.setAction(ACTION_EXTRACT_EE);
        Log.e("startExtract", "dictId: " + dictType);
        intent.putExtra(EXTRA_DICT_ID, dictType);
        context.startService(intent);
    }


    /**
     * Runs on the caller's thread rather than in the service; setting Util.isStop ends the polling
     * loop, and the removed entry is the one whose id startDownloadingDict saved under
     * "ee_download_id" (0 when none was saved).
     */
    public static void stopDownload(Context context) {
        Util.isStop = true;
        mDownloadingDictItem.setDownloadStatus(0);
        sDownloadState = STATE_NONE;
        WorkbenchApp.setDictStoreDownloading(-1);
        long eeDownloadId = WorkbenchApp.getAppConfig().getLongValue("ee_download_id", 0);
        Log.e(TAG, "isStop true +  " + eeDownloadId);
        DownloadManager manage = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        manage.remove(eeDownloadId);
        manage.remove(eeDownloadId);
    }

    /**
     * True only when a row exists and its status is neither SUCCESSFUL nor FAILED, that is
     * pending, running or paused; no row, a null cursor or any exception yields false.
     */
    private boolean checkIfDownloading(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try {
            Cursor cursor = mDownloadManager.query(query);
            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    return cursor.getInt(columnIndex) != DownloadManager.STATUS_SUCCESSFUL
                            && cursor.getInt(columnIndex) != DownloadManager.STATUS_FAILED;
                }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the raw COLUMN_STATUS value, or -1 for a negative id, a null cursor, no row or any
     * exception; -1 matches no STATUS_ constant, so startDownloadingDict treats it as no active
     * download and enqueues a new one.
     */
    public static int getDownloadStatus(DownloadManager manager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        // Items get id -1 after a failed download or extraction, so this returns early without
        // querying.
        if (downloadId < 0) {
            return -1;
        }
        query.setFilterById(downloadId);
        try {
            Cursor cursor = manager.query(query);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    }
                    return -1;
                } finally {
                    cursor.close();
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The app-wide extracting flag makes the completion receiver skip a second extraction; status
     * 3 is set on the item only here. THREAD_POOL_EXECUTOR runs the task in parallel instead of
     * behind other AsyncTasks on the default serial executor.
     */
    private void extractEEDatabases() {
        Log.e(TAG, "extractEEDatabases");
        WorkbenchApp.setExtractingEngEngDatabaseStatus(true);
        if (DownloadDictService.mDownloadingDictItem != null)
            DownloadDictService.mDownloadingDictItem.setDownloadStatus(3);
        new ExtractExtraAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background part checks free space, removes any installed copy with the same id, unzips,
     * encrypts the unzipped file into the database file, then deletes the temporary files;
     * onPostExecute applies the result on the main thread.
     */
    private class ExtractExtraAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Set by checkToExtractDBIfCan; on the path where that check fails, doInBackground returns
         * before the path is used.
         */
        private String mDataPath;
        /**
         * Ends with a separator so file names can be appended directly.
         */
        private final String SDCARD_DATA_PATH = FileUtilsHelper.getDownloadPath() + File.separator;

        /**
         * Needs unzip size + encrypt size + 15 MB + a threshold of 10% of total internal memory,
         * capped at 80 MB. Example: 32 GB total gives a threshold of 80 MB, so a 200 MB unzip plus
         * 200 MB encrypt needs 495 MB free; with 500 MB total the threshold is 50 MB.
         */
        private boolean checkToExtractDBIfCan() {
            long availableInternalMemorySize = MemoryHelper.getAvailableInternalMemorySize();
            long availableExternalMemorySize = MemoryHelper.getAvailableExternalMemorySize();
            long reserveInternalMemory = DownloadDictService.mDownloadingDictItem.getUnzipSize() + DownloadDictService.mDownloadingDictItem.getEncryptSize() + 15 * 1024 * 1024;
            long threshold = (long) (0.1f * MemoryHelper.getTotalInternalMemorySize());
            if (threshold > 80 * 1024 * 1024) {
                threshold = 80 * 1024 * 1024; // 80 MB
            }
            // "internal" in any letter case checks internal free space and writes to
            // INTERNAL_DB_PATH; any other value checks external free space and writes to
            // SDCARD_DATA_PATH.
            if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
                mDataPath = AppConstants.INTERNAL_DB_PATH;
                if (availableInternalMemorySize < (reserveInternalMemory + threshold)) {
                    return false;
                }
            } else {
                if (availableExternalMemorySize < (reserveInternalMemory + threshold)) {
                    return false;
                }
                mDataPath = SDCARD_DATA_PATH;
            }
            return true;
        }

        /**
         * Runs on the main thread before doInBackground, so isExtracting() is already true while
         * the background work runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "ExtractEEAsyncTask onPreExecute");
            sDownloadState = STATE_EXTRACTING;
            sendDownloadStateBroadcast(STATE_EXTRACTING);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.e(TAG, "ExtractEEAsyncTask onPostExecute");
            // On success the item is either registered or discarded, depending on isMarkedRemove;
            // both end in STATE_DONE.
            if (result == EXTRACT_RESULT_OK) {
                Log.e(TAG, "ExtractEEAsyncTask OKIE");
                if (!DownloadDictService.mDownloadingDictItem.isMarkedRemove()) {
                    // Drops the first pending-update entry with the same id; the break keeps the
                    // index valid after removal.
                    for (int i = 0; i < Util.updateDictsList.size(); i++) {
                        if (Util.updateDictsList.get(i).getId() == DownloadDictService.mDownloadingDictItem.getId()) {
                            Util.updateDictsList.remove(i);
                            break;
                        }
                    }
                    // Marks the item as installed at its newest version, with status 4 and active,
                    // then records it in DictManager, ExtraDictDbManager and Util.mDictsList
                    // before the lists are rebuilt.
                    DownloadDictService.mDownloadingDictItem.setInstalledVersion(DownloadDictService.mDownloadingDictItem.getMaxVersion());
                    DownloadDictService.mDownloadingDictItem.setDownloadStatus(4);
                    DownloadDictService.mDownloadingDictItem.setActive(true);
                    DictManager.getInstance().addDict(getApplicationContext(), DownloadDictService.mDownloadingDictItem);
                    mExtraDictManager.insertEnd(DownloadDictService.mDownloadingDictItem);
                    Util.mDictsList.add(DownloadDictService.mDownloadingDictItem);
                    Util.reloadDictStoreList();
                    Util.loadDictNameType();
                    // Display language "en" uses getNameEV, any other language uses getNameVE;
                    // startDownloadingDict chooses the description the same way.
                    if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                        Util.showToast(getApplicationContext(), String.format(getString(R.string.extracted_dict), DownloadDictService.mDownloadingDictItem.getNameEV()), Toast.LENGTH_SHORT);
                    } else {
                        Util.showToast(getApplicationContext(), String.format(getString(R.string.extracted_dict), DownloadDictService.mDownloadingDictItem.getNameVE()), Toast.LENGTH_SHORT);
                    }

                } else {
                    try {
                        String storagePlace = WorkbenchApp.getStoragePlace();
                        File externalStorageDirectory = FileUtilsHelper.getExternalStorageDirectory();
                        // Deletes the just-built database file, from INTERNAL_DB_PATH when storage
                        // is internal or there is no external directory, else from the app folder
                        // under Android/data; because setDownloadStatus(0) is inside the try, a
                        // failed delete leaves the status unchanged.
                        FileUtilsHelper.deleteFile(storagePlace.equals("internal") || externalStorageDirectory == null ? AppConstants.INTERNAL_DB_PATH + DownloadDictService.mDownloadingDictItem.getDbFileName() : externalStorageDirectory + "/Android/data/" + Controller.getInstance().getMainActivity().getPackageName() + File.separator + DownloadDictService.mDownloadingDictItem.getDbFileName());
                        DownloadDictService.mDownloadingDictItem.setDownloadStatus(0);
                    } catch (Exception e) {
                    }
                }
                sDownloadState = STATE_DONE;
                sendDownloadStateBroadcast(STATE_DONE);
            } else if (result == EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY) {
                Log.e(TAG, "ExtractEEAsyncTask EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY");
                showErrorMessage(getString(R.string.extract_error), getString(R.string.extract_error_message_not_enough_memory));
                DownloadDictService.mDownloadingDictItem.setDownloadStatus(2);
                sDownloadState = STATE_NONE;
                sendDownloadStateBroadcast(STATE_ERROR);
            } else {
                // Zip or other failure: both the database file and the archive are removed, and id
                // -1 with status 0 makes the next ACTION_START enqueue a fresh download.
                Log.e(TAG, "ExtractEEAsyncTask DELETEE");
                try { // delete file when extract fail
                    String storagePlace = WorkbenchApp.getStoragePlace();
                    File externalStorageDirectory = FileUtilsHelper.getExternalStorageDirectory();
                    FileUtilsHelper.deleteFile(storagePlace.equals("internal") || externalStorageDirectory == null ? AppConstants.INTERNAL_DB_PATH + DownloadDictService.mDownloadingDictItem.getDbFileName() : externalStorageDirectory + "/Android/data/" + Controller.getInstance().getMainActivity().getPackageName() + File.separator + DownloadDictService.mDownloadingDictItem.getDbFileName());
                    FileUtilsHelper.deleteFile(SDCARD_DATA_PATH + DownloadDictService.mDownloadingDictItem.getZipName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sDownloadState = STATE_NONE;
                showErrorMessage(getString(R.string.extract_error), getString(R.string.extract_error_message_zip));
                DownloadDictService.mDownloadingDictItem.setDownloadStatus(0);
                DownloadDictService.mDownloadingDictItem.setDownloadId(-1);
                sendDownloadStateBroadcast(STATE_ERROR);
            }
            // Every outcome clears the app flag and stops the service, which unregisters the
            // receiver in onDestroy.
            WorkbenchApp.setExtractingEngEngDatabaseStatus(false);
            DownloadDictService.this.stopSelf();
        }

        /**
         * Runs on a pool thread; the result code is handed to onPostExecute.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Log.e(TAG, "ExtractEEAsyncTask doInBackground");
            // Built from the download folder, not from mDataPath, so the archive's location does
            // not depend on the storage choice.
            String zipFileName = SDCARD_DATA_PATH + DownloadDictService.mDownloadingDictItem.getZipName();
            if (checkToExtractDBIfCan()) {

                File f = new File(zipFileName);
                // Only an existing archive over 1000 bytes triggers removal of the installed copy;
                // otherwise unzip is still attempted and its ZipException leads to
                // EXTRACT_RESULT_ERROR_ZIP.
                if (f.exists() && f.length() > 1000) {
                    if (Util.mDictsList != null) {
                        for (int i = 0; i < Util.mDictsList.size(); i++) {
                            DictStoreItem currDict = Util.mDictsList.get(i);
                            // For the matching installed dictionary, saved words of its type are
                            // cleared only when it is the sole dictionary of that type in the
                            // section; failures here are swallowed per dictionary.
                            if (currDict.getId() == DownloadDictService.mDownloadingDictItem.getId()) {
                                try {
                                    if (Util.getDictsByTypeforSection(currDict.getType()).size() == 1) {
                                        LocalStorage.getInstance().removeWordByDictId(currDict.getType());
                                    }
                                    FileUtilsHelper.deleteFile(AppConstants.INTERNAL_DB_PATH + currDict.getDbFileName());
                                    ExtraDictDbManager.getInstance().delete(currDict);
                                    Util.reloadDictStoreList();
                                    Util.loadDictNameType();
                                    Controller.getInstance().getmStoreActivity().updateLocalTab();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }


                // Destination may not exist yet on first install.
                File dir = new File(mDataPath);


                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    Log.e(TAG, "ExtractEEAsyncTask zipFileName : " + zipFileName);
                    Log.e(TAG, "ExtractEEAsyncTask mDataPath : " + mDataPath);
                    // Order matters: encrypt reads the unzipped file, and the finally block
                    // deletes that file only afterwards.
                    ZipHelper.unZip(zipFileName, mDataPath, WorkbenchApp.getUZCode());
                    Log.e(TAG, "ExtractEEAsyncTask unZip DONE");
                    WorkbenchApp app = ((WorkbenchApp) getApplication());
                    app.encrypt(mDataPath + DownloadDictService.mDownloadingDictItem.getUnzipName(), mDataPath + DownloadDictService.mDownloadingDictItem.getDbFileName());
                    Log.e(TAG, "ExtractEEAsyncTask encrypt DONE");
                } catch (ZipException e) {
                    e.printStackTrace();
                    try {
                        FileUtilsHelper.deleteFile(SDCARD_DATA_PATH + DownloadDictService.mDownloadingDictItem.getZipName());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return EXTRACT_RESULT_ERROR_ZIP;

                } catch (Throwable e) {
                    try {
                        FileUtilsHelper.deleteFile(SDCARD_DATA_PATH + DownloadDictService.mDownloadingDictItem.getZipName());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return EXTRACT_RESULT_ERROR_UNKNOWN;
                } finally {
                    // always delete the unzipped file
                    try {
                        // Runs before either catch's return is delivered, so error paths also
                        // remove the unzipped copy; an IOException here is only logged and leaves
                        // the result unchanged.
                        Log.e(TAG, "getUZCode + delete Test");
                        FileUtilsHelper.deleteFile(mDataPath + DownloadDictService.mDownloadingDictItem.getUnzipName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after a successful unzip and encrypt; failure paths delete the
                // archive in their catch blocks.
                try {
                    FileUtilsHelper.deleteFile(SDCARD_DATA_PATH + DownloadDictService.mDownloadingDictItem.getZipName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return EXTRACT_RESULT_OK;
            } else {
                return EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY;
            }
        }
    }

    /**
     * An empty title falls back to the application name; while the app is open the error goes out
     * as an ACTION_SHOW_ERROR_MSG broadcast for a listener to display, otherwise it is shown as a
     * toast.
     */
    private void showErrorMessage(String title, String msg) {
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.application_name);
        }
        if (!sIsAppClosed) {
            sendErrorMsgBroadcast(title, msg);
        } else {
            Util.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The receiver is registered as exported because ACTION_DOWNLOAD_COMPLETE comes from the
     * system download provider; it lives only while this service exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mExtraDictManager = ExtraDictDbManager.getInstance();
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        CompatUtils.registerExportedReceiver(this, mDownloadReceiver, downloadFilter);
    }

    /**
     * Started-only service; clients use the static state and broadcasts instead of a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent, as after a START_STICKY restart, or an empty action stops the service at
     * once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // While busy, a repeated start only rebroadcasts the current state so a newly shown screen
        // can catch up.
        if (ACTION_START.equals(action)) {
            Log.e(TAG, "onStartCommand - start");
            if (isDownloading()) {
                sendDownloadStateBroadcast(STATE_DOWNLOADING);
            } else if (isExtracting()) {
                sendDownloadStateBroadcast(STATE_EXTRACTING);
            } else {
                // The id is only recorded through setDictStoreDownloading; the item to download is
                // whatever mDownloadingDictItem already holds.
                int dictId = intent.getIntExtra(EXTRA_DICT_ID, -1);
                Log.e(TAG, "dictType: " + dictId);
                if (dictId == 0) {
                    dictId = WorkbenchApp.getDownloadingDictId();
                }
                if (dictId != -1) {
                    long eeDownloadId = WorkbenchApp.getAppConfig().getLongValue("ee_download_id", 0);
                    // A download still pending, running or paused under the saved id is removed
                    // before a new one is enqueued.
                    if (checkIfDownloading(eeDownloadId)) {
                        Log.e(TAG, "DELETE +  " + eeDownloadId);
                        mDownloadManager.remove(eeDownloadId);
                        mDownloadManager.remove(eeDownloadId);
                    }
                    if (mDownloadingDictItem != null) {
                        WorkbenchApp.setDictStoreDownloading(dictId);
                        startDownloadingDict(mDownloadingDictItem);
                    }

                }
            }
            // START_STICKY lets the system recreate the service; that restart delivers a null
            // intent, which stops it.
            return START_STICKY;
        } else if (ACTION_EXTRACT_EE.equals(action)) {
            // Starts extraction even when a download or extraction is already under way; if no
            // item matches the id, mDownloadingDictItem keeps its previous value.
            int dictId = intent.getIntExtra(EXTRA_DICT_ID, -1);
            if (dictId == 0) {
                dictId = WorkbenchApp.getDownloadingDictId();
            }
            Log.e(TAG, "dictType: " + dictId);
            if (dictId != -1) {
                for (DictStoreItem item : Util.allDictsList) {
                    if (item.getId() == dictId) {
                        Log.e("ACTION_EXTRACT_EE", "name: " + item.getNameEV() + "  " + item.getId());
                        DownloadDictService.mDownloadingDictItem = item;
                        break;
                    }
                }
                extractEEDatabases();
            }
            return START_STICKY;
        }
        // Any other action gets the default Service handling.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also called from the polling thread; every broadcast carries the latest sDownloadPercent
     * alongside the state.
     */
    private void sendDownloadStateBroadcast(int downloadStateEE) {
        Intent i = new Intent(ACTION_DOWNLOAD_STATE);
        i.putExtra(DOWNLOAD_STATE, downloadStateEE);
        i.putExtra(UPDATE_PROGRESS, sDownloadPercent);
        sendBroadcast(i);
    }

    private void sendErrorMsgBroadcast(String title, String msg) {
        Intent i = new Intent(ACTION_SHOW_ERROR_MSG);
        i.putExtra(ERROR_TITLE, title);
        i.putExtra(ERROR_MSG, msg);
        sendBroadcast(i);
    }

    int percent = 0;

    /**
     * Returns silently when the platform download provider package is disabled;
     * COMPONENT_ENABLED_STATE_DEFAULT counts as enabled. The only call passes
     * mDownloadingDictItem, so the status and id set below land on curDict itself.
     */
    public void startDownloadingDict(DictStoreItem curDict) {
        int downloadManagerState = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (downloadManagerState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && downloadManagerState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return;
        }
        Log.e(TAG, "startDownloadingDict2" + curDict.getDownloadId() + "");
        int dlStatus = getDownloadStatus(mDownloadManager, curDict.getDownloadId());
        // A paused, pending or running download for this item is left alone; any other status,
        // including -1, starts a new one.
        if (dlStatus != DownloadManager.STATUS_PAUSED && dlStatus != DownloadManager.STATUS_PENDING && dlStatus != DownloadManager.STATUS_RUNNING) {
            Log.e(TAG, "startDownloadingDict3");
            sDownloadPercent = 0;
            sDownloadState = STATE_DOWNLOADING;
            String eeDownloadPath = curDict.getDownloadUrl();
            Log.e(TAG, "eeDownloadPath : " + eeDownloadPath);
            Uri Download_Uri = Uri.parse(AppConstants.serverUrl(eeDownloadPath));
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            Log.e(TAG, "startDownloadingDict4");
            sDownloadingDictType = curDict.getType();
            try {
                // Saved in the public Downloads directory under the item's zip name; the URL is
                // built by AppConstants.serverUrl from the item's download path.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, curDict.getZipName());
                request.setTitle(getString(R.string.application_name));
                if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                    request.setDescription(String.format(getString(R.string.downloading_title), curDict.getNameEV()));
                } else {
                    request.setDescription(String.format(getString(R.string.downloading_title), curDict.getNameVE()));
                }
                long downloadID = 0;

                downloadID = mDownloadManager.enqueue(request);

                DownloadDictService.mDownloadingDictItem.setDownloadStatus(1);
                DownloadDictService.mDownloadingDictItem.setDownloadId(downloadID);
                // stopDownload and onStartCommand read this id back to cancel the download.
                WorkbenchApp.getAppConfig().saveLongValue("ee_download_id", downloadID);
                startThreadUpdateDownloadProgress(downloadID);
                Log.e(TAG, "startDownloadingDict5");
                sendDownloadStateBroadcast(STATE_DOWNLOADING);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Polls until the download succeeds or fails, sDownloadState leaves DOWNLOADING, Util.isStop
     * is set, or the row disappears, for example after stopDownload removes it.
     */
    private void startThreadUpdateDownloadProgress(final long downloadId) {
        if (mUpdateDownloadProgress != null && mUpdateDownloadProgress.isAlive()) {
            return;
        }
        mUpdateDownloadProgress = new Thread(() -> {
            boolean isDownloading = true;
            while (isDownloading && sDownloadState == STATE_DOWNLOADING && !Util.isStop) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = mDownloadManager.query(query);
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    // Percent example: 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                    // 20,000,000 = 25; the 100L makes the multiplication use long arithmetic.
                    int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_FAILED) {
                        isDownloading = false;
                    }
                    // Total size is not positive until the server reports it, so no progress is
                    // sent before then; the loop ends after the pass that sees SUCCESSFUL, so that
                    // pass still sends 100.
                    if (totalBytes > 0) {
                        sDownloadPercent = (int) ((downloadedBytes * 100L) / totalBytes);
                        sendDownloadStateBroadcast(STATE_DOWNLOADING);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mUpdateDownloadProgress.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "destroyed");
        // Pairs with the registration in onCreate.
        unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Acts only while an item is set; success starts extraction unless one is already running,
     * failure is ignored during extraction, and any other status is ignored.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                if (DownloadDictService.mDownloadingDictItem != null) {
                    sDownloadingDictType = 0;
                    // The id comes from the broadcast extra and is queried as given.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = mDownloadManager.query(query);
                    try {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if ((DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            Log.e("STATUS_SUCCESSFUL", "uri : " + uriString);
                            Log.e("BroadcastReceiver", "DONWLOAD SUCESS : " + DownloadDictService.mDownloadingDictItem.getDownloadId());
                            if (!WorkbenchApp.isExtractingEngEngDatabases()) {
                                extractEEDatabases();
                            }
                        } else if ((DownloadManager.STATUS_FAILED == c.getInt(columnIndex))) {
                            if (DownloadDictService.sDownloadState != STATE_EXTRACTING) {
                                Log.e("BroadcastReceiver", "DONWLOAD FAIL : " + DownloadDictService.mDownloadingDictItem.getDownloadId());
                                // Resets the item's id and status so a later ACTION_START enqueues
                                // a new download, then stops the service.
                                sDownloadState = STATE_ERROR;
                                showErrorMessage("", getString(R.string.download_failed_mess));
                                DownloadDictService.mDownloadingDictItem.setDownloadId(-1);
                                DownloadDictService.mDownloadingDictItem.setDownloadStatus(0);
                                sendDownloadStateBroadcast(STATE_ERROR);
                                DownloadDictService.this.stopSelf();
                            }
                        }

                    }
                    } finally {
                        c.close();
                    }
                }
            }
        }
    };

}
