/*
 * Holds one downloadable dictionary's catalogue data, read from a JSON object, together with local
 * state that other code sets through setters: installed version, download id, download status,
 * storage place and the active flag. The JSON constructor fills only catalogue fields. The
 * language, order, source and destination id fields stay at Java defaults until they are set.
 * Equality and hashing rest on the type id alone, so two items with the same positive type are
 * equal even when their ids differ.
 */
package com.quadeno.dict.core;

import org.json.JSONException;
import org.json.JSONObject;

public class DictStoreItem {
    /**
     * Status codes held in mDownloadStatus; the class never changes the status itself, it only
     * stores what setDownloadStatus is given.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_HAS_ZIP_FILE = 2;
    public static final int STATE_EXTRACTING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_WAITING = 5;


    private int mId;
    private int mTypeId;
    private int mMaxVersion;
    /**
     * -1 means no installed version has been recorded; the JSON constructor leaves it untouched.
     */
    private int mInstalledVersion = -1;
    private String mDownloadUrl;
    private String mZipName;
    private String mLanguageEN;
    private String mLanguageVI;
    private String mShortLanguageVI;
    private String mShortLanguageEV;
    private String mNameEV;
    private String mNameVE;

    private String mShortNameEV;
    private String mShortNameVE;
    private String mDbFileName;
    /**
     * Stays -1 until setDownloadId records an id.
     */
    private long mDownloadId = -1;
    private int mDownloadStatus = STATE_NONE;
    private String mUnzipName;
    private long mZipSize;
    private long mUnzipSize;
    private long mEncryptSize;
    /**
     * Starts as an empty string rather than null, so getStoragePlace returns a non-null value
     * until a caller sets null.
     */
    private String mStoragePlace = "";
    private boolean markedRemove = false;
    private boolean mIsActive = false;
    private int mOrder;
    private String mDescVE;
    private String mDescEV;
    private String mWords;
    private int mSrcId;
    private int mDesId;

    public DictStoreItem() {
    }

    /**
     * Each key is checked with isNull first, so a missing or JSON-null key gives -1 for numbers
     * and an empty string for strings.
     */
    public DictStoreItem(JSONObject json) {
        try {
            // An absent dict_id gives -1 here, while the no-argument constructor leaves mId at 0.
            mId = json.isNull("dict_id") ? -1 : json.getInt("dict_id");
            mTypeId = json.isNull("type_id") ? -1 : json.getInt("type_id");
            mMaxVersion = json.isNull("dict_version") ? -1 : json.getInt("dict_version");
            mDownloadUrl = json.isNull("download_url") ? "" : json.getString("download_url");
            mZipName = json.isNull("zip_name") ? "" : json.getString("zip_name");
            mUnzipName = json.isNull("unzip_name") ? "" : json.getString("unzip_name");
            mDbFileName = json.isNull("data_name") ? "" : json.getString("data_name");
            mNameEV = json.isNull("name_en") ? "" : json.getString("name_en");
            mNameVE = json.isNull("name_vi") ? "" : json.getString("name_vi");
            mShortNameEV = json.isNull("short_name_en") ? "" : json.getString("short_name_en");
            mShortNameVE = json.isNull("short_name_vi") ? "" : json.getString("short_name_vi");
            // Sizes default to -1 when the key is null or absent, so callers can tell an unknown
            // size from a real zero.
            mZipSize = json.isNull("zip_size") ? -1 : json.getLong("zip_size");
            mUnzipSize = json.isNull("unzip_size") ? -1 : json.getLong("unzip_size");
            mEncryptSize = json.isNull("encrypt_size") ? -1 : json.getLong("encrypt_size");
            mDescVE = json.isNull("description_vi") ? "" : json.getString("description_vi");
            mDescEV = json.isNull("description_en") ? "" : json.getString("description_en");
            mWords = json.isNull("words") ? "" : json.getString("words");
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getType() {
        return mTypeId;
    }

    public void setType(int type) {
        this.mTypeId = type;
    }

    public int getMaxVersion() {
        return mMaxVersion;
    }

    public void setMaxVersion(int maxVersion) {
        this.mMaxVersion = maxVersion;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public long getZipSize() {
        return mZipSize;
    }

    public void setZipSize(long size) {
        this.mZipSize = size;
    }

    public long getUnzipSize() {
        return mUnzipSize;
    }

    public void setUnzipSize(long size) {
        this.mUnzipSize = size;
    }

    public long getEncryptSize() {
        return mEncryptSize;
    }

    public void setEncryptSize(long size) {
        this.mEncryptSize = size;
    }

    public String getZipName() {
        return mZipName;
    }

    public void setZipName(String zipName) {
        this.mZipName = zipName;
    }

    /**
     * Reads and writes mLanguageEN despite the EV suffix; likewise the VE pair below uses
     * mLanguageVI.
     */
    public String getLanguageEV() {
        return mLanguageEN;
    }

    public void setLanguageEV(String languageEV) {
        this.mLanguageEN = languageEV;
    }

    public String getLanguageVE() {
        return mLanguageVI;
    }

    public void setLanguageVE(String languageVE) {
        this.mLanguageVI = languageVE;
    }

    public String getShortLanguageVE() {
        return mShortLanguageVI;
    }

    public void setShortLanguageVE(String shortLanguageVE) {
        this.mShortLanguageVI = shortLanguageVE;
    }

    public String getShortLanguageEV() {
        return mShortLanguageEV;
    }

    public void setShortLanguageEV(String shortLanguageEV) {
        this.mShortLanguageEV = shortLanguageEV;
    }

    public String getNameEV() {
        return mNameEV;
    }

    public void setNameEV(String name) {
        this.mNameEV = name;
    }

    public String getNameVE() {
        return mNameVE;
    }

    public void setNameVE(String name) {
        this.mNameVE = name;
    }

    public String getmShortNameEV() {
        return mShortNameEV;
    }

    public void setmShortNameEV(String mShortNameEV) {
        this.mShortNameEV = mShortNameEV;
    }

    public String getmShortNameVE() {
        return mShortNameVE;
    }

    public void setmShortNameVE(String mShortNameVE) {
        this.mShortNameVE = mShortNameVE;
    }

    public String getDbFileName() {
        return mDbFileName;
    }

    public void setDbFileName(String dbFileName) {
        this.mDbFileName = dbFileName;
    }

    public int getInstalledVersion() {
        return mInstalledVersion;
    }

    public void setInstalledVersion(int installedVersion) {
        this.mInstalledVersion = installedVersion;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        this.mDownloadId = downloadId;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }

    public String getStoragePlace() {
        return mStoragePlace;
    }

    public void setStoragePlace(String storagePlace) {
        this.mStoragePlace = storagePlace;
    }

    public String getUnzipName() {
        return mUnzipName;
    }

    public void setUnzipName(String mUnzipName) {
        this.mUnzipName = mUnzipName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean mIsActive) {
        this.mIsActive = mIsActive;
    }

    /**
     * Integer overload: any value above zero counts as active, so 1 gives true and 0 or a negative
     * value gives false.
     */
    public void setActive(int iIsActive) {
        this.mIsActive = iIsActive > 0;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int mOrder) {
        this.mOrder = mOrder;
    }

    public String getmDescEV() {
        return mDescEV;
    }

    public void setmDescEV(String mDescEV) {
        this.mDescEV = mDescEV;
    }

    public String getmDescVE() {
        return mDescVE;
    }

    public void setmDescVE(String mDescVE) {
        this.mDescVE = mDescVE;
    }

    public String getmWords() {
        return mWords;
    }

    public void setmWords(String mWords) {
        this.mWords = mWords;
    }

    public int getmSrcId() {
        return mSrcId;
    }

    public void setmSrcId(int mSrcId) {
        this.mSrcId = mSrcId;
    }

    public int getmDesId() {
        return mDesId;
    }

    public void setmDesId(int mDesId) {
        this.mDesId = mDesId;
    }

    public boolean isMarkedRemove() {
        return markedRemove;
    }

    public void setMarkedRemove(boolean markedRemove) {
        this.markedRemove = markedRemove;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only type ids. An item whose own type is 0 or negative never equals anything
        // through this method, not even itself.
        if (obj == null) return false;
        if (!(obj instanceof DictStoreItem)) return false;

        DictStoreItem item = (DictStoreItem) obj;
        // Example: type 0 against type 0 gives false; type 2 against type 2 gives true whatever
        // the ids, names or versions.
        if (this.getType() <= 0) return false;
        return this.getType() == item.getType();
    }

    @Override
    public int hashCode() {
        // Uses the type id, matching equals: equal items share a type and therefore share a hash.
        return mTypeId;
    }
}
