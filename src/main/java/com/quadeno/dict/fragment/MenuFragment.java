/*
 * Drives the app's side menu: a list whose rows come from the inner adapter's parallel icon and
 * text arrays, and whose taps either switch the host's fragment, start an activity, or toggle the
 * floating quick-search window. The host must be a MainActivity, since click handling casts to it.
 * The adapter's right-tick flag doubles as the record of whether quick search is open; the
 * "pref_qs_opened" config value and MainActivity.isQSOpened are written alongside it. The adapter
 * is only built in onActivityCreated, so methods that use it without a null check need that step
 * to have run first.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.SettingActivity;
import com.quadeno.dict.app.StoreActivity;
import com.quadeno.dict.app.TranslateActivity;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

public class MenuFragment extends ListFragment {
    private static final String TAG = MenuFragment.class.getSimpleName();

    private MenuAdapter mMenuAdapter;

    /**
     * Row view most recently bound at position 3 (word of day) by getView; updateMenu uses it to
     * reveal that row, and getView clears it when the view is recycled for another row.
     */
    private View mWodMenuItem;

    /**
     * Row indexes; they must match the order of ICONS_WITH_WOD and ITEM_TEXT_WITH_WOD.
     * POS_SEARCH_BY_CAMERA has no case in onListItemClick, so tapping row 7 falls to the default
     * and opens home.
     */
    public static final int POS_MAIN = 0;
    public static final int POS_FAVORITES = 1;
    public static final int POS_IRREGULAR_VERBS = 2;
    public static final int POS_WORD_OF_DAY = 3;
    public static final int POS_SELECT_DICTIONARY = 4;
    public static final int POS_TRANSLATION = 5;
    public static final int POS_QUICK_SEARCH = 6;
    public static final int POS_SEARCH_BY_CAMERA = 7;
    public static final int POS_SETTINGS = 8;

    /**
     * Values written to MainActivity.APP when a row is tapped.
     */
    public static final int IN_APP = 0;
    public static final int OUT_APP = 1;

    /**
     * Values stored under "pref_qs_opened"; onActivityCreated writes the same 1 and 0 as literals.
     */
    public static final int QS_CLOSED = 0;
    public static final int QS_OPENED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.left_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMenuAdapter = new MenuAdapter(getActivity());
        setListAdapter(mMenuAdapter);

        // Records at start whether a quick-search window intent with id 0 already exists. Only the
        // config value is set here; the adapter's tick flag stays false until a later call sets
        // it.
        if (StandOutWindow.checkIntentExist(getActivity(), QuickSearchWindow.class, 0)) {
            WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", 1);
        } else {
            WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", 0);
        }

    }

    /**
     * update left menu
     */

    public void updateMenu() {
        // Null when row 3 hasn't been bound yet or its view was recycled for another row; then
        // nothing happens.
        if (mWodMenuItem != null) {
            mWodMenuItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Cases that handle the tap themselves set fragType to null so the dispatch below is
        // skipped.
        MainActivity.FRAGMENT_TYPE fragType = MainActivity.FRAGMENT_TYPE.HOME;
        switch (position) {
            case POS_MAIN:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100102);
                fragType = MainActivity.FRAGMENT_TYPE.HOME;
                break;

            case POS_FAVORITES:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100102);
                fragType = MainActivity.FRAGMENT_TYPE.FAVORITES;
                break;

            case POS_IRREGULAR_VERBS:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100103);
                fragType = MainActivity.FRAGMENT_TYPE.VERBS;
                break;

            case POS_WORD_OF_DAY:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100107);
                MainActivity.APP = IN_APP;
                fragType = MainActivity.FRAGMENT_TYPE.LIST_WORD_OF_DAY;
                break;

            case POS_SELECT_DICTIONARY:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100104);
                fragType = MainActivity.FRAGMENT_TYPE.STORE;
                break;

            case POS_TRANSLATION:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100105);
                MainActivity.APP = IN_APP;
                fragType = MainActivity.FRAGMENT_TYPE.TRANSLATE;
                break;

            case POS_QUICK_SEARCH:
                // The menu isn't closed here, and the toggle may wait on the permission dialog, so
                // nothing else happens on this tap.
                MainActivity.APP = OUT_APP;
                checkSystemWindowPermission();
                fragType = null;
                break;

            case POS_SETTINGS:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_100109);
                MainActivity.APP = IN_APP;
                startSettings();
                ((MainActivity) getActivity()).closeSideMenu();
                fragType = null;
                break;

            // Reached by row 7 and any position outside 0 to 8.
            default:
                fragType = MainActivity.FRAGMENT_TYPE.HOME;
                break;
        }

        // TRANSLATE and STORE start activities and close the menu instead of swapping fragments;
        // LIST_WORD_OF_DAY uses the switchFragment overload with a trailing 0, and every other
        // type uses the four-argument form.
        if (fragType != null) {
            if (fragType == MainActivity.FRAGMENT_TYPE.TRANSLATE) {
                startActivity(new Intent(getActivity(), TranslateActivity.class));
                ((MainActivity) getActivity()).closeSideMenu();
            } else if (fragType == MainActivity.FRAGMENT_TYPE.FAVORITES) {
                ((MainActivity) getActivity()).switchFragment(fragType, true, false, false);
            } else if (fragType == MainActivity.FRAGMENT_TYPE.LIST_WORD_OF_DAY) {
                ((MainActivity) getActivity()).switchFragment(fragType, true, false, false, 0);
            } else if (fragType == MainActivity.FRAGMENT_TYPE.STORE) {
                startActivity(new Intent(getActivity(), StoreActivity.class));
                ((MainActivity) getActivity()).closeSideMenu();
            } else {
                ((MainActivity) getActivity()).switchFragment(fragType, true, false, false);
            }
        }

    }

    /**
     * From API 23 on, drawing over other apps needs the overlay permission, so the toggle runs
     * only once Settings.canDrawOverlays is true. Otherwise OK in the dialog opens the overlay
     * settings page for this package through the activity's startActivityForResult, so the result
     * reaches the activity, not this fragment. With no attached activity on API 23+, the call does
     * nothing.
     */
    public void checkSystemWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null) {
                if (!Settings.canDrawOverlays(getActivity())) {

                    showMessageOKCancel(getActivity().getResources().getString(R.string.permission_quicksearch), ((dialogInterface, i) -> {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivityForResult(permissionIntent, Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH);
                    }));
                } else {
                    onOpenQuickSearch();
                }
            }
        } else {
            onOpenQuickSearch();
        }
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Toggles quick search from the adapter's tick flag: when it is set the window is closed,
     * otherwise it is opened. Both branches first hide and close every window with id 0, so
     * opening always starts a fresh window. The toast shows while the counter is below 3; it goes
     * 0, 1, 2, is saved as 3 after the third showing, and then stops.
     */
    public void onOpenQuickSearch() {
        MainActivity.isOutside = false;
        if (mMenuAdapter.getQS()) {
            ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10010602);
            WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_CLOSED);
            MainActivity.isQSOpened = false;
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
            StandOutWindow.closeAll(getActivity(), QuickSearchWindow.class);
            mMenuAdapter.showQSstick(false);
        } else {
            ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_10010601);
            StatLogger.log(getActivity(), ActionLogCode.STAT_107);
            WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_OPENED);
            MainActivity.isQSOpened = true;

            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
            StandOutWindow.closeAll(getActivity(), QuickSearchWindow.class);
            Log.e("show", "show 5");
            StandOutWindow.show(getActivity(), QuickSearchWindow.class, 0);
            int showToast = WorkbenchApp.getAppConfig().getIntValue("pref_qs_toast", 0);
            if (showToast < 3) {
                Util.showToastCenter(getActivity(), getActivity().getResources().getString(R.string.qs_isShown), Toast.LENGTH_SHORT);
                WorkbenchApp.getAppConfig().saveIntValue("pref_qs_toast", (showToast + 1));
            }

            mMenuAdapter.showQSstick(true);
        }

    }

    /**
     * Null check because this may run before onActivityCreated has built the adapter.
     */
    public void showNotiUpdate(boolean isShow) {
        if (mMenuAdapter != null) {
            mMenuAdapter.showRedNoti(isShow);
        }
    }

    public void closeBtnQS() {
        if (mMenuAdapter != null) {
            mMenuAdapter.showQSstick(false);
        }
    }

    /**
     * 0 means closed and any other value means open. The open branch only hides the window without
     * closing it. Unlike onOpenQuickSearch, it writes neither the config value nor
     * MainActivity.isQSOpened.
     */
    public void openQuickSearch(int isOpen) {
        mMenuAdapter.showQSstick(isOpen == 0 ? false : true);
        if (isOpen == 0) {
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
            StandOutWindow.closeAll(getActivity(), QuickSearchWindow.class);
        } else {
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
        }

    }

    /**
     * Marks quick search as open in the menu while keeping the window hidden; the static
     * StandOutWindow call runs even when the adapter is null.
     */
    public void openQuickSearchInResume() {
        if (mMenuAdapter != null) {
            mMenuAdapter.showQSstick(true);
        }
        StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
    }

    /**
     * While voice search is not open and the tick is set, shows the window and calls updateDict.
     * While voice search is open, hides it whatever the tick state.
     */
    public void openQuickSearchOutsiteApp() {
        if (!MainActivity.VOICE_SEARCH_OPENED) {
            if (mMenuAdapter.getQS()) {
                StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
                StandOutWindow.updateDict(0, QuickSearchWindow.class);
            }
        } else {
            StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
        }
    }

    /**
     * The row count comes from the string array handed to ArrayAdapter, but getItem and
     * getItemIcon index these two nine-entry arrays. A longer menu_items_with_wod resource would
     * throw ArrayIndexOutOfBoundsException.
     */
    public class MenuAdapter extends ArrayAdapter<String> {

        /**
         * Entry i is the icon for row i, matching the POS_ constants.
         */
        int[] ICONS_WITH_WOD = {
                R.drawable.ic_home,
                R.drawable.ic_favorite,
                R.drawable.ic_verb,
                R.drawable.ic_word_of_day,
                R.drawable.ic_select_dict,
                R.drawable.ic_translate,
                R.drawable.ic_window,
                R.drawable.ic_cam_white,
                R.drawable.ic_setting
        };
        int[] ITEM_TEXT_WITH_WOD = {
                R.string.item_home,
                R.string.item_favorite,
                R.string.item_verbs,
                R.string.item_word_of_day,
                R.string.item_select_dict,
                R.string.item_translate_sentence,
                R.string.item_quick_search,
                R.string.item_camera_search,
                R.string.item_settings
        };

        private final Context mContext;
        /**
         * Pixel sizes kept as floats and cast back to int in getView.
         */
        private final float mGroupSpacing;
        private final float mItemSpacing;
        private final float mItemMarginLeft;

        private boolean mShowRightQSDrawable = false;
        private boolean mShowRedNoti = false;

        public MenuAdapter(Context context) {
            super(context, R.id.item_title, getResources().getStringArray(R.array.menu_items_with_wod));
            mContext = context;
            mGroupSpacing = getResources().getDimensionPixelSize(R.dimen.menu_group_spacing);
            mItemSpacing = getResources().getDimensionPixelSize(R.dimen.menu_item_spacing);
            mItemMarginLeft = getResources().getDimensionPixelSize(R.dimen.menu_item_margin_left);
        }

        /**
         * This flag both draws the check on row 6 and is what getQS returns, so the fragment
         * treats it as the open or closed state of quick search. notifyDataSetChanged rebinds the
         * rows so the icon updates.
         */
        public void showQSstick(boolean isShow) {
            mShowRightQSDrawable = isShow;
            notifyDataSetChanged();
        }

        public boolean getQS() {
            return mShowRightQSDrawable;
        }

        public void showRedNoti(boolean isShow) {
            mShowRedNoti = isShow;
            notifyDataSetChanged();
        }

        public boolean getRedNoti() {
            return mShowRedNoti;
        }

        @Override
        public String getItem(int position) {
            return getString(ITEM_TEXT_WITH_WOD[position]);
        }

        private Drawable getItemIcon(int position) {
            return getResources().getDrawable(ICONS_WITH_WOD[position]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so margins, drawables and visibility are all set on every
            // bind; otherwise state from another row would leak in.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.menu_item, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.item_title);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // Rows 4 and 8 get an extra top margin, separating them into groups.
            if (isAtPositionOfSelectDictionaryOrSettings(position)) {
                mlp.setMargins((int) mItemMarginLeft, (int) mGroupSpacing, 0, (int) mItemSpacing);
            } else {
                mlp.setMargins((int) mItemMarginLeft, 0, 0, (int) mItemSpacing);
            }

            textView.setText(getItem(position));
            // The plain icon is set first; the branches below replace all four drawables to add a
            // right-hand one. They fire on different rows (6 and 4), so a row never gets both.
            textView.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(position), null, null, null);
            if (mShowRightQSDrawable && position == 6) {
                Drawable right = getResources().getDrawable(R.drawable.ic_check_quicksearch);
                textView.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(position), null, right, null);
            }
            if (mShowRedNoti && position == 4) {
                Drawable right = getResources().getDrawable(R.drawable.icon_red);
                textView.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(position), null, right, null);
            }

            // Row 3 is hidden with INVISIBLE rather than GONE, so it still takes up its space in
            // the list.
            if (position == 3) {
                mWodMenuItem = convertView;
                if (!WorkbenchApp.showWordOfDayOnMenu()) {
                    convertView.setVisibility(View.INVISIBLE);
                } else {
                    convertView.setVisibility(View.VISIBLE);
                }
            } else {
                convertView.setVisibility(View.VISIBLE);
                // A recycled view that held row 3 now shows another row, so the reference is
                // dropped; otherwise updateMenu would reveal the wrong row.
                if (mWodMenuItem == convertView) {
                    mWodMenuItem = null;
                }
            }
            return convertView;
        }

        private boolean isAtPositionOfSelectDictionaryOrSettings(int position) {
            return position == POS_SELECT_DICTIONARY || position == POS_SETTINGS;
        }

    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing SettingActivity in the task is brought forward and
     * the activities above it are finished, instead of a second copy being stacked.
     */
    private void startSettings() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
