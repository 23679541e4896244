/*
 * Backs a word suggestion list with its own list of WordContent entries instead of the base
 * adapter's storage. Callers replace the contents with refreshAdapter and set the search keyword
 * with updateKeyword. getView then asks each entry for a title built from that keyword and shows
 * it as spannable text. getItem hands out plain word strings, while getWordContentItem returns the
 * full entry. Count, item lookup and refresh synchronize on the adapter instance.
 */
package com.quadeno.standout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.core.WordContent;

import java.util.ArrayList;
import java.util.Collection;

public class ShortWordListAdapter extends ArrayAdapter<String>
{
    /**
     * This list is the source of rows: getCount, getItem and getView all read it rather than the
     * base ArrayAdapter's list.
     */
    private final ArrayList<WordContent> resultList;
    private LayoutInflater inflater = null;
    Context context;
    int layoutResourceId;
    private boolean isStructure = false;
    private String mKeyword;

    public ShortWordListAdapter(Context context, int layoutResourceId)
    {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        inflater = LayoutInflater.from(context);
        resultList = new ArrayList<>();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        // A newly inflated row stores its TextView in a ViewHolder tag, so recycled rows skip
        // findViewById.
        if (view == null)
        {
            view = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        WordContent item = getWordContentItem(position);
        // The SPANNABLE buffer type keeps any spans in the title; mKeyword stays null until
        // updateKeyword is first called.
        holder.tvTitle.setText(item.getSuggestionTitle(mKeyword), TextView.BufferType.SPANNABLE);
        return view;
    }

    @Override
    public synchronized int getCount()
    {
        return resultList.size();
    }

    @Override
    public synchronized String getItem(int index)
    {
        // An out-of-range index, such as -1 or one equal to the size, yields null instead of
        // throwing.
        if (resultList.size() > index && index >= 0)
        {
            return resultList.get(index).getWord();
        }
        return null;
    }

    public WordContent getWordContentItem(int position)
    {
        // Unlike getItem, there is no bounds check here, so an invalid position throws.
        return resultList.get(position);
    }

    public void updateKeyword(String keyword)
    {
        mKeyword = keyword;
    }

    /**
     * Update ArrayList
     *
     * @param categoryResult updated result
     */
    public synchronized void refreshAdapter(Collection<WordContent> categoryResult)
    {
        // Replaces the whole contents; no change notification is sent here, so the list view is
        // not told to redraw.
        resultList.clear();
        resultList.addAll(categoryResult);
    }

    @Override
    public void clear()
    {
        // Empties both this adapter's own list and the base class's list.
        resultList.clear();
        super.clear();
    }

    // All getter/setter
    public ArrayList<WordContent> getItems()
    {
        // Returns the live list rather than a copy, so a caller's edits change what the adapter
        // shows.
        return resultList;
    }

    public void setIsStructure(boolean isStructure)
    {
        this.isStructure = isStructure;
    }

    public boolean getIsStructure()
    {
        return isStructure;
    }

    private static class ViewHolder
    {
        TextView tvTitle;

        public ViewHolder(View view)
        {
            tvTitle = view.findViewById(R.id.item_text);
        }
    }
}
