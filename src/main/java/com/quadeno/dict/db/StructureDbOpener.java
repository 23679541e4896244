/*
 * Makes sure a prebuilt structure database is on the device and opens it through SQLCipher's
 * helper. create checks for the file and copies it from the assets when it is missing, returning
 * false only when the copy fails. The helper's onCreate and onUpgrade do nothing, because the
 * tables come with the copied file.
 */
package com.quadeno.dict.db;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConstants;
import com.quadeno.dict.util.Commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class StructureDbOpener extends SQLiteOpenHelper {
	
	static final String DB_NAME_EV = "ftsStructureEV.db";
	static final String DB_NAME_EE = "ftsStructureEE.db";
	static final int DB_VERSION = 1;

	public StructureDbOpener(String dbName) {
		super(WorkbenchApp.getAppContext(), dbName, null, DB_VERSION);
	}

	/**
	 * Returns whether the database file is there to open.
	 */
	public static boolean create(String dbName) {
		if (!checkDataBase(dbName)) {
			try {
				copyDataBase(dbName);
			} catch (IOException e) {
				// A failed copy is printed and reported, so the caller opens no empty database.
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private static boolean checkDataBase(String dbName) {
		String dbPath = AppConstants.INTERNAL_DB_PATH + dbName;
		File db = WorkbenchApp.getAppContext().getDatabasePath(dbPath);
		return db.exists();
	}

	/**
	 * Streams the asset in 1024-byte chunks into the database folder, creating the folder first.
	 * On failure the partial file is closed and deleted, so checkDataBase never mistakes a broken
	 * copy for a finished one; the asset stream is closed in every case.
	 */
	private static void copyDataBase(String dbName) throws IOException {
		InputStream myInputs = WorkbenchApp.getAppContext().getAssets().open(dbName);
		// Path of the database file to write
		String outFileName = AppConstants.INTERNAL_DB_PATH + dbName;
		OutputStream myOutput = null;
		boolean copied = false;
		try {
			File desFolder = new File(AppConstants.INTERNAL_DB_PATH);
			// Create folder for database if doesn't exist
			if (desFolder.exists() == false) {
				desFolder.mkdirs();
			}

			myOutput = new FileOutputStream(outFileName);
			// transfer byte to file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInputs.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			copied = true;
		} finally {
			if (!copied) {
				Commons.tryClose(myOutput);
				new File(outFileName).delete();
			}
			myInputs.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
	}
}
