/*
 * Backs an expandable list of dictionaries, where each group is a key of a map and its children
 * are that key's DictStoreItem list. Group positions are resolved by indexing the map's key set,
 * so `groups` and the key-set order are expected to match. Drag-and-drop calls go to onPick and
 * then onDrop, which reorders a group and saves the new order. Each row's menu icon opens a shared
 * popup that can delete a dictionary or toggle its active state. The popup's listeners act on
 * whichever item the icon click last stored in `clickedItem` and `clickedView`.
 */
package com.quadeno.dict.expandablelistview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.view.NewRobotoTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DragNDropAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Dictionary lists keyed by group title; getChild, getChildrenCount and onDrop look a group up
     * by its index in this map's key set.
     */
    private Map<String, ArrayList<DictStoreItem>> children;
    /**
     * Group titles copied from the key set of `children`, so getGroup and getGroupView see the
     * same order that the child lookups use.
     */
    private ArrayList<String> groups;
    /**
     * Position recorded by onPick and reset to -1 after a drop.
     */
    private int selectedGroup;
    private int selectedChild;
    private LinearLayout mView;
    private TextView mTvStatus;
    private TextView mTvDelete;
    private PopupWindow mPopup;
    /**
     * The item and row whose menu icon was tapped last; the popup's delete and status listeners
     * read these when they run.
     */
    private DictStoreItem clickedItem;
    private View clickedView;
    /**
     * Row mode set by changeView: 0 shows the per-row menu icon, and any other value shows a move
     * icon that cannot be clicked.
     */
    private int mType;

    public DragNDropAdapter(Context context) {
        mContext = context;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given map as it is and takes the group list from its key set, so the two stay in
     * the same order until the map changes.
     */
    public void setData(Map<String, ArrayList<DictStoreItem>> newData) {
        children = newData;
        groups = new ArrayList<String>();
        groups.addAll(children.keySet());
    }

    /**
     * `position` holds a group index followed by a child index.
     */
    public void onPick(int[] position) {
        selectedGroup = position[0];
        selectedChild = position[1];
    }

    /**
     * Moves a child only within its own group and rewrites every order value in that group. For
     * example, with [A,B,C], from {0,0} to {0,2} removes A to give [B,C] and then inserts it at 2
     * to give [B,C,A], so B=0, C=1 and A=2 are each saved.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public void onDrop(int[] from, int[] to) {
        ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_MOVE_DICT);
        // A negative target index is ignored, and so is any move that crosses into another group.
        if (to[0] > children.size() || to[0] < 0 || to[1] < 0)
            return;
        if (to[0] != from[0]) {
            return;
        }

        // Read before the removal, because removing at from[1] shifts the later items left.
        DictStoreItem o = getValue(from);

        List<DictStoreItem> l = children.get(children.keySet().toArray()[from[0]]);

        l.remove(from[1]);
        l.add(to[1], o);

        // Order values are renumbered from 0 for every item in the group, so the stored order is
        // always contiguous after a drop.
        DictStoreItem item;
        for (int i = 0; i < l.size(); i++) {
            item = (DictStoreItem) l.get(i);
            item.setOrder(i);
            ExtraDictDbManager.getInstance().update(item);
        }
        // Clears the pick so a stale position is not reused by a later drop.
        selectedGroup = -1;
        selectedChild = -1;
        Util.reloadDictStoreList();
        notifyDataSetChanged();
    }

    /**
     * Resolves {group, child} through the key-set order, in the same way as getChild, but without
     * its exception handling.
     */
    private DictStoreItem getValue(int key[]) {
        return children.get(children.keySet().toArray()[key[0]]).get(key[1]);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, final ViewGroup parent) {
        // getChild returns null when the lookup throws, in which case the recycled or freshly
        // inflated row is returned without any data bound to it.
        final DictStoreItem child = getChild(groupPosition, childPosition);
        ViewHolder vh;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_dict_store, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        if (child == null)
            return convertView;
        // The global disable list overrides the item's own flag: a matching id forces it inactive
        // before the row is drawn.
        for (int i = 0; i < Util.disableDictsList.size(); i++) {
            if (Util.disableDictsList.get(i).getId() == child.getId()) {
                child.setActive(false);
                break;
            }
        }
        // Converts the zip size from bytes to megabytes for display; for example, 5242880 bytes
        // gives 5.0.
        String _size = mContext.getString(R.string.store_item_size,
                (float) (child.getZipSize() / 1024.0 / 1024.0));

        // An "en" display language uses the EV names and descriptions, and any other language uses
        // the VE ones. The word-count line is the same in both cases.
        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
            vh.textName.setText(child.getNameEV());
            vh.textLanguage.setText(child.getmDescEV());
            vh.textWords.setText(child.getmWords() + " " + mContext.getResources().getString(R.string.store_item_words) + " - " + _size);
        } else {
            vh.textName.setText(child.getNameVE());
            vh.textLanguage.setText(child.getmDescVE());
            vh.textWords.setText(child.getmWords() + " " + mContext.getResources().getString(R.string.store_item_words) + " - " + _size);
        }

        if (child.isActive()) {
            vh.textName.setTextAppearance(mContext, R.style.activeText);
        } else {
            // Keeps the global disable list in step with items that are already inactive, adding
            // an item only if it is not there yet.
            if (!Util.contain(Util.disableDictsList, child))
                Util.disableDictsList.add(child);
            vh.textName.setTextAppearance(mContext, R.style.inactiveText);
        }
        if (mType == 0) {
            // Ids 0 and 1 get no menu icon, and the popup also hides its status toggle for them.
            if (child.getId() == 0 || child.getId() == 1) {
                vh.ivFuntion.setVisibility(View.GONE);
            } else {
                vh.ivFuntion.setVisibility(View.VISIBLE);
                vh.ivFuntion.setImageResource(R.drawable.store_item_delete);
            }

            // The listener reads `mPopup` when it is clicked, not when it is set, so it shows the
            // popup built by the most recent getChildView call.
            vh.ivFuntion.setOnClickListener(v -> {
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_BUTTON);
                clickedItem = child;
                clickedView = (View) v.getParent();
                // Sets the status label for the clicked item: hidden for ids 0 and 1, and
                // otherwise offering to deactivate an active item or activate an inactive one.
                TextView tvStatus = mPopup.getContentView().findViewById(R.id.popup_status);
                if (clickedItem != null && tvStatus != null) {
                    if (clickedItem.getId() == 0 || clickedItem.getId() == 1) {
                        tvStatus.setVisibility(View.GONE);
                    } else {
                        tvStatus.setVisibility(View.VISIBLE);
                        if (clickedItem.isActive()) {
                            tvStatus.setText(mContext.getResources().getString(R.string.popup_deactive));
                        } else {
                            tvStatus.setText(mContext.getResources().getString(R.string.popup_active));
                        }
                    }
                }
                final int itemPos = ((ExpandableListView) parent).getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                // Counts how many rows lie below this one in the visible area. For example, if the
                // item is at flat position 10 and the last visible one is 11, the result is 1, so
                // the popup is lifted by the row height plus the icon height to stay on screen.
                final int hidenItems = ((ExpandableListView) parent).getLastVisiblePosition() - itemPos;
                // show the popup above the row when it is near the bottom of the list
                if (hidenItems <= 1) {
                    mPopup.showAsDropDown(v, -5, -(vh.rlView.getHeight() + v.getHeight()));
                } else {
                    mPopup.showAsDropDown(v, -5, 0);

                }
            });

        } else {
            vh.ivFuntion.setVisibility(View.VISIBLE);
            vh.ivFuntion.setClickable(false);
            vh.ivFuntion.setImageResource(R.drawable.icon_move);
        }

        convertView.setVisibility(View.VISIBLE);

        // A new popup is built on each bind and replaces the previous one. Its views also
        // overwrite `mView`, `mTvStatus` and `mTvDelete`.
        mPopup = popupWindow();
        return convertView;
    }

    @SuppressWarnings("deprecation")
    public PopupWindow popupWindow() {

        PopupWindow popup = new PopupWindow(mContext);
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.layout_popup, null);
        mView = layout.findViewById(R.id.llpopup);

        mTvStatus = layout.findViewById(R.id.popup_status);
        mTvDelete = layout.findViewById(R.id.popup_remove);

        mTvDelete.setOnClickListener(v -> {
            popup.dismiss();
            ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_REMOVE);
            // Deletion happens only after the confirmation dialog's OK. The dialog message shows
            // the item's size in megabytes, computed in the same way as on the row.
            if (clickedItem != null) {

                final CustomDialog cusDialog = new CustomDialog(mContext);
                cusDialog.show();
                cusDialog.setCancelable(false);
                cusDialog.setCanceledOnTouchOutside(true);

                cusDialog.setMessageDialog(mContext.getResources().getString(R.string.confirm_delete_extra_dict_message, (float) (clickedItem.getZipSize() / 1024.0 / 1024.0)));
                cusDialog.setTitleDialog(R.string.application_name);
                cusDialog.setOkText(R.string.store_delete_ok);
                cusDialog.setCancelText(R.string.store_delete_cancel);
                cusDialog.setOnClickOk(v1 -> {
                    cusDialog.dismiss();
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_REMOVE_OK);
                    try {
                        // Removes every disable-list entry whose id matches the item, so a deleted
                        // dictionary does not stay listed as disabled.
                        if (Util.contain(Util.disableDictsList, clickedItem)) {
                            Log.e("clickedItem", "remove from disable" + clickedItem.getNameEV());
                            for (int i = 0; i < Util.disableDictsList.size(); i++) {
                                if (Util.disableDictsList.get(i).getId() == clickedItem.getId()) {
                                    Util.disableDictsList.remove(i);
                                }
                            }
                        }
                        String filePath;

                        String storagePlace = WorkbenchApp.getStoragePlace();
                        File extDir = FileUtilsHelper.getExternalStorageDirectory();

                        // The database file is taken from the internal path when the storage place
                        // is "internal" or no external directory is available. Otherwise it lies
                        // under the app's own folder in external storage.
                        if (storagePlace.equals("internal") || extDir == null) {
                            filePath = AppConstants.INTERNAL_DB_PATH + clickedItem.getDbFileName();
                        } else {
                            filePath = extDir + "/Android/data/" + mContext.getPackageName() + File.separator + clickedItem.getDbFileName();
                        }

                        int type = clickedItem.getType();
                        List<DictStoreItem> _list = Util.getDictsByTypeforSection(type);
                        // nếu từ điển muốn xóa là cuối cùng của loại đó thì xóa luôn section
                        if (_list.size() == 1)
                            LocalStorage.getInstance().removeWordByDictId(clickedItem.getType());

                        FileUtilsHelper.deleteFile(filePath);
                        ExtraDictDbManager.getInstance().delete(clickedItem);
                        Util.reloadDictStoreList();
                        Util.loadDictNameType();
                        // Rebuilds the groups and children from the freshly reloaded global maps,
                        // using the same EV/VE choice as the rows, so both lists match the new
                        // data.
                        groups.clear();
                        if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en"))
                            children = Util.dictsEV;
                        else
                            children = Util.dictsVE;
                        groups.addAll(children.keySet());
                        // The change notice is posted to the store activity's UI thread, and the
                        // activity is then asked to refresh its list.
                        Controller.getInstance().getmStoreActivity().runOnUiThread(() -> {
                            notifyDataSetChanged();
                        });
                        Controller.getInstance().getmStoreActivity().refeshList();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                cusDialog.setOnClickCancel(v1 -> {
                    cusDialog.dismiss();
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_REMOVE_CANCEL);

                });
            }
        });

        mTvStatus.setOnClickListener(v -> {
            popup.dismiss();
            // Flips the item's active state, keeps the global disable list in step with it,
            // restyles the tapped row through its ViewHolder tag, and shows a toast naming the
            // dictionary.
            if (clickedItem.isActive()) {
                if (!Util.contain(Util.disableDictsList, clickedItem)) {
                    Log.e("clickedItem", "add to disable" + clickedItem.getNameEV());
                    Util.disableDictsList.add(clickedItem);
                }
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_INACTIVE);
                clickedItem.setActive(false);
                mTvStatus.setText(mContext.getResources().getString(R.string.popup_deactive));
                if (clickedView != null) {
                    ViewHolder vh = (ViewHolder) clickedView.getTag();
                    vh.textName.setTextAppearance(mContext, R.style.inactiveText);
                    Util.showToast(mContext, String.format(mContext.getResources().getString(R.string.store_deactive_stt), vh.textName.getText().toString()), Toast.LENGTH_SHORT);

                }
            } else {
                if (Util.contain(Util.disableDictsList, clickedItem)) {
                    Log.e("clickedItem", "remove from disable" + clickedItem.getNameEV());
                    for (int i = 0; i < Util.disableDictsList.size(); i++) {
                        if (Util.disableDictsList.get(i).getId() == clickedItem.getId()) {
                            Util.disableDictsList.remove(i);
                        }
                    }
                }
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_STORE_LOCAL_MENU_ACTIVE);
                clickedItem.setActive(true);
                mTvStatus.setText(mContext.getResources().getString(R.string.popup_active));
                if (clickedView != null) {
                    ViewHolder vh = (ViewHolder) clickedView.getTag();
                    vh.textName.setTextAppearance(mContext, R.style.activeText);
                    Util.showToast(mContext, String.format(mContext.getResources().getString(R.string.store_active_stt), vh.textName.getText().toString()), Toast.LENGTH_SHORT);

                }

            }

            // Both branches end here: the new state is saved, the global lists are reloaded, and
            // the first entry in the update list with the same id gets the same active flag.
            ExtraDictDbManager.getInstance().update(clickedItem);
            Util.reloadDictStoreList();
            Util.loadDictNameType();
            for (int i = 0; i < Util.updateDictsList.size(); i++) {
                if (Util.updateDictsList.get(i).getId() == clickedItem.getId()) {
                    Util.updateDictsList.get(i).setActive(clickedItem.isActive());
                    break;
                }
            }
        });
        // The popup is focusable and sized to fit its content, with a border drawable as its
        // background and the inflated menu as its content view.
        popup.setFocusable(true);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(mContext.getDrawable(R.drawable.border));// đường viền
        popup.setContentView(mView);

        return popup;
    }

    /**
     * Takes effect on the next bind, because only getChildView reads `mType`.
     */
    public void changeView(int type) {
        mType = type;
    }

    @Override
    public DictStoreItem getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when either index is out of range or the group key is
        // missing.
        DictStoreItem item = null;
        try {
            item = children.get(children.keySet().toArray()[groupPosition]).get(childPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, so after a reorder a given id refers to whichever item now sits
        // at that position.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same key-set indexing as getChild, but throws if the position has no group.
        return children.get(children.keySet().toArray()[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.dict_manage_group, null);

        }

        try {
            NewRobotoTextView tvGroup = convertView.findViewById(R.id.tvGroup);
            tvGroup.setText(groups.get(groupPosition).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Caches the row's child views in the view's tag so recycled rows skip repeated lookups. The
     * popup listeners use this tag to restyle the tapped row, and `rlView` supplies the row height
     * for placing the popup.
     */
    private static class ViewHolder {

        public RelativeLayout rlView;
        public ImageView ivFuntion;
        public TextView textName;
        public TextView textLanguage;
        public TextView textWords;

        public ViewHolder(View rowView) {
            textName = rowView.findViewById(R.id.tvName);
            textLanguage = rowView.findViewById(R.id.tvLanguage);
            textWords = rowView.findViewById(R.id.tvWords);
            ivFuntion = rowView.findViewById(R.id.ivFuntion);
            rlView = rowView.findViewById(R.id.llEE);
        }
    }

}
