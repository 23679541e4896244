/*
 * Supplies the rows of a side menu: nine fixed entries whose labels and icons come from two
 * parallel resource-id arrays indexed by position. Each row gets a left icon, a right badge at
 * position 6 or 4 when the matching flag is on, and extra top spacing at positions 4 and 8; the
 * row at position 3 is hidden or shown according to an app setting. The flag setters call
 * notifyDataSetChanged so that visible rows rebind.
 */
package com.quadeno.dict.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;

public class LeftMenuAdapter extends ArrayAdapter<String> {

    private final Context mContext;

    /**
     * Parallel to ITEM_TEXT_WITH_WOD: position p uses entry p of both arrays, so the two must keep
     * the same order and length.
     */
    int[] ICONS_WITH_WOD = { R.drawable.ic_home,
                             R.drawable.ic_favorite,
                             R.drawable.ic_verb,
                             R.drawable.ic_word_of_day,
                             R.drawable.ic_select_dict,
                             R.drawable.ic_translate,
                             R.drawable.ic_window,
                             R.drawable.ic_cam_white,
                             R.drawable.ic_setting };

    int[] ITEM_TEXT_WITH_WOD = { R.string.item_home,
                                 R.string.item_favorite,
                                 R.string.item_verbs,
                                 R.string.item_word_of_day,
                                 R.string.item_select_dict,
                                 R.string.item_translate_sentence,
                                 R.string.item_quick_search,
                                 R.string.item_camera_search,
                                 R.string.item_settings };

    private boolean mShowRightQSDrawable = false;
    private boolean mShowNotiUpdate = false;

    private final float mGroupSpacing;
    private final float mItemSpacing;
    private final float mItemMarginLeft;

    public LeftMenuAdapter(Context context) {
        // The row count comes from the string-array resource, but getItem reads labels from
        // ITEM_TEXT_WITH_WOD, so that resource must have no more than these nine entries.
        super(context, R.id.item_title, context.getResources().getStringArray(R.array.menu_items_with_wod));
        mContext = context;
        // Pixel sizes are read once here and applied as margins in getView.
        mGroupSpacing = context.getResources().getDimensionPixelSize(R.dimen.menu_group_spacing);
        mItemSpacing = context.getResources().getDimensionPixelSize(R.dimen.menu_item_spacing);
        mItemMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.menu_item_margin_left);
    }

    public void showNotiUpdate(boolean isshow){
        Log.e("showNotiUpdate",isshow?"TRUE":"FALSE");
        mShowNotiUpdate=isshow;
        notifyDataSetChanged();
    }
    public boolean getNotiUpdate(){
        return mShowNotiUpdate;
    }

    public void showQSstick(boolean isShow) {
        mShowRightQSDrawable = isShow;
        notifyDataSetChanged();
    }
    public boolean getQS(){
        return mShowRightQSDrawable;
    }

    @Override
    public String getItem(int p) {
        // Returns the label resolved from ITEM_TEXT_WITH_WOD for position p, not the string stored
        // in the adapter's array.
        return mContext.getString(ITEM_TEXT_WITH_WOD[p]);
    }



    private Drawable getItemIcon(int p) {
        return mContext.getResources().getDrawable(ICONS_WITH_WOD[p]);
    }

    @Override
    public View getView(int p, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            // The context is cast to Activity for inflation, so the adapter must be built with an
            // activity.
            v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.menu_item, parent, false);
        }

        TextView label = v.findViewById(R.id.item_title);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)label.getLayoutParams();

        // Margins are set on every bind, so a recycled row does not keep the group gap from
        // another position.
        if (this.isAtPositionOfSelectDictionaryOrSettings(p)) {
            mlp.setMargins((int)mItemMarginLeft, (int)mGroupSpacing, 0, (int)mItemSpacing);
        } else {
            mlp.setMargins((int)mItemMarginLeft, 0, 0, (int)mItemSpacing);
        }

        label.setText(getItem(p));
        label.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(p), null, null, null);


        // A badge replaces the whole drawable set and passes the left icon again; rows other than
        // 6 and 4 keep only the left icon set above.
        if (mShowRightQSDrawable) {
            if(p==6) {
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_check_quicksearch);
                label.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(p), null, drawable, null);
            }
        }
        if(mShowNotiUpdate){
            if(p==4) {
                Drawable drawable2 = mContext.getResources().getDrawable(R.drawable.icon_red);
                label.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(p), null, drawable2, null);
            }
        }

        if (p == 3) {
            if (!WorkbenchApp.showWordOfDayOnMenu()) {
                // INVISIBLE keeps the row's space, so later rows keep their positions and spacing.
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            v.setVisibility(View.VISIBLE);
        }
        return v;
    }

    private boolean isAtPositionOfSelectDictionaryOrSettings(int p) {
        return p == 4 || p ==8;
    }


}
