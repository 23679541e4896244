/*
 * Shows a WordNote's text in one TextView that it inflates into itself. The constructor sets the
 * text size from the app's configured font size. changeSize may then replace that size for the two
 * word-of-day types, and setItemInfo fills in the text or hides it.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordobj.WordNote;

public class SummaryView extends WordView {
	/**
	 * Set once in the constructor and written by every later method.
	 */
	TextView summary;

	public SummaryView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout to this view, and inflate then returns this
        // view, which is why the cast to LinearLayout holds.
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.summary_item, this);
        summary = layout.findViewById(R.id.word_class_summary);
		// getDimension returns pixels, so each size is set with COMPLEX_UNIT_PX. Any font size the
		// switch does not list falls back to the medium dimension.
		switch (WorkbenchApp.getAppConfig().getFontSize()) {
		case SMALL:
			summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sum_font_size_s));
			break;
		case NORMAL:
			summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sum_font_size_m));
			break;
		case LARGE:
			summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sum_font_size_l));
			break;
		case VERY_LARGE:
			summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sum_font_size_vl));
			break;
		default:
			summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sum_font_size_m));
			break;
		}
	}

	public void setItemInfo(WordNote wn) {
		// An empty note hides the line instead of leaving a blank gap. A WordNote keeps empty
		// content only when nothing non-empty was ever set, because any other note is stored
		// wrapped in parentheses.
		if(wn.getNote().equals("")) summary.setVisibility(GONE);
		else summary.setText(wn.getNote());
	}
	
	@Override
	public void changeSize(int type) {
		// Only the two word-of-day types change the size. WORD_CONTENT or any other value keeps
		// the size chosen in the constructor.
		if(type == WORD_OF_DAY_ITEM_MEANING) {
			switch (WorkbenchApp.getAppConfig().getFontSize()) {
			case SMALL:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_s));
				break;
			case NORMAL:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_m));
				break;
			case LARGE:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_l));
				break;
			case VERY_LARGE:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_vl));
				break;
			default:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_item_meaning_m));
				break;
			}
		}
		else if(type == WORD_OF_DAY_CONTENT_MEANING) {
			switch (WorkbenchApp.getAppConfig().getFontSize()) {
			case SMALL:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_s));
				break;
			case NORMAL:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
				break;
			case LARGE:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_l));
				break;
			case VERY_LARGE:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
				break;
			default:
				summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
				break;
			}
		}
	}

}
