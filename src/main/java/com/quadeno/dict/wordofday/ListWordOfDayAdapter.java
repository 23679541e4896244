/*
 * Binds one row per word. A recycled row is reused when the list hands one back; otherwise a new
 * row is inflated, then filled with the owl icon looked up by index, the word, and the short and
 * full dates.
 */
package com.quadeno.dict.wordofday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.wordofday.db.WordOfDay;

import java.util.List;

/**
 * Rows of the word-of-day list: owl, word and the day it was shown. The list is the caller's own,
 * so words it adds show after notifyDataSetChanged.
 */
public class ListWordOfDayAdapter extends ArrayAdapter<WordOfDay> {

    public ListWordOfDayAdapter(Context context, List<WordOfDay> words) {
        super(context, R.layout.item_list_word_of_day, words);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no row is recycled. Passing false for attachToRoot leaves adding the
        // row to the list.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_word_of_day, parent, false);
        }
        // getOwlIconIndex must fall within the range of OWL_RES_ID.
        WordOfDay word = getItem(position);
        ((ImageView) convertView.findViewById(R.id.ivOwl)).setImageResource(WordOfDay.OWL_RES_ID[word.getOwlIconIndex()]);
        ((TextView) convertView.findViewById(R.id.tvWord)).setText(word.getPhrasalVerb());
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        tvDate.setText(word.getDateString());
        // Screen readers announce the full date while the row shows the short one.
        tvDate.setContentDescription(word.getFullDateString());
        return convertView;
    }
}
