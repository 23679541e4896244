/*
 * Hosts the dictionary's screens as fragments in one content frame, with a side drawer menu, a
 * floating search button and controls for a floating quick-search window. Navigation runs through
 * switchFragment(FRAGMENT_TYPE, ...): getFragment supplies a fragment (cached per type in
 * mFragments, except word viewers, which are built fresh), the Fragment overload runs the
 * transaction, and pushStack records it in mHistoryStack and makes it mCurrentFragment.
 * onBackPressed and backToHome walk that stack back, and mSearchStack restores the search text on
 * returning to the search screen. Lookups go through DictManager, often on a background task, and
 * end in interpreted, which opens a word viewer and saves the word as recent. Lifecycle callbacks
 * register receivers for download and quick-search broadcasts, and sync the quick-search state
 * stored under "pref_qs_opened" with public static flags such as APP, isQSOpened and isFromShare.
 */
package com.quadeno.dict.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.quadeno.dict.checkupdateapp.UpdateChecker;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.Structure;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.DictManager;
import com.quadeno.dict.db.LocalStorage;
import com.quadeno.dict.fragment.FavoritesFragment;
import com.quadeno.dict.fragment.MainFragment;
import com.quadeno.dict.fragment.SearchFragment;
import com.quadeno.dict.fragment.VerbsFragment;
import com.quadeno.dict.fragment.WordViewerFragment;
import com.quadeno.dict.local.SaveItem;
import com.quadeno.dict.service.ClipboardSearchService;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.sliding.CustomViewAbove;
import com.quadeno.dict.util.CompatUtils;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomDialog;
import com.quadeno.dict.wordofday.ListWordOfDayFragment;
import com.quadeno.dict.wordofday.WordOfDayContentActivity;
import com.quadeno.dict.wordofday.db.WordOfDayDownloadService;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;
import com.quadeno.standout.ui.Window;

import java.util.Locale;
import java.util.Stack;

/**
 * Also receives page callbacks from CustomViewAbove, which tint the status bar as the menu page
 * slides, and the runtime permission results for storage access.
 */
public class MainActivity extends AppCompatActivity
		implements CustomViewAbove.OnPageChangeListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	public static final int IN_APP = 0;
	public static final int OUT_APP = 1;
	/**
	 * Read by onPause: OUT_APP shows the quick-search window when the activity leaves the screen.
	 * Launching GuideActivity, settings or the word-of-day list sets IN_APP, so the next pause
	 * skips the window and switches APP back to OUT_APP for later pauses.
	 */
	public static int APP = IN_APP;

	/**
	 * Extra put on the relaunch intent when onResume detects a changed display language.
	 */
	private static final String KEY_NOT_SHOW_WOD = "key_not_show_wod";

	private Context				mContext;
	private FragmentManager		mFragmentManager;
	/**
	 * Screen currently shown. Only pushStack, backToHome and onBackPressed assign it; the Fragment
	 * overload of switchFragment does not.
	 */
	private Fragment			mCurrentFragment;
	/**
	 * Back navigation history. Pushing a MainFragment clears it, so home is at the bottom whenever
	 * it has been opened.
	 */
	private final Stack<Fragment> mHistoryStack = new Stack<>();
	/**
	 * Search texts saved each time the app navigates away from the search screen, popped by
	 * onBackPressed on its way back there.
	 */
	private final Stack<String> mSearchStack = new Stack<>();
	/**
	 * One cached fragment per FRAGMENT_TYPE, indexed by ordinal; the WORD_VIEWER slot is never
	 * filled because getFragment builds viewers fresh.
	 */
	private final Fragment[]	mFragments = new Fragment[FRAGMENT_TYPE.values().length];
	private DrawerLayout		mDrawerLayout;
	private ListView			mDrawerList;
	private MenuAdapter			mMenuAdapter;
	private View				mViewSearch;
	private ImageButton			fabSearch;
	/**
	 * Created and registered in each onStart and unregistered in onStop, so download broadcasts
	 * are handled only while the activity is visible.
	 */
	private BroadcastReceiver	mDownloadEEBroadcastReceiver;
	private DictManager			mDictManager;
	private UpdateChecker		mUpdateChecker;
	/**
	 * Set by drawer slides and page selection; onBackPressed checks it so back closes an open
	 * drawer before it navigates.
	 */
	public boolean				mIsSideMenuOpened = false;
	/**
	 * Language last applied by setLanguage; onResume compares the stored setting against it to
	 * decide whether to relaunch.
	 */
	private String				mDisplayLang;
	/**
	 * Row view last bound at the word-of-day menu position, kept so updateMenu can reveal it
	 * without rebinding the list.
	 */
	private View				mWodMenuItem;
	public static boolean		VOICE_SEARCH_OPENED = false;
	public static boolean		isQSOpened = false;
	/**
	 * Shared text kept so that, once the overlay permission is granted, onActivityResult can still
	 * open quick search with it.
	 */
	private String receivedText; //return to QS
	public static boolean isFromShare = false;
	public static boolean isScreenOn = true;
	public static boolean isOutside = false;
	public static boolean isFromGuide = false;

	/**
	 * Values stored under "pref_qs_opened" and passed to openQuickSearch(int); any nonzero value
	 * counts as open there.
	 */
	public static final int QS_CLOSED = 0;
	public static final int QS_OPENED = 1;
	public static final String QS_INTENT = "qs.intent";

	/**
	 * Drawer row positions; they index MenuAdapter's icon and text arrays, so the orders must
	 * match.
	 */
	public static final int POS_MAIN = 0;
	public static final int POS_FAVORITES = 1;
	public static final int POS_IRREGULAR_VERBS= 2;
	public static final int POS_WORD_OF_DAY = 3;
	public static final int POS_SELECT_DICTIONARY = 4;
	public static final int POS_TRANSLATION = 5;
	public static final int POS_QUICK_SEARCH = 6;
	public static final int POS_SETTINGS = 7;

	/**
	 * Ordinals index mFragments. getFragment returns null for WORD_OF_DAY and STORE, and
	 * switchFragment ignores a null result.
	 */
	public enum FRAGMENT_TYPE { HOME, SEARCH, FAVORITES, VERBS, WORD_VIEWER, TRANSLATE, LIST_WORD_OF_DAY, WORD_OF_DAY, STORE;}

	/**
	 * Changes lookup behaviour: CROSS logs a stat and skips the word already shown, VOICE logs
	 * success or failure, IRRE_VERB toasts when nothing is found, and WORD_OF_DAYS and IRRE_VERB
	 * make the viewer reload.
	 */
	public enum SearchType { SEARCH, RECENT, FAVORITE, IRRE_VERB, CROSS, SHARE_TEXT, VOICE, WORD_OF_DAYS, BACK }

	@Override
	protected void onStart() {
		super.onStart();

		// Tells the download service the app is visible; onStop sets it back to true.
		DownloadDictService.sIsAppClosed = false;
			overridePendingTransition(0, 0);

		// listen for download state and download error broadcasts
		mDownloadEEBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent == null) {
					return;
				}
				final String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					return;
				}
				if ("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION".equals(action)) {

					// A missing extra is treated as state 3, the same value that triggers the
					// refresh below.
					final int downloadState = intent.getIntExtra("DOWNLOAD_STATE", 3);
					if (downloadState == 3) {
						// refresh search results and continue the download queue
						if (mCurrentFragment instanceof SearchFragment) {
							((SearchFragment) mCurrentFragment).updateResult();
						}
						Util.downloadQueue(MainActivity.this);
					}

				} else if ("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG".equals(action)) {
					Util.showToast(MainActivity.this, intent.getStringExtra("ERROR_MSG"), Toast.LENGTH_SHORT);
				}
			}
		};

		IntentFilter filter = new IntentFilter("com.quadeno.dict.DOWNLOAD_EE_STATE_ACTION");
		filter.addAction("com.quadeno.dict.ACTION_SHOW_DOWNLOAD_EE_ERROR_MSG");

		CompatUtils.registerReceiver(this, mDownloadEEBroadcastReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unregistering throws IllegalArgumentException if the receiver is not registered; it is
		// caught so onStop still completes.
		DownloadDictService.sIsAppClosed = true;
		Util.hideKeyboardNew(this);
		closeSideMenu();
		if (mDownloadEEBroadcastReceiver != null) {
			try {
				unregisterReceiver(mDownloadEEBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers with Controller first so other components can reach this activity while the
		// screens are built.
		super.onCreate(savedInstanceState);

		mContext = this;
		Controller.getInstance().setMainActivity(this);

		Util.setColorStatusBar(this, Color.WHITE);

		// Restores the home fragment saved under "mMainFragment" so the cached instance survives
		// recreation; a new one is made otherwise.
		if (savedInstanceState != null) {
			mFragments[FRAGMENT_TYPE.HOME.ordinal()] = getSupportFragmentManager().getFragment(savedInstanceState, "mMainFragment");
		}
		if (mFragments[FRAGMENT_TYPE.HOME.ordinal()] == null) {
			mFragments[FRAGMENT_TYPE.HOME.ordinal()] = new MainFragment();
		}

		setContentView(R.layout.content_frame);

		mDrawerLayout = findViewById(R.id.viewRoot);
		mDrawerList = findViewById(R.id.list_slidermenu);
		mMenuAdapter = new MenuAdapter(this);
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// Keeps drawer visuals in step with the slide offset: fully closed restores the white
		// status bar plus the search button or keyboard, and any other offset hides both and tints
		// the bar.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (slideOffset == 0) {
					mIsSideMenuOpened = false;
					Util.setColorStatusBar(MainActivity.this, Color.WHITE);
					if (mCurrentFragment instanceof SearchFragment) {
						hideButtonSearch(true);
						((SearchFragment) mCurrentFragment).showKeyboard();
					} else {
						showButtonSearch(true);
						mIsSideMenuOpened = false;
					}
				} else {
					runOnUiThread(() -> {
						mIsSideMenuOpened = true;
						Util.hideKeyboardForFocusedView(MainActivity.this);
						hideButtonSearch(false);
					});
					// Saturation factor is min(1, |offset / 0.73|): an offset of 0.365 gives 0.5,
					// and any offset of 0.73 or more gives full colour.
					Util.setColorStatusBar(MainActivity.this, Util.changeColorSaturation(
							MainActivity.this.getResources().getColor(R.color.action_bar),
							Math.min(1, Math.abs(slideOffset / 0.73f))));
				}

				// A fully open drawer requests the menu guide, which startGuide shows only once.
				if (slideOffset == 1) {
					startGuide(1);
				}
			}

			@Override
			public void onDrawerOpened(View view) {

			}

			@Override
			public void onDrawerClosed(View view) {

			}

			@Override
			public void onDrawerStateChanged(int i) {

			}
		});

		mUpdateChecker = new UpdateChecker(mContext);

		mDictManager = DictManager.getInstance();
		mViewSearch = findViewById(R.id.viewSearch);
		fabSearch = findViewById(R.id.fabSearch);
		// Logs which screen the tap came from, then opens search with edit true so the
		// secondary-screen case adds no animation.
		fabSearch.setOnClickListener(v -> {
			if(mCurrentFragment != null) {
				if (mCurrentFragment instanceof MainFragment) {
					ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_CLICK_BUTTON_SEARCH_MAIN);
				} else if (mCurrentFragment instanceof WordViewerFragment) {
					ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_CLICK_BUTTON_SEARCH_WORD_DETAIL);
				} else if (mCurrentFragment instanceof FavoritesFragment) {
					ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_CLICK_BUTTON_SEARCH_FAVOR);
				} else if (mCurrentFragment instanceof VerbsFragment) {
					ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_CLICK_BUTTON_SEARCH_VERD);
				} else if (mCurrentFragment instanceof ListWordOfDayFragment) {
					ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_CLICK_BUTTON_SEARCH_WOD);
				}
			}
			switchFragment(FRAGMENT_TYPE.SEARCH, false, true, false);
		});
		mFragmentManager = getSupportFragmentManager();
		// Applied here so mDisplayLang is set before onResume compares it; left unset, the first
		// resume would see a mismatch and relaunch.
		setLanguage(AppConfig.getDisplayLanguage());
		// A download still in progress needs storage access; checkWriteDataPermission restarts it
		// once access is granted.
		if (DownloadDictService.isWorking()) {
			checkWriteDataPermission();
		}

		// With word-of-day notifications on, home shows only on the first launch of each day and
		// search otherwise. Without them, home is pushed under search so back leaves search for
		// home, e.g. history [home, search] pops to home.
		if (WorkbenchApp.isShowWordOfDayNotificationOn() && WorkbenchApp.getWordOfDayVersion() >= 1) {
			if (!DateUtils.isToday(WorkbenchApp.getLastTimeMainFragmentShow())) {
				switchFragment(FRAGMENT_TYPE.HOME, true, false, false);
				WorkbenchApp.setMainFragmentShownTime();
			} else {
				switchFragment(FRAGMENT_TYPE.SEARCH, true, false, false);
			}
		} else {
			pushStack(getFragment(FRAGMENT_TYPE.HOME, false));
			switchFragment(FRAGMENT_TYPE.SEARCH, true, false, false);
		}

		WordOfDayDownloadService.startIfNecessary(getApplicationContext());

		// start the clipboard monitor if translate is ON
		if (!isMyServiceRunning(ClipboardSearchService.class)) {
			if (WorkbenchApp.getAppConfig().getIntValue("preferences_translate", 0) == 1) {
				WorkbenchApp.getAppConfig().saveIntValue("preferences_translate", 1);
				startClipboardMonitor();
			} else {
				stopService();
			}
		}

		// Unless this is a language-change relaunch, a quick-search window that isn't running
		// resets the stored state to closed, so onResume won't mark it as open.
		if (!isMyServiceRunning(QuickSearchWindow.class) && !Util.isRestart) {
			WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_CLOSED);
		}
	}

	// true if a service of the given class is running
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Matches by fully qualified class name against every running service the system reports.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void stopService() {
		stopService(new Intent(MainActivity.this, ClipboardSearchService.class));
	}

	/**
	 * startService returns null when the service can't be found; that case is only logged.
	 */
	private void startClipboardMonitor() {
		Log.e("show", "show 3");
		ComponentName cn = startService(new Intent(MainActivity.this, ClipboardSearchService.class));
		if (cn == null) {
			Log.e("startClipboardMonitor", "Can't start service " + ClipboardSearchService.class.getName());
		}
	}

	/**
	 * Picks the animation from the incoming and current fragments, then commits. Search and main
	 * get none; verbs or favorites replacing a word viewer slide the viewer out right; a secondary
	 * screen gets none when edit is set or the current screen is secondary; a word viewer slides
	 * out only when not stackable. The caller must update mCurrentFragment afterwards.
	 */
	public void switchFragment(Fragment fragment, boolean stackableFragment, boolean edit) {
		if (fragment instanceof WordViewerFragment && stackableFragment) {
			StatLogger.log(this, ActionLogCode.STAT_101);
		}

		mIsSideMenuOpened = false;
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		boolean isFragment = fragment instanceof SearchFragment || fragment instanceof MainFragment;
		if (isFragment) {
			ft.setCustomAnimations(0, 0);
		} else if ((fragment instanceof VerbsFragment && mCurrentFragment instanceof WordViewerFragment) ||
				(fragment instanceof FavoritesFragment && mCurrentFragment instanceof WordViewerFragment)) {
			ft.setCustomAnimations(0, R.anim.navigation_out_to_right);
		} else if (isSecondaryFragment(fragment) && ((edit || isSecondaryFragment(mCurrentFragment)))) {
			ft.setCustomAnimations(0, 0);
		} else if (fragment instanceof WordViewerFragment) {
			if (stackableFragment) {
				ft.setCustomAnimations(0, 0);
			} else {
				ft.setCustomAnimations(0, R.anim.navigation_out_to_right);
			}
		}

		if (mCurrentFragment != null) {
			// commitAllowingStateLoss lets this run after state is saved, e.g. from
			// onActivityResult. The fragment back stack entry is not used for back presses,
			// because onBackPressed never calls super and walks mHistoryStack instead.
			ft.detach(mCurrentFragment).replace(R.id.content_frame, fragment).attach(fragment).addToBackStack(null).commitAllowingStateLoss();
		} else {
			ft.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		}

		if (fragment instanceof SearchFragment) {
			hideButtonSearch(true);
		}

		// Word viewer and home show the floating search button again if an earlier search screen
		// hid it.
		if(fragment instanceof WordViewerFragment || fragment instanceof MainFragment) {
			if(mViewSearch != null && mViewSearch.getVisibility() == View.GONE) {
				showButtonSearch(true);
			}
		}
	}

	/**
	 * Switch Fragment
	 *
	 * @param type:      Fragment type
	 * @param stackable: true to show a word viewer without the slide-out animation
	 * @param edit:      true to skip the animation for secondary fragments
	 * @param reload:    passed to a new word viewer
	 */
	public void switchFragment(FRAGMENT_TYPE type, boolean stackable, boolean edit, boolean reload, Object... args) {
		// Extra args go to getFragment. Returning the fragment already current makes this a no-op,
		// so picking the open screen from the drawer changes nothing.
		Fragment fragment = getFragment(type, reload, args);
		if (fragment == null)
			return;
		if (fragment == mCurrentFragment)
			return;
		switchFragment(fragment, stackable, edit);
		pushStack(fragment);
	}

	public void closeSideMenu() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	public void showListWordOfDayAndConfirmStopNotificationDialog() {
		// The argument 1 reaches ListWordOfDayFragment's constructor or
		// setActionOnAttachedToScreen; the drawer passes 0 instead.
		switchFragment(FRAGMENT_TYPE.LIST_WORD_OF_DAY, true, false, false, 1);
	}

	public void openLeftMenu() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	public Fragment getFragment(FRAGMENT_TYPE type, boolean reload, Object... args) {
		// args[0] is the main parameter: a WordContent for viewers, an int for search and the
		// word-of-day list.
		Object param0 = (args != null && args.length > 0) ? args[0] : null;

		if (type == FRAGMENT_TYPE.WORD_VIEWER) {
			// args[1] is an optional tag string (interpreted passes a Structure's text); when
			// missing or null it becomes "".
			String fragTag = args.length > 1 ? (args[1] != null ? (String) args[1] : "") : "";
			return new WordViewerFragment((WordContent) param0, fragTag, reload);
		} else {
			// A cached fragment is reused and only gets its new argument; a missing one is created
			// and cached.
			Fragment frag = mFragments[type.ordinal()];
			if (frag == null) {
				switch (type) {
					case HOME:
						frag = new MainFragment();
						break;
					case SEARCH:
						// The int argument defaults to 0 when absent; startVoiceSearch passes 1.
						frag = new SearchFragment(param0 != null ? (int) param0 : 0);
						break;
					case VERBS:
						frag = new VerbsFragment();
						break;
					case FAVORITES:
						frag = new FavoritesFragment();
						break;
					case WORD_VIEWER:
					case WORD_OF_DAY:
					case STORE:
						// These store null, so each later call tries creation again and still
						// returns null.
						break;
					case LIST_WORD_OF_DAY:
						// param0 is unboxed here, so the first creation of the list needs an int
						// argument.
						frag = new ListWordOfDayFragment((int) param0);
						break;
					default:
						frag = new MainFragment();
						break;
				}
				mFragments[type.ordinal()] = frag;
			} else {
				switch (type) {
					case SEARCH:
						((SearchFragment) frag).setArgument(param0 != null ? (int) param0 : 0);
						break;
					case LIST_WORD_OF_DAY:
						// With no args array the action resets to 0; a non-Integer first argument
						// leaves it unchanged.
						if (args == null) {
							((ListWordOfDayFragment) frag).setActionOnAttachedToScreen(0);
						} else if (param0 instanceof Integer) {
							((ListWordOfDayFragment) frag).setActionOnAttachedToScreen((Integer) param0);
						}
						break;
					case WORD_VIEWER:
					default:
						break;
				}
			}
			return frag;
		}
	}

	public void startVoiceSearch() {
		// Search with argument 1 and edit true, so no animation is added.
		switchFragment(FRAGMENT_TYPE.SEARCH, true, true, false, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The visible fragment sees every result first; the cases below handle results this
		// activity requested.
		if (mCurrentFragment != null) {
			mCurrentFragment.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
			// Returning from the overlay settings screen: quick search toggles only if the
			// permission is now granted.
			case Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH:
				if (Settings.canDrawOverlays(this)) {
					onOpenQuickSearch();
				}  else {
					Util.showToast(this, getResources().getString(R.string.permission_quicksearch), Toast.LENGTH_SHORT);                }
				break;
			case Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH_SUB:
				if (Settings.canDrawOverlays(this)) {
					onOpenQuickSearch();
				} else {
					Util.showToast(this, getResources().getString(R.string.permission_quicksearch), Toast.LENGTH_SHORT);
				}
				break;
			case Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH_SHARE:
				if (Settings.canDrawOverlays(this)) {
					// Share flow: quick search opens with the shared text and the activity
					// finishes, leaving only the floating window.
					WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_OPENED);
					openQuickSearch(receivedText);
					finish();
					trackingWordLookup("share_text_lookup", receivedText);
				}  else {
					Util.showToast(this, getResources().getString(R.string.permission_quicksearch), Toast.LENGTH_SHORT);
					finish();
				}
				break;
			case WordOfDayContentActivity.REQUEST_CODE:
				// Word chosen in the word-of-day screen is looked up in dictionary 0 as
				// WORD_OF_DAYS.
				if (resultCode == Activity.RESULT_OK){
					String wordKey = data.getStringExtra("com.quadeno.dict.wordofday.KEY_WORD");
					if (!TextUtils.isEmpty(wordKey)) {
						lookupWord(wordKey, SearchType.WORD_OF_DAYS, 0);
						trackingWordLookup("cross_lookup", wordKey);
					}
				}
				break;
		}

		// List fragments get the result a second time here.
		if (mCurrentFragment instanceof ListWordOfDayFragment) {
			mCurrentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Synchronous lookup in dictionary 0 on the calling thread; only CROSS lookups report a miss
	 * with a toast.
	 */
	public void lookupWordSuggest(String str, SearchType searchType) {
		if (str.length() > 0) {
			WordContent word = mDictManager.getWord(str, 0);
			if (word != null) {
				interpreted(word, searchType);
			} else {
				if (searchType == SearchType.CROSS) {
					Util.showToast(this, String.format(getString(R.string.not_found_word), str), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Asynchronous lookup that ignores null or empty text and a CROSS lookup of the word already
	 * shown, so tapping that word doesn't reopen it.
	 */
	public void lookupWord(final String str, final SearchType searchType, final int dictId) {
		if (TextUtils.isEmpty(str)) {
			return;
		}
		if (searchType == SearchType.CROSS) {
			StatLogger.log(mContext, ActionLogCode.STAT_115);
		}
		if (searchType == SearchType.CROSS && mCurrentFragment instanceof WordViewerFragment) {
			String text = ((WordViewerFragment) mCurrentFragment).getCurrentWord();
			if (text.equals(str)) {
				return;
			}
		}
		(new LookupAsync(str, dictId, searchType)).execute();
	}

	/**
	 * Must run before mCurrentFragment changes: it checks the screen being left. Example: leaving
	 * search with text "run" for a viewer pushes "run" and makes history [home, search, viewer].
	 */
	private void pushStack(Fragment frag) {
		if (frag instanceof MainFragment) {
			mHistoryStack.clear();
		}
		if (mCurrentFragment instanceof SearchFragment) {
			mSearchStack.push(Controller.getInstance().getSearchText());
		}
		mHistoryStack.push(frag);
		mCurrentFragment = frag;
	}

	/**
	 * Favorites, verbs, word-of-day list and search count as secondary; switchFragment skips
	 * animation between them.
	 */
	private boolean isSecondaryFragment(Fragment fragment) {
		if (fragment instanceof FavoritesFragment) {
			return true;
		}
		if (fragment instanceof VerbsFragment) {
			return true;
		}
		if (fragment instanceof ListWordOfDayFragment) {
			return true;
		}
		if (fragment instanceof SearchFragment) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronous lookup in the given dictionary; str must be non-null, and a miss does nothing.
	 */
	public void lookupWord(String str, int dict_id, SearchType searchType) {
		if (str.length() > 0) {
			WordContent word = mDictManager.getWord(str, dict_id);
			if (word != null) {
				interpreted(word, searchType);
			}
		}
	}

	/**
	 * Opens a viewer for the word unless the current viewer shows the same word. A Structure is
	 * swapped for its headword from the same dictionary, with the structure text as tag and reload
	 * true. The looked-up word is then saved to recents with its dictionary type.
	 */
	public void interpreted(WordContent wordIn, SearchType searchType) {
		Log.d("TIME", "interpreted: "+wordIn.getWord());
		boolean irregular = (searchType == SearchType.WORD_OF_DAYS || searchType == SearchType.IRRE_VERB);
		if (mCurrentFragment instanceof WordViewerFragment) {
			WordContent current = ((WordViewerFragment) mCurrentFragment).getWord();
			if (current != null && current.getWord().equals(wordIn.getWord())) {
				return;
			}
		}
		if (wordIn instanceof Structure) {
			String structure = ((Structure) wordIn).getStructure();
			WordContent word = mDictManager.getWord(wordIn.getWord(), wordIn.getDictId());
			switchFragment(FRAGMENT_TYPE.WORD_VIEWER, true, false, true, word, structure);
		} else {
			switchFragment(FRAGMENT_TYPE.WORD_VIEWER, true, false, irregular, wordIn);
		}
		SaveItem save = new SaveItem(wordIn.getWord(), wordIn.getDictType(), 0);
		LocalStorage.getInstance().addRecent(save);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		// Cancel only dismisses; the caller's listener runs on OK.
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("REQUEST_CODE", " Request Code :  " + requestCode);
		switch (requestCode) {
			// A grant starts the pending dictionary download; a denial shows only a toast.
			case Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startDownloadDictService();
				} else {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_storage), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	public void showErrorDialog(String body) {
		showOkDialog(getString(R.string.application_name), body);
	}

	public void showOkDialog(String title, String message) {
		// A finishing activity gets no dialog. Title, message and buttons are set after show().
		if (!isFinishing()) {
			CustomDialog customDialog = new CustomDialog(mContext);
			customDialog.show();
			customDialog.setTitleDialog(title);
			customDialog.setMessageDialog(message);
			customDialog.setGoneCancel();
			customDialog.setOkText(R.string.dialog_ok);
			customDialog.setOnClickOk(v -> customDialog.dismiss());
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		// Same saturation rule as the drawer slide, on the main colour: offset 0.73 or more gives
		// full colour.
		Util.setColorStatusBar(this, Util.changeColorSaturation(
				MainActivity.this.getResources().getColor(R.color.main_color),
				Math.min(1, Math.abs(offset / 0.73f))));
	}

	@Override
	public void onPageSelected(int id) {
		// Page 0 is the menu page: marks the menu open, tints the bar, and then onMenuOpened shows
		// the guide and hides the keyboard.
		if (id == 0) {
			mIsSideMenuOpened = true;
			boolean isSearchFragment = mCurrentFragment instanceof SearchFragment;
			Util.setColorStatusBar(MainActivity.this, this.getResources().getColor(R.color.main_color));
		} else {
			mIsSideMenuOpened = false;
			// Leaving the menu page brings the keyboard back on the verbs screen.
			if (!(mCurrentFragment instanceof SearchFragment)) {
				if (mCurrentFragment instanceof VerbsFragment) {
					((VerbsFragment) mCurrentFragment).showKeyboard();
				}
			}
			Util.setColorStatusBar(MainActivity.this, Color.WHITE);
		}
		if (id == 0) {
			onMenuOpened();
		}
	}

	public void removeWod() {
		if (mCurrentFragment instanceof MainFragment) {
			((MainFragment) mCurrentFragment).removeWodView();
		}
	}

	private void onMenuOpened() {
		// Menu guide first (shown once), then the keyboard is hidden for the focused view.
		startGuide(1);

		runOnUiThread(() -> Util.hideKeyboardForFocusedView(MainActivity.this));
	}

	public void backToHome() {
		// Only acts from search. With search alone in history it opens home, which resets history
		// to [home]; otherwise it pops search and shows the screen below.
		if (mCurrentFragment instanceof SearchFragment) {
			if (mHistoryStack.size() == 1) {
				switchFragment(FRAGMENT_TYPE.HOME, false, false, false);
			} else {
				mHistoryStack.pop();
				Fragment fragment = mHistoryStack.peek();
				switchFragment(fragment, false, false);
				// The Fragment overload doesn't set the current screen, so it is set here.
				mCurrentFragment = fragment;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first; back then navigates on the next press.
		if (mDrawerLayout.isShown() && mIsSideMenuOpened) {
			mIsSideMenuOpened = false;
			closeSideMenu();
		} else {
			if (mCurrentFragment instanceof MainFragment) {
				finish();
			} else if (mCurrentFragment instanceof SearchFragment) {
				// back to Main Fragment or to the previous one
				if (mHistoryStack.size() == 1) {
					switchFragment(FRAGMENT_TYPE.HOME, false, false, false);
				} else {
					mHistoryStack.pop();
					Fragment fragment = mHistoryStack.peek();
					switchFragment(fragment, false, false);
					mCurrentFragment = fragment;
				}
			} else if (mHistoryStack.isEmpty()) {
				finish();
			} else {
				// Drops the current screen. When the one below is search, the text saved on
				// leaving it is restored before the switch.
				mHistoryStack.pop();
				if (!mHistoryStack.isEmpty()) {
					Fragment fragment = mHistoryStack.peek();
					if (fragment instanceof SearchFragment) {
						if (!mSearchStack.isEmpty()) {
							String q = mSearchStack.pop();
							Log.e("onBackPressed", "mSearchStack ++++  " + q);
							Controller.getInstance().setSearchText(q);
						}
					}
					switchFragment(fragment, false, false);
					mCurrentFragment = fragment;
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Hardware menu key opens the drawer on every screen except the word viewer.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!(mCurrentFragment instanceof WordViewerFragment)) {
				openLeftMenu();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Maps a drawer position to a screen; the default HOME covers the main item. Quick search
		 * and settings return early, and translate and store open activities rather than
		 * fragments.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FRAGMENT_TYPE type = FRAGMENT_TYPE.HOME;
			switch (position) {
				case POS_MAIN:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100102);
					closeSideMenu();
					break;
				case POS_FAVORITES:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100102);
					type = FRAGMENT_TYPE.FAVORITES;
					closeSideMenu();
					break;
				case POS_IRREGULAR_VERBS:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100103);
					type = FRAGMENT_TYPE.VERBS;
					closeSideMenu();
					break;
				case POS_WORD_OF_DAY:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100107);
					APP = IN_APP;
					type = FRAGMENT_TYPE.LIST_WORD_OF_DAY;
					closeSideMenu();
					break;
				case POS_SELECT_DICTIONARY:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100104);
					APP = IN_APP;
					type = FRAGMENT_TYPE.STORE;
					break;
				case POS_TRANSLATION:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100105);
					APP = IN_APP;
					type = FRAGMENT_TYPE.TRANSLATE;
					break;
				case POS_QUICK_SEARCH:
					// OUT_APP is set before the permission check, so quick search can appear when
					// the app is paused.
					APP = OUT_APP;
					checkSystemWindowPermission();
					return;
				case POS_SETTINGS:
					ActionLogger.log(MainActivity.this, ActionLogCode.ACTIONLOG_100109);
					APP = IN_APP;
					startSettings();
					return;
			}

			if (type != null) {
				if (type == FRAGMENT_TYPE.TRANSLATE) {
					startActivity(new Intent(MainActivity.this, TranslateActivity.class));
					closeSideMenu();
				} else if(type == FRAGMENT_TYPE.FAVORITES) {
					switchFragment(type, true, false, false);
				} else if(type == FRAGMENT_TYPE.LIST_WORD_OF_DAY) {
					switchFragment(type, true, false, false, 0);
				} else if(type == FRAGMENT_TYPE.STORE) {
					closeSideMenu();
					startActivity(new Intent(MainActivity.this, StoreActivity.class));
				} else {
					switchFragment(type, true, false, false);
				}
			}
		}
	}

	/**
	 * Row count comes from the menu_items_with_wod array, while text and icons come from the two
	 * arrays below, so both need at least that many entries, in POS_* order.
	 */
	public class MenuAdapter extends ArrayAdapter<String> {

		private final Context	mContext;
		private boolean			mShowRedNoti = false;
		private final float mGroupSpacing;
		private final float mItemSpacing;
		private final float mItemMarginLeft;

		int[] ICONS_WITH_WOD = { R.drawable.ic_home_white, R.drawable.ic_favorite, R.drawable.ic_verb, R.drawable.ic_word_of_day,
			R.drawable.ic_select_dict, R.drawable.ic_translate, R.drawable.ic_window, R.drawable.ic_setting };

		int[] ITEM_TEXT_WITH_WOD = { R.string.item_home, R.string.item_favorite, R.string.item_verbs,
			R.string.item_word_of_day, R.string.item_select_dict, R.string.item_translate_sentence,
			R.string.item_quick_search, R.string.item_settings };

		public MenuAdapter(Context context) {
			super(context, R.id.item_title, getResources().getStringArray(R.array.menu_items_with_wod));
			mContext = context;
			mGroupSpacing = getResources().getDimensionPixelSize(R.dimen.menu_group_spacing);
			mItemSpacing = getResources().getDimensionPixelSize(R.dimen.menu_item_spacing);
			mItemMarginLeft = getResources().getDimensionPixelSize(R.dimen.menu_item_margin_left);
		}

		/**
		 * The check-mark flag lives in Util, shared with other classes; rebinding rows redraws the
		 * mark on the quick-search row.
		 */
		public void showQSstick(boolean isShown) {
			Util.mShowRightQSDrawable = isShown;
			notifyDataSetChanged();
		}

		public boolean getQS() {
			return Util.mShowRightQSDrawable;
		}

		/**
		 * Red dot on the select-dictionary row, set from the update-check result.
		 */
		public void showRedNoti(boolean shouldUpdate) {
			mShowRedNoti = shouldUpdate;
			notifyDataSetChanged();
		}

		public boolean getRedNoti() {
			return mShowRedNoti;
		}

		@Override
		public String getItem(int position) {
			return MainActivity.this.getString(ITEM_TEXT_WITH_WOD[position]);
		}

		private Drawable getItemIcon(int position) {
			return MainActivity.this.getResources().getDrawable(ICONS_WITH_WOD[position]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every visual property below is reset on each bind.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(R.layout.menu_item, parent, false);
			}


			LinearLayout item = row.findViewById(R.id.item);
			TextView title = row.findViewById(R.id.item_title);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
			// Select dictionary and settings begin new groups, so they get extra top spacing.
			if (isAtPositionOfSelectDictionaryOrSettings(position)) {
				lp.setMargins(0, (int) mGroupSpacing, 0, 0);
			} else {
				lp.setMargins(0, 0, 0, 0);
			}

			ImageView indicatorLeft = row.findViewById(R.id.item_left);
			ImageView indicatorRight = row.findViewById(R.id.item_right);

			// Hidden first so a recycled row keeps no stale indicator; only the quick-search and
			// select-dictionary rows can show one.
			indicatorRight.setVisibility(View.GONE);

			indicatorLeft.setImageDrawable(getItemIcon(position));
			title.setText(getItem(position));

			if (Util.mShowRightQSDrawable) {
				if(position == POS_QUICK_SEARCH) {
					indicatorRight.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_check_quicksearch));
					indicatorRight.setVisibility(View.VISIBLE);
				}
			}

			if (mShowRedNoti) {
				if(position == POS_SELECT_DICTIONARY) {
					indicatorRight.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.icon_red));
					indicatorRight.setVisibility(View.VISIBLE);
				}
			}
			// The word-of-day row goes INVISIBLE, not GONE, so it keeps its space and other
			// positions stay in place.
			if (position == 3) { // Word of day
				mWodMenuItem = row;
				// reset visibility word of day
				if (!WorkbenchApp.showWordOfDayOnMenu()) { //hide
					row.setVisibility(View.INVISIBLE);
				} else {
					row.setVisibility(View.VISIBLE);
				}
			} else {
				row.setVisibility(View.VISIBLE);
				// A recycled word-of-day row now bound elsewhere is forgotten so updateMenu won't
				// touch it.
				if (mWodMenuItem == row) {
					mWodMenuItem = null;
				}
			}
			return row;
		}

		private boolean isAtPositionOfSelectDictionaryOrSettings(int position) {
			switch (position) {
				case POS_SELECT_DICTIONARY:
				case POS_SETTINGS:
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * Runs the dictionary query off the main thread, then opens the result on the UI thread in
	 * onPostExecute.
	 */
	private class LookupAsync extends AsyncTask<Void,Void,Void>{

		String searchStr;
		int typeID;
		SearchType searchType;
		WordContent content;

		public LookupAsync(String searchStr, int typeID, SearchType searchType) {
			this.searchStr = searchStr;
			this.typeID = typeID;
			this.searchType = searchType;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// May return a related word when the exact text isn't found; typeID is the dictionary
			// id.
			content = mDictManager.getWordOrRelatedWord(searchStr, searchType, typeID);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if(content != null) {
				interpreted(content, searchType);
				if (searchType == SearchType.VOICE){
					// statistics voice search successfully
					ActionLogger.log(MainActivity.this.mContext, "10110202");
				}
			} else {
				if (searchType == SearchType.VOICE){
					// statistics voice search failed
					ActionLogger.log(MainActivity.this.mContext, "10110201");
				}
				if (searchType == SearchType.IRRE_VERB) {
					Util.showToast(MainActivity.this, getString(R.string.not_found_irr_word), Toast.LENGTH_SHORT);
				}
			}
		}
	}


	private void startDownloadDictService() {
		// Uses the dictionary id WorkbenchApp holds as downloading.
		DownloadDictService.startDownload(mContext, WorkbenchApp.getDownloadingDictId());
	}

	public void startExtractingEngEngDataFile() {
		DownloadDictService.startExtract(mContext, WorkbenchApp.getDownloadingDictId());
	}

	public void checkWriteDataPermission() {
		// Runtime checks apply from API 23; below that the permission is granted at install, so
		// the download starts at once.
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// No rationale flag (first request or "don't ask again") shows an explanation
				// first, whose OK sends the request; either way the answer reaches
				// onRequestPermissionsResult.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showMessageOKCancel(getResources().getString(R.string.permission_storage), (dialog, which) ->
							ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE)
					);
				} else {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Util.REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
				}
			} else {
				// already granted
				startDownloadDictService();
			}
		} else {
			startDownloadDictService();
		}
	}

	private final BroadcastReceiver qsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A quick-search broadcast carrying text closes the window and marks it closed, unless
			// the share flow is running.
			if (intent.getAction().equals(QS_INTENT)) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text != null) {
					if (!isFromShare) {
						openQuickSearch(QS_CLOSED);
						isQSOpened = false;
						isFromShare = false;
					}
				}
			}
		}
	};

	/**
	 * Tracks registration: onResume skips registering on the fromQS path, and onPause must
	 * unregister only what was registered.
	 */
	private boolean mHasQsReceiverRegister = false;

	@Override
	protected void onPause() {
		super.onPause();
		if (mHasQsReceiverRegister) {
			unregisterReceiver(qsReceiver);
			mHasQsReceiverRegister = false;
		}

		// Screen state is recorded so a pause caused by turning the screen off doesn't show quick
		// search.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		isScreenOn = pm.isScreenOn();

		// Quick search appears only when open, not from sharing, and the screen is on. With APP
		// set to IN_APP, the pause came from in-app navigation, so the window stays hidden and APP
		// resets to OUT_APP.
		if(isFromShare || !isQSOpened || !isScreenOn) {
			// do nothing
		} else {
			if (APP != IN_APP) {
				openQuickSearchOutsiteApp();
				isOutside = true;
			} else {
				isOutside = false;
				APP = OUT_APP;
			}
		}
	}

	boolean fromQS = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents from quick search set fromQS and keep the old intent, so onResume doesn't handle
		// the launch or share again.
		if (intent.getBooleanExtra("fromQS", false)) {
			fromQS = intent.getBooleanExtra("fromQS", false);
		} else {
			fromQS = false;
			// Replaces the intent so onResume's getIntent sees a newly shared text.
			setIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The full resume runs only when not arriving from quick search; that path just syncs the
		// quick-search state.
		if (!fromQS) {
			overridePendingTransition(0, R.anim.navigation_out_to_right);

			isFromShare = false;
			IntentFilter filter = new IntentFilter(QS_INTENT);
			CompatUtils.registerReceiver(this, qsReceiver, filter);
			mHasQsReceiverRegister = true;
			String displayLang = AppConfig.getDisplayLanguage();
			// A changed language setting relaunches with the same intent; Util.isRestart stops
			// onCreate resetting the quick-search state.
			if (!displayLang.equals(mDisplayLang)) {
				Util.isRestart = true;
				finish();
				Intent intent = getIntent();
				intent.putExtra(KEY_NOT_SHOW_WOD, true);
				startActivity(intent);
				APP = IN_APP;
			} else {
				Util.isRestart = false;
				setLanguage(displayLang);
			}

			if (WorkbenchApp.getAppConfig().hasFontChanged()) {
				if (mCurrentFragment instanceof WordViewerFragment) {
					((WordViewerFragment) mCurrentFragment).refresh();
				}
			}

			mUpdateChecker.checkUpdateVersion();

			// Stored state decides the drawer check mark, the shared flag and isQSOpened, keeping
			// the menu in step with the window.
			if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", QS_CLOSED) == QS_CLOSED) {
				closeBtnQS();
				Util.mShowRightQSDrawable = false;
				isQSOpened = false;
			} else {
				Util.mShowRightQSDrawable = true;
				openQuickSearchInResume();
				isQSOpened = true;
			}

			showNotiUpdate(Util.hasUpdate);

			Intent intent = getIntent();
			// Handled last, since a share can finish the activity after the state above is synced.
			shareTextHandleIntent(intent);
		} else {
			fromQS = false;
			if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", QS_CLOSED) == QS_CLOSED) {
				closeBtnQS();
				Util.mShowRightQSDrawable = false;
				isQSOpened = false;
			} else {
				Util.mShowRightQSDrawable = true;
				openQuickSearchInResume();
				isQSOpened = true;
			}
		}
	}

	private void openQuickSearch(String str) {
		// Closes any open window before showing window 0 with the text.
		StandOutWindow.closeAll(WorkbenchApp.getAppContext(), QuickSearchWindow.class);
		StandOutWindow.show(WorkbenchApp.getAppContext(), QuickSearchWindow.class, 0, str);
		StandOutWindow.setVisibleQS(0, true, true, QuickSearchWindow.class);
	}

	public void showWodMenu() {
		updateMenu();
	}

	private void shareTextHandleIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();

		// Only ACTION_SEND with a text MIME type and non-null EXTRA_TEXT counts; isFromShare then
		// keeps onPause and qsReceiver out of the way.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("text/")) {
				receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (receivedText != null) {
					isFromShare = true;
					if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
						WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_OPENED);
						openQuickSearch(receivedText);
						finish();
						trackingWordLookup("share_text_lookup", receivedText);
					}  else {
						// Without overlay permission the user is sent to that settings page; the
						// result arrives under the share request code.
						showMessageOKCancel(getResources().getString(R.string. permission_quicksearch), (dialog, which) -> {
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivityForResult(settingsIntent, Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH_SHARE);
						});
					}
				}
			}
		}
	}

	private void openQSFromShare(String text) {
		// A missing window 0, or a running app, gets a new popup with the text; a cached one
		// replays its popup animation.
		Window w = QuickSearchWindow.sWindowCache.getCache(0, QuickSearchWindow.class);
		if (w == null || WorkbenchApp.sRunning) {
			StandOutWindow.show(this, QuickSearchWindow.class, 0, text);
			StandOutWindow.setVisiblePopup(0, true, QuickSearchWindow.class);
			return;
		}
		if (w.smallContent != null) {
			w.smallContent.playAnimationPopup(false);
		}
	}

	public void setLanguage(String displayLang) {
		// Stored first so onResume's comparison matches what is applied.
		mDisplayLang = displayLang;

		Locale myLocale = new Locale(displayLang);
		Configuration conf = new Configuration();
		conf.locale = myLocale;
		Locale.setDefault(myLocale);
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
	}

	public void showButtonSearch(boolean isAnim) {
		// Only a hidden button is shown, so repeat calls don't restart the slide-up animation.
		if(mViewSearch != null && mViewSearch.getVisibility() == View.GONE) {
			mViewSearch.setVisibility(View.VISIBLE);
			if(isAnim) {
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
				mViewSearch.startAnimation(animation);
			}
		}
	}
	public void hideButtonSearch(boolean isAnim) {
		if(mViewSearch != null && mViewSearch.getVisibility() == View.VISIBLE) {
			mViewSearch.setVisibility(View.GONE);
		}
	}

	/**
	 * Type 1 (menu) and type 2 (recent) are shown once each, flagged in preferences before launch;
	 * any other type is shown on every call.
	 */
	public void startGuide(int guidetype) {
		boolean showGuide = false;
		if (guidetype == 1) { // Menu
			boolean isGuideSlidingShow = WorkbenchApp.getAppConfig().getBooleanValue("pref_guide_menu_", false);
			if(isGuideSlidingShow == false) {
				showGuide = true;
			}
		} else if (guidetype == 2) { // Recent
			boolean isEnterFirst = WorkbenchApp.getAppConfig().getBooleanValue("pref_guide_recent", false);
			if (!isEnterFirst) {
				showGuide = true;
			}
		} else {
			showGuide = true;
		}
		if(showGuide) {
			if(guidetype == 1) {
				WorkbenchApp.getAppConfig().saveBooleanValue("pref_guide_menu_", true);
			} else if(guidetype == 2) {
				WorkbenchApp.getAppConfig().saveBooleanValue("pref_guide_recent", true);
			}
			// IN_APP keeps the next pause from showing the quick-search window over the guide.
			APP = IN_APP;
			Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
			intent.putExtra("guide_type", guidetype);
			startActivity(intent);
		}
	}

	public void resetGuide() {
		// Only the recent guide is re-enabled; the menu guide flag stays.
		WorkbenchApp.getAppConfig().saveBooleanValue("pref_guide_recent", false);
	}

	private static void showMenuItem(Menu menu, int id, boolean visible) {
		// Missing ids are ignored.
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	public void checkSystemWindowPermission() {
		// Overlay permission is needed from API 23; otherwise the settings page opens and the
		// result returns under the quick-search request code.
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
			onOpenQuickSearch();
		} else {
			showMessageOKCancel(getResources().getString(R.string. permission_quicksearch), (dialog, which) -> {
				Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(settingsIntent, Util.REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH);
			});
		}
	}

	public void onOpenQuickSearch() {
		// The first quick-search use also enables clipboard monitoring.
		if (!WorkbenchApp.getAppConfig().getBooleanValue("preferences_first_qs", false)) {
			Log.e("onOpenQuickSearch", "firstTime");
			WorkbenchApp.getAppConfig().saveBooleanValue("preferences_first_qs", true);
			WorkbenchApp.getAppConfig().saveIntValue("preferences_translate", 1);
			startClipboardMonitor();
		}
		isOutside = false;
		// Acts as a toggle: the check mark decides whether quick search is on. Turning off stores
		// closed and closes the windows; turning on restarts window 0.
		if (mMenuAdapter.getQS()) {
			ActionLogger.log(this, ActionLogCode.ACTIONLOG_10010602);

			WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_CLOSED);
			isQSOpened = false;
			StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
			StandOutWindow.closeAll(this, QuickSearchWindow.class);
			mMenuAdapter.showQSstick(false);
		} else {
			ActionLogger.log(this, ActionLogCode.ACTIONLOG_10010601);
			StatLogger.log(this, ActionLogCode.STAT_107);

			WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", QS_OPENED);
			isQSOpened = true;
			StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
			StandOutWindow.closeAll(this, QuickSearchWindow.class);
			Log.e("show", "show 4");
			StandOutWindow.show(this, QuickSearchWindow.class, 0);
			// The hint toast shows on the first three openings: counts 0, 1 and 2 show it and save
			// the next count, and 3 stops it.
			int flagQS = WorkbenchApp.getAppConfig().getIntValue("pref_qs_toast", 0);
			if (flagQS < 3) {
				Util.showToast(this, getResources().getString(R.string.qs_isShown),Toast.LENGTH_SHORT );
				WorkbenchApp.getAppConfig().saveIntValue("pref_qs_toast", flagQS + 1);
			}
			mMenuAdapter.showQSstick(true);
		}
	}

	public void showNotiUpdate(boolean boo) {
		// May run before onCreate builds the adapter, hence the null check.
		if (mMenuAdapter != null) {
			mMenuAdapter.showRedNoti(boo);
		}
	}

	public void closeBtnQS() {
		if (mMenuAdapter != null) {
			mMenuAdapter.showQSstick(false);
		}
	}

	public void openQuickSearch(int toggleOpen) {
		// Any nonzero value marks quick search open. Both branches update the visibility of window
		// 0; only the closed branch also closes every quick-search window.
		mMenuAdapter.showQSstick(toggleOpen != 0);
		if(toggleOpen == QS_CLOSED) {
			StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
			StandOutWindow.closeAll(this, QuickSearchWindow.class);
		} else {
			StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
		}
	}

	public void openQuickSearchInResume() {
		// The adapter may not exist yet; the visibility call still runs.
		if (mMenuAdapter != null) {
			mMenuAdapter.showQSstick(true);
		}
		StandOutWindow.setVisibleQS(0, false, false, QuickSearchWindow.class);
	}

	public void openQuickSearchOutsiteApp() {
		// Called from onPause. Outside voice search it acts only when the check mark is on, and
		// also refreshes the window's dictionary; during voice search it sets visibility
		// regardless.
		if (!VOICE_SEARCH_OPENED) {
			if (mMenuAdapter.getQS()) {
				StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
				StandOutWindow.updateDict(0, QuickSearchWindow.class);
			}
		} else {
			StandOutWindow.setVisibleQS(0, true, false, QuickSearchWindow.class);
		}
	}

	public void updateMenu() {
		// Does nothing until the adapter has bound a word-of-day row.
		if (mWodMenuItem != null) {
			mWodMenuItem.setVisibility(View.VISIBLE);
		}
	}

	private void startSettings() {
		Intent setting = new Intent(this, SettingActivity.class);
		// CLEAR_TOP reuses a settings activity already in the task, finishing those above it.
		setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(setting);
	}

	public void trackingWordLookup(String method, String ActionValue) {
	}
}
