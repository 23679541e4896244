/*
 * Keeps the open dictionary databases and answers word lookups against them. A lazily created
 * singleton holds a map from dictionary id to G2Dict and a shared LRU cache of results keyed by
 * word, '#' and dictionary id. The map is filled at construction from every type in
 * Util.dictTypeIds, and later through addDict or addDictByType. Lookup methods walk the store
 * items listed for a type in Util.mStoreDicts and return the first cached or non-null result. When
 * nothing matches, they fall through to related dictionaries and then to inflected base forms.
 * Static helpers check for dictionary files on storage and build default metadata for the built-in
 * and downloadable dictionaries.
 */
package com.quadeno.dict.db;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.core.Inflector;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.helper.FileUtilsHelper;
import com.quadeno.dict.util.Util;
import com.quadeno.primary.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton entry point for dictionary lookups; the PrimaryKey contract is met by handing back the
 * PRIME_KEY constant unchanged.
 */
public class DictManager implements PrimaryKey{
	

	/**
	 * Used both as the initial capacity of the LinkedHashMap and as the size limit checked in
	 * removeEldestEntry.
	 */
	private static final int CACHE_MAX_SIZE = 100;
	
	/**
	 * Selectors for the index argument of query(int, int, String, int). QUERY_INDEX_FV has no case
	 * there, so it ends in the exact-match default like any unknown value.
	 */
	public static final int QUERY_INDEX_EXACT = 0;
	public static final int QUERY_INDEX_FIRST = 1;
	public static final int QUERY_INDEX_SECOND = 2;
	public static final int QUERY_INDEX_THIRD = 3;
	public static final int QUERY_INDEX_FOURTH = 4;
	public static final int QUERY_INDEX_CHINESE = 5;
    public static final int QUERY_INDEX_VE = 6;
    public static final int QUERY_INDEX_VE_2 = 7;
    public static final int QUERY_INDEX_FV = 8;
	
	private static DictManager sInstance = null;
	
	/**
	 * Registry from dictionary id to its open G2Dict. A lookup that finds no entry for an id skips
	 * that dictionary or returns null rather than failing.
	 */
	private final Map<Integer, G2Dict> mActiveDicts = new HashMap<Integer, G2Dict>();
	
	/**
	 * Keys are the word, '#' and the dictionary id, so "apple" in dictionary 2 is stored under
	 * "apple#2" and the same word in two dictionaries gets two entries.
	 */
	private final LinkedHashMap<String, WordContent> mWordsCache;
	
	  private static final String PRIME_KEY = "ijrWbHzoBxIT4fqPSEoS7TFgroBKU6/M3LL";

	
	/**
	 * Creates the instance on first call while holding the class lock, so concurrent first callers
	 * build only one. The constructor opens dictionaries with the application context, so the app
	 * must be initialised before the first call.
	 */
	public static DictManager getInstance() {
		synchronized (DictManager.class) {
			if (sInstance == null){
				sInstance = new DictManager(WorkbenchApp.getAppContext());
			}
		}
		return sInstance;
	}
	
	/**
	 * Ids 0 and 1 are the built-in dictionaries and always count as present. For any other item,
	 * the database file name is checked under the internal database path when the storage place is
	 * "internal", otherwise under the external app-data directory.
	 */
	public static boolean hasExtraDictDataWhenEncrypt(DictStoreItem mDict){
		if(mDict.getId() == 0 || mDict.getId() == 1)
		{
			return true;
		}
		boolean isFlag = false;
		String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + WorkbenchApp.packageName + File.separator;

		isFlag = FileUtilsHelper.doesFileExist((WorkbenchApp.getStoragePlace().equals("internal")?AppConstants.INTERNAL_DB_PATH:path) + mDict.getDbFileName());
		// When the first check fails, the external app-data directory is checked as well, so a
		// file left there after switching to internal storage is still found.
		if(!isFlag){
			path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + WorkbenchApp.packageName + File.separator;
			isFlag = FileUtilsHelper.doesFileExist(path + mDict.getDbFileName());
		}
		return isFlag;
	}
	
	/**
	 * Same lookup order as hasExtraDictDataWhenEncrypt, but each call also hands the item's
	 * encrypt size and true to FileUtilsHelper.doesFileExist. The answer therefore depends on that
	 * helper's extra checks as well as on the path.
	 */
	public static boolean hasExtraDictDatabase(DictStoreItem mDict){
		if(mDict.getId() == 0 || mDict.getId() == 1)
		{
			return true;
		}
		
		boolean isFlag = false;
		String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + WorkbenchApp.packageName + File.separator;

		isFlag = FileUtilsHelper.doesFileExist((WorkbenchApp.getStoragePlace().equals("internal")?AppConstants.INTERNAL_DB_PATH:path) + mDict.getDbFileName(), mDict.getEncryptSize(), true);
		if(!isFlag){
			path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + WorkbenchApp.packageName + File.separator;
			isFlag = FileUtilsHelper.doesFileExist(path + mDict.getDbFileName(), mDict.getEncryptSize(), true);
		}
		return isFlag;
	}
	
	/**
	 * Only the external app-data directory is checked for the zip, passing the item's zip size and
	 * false. The package name comes from the app context here rather than from
	 * WorkbenchApp.packageName.
	 */
	public static boolean hasExtraDictZipFile(DictStoreItem extraDictStore){
		String path = "/Android/data/" + WorkbenchApp.getAppContext().getPackageName() + File.separator;
		boolean isFlag = FileUtilsHelper.doesFileExist(Environment.getExternalStorageDirectory().toString() + path + extraDictStore.getZipName(), extraDictStore.getZipSize(), false);
		return isFlag;
	}
	
	/**
	 * Builds metadata for the dictionaries known without the store list. Each case sets every
	 * field on a fresh DictStoreItem, including names and descriptions for both interface
	 * languages.
	 */
	public static DictStoreItem getDefaultDictInfo(int id){
		DictStoreItem newItem = new DictStoreItem();
		switch(id){
		// Built-in item with source id 1 and destination id 0, the reverse of case 0. It has no
		// download URL or zip name, so nothing is fetched for it.
		case 1://vngve
			newItem.setZipSize(9542338L);
			newItem.setEncryptSize(6935552L);
			newItem.setUnzipSize(1);
			newItem.setInstalledVersion(3);
			newItem.setDownloadUrl("");
			newItem.setmWords("39,282");
			newItem.setZipName("");
			newItem.setLanguageEV("Vie-Eng");
			newItem.setLanguageVE("Vi\u1ec7t-Anh");
			
			newItem.setShortLanguageEV("V-E");
			newItem.setShortLanguageVE("V-A");
			
			newItem.setNameEV("Laban Dictionary");
			newItem.setNameVE("T\u1eeb \u0111i\u1ec3n La B\u00e0n");
			newItem.setmShortNameEV("Laban");
			newItem.setmShortNameVE("La B\u00e0n");
			
			newItem.setDbFileName("vngve_e.db");
			newItem.setActive(true);
			newItem.setOrder(0);
			newItem.setId(1);
			newItem.setDownloadStatus(4);
			newItem.setmSrcId(1);
			newItem.setmDesId(0);
			newItem.setmDescEV("Official Laban Vietnamese-English Dictionary");
			newItem.setmDescVE("T\u1eeb \u0111i\u1ec3n Vi\u1ec7t-Anh La b\u00e0n");
			newItem.setType(1);
			break;
		// Built-in item with source id 0 and destination id 1. Its encrypt size of 37436416 bytes
		// is the largest of the four cases.
		case 0://vngev
			
			newItem.setZipSize(9542338L);
			newItem.setEncryptSize(37436416L);
			newItem.setUnzipSize(1);
			newItem.setInstalledVersion(6);
			newItem.setDownloadUrl("");
			newItem.setmWords("104,844");
			newItem.setZipName("");
			
			newItem.setLanguageEV("Eng-Vie");
			newItem.setLanguageVE("Anh-Vi\u1ec7t");

			newItem.setShortLanguageEV("E-V");
			newItem.setShortLanguageVE("A-V");
			
			newItem.setNameEV("Laban Dictionary");
			newItem.setNameVE("T\u1eeb \u0111i\u1ec3n La B\u00e0n");
			newItem.setmShortNameEV("Laban");
			newItem.setmShortNameVE("La B\u00e0n");
			
			newItem.setDbFileName("vngev_e.db");
			newItem.setActive(true);
			newItem.setOrder(0);
			newItem.setId(0);
			newItem.setDownloadStatus(4);
			newItem.setmSrcId(0);
			newItem.setmDesId(1);
			newItem.setmDescEV("Official Laban English-Vietnamese Dictionary");
			newItem.setmDescVE("T\u1eeb \u0111i\u1ec3n Anh-Vi\u1ec7t La B\u00e0n");
			newItem.setType(0);
			break;
		// Downloadable item. Source and destination ids are both 0, which lookup code treats as a
		// same-language dictionary, since srcDictId equals dstDictId.
		case 2:
			newItem.setZipSize(7606168L);
			newItem.setEncryptSize(23567360L);
			newItem.setUnzipSize(24586240L);
			newItem.setInstalledVersion(4);
			newItem.setDownloadUrl("http://files.example/extra/ee_v4.zip");
			newItem.setmWords("34,384");
			newItem.setZipName("ee_v4.zip");
			
			newItem.setLanguageEV("Eng-Eng");
			newItem.setLanguageVE("Anh-Anh");
			
			newItem.setShortLanguageEV("E-E");
			newItem.setShortLanguageVE("A-A");
			
			newItem.setNameEV("English-English Dictionary");
			newItem.setNameVE("T\u1eeb \u0111i\u1ec3n Anh-Anh");
			newItem.setmShortNameEV("ENG-ENG");
			newItem.setmShortNameVE("Anh-Anh");
			
			newItem.setDbFileName("vngee_e.db");
			newItem.setActive(true);
			newItem.setOrder(0);
			newItem.setId(2);
			newItem.setDownloadStatus(4);
			newItem.setmSrcId(0);
			newItem.setmDesId(0);
			newItem.setmDescEV("English-English Dictionary");
			newItem.setmDescVE("T\u1eeb \u0111i\u1ec3n Anh-Anh");
			newItem.setType(2);
			break;
		// The switch key 9 yields an item whose id field is 3 and whose order is 1. Code that
		// later looks the item up uses getId, not this key.
		case 9:
			newItem.setZipSize(2322120L);
			newItem.setEncryptSize(7645184L);
			newItem.setUnzipSize(6291456L);
			newItem.setInstalledVersion(2);
			newItem.setDownloadUrl("http://files.example/extra/synonym_v2.zip");
			newItem.setmWords("8,975");
			newItem.setZipName("synonym_v2.zip");
			
			newItem.setLanguageEV("Eng-Eng");
			newItem.setLanguageVE("Anh-Anh");
			
			newItem.setShortLanguageEV("E-E");
			newItem.setShortLanguageVE("A-A");
			
			newItem.setNameEV("English-English Synonym Dictionary");
			newItem.setNameVE("T\u1eeb \u0111i\u1ec3n Anh-Anh \u0111\u1ed3ng ngh\u0129a");
			newItem.setmShortNameEV("Synonym");
			newItem.setmShortNameVE("\u0110\u1ed3ng Ngh\u0129a");
			
			newItem.setDbFileName("vngsynonym_e.db");
			newItem.setActive(true);
			newItem.setOrder(1);
			newItem.setId(3);
			newItem.setDownloadStatus(4);
			newItem.setmSrcId(0);
			newItem.setmDesId(0);
			newItem.setmDescEV("Find the synonyms of words");
			newItem.setmDescVE("Tra t\u1eeb \u0111\u1ed3ng ngh\u0129a");
			newItem.setType(2);
			break;
		}
		// For an id with no case, the item is returned with no setter called, so every field holds
		// DictStoreItem's own defaults.
		return newItem;
	}
	
	/**
	 * Opens a G2Dict for each type listed in Util.dictTypeIds. That list and Util.mStoreDicts must
	 * already be filled, or the registry starts empty.
	 */
	private DictManager(Context context){
		for(int i = 0 ; i < Util.dictTypeIds.size() ; i++){
			addDictByType(context,Util.dictTypeIds.get(i));
		}
		// access-ordered LRU cache holding at most CACHE_MAX_SIZE words
		mWordsCache = new LinkedHashMap<String, WordContent>(CACHE_MAX_SIZE, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, WordContent> eldest) {
				// Runs after each put. The put that brings the size to 101 drops the entry read or
				// written least recently. containsKey does not change that order, but get and put
				// do.
				return size() > CACHE_MAX_SIZE;
			}
		};
	}
	
	/**
	 * Reports whether the id is registered, not whether its database file exists.
	 */
	public boolean exists(int dictId) {
		return mActiveDicts.containsKey(dictId);
	}
	
	/**
	 * Checks the cache under its lock and otherwise queries the registered G2Dict, caching only
	 * non-null results. The result is null when the id is unregistered or the word is absent. A
	 * miss is never cached, so asking again for an absent word queries the database again.
	 */
	public WordContent getWord(String word, int dictId){
		WordContent wordContent = null;
		synchronized(mWordsCache) {
			String key = word + "#" + dictId;
			if(!mWordsCache.containsKey(key)){
				G2Dict dict = mActiveDicts.get(dictId);
				if(dict != null) {
					wordContent = dict.query(word);
					if (wordContent != null)
						mWordsCache.put(key, wordContent);
					else
						return null;
				}
			}else{
				wordContent = mWordsCache.get(key); 
			}
		}
		return wordContent;
	}
	/**
	 * Shared between searches; reset at the start of each quick or related-word search and set by
	 * checkAndShowToast, so at most one toast appears per search.
	 */
	boolean hasShown = false;
	/**
	 * Tries the dictionaries of one type in list order and returns the first cached or non-null
	 * hit. It returns null when Util.mStoreDicts has no list for the type, or when no listed
	 * dictionary is registered or matches.
	 */
	public WordContent getWordByType(String word, int type){
		WordContent wordContent = null;
		List<DictStoreItem> mStoreDicts = Util.mStoreDicts.get(type);
		if(mStoreDicts != null){
			synchronized(mWordsCache) {
				for(DictStoreItem item: mStoreDicts){
					String key = word + "#" + item.getId();
					if(!mWordsCache.containsKey(key)){
						G2Dict dict = mActiveDicts.get(item.getId());
						if(dict != null) {
							// Type 7 dictionaries are searched with queryNonUnicode; all other
							// types use queryQS.
							if(type == 7)
								wordContent = dict.queryNonUnicode(word);
							else
								wordContent = dict.queryQS(word);
							if (wordContent != null)
								mWordsCache.put(key, wordContent);
							else
								continue;
						} else {
							continue;
						}
					}else{
						wordContent = mWordsCache.get(key); 
					}
					return wordContent;
				}
			}
		}
		return null;
	}
	
	/**
	 * Called between dictionary probes with the search start time. Any exception, such as one from
	 * a missing main activity, is caught and ignored, so the toast never stops a lookup.
	 */
	private void checkAndShowToast(long currentTime){
		try {
			long endTime = System.currentTimeMillis();
			// With a start time of 10000 ms, a call at 13500 ms is past the 3000 ms limit and
			// posts the toast. Every later call in the same search sees hasShown and does nothing.
			if (!hasShown && endTime - currentTime > 3000) {
				hasShown = true;
				
				// Toasts must be shown from the UI thread, while the caller may be on a search
				// thread, so the toast is posted to the main activity.
				Controller.getInstance().getMainActivity().runOnUiThread(()-> {
					Util.showToast(Controller.getInstance().getMainActivity(), R.string.title_searching,0);
				});
			}
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Resolves a word in stages and returns at the first hit. Cross and word-of-day searches probe
	 * the type's dictionaries and then related ones chosen through Util.checkExistDesDict and
	 * Util.changedDicts. Other search types ask a single dictionary directly. For types 0 and 2,
	 * base forms from the Inflector are tried last.
	 */
	public WordContent getWordQuickSearch(String word, MainActivity.SearchType searchType, int type){

		boolean checkVietnamese = Util.hasVietnamese(word);
		String wordTmp = word;
		WordContent wordContent = null;

		List<DictStoreItem> mStoreDicts = Util.mStoreDicts.get(type);
		// Source 0 and destination 1 are used when the type has no store list. When a list exists
		// it must be non-empty, because the ids come from its first item.
		int srcDictId = 0,dstDictId = 1;
		if(mStoreDicts != null){
			srcDictId = mStoreDicts.get(0).getmSrcId();
			dstDictId = mStoreDicts.get(0).getmDesId();
		}
		
		// The toast timer starts here, so the 3000 ms limit is measured from the beginning of this
		// search.
		hasShown = false;
		long currentTime = System.currentTimeMillis();
		
		if(searchType == MainActivity.SearchType.CROSS || searchType == MainActivity.SearchType.WORD_OF_DAYS){
			// Vietnamese input in a dictionary type other than 1, 5, 6 or 8 skips that type's own
			// list. It goes straight to the dictionaries of the type given by the first entry of
			// Util.changedDicts.
			if(checkVietnamese && type != 1 && type != 6 && type != 8 && type != 5) {
				// The lowercased form is also kept in wordTmp, so the inflection fallback below
				// sees the same spelling.
				word = word.toLowerCase();
				wordTmp = word;
				if(Util.checkExistDesDict(srcDictId, dstDictId))
				{
					int typeOfSrcDict = Util.changedDicts.get(0).getType();
					Log.e("getWordQuickSearch", "YXtype: " + typeOfSrcDict);

					List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts2){
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception E){
					}
				}
			}else{
				Log.e("getWordQuickSearch", "type : " + type);
				// Equal source and destination ids mean a same-language dictionary. Exceptions in
				// each stage are caught so the search moves on to the next stage.
				if(srcDictId == dstDictId){
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts){
								checkAndShowToast(currentTime);
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception e){
						
					}
					// A miss in a type 2 dictionary is retried against the type 0 dictionaries
					// before the inflection fallback.
					if(type == 2)
					{
						List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(0);
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts2){
									checkAndShowToast(currentTime);
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());
										
										if(dict != null) {
											wordContent = dict.queryQS(word);
											 if (wordContent != null)
											 mWordsCache.put(key, wordContent);
											 else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key); 
									}
									return wordContent;							
								}
							}
						}catch(Exception E){
						}
					
					}
					
				}else{
					// Bilingual type: the type's own dictionaries are tried first, then those tied
					// to the source language, then those tied to the destination language.
					Log.e("getWordQuickSearch", "typeXY : " + type);
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts){
								checkAndShowToast(currentTime);
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										if(type == 7)
											wordContent = dict.queryNonUnicode(word);
										else if(type == 5){
											// For type 5, a word containing æ, Æ, œ or Œ is looked
											// up with queryNonUnicode; any other word uses
											// queryQS.
											if(word.contains("\u00e6") || word.contains("\u00c6") || word.contains("\u0153") || word.contains("\u0152")){
												wordContent = dict.queryNonUnicode(word);
											}else
											wordContent = dict.queryQS(word);
										}else
											wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception e){
						
					}
					// Before searching the source-language dictionaries, each one is reopened
					// through addDict. This replaces any G2Dict already registered under that id.
					if(Util.checkExistDesDict(srcDictId, srcDictId)){
						DictStoreItem srcDic = Util.changedDicts.get(0);
						int typeOfSrcDict = srcDic.getType();
						Log.e("getWordQuickSearch", "XXtype: " + typeOfSrcDict);

						List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
						if(mStoreDicts2 != null) {
						
						for(DictStoreItem item : mStoreDicts2) {
							addDict(Controller.getInstance().getMainActivity(), item);
						}
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts2){
									checkAndShowToast(currentTime);
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());
										
										if(dict != null) {
											wordContent = dict.queryQS(word);
											 if (wordContent != null)
											 mWordsCache.put(key, wordContent);
											 else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key);
									}
									return wordContent;							
								}
								
							}
						}catch(Exception e){
							
						}
						}
					}
					checkAndShowToast(currentTime);
					// The last probe uses the type found through checkExistDesDict(srcDictId,
					// dstDictId) and picks the query method from that type, not from the caller's
					// type.
					if(Util.checkExistDesDict(srcDictId, dstDictId)){
					DictStoreItem desDic = Util.changedDicts.get(0);
					int typeOfSrcDict = desDic.getType();
					Log.e("getWordQuickSearch", "YXtype: " + typeOfSrcDict);

					List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts2){
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										if(typeOfSrcDict == 7)
											wordContent = dict.queryNonUnicode(word);
										else if(typeOfSrcDict == 5){
											if(word.contains("\u00e6") || word.contains("\u00c6") || word.contains("\u0153") || word.contains("\u0152")){
												wordContent = dict.queryNonUnicode(word);
											}else
											wordContent = dict.queryQS(word);
										}else
											wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception E){
					}
				}
				}
			}
			
		}else{
			// Other search types read one dictionary through getWord: id 0 for irregular verbs,
			// otherwise Util.mActiveDictId. A failure is printed and treated as not found.
			try {
				if(searchType == MainActivity.SearchType.IRRE_VERB){
					wordContent = getWord(word, 0);
				}else
					wordContent = getWord(word,Util.mActiveDictId);
			}catch (Exception e) {
				e.printStackTrace();
				wordContent = null;
			}
		}
		
		
		// Only types 0 and 2 reach the inflection fallback. It uses wordTmp, which is lowercased
		// only when the Vietnamese branch ran.
		if(wordContent == null && (type == 0 || type == 2)){
			Inflector ex = Inflector.getInstance();
			List<String> arrayString = ex.getAllPossibleInfinitives(wordTmp);
			// If the Inflector returns two candidates A and B for type 0, A is tried in every
			// section-0 dictionary and then every section-2 dictionary before B is tried. Type 2
			// reverses the section order.
			for(String tmp: arrayString){
				
				if(type == 0){
					List<DictStoreItem> storeItems = Util.getDictsByTypeforSection(0);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
					storeItems = Util.getDictsByTypeforSection(2);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
				}else{
					List<DictStoreItem> storeItems = Util.getDictsByTypeforSection(2);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
					storeItems = Util.getDictsByTypeforSection(0);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;
					}
					
				}
			}
			
		}
		return wordContent;
	}
	
	/**
	 * Follows the same staged search as getWordQuickSearch but checks related dictionaries with
	 * Util.checkExistDesDictWordView. It never queries type 7 dictionaries in the bilingual stages
	 * and adds a stage for type 1. Its inflection fallback also runs for every cross or
	 * word-of-day search, not only for types 0 and 2.
	 */
	public WordContent getWordOrRelatedWord(String word, MainActivity.SearchType searchType, int type){

		boolean checkVietnamese = Util.hasVietnamese(word);
		String wordTmp = word;
		WordContent wordContent = null;

		List<DictStoreItem> mStoreDicts = Util.mStoreDicts.get(type);
		int srcDictId = 0,dstDictId = 1;
		if(mStoreDicts != null){
			srcDictId = mStoreDicts.get(0).getmSrcId();
			dstDictId = mStoreDicts.get(0).getmDesId();
		}
		
		hasShown = false;
		long currentTime = System.currentTimeMillis();
		
		if(searchType == MainActivity.SearchType.CROSS || searchType == MainActivity.SearchType.WORD_OF_DAYS){
			if(checkVietnamese && type != 1 && type != 6 && type != 8 && type != 5) {
				word = word.toLowerCase();
				wordTmp = word;
				if(Util.checkExistDesDictWordView(srcDictId, dstDictId))
				{
					int typeOfSrcDict = Util.changedDicts.get(0).getType();
					Log.e("getWordOrRelatedWord", "YXtype: " + typeOfSrcDict);

					List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts2){
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										// Logs the database path of each dictionary actually
										// queried in this stage.
										Log.e("DictManager", dict.getDatabase().getPath());
										wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception E){
					}
				}
			}else{
				Log.e("getWordOrRelatedWord", "type : " + type);
				if(srcDictId == dstDictId){
					try {
						synchronized(mWordsCache) {
							for(DictStoreItem item: mStoreDicts){
								checkAndShowToast(currentTime);
								String key = word + "#" + item.getId();
								if(!mWordsCache.containsKey(key)){
									G2Dict dict = mActiveDicts.get(item.getId());
									
									if(dict != null) {
										wordContent = dict.queryQS(word);
										 if (wordContent != null)
										 mWordsCache.put(key, wordContent);
										 else
											continue;
									} else {
										continue;
									}
								}else{
									wordContent = mWordsCache.get(key); 
								}
								return wordContent;							
							}
						}
					}catch(Exception e){
						
					}
					if(type == 2)
					{
						List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(0);
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts2){
									checkAndShowToast(currentTime);
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());
										
										if(dict != null) {
											wordContent = dict.queryQS(word);
											 if (wordContent != null)
											 mWordsCache.put(key, wordContent);
											 else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key); 
									}
									return wordContent;							
								}
							}
						}catch(Exception E){
						}
					
					}
					
				}else{
					// A type 7 caller skips its own dictionaries here and continues with the
					// source- and destination-language stages.
					if(type != 7) {
					Log.e("getWordOrRelatedWord", "typeXY : " + type);
					try {
						synchronized(mWordsCache) {
							for (DictStoreItem item : mStoreDicts) {
								checkAndShowToast(currentTime);
								String key = word + "#" + item.getId();
								if (!mWordsCache.containsKey(key)) {
									G2Dict dict = mActiveDicts.get(item.getId());

									if (dict != null) {
										if (type == 5) {
											if (word.contains("\u00e6") || word.contains("\u00c6") || word.contains("\u0153") || word.contains("\u0152")) {
												wordContent = dict.queryNonUnicode(word);
											} else
												wordContent = dict.queryQS(word);
										} else
											wordContent = dict.queryQS(word);
										if (wordContent != null)
											mWordsCache.put(key, wordContent);
										else
											continue;
									} else {
										continue;
									}
								} else {
									wordContent = mWordsCache.get(key);
								}
								return wordContent;
							}
						}
					} catch(Exception e){
					}
					}
					if(Util.checkExistDesDictWordView(srcDictId, srcDictId)){
						int typeOfSrcDict = Util.changedDicts.get(0).getType();
						Log.e("getWordOrRelatedWord", "XXtype: " + typeOfSrcDict);

						// mStoreDicts is replaced here, so later code in this branch works on the
						// source-language list rather than the caller's list.
						mStoreDicts = Util.mStoreDicts.get(typeOfSrcDict);
						if(mStoreDicts != null) {

						for(DictStoreItem item : mStoreDicts){
							addDict(Controller.getInstance().getMainActivity(), item);
						}
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts){
									checkAndShowToast(currentTime);
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());

										if(dict != null) {
											wordContent = dict.queryQS(word);
											if (wordContent != null)
												mWordsCache.put(key, wordContent);
											else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key);
									}
									return wordContent;							
								}

							}
						}catch(Exception e){

						}
						}
					}
					checkAndShowToast(currentTime);
					if(Util.checkExistDesDictWordView(srcDictId, dstDictId)){
					int typeOfSrcDict = Util.changedDicts.get(0).getType();
					Log.e("getWordOrRelatedWord", "YXtype: " + typeOfSrcDict);

					// When the destination-language dictionaries are of type 7, this stage is
					// skipped entirely.
					if(typeOfSrcDict != 7) {
						List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts2){
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());

										if(dict != null) {
											Log.e("DictManager", dict.getDatabase().getPath());
											if (typeOfSrcDict == 5) {
												if (word.contains("\u00e6") || word.contains("\u00c6") || word.contains("\u0153") || word.contains("\u0152")) {
													wordContent = dict.queryNonUnicode(word);
												} else
													wordContent = dict.queryQS(word);
											} else
												wordContent = dict.queryQS(word);
											if (wordContent != null)
												mWordsCache.put(key, wordContent);
											else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key);
									}
									return wordContent;
								}
							}
						}catch(Exception E){
						}
					}
				}
					// Type 1 lookups get one more stage, using the dictionaries chosen by
					// Util.checkExistDesDict(0, 0), which runs after every bilingual stage above
					// has missed.
					if(type == 1 && Util.checkExistDesDict(0, 0)){
						int typeOfSrcDict = Util.changedDicts.get(0).getType();
						Log.e("getWordOrRelatedWord", "YYtype: " + typeOfSrcDict);

						List<DictStoreItem> mStoreDicts2 = Util.mStoreDicts.get(typeOfSrcDict);
						try {
							synchronized(mWordsCache) {
								for(DictStoreItem item: mStoreDicts2){
									String key = word + "#" + item.getId();
									if(!mWordsCache.containsKey(key)){
										G2Dict dict = mActiveDicts.get(item.getId());

										if(dict != null) {
											Log.e("DictManager", dict.getDatabase().getPath());
											wordContent = dict.queryQS(word);
											if (wordContent != null)
												mWordsCache.put(key, wordContent);
											else
												continue;
										} else {
											continue;
										}
									}else{
										wordContent = mWordsCache.get(key);
									}
									return wordContent;
								}
							}
						}catch(Exception E){
						}
					}
				}

			}
		}else{
			try {
				if(searchType == MainActivity.SearchType.IRRE_VERB){
					wordContent = getWord(word, 0);
				}else
					wordContent = getWord(word,Util.mActiveDictId);
			}catch (Exception e) {
				e.printStackTrace();
				wordContent = null;
			}
		}
		
		
		// Unlike getWordQuickSearch, any cross or word-of-day search with no result reaches the
		// fallback. Type 0 tries section 0 then section 2, and every other type tries section 2
		// then section 0.
		if(wordContent == null && (searchType == MainActivity.SearchType.CROSS || searchType == MainActivity.SearchType.WORD_OF_DAYS || type == 0 || type == 2)){
			Inflector ex = Inflector.getInstance();

			List<String> arrayString = ex.getAllPossibleInfinitives(wordTmp);
			for(String tmp: arrayString){
				
				if(type == 0){
					List<DictStoreItem> storeItems = Util.getDictsByTypeforSection(0);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
					storeItems = Util.getDictsByTypeforSection(2);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
				}else{
					List<DictStoreItem> storeItems = Util.getDictsByTypeforSection(2);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;;
					}
					storeItems = Util.getDictsByTypeforSection(0);
					for(DictStoreItem item : storeItems){
						wordContent = getWord(tmp, item.getId());
						if(wordContent != null)
							return wordContent;
					}
					
				}
			}
			
		}
		return wordContent;
	}
	
	/**
	 * Puts a result into the shared cache under its own word and dictionary id, so a later getWord
	 * for that pair returns it without querying. Null results and empty words are ignored.
	 */
	public void cacheWord(WordContent wordContent){
		if (wordContent == null || TextUtils.isEmpty(wordContent.getWord()))
			return;
		synchronized(mWordsCache) {
			String key = wordContent.getWord() + "#" + wordContent.getDictId();
			mWordsCache.put(key, wordContent);
		}
	}
	
	/**
	 * Forwards the interrupt to the registered G2Dict for the id; an unregistered id does nothing.
	 */
	public void interrupt(int dictId) {
		G2Dict search = mActiveDicts.get(dictId);	
		if(null!=search){
			search.interrupt();
		}
	}
	
	/**
	 * Registers a G2Dict for each store item of the type whose id is not yet registered. Existing
	 * instances are kept, so calling it twice opens nothing new.
	 */
	public void addDictByType(Context context, int type) {
		List<DictStoreItem> mStoreDicts = Util.mStoreDicts.get(type);
		if(mStoreDicts != null){
			for(int i = 0 ; i < mStoreDicts.size(); i++){
				DictStoreItem item = mStoreDicts.get(i);
				if(!mActiveDicts.containsKey(item.getId())){
					mActiveDicts.put(item.getId(), new G2Dict(context, item));
				}
			}	
		}
	}
	/**
	 * Always creates a new G2Dict and puts it over any instance already registered under the same
	 * id.
	 */
	public void addDict( Context context, DictStoreItem items) {
		mActiveDicts.put(items.getId(), new G2Dict(context,items));
	}
	/**
	 * Empties only the registry. The word cache is kept, so cached entries still answer getWord
	 * for ids that are no longer registered.
	 */
	public void clearDict() {
		mActiveDicts.clear();
	}
	
	/**
	 * Runs a list query on one dictionary without touching the cache. For example, dictionary 0
	 * with index 1, word "  cat " and size 10 becomes query1stTime("cat", 10).
	 */
	public List<WordContent> query(int dictId, int index, String word, int size) {
		G2Dict dict = mActiveDicts.get(dictId);
		// An unregistered id, a null, empty or all-whitespace word, or a size below 1 returns an
		// empty list, never null.
		if(dict==null || TextUtils.isEmpty(word)||TextUtils.isEmpty(word.trim()) || size < 1){
			return new ArrayList<WordContent>();
		}
		word = word.trim();
		switch (index) {
		case QUERY_INDEX_EXACT:
			return dict.queryExact(word, size);
		case QUERY_INDEX_FIRST:
			return dict.query1stTime(word, size);
		case QUERY_INDEX_SECOND:
			return dict.query2ndTime(word, size);
		case QUERY_INDEX_THIRD:
			return dict.query3rdTime(word, size);
		case QUERY_INDEX_FOURTH:
			return dict.query4thTime(word, size);
		case QUERY_INDEX_CHINESE:
			return dict.nonUnicodeExactQuery(word, size);
		case QUERY_INDEX_VE:
			return dict.queryVE(word, size);
		case QUERY_INDEX_VE_2:
			return dict.queryVE2(word, size);
		default:
			return dict.queryExact(word, size);
		}
	}
	
	/**
	 * Single-word lookup that bypasses the cache, unlike getWord. It returns null when the id is
	 * unregistered.
	 */
	public WordContent query(int dictId, String word) {
		G2Dict dict = mActiveDicts.get(dictId);
		if(dict == null)
		return null;
		return dict.query(word);
	}

	@Override
	public String getPrimaryKey() {
		return PRIME_KEY;
	}
}
