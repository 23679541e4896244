package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

/**
 * This is the base for rows of a word entry. The constants are the values passed to changeSize.
 */
public abstract class WordView extends LinearLayout {
	public static final int WORD_CONTENT = 1;
	public static final int WORD_OF_DAY_ITEM_MEANING = 2;
	public static final int WORD_OF_DAY_CONTENT_MEANING = 3;
	public WordView(Context context) {
		super(context);
	}
	
	public abstract void changeSize(int viewConfig);

	/**
	 * Returns true when the single character is a letter, digit or underscore. Accented
	 * letters give true, so a link never cuts one off a word.
	 */
	protected static boolean checkLastDigit(CharSequence temp) {
		final Pattern R_SPACE = Pattern.compile("[\\w\\p{L}\\p{N}]");
		return R_SPACE.matcher(temp).find();
	}

}
