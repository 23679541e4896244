/*
 * Shows the parts of a dictionary entry (meanings, structures, word classes, examples, phonetics
 * and notes) as rows of a list, each built by its own view class. getItemViewType maps each part's
 * type onto one of six row kinds, and getView uses that kind to pick, create or reuse the matching
 * view and fill it from the part. Rows between two structure indexes set by the caller get a
 * highlight background, and every other row is reset to white. Views given this adapter can ask it
 * for clickable spans, whose taps go to the listener registered with
 * setOnClickableSpanClickListener.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordcontentview.ExampleView;
import com.quadeno.dict.wordcontentview.MeaningView;
import com.quadeno.dict.wordcontentview.PhoneticView;
import com.quadeno.dict.wordcontentview.StructureView;
import com.quadeno.dict.wordcontentview.SummaryView;
import com.quadeno.dict.wordcontentview.WordClassView;
import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.dict.wordobj.Example;
import com.quadeno.dict.wordobj.Meaning;
import com.quadeno.dict.wordobj.Phonetic;
import com.quadeno.dict.wordobj.Struct;
import com.quadeno.dict.wordobj.WordClass;
import com.quadeno.dict.wordobj.WordNote;
import com.quadeno.standout.QuickSearchWindow;

import java.util.List;

public class ListChildPartAdapter extends BaseAdapter {

	/**
	 * Receives the tapped word from a span made by getClickableSpan, along with the type id that
	 * span was created with.
	 */
	public interface OnClickableSpanClickListener {
		public void onClick(String word, int typeId);
	}

	/**
	 * Row kinds, numbered 0 to 5 so that each is a valid recycling bucket under the count of six
	 * returned by getViewTypeCount.
	 */
	protected static final int TYPE_MEANING = 0;
	protected static final int TYPE_STRUCTURE = 1;
	protected static final int TYPE_WORDCLASS = 2;
	protected static final int TYPE_EXAMPLE = 3;
	protected static final int TYPE_PHONETIC = 4;
	protected static final int TYPE_NOTE = 5;
	protected static final int TYPE_COUNT = 6;

	protected List<ChildPart> data;
	protected Context mContext;
	/**
	 * Given to meaning and example views; it stays 0 until setInfo is called.
	 */
	protected int typeId = 0;
	public boolean mFromQuickSearch = false;

	public void setInfo(int typeId, boolean fromQuickSearch) {
		this.typeId = typeId;
		mFromQuickSearch = fromQuickSearch;
	}

	public QuickSearchWindow mSearcMachine;

	/**
	 * First row of the highlighted structure block; -1 turns the highlight off.
	 */
	private int mSelectedStructureIndex = -1;
	/**
	 * Last row of the highlighted block, inclusive.
	 */
	private int mEndOfSelectedStructureIndex = -1;
	protected OnClickableSpanClickListener mOnClickableSpanClickListener;
	/**
	 * Set once in the constructor and given only to structure views, while meaning and example
	 * views get typeId.
	 */
	private int mTypeId;

	public ListChildPartAdapter(Context context, QuickSearchWindow searchMachine, List<ChildPart> data, int typeId) {
		this.data = data;
		mContext = context;
		mSearcMachine = searchMachine;
		mTypeId = typeId;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Two related part types share one row kind, for example MEANING and MEANING_LINK both use
		// MeaningView. Any other type returns -1, which ListView treats as a row it will not
		// recycle.
		switch (((ChildPart) getItem(position)).getType()) {
			case MEANING:
			case MEANING_LINK:
				return TYPE_MEANING;
			case STRUCTURE:
				return TYPE_STRUCTURE;
			case WORDCLASS:
				return TYPE_WORDCLASS;
			case EXAMPLE:
			case EX_EXPLAIN:
				return TYPE_EXAMPLE;
			case PHONETIC_US:
			case PHONETIC_UK:
				return TYPE_PHONETIC;
			case NOTE:
			case STRUCTURE_NOTE:
				return TYPE_NOTE;
			default:
				return -1;
		}
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View view;

		switch (viewType) {
			case TYPE_MEANING: {
				MeaningView meaningView;

				// A recycled convertView always comes from a row of the same view type, so the
				// cast below matches the kind this branch expects.
				if (convertView == null) {
					meaningView = new MeaningView(mContext, typeId, this);
					view = meaningView;
				} else {
					view = convertView;
					meaningView = (MeaningView) view;
				}
				meaningView.setItemInfo((Meaning) getItem(position), typeId);
				break;
			}
			case TYPE_STRUCTURE: {
				StructureView structureView;

				if (convertView == null) {
					structureView = new StructureView(mContext, this);
					view = structureView;
				} else {
					view = convertView;
					structureView = (StructureView) view;
				}
				structureView.setItemInfo((Struct) getItem(position), mTypeId);
				break;
			}
			case TYPE_WORDCLASS: {
				WordClassView wordClassView;

				if (convertView == null) {
					wordClassView = new WordClassView(mContext);
					view = wordClassView;
				} else {
					view = convertView;
					wordClassView = (WordClassView) view;
				}
				wordClassView.setItemInfo((WordClass) getItem(position));
				break;
			}
			case TYPE_EXAMPLE: {
				ExampleView exampleView;

				if (convertView == null) {
					exampleView = new ExampleView(mContext, typeId, this);
					view = exampleView;
				} else {
					view = convertView;
					exampleView = (ExampleView) view;
				}
				exampleView.setItemInfo((Example) getItem(position), typeId);
				break;
			}
			case TYPE_PHONETIC: {
				PhoneticView phoneticView;

				if (convertView == null) {
					phoneticView = new PhoneticView(mContext);
					view = phoneticView;
				} else {
					view = convertView;
					phoneticView = (PhoneticView) view;
				}
				phoneticView.setItemInfo((Phonetic) getItem(position));
				break;
			}
			case TYPE_NOTE: {
				SummaryView summaryView;

				if (convertView == null) {
					summaryView = new SummaryView(mContext);
					view = summaryView;
				} else {
					view = convertView;
					summaryView = (SummaryView) view;
				}
				summaryView.setItemInfo((WordNote) getItem(position));
				break;
			}
			default:
				// Unknown part types get an empty placeholder view.
				view = convertView != null ? convertView : new View(mContext);
		}

		// set highlight structure row
		if (mSelectedStructureIndex > -1 && mSelectedStructureIndex <= position
			&& mEndOfSelectedStructureIndex >= position) {
			// Example: with start 3 and end 5, rows 3, 4 and 5 are tinted. A start of -1 disables
			// the highlight whatever the end is.
			view.setBackgroundColor(WorkbenchApp.getResColor(R.color.bg_selected_structure));
		} else {
			// Every other row is reset to white, so a recycled view does not keep the tint from an
			// earlier highlighted row.
			view.setBackgroundColor(Color.WHITE);
		}

		return view;
	}

	public void setSelectedStructurePosition(int position) {
		mSelectedStructureIndex = position;
	}

	public void setEndOfSelectedStructureIndex(int position) {
		mEndOfSelectedStructureIndex = position;
	}

	public void setOnClickableSpanClickListener(OnClickableSpanClickListener listener) {
		mOnClickableSpanClickListener = listener;
	}

	/**
	 * The underline flag is applied each time the span is drawn. The type id is captured here and
	 * passed back on a click, so spans made for different sources report different ids.
	 */
	public ClickableSpan getClickableSpan(final String word, final boolean isUnderline, final int typeId) {
		ClickableSpan clickSpan = new ClickableSpan() {

			final String mWord = word;

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(isUnderline);
			}

			@Override
			public void onClick(View widget) {
				// Without a registered listener, a tap is only logged.
				if (mOnClickableSpanClickListener != null) {
					mOnClickableSpanClickListener.onClick(mWord, typeId);
				}

				Log.d("tapped on:", mWord);
			}
		};
		return clickSpan;
	}
}
