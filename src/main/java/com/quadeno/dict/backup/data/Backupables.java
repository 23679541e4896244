/*
 * Groups the words to back up into recent and favourite lists and converts them to and from one
 * JSON object holding an array per list. toJSON leaves out the key of an empty list, and
 * createFromJson treats a missing key as an empty list, so empty lists survive a round trip. The
 * all-words list is filled but never read or serialized.
 */
package com.quadeno.dict.backup.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backupables {

	protected static final String RECENT = "recent";
	/**
	 * Both writing and reading use this exact spelling, so changing it would stop createFromJson
	 * from finding the favourites in backups written earlier.
	 */
	protected static final String FAVORITE = "favorrite";
	
	private final List<BackupableWord> mAllWords = new ArrayList<BackupableWord>();
	private final List<BackupableWord> mRecentWords = new ArrayList<BackupableWord>();
	private final List<BackupableWord> mFavorWords = new ArrayList<BackupableWord>();
	

	public void addAllWords(List<BackupableWord> words){
		mAllWords.addAll(words);
	}
	
	public void addRecentWords(List<BackupableWord> recentWords) {
		mRecentWords.addAll(recentWords);
	}
	public void addFavorWords(List<BackupableWord> favorWords) {
		mFavorWords.addAll(favorWords);
	}
	
	/**
	 * Returns the live list rather than a copy; RestoreTask removes entries from it in place.
	 */
	public List<BackupableWord> getRecentWords(){
		return mRecentWords;
	}
	
	public List<BackupableWord> getFavorWords(){
		return mFavorWords;
	}
	
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        if (!mRecentWords.isEmpty()) {
            JSONArray array = new JSONArray();
            for (BackupableWord m : mRecentWords) {
                array.put(m.toJSON());
            }
            object.put(RECENT, array);
        }
        
        if(!mFavorWords.isEmpty()){
        	JSONArray array = new JSONArray();
        	for(BackupableWord m : mFavorWords){
        		array.put(m.toJSON());
        	}
        	object.put(FAVORITE, array);
        }
        
        return object;
    }
    
    public static Backupables createFromJson(JSONObject object) throws JSONException {
        Backupables backupables = new Backupables();
        if (object.has(RECENT)) {
            JSONArray array =  object.getJSONArray(RECENT);
            for (int i = 0, size = array.length(); i < size; i++) {
                // The factory always builds a BackupableWord, so the cast holds. An element that
                // is not an object makes getJSONObject throw JSONException.
                backupables.mRecentWords.add((BackupableWord) Backupable.FACTORY.createFromJson(array.getJSONObject(i)));
                
            }
        }
        
        if(object.has(FAVORITE)){
        	JSONArray array = object.getJSONArray(FAVORITE);
        	 for (int i = 0, size = array.length(); i < size; i++) {
                 backupables.mFavorWords.add((BackupableWord) Backupable.FACTORY.createFromJson(array.getJSONObject(i)));
                  
             }
        }
        return backupables;
    }
}
