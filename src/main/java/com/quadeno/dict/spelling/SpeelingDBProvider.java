package com.quadeno.dict.spelling;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.util.Commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the spelling database that ships in the assets; create() copies it into place only when
 * the file is missing.
 */
public class SpeelingDBProvider extends SQLiteOpenHelper {

	private Context mContext;

	private static final int DATABASE_VERSION = 2;

	public static String SPELLING_DB_NAME = "spelling.db";

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public SpeelingDBProvider(Context context) {
		// Raising DATABASE_VERSION makes the next open of an older file run onUpgrade.
		super(context, SPELLING_DB_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	public void delete() {
		delete(getWritableDatabase());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any exception here is logged and swallowed, so the database still opens after a failed
		// upgrade.
		try {
			delete(db);
			onCreate(db);
		} catch (Exception ex) {
			Log.e("db", ex.toString());
		}

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void create() {
		// /// Chep sang thu muc data
		boolean dbexist = checkDataBase();
		// The file is copied only when absent, so an existing copy is never overwritten by the
		// asset.
		if (!dbexist) {
			try {
				copyDataBase();
			} catch (IOException e) {
				// Error is unchecked and is not an Exception, so handlers that catch Exception do
				// not stop it.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		String myPath = AppConstants.INTERNAL_DB_PATH + SPELLING_DB_NAME;
		File dbFile = mContext.getDatabasePath(myPath);
		return dbFile.exists();
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(SPELLING_DB_NAME);
		try {
			// Path to the just created empty db
			String outFileName = AppConstants.INTERNAL_DB_PATH + SPELLING_DB_NAME;

			// Check if dir exist or not
			File dir = new File(AppConstants.INTERNAL_DB_PATH);
			// FileOutputStream does not create parent folders, so the folder must exist first.
			if (!dir.exists())
				dir.mkdirs();

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			boolean copied = false;
			try {
				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// read() returns -1 at end of stream, which ends the loop.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				// Close the streams
				myOutput.flush();
				myOutput.close();
				copied = true;
			} finally {
				if (!copied) {
					Commons.tryClose(myOutput);
					new File(outFileName).delete();
				}
			}
		} finally {
			myInput.close();
		}
	}

	private void delete(SQLiteDatabase db) {

	}
}
