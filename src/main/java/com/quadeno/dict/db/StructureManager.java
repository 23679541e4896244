/*
 * Holds the structure databases to search and merges their suggestions. resetStructure rebuilds
 * the list with the EV database every time, plus the type-2 database, which StructureDb opens as
 * EE, when the active type is 2.
 */
package com.quadeno.dict.db;

import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.Structure;

import java.util.ArrayList;
import java.util.List;

public class StructureManager {
	private final List<StructureDb> mDbs = new ArrayList<StructureDb>();

	private static StructureManager sInstance;

	public static StructureManager getInstance() {
		synchronized (StructureDb.class) {
			if (sInstance == null)
				sInstance = new StructureManager();
		}
		return sInstance;
	}

	private StructureManager() {
		resetStructure();
	}

	public void resetStructure() {
		// The list is refilled for the current active type: EV is always searched; active type 2
		// adds a second database.
		mDbs.clear();
		mDbs.add(new StructureDb(0));
		
		int activeType = WorkbenchApp.getActiveType();
		if (activeType == 2) {
			mDbs.add(new StructureDb(2));
		}
	}

	public List<Structure> getSuggestion(String compare, int max) {
		List<Structure> suggestList = new ArrayList<Structure>();

		for (StructureDb m : mDbs) {
			// Each database is asked only for the slots still free, and EV results come first:
			// with max 10 and 7 results from EV, the next database is asked for 3.
			suggestList.addAll(m.getSuggestion(compare, (max - suggestList.size())));
		}
		return suggestList;
	}
}
