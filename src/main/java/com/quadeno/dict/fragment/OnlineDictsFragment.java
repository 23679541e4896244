/*
 * Fetches the dictionary store catalogue as JSON and shows it in an expandable list, grouped by
 * dictionary type. initViews wires the views and either starts AsyncTaskParseJson when the device
 * is online or calls loadAdapter, which reuses whatever an earlier fetch left in the static Util
 * maps. The task empties the shared lists and Util maps on the UI thread, then sorts each server
 * entry into an update list or a new list on a worker thread and publishes both into Util. Last,
 * it shows the list, an empty state or a no-connection panel. updateView repaints the download
 * icon of the visible row whose dictionary DownloadDictService is handling, using the service's
 * static status and percent.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.quadeno.dict.adapter.DictStoreAdapter;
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
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.service.DownloadDictService;
import com.quadeno.dict.util.JSONParser;
import com.quadeno.dict.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDictsFragment extends Fragment {
	private StoreActivity mActivity;
	private ExpandableListView mLVDictStore;
	private DictStoreAdapter mAdapter;
	private LinearLayout mLLNoInternet;
	private Button mBtnTry;
	private ImageView mIVIcon;
	private TextView mTVtext1;
	private TextView mTVtext2;
	private View mLoadingView;
	/**
	 * Entries that have a local record whose installed version is below the server's max version,
	 * flagged active; run published as Util.updateDictsList and shown under one update group in
	 * both maps.
	 */
	private final ArrayList<DictStoreItem> updateDictList = new ArrayList<DictStoreItem>();
	/**
	 * Every parsed entry, whatever its category; Util.allDictsList is pointed at this same list
	 * object.
	 */
	private final List<DictStoreItem> allDicts = new ArrayList<DictStoreItem>();
	/**
	 * Group names in first-seen type order, from "type_name_en"; index t names the t-th distinct
	 * type id collected in doInBackground.
	 */
	public List<String> dictTypeNamesEV = new ArrayList<String>();
	/**
	 * Same as dictTypeNamesEV but from "type_name_vi", kept at the same indexes.
	 */
	public List<String> dictTypeNamesVE = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Hands the fragment tag to the activity before building the views, then initViews runs,
		// which may start a fetch straight away.
		View view = inflater.inflate(R.layout.fragment_store, container, false);
		String tag = getTag();
		((StoreActivity) getActivity()).setOnlineFragment(tag);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (StoreActivity) activity;
	}

	private void initViews(View view) {
		mLVDictStore = view.findViewById(R.id.lvDicts);

		// Setting the divider resets the list's divider height, so the 2-pixel height has to be
		// set after it.
		mLVDictStore.setDivider(null);
		mLVDictStore.setDividerHeight(2);
		mLLNoInternet = view.findViewById(R.id.view_no_connection);
		mBtnTry = view.findViewById(R.id.tryagain);
		// Rechecks connectivity on each tap; only a connected device hides the panel and starts a
		// new fetch.
		mBtnTry.setOnClickListener(v -> {
			if (WorkbenchApp.isNetworkConnected(mActivity)) {
				mLLNoInternet.setVisibility(View.GONE);
				mLVDictStore.setVisibility(View.VISIBLE);
				new AsyncTaskParseJson().execute();
			} else {
				mLLNoInternet.setVisibility(View.VISIBLE);
				mLVDictStore.setVisibility(View.GONE);
			}
		});
		mIVIcon = view.findViewById(R.id.store_iv_icon);
		mTVtext1 = view.findViewById(R.id.store_tv1);
		mTVtext2 = view.findViewById(R.id.store_tv2);
		mLoadingView = view.findViewById(R.id.flLoadingView);
		mAdapter = new DictStoreAdapter(mActivity);

		// Scrolling rebinds rows, so while the download service is working, the visible icons are
		// repainted from its current state when scrolling starts or stops.
		mLVDictStore.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mActivity.runOnUiThread(() -> {
					boolean mIsWorking = DownloadDictService.isWorking();
					if (mIsWorking && DownloadDictService.mDownloadingDictItem != null) {
						updateView();
					}
				});

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});

		// Offline start falls back to the dictionaries cached in Util by an earlier fetch, or to
		// the no-connection panel if there are none.
		if (WorkbenchApp.isNetworkConnected(mActivity)) {
			new AsyncTaskParseJson().execute();
		} else {
			loadAdapter();
		}
		DownloadDictService.sIsAppClosed = false;
	}

	/**
	 * Rebuilds the list from the static Util maps without touching the network. The emptiness test
	 * reads only the EV map, and it returns early only when both views exist.
	 */
	public void loadAdapter() {
		if (Util.dictsEVon.size() < 1 && mLLNoInternet != null && mLVDictStore != null) {
			mLLNoInternet.setVisibility(View.VISIBLE);
			mLVDictStore.setVisibility(View.GONE);
			return;
		}
		mActivity.runOnUiThread(() -> {
			// "en" in any letter case selects the EV map; every other display language selects the
			// VE map.
			if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")){
				mAdapter.setData(Util.dictsEVon);
			}else {
				mAdapter.setData(Util.dictsVEon);
			}
		});

		mLVDictStore.setAdapter(mAdapter);
		try {
			// Every group is expanded so all sections open; an exception during expansion is
			// logged and the rest of the setup continues.
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				mLVDictStore.expandGroup(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning false leaves expand and collapse to the list itself; the action is logged only
		// when the clicked group is not expanded at click time.
		mLVDictStore.setOnGroupClickListener((parent, v, groupPosition, id) -> {
			if (!parent.isGroupExpanded(groupPosition)) {
				ActionLogger.log(mActivity, ActionLogCode.ACTIONLOG_STORE_ONLINE_GROUP_COLLAPSE);
			}
			return false;
		});
		mActivity.runOnUiThread(() -> {
			mAdapter.notifyDataSetChanged();
			mActivity.resetSearchAdapter();
		});
	}

	/**
	 * Marks one visible row with the queue icon. indexObject is a flat list position, e.g. 12 with
	 * first visible position 9 gives child 3; a row off screen yields null and is left alone.
	 */
	public void updateWaiting(int indexObject) {
		int visiblePosition = indexObject - mLVDictStore.getFirstVisiblePosition();
		View view = mLVDictStore.getChildAt(visiblePosition);
		if (view == null) // in case view out of screen
			return;
		ImageView controlBtn = view.findViewById(R.id.ivFuntion);
		if (controlBtn != null) {
			controlBtn.setImageResource(R.drawable.icon_queue);
		}
	}

	/**
	 * Walks the visible rows and, for the child row whose id text matches the dictionary the
	 * download service is handling, picks an icon from that item's download status.
	 */
	public void updateView() {
		if (mLVDictStore != null) {
			// Mark the position at first, then go backwards
			int firstVisiblePosition = mLVDictStore.getFirstVisiblePosition();
			// Holds an offset from the first visible row, not a position: first 5 and last 12 give
			// 7, so i runs 7..0 over positions 12..5.
			int lastVisiblePosition = mLVDictStore.getLastVisiblePosition() - firstVisiblePosition;
			for (int i = lastVisiblePosition; i >= 0; i--) {
				View v = mLVDictStore.getChildAt(i);

				if (v == null) {
					Log.d("", "getChildAt didn't retrieve a non-null view");
				} else {
					ImageView ibFunction = v.findViewById(R.id.ivFuntion);
					TextView tvDictId = v.findViewById(R.id.tvDictId);

					int position = firstVisiblePosition + i;

					// Convert the flat list position to a packed ExpandableListView position
					long expPosition = mLVDictStore.getExpandableListPosition(position);
					// Figure out if we're dealing with a group or child
					int itemType = ExpandableListView.getPackedPositionType(expPosition);

					if (itemType == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
						Log.d("", "Packed position type was null.");
						continue;
					}
					ExpandableListView.getPackedPositionGroup(expPosition);

					// only dictionary rows (children) show a download state
					if (itemType != ExpandableListView.PACKED_POSITION_TYPE_CHILD || tvDictId == null
							|| "".equalsIgnoreCase(tvDictId.getText().toString())) {
						continue;
					}
					String currentDictId = tvDictId.getText().toString();
					// The row keeps the id as text, so the service item's numeric id is compared
					// as a string.
					if (DownloadDictService.mDownloadingDictItem != null
							&& String.valueOf(DownloadDictService.mDownloadingDictItem.getId()).equalsIgnoreCase(currentDictId)) {
						if (ibFunction != null) {
							// check Dict status
							switch (DownloadDictService.mDownloadingDictItem
									.getDownloadStatus()) {
								case 0:
									ibFunction.setImageResource(R.drawable.icon_download);
									break;
								case 1: {
									int percent = DownloadDictService.sDownloadPercent;
									// Percent is bucketed upward in steps of ten, e.g. 37 gives
									// ic_progress_40, 0 or below gives ic_progress_10, above 90
									// gives ic_progress_100.
									if (percent <= 10) {
										ibFunction.setImageResource(R.drawable.ic_progress_10);
									} else if (percent <= 20) {
										ibFunction.setImageResource(R.drawable.ic_progress_20);
									} else if (percent <= 30) {
										ibFunction.setImageResource(R.drawable.ic_progress_30);
									} else if (percent <= 40) {
										ibFunction.setImageResource(R.drawable.ic_progress_40);
									} else if (percent <= 50) {
										ibFunction.setImageResource(R.drawable.ic_progress_50);
									} else if (percent <= 60) {
										ibFunction.setImageResource(R.drawable.ic_progress_60);
									} else if (percent <= 70) {
										ibFunction.setImageResource(R.drawable.ic_progress_70);
									} else if (percent <= 80) {
										ibFunction.setImageResource(R.drawable.ic_progress_80);
									} else if (percent <= 90) {
										ibFunction.setImageResource(R.drawable.ic_progress_90);
									} else {
										ibFunction.setImageResource(R.drawable.ic_progress_100);
									}
									break;
								}
								case 4:
									ibFunction.setImageResource(R.drawable.icon_download);
									break;
								case 5:
									ibFunction.setImageResource(R.drawable.icon_queue);
									break;
								case 3:
									// The rotating drawable is set only when
									// Util.checkImageResource returns false for it.
									if (!Util.checkImageResource(mActivity, ibFunction,
											R.drawable.progress_circle_rotate)) {
										ibFunction.setImageDrawable(Util.getRotateDrawable(R.drawable.progress_circle_rotate));
									}
									break;
								default:
									if (!Util.checkImageResource(mActivity, ibFunction,
											R.drawable.progress_circle_rotate)) {
										ibFunction.setImageDrawable(Util.getRotateDrawable(R.drawable.progress_circle_rotate));
									}
									break;
							}
							// While the service reports extraction, the spinner replaces whatever
							// icon the status switch chose.
							if (DownloadDictService.isExtracting()) {
								if (!Util.checkImageResource(mActivity, ibFunction,
										R.drawable.progress_circle_rotate)) {
									ibFunction.setImageDrawable(Util.getRotateDrawable(R.drawable.progress_circle_rotate));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches and classifies the catalogue. onPreExecute and onPostExecute run on the UI thread,
	 * doInBackground on a worker thread; hasData records whether the server returned any JSON.
	 */
	public class AsyncTaskParseJson extends AsyncTask<String, String, String> {

		final String TAG = "AsyncTaskParseJson.java";
		boolean hasData = false;
		ArrayList<DictStoreItem> newDictList = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Util fields set by an earlier run refer to these same list objects, so clearing here
			// empties them too before the new data arrives.
			newDictList.clear();
			allDicts.clear();
			updateDictList.clear();
			dictTypeNamesEV.clear();
			dictTypeNamesVE.clear();
			Util.dictsEVon.clear();
			Util.dictsVEon.clear();
			if (mLoadingView != null) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// getting JSON from URL
				JSONParser jParser = new JSONParser();
				String url = "http://dl.dictstore.example/dict_store/dicts.json";
				// A response without "items" throws JSONException after hasData is set, so
				// onPostExecute shows the empty state rather than the no-connection panel.
				JSONObject json = jParser.getJSONFromUrl(url);
				if (json != null) {
					hasData = true;
					if (!json.isNull("dict_id")) {
						// The optional "dict_id" is stored as the store version.
						WorkbenchApp.getAppConfig().saveIntValue("key_dict_store_version", json.getInt("dict_id"));
					}

					JSONArray dictTypes = json.getJSONArray("items");
					// Getting Array of dictList
					if (dictTypes.length() != 0) {
						try {
							for (int i = 0; i < dictTypes.length(); i++) {
								// Each item describes one dictionary type; its names, short names
								// and src/des ids are copied onto every dictionary in its "dicts"
								// array.
								JSONObject onlDict = dictTypes.getJSONObject(i); // get dict names
								JSONArray dictList = onlDict.getJSONArray("dicts");
								if (dictList.length() != 0) {
									for (int j = 0; j < dictList.length(); j++) {
										try {
											JSONObject dict = dictList.getJSONObject(j);
											if (dict == null) {
												continue;
											}
											DictStoreItem storeItem = new DictStoreItem(dict);
											storeItem.setLanguageEV(onlDict.getString("type_name_en"));
											storeItem.setLanguageVE(onlDict.getString("type_name_vi"));
											storeItem.setShortLanguageEV(onlDict.getString("type_short_name_en"));
											storeItem.setShortLanguageVE(onlDict.getString("type_short_name_vi"));
											storeItem.setmSrcId(onlDict.getInt("src_id"));
											storeItem.setmDesId(onlDict.getInt("des_id"));
											allDicts.add(storeItem);
											// During extraction, the encrypted-data check is used
											// instead, and the item being extracted is never
											// treated as installed, so it lands in newDictList.
											boolean isExtracting = DownloadDictService.isExtracting();
											if (isExtracting) {
												if (DictManager.hasExtraDictDataWhenEncrypt(storeItem)
														&& DownloadDictService.mDownloadingDictItem.getId() != storeItem.getId()) {
													// check upgrade

													DictStoreItem localItem = ExtraDictDbManager.getInstance().get(storeItem.getId());
													// No local record, or installed version at or above
													// max (e.g. 5 vs 5), means no update; installed 3 vs
													// max 5 goes to the update list. Non-updates found
													// in Util.mDictsList appear in neither list.
													if (localItem == null || localItem.getInstalledVersion() >= storeItem.getMaxVersion()) {
														boolean hasToDelete = true;
														for (int k = 0; k < Util.mDictsList.size(); k++) {
															if (Util.mDictsList.get(k).getId() == storeItem.getId()) {
																hasToDelete = false;
																break;
															}
														}
														if (hasToDelete) {
															Log.e("hasToDelete", "hasToDelete " + storeItem.getDbFileName());
															// External storage under Android/data/<package> is
															// used unless the storage place is "internal" or no
															// external directory exists. isInsideFolder stops a
															// file name such as "../x.db" from deleting outside
															// that folder.
															String storePlace = WorkbenchApp.getStoragePlace();
															File extDir = FileUtilsHelper.getExternalStorageDirectory();
															if (!storePlace.equals("internal") && extDir != null) {
																String dbDir = extDir + "/Android/data/" + Controller.getInstance().getMainActivity().getPackageName();
																String dbPath = dbDir + File.separator + storeItem.getDbFileName();
																if (isInsideFolder(dbDir, dbPath)) {
																	FileUtilsHelper.deleteFile(dbPath);
																}
															} else {

																// INTERNAL_DB_PATH is joined with no separator, so
																// isInsideFolder accepts the path only if that
																// constant ends with one.
																String dbPath = AppConstants.INTERNAL_DB_PATH + storeItem.getDbFileName();
																if (isInsideFolder(AppConstants.INTERNAL_DB_PATH, dbPath)) {
																	FileUtilsHelper.deleteFile(dbPath);
																}
															}
														}
													} else {
														// add to updateDictList
														storeItem.setActive(true);
														updateDictList.add(storeItem);
													}
												} else {
													// add to newDictList
													newDictList.add(storeItem);
												}
											} else if (DictManager.hasExtraDictDatabase(storeItem)) {
												DictStoreItem localItem = ExtraDictDbManager.getInstance().get(storeItem.getId());
												if (localItem == null || localItem.getInstalledVersion() >= storeItem.getMaxVersion()) {
													boolean hasToDelete = true;
													for (int k = 0; k < Util.mDictsList.size(); k++) {
														if (Util.mDictsList.get(k).getId() == storeItem.getId()) {
															hasToDelete = false;
															break;
														}
													}
													if (hasToDelete) {
														Log.e("hasToDelete", "hasToDelete " + storeItem.getDbFileName());
														String storePlace = WorkbenchApp.getStoragePlace();
														File extDir = FileUtilsHelper.getExternalStorageDirectory();
														if (!storePlace.equals("internal") && extDir != null) {
															String dbDir = extDir + "/Android/data/" + Controller.getInstance().getMainActivity().getPackageName();
															String dbPath = dbDir + File.separator + storeItem.getDbFileName();
															if (isInsideFolder(dbDir, dbPath)) {
																FileUtilsHelper.deleteFile(dbPath);
															}
														} else {
															String dbPath = AppConstants.INTERNAL_DB_PATH + storeItem.getDbFileName();
															if (isInsideFolder(AppConstants.INTERNAL_DB_PATH, dbPath)) {
																FileUtilsHelper.deleteFile(dbPath);
															}
														}
													}
												} else {
													// add to updateDictList
													storeItem.setActive(true);
													updateDictList.add(storeItem);
												}
											} else {
												// add to newDictList
												newDictList.add(storeItem);
											}
										} catch (Exception e) {
											// skip the remaining dicts of this type
											e.printStackTrace();
											break;
										}
									}
								}
							}
							// Published by reference, so later clears in onPreExecute affect these
							// Util fields.
							Util.allDictsList = allDicts;
							Util.updateDictsList = updateDictList;
							// get dictionary type names
							List<Integer> dictIDs = new ArrayList<>();
							// Collects distinct type ids in first-seen order with one name pair
							// each, e.g. types 2, 5, 2 give ids [2, 5] named from the first
							// entries of types 2 and 5.
							if (!newDictList.isEmpty()) {
								for (int t = 0; t < newDictList.size(); t++) {
									int id = newDictList.get(t).getType();
									if (!Util.contain(dictIDs, id)) {
										dictIDs.add(id);
										dictTypeNamesEV.add(newDictList.get(t).getLanguageEV());
										dictTypeNamesVE.add(newDictList.get(t).getLanguageVE());
									}
								}
							}

							if (updateDictList.size() > 0) {
								// Both maps share the one updateDictList object under their own
								// group title.
								Util.dictsEVon.put("Update Dictionary", updateDictList);
								Util.dictsVEon.put("Từ Điển Cập Nhật", updateDictList);
							}
							// Each type's list is shared by both maps; two types with the same
							// name would overwrite each other's group.
							for (int t = 0; t < dictIDs.size(); t++) {
								int type_id = dictIDs.get(t);
								ArrayList<DictStoreItem> dicts = new ArrayList<>();
								for (int i = 0; i < newDictList.size(); i++) {
									if (newDictList.get(i).getType() == type_id) {
										dicts.add(newDictList.get(i));
									}
								}
								Util.dictsEVon.put(dictTypeNamesEV.get(t), dicts);
								Util.dictsVEon.put(dictTypeNamesVE.get(t), dicts);
							}

							Util.newList = newDictList;
							// setData is posted to the UI thread because this code runs on the
							// worker thread.
							mActivity.runOnUiThread(() -> {
								if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")){
									mAdapter.setData(Util.dictsEVon);
								}else {
									mAdapter.setData(Util.dictsVEon);
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// Clears the loading view, derives Util.hasUpdate from the published update list,
			// refreshes the local tab if asked, then starts the download queue.
			if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
				mLoadingView.setVisibility(View.GONE);
			}
			Util.hasUpdate = Util.updateDictsList != null && !Util.updateDictsList.isEmpty();
			if (Util.hasAddLocal) {
				Util.hasAddLocal = false;
				mActivity.updateLocalTab();
			}
			Util.downloadQueue(getActivity());
			if (hasData) {
				// Data with nothing new and no updates shows the empty-state panel without a retry
				// button. Otherwise the panel texts are reset to the no-connection wording for
				// later failures.
				if (newDictList.size() == 0 && !Util.hasUpdate) {
					mLLNoInternet.setVisibility(View.VISIBLE);
					mLVDictStore.setVisibility(View.GONE);
					mIVIcon.setImageResource(R.drawable.icon_emptystate);
					mTVtext1.setText(R.string.store_empty1);
					mTVtext2.setText(R.string.store_empty2);
					mBtnTry.setVisibility(View.GONE);
				} else {
					mLLNoInternet.setVisibility(View.GONE);
					mLVDictStore.setVisibility(View.VISIBLE);
					mIVIcon.setImageResource(R.drawable.icon_noconnection);
					mTVtext1.setText(R.string.store_no_connect1);
					mTVtext2.setText(R.string.store_no_connect2);
				}
				mLVDictStore.setAdapter(mAdapter);
				try {
					for (int i = 0; i < mAdapter.getGroupCount(); i++) {
						mLVDictStore.expandGroup(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mActivity.runOnUiThread(() -> {
					mAdapter.notifyDataSetChanged();
					mActivity.resetSearchAdapter();
				});
			} else {
				mLLNoInternet.setVisibility(View.VISIBLE);
				mLVDictStore.setVisibility(View.GONE);
				mIVIcon.setImageResource(R.drawable.icon_noconnection);
				mTVtext1.setText(R.string.store_no_connect1);
				mTVtext2.setText(R.string.store_no_connect2);
				mBtnTry.setVisibility(View.VISIBLE);
			}
		}

	}

	public DictStoreAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Canonicalises both paths and requires the target to start with the folder plus a separator.
	 * "/data/db" and "/data/db/../x.db" give "/data/x.db", so the result is false. The folder
	 * itself also fails, an empty string is treated as ".", and IOException gives false.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
			String target = new File(path.isEmpty() ? "." : path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same online/offline switch as the retry button, skipped until the views and activity exist;
	 * any exception is logged and ignored.
	 */
	public void refreshList() {
		try {
			if (mLLNoInternet != null && mLVDictStore != null && mActivity != null) {
				if (WorkbenchApp.isNetworkConnected(mActivity)) {
					mLLNoInternet.setVisibility(View.GONE);
					mLVDictStore.setVisibility(View.VISIBLE);
					new AsyncTaskParseJson().execute();
				} else {
					mLLNoInternet.setVisibility(View.VISIBLE);
					mLVDictStore.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ExpandableListView getlv() {
		return mLVDictStore;
	}

}
