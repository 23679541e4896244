/*
 * Shows a WordClass's content in one TextView inflated into this view. The constructor sizes the
 * text from the configured font size using the st_font_size dimensions. changeSize swaps in the
 * word-of-day dimensions for item or content meaning, and setItemInfo fills in the text or hides
 * it when empty.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordobj.WordClass;

public class WordClassView extends WordView {
	/**
	 * Assigned in the constructor before any other method can use it.
	 */
	TextView name;

	public WordClassView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, the layout is attached here and inflate returns this view, so the
		// LinearLayout cast holds.
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.word_class_item, this);
		name = layout.findViewById(R.id.word_class_name);
		// Sizes are resource dimensions in pixels, hence COMPLEX_UNIT_PX. A font size not listed
		// uses the medium value.
		switch (WorkbenchApp.getAppConfig().getFontSize()) {
		case SMALL:
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_s));
			break;
		case NORMAL:
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_m));
			break;
		case LARGE:
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_l));
			break;
		case VERY_LARGE:
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_vl));
			break;
		default:
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_m));
			break;
		}
	}

	public void setItemInfo(WordClass wc) {
		// Word class content is stored exactly as given, so the empty string that ChildPart starts
		// with hides the line.
		if(wc.getContent().equals("")) name.setVisibility(GONE);
		else name.setText(wc.getContent());
	}

	@Override
	public void changeSize(int type) {
		// For example, a LARGE font with WORD_OF_DAY_ITEM_MEANING applies wod_item_meaning_l,
		// while WORD_CONTENT matches neither branch and leaves the constructor's size.
		if(type == WORD_OF_DAY_ITEM_MEANING) {
			switch (WorkbenchApp.getAppConfig().getFontSize()) {
			case SMALL:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_s));
				break;
			case NORMAL:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_m));
				break;
			case LARGE:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_l));
				break;
			case VERY_LARGE:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_vl));
				break;
			default:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_m));
				break;
			}
		}
		else if(type == WORD_OF_DAY_CONTENT_MEANING) {
			switch (WorkbenchApp.getAppConfig().getFontSize()) {
			case SMALL:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_s));
				break;
			case NORMAL:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
				break;
			case LARGE:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_l));
				break;
			case VERY_LARGE:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
				break;
			default:
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
				break;
			}
		}
	}
}
