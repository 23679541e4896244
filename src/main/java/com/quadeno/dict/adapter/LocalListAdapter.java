package com.quadeno.dict.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.core.WordContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The same list goes to ArrayAdapter and is kept as mItems. Rows are counted and read from mItems,
 * so a list given to setItems is the one shown.
 */
public class LocalListAdapter extends ArrayAdapter<WordContent> {

	private List<WordContent> mItems;

	public LocalListAdapter(Context context, List<WordContent> items) {
		super(context, R.layout.list_item, items);
		mItems = items;
	}

	@Override
	public synchronized int getCount() {
		return mItems.size();
	}

	@Override
	public synchronized WordContent getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public synchronized List<WordContent> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<WordContent> items) {
		mItems = items;
	}

	/**
	 * Clears all list entries
	 */
	public synchronized void clearItems() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Deletes an item from list
	 *
	 * @param index Index of item to delete
	 */
	public synchronized void deleteItem(int index) {
		// mItems.remove(Object) removes the first equal element. If the list holds duplicates,
		// that element may sit before index.
		WordContent deletedItem = getItem(index);
		if (deletedItem != null)
			mItems.remove(deletedItem);

		notifyDataSetChanged();
	}

	/**
	 * Restores a deleted item back to list
	 *
	 * @param wc       Wordcontent object to add
	 * @param position Optional position to add, if not present use -1
	 */
	public synchronized void undoDelete(WordContent wc, int position) {

		// A position of -1, or any position at or past the end, appends the item. With 4 items, a
		// position of 7 adds it at index 4.
		if (position == -1 || position >= mItems.size()) {
			mItems.add(wc);
		} else {
			mItems.add(position, wc);
		}

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			convertView = layoutInflater.inflate(R.layout.list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WordContent currentItem = getItem(position);

		holder.txtWord.setText(currentItem.getWord());
		holder.txtPhonetic.setText(currentItem.getPhonetic());
		holder.txtShortContent.setText(currentItem.getSuggestionSumary());
		holder.txtDictId.setText(String.valueOf(currentItem.getDictType()));

		//nếu từ quá dài thì ẩn phiên âm để giành chỗ cho nghĩa
		if(TextUtils.isEmpty(currentItem.getPhonetic())
				|| (currentItem.getPhonetic().length() + currentItem.getWord().length()) > 30){
			// The phonetic is cleared when it is empty or when phonetic plus word exceeds 30
			// characters. For example, 12 + 20 = 32 hides it. It is cleared after being set
			// because the row may be recycled.
			holder.txtPhonetic.setText("");
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private static class ViewHolder {
		TextView txtWord, txtShortContent, txtPhonetic, txtDictId;

		public ViewHolder(View convertView) {
			txtWord = convertView.findViewById(R.id.word_text);
			txtShortContent = convertView.findViewById(R.id.short_content_text);
			txtPhonetic = convertView.findViewById(R.id.phonetic_text);
			txtDictId = convertView.findViewById(R.id.dict_id_text);
		}
	}
}
