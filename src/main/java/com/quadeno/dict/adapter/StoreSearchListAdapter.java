/*
 * Binds the dictionary store list: each row shows one dictionary's name, description, word count
 * and download size, plus a function icon that reflects its download state. On every bind, getView
 * works out a status code (0 not downloaded, 1 downloading, 2 or 3 extracting, 4 installed, 5
 * queued) from the shared lists in Util and the static state of DownloadDictService. Row and icon
 * taps then start, queue, stop or update a download, or open a popup that deletes, activates or
 * deactivates an installed dictionary. Free-space checks, confirmation dialogs and queue edits go
 * through checkForDownload, checkForWaitingDownload and showDialogConfirmWaitingDownload. A
 * Filterable filter narrows the shown list by name or description, and resetData restores it.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.service.DownloadManagerResolver;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the store's ListView. The context passed in must be a StoreActivity, because several
 * handlers cast mContext to it, and getView casts its parent to ListView.
 */
public class StoreSearchListAdapter extends BaseAdapter implements
        Filterable {
    /**
     * Index into Util.queueDicts of the entry found by the last queue search.
     * checkForWaitingDownload and the popup's update action set it, and the queue-cancel dialog
     * removes that index later, so it must not change between the search and the removal.
     */
    int position = 0;
    /**
     * Built lazily by getFilter and reused afterwards.
     */
    private Filter dictFilter;
    private final LayoutInflater mInflater;
    /**
     * Activity context used for dialogs, strings, toasts and the StoreActivity callbacks.
     */
    private final Context mContext;
    /**
     * The list currently shown. Filter results replace it, so it can be a filtered subset of
     * originalList.
     */
    private List<DictStoreItem> itemsList;

    /**
     * Popup for installed dictionaries. getView rebuilds it at the end of each bind, so the
     * function icon's listener always shows the most recently built popup.
     */
    private PopupWindow mPopup;
    private LinearLayout mView;
    private TextView mTvDelete;
    private TextView mTvStatus;
    private TextView mTvUpdate;
    /**
     * The row view (parent of the tapped function icon) whose ViewHolder the popup actions update
     * after a delete or a status change.
     */
    private View clickedView;
    /**
     * Dictionary the popup acts on. It is set when the function icon is tapped and may be swapped
     * for the matching Util.updateDictsList or itemsList entry.
     */
    private DictStoreItem clickedItem;

    /**
     * Unfiltered list kept so that resetData can undo a filter.
     */
    private List<DictStoreItem> originalList;
    
    /**
     * Last position getView bound for the item the service is downloading. getDownloadIndex falls
     * back to it.
     */
    private int downloadingIndex;

    public List<DictStoreItem> getDictsList() {
        return itemsList;
    }

    /**
     * Points both the shown list and the reset target at the same list, which clears any earlier
     * filter.
     */
    public void setDictsList(List<DictStoreItem> myDictsList) {
        this.itemsList = myDictsList;
        originalList = myDictsList;
    }

    /**
     * The row inflater comes from the application context, while mContext stays the activity so
     * that dialogs and StoreActivity casts work.
     */
    public StoreSearchListAdapter(Context context) {
        mInflater = LayoutInflater.from(WorkbenchApp.getAppContext());
        this.mContext = context;

    }
    
    /**
     * Returns the position of the service's current item in the shown list by matching ids. When
     * the list is empty or has no match, it returns the index getView last recorded. Each
     * comparison dereferences DownloadDictService.mDownloadingDictItem.
     */
    public int getDownloadIndex(){
        if (itemsList != null && itemsList.size() > 0){
            for (int i = 0; i< itemsList.size(); i++){
                if (itemsList.get(i).getId() == DownloadDictService.mDownloadingDictItem.getId())
                    return i;
            }
        }
        return downloadingIndex;
    }

    /**
     * Recycles rows through ViewHolder tags, derives the item's status, wires both click listeners
     * for this position, then fills text and icon.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        if (convertView == null) {
        	vi = mInflater.inflate(R.layout.item_dict_store, parent, false);
            holder = new ViewHolder(vi);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // getCount returns 0 for a null list, so this call is not reached with a null itemsList.
        final DictStoreItem item = getItem(position);

        // Status is rebuilt from scratch on each bind, and each later check overrides the earlier
        // ones. Defaults are active and 0, installed entries set 4 with their active flag and
        // installed version, disabled entries set 4 and inactive, a queue entry sets 5, and the
        // item the service is working on takes the service's live state.
        item.setActive(true);
        item.setDownloadStatus(0);
        for (int i = 0; i < Util.mDictsList.size(); i++){
            if (Util.mDictsList.get(i).getId() == item.getId()) {
                item.setDownloadStatus(4);
                item.setActive(Util.mDictsList.get(i).isActive());
                item.setInstalledVersion(Util.mDictsList.get(i).getInstalledVersion());
                break;
            }
        }
        for (int i = 0; i < Util.disableDictsList.size(); i++){
            if (Util.disableDictsList.get(i).getId() == item.getId()) {
                item.setDownloadStatus(4);
                item.setActive(false);
                break;
            }
        }
        for (int i = 0; i < Util.queueDicts.size(); i++){
            if (Util.queueDicts.get(i).getId() == item.getId()){
                item.setDownloadStatus(5);
                break;
            }
        }
        // The null check guards the id comparison. The position is remembered so getDownloadIndex
        // can find the row without the list.
        if (DownloadDictService.isWorking() && DownloadDictService.mDownloadingDictItem != null &&
                item.getId() == DownloadDictService.mDownloadingDictItem.getId()){
            item.setDownloadStatus(DownloadDictService.sDownloadState);
            downloadingIndex = position;
        }
        // Row tap. Installed rows do nothing here, because their actions go through the popup
        // instead.
        holder.rlView.setOnClickListener(v -> {
            if (item.getDownloadStatus() == 4) return;
            // Clears the shared stop flag before any new download or extraction is started from
            // this tap.
            Util.isStop = false;

            // When the service is idle, a missing database leads to extracting a local zip if one
            // exists, otherwise to the space check and download dialog. An installed database
            // older than its maximum version goes to the activity's update check.
            if (!DownloadDictService.isWorking()) { // is not working

                if (!DictManager.hasExtraDictDatabase(item)) {
                    // check for local Zip
                    if (DictManager.hasExtraDictZipFile(item))
                        DownloadDictService.startExtract(mContext, item.getId());
                    else
                        checkForDownload(item, holder);
                } else if (item.getInstalledVersion() < item.getMaxVersion()) {
                    // check for update
                    ((StoreActivity) mContext).checkForUpdateDatabase(item);
                }
            } else { // is downloading or extracting
                // The service is busy. Tapping the busy item itself offers to stop a download
                // (state 1) or shows a toast while it extracts (state 2). Tapping any other item
                // goes to the queue logic.
                if (DownloadDictService.mDownloadingDictItem.getId() == item.getId()) {
                    if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 1) {
                        final CustomDialog dialog = new CustomDialog(mContext);
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(true);
                        // The size argument is the zip size in megabytes, for example 5242880
                        // bytes / 1024 / 1024 = 5.0.
                        dialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_stop_extra_dict_message, (float) (item.getZipSize() / 1024.0 / 1024.0)));
                        dialog.setTitleDialog(R.string.application_name);
                        dialog.setOkText(R.string.store_delete_ok);
                        dialog.setCancelText(R.string.store_delete_cancel);
                        dialog.setOnClickOk(v1 -> {
                            dialog.dismiss();
                            try {
                                // A running download is stopped outright and the item shown as not
                                // downloaded. A running extraction is only flagged, so the service
                                // itself decides when to drop it.
                                if (DownloadDictService.isDownloading()) {
                                    item.setDownloadStatus(0);
                                    DownloadDictService.stopDownload(mContext);
                                    // Once the download stops, the head of the queue is promoted,
                                    // but only on Wi-Fi. The head is read before startDownload and
                                    // removed after it, so the service's item is set first.
                                    if (!Util.queueDicts.isEmpty()) {
                                        if (WorkbenchApp.isWifiConnected(mContext)) {
                                            Util.isStop = false;
                                            DownloadDictService.mDownloadingDictItem = Util.queueDicts.get(0);
                                            DownloadDictService.startDownload(mContext, DownloadDictService.mDownloadingDictItem.getId());
                                            Util.queueDicts.remove(0);
                                        }
                                    }
                                } else {
                                    if (DownloadDictService.isExtracting())
                                        DownloadDictService.mDownloadingDictItem.setMarkedRemove(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        dialog.setOnClickCancel(v12 -> {
                            dialog.dismiss();
                            // Cancel gives the keyboard back to the store activity's search field
                            // on the UI thread.
                            Controller.getInstance().getmStoreActivity().runOnUiThread(() -> Util.showKeyboard(Controller.getInstance().getmStoreActivity()));

                        });
                    } else if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 2) {
                        Util.showToast(mContext, mContext.getResources().getString(R.string.extracting_dict), 0);
                    }

                } else {
                    checkForWaitingDownload(item, holder);
                }
            }
        });

        // Function icon tap. It records clickedItem and clickedView for the popup, hides the
        // keyboard, then either shows the popup (installed) or follows the download, queue and
        // stop flow.
        holder.ivFuntion.setOnClickListener(v -> {
            clickedItem = item;
            clickedView = (View) v.getParent();
            Controller.getInstance().getmStoreActivity().runOnUiThread(() -> Util.hideKeyboardForFocusedView(Controller.getInstance().getmStoreActivity()));

            // Refreshes a stale status from the service's item so that a finished download can
            // count as installed below.
            if (DownloadDictService.isWorking()) { // co dang download hoac extract
                if (item.getId() == DownloadDictService.mDownloadingDictItem.getId())
                    item.setDownloadStatus(DownloadDictService.mDownloadingDictItem.getDownloadStatus());
            }
            if (item.getDownloadStatus() == 4) { // popup remove tren sub menu
                // For ids 0 and 1 the active/inactive toggle is hidden. Otherwise its label is
                // chosen from the current active flag.
                TextView textView = (TextView) mPopup.getContentView()
                        .findViewById(R.id.popup_status);
                if (clickedItem != null && textView != null) {
                    if (clickedItem.getId() != 0 && clickedItem.getId() != 1) {
                        textView.setVisibility(View.VISIBLE);
                        if (clickedItem.isActive())
                            textView.setText(mContext.getResources().getString(R.string.popup_deactive));
                        else
                            textView.setText(mContext.getResources().getString(R.string.popup_active));
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The update entry is hidden unless an update exists for this id. When one does,
                // clickedItem becomes the Util.updateDictsList entry, carrying over the current
                // active flag, so the popup actions use the newer record.
                TextView textView1 = (TextView) mPopup.getContentView()
                        .findViewById(R.id.popup_update);
                textView1.setVisibility(View.GONE);
                if (Util.hasUpdate) {
                    for (DictStoreItem dicts : Util.updateDictsList) {
                        if (dicts.getId() == clickedItem.getId()){
                            dicts.setActive(clickedItem.isActive());
                            clickedItem = dicts;
                            textView1.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                // Rows near the bottom of the visible area open the popup above the icon, shifted
                // up by the row height plus the icon height. For example, with last visible
                // position 12, tapping position 11 gives 12 - 11 = 1, so it opens above. Positions
                // 0 and 1 always open below.
                if (((ListView) parent).getLastVisiblePosition() - position <= 1 && position > 1)
                    mPopup.showAsDropDown(v, -5, -(holder.rlView.getHeight() + v.getHeight()));
                else
                    mPopup.showAsDropDown(v, -5, 0);
            } else {
                // Same busy-service branches as the row tap, but the stop dialog here also
                // restores installed dictionaries that were only being updated.
                if (DownloadDictService.isWorking()) { // is downloading or is extracting a dict
                    if (DownloadDictService.mDownloadingDictItem.getId() == item.getId()) {
                        if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 1) {
                            final CustomDialog dialog = new CustomDialog(mContext);
                            dialog.show();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_stop_extra_dict_message, (float) (clickedItem.getZipSize() / 1024.0 / 1024.0)));
                            dialog.setTitleDialog(R.string.application_name);
                            dialog.setOkText(R.string.store_delete_ok);
                            dialog.setCancelText(R.string.store_delete_cancel);
                            // After stopping, an item found in Util.updateDictsList goes back to
                            // installed (4) with the delete icon, because its older database is
                            // still present. Any other item gets the download icon.
                            dialog.setOnClickOk(v1 -> {
                                dialog.dismiss();
                                try {
                                    if (DownloadDictService.isDownloading()) {
                                        item.setDownloadStatus(0);
                                        DownloadDictService.stopDownload(mContext);
                                        boolean isUpdate = false;
                                        for (DictStoreItem updatedItem: Util.updateDictsList){
                                            if (updatedItem.getId() == item.getId()){
                                                isUpdate = true;
                                                break;
                                            }
                                        }
                                        if (isUpdate){
                                            item.setDownloadStatus(4);
                                            holder.ivFuntion.setImageResource(R.drawable.store_item_delete);
                                        } else {
                                            holder.ivFuntion.setImageResource(R.drawable.icon_download);
                                        }
                                        // The next queued dictionary is started only on Wi-Fi, as
                                        // in the row handler.
                                        if (!Util.queueDicts.isEmpty()) {
                                            if (WorkbenchApp.isWifiConnected(mContext)) {
                                                Util.isStop = false;
                                                DownloadDictService.mDownloadingDictItem = Util.queueDicts.get(0);
                                                DownloadDictService.startDownload(mContext, DownloadDictService.mDownloadingDictItem.getId());
                                                Util.queueDicts.remove(0);
                                            }
                                        }
                                    } else {
                                        // During extraction, only a fresh install is flagged for
                                        // removal. An update is left to finish.
                                        if (DownloadDictService.isExtracting()) {
                                            boolean isUpdate = false;
                                            for (DictStoreItem updatedItem: Util.updateDictsList){
                                                if (updatedItem.getId() == item.getId()){
                                                    isUpdate = true;
                                                    break;
                                                }
                                            }
                                            if (!isUpdate)
                                                DownloadDictService.mDownloadingDictItem.setMarkedRemove(true);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            dialog.setOnClickCancel(v12 -> {
                                dialog.dismiss();
                                Controller.getInstance().getmStoreActivity().runOnUiThread(() -> Util.showKeyboard(Controller.getInstance().getmStoreActivity()));
                            });
                        } else if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 2) {
                            Util.showToast(mContext, mContext.getResources().getString(R.string.extracting_dict), 0);
                        }
                    } else {
                        for (int i = 0; i < Util.queueDicts.size(); i++) {
                            if (Util.queueDicts.get(i).getId() == item.getId()) {
                                break;
                            }
                        }
                        checkForWaitingDownload(item, holder);
                    }

                } else {
                    // Idle service: extract a local zip, start a fresh download, or check for an
                    // update, in that order.
                    if (!DictManager.hasExtraDictDatabase(item)) { // db is not exist
                        if (DictManager.hasExtraDictZipFile(item))
                            DownloadDictService.startExtract(mContext, item.getId());
                        else
                            checkForDownload(item, holder);
                    } else if (item.getInstalledVersion() < item.getMaxVersion()) // has update
                        ((StoreActivity)mContext).checkForUpdateDatabase(item);
                }
            }

        });

        // Size text in megabytes to one float, e.g. 10485760 bytes gives 10.0.
        String strSize = mContext.getString(R.string.store_item_size, (float) (((double)item.getZipSize()) / 1024.0 / 1024.0));
        // English display uses the EV name and description, and any other language uses the VE
        // pair. The word-count line is the same in both.
        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")){
            holder.textName.setText(item.getNameEV());
            holder.textLanguage.setText(item.getmDescEV());
            holder.textWords.setText(item.getmWords() + " " + mContext.getResources().getString(R.string.store_item_words) + " - " + strSize);
        }
        else{
            holder.textName.setText(item.getNameVE());
            holder.textLanguage.setText(item.getmDescVE());
            holder.textWords.setText(item.getmWords() + " " + mContext.getResources().getString(R.string.store_item_words) + " - " + strSize);
        }
        
        // Visibility and text style are reset first because recycled rows may carry the previous
        // item's settings.
        holder.ivFuntion.setVisibility(View.VISIBLE);
        holder.textName.setTextAppearance(mContext, R.style.activeText);

        switch (item.getDownloadStatus()) {
            case 0: // not downloaded
                // Ids 0 and 1 keep whatever icon the recycled row had here.
                if (item.getId() != 0 && item.getId() != 1)
                    holder.ivFuntion.setImageResource(R.drawable.icon_download);
                break;
            case 1: // downloading
                if (item.isActive())
                    holder.textName.setTextAppearance(mContext, R.style.activeText);
                else
                    holder.textName.setTextAppearance(mContext, R.style.inactiveText);
                // Maps the service's percent to ten-step icons. For example, 0 through 10 gives
                // ic_progress_10, 45 gives ic_progress_50, and anything above 90 gives
                // ic_progress_100.
                int progress = DownloadDictService.sDownloadPercent;
                if (progress <= 10)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_10);
                else if (progress <= 20)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_20);
                else if (progress <= 30)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_30);
                else if (progress <= 40)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_40);
                else if (progress <= 50)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_50);
                else if (progress <= 60)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_60);
                else if (progress <= 70)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_70);
                else if (progress <= 80)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_80);
                else if (progress <= 90)
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_90);
                else
                    holder.ivFuntion.setImageResource(R.drawable.ic_progress_100);
                break;
            // Both extraction states show the rotating progress drawable.
            case 2: // extracting
            case 3:
                holder.ivFuntion.setImageDrawable(Util.getRotateDrawable(R.drawable.progress_circle_rotate));
                break;
            // Installed rows show the delete icon and a style that follows the active flag. Ids 0
            // and 1 get no icon and hide it, so they cannot open the popup.
            case 4: // installed
                if (item.getId() != 0 && item.getId() != 1) {
                    holder.ivFuntion.setImageResource(R.drawable.store_item_delete);
                } else {
                    holder.ivFuntion.setImageResource(0x0);
                }

                if (item.isActive())
                    holder.textName.setTextAppearance(mContext, R.style.activeText);
                else
                    holder.textName.setTextAppearance(mContext, R.style.inactiveText);
                if (item.getId() == 0 || item.getId() == 1)
                    holder.ivFuntion.setVisibility(View.GONE);
                else
                    holder.ivFuntion.setVisibility(View.VISIBLE);
                break;
            // Queued rows show the queue icon.
            case 5: // cho cho download
                holder.ivFuntion.setImageResource(R.drawable.icon_queue);
                if (item.isActive())
                    holder.textName.setTextAppearance(mContext, R.style.activeText);
                else
                    holder.textName.setTextAppearance(mContext, R.style.inactiveText);
                break;
            // Any other status code shows the download icon.
            default:
                holder.ivFuntion.setImageResource(R.drawable.icon_download);
                break;
        }

        // A new popup is built on every bind and replaces the previous one.
        mPopup = popupWindow();

        return vi;
    }

    /**
     * Handles a tap on an item while another dictionary is downloading or extracting. An item
     * already queued is offered removal from the queue. A new item is offered queueing only if
     * enough free space remains for everything pending.
     */
    private void checkForWaitingDownload(DictStoreItem item, ViewHolder holder) {
        // Free space comes from the storage place the app is configured to use.
        long availableSize;
        if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
            // check for internal storage
            availableSize = MemoryHelper.getAvailableInternalMemorySize();
        } else {
            // check for external storage
            availableSize = MemoryHelper.getAvailableExternalMemorySize();
        }
        // Adds up the bytes still needed: this item's zip and unzipped sizes, every other queued
        // item's sizes, the 15 MB reserve (15728640 = 15 × 1024 × 1024) and the current download's
        // sizes. For example, an item of 10+30 MB with one other queued item of 5+15 MB and a
        // current download of 20+40 MB needs 40+20+15+60 = 135 MB.
        long requestSize = item.getZipSize() + item.getUnzipSize();
        boolean isQueued = false;
        // Skips the item's own queue entry so it is not counted twice, and records that it is
        // already queued.
        for (int i = 0; i < Util.queueDicts.size(); i++){
            if (Util.queueDicts.get(i).getId() == item.getId()) {
                isQueued = true;
                continue;
            }
            requestSize += Util.queueDicts.get(i).getZipSize() + Util.queueDicts.get(i).getUnzipSize();
        }

        long limitSize = 15728640L; // 15 MB reserved for storage's space
        // This line dereferences DownloadDictService.mDownloadingDictItem, so the method expects
        // the service to have a current item.
        requestSize += limitSize + DownloadDictService.mDownloadingDictItem.getUnzipSize() + DownloadDictService.mDownloadingDictItem.getZipSize();
        // An item already in the queue passes whatever the free space, since it is leaving the
        // queue rather than growing it.
        if (isQueued || availableSize >= requestSize) {
            // Stores the queue index in the position field for the OK handler below.
            boolean isExisted = false;
            for (int i = 0; i < Util.queueDicts.size(); i++) {
                if (Util.queueDicts.get(i).getId() == item.getId()) {
                    position = i;
                    isExisted = true;
                    break;
                }
            }
                // Already queued, so the dialog offers to remove it from the queue.
                if (isExisted){
                    final CustomDialog dialog = new CustomDialog(mContext);
                    dialog.show();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setMessageDialog(R.string.confirm_stop_extra_dict_message);
                    dialog.setTitleDialog(R.string.application_name);
                    dialog.setOkText(R.string.store_delete_ok);
                    dialog.setCancelText(R.string.store_delete_cancel);
                    // Removing from the queue returns an update to installed (4) with the delete
                    // icon, and any other item to the download icon. The holder is null when
                    // called from the popup, so icon changes are skipped then.
                    dialog.setOnClickOk(v40 -> {
                        dialog.dismiss();
                        boolean isUpdate = false;
                        for (DictStoreItem updatedItem: Util.updateDictsList){
                            if (updatedItem.getId() == item.getId()){
                                isUpdate = true;
                                break;
                            }
                        }
                        if (isUpdate){
                            item.setDownloadStatus(4);
                            if (holder != null)
                                holder.ivFuntion.setImageResource(R.drawable.store_item_delete);
                        } else if (holder != null) {
                            holder.ivFuntion.setImageResource(R.drawable.icon_download);
                        }
                        // Removes by the index stored in the position field, and any failure is
                        // only logged.
                        try {
                            Util.queueDicts.remove(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    dialog.setOnClickCancel(v15 -> dialog.dismiss());
                } else {
                // Not yet queued and space is enough: ask before queueing.
                showDialogConfirmWaitingDownload(item, holder);
            }
        } else {
            // show dialog
            showErrorDialog(mContext.getString(R.string.external_is_not_enough));
        }
    }

    /**
     * Confirms adding an item to the download queue. On OK it appends to Util.queueDicts only when
     * a network is connected. Otherwise it shows the disconnect message.
     */
    private void showDialogConfirmWaitingDownload(final DictStoreItem item, final ViewHolder holder) {
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setMessageDialog(mContext.getString(R.string.confirm_download_extra_dict_message, (float) (((double) item.getZipSize()) / 1024.0 / 1024.0)));
        dialog.setTitleDialog(R.string.application_name);
        dialog.setOnClickOk(v -> {
            dialog.dismiss();
            try {
                if (!WorkbenchApp.isNetworkConnected(mContext)) {
                    showErrorDialog(mContext.getString(R.string.message_network_disconnect));
                } else {
                    Util.queueDicts.add(item);
                    Util.showToast(mContext, mContext.getResources().getString(R.string.store_add_to_queue), 1);
                    // With a null holder from the popup, this line throws inside the try after the
                    // item is already queued and the toast shown.
                    holder.ivFuntion.setImageResource(R.drawable.icon_queue);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.setOnClickCancel(v -> dialog.dismiss());
    }

    /**
     * Starts a download when nothing else is running. The system download provider must be
     * enabled, and free space must cover the zip, its unzipped size and a 15 MB reserve. For
     * example, 20 MB + 60 MB + 15 MB needs 95 MB free.
     */
    private void checkForDownload(final DictStoreItem item, final ViewHolder holder) {
        // check if the system download manager is disabled
        int ret = mContext.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        // Any of the three disabled states sends the user to DownloadManagerResolver instead of
        // downloading.
        if (ret == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || ret == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || ret == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            DownloadManagerResolver.resolve(mContext);
        } else {
            // check for storage's space
            long availableSize;
            if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
                // check for internal storage
                availableSize = MemoryHelper.getAvailableInternalMemorySize();
            } else {
                // check for external storage
                availableSize = MemoryHelper.getAvailableExternalMemorySize();
            }
            if (availableSize >= item.getZipSize() + item.getUnzipSize() + 15728640L) {
                final CustomDialog dialog = new CustomDialog(mContext);
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                // The message shows the zip size in megabytes.
                dialog.setMessageDialog(mContext.getString(R.string.confirm_download_extra_dict_message, (float) (((double) item.getZipSize()) / 1024.0 / 1024.0)));
                dialog.setTitleDialog(R.string.application_name);
                // OK logs the action, rechecks the network, then starts the download.
                dialog.setOnClickOk(v1 -> {
                    dialog.dismiss();
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_ONLINE_ITEM_CLICK_OK);
                    if (!WorkbenchApp.isNetworkConnected(mContext)) {
                        showErrorDialog(mContext.getString(R.string.message_network_disconnect));
                    } else {
                        // Prefers the entry from Util.updateDictsList when an update exists for
                        // the id, so the newer record is downloaded.
                        clickedItem = item;
                        if (Util.hasUpdate) {
                            for (DictStoreItem dicts : Util.updateDictsList) {
                                if (dicts.getId() == clickedItem.getId()) {
                                    clickedItem = dicts;
                                    break;
                                }
                            }
                        }
                        // The service's current item is set before startDownload. The catch also
                        // covers the null holder passed from the popup, reached after the download
                        // has already started.
                        try {
                            DownloadDictService.mDownloadingDictItem = clickedItem;
                            DownloadDictService.startDownload(mContext, clickedItem.getId());
                            holder.ivFuntion.setImageResource(R.drawable.ic_progress_00);
                        } catch (NullPointerException nep) {
                            nep.printStackTrace();
                        }
                    }
                });
                // Cancel only dismisses and logs the cancel action.
                dialog.setOnClickCancel(v -> {
                    dialog.dismiss();
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_ONLINE_ITEM_CLICK_CANCEL);
                });
            } else {
                // show dialog
                showErrorDialog(mContext.getString(R.string.external_is_not_enough));
            }
        }
    }

    /**
     * Shows an OK-only dialog with the application name as title.
     */
    public void showErrorDialog(String message) {
        showOkDialog(mContext.getString(R.string.application_name), message);
    }

    /**
     * The cancel button is hidden and OK just dismisses.
     */
    public void showOkDialog(String title, String message) {
        CustomDialog dialog = new CustomDialog(mContext);
        dialog.show();
        dialog.setTitleDialog(title);
        dialog.setMessageDialog(message);
        dialog.setGoneCancel();
        dialog.setOkText(R.string.dialog_ok);

        dialog.setOnClickOk(v -> dialog.dismiss());
    }

    /**
     * Confirmation that, on OK, marks clickedItem as not downloaded and sets the download icon on
     * the given row, whose ViewHolder it reads from the tag.
     */
    private void showDialogConfirmDelete(final View vi) {
        final CustomDialog dialog = new CustomDialog(mContext);
        final ViewHolder holder = (ViewHolder) vi.getTag();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        // Reads clickedItem's size, so clickedItem must be set before this is called.
        dialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_stop_extra_dict_message, (float) (clickedItem.getZipSize() / 1024.0 / 1024.0)));
        dialog.setTitleDialog(R.string.application_name);
        dialog.setOkText(R.string.store_delete_ok);
        dialog.setCancelText(R.string.store_delete_cancel);
        dialog.setOnClickOk(v -> {
            dialog.dismiss();
            try {
                clickedItem.setDownloadStatus(0);
                holder.ivFuntion.setImageResource(R.drawable.icon_download);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        dialog.setOnClickCancel(v12 -> {
            dialog.dismiss();
            Controller.getInstance().getmStoreActivity().runOnUiThread(() -> Util.showKeyboard(Controller.getInstance().getmStoreActivity()));

        });
    }

    /**
     * An unset list counts as empty.
     */
    @Override
    public int getCount() {
        if (itemsList != null) {
            return itemsList.size();
        } else
            return 0;
    }

    @Override
    public DictStoreItem getItem(int position) {
        if (itemsList != null)
            return itemsList.get(position);
        else
            return null;
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Drops any filter result by pointing the shown list back at the list from setDictsList.
     */
    public void resetData() {
        itemsList = originalList;
    }

    /**
     * One filter instance is created on first use and reused afterwards.
     */
    @Override
    public Filter getFilter() {
        if (dictFilter == null) {
            dictFilter = new DictStoreItemFilter();
        }
        return dictFilter;
    }

    /**
     * Filters the currently shown list, so successive constraints narrow an already narrowed list
     * until resetData is called.
     */
    private class DictStoreItemFilter extends Filter {

        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // An empty or null constraint keeps the current list as it is.
            if (constraint == null || constraint.length() == 0) {

                results.values = itemsList;
                results.count = itemsList.size();

            } else {
                List<DictStoreItem> FilterList = new ArrayList<>();

                // The query is lowercased and its accents removed in both language branches.
                String newConstraint = constraint.toString().toLowerCase();
                newConstraint = Util.getStringWithoutAscent(newConstraint);
                for (int i = 0; i < itemsList.size(); i++) {
                    DictStoreItem filterListItem = itemsList.get(i);
                    // English matches the lowercased EV name or description without touching
                    // accents. Other languages strip accents from the VE name, then the
                    // description, so an unaccented query matches accented text.
                    if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                        if (filterListItem.getNameEV().toLowerCase().contains(newConstraint) || filterListItem.getmDescEV().toLowerCase().contains(newConstraint))
                            FilterList.add(filterListItem);
                    } else {
                        if (Util.getStringWithoutAscent(filterListItem.getNameVE().toLowerCase()).contains(newConstraint)) {
                            FilterList.add(filterListItem);
                        } else if (Util.getStringWithoutAscent(filterListItem.getmDescVE().toLowerCase()).contains(newConstraint))
                            FilterList.add(filterListItem);
                    }
                }

                results.values = FilterList;
                results.count = FilterList.size();

            }

            return results;
        }


        /**
         * Runs on the UI thread. It swaps in the result list, tells the activity to show its empty
         * state when nothing matches, and refreshes the rows.
         */
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {

            itemsList = (List<DictStoreItem>) results.values;
            ((StoreActivity) mContext).showEmptyList(itemsList.size() == 0);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the popup for installed dictionaries, with delete, activate/deactivate and update
     * actions. All of them act on clickedItem and clickedView as set by the last function-icon
     * tap.
     */
    public PopupWindow popupWindow() {

        PopupWindow popupWindow = new PopupWindow(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_popup, null);

        // These fields point at the newest popup's views, which the status handler below updates.
        mView = layout.findViewById(R.id.llpopup);
        mTvDelete = layout.findViewById(R.id.popup_remove);
        mTvStatus = layout.findViewById(R.id.popup_status);
        mTvUpdate = layout.findViewById(R.id.popup_update);

        // Hides the toggle for ids 0 and 1, based on the item tapped before this popup was built.
        if (clickedItem != null && (clickedItem.getId() == 0 || clickedItem.getId() == 1))
            mTvStatus.setVisibility(View.GONE);

        // Delete asks for confirmation, then removes the dictionary's database file, its record
        // and, when needed, its saved words.
        mTvDelete.setOnClickListener(v -> {
            popupWindow.dismiss();
            if (clickedItem != null) {
                final CustomDialog dialog = new CustomDialog(mContext);
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_delete_extra_dict_message, (float) (clickedItem.getZipSize() / 1024.0 / 1024.0)));
                dialog.setTitleDialog(R.string.application_name);
                dialog.setOkText(R.string.store_delete_ok);
                dialog.setCancelText(R.string.store_delete_cancel);
                dialog.setOnClickOk(v13 -> {
                    dialog.dismiss();
                    try {
                        if (clickedItem != null) {
                            // Removes the dictionary from the disabled list by id first, so a
                            // later reinstall starts out active.
                            if (Util.contain(Util.disableDictsList, clickedItem)) {
                                Log.e("clickedItem", "remove from disable" + clickedItem.getNameEV());
                                for (int i = 0; i < Util.disableDictsList.size(); i++) {
                                    if (Util.disableDictsList.get(i).getId() == clickedItem.getId()) {
                                        Util.disableDictsList.remove(i);
                                    }
                                }
                            }
                            // The database path is in the internal database folder when storage is
                            // internal or no external directory exists. Otherwise it is the app's
                            // folder under Android/data on external storage.
                            String dbPath = "";
                            String storage = WorkbenchApp.getStoragePlace();
                            File externalFilesDir = FileUtilsHelper.getExternalStorageDirectory();
                            if (storage.equals("internal") || externalFilesDir == null)
                                dbPath = AppConstants.INTERNAL_DB_PATH + clickedItem.getDbFileName();
                            else
                                dbPath = externalFilesDir
                                        + "/Android/data/" + mContext.getPackageName()
                                        + File.separator + clickedItem.getDbFileName();
                            // Saved words are removed by type only when this is the last
                            // dictionary of that type.
                            if (Util.getDictsByTypeforSection(clickedItem.getType()).size() == 1)
                                LocalStorage.getInstance().removeWordByDictId(clickedItem.getType());
                            // The file and record are deleted before the lists are reloaded, so
                            // the reloaded lists no longer hold this dictionary.
                            FileUtilsHelper.deleteFile(dbPath);
                            ExtraDictDbManager.getInstance().delete(clickedItem);
                            Util.reloadDictStoreList();
                            Util.loadDictNameType();
                            clickedItem.setDownloadStatus(0);
                            // Also resets the matching shown entry, because clickedItem may be a
                            // different object from Util.updateDictsList.
                            for (DictStoreItem item1: itemsList){
                                if (item1.getId() == clickedItem.getId()) {
                                    item1.setDownloadStatus(0);
                                    break;
                                }
                            }
                            // Updates the row that opened the popup straight away, without a full
                            // refresh.
                            ViewHolder holder = (ViewHolder) clickedView.getTag();
                            holder.ivFuntion.setImageResource(R.drawable.icon_download);
                            holder.textName.setTextAppearance(mContext, R.style.activeText);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                dialog.setOnClickCancel(v12 -> {
                    dialog.dismiss();
                    Controller.getInstance().getmStoreActivity().runOnUiThread(() -> Util.showKeyboard(Controller.getInstance().getmStoreActivity()));

                });
            }

        });

        // Update repeats the row-tap flow for clickedItem with no holder, so only dialogs and
        // service calls take effect.
        mTvUpdate.setOnClickListener(v -> {
            popupWindow.dismiss();
            if (clickedItem != null) {
                if (!DownloadDictService.isWorking()) { // is not working

                    // A queued item goes to the queue dialog, which offers to remove it.
                    boolean isExisted = false;
                    for (int i = 0; i < Util.queueDicts.size(); i++) {
                        if (Util.queueDicts.get(i).getId() == clickedItem.getId()) {
                            position = i;
                            isExisted = true;
                            break;
                        }
                    }
                    if (isExisted)
                        checkForWaitingDownload(clickedItem, null);
                    else {
                        if (!DictManager.hasExtraDictDatabase(clickedItem)) {
                            // check for local Zip
                            if (DictManager.hasExtraDictZipFile(clickedItem))
                                DownloadDictService.startExtract(mContext, clickedItem.getId());
                            else
                                checkForDownload(clickedItem, null);
                        } else if (clickedItem.getInstalledVersion() < clickedItem.getMaxVersion()) {
                            ((StoreActivity) mContext).checkForUpdateDatabase(clickedItem);
                        }
                    }
                } else { // is downloading or extracting
                    // Busy service: stop the current download, show the extracting toast, or route
                    // another item to the queue logic.
                    if (DownloadDictService.mDownloadingDictItem.getId() == clickedItem.getId()) {
                        if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 1) {
                            final CustomDialog dialog = new CustomDialog(mContext);
                            dialog.show();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_stop_extra_dict_message, (float) (clickedItem.getZipSize() / 1024.0 / 1024.0)));
                            dialog.setTitleDialog(R.string.application_name);
                            dialog.setOkText(R.string.store_delete_ok);
                            dialog.setCancelText(R.string.store_delete_cancel);
                            dialog.setOnClickOk(v1 -> {
                                dialog.dismiss();
                                try {
                                    if (DownloadDictService.isDownloading()) {
                                        clickedItem.setDownloadStatus(0);
                                        DownloadDictService.stopDownload(mContext);
                                        if (!Util.queueDicts.isEmpty()) {
                                            // This path promotes the next queued dictionary on any
                                            // network connection, where the row handlers require
                                            // Wi-Fi.
                                            if (WorkbenchApp.isNetworkConnected(mContext)) {
                                                Util.isStop = false;
                                                DownloadDictService.mDownloadingDictItem = Util.queueDicts.get(0);
                                                DownloadDictService.startDownload(mContext, DownloadDictService.mDownloadingDictItem.getId());
                                                Util.queueDicts.remove(0);
                                            }
                                        }
                                    } else {
                                        if (DownloadDictService.isExtracting())
                                            DownloadDictService.mDownloadingDictItem.setMarkedRemove(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            dialog.setOnClickCancel(v12 -> dialog.dismiss());
                        } else if (DownloadDictService.mDownloadingDictItem.getDownloadStatus() == 2) {
                            Util.showToast(mContext, mContext.getResources().getString(R.string.extracting_dict), 0);
                        }
                    } else {
                        checkForWaitingDownload(clickedItem, null);
                    }

                }
            }

        });
        // Toggles active state. Deactivating adds the dictionary to the disabled list, activating
        // removes it, and both restyle the row and show a toast with its name.
        mTvStatus.setOnClickListener(view -> {
            popupWindow.dismiss();
            // Reads clickedItem without a null check, so a function-icon tap must come first.
            if (clickedItem.isActive()) {
                // add to disableDict
                if (!Util.contain(Util.disableDictsList, clickedItem)) {
                    // The contains check keeps a second copy of the same dictionary out of the
                    // disabled list.
                    Util.disableDictsList.add(clickedItem);
                }

                clickedItem.setActive(false);
                mTvStatus.setText(mContext.getResources().getString((R.string.popup_deactive)));
                if (clickedView != null) {
                    ViewHolder holder = (ViewHolder) clickedView.getTag();
                    holder.textName.setTextAppearance(mContext, R.style.inactiveText);
                    String str = String.format(mContext.getResources().getString((R.string.store_deactive_stt)), holder.textName.getText().toString());
                    Util.showToast(mContext, str,0);
                }


            } else {
                // delete from disableDict

                if (Util.contain(Util.disableDictsList, clickedItem)) {
                    // Removes by id, since clickedItem may not be the same object stored in the
                    // list.
                    for (int i = 0; i < Util.disableDictsList.size(); i++) {
                        if (Util.disableDictsList.get(i).getId() == clickedItem.getId()) {
                            Util.disableDictsList.remove(i);
                        }
                    }
                }
                clickedItem.setActive(true);
                mTvStatus.setText(mContext.getResources().getString((R.string.popup_active)));
                if (clickedView != null) {
                    ViewHolder holder = (ViewHolder) clickedView.getTag();
                    holder.textName.setTextAppearance(mContext, R.style.activeText);
                    String str = String.format(mContext.getResources().getString((R.string.store_active_stt)), holder.textName.getText().toString());
                    Util.showToast(mContext, str, 0);
                }
            }

            // Copies the new flag onto the matching shown entry and uses that entry from then on.
            // It is then saved through ExtraDictDbManager and the shared lists are reloaded.
            for (DictStoreItem item1: itemsList){
                if (item1.getId() == clickedItem.getId()) {
                    item1.setActive(clickedItem.isActive());
                    clickedItem = item1;
                    break;
                }
            }
            ExtraDictDbManager.getInstance().update(clickedItem);
            Util.reloadDictStoreList();
            Util.loadDictNameType();
        });

        // Default values
        popupWindow.setFocusable(true);
        // The popup wraps its content and is focusable, so a tap outside or back dismisses it.
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(mContext.getDrawable(R.drawable.border));

        // The content is the inner llpopup view that was looked up above.
        popupWindow.setContentView(mView);
        return popupWindow;
    }

    /**
     * Caches the row's views so that recycled rows skip findViewById. getView and the popup
     * handlers read it back from the row tag.
     */
    private static class ViewHolder {
        public TextView textName;
        public TextView textLanguage;
        public TextView textWords;
        public ImageView ivFuntion;
        public RelativeLayout rlView;

        /**
         * Looks up the name, description, word-count text, function icon and clickable row
         * container in item_dict_store.
         */
        public ViewHolder(View v) {
            textName = (TextView) v
                    .findViewById(R.id.tvName);
            textLanguage = v.findViewById(R.id.tvLanguage);
            textWords = v.findViewById(R.id.tvWords);
            ivFuntion = v.findViewById(R.id.ivFuntion);
            rlView = v.findViewById(R.id.llEE);
        }
    }

}
