/*
 * Background job that loads the backup passed as the first argument through its own BackupManager
 * and merges its words into LocalStorage. With FLAG_CLEAR_DATA_BEFORE_RESTORE it clears the stored
 * words first. Words already present locally are then dropped before the rest are added.
 * Subclasses supply onSuccess and onFailed, which StatedAsyncTask calls after the run.
 */
package com.quadeno.dict.backup.data.async;

import android.content.Context;

import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.BackupException;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.Backupable;
import com.quadeno.dict.backup.data.BackupableWord;
import com.quadeno.dict.backup.data.Backupables;
import com.quadeno.dict.db.LocalStorage;

import java.util.List;

public abstract class RestoreTask extends StatedAsyncTask<BackupInfo, String, Void> {

	private Context mContext;

	private final LocalStorage mLocalStorage;
	private final int mFlags;

	public RestoreTask(Context context, int flags) {
		mContext = context;
		mFlags = flags;
		mLocalStorage = LocalStorage.getInstance();
	}

	@Override
	protected Void doInBackground(BackupInfo... backupInfos) {
		publishProgress(mContext.getString(R.string.reading_backup_content));

		Backupables backupables;
		try {
			// Only the first BackupInfo is restored; any later arguments are ignored.
			BackupInfo backupInfo = backupInfos[0];
			BackupManager backupManager = backupInfo.getBackupManager();
			backupables = backupManager.restore(backupInfo);
		} catch (BackupException e) {
			fail(e);
			return null;
		}

		List<BackupableWord> recentWords = backupables.getRecentWords();
		List<BackupableWord> favoriteWords = backupables.getFavorWords();
		// An empty backup returns without calling fail, so onSuccess still runs and local data is
		// left as it was, with nothing cleared.
		if (recentWords.isEmpty() && favoriteWords.isEmpty()) {
			return null;
		}

		// The flag is compared for equality, so a value holding this bit together with other bits
		// does not clear storage.
		if (mFlags == Backupable.FLAG_CLEAR_DATA_BEFORE_RESTORE) {
			mLocalStorage.clearWordStorages();
		}

		// drop restored words that are already stored locally
		// recent
		List<BackupableWord> wordRecents = mLocalStorage.getAllRecentBackupWords();
		// The loop walks backwards so that remove(i) never shifts an index still to be visited. It
		// edits the Backupables lists in place. A word counts as present when its text and
		// dictionary type match a stored word; the id is ignored.
		for (int i = recentWords.size() - 1; i >= 0; i--) {
			BackupableWord recentWord = recentWords.get(i);
			if (isWordExist(wordRecents, recentWord)) {
				recentWords.remove(i);
			}
		}
		// favorite
		List<BackupableWord> wordFavorites = mLocalStorage.getAllFavouriteBackupWords();
		for (int i = favoriteWords.size() - 1; i >= 0; i--) {
			BackupableWord favoriteWord = favoriteWords.get(i);
			if (isWordExist(wordFavorites, favoriteWord)) {
				favoriteWords.remove(i);
			}
		}

		// add storage word
		for (int i = recentWords.size() - 1; i >= 0; i--) {
			BackupableWord recentWord = recentWords.get(i);
			mLocalStorage.addWordStorageFromRestore(recentWord, false);
		}
		for (int i = favoriteWords.size() - 1; i >= 0; i--) {
			BackupableWord favoriteWord = favoriteWords.get(i);
			// The boolean is true only for favourites. Both lists are added in reverse of their
			// backup order.
			mLocalStorage.addWordStorageFromRestore(favoriteWord, true);
		}
		return null;
	}

	private static boolean isWordExist(List<BackupableWord> wordStorages, BackupableWord backupableWord) {

		// Linear scan, so removing duplicates costs about restored size times stored size
		// comparisons.
		for (BackupableWord wordSearch : wordStorages) {
			if (wordSearch.getmWord().equals(backupableWord.getmWord()) && wordSearch.getmDictType() == backupableWord.getmDictType()) {
				return true;
			}
		}
		return false;

	}

	public Context getTaskContext() {
		return mContext;
	}

	public void setTaskContext(Context context) {
		mContext = context;
	}

	public boolean isNullContext() {
		return getTaskContext() == null;
	}

}
