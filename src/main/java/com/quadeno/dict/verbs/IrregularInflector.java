package com.quadeno.dict.verbs;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.quadeno.dict.app.WorkbenchApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton holding the irregular verb table from the "irregular_verbs.csv" asset: one verb a
 * line, "infinitive,past simple,past participle", with "/" between alternative forms. The verbs
 * list shows it, and Inflector takes the base forms of irregular past forms from it.
 */
public class IrregularInflector {

	private static final String VERBS_FILE = "irregular_verbs.csv";

	/** The filter cursor's columns; SimpleCursorAdapter needs _id, and column 1 is the word. */
	private static final String[] COLUMNS = { "_id", "infinitive", "simple", "participle" };

	private static IrregularInflector sInstance;

	private final List<IrregularVerb> mVerbs = new ArrayList<>();

	/**
	 * Reads the table on first use, so WorkbenchApp.getAppContext() must already be set.
	 */
	public static synchronized IrregularInflector getInstance() {
		if (sInstance == null) {
			sInstance = new IrregularInflector(WorkbenchApp.getAppContext());
		}
		return sInstance;
	}

	public IrregularInflector(Context context) {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				context.getAssets().open(VERBS_FILE), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] forms = line.trim().split(",");
				if (forms.length == 3) {
					mVerbs.add(new IrregularVerb(forms[0], forms[1], forms[2]));
				}
			}
		} catch (IOException e) {
			// The table stays empty, or keeps the verbs read before the failure.
			e.printStackTrace();
		}
	}

	public int getNum() {
		return mVerbs.size();
	}

	public IrregularVerb getItem(int position) {
		return mVerbs.get(position);
	}

	/**
	 * The verbs whose infinitive starts with the constraint, ignoring case, in table order; _id is
	 * the verb's position in the table.
	 */
	public Cursor getFilter(CharSequence constraint) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		String prefix = constraint.toString().toLowerCase(Locale.US);
		for (int i = 0; i < mVerbs.size(); i++) {
			IrregularVerb verb = mVerbs.get(i);
			if (verb.getInfinitive().startsWith(prefix)) {
				cursor.addRow(new Object[] { i, verb.getInfinitive(), verb.getPastSimple(),
						verb.getPastParticiple() });
			}
		}
		return cursor;
	}
}
