/*
 * Shared static helpers and state for a dictionary app. The helpers cover the soft keyboard,
 * custom toasts, status bar colour and screen size, regex tests and clean-up of Latin and
 * Vietnamese text, and checks on clipboard text. The public static fields hold the dictionary
 * catalogue. reloadDictStoreList refills mDictsList, the per-type maps and the parallel type lists
 * from ExtraDictDbManager. loadDictNameType and getDictNameByDictId only read what that reload
 * left, so the reload must run first. downloadQueue drains queueDicts one item per call into
 * DownloadDictService.
 */
package com.quadeno.dict.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.adapter.LeftMenuAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.sliding.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	public static final int IN_APP = 0;
	public static final int OUT_APP = 1;

	/**
	 * Permission request codes 1 to 6, all distinct, so a permission result can be matched to the
	 * request that asked for it.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 2;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH = 3;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH_SUB = 4;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_QUICKSEARCH_SHARE = 5;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_GETACCOUNTS = 6;
	/**
	 * Consecutive position values from 0 to 8, each distinct.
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
	public static final int TYPE_BACKUP_ALL = 1;
	public static final int TYPE_BACKUP_RECENT = 2;
	public static final int TYPE_BACKUP_FAVOR = 3;
	public static final int QS_CLOSED = 0;
	public static final int QS_OPENED = 1;
	/**
	 * dictTypeIds, dictTypeNamesEV and dictTypeNamesVE are parallel lists that reloadDictStoreList
	 * appends to together, so index i in each describes the same type; loadDictNameType depends on
	 * that alignment.
	 */
	public static List<Integer> dictTypeIds = new ArrayList<>();
	public static List<String> dictTypeNamesEV = new ArrayList<>();
	public static List<String> dictTypeNamesVE = new ArrayList<>();
	public static List<String> spnTypeNamesEV = new ArrayList<>();
	public static List<String> spnTypeNamesVE = new ArrayList<>();
	/**
	 * Insertion-ordered, so the keys follow the order of dictTypeIds; loadDictNameType puts the
	 * same ArrayList instance into both maps for a type, so changing one map's list changes the
	 * other's.
	 */
	public static LinkedHashMap<String, ArrayList<DictStoreItem>> dictsEV = new LinkedHashMap<>();
	public static LinkedHashMap<String, ArrayList<DictStoreItem>> dictsVE = new LinkedHashMap<>();
	public static Map<String, ArrayList<DictStoreItem>> dictsVEon = new LinkedHashMap<>();
	public static Map<String, ArrayList<DictStoreItem>> dictsEVon = new LinkedHashMap<>();
	public static boolean isRestart;
	public static boolean isChangeDict;
	/**
	 * Keyed by dictionary type id; reloadDictStoreList checks the key set of mActiveDicts to
	 * decide whether the app's active type still exists.
	 */
	public static HashMap<Integer, List<DictStoreItem>> mActiveDicts = new HashMap<>();
	public static HashMap<Integer, List<DictStoreItem>> mStoreDicts = new HashMap<>();
	public static List<DictStoreItem> newList = new ArrayList<DictStoreItem>();
	/**
	 * reloadDictStoreList replaces this reference with the manager's result rather than only
	 * filling it, so any reference held elsewhere to the old list goes stale.
	 */
	public static List<DictStoreItem> mDictsList = new ArrayList<>();
	public static List<DictStoreItem> allDictsList = new ArrayList<>();
	public static List<DictStoreItem> updateDictsList = new ArrayList<>();
	/**
	 * Download queue read from the front; each downloadQueue call takes at most one item off it.
	 */
	public static List<DictStoreItem> queueDicts = new ArrayList<DictStoreItem>();
	/**
	 * Overwritten as a side effect of checkExistDesDict and checkExistDesDictWordView.
	 */
	public static List<DictStoreItem> changedDicts = new ArrayList<DictStoreItem>();
	public static List<DictStoreItem> disableDictsList = new ArrayList<>();
	public static boolean hasUpdate = false;
	public static boolean hasAddLocal = false;
	public static List<WordContent> recentWords = new ArrayList<>();
	public static List<WordContent> favorWords = new ArrayList<>();
	public static boolean isStop = false;
	public static int group = 0;
	public static int child = 0;
	public static int DOWNLOAD_STATUS = 0;
	public static String clipText = "";
	public static int currentPos = 0;
	public static String QSlastText = "";
	public static String QSlastCBText = "";
	public static boolean mShowRightQSDrawable = false;
	public static boolean mFromClipboard = false;
	public static boolean mStartTranslate = false;
	public static boolean isPerformSearch = false;
	public static int mActiveDictId = 0;
	static AppCompatActivity mActivity;
	static LeftMenuAdapter adapter;
	static SlidingMenu menu;
	/**
	 * Negated character class: anything that is not a listed Latin letter (with its accented
	 * forms, both cases written out because no case flag is used) or a digit matches, and split
	 * and removeSpecialCharacter replace each match with a space.
	 */
	private static final String sSpecialCharaters = "[^AÄÁÀẠẢÃĂẮẰẲẶẴÂẤẦẨẬẪÄÆBCÇDĐEÈÉẼẺẸÊỀẾỂỄỆËFGHIÍÌỊỈĨÎÏJKLMNOÒỎÓỌÕÔỒỘỐỔỖƠỜỚỞỢỠŒPQRSTUÙÚỦỤŨƯỬỪỨỰỮÛÜVWXYÝỲỸỴỶŸZaáàạảãăắằẳặẵâấầẩậẫäæbcçdđeèéẽẻẹêềếểễệëfghií" +
			"ìịỉĩîïjklmnoòỏóọõôồộốổỗơờớởợỡœpqrstuùúủụũưửừứựữûüvwxyýỳỹỵỷÿz0123456789]";
	/**
	 * Same class, but the apostrophe and hyphen are also kept, so "don't!" becomes "don't " and
	 * "well-known" survives whole.
	 */
	private static final String sSpecialCharaters_ex =
			"[^AÄÁÀẠẢÃĂẮẰẲẶẴÂẤẦẨẬẪÄÆBCÇDĐEÈÉẼẺẸÊỀẾỂỄỆËFGHIÍÌỊỈĨÎÏJKLMNOÒỎÓỌÕÔỒỘỐỔỖƠỜỚỞỢỠŒPQRSTUÙÚỦỤŨƯỬỪỨỰỮÛÜVWXYÝỲỸỴỶŸZaáàạảãă" +
					"ắằẳặẵâấầẩậẫäæbcçdđeèéẽẻẹêềếểễệëfghií" +
					"ìịỉĩîïjklmnoòỏóọõôồộốổỗơờớởợỡœpqrstuùúủụũưửừứựữûüvwxyýỳỹỵỷÿz0123456789'-]";
	/**
	 * toggleSoftInput with hide flag HIDE_IMPLICIT_ONLY toggles the keyboard, showing it when
	 * hidden and hiding it only if it was shown implicitly; a null context does nothing.
	 */
	public static void showKeyboard(Context context) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Asks the input method to show the keyboard for view; the request takes effect for the view
	 * that holds input focus.
	 */
	public static void showKeyboard(Context context, View view) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	public static void toggleKeyboard(Context context) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Needs the token of a window currently on screen; a null context does nothing.
	 */
	public static void hideKeyboard(Context context, IBinder windowToken) {
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * Takes the token from the focused view; with no focused view nothing is hidden, and
	 * HIDE_NOT_ALWAYS leaves a keyboard opened with SHOW_FORCED open.
	 */
	public static void hideKeyboardNew(AppCompatActivity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = activity.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Same idea, but uses the application window token and flag 0, which hides the keyboard
	 * however it was shown.
	 */
	public static void hideKeyboardForFocusedView(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(
					view.getApplicationWindowToken(), 0);
		}
	}

	public static void showToast(Context context, int msgId, int toastLength) {
		showToast(context, context.getString(msgId), toastLength);
	}

	/**
	 * Inflates the custom toast layout without a parent and writes msg into its text view;
	 * toastLength is passed straight to Toast, so Toast.LENGTH_SHORT or LENGTH_LONG is expected.
	 */
	public static void showToast(Context context, String msg, int toastLength) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE);
		View customToast = inflater.inflate(R.layout.custom_toast, null);
		TextView txtToastMessage = customToast.findViewById(androidx.media.R.id.text);
		txtToastMessage.setText(msg);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(toastLength);
		toast.setView(customToast);
		toast.show();
	}

	/**
	 * Same as showToast apart from the centred gravity.
	 */
	public static void showToastCenter(Context context, String msg, int toastLength) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE);
		View customToast = inflater.inflate(R.layout.custom_toast, null);
		TextView txtToastMessage = customToast.findViewById(androidx.media.R.id.text);
		txtToastMessage.setText(msg);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(toastLength);
		toast.setView(customToast);
		toast.show();
	}

	/**
	 * True when any listed accented Vietnamese vowel or đ appears anywhere; the case flags make
	 * uppercase forms match too, so "Việt" and "VIỆT" both give true and "viet" gives false. The
	 * pattern is compiled again on every call.
	 */
	public static boolean hasVietnamese(String text) {
		Pattern p = Pattern
				.compile(
						"à|á|ạ|ả|ã|â|ầ|ấ|ậ|ẩ|ẫ|ă|ằ|ắ|ặ|ẳ|ẵ"
								+ "|è|é|ẹ|ẻ|ẽ|ê|ề|ế|ệ|ể|ễ"
								+ "|ì|í|ị|ỉ|ĩ"
								+ "|ò|ó|ọ|ỏ|õ|ô|ồ|ố|ộ|ổ|ỗ|ơ|ờ|ớ|ợ|ở|ỡ"
								+ "|ù|ú|ụ|ủ|ũ|ư|ừ|ứ|ự|ử|ữ"
								+ "|ỳ|ý|ỵ|ỷ|ỹ" + "|đ",
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(text);
		return m.find();
	}

	/**
	 * Only the listed letters count; "Noël" gives true, while "café" gives false because é is not
	 * in the pattern.
	 */
	public static boolean hasFrench(String text) {
		Pattern p = Pattern
				.compile(
						"Ä|Ë|Î|Ï|Œ|Ü|Ÿ"
								+ "|ä|ë|î|ï|œ|û|ü|ÿ"
								+ "|Ç|ç", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(text);
		return m.find();
	}

	/**
	 * Finds two non-whitespace characters with optional whitespace between them, so any text with
	 * at least two visible characters gives true: "ab" gives true, and "a" or " a " gives false.
	 */
	public static boolean isNotSingleWord(String text) {
		Pattern p = Pattern.compile(
				"\\S\\s*\\S", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(text);
		return m.find();
	}

	/**
	 * Scales HSV value (brightness) by 0.7, e.g. V 1.0 becomes 0.7; HSVToColor returns an opaque
	 * colour, so the input's alpha is dropped.
	 */
	public static int getDarkerColor(int color) {
		float[] array = new float[3];
		Color.colorToHSV(color, array);
		// value component
		array[2] *= 0.7f;
		color = Color.HSVToColor(array);
		return color;
	}

	/**
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect, and the
	 * translucent-status flag would otherwise override the colour.
	 */
	public static void setColorStatusBar(AppCompatActivity activity, int color) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(Util.getDarkerColor(color));
	}

	/**
	 * Compares the full display size with the size available to the app; any gap in width or
	 * height is read as a soft navigation bar. For example, a real height of 2340 against a usable
	 * height of 2214 gives 126 > 0, so the result is true.
	 */
	public static boolean hasSoftNavigationBar(Context mContext) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager os = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		os.getDefaultDisplay().getRealMetrics(outMetrics);

		int realConfigHeight = outMetrics.heightPixels;
		int realConfigWidth = outMetrics.widthPixels;

		DisplayMetrics outMetrics1 = new DisplayMetrics();
		os.getDefaultDisplay().getMetrics(outMetrics1);
		int configWidth = outMetrics1.widthPixels;
		int configHeight = outMetrics1.heightPixels;

		int sumwidth = realConfigWidth - configWidth;
		int sumheight = realConfigHeight - configHeight;

		boolean hasSoftwareKeys = sumwidth > 0 || sumheight > 0;

		return hasSoftwareKeys;
	}

	/**
	 * Multiplies HSV saturation by value, e.g. 0.5 halves it; the result is opaque, as in
	 * getDarkerColor.
	 */
	public static int changeColorSaturation(int color, float value) {
		float[] array = new float[3];
		Color.colorToHSV(color, array);
		// saturation component
		array[1] *= value;
		color = Color.HSVToColor(array);
		return color;
	}

	/**
	 * Strips trailing apostrophes one at a time until none remain: "rock'n'''" becomes "rock'n"
	 * and "''" becomes "". Leading and inner apostrophes stay; null or empty input is returned
	 * unchanged.
	 */
	public static String textCheck(String search) {
		if (!TextUtils.isEmpty(search)) {
			while (true) {
				int len = search.length();
				if (search.endsWith("'")) {
					len--;
					search = search.substring(0, len);
				} else {
					return search;
				}
			}
		}
		return search;
	}

	/**
	 * Returns 0 when no soft bar is detected or the system dimension is absent (getIdentifier
	 * returns 0 when not found).
	 */
	public static int getNavigationBarHeight(Context context) {
		if (Util.hasSoftNavigationBar(context)) {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return resources.getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	/**
	 * Blanks disallowed characters, collapses whitespace runs, then splits. "Hello, world!" gives
	 * "Hello world " and then ["Hello","world"], because String.split drops trailing empty
	 * strings, but ",a" gives ["", "a"]. Null or empty input returns null.
	 */
	public static String[] split(String text) {
		if (TextUtils.isEmpty(text)) return null;
		text = text.replaceAll(sSpecialCharaters, " ");
		text = text.replaceAll("\\s+", " ");
		return text.split(" ");
	}

	/**
	 * Replaces each disallowed character with its own space without collapsing, so "a,,b" becomes
	 * "a  b"; null or empty input returns null.
	 */
	public static String removeSpecialCharacter(String word) {
		if (TextUtils.isEmpty(word)) return null;
		return word.replaceAll(sSpecialCharaters, " ");
	}

	/**
	 * Splits on whitespace only and filters no characters; null or empty input returns null.
	 */
	public static String[] getWordsInString(String text) {
		if (TextUtils.isEmpty(text)) return null;
		text = text.replaceAll("\\s+", " ");
		return text.split(" ");
	}

	/**
	 * Like removeSpecialCharacter but keeps apostrophes and hyphens, using the extended class.
	 */
	public static String replaceSpecialCharacter(String word) {
		if (TextUtils.isEmpty(word)) return null;

		return word.replaceAll(sSpecialCharaters_ex, " ");
	}

	/**
	 * Maps lowercase Vietnamese vowels with diacritics and đ to their base letters, e.g. "tiếng
	 * việt" becomes "tieng viet"; uppercase forms such as "Đ" are not in the classes and stay as
	 * they are.
	 */
	public static String getStringWithoutAscent(String str) {
		if (TextUtils.isEmpty(str)) return str;
		String tmp = str;
		tmp = tmp.replaceAll("[áàảãạăằẳẵắặâầẩẫấậ]", "a");
		tmp = tmp.replaceAll("[đ]", "d");
		tmp = tmp.replaceAll("[èẻẽéẹêềểễếệ]", "e");
		tmp = tmp.replaceAll("[ìỉĩíị]", "i");
		tmp = tmp.replaceAll("[òỏõóọôồổỗốộơờởỡớợ]", "o");
		tmp = tmp.replaceAll("[ỳỷỹýỵ]", "y");
		tmp = tmp.replaceAll("[ùủũúụưừửữứự]", "u");
		return tmp;
	}

	/**
	 * Loads the resource and animates its drawable level up to 10000, the top of the level range
	 * that RotateDrawable maps onto its angle span, linearly every 700 ms and forever, which gives
	 * a continuous spin. No handle to the animator is returned. A resource that is not a
	 * RotateDrawable gives null.
	 */
	public static Drawable getRotateDrawable(final int pImageResourceId) {
		RotateDrawable rotateDrawable;
		try {
			rotateDrawable = (RotateDrawable) WorkbenchApp.getAppContext()
					.getResources().getDrawable(pImageResourceId);
			final ObjectAnimator valueAnimator = ObjectAnimator.ofInt(
					rotateDrawable, "level", new int[]{10000});
			valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
			valueAnimator.setInterpolator(new LinearInterpolator());
			valueAnimator.setDuration(700);
			valueAnimator.start();
			return rotateDrawable;
		} catch (final ClassCastException e) {
			return null;
		}
	}

	/**
	 * Compares ConstantState references rather than pixels, so it tells whether the view's
	 * drawable shares its state with this resource; a null context, view or drawable gives false.
	 */
	public static boolean checkImageResource(Context ctx, ImageView imageView, int imageResource) {
		boolean result = false;
		if (ctx != null && imageView != null && imageView.getDrawable() != null) {
			Resources resources = ctx.getResources();
			Drawable.ConstantState constantState =
					resources.getDrawable(imageResource, ctx.getTheme()).getConstantState();

			if (imageView.getDrawable().getConstantState() == constantState) {

				result = true;
			}
		}

		return result;
	}

	/**
	 * Instance variant with the same checks as the static checkAvailableText(Context, String);
	 * text must be non-null.
	 */
	final boolean checkAvailableText(String text, Application context) {
		ClipboardManager cbManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipDescription clipDes = cbManager.getPrimaryClipDescription();
		if (clipDes == null) {
			return false;
		} else if (clipDes.getLabel() != null && clipDes.getLabel().equals("Laban Dictionary")) {
			return false;
		} else if (!clipDes.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
				!clipDes.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
			return false;
		}

		//Skip text without any letter
		boolean check = false;
		// Character.isLetter also accepts accented and non-Latin letters, so "123" is rejected and
		// "é1" passes.
		for (char c : text.toCharArray()) {
			if (Character.isLetter(c)) {
				check = true;
				break;
			}
		}
		if (check == false)
			return false;

		//Not translate website
		if (android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches())//Email
			return false;
		if (android.util.Patterns.WEB_URL.matcher(text).matches())                  // Web link
			return false;
		if (android.util.Patterns.PHONE.matcher(text).matches()) //Phone number
			return false;

		//If copy the # text
		if (text.startsWith("#"))
			return false;

		return true;
	}

	/**
	 * Rebuilds the catalogue state from ExtraDictDbManager. The first dictionary met for each type
	 * supplies that type's names and triggers one query for its active dictionaries and one for
	 * all of them. Any exception is printed and swallowed, which can leave the fields cleared but
	 * only partly refilled.
	 */
	public static void reloadDictStoreList() {
		try {
			mDictsList.clear();
			mActiveDicts.clear();
			mStoreDicts.clear();

			dictTypeIds.clear();
			dictTypeNamesEV.clear();
			dictTypeNamesVE.clear();

			List<DictStoreItem> activeDicts = null;
			List<DictStoreItem> allDicts = null;

			// Runs before every read below.
			ExtraDictDbManager.getInstance().refresh();

			mDictsList = ExtraDictDbManager.getInstance().getAll();

			if (!mDictsList.isEmpty()) {
				for (int i = 0; i < mDictsList.size(); i++) {
					// Keeps one entry per type: dictionaries A (type 1), B (type 1) and C (type 2)
					// give dictTypeIds [1, 2], with names taken from A and C.
					if (!Util.contain(dictTypeIds, mDictsList.get(i).getType())) {
						activeDicts = ExtraDictDbManager.getInstance().getActiveDictsByType(
								mDictsList.get(i).getType());
						allDicts = ExtraDictDbManager.getInstance().getDictsByType(
								mDictsList.get(i).getType());

						dictTypeIds.add(mDictsList.get(i).getType());
						dictTypeNamesEV.add(mDictsList.get(i).getLanguageEV());
						dictTypeNamesVE.add(mDictsList.get(i).getLanguageVE());

						mActiveDicts.put(mDictsList.get(i).getType(), activeDicts);

						mStoreDicts.put(mDictsList.get(i).getType(), allDicts);
					}
				}
				// If the stored active type was not loaded, the app falls back to type 0 with
				// source/destination 0 and 1; this check is skipped when the database returned no
				// dictionaries.
				if (!mActiveDicts.containsKey(WorkbenchApp.getActiveType())) {
					WorkbenchApp.setActiveType(0);
					WorkbenchApp.setSrcDesDict(0, 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns true on the first equal value.
	 */
	public static boolean contain(List<Integer> list, int type) {
		boolean contain = false;
		for (int i : list) {
			if (i == type) {
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Matches by getId() rather than by object identity.
	 */
	public static boolean contain(List<DictStoreItem> list, DictStoreItem dictStoreItem) {
		boolean contain = false;
		for (DictStoreItem item : list) {
			if (item.getId() == dictStoreItem.getId()) {
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Compares dictId with each entry's getType() and returns the display-language name of the
	 * first match; an "en" display language (any case) picks the EV name, any other picks the VE
	 * name, and no match gives "".
	 */
	public static String getDictNameByDictId(int dictId) {
		String dictName = "";
		for (int j = 0; j < Util.mDictsList.size(); j++) {
			DictStoreItem dict = Util.mDictsList.get(j);
			if (dict.getType() == dictId) {
				if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
					dictName = dict.getLanguageEV();
				} else {
					dictName = dict.getLanguageVE();
				}
				break;
			}
		}
		return dictName;
	}

	/**
	 * Starts at most one download per call, and only when the service is idle, the queue is
	 * non-empty and the network is connected. The item is recorded in the service before
	 * startDownload and removed from the queue afterwards. A call made while a download runs does
	 * nothing, so the queue only advances when this is called again.
	 */
	public static void downloadQueue(Activity context) {
		if (!DownloadDictService.isWorking() && !Util.queueDicts.isEmpty()
				&& WorkbenchApp.isNetworkConnected(context)) {
			DownloadDictService.mDownloadingDictItem = Util.queueDicts.get(0);
			DownloadDictService.startDownload(context, Util.queueDicts.get(0).getId());
			Util.queueDicts.remove(0);
		}
	}

	/**
	 * Reads the parallel lists that reloadDictStoreList filled and builds, per type, a copied list
	 * keyed by both its EV and its VE name. If two types share a name, the later one replaces the
	 * earlier entry. Exceptions are printed and swallowed.
	 */
	public static void loadDictNameType() {
		try {
			dictsEV.clear();
			dictsVE.clear();

			for (int i = 0; i < dictTypeIds.size(); i++) {
				List<DictStoreItem> list = getDictsByTypeforSection(dictTypeIds.get(i));
				ArrayList<DictStoreItem> listItem = new ArrayList<DictStoreItem>();
				for (int j = 0; j < list.size(); j++)
					listItem.add(list.get(j));
				dictsEV.put(dictTypeNamesEV.get(i), listItem);
				dictsVE.put(dictTypeNamesVE.get(i), listItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes duplicates while keeping first occurrences in their original order; nothing is
	 * sorted. Since && binds tighter than ||, two items are duplicates when their words are equal
	 * (case-sensitive) and their dict types match or are both 0 or 2. For example, ("go",0),
	 * ("go",2), ("go",1) gives ("go",0), ("go",1). Null input gives an empty list.
	 */
	public static List<WordContent> sortList(List<WordContent> listItems) {

		List<WordContent> words = new ArrayList<>();
		if (listItems != null) {
			for (WordContent item : listItems) {
				boolean valueAdd = false;
				String word = item.getWord();
				for (WordContent itemActive : words) {
					boolean valueEq = false;
					if (itemActive.getDictType() == item.getDictType() ||
							(itemActive.getDictType() == 0 || itemActive.getDictType() == 2) &&
									(item.getDictType() == 0 || item.getDictType() == 2)) {
						valueEq = true;
					}
					if (itemActive.getWord().equals(word) && valueEq) {
						valueAdd = true;
						break;
					}
				}
				if (!valueAdd) {
					words.add(item);
				}
			}
		}
		return words;
	}

	/**
	 * Returns every dictionary of the type, unlike getDictsByType below, which returns only the
	 * active ones.
	 */
	public static List<DictStoreItem> getDictsByTypeforSection(
			int type) {

		List<DictStoreItem> listItems = ExtraDictDbManager.getInstance()
				.getDictsByType(type);
		return listItems;
	}

	public static List<DictStoreItem> getDictsByType(
			int type) {

		List<DictStoreItem> activeDicts = ExtraDictDbManager.getInstance().getActiveDictsByType(
				type);
		return activeDicts;
	}

	/**
	 * Passes dec before src to the manager, stores the result in changedDicts and reports whether
	 * it is non-empty.
	 */
	public static boolean checkExistDesDict(int src, int dec) {
		changedDicts = ExtraDictDbManager.getInstance().getDictsBySrcDect(dec, src);
		if (changedDicts != null && changedDicts.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as checkExistDesDict but uses the manager's word-view query.
	 */
	public static boolean checkExistDesDictWordView(int src, int dec) {
		changedDicts = ExtraDictDbManager.getInstance().getDictsBySrcDectWordView(dec, src);
		if (changedDicts != null && changedDicts.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs codes 0 to 5 under their state names at error level; any other code logs nothing.
	 */
	public static void LogState(String str, int state) {
		switch (state) {
			case 0:
				Log.e("LogState", str + "  STATE_NONE");
				break;
			case 1:
				Log.e("LogState", str + "  STATE_DOWNLOADING");
				break;
			case 2:
				Log.e("LogState", str + "  STATE_HAS_ZIP_FILE");
				break;
			case 3:
				Log.e("LogState", str + "  STATE_EXTRACTING");
				break;
			case 4:
				Log.e("LogState", str + "  STATE_DONE");
				break;
			case 5:
				Log.e("LogState", str + "  STATE_WAITING");
				break;
			default:
				break;
		}
	}

	/**
	 * Divides by screen density, e.g. 48 px at density 2.0 gives 24 dp.
	 */
	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Inverse of dpFromPx: 24 dp at density 2.0 gives 48 px.
	 */
	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True when the package's last update time differs from its first install time, meaning it has
	 * been updated since install; an unknown package name gives false.
	 */
	public static boolean isInstallFromUpdate(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
					!= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decides whether copied text should be acted on. It rejects an absent clip, a clip with the
	 * fixed label, and a clip that is neither plain text nor HTML. It then rejects text with no
	 * letter, text that is wholly an email address, URL or phone number, and text starting with
	 * '#'; text must be non-null.
	 */
	public static boolean checkAvailableText(Context context, String text) {
		ClipboardManager cbManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipDescription clipDes = cbManager.getPrimaryClipDescription();
		if (clipDes == null) {
			return false;
		} else if (clipDes.getLabel() != null && clipDes.getLabel().equals("Laban Dictionary")) {
			return false;
		} else if (!clipDes.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
				!clipDes.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
			return false;
		}

		//Skip text without any letter
		boolean check = false;
		for (char c : text.toCharArray()) {
			if (Character.isLetter(c)) {
				check = true;
				break;
			}
		}
		if (!check)
			return false;

		//Not translate website
		if (android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches())//Email
			return false;
		if (android.util.Patterns.WEB_URL.matcher(text).matches())                  // Web link
			return false;
		if (android.util.Patterns.PHONE.matcher(text).matches()) //Phone number
			return false;

		//If copy the # text
		if (text.startsWith("#"))
			return false;

		return true;
	}
}
