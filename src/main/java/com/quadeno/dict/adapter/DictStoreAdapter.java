/*
 * Backs an expandable dictionary-store list. Groups are the keys of a map of DictStoreItem lists,
 * and each child row shows a dictionary's name, description, word count, zip size and a status
 * icon. Each time a child row is bound, the item's download status is rebuilt from the shared
 * Util.queueDicts queue and the static state of DownloadDictService, so a redraw shows work done
 * outside the adapter. Row clicks branch on whether the service is working. When idle, a click
 * extracts an existing zip, starts a confirmed download through checkForDownload, or offers an
 * update; when busy, it offers to stop the active item or goes to checkForWaitingDownload to queue
 * or unqueue. The position field is shared: queue scans set it, and the remove-from-queue dialog
 * reads it.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.helper.MemoryHelper;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.service.DownloadManagerResolver;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.NewRobotoTextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * setData must be called before the list asks for counts or views, since groups and children stay
 * null until then.
 */
public class DictStoreAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Maps each group title to its child items; the map's key iteration order fixes the group
     * indices used by the lookups below.
     */
    private Map<String, ArrayList<DictStoreItem>> children;
    /**
     * Snapshot of the map keys taken in setData; getGroup and getGroupView index into it, while
     * getChildrenCount and getChild index the map's key set directly.
     */
    private ArrayList<String> groups;

    private int mType;
    private DictStoreItem clickedItem;
    /**
     * Index in Util.queueDicts of the item found by the last queue scan; the OK handler of the
     * remove-from-queue dialog removes at this index, so a scan that runs before OK is pressed
     * changes which entry is removed.
     */
    int position = 0;
    private int downloadingIndex;

    public DictStoreAdapter(Context mContext) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the data and rebuilds groups from the key set; it does not call
     * notifyDataSetChanged, so the caller must refresh the list, and a null map throws here.
     */
    public void setData(Map<String, ArrayList<DictStoreItem>> mData) {
        this.children = mData;
        groups = new ArrayList<String>();
        Set<String> keys = children.keySet();
        groups.addAll(keys);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Finds the group through the map's current key order, which matches getGroup's index only
        // while the map is unchanged since setData.
        return children.get(children.keySet().toArray()[i]).size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public DictStoreItem getChild(int i, int i1) {
        // Starts with an empty list, so a lookup that throws (such as a group index past the key
        // array) falls through to the size check and returns null.
        ArrayList<DictStoreItem> c = new ArrayList<DictStoreItem>();
        try {
            c = children.get(children.keySet().toArray()[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: with three items in the group, i1 = 3 fails 3 > 3 and returns null, and
        // getChildView then returns the row without rebinding it.
        if (c.size() > i1)
            return c.get(i1);
        else
            return null;
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The update-all icon is shown only on the first group, and only when Util.updateDictsList
     * holds more than one dictionary. When Util.hasUpdate is false, it is hidden.
     */
    @Override
    public View getGroupView(final int i, boolean b, View view, ViewGroup viewGroup) {
        // A new group row is inflated only when none is recycled; the text, listener and icon
        // visibility are set again on every call, so a reused row never keeps another group's
        // state.
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.dict_manage_group, null);
        }
        NewRobotoTextView groupName = view.findViewById(R.id.tvGroup);
        groupName.setText(groups.get(i).toUpperCase());
        ImageView ivUpdateAll = view.findViewById(R.id.ivUpdateAll);
        // The listener hands the shared update list to the hosting StoreActivity, so the adapter
        // must be built with that activity as its context or the cast fails on click.
        ivUpdateAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StoreActivity) mContext).checkForUpdateAll(Util.updateDictsList);
            }
        });
        if (Util.hasUpdate) {
            if (i == 0) {
                if (Util.updateDictsList.size() > 1)
                    ivUpdateAll.setVisibility(View.VISIBLE);
                else
                    ivUpdateAll.setVisibility(View.GONE);
            } else {
                ivUpdateAll.setVisibility(View.GONE);
            }
        } else {
            ivUpdateAll.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {

        final ViewHolder viewHolder;
        // Child views are looked up once per inflated row and kept in the tag, so recycled rows
        // skip the findViewById calls.
        if (view == null) {
            final LayoutInflater layoutInflater = mInflater;
            view = layoutInflater.inflate(R.layout.item_dict_store, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final DictStoreItem item = getChild(groupPosition, childPosition);

        if (item == null)
            return view;

        // The name style is reapplied on each bind because rows are recycled.
        viewHolder.textName.setTextAppearance(mContext,R.style.activeText);

        viewHolder.tvDictId.setText(String.valueOf(item.getId()));

        // The status is rebuilt on every bind. It is reset to 0, set to 5 if the item's id is in
        // Util.queueDicts, then replaced by the service's state if it is the item being processed,
        // so the service state wins over the queue.
        item.setDownloadStatus(0);

        for (int i = 0; i < Util.queueDicts.size(); i++) {

            if (item.getId() == Util.queueDicts.get(i).getId()) {
                item.setDownloadStatus(5);
                break;
            }
        }
        if (DownloadDictService.isWorking() && DownloadDictService.mDownloadingDictItem != null) {

            if (item.getId() == DownloadDictService.mDownloadingDictItem.getId()) {
                item.setDownloadStatus(DownloadDictService.sDownloadState);

                // Records where the active item's row sits in the shared fields, which clicks also
                // set before starting a download.
                Util.group = groupPosition;
                Util.child = childPosition;
            }
        }
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.llView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_ONLINE_ITEM_CLICK);
                // Clears the shared stop flag before any action this click may start.
                Util.isStop = false;

                // Idle branch: the queue scan below also stores the item's index in position for
                // the remove-from-queue dialog.
                if (!DownloadDictService.isWorking()) {

                    boolean isWaiting = false;

                    for (int i = 0; i < Util.queueDicts.size(); i++) {

                        if (Util.queueDicts.get(i).getId() == item.getId()) {

                            position = i;
                            isWaiting = true;

                            break;
                        }
                    }
                    if (isWaiting) {
                        checkForWaitingDownload(item, finalViewHolder);
                    } else {
                        // check version
                        if (!DictManager.hasExtraDictDatabase(item)) { // not installed
                            if (DictManager.hasExtraDictZipFile(item)) { // not installed but has zip file
                                DownloadDictService.startExtract(mContext,
                                        item.getId());
                            } else { // not installed and has no zip file
                                // Set before the confirm dialog appears, so these fields hold this
                                // row even if the user then cancels.
                                Util.group = groupPosition;
                                Util.child = childPosition;
                                checkForDownload(item, finalViewHolder);
                            }
                        } else {
                            // An installed item whose installed version is below the maximum
                            // offers an update; a click on an up-to-date installed item does
                            // nothing.
                            if (item.getInstalledVersion() < item.getMaxVersion()) {
                                // a newer version is available, user can update
                                ((StoreActivity) mContext)
                                        .checkForUpdateDatabase(item);
                            }
                        }
                    }
                } else {
                    // Busy branch: it reads mDownloadingDictItem directly, relying on it being set
                    // whenever the service reports working.
                    if (DownloadDictService.mDownloadingDictItem.getId() == item
                            .getId()) { // clicked the item being processed
                        if (DownloadDictService.mDownloadingDictItem
                                .getDownloadStatus() == 1) { // confirm stopping the download

                            // The message gets the zip size in megabytes; for example, 5242880
                            // bytes / 1024 / 1024 passes 5.0.
                            final CustomDialog customDialog = new CustomDialog(
                                    mContext);
                            customDialog.show();
                            customDialog.setCancelable(false);
                            customDialog.setCanceledOnTouchOutside(true);
                            customDialog
                                    .setMessageDialog(mContext
                                            .getResources()
                                            .getString(
                                                    R.string.confirm_stop_extra_dict_message,
                                                    (float) (item.getZipSize()
                                                            / 1024.0 / 1024.0)));
                            customDialog
                                    .setTitleDialog(R.string.application_name);
                            customDialog.setOkText(R.string.store_delete_ok);
                            customDialog
                                    .setCancelText(R.string.store_delete_cancel);
                            customDialog
                                    .setOnClickOk(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            customDialog.dismiss();
                                            try {
                                                // Stopping applies only while downloading; during
                                                // extraction the item is flagged for removal
                                                // instead, and any exception in either path is
                                                // caught and printed.
                                                if (DownloadDictService.isDownloading()) { // stop service

                                                    // The item status and the row icon are reset at
                                                    // once, without waiting for the list to rebind.
                                                    item.setDownloadStatus(0);

                                                    DownloadDictService
                                                            .stopDownload(mContext);

                                                    finalViewHolder.imageStatus
                                                            .setImageResource(R.drawable.icon_download);

                                                    // After a stop, the queue head starts next only when
                                                    // the queue is non-empty and there is a network
                                                    // connection; otherwise the queue stays as it is.
                                                    if (!Util.queueDicts
                                                            .isEmpty()
                                                            && WorkbenchApp
                                                            .isNetworkConnected(mContext)) { // start downloading next item in queue

                                                        Util.isStop = false;

                                                        DictStoreItem newDict = Util.queueDicts
                                                                .get(0);

                                                        Log.e("dict ", "new dict : " + newDict.getNameEV());

                                                        // The head becomes the active item before
                                                        // startDownload is called, matching the order used
                                                        // in checkForDownload.
                                                        DownloadDictService.mDownloadingDictItem = newDict;

                                                        DownloadDictService
                                                                .startDownload(
                                                                        mContext,
                                                                        newDict.getId());

                                                        // The entry is removed only after the start call, so
                                                        // index 0 is still the entry that was just started.
                                                        Util.queueDicts.remove(0);
                                                    }
                                                } else if (DownloadDictService
                                                        .isExtracting()) { // mark the extracting item for removal

                                                    // whether the item being extracted is marked as "need update"
                                                    boolean isUpdateDict = false;

                                                    // Items on Util.updateDictsList are never marked for
                                                    // removal, so cancelling during extraction marks
                                                    // only items that are not pending updates.
                                                    for (DictStoreItem temp : Util.updateDictsList) {

                                                        if (temp.getId() == item
                                                                .getId()) {

                                                            isUpdateDict = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!isUpdateDict) {
                                                        DownloadDictService.mDownloadingDictItem
                                                                .setMarkedRemove(true);
                                                    }

                                                }

                                            } catch (Exception e) {

                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            customDialog
                                    .setOnClickCancel(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            customDialog.dismiss();
                                        }
                                    });

                        } else if (DownloadDictService.mDownloadingDictItem
                                .getDownloadStatus() == 2) {

                            // In status 2 the click only shows a toast that extraction is running;
                            // other statuses of the active item ignore the click.
                            Util.showToast(
                                    mContext,
                                    mContext.getResources().getString(
                                            R.string.extracting_dict),
                                    Toast.LENGTH_SHORT);
                        }
                    }

                    else { // working but clicked another item
                        // A click on a different item while the service works goes to the queue
                        // flow.
                        checkForWaitingDownload(item, finalViewHolder);
                    }

                }

            }
        });

        // The size text is in megabytes; for example, a zipSize of 3145728 bytes passes 3.0 to the
        // format string.
        String mess = mContext.getString(R.string.store_item_size,
                (float) (item.getZipSize() / 1024.0 / 1024.0));

        // An English display language uses the EV name and description, and any other language
        // uses the VE fields; the words line is built the same way in both cases.
        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {

            viewHolder.textName.setText(item.getNameEV());
            viewHolder.textLanguage.setText(item.getmDescEV());
            viewHolder.textWords.setText(item.getmWords()
                    + " "
                    + mContext.getResources().getString(
                    R.string.store_item_words) + " - " + mess);

        } else {

            viewHolder.textName.setText(item.getNameVE());
            viewHolder.textLanguage.setText(item.getmDescVE());
            viewHolder.textWords.setText(item.getmWords()
                    + " "
                    + mContext.getResources().getString(
                    R.string.store_item_words) + " - " + mess);
        }

        // Maps the computed status to an icon: 0, 2, 4 and any unknown value show the download
        // icon, 5 shows the queue icon, and 3 shows a rotating drawable.
        switch (item.getDownloadStatus()) {
            case 0:
                viewHolder.imageStatus.setImageResource(R.drawable.icon_download);
                break;
            case 1:

                // Status 1 picks a progress image by rounding the shared percent up to the next
                // tenth. For example, 35 fails <= 30 and matches <= 40, giving ic_progress_40;
                // anything above 90 shows ic_progress_100.
                if (DownloadDictService.sDownloadPercent <= 10) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_10);
                }

                else if (DownloadDictService.sDownloadPercent <= 20) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_20);
                }

                else if (DownloadDictService.sDownloadPercent <= 30) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_30);
                } else if (DownloadDictService.sDownloadPercent <= 40) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_40);
                } else if (DownloadDictService.sDownloadPercent <= 50) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_50);
                } else if (DownloadDictService.sDownloadPercent <= 60) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_60);
                } else if (DownloadDictService.sDownloadPercent <= 70) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_70);
                } else if (DownloadDictService.sDownloadPercent <= 80) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_80);
                } else if (DownloadDictService.sDownloadPercent <= 90) {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_90);
                } else {
                    viewHolder.imageStatus
                            .setImageResource(R.drawable.ic_progress_100);
                }

                break;
            case 2:
                viewHolder.imageStatus.setImageResource(R.drawable.icon_download);
                break;
            case 3:

                viewHolder.imageStatus
                        .setImageDrawable(Util
                                .getRotateDrawable(R.drawable.progress_circle_rotate));
                break;
            case 5:
                viewHolder.imageStatus.setImageResource(R.drawable.icon_queue);
                break;
            case 4:
                viewHolder.imageStatus.setImageResource(R.drawable.icon_download);
                break;

            default:
                viewHolder.imageStatus.setImageResource(R.drawable.icon_download);
                break;
        }

        // After the switch, the active item's row gets the rotating icon whenever the service is
        // extracting, whatever status was computed above.
        if (DownloadDictService.mDownloadingDictItem != null
                && DownloadDictService.mDownloadingDictItem.getId() == item.getId()) {
            Log.e("Adapter updateView", item.getNameEV());
            Util.LogState("Adapter updateView", item.getDownloadStatus());

            if (DownloadDictService.isExtracting()) {
                viewHolder.imageStatus
                        .setImageDrawable(Util
                                .getRotateDrawable(R.drawable.progress_circle_rotate));
            }
        }

        return view;
    }

    private static class ViewHolder {

        public TextView tvDictId;
        public TextView textName;
        public TextView textLanguage;
        public TextView textWords;

        public ImageView imageStatus;

        public RelativeLayout llView;

        /**
         * These ids are looked up in the item_dict_store layout; a missing id leaves its field
         * null, and the bind that uses it throws.
         */
        public ViewHolder(final View view) {
            tvDictId = view.findViewById(R.id.tvDictId);
            textName = view.findViewById(R.id.tvName);
            textLanguage = view.findViewById(R.id.tvLanguage);
            textWords = view.findViewById(R.id.tvWords);
            imageStatus = view.findViewById(R.id.ivFuntion);
            llView = view.findViewById(R.id.llEE);
        }
    }

    public void changeView(int integer) {
        mType = integer;
    }

    /**
     * Handles a click on an item that cannot start now. If the item is not queued, it checks free
     * space for the whole backlog and then asks to queue it; if it is queued, it asks to remove
     * it.
     */
    public void checkForWaitingDownload(final DictStoreItem dictItem,
                                        final ViewHolder finalViewHolder) {

        Log.e("checkForWaitingDownload", "name: " + dictItem.getNameEV());

        long availableStorage;

        // Free space is measured in the storage area that the app's storage setting selects.
        if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
            availableStorage = MemoryHelper.getAvailableInternalMemorySize();
        } else {
            availableStorage = MemoryHelper.getAvailableExternalMemorySize();
        }

        // Sums the zip and unzip sizes of this item, each other queued item and the active item,
        // plus 15 MB. For example, a 10+30 MB item, one queued 5+15 MB item and an active 20+50 MB
        // item need 40 + 20 + 70 + 15 = 145 MB.
        long sizeNeeded = (dictItem.getZipSize() + dictItem.getUnzipSize());

        boolean isQueued = false;
        for (int i = 0; i < Util.queueDicts.size(); i++) {
            if (Util.queueDicts.get(i).getId() == dictItem.getId()) {
                isQueued = true;
                // The item's own queue entry is skipped, so its size is not counted twice.
                continue;
            }
            sizeNeeded += Util.queueDicts.get(i).getZipSize()
                    + Util.queueDicts.get(i).getUnzipSize();
        }

        // mDownloadingDictItem is read without a null check, so this path needs an active item to
        // be set.
        sizeNeeded += DownloadDictService.mDownloadingDictItem.getZipSize()
                + DownloadDictService.mDownloadingDictItem.getUnzipSize();
        // 15 * 1024 * 1024 = 15728640 bytes.
        sizeNeeded += 15 * 1024 * 1024; // reserved space

        // An item that is already queued skips the space check, since confirming only removes it
        // from the queue.
        if (!isQueued && availableStorage < sizeNeeded) {
            // not enough space for downloading dict
            showErrorDialog(mContext.getString(R.string.external_is_not_enough));
        } else {
            boolean isWaiting = false;

            // Repeats the queue scan to set position for the OK handler of the remove dialog.
            for (int i = 0; i < Util.queueDicts.size(); i++) {

                if (Util.queueDicts.get(i).getId() == dictItem.getId()) {
                    isWaiting = true;
                    position = i;
                    break;
                }
            }

            if (!isWaiting) {

                showDialogConfirmWaitingDownload(dictItem, finalViewHolder);
            } else { // already queued: confirm removing it from the queue
                final CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.show();
                customDialog.setCancelable(false);
                customDialog.setCanceledOnTouchOutside(true);
                customDialog.setMessageDialog(R.string.confirm_stop_extra_dict_message);
                customDialog.setTitleDialog(R.string.application_name);
                customDialog.setOkText(R.string.store_delete_ok);
                customDialog.setCancelText(R.string.store_delete_cancel);
                customDialog.setOnClickOk(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();

                        // The row icon is reset before the removal; if remove throws, the
                        // exception is printed and the icon stays reset.
                        finalViewHolder.imageStatus
                                .setImageResource(R.drawable.icon_download);

                        try {

                            Util.queueDicts.remove(position);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                customDialog.setOnClickCancel(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();

                    }
                });
            }
        }
    }

    /**
     * Starts a fresh download after three checks: the system download manager must be enabled,
     * storage must hold the zip and unzip sizes plus 15 MB, and the user must confirm while a
     * network connection exists.
     */
    private void checkForDownload(final DictStoreItem item,
                                  final ViewHolder finalViewHolder) {

        Log.e("checkForWaitingDownload", "name: " + item.getNameEV());

        // check if download manager is disabled
        PackageManager pm = mContext.getPackageManager();

        // Queries the state of the system downloads provider package; any disabled state is handed
        // to DownloadManagerResolver, and no dialog for the item is shown.
        int state = pm
                .getApplicationEnabledSetting("com.android.providers.downloads");

        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {

            DownloadManagerResolver.resolve(mContext);

        } else { // check for storage space

            long availableStorage;

            if (WorkbenchApp.getStoragePlace().equalsIgnoreCase("internal")) {
                availableStorage = MemoryHelper
                        .getAvailableInternalMemorySize();
            } else {

                availableStorage = MemoryHelper
                        .getAvailableExternalMemorySize();
            }

            // Only this item is counted here, unlike checkForWaitingDownload, which also adds the
            // queue and the active item; for example, a 10 MB zip and a 30 MB unzip need 55 MB
            // free.
            long sizeNeeded = (item.getZipSize() + item.getUnzipSize());

            sizeNeeded += 15 * 1024 * 1024; // reserved space

            if (availableStorage < sizeNeeded) {
                // not enough space for downloading dict
                showErrorDialog(mContext
                        .getString(R.string.external_is_not_enough));
            } else
            {
                final CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.show();
                customDialog.setCancelable(false);
                customDialog.setCanceledOnTouchOutside(true);
                customDialog
                        .setMessageDialog(mContext
                                .getString(
                                        R.string.confirm_download_extra_dict_message,
                                        (float) (item.getZipSize() / 1024.0 / 1024.0)));
                customDialog.setTitleDialog(R.string.application_name);

                customDialog
                        .setOnClickOk(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                customDialog.dismiss();

                                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_ONLINE_ITEM_CLICK_OK);
                                // The network is checked when OK is pressed, not before the dialog
                                // opens.
                                if (!WorkbenchApp.isNetworkConnected(mContext)) {

                                    showErrorDialog(mContext
                                            .getString(R.string.message_network_disconnect));

                                } else {

                                    // start download
                                    DownloadDictService.mDownloadingDictItem = item;
                                    // The row shows the 0% progress icon at once, before the
                                    // service reports any progress.
                                    DownloadDictService.startDownload(mContext,
                                            item.getId());
                                    finalViewHolder.imageStatus
                                            .setImageResource(R.drawable.ic_progress_00);
                                }

                            }
                        });

                customDialog
                        .setOnClickCancel(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                customDialog.dismiss();

                                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_ONLINE_ITEM_CLICK_CANCEL);
                            }
                        });
            }
        }
    }

    public void showErrorDialog(String errorMessage) {

        // Error dialogs always use the app name as their title.
        showOkDialog(mContext.getString(R.string.application_name),
                errorMessage);
    }

    /**
     * Single-button dialog: the cancel button is hidden and OK only dismisses it.
     */
    public void showOkDialog(String title, String message) {
        final CustomDialog cd = new CustomDialog(mContext);
        cd.show();
        cd.setTitleDialog(title);
        cd.setMessageDialog(message);
        cd.setGoneCancel();
        cd.setOkText(R.string.dialog_ok);
        cd.setOnClickOk(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
            }
        });
    }

    /**
     * Queues the item after the user confirms; nothing is started here, and in this file the queue
     * head starts only when a running download is stopped from its row.
     */
    public void showDialogConfirmWaitingDownload(final DictStoreItem item,
                                                 final ViewHolder finalViewHolder) {

        final CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.show();
        customDialog.setCancelable(false);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setMessageDialog(mContext.getString(R.string.confirm_download_extra_dict_message,(float) (item.getZipSize() / 1024.0 / 1024.0)));
        customDialog.setTitleDialog(R.string.application_name);
        customDialog.setOnClickOk(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                customDialog.dismiss();

                // Without a network connection, nothing is queued and the icon is left unchanged.
                if (!WorkbenchApp.isNetworkConnected(mContext)) {
                    showErrorDialog(mContext
                            .getString(R.string.message_network_disconnect));
                } else {

                    // Appends without a duplicate check; checkForWaitingDownload calls this only
                    // after its scan finds the item not queued.
                    Util.queueDicts.add(item);
                    Util.showToast(mContext,
                            mContext.getResources().getString(R.string.store_add_to_queue),
                            Toast.LENGTH_LONG);

                    finalViewHolder.imageStatus
                            .setImageResource(R.drawable.icon_queue);
                }

            }
        });
        customDialog.setOnClickCancel(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
    }
}
