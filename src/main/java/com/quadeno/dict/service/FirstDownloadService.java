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
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.helper.ZipHelper;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class FirstDownloadService extends Service {
    /**
     * Mã kết quả giải nén.
     */
    private static final int EXTRACT_RESULT_OK = 1;
    private static final int EXTRACT_RESULT_ERROR_ZIP = 2;
    private static final int EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY = 3;
    private static final int EXTRACT_RESULT_ERROR_UNKNOWN = 4;

    /**
     * Intent yêu cầu dịch vụ bắt đầu tải tài nguyên
     */
    public static final String ACTION_START = "com.quadeno.dict.START_DOWNLOAD_MAIN";

    /**
     * Intent yêu cầu dịch vụ bắt đầu giải nén tài nguyên
     */
    public static final String ACTION_EXTRACT_MAIN = "com.quadeno.dict.ACTION_EXTRACT_MAIN";

    /**
     * Intent yêu cầu hiển thị thông báo lỗi
     */
    public static final String ACTION_SHOW_ERROR_MSG = "com.quadeno.dict.ACTION_SHOW_DOWNLOAD_MAIN_ERROR_MSG";

    /**
     * Intent gửi thông báo yêu cầu cập nhật tiến trình dịch vụ
     */
    public static final String ACTION_DOWNLOAD_STATE = "com.quadeno.dict.DOWNLOAD_MAIN_STATE_ACTION";

    /**
     * Intent gửi thông báo yêu cầu cập nhật tiến trình tải DB chính
     */
    public static final String UPDATE_PROGRESS = "com.quadeno.dict.UPDATE_PROGRESS";

    /**
     * Key dùng để lấy trạng thái dịch vụ tải tài nguyên từ Bundle khi nhận Intent yêu cầu cập nhật tiến trình dịch vụ
     *
     * @see #ACTION_DOWNLOAD_STATE
     */
    public static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";

    /**
     * Key dùng để lấy tên lỗi từ Bundle khi nhận Intent yêu cầu hiển thị lỗi khi tải tài nguyên
     *
     * @see #ACTION_SHOW_ERROR_MSG
     */
    public static final String ERROR_TITLE = "ERROR_TITLE";

    /**
     * Key dùng để lấy nội dung lỗi từ Bundle khi nhận Intent yêu cầu hiển thị lỗi khi tải tài nguyên
     *
     * @see #ACTION_SHOW_ERROR_MSG
     */
    public static final String ERROR_MSG = "ERROR_MSG";

    /**
     * Trạng thái không hoạt động của dịch vụ.
     */
    public static final int STATE_NONE = 0;

    /**
     * Trạng thái đang tải tài nguyên của dịch vụ.
     */
    public static final int STATE_DOWNLOADING = 1;

    /**
     * Trạng thái đang giải nén tài nguyên của dịch vụ.
     */
    public static final int STATE_EXTRACTING = 2;

    /**
     * Trạng thái giải tài nguyên thành công của dịch vụ.
     */
    public static final int STATE_DONE = 3;

    /**
     * Trạng thái cài đặt thất bại của dịch vụ.
     */
    public static final int STATE_FAIL = 4;

    /**
     * Tag dùng để debug
     */
    private static final String TAG = "FIRSTDictService";

    /**
     * Đối tượng DownloadManager dùng để quản lý download các file
     *
     * @see android.app.DownloadManager
     */
    private DownloadManager mDownloadManager;

    /**
     * Đối tượng Thread dùng cập nhật tiến trình tải tài nguyên.
     */
    private Thread mUpdateDownloadProgress;

    /**
     * Trạng thái hiện tại của dịch vụ, có 5 trạng thái tương ứng với
     *
     * @see #STATE_DOWNLOADING
     * @see #STATE_EXTRACTING
     * @see #STATE_NONE
     * @see #STATE_DONE
     * @see #STATE_FAIL
     */
    public static int sDownloadState;

    /**
     * Trạng thái cho biết ứng dụng đã được tắt hay chưa, dùng để hiển thị thông báo lỗi bằng Toast thay vì gửi
     * broadcast khi ứng dụng đã bị tắt.
     */
    public static boolean sIsAppClosed;
    public static int sDownloadPercent;

    /**
     * Đối tượng BroadcastReceiver dùng để nhận thông tin khi tải tài nguyên hoàn tất hoặc lỗi
     *
     * @see DownloadManager#ACTION_DOWNLOAD_COMPLETE
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            Log.e(TAG, action);
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                int downloadStatus = getDownloadStatus(mDownloadManager);
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    if (hasExpansionFile(true, 187)) {
                        if (!WorkbenchApp.isExtractingEngEngDatabases()) {
                            extractMainDatabases();
                        }
                    } else {
                        sDownloadState = STATE_FAIL;
                        showErrorMessage("", getString(R.string.download_failed_mess));
                        stopSelf();
                    }
                } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                    sDownloadState = STATE_FAIL;
                    showErrorMessage("", getString(R.string.download_failed_mess));
                    stopSelf();
                }
            }
        }
    };

    public static boolean isWorking() {
        return sDownloadState == STATE_DOWNLOADING || sDownloadState == STATE_EXTRACTING;
    }

    public static void startDownload(final Context context) {
        Intent intent = new Intent(context, FirstDownloadService.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    public static void startExtract(final Context context) {
        Intent intent = new Intent(context, FirstDownloadService.class);
        intent.setAction(ACTION_EXTRACT_MAIN);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static int getDownloadStatus(DownloadManager downloadManager) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(WorkbenchApp.getAppConfig().getLongValue("ee_download_id", 0L));
        Cursor c = downloadManager.query(q);
        if (c == null) {
            return -1;
        } else {
            if (c.moveToFirst()) {
                int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                final int downloadStatus = c.getInt(statusColumnIndex);
                c.close();
                return downloadStatus;
            } else {
                c.close();
                return -1;
            }
        }
    }

    /**
     * Gửi broadcast cập nhật trạng thái và tiến trình tải.
     *
     * @param downloadState trạng thái hiện tại của service
     * @see #STATE_DOWNLOADING
     * @see #STATE_EXTRACTING
     * @see #STATE_DONE
     * @see #STATE_FAIL
     */
    private void sendDownloadStateBroadcast(int downloadState) {
        Intent downloadMainStateIntent = new Intent(ACTION_DOWNLOAD_STATE);
        downloadMainStateIntent.putExtra(DOWNLOAD_STATE, downloadState);
        downloadMainStateIntent.putExtra(UPDATE_PROGRESS, sDownloadPercent);
        sendBroadcast(downloadMainStateIntent);
    }

    /**
     * Gửi Intent yêu cầu cập nhật hiển thị lỗi
     *
     * @param title   Tiêu đề lỗi
     * @param content Nội dung lỗi
     * @see #ACTION_SHOW_ERROR_MSG
     */
    private void sendErrorMsgBroadcast(String title, String content) {
        Intent downloadMainStateIntent = new Intent(ACTION_SHOW_ERROR_MSG);
        downloadMainStateIntent.putExtra(ERROR_TITLE, title);
        downloadMainStateIntent.putExtra(ERROR_MSG, content);
        sendBroadcast(downloadMainStateIntent);
    }

    /**
     * Bắt đầu giải nén cơ sở dữ liệu chính
     */
    private void extractMainDatabases() {
        Log.e(TAG, "extractMainDatabases");
        WorkbenchApp.setExtractingDatabasesStatus(true);
        new ExtractAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hiển thị thông báo lỗi.
     *
     * @param title   Tiêu đề lỗi
     * @param content Nội dung lỗi
     * @see #sendErrorMsgBroadcast(String, String)
     * @see Util#showToast(Context, String, int)
     */
    private void showErrorMessage(String title, String content) {
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.application_name);
        }
        if (!sIsAppClosed) {
            sendErrorMsgBroadcast(title, content);
        } else {
            Util.showToast(getApplicationContext(), content, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // đăng ký nhận sự kiện DownloadManager.ACTION_DOWNLOAD_COMPLETE
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        CompatUtils.registerExportedReceiver(this, mDownloadReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            Log.e(TAG, "onStartCommand - start");
            if (sDownloadState == STATE_DOWNLOADING) {
                sendDownloadStateBroadcast(STATE_DOWNLOADING);
            } else if (sDownloadState == STATE_EXTRACTING) {
                sendDownloadStateBroadcast(STATE_EXTRACTING);
            } else {
                startDownloadingDatabase();
            }
            return START_STICKY;
        } else if (ACTION_EXTRACT_MAIN.equals(action)) {
            extractMainDatabases();
            return START_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void startDownloadingDatabase() {
        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            Uri source;
            sDownloadState = STATE_DOWNLOADING;
            sDownloadPercent = 0;
            source = Uri.parse(AppConstants.serverUrl("http://downloads.example/extra/" + File.separator + "main.187.com.vng.dict.app.zip"));
            DownloadManager.Request request = new DownloadManager.Request(source);
            try {
                // Tải file zip xuống thư mục dữ liệu của ứng dụng.
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getPackageName() + File.separator + "main.187.com.vng.dict.app.zip")));
                request.setTitle(getString(R.string.application_name));
                request.setDescription(getString(R.string.downloading_first_title));
                // Bắt đầu tải.
                long id = mDownloadManager.enqueue(request);
                // Cập nhật ID của quá trình tải.
                WorkbenchApp.getAppConfig().saveLongValue("ee_download_id", id);
                // Cập nhật tiến trình download.
                startThreadUpdateDownloadProgress(id);
                sendDownloadStateBroadcast(STATE_DOWNLOADING);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                sDownloadState = STATE_FAIL;
                showErrorMessage("", getString(R.string.download_failed_mess));
                stopSelf();
            }
        }
    }

    /**
     * Bắt đầu cập nhật tiến độ tải tài nguyên trong thread phụ.
     *
     * @param downloadId ID quá trình tải tài nguyên.
     * @see Thread
     */
    private void startThreadUpdateDownloadProgress(final long downloadId) {
        if (mUpdateDownloadProgress != null && mUpdateDownloadProgress.isAlive()) {
            return;
        }
        mUpdateDownloadProgress = new Thread(() -> {
            // Biến hỗ trợ việc lặp cập nhật tiến trình tải nhưng vẫn có thể dừng khi download
            // hoàn tất hoặc bị hủy.
            boolean forever = true;

            while (forever && sDownloadState == STATE_DOWNLOADING) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);
                Cursor cursor = mDownloadManager.query(q);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    break;
                }
                final int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                final int totalBytesDownloaded = cursor.getInt(cursor.getColumnIndex
                        (DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                // Dừng cập nhật.
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    forever = false;
                }

                // Hiển thị tiến trình tải hiện tại so với tổng kích thước tài nguyên
                if (totalBytesDownloaded > 0) {
                    sDownloadPercent = (int) ((bytesDownloaded * 100L) / totalBytesDownloaded);
                    sendDownloadStateBroadcast(STATE_DOWNLOADING);
                }
                cursor.close();
            }
        });
        mUpdateDownloadProgress.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "destroyed");
        unregisterReceiver(mDownloadReceiver);
    }

    private boolean hasExpansionFile(boolean checkSize, int fileVersionCode) {
        String filePattern = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + this.getPackageName() + File.separator;
        Log.e("hasExpansionFile", filePattern);
        return FileUtilsHelper.doesFileExist(filePattern + "main.187.com.vng.dict.app.zip", 14464437L, false);
    }

    // ==============================================================================================================

    /**
     * Giải nén và mã hóa CSDL chính trong thread phụ.
     */
    private class ExtractAsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Đường dẫn vùng dữ liệu của ứng dụng.
         */
        private final String SDCARD_DATA_PATH = Environment.getExternalStorageDirectory()
                .toString() + "/Android/data/" + getPackageName() + File.separator;

        /**
         * Đường dẫn file CSDL được giải nén tạm.
         */
        private String mDataPath;

        /**
         * Tùy chỉnh thứ tự ưu tiên lưu trữ, ưu tiên lưu ở bộ nhớ trong trước, SDCard sau .
         *
         * @return {@code true} nếu extract thành được được CSDL, {@code false} ngược lại.
         */
        private boolean checkToExtractDBIfCan() {
            long internalMemory = MemoryHelper.getAvailableInternalMemorySize();
            long externalMemory = MemoryHelper.getAvailableExternalMemorySize();
            long limitFreeStorage = (long) (MemoryHelper.getTotalInternalMemorySize() * 0.1f);
            if (limitFreeStorage > 80 * 1024 * 1024L)
                limitFreeStorage = 80 * 1024 * 1024L;
            boolean canExtractDB = true;
            mDataPath = AppConstants.INTERNAL_DB_PATH;
            if (internalMemory >= (103700480L + limitFreeStorage)) {
                mDataPath = AppConstants.INTERNAL_DB_PATH;
                WorkbenchApp.setStoragePlace("internal");
            } else if (internalMemory >= 103700480L && externalMemory < 103700480L) {
                mDataPath = AppConstants.INTERNAL_DB_PATH;
                WorkbenchApp.setStoragePlace("internal");
            } else if (externalMemory >= 103700480L) {
                mDataPath = SDCARD_DATA_PATH;
                WorkbenchApp.setStoragePlace("external");
            } else {
                canExtractDB = false;
            }
            return canExtractDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "ExtractAsyncTask onPreExecute");
            sDownloadState = STATE_EXTRACTING;
            sendDownloadStateBroadcast(STATE_EXTRACTING);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.e(TAG, "ExtractAsyncTask onPostExecute");
            sDownloadState = result == EXTRACT_RESULT_OK ? STATE_DONE : STATE_FAIL;
            if (result == EXTRACT_RESULT_OK) {
                // Nếu giải nén thành công, xóa file zip đi.
                try {
                    FileUtilsHelper.deleteFile(SDCARD_DATA_PATH + "main.187.com.vng.dict.app.zip");
                    WorkbenchApp.getAppConfig().saveIntValue("preferences_databases_version", 187);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (result == EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY) {
                showErrorMessage(getString(R.string.extract_error),
                        getString(R.string.extract_error_message_not_enough_memory));
            } else {
                showErrorMessage(getString(R.string.extract_error),
                        getString(R.string.extract_error_message_zip));
            }
            WorkbenchApp.setExtractingDatabasesStatus(false);
            sendDownloadStateBroadcast(sDownloadState);

            // Hoàn tất giải nén.
            stopSelf();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.e(TAG, "ExtractEEAsyncTask doInBackground");
            final boolean canExtract = checkToExtractDBIfCan();

            final String zipFilename = SDCARD_DATA_PATH + "main.187.com.vng.dict.app.zip";

            if (canExtract) {
                /*
                 * Xóa các cơ sở dữ liệu tạm gốc trước khi extract file zip.
                 */
                try {
                    FileUtilsHelper.deleteFile(mDataPath + "vngev_e.db");
                    FileUtilsHelper.deleteFile(mDataPath + "vngve_e.db");
                } catch (IOException e) {
                    e.printStackTrace();
                    return EXTRACT_RESULT_ERROR_UNKNOWN;
                }
                File folder = new File(mDataPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String firstDBUnzipped = AppConstants.DB_UNZIP[0];
                String secondDBUnzipped = AppConstants.DB_UNZIP[1];
                try {
                    ZipHelper.unZip(zipFilename, mDataPath, WorkbenchApp.getUZCode());
                    WorkbenchApp app = (WorkbenchApp) getApplication();

                    app.encrypt(mDataPath + firstDBUnzipped, mDataPath + "vngev_e.db");
                    app.encrypt(mDataPath + secondDBUnzipped, mDataPath + "vngve_e.db");
                    return EXTRACT_RESULT_OK;
                } catch (ZipException e) {
                    e.printStackTrace();
                    return EXTRACT_RESULT_ERROR_ZIP;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return EXTRACT_RESULT_ERROR_UNKNOWN;
                } finally {
                    try {
                        FileUtilsHelper.deleteFile(mDataPath + firstDBUnzipped);
                        FileUtilsHelper.deleteFile(mDataPath + secondDBUnzipped);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return EXTRACT_RESULT_ERROR_NOT_ENOUGH_MEMORY;
        }
    }
}
