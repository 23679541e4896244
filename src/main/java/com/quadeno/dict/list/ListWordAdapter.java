/*
 * Shows a fixed WordItem array in rows of list_item. Each row gets the word, its phonetic form and
 * a short content line. Row views are reused when convertView is given.
 */
package com.quadeno.dict.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class ListWordAdapter extends ArrayAdapter<WordItem> {
	Context mContext;
	WordItem data[] = null;

	public ListWordAdapter(Context mContext, WordItem[] data) {
		super(mContext, R.id.item_title, data);
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		View rowView = convertView;
		if (rowView == null) {
			// The context must be an Activity, or this cast throws.
			inflater = ((Activity) mContext).getLayoutInflater();
			// Passing parent with false takes layout params from the ListView without attaching
			// the row; the ListView attaches it itself.
			rowView = inflater.inflate(R.layout.list_item, parent, false);
		}
		TextView txtWord = rowView.findViewById(R.id.word_text);
		// The data array is the same one given to super, so positions stay within getCount.
		txtWord.setText(data[position].getWord());

		TextView txtPho = rowView.findViewById(R.id.phonetic_text);
		txtPho.setText(data[position].getPhonetic());

		TextView txtContent = rowView.findViewById(R.id.short_content_text);
		txtContent.setText(data[position].getShortContent());

		return rowView;
	}
}
