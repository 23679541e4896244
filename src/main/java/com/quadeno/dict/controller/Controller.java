package com.quadeno.dict.controller;

import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.core.Structure;

import java.util.Map;

/**
 * Process-wide state shared between screens: the running main and store activities, the last
 * search text, and the structures of the last search with the structure picked among them.
 */
public class Controller {
    private static final Controller sInstance = new Controller();

    private MainActivity mMainActivity;
    private StoreActivity mStoreActivity;
    private String mSearchText;
    /** The structures of the last search, keyed by their position among its results. */
    private Map<Integer, Structure> mStructures;
    /** How many results of the last search are words, the structures coming after them. */
    private int mCurrentCount;
    private Structure mStruc;

    private Controller() {
    }

    public static Controller getInstance() {
        return sInstance;
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    public StoreActivity getmStoreActivity() {
        return mStoreActivity;
    }

    public void setmStoreActivity(StoreActivity storeActivity) {
        mStoreActivity = storeActivity;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public Map<Integer, Structure> getStructures() {
        return mStructures;
    }

    public void setStructures(Map<Integer, Structure> structures) {
        mStructures = structures;
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }

    public void setCurrentCount(int currentCount) {
        mCurrentCount = currentCount;
    }

    public Structure getStruc() {
        return mStruc;
    }

    public void setStruc(Structure struc) {
        mStruc = struc;
    }
}
