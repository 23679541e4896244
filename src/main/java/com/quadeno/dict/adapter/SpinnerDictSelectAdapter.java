/*
 * Fills a dictionary-choice spinner from a list of names. The closed spinner and its drop-down
 * rows share one layout and one binding method. The context must be an AppCompatActivity, because
 * its layout inflater is used to build new rows.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.app.R;
import com.quadeno.dict.view.NewRobotoTextView;

import java.util.List;

public class SpinnerDictSelectAdapter extends ArrayAdapter<String> {

    private List<String> mList;
    private final Context mContext;

    public SpinnerDictSelectAdapter(Context context, List<String> listDictSearch) {
        super(context, R.layout.spinner_dict, listDictSearch);
        mContext = context;
        // The same list goes to ArrayAdapter, but count and items are read from mList, so a list
        // given to setList is the one shown.
        mList = listDictSearch;
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public void setList(List<String> list) {
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Casting the context throws ClassCastException if the adapter was created with any
            // other kind of context.
            view = ((AppCompatActivity) mContext).getLayoutInflater()
                    .inflate(R.layout.spinner_dict, parent, false);
        }

        NewRobotoTextView title = view.findViewById(R.id.spinner);
        title.setText(getItem(position));
        return view;
    }
}
