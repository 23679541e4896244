/*
 * Shows search suggestions, each entry either a plain word or a Structure, in a list that rejects
 * duplicates. add drops an entry that matches one already present, and getView shows the title,
 * summary and a phonetic that is hidden when the row would be too long. updateKeyword must be
 * called before rows are drawn so the keyword reaches getSuggestionTitle.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.core.Structure;
import com.quadeno.dict.core.WordContent;

public class SuggestionListAdapter extends ArrayAdapter<WordContent> {
    private String mKeyword;

    public SuggestionListAdapter(Context context) {
        // A resource id of 0 is never used for inflation, because getView inflates its own row
        // layout.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_search_result, null);
            holder = new ViewHolder(convertView);
            // The selector background is set only when the row is created; recycled rows keep it.
            convertView.setBackgroundResource(R.drawable.selector_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WordContent suggestion = getItem(position);

        // The title is stored as a spannable so that styling built from mKeyword is kept.
        holder.tvTitle.setText(suggestion.getSuggestionTitle(mKeyword), TextView.BufferType.SPANNABLE);
        holder.tvSumary.setText(suggestion.getSuggestionSumary());

        String phonetic = suggestion.getPhonetic();
        //nếu từ quá dài thì ẩn phiên âm để giành chỗ cho nghĩa
        if (TextUtils.isEmpty(phonetic)
                || (phonetic.length() + suggestion.getSuggestionTitle("").length()) > 30) {
            holder.tvPhonetic.setVisibility(View.GONE);
        } else {
            holder.tvPhonetic.setVisibility(View.VISIBLE);
            holder.tvPhonetic.setText(phonetic);
        }

        return convertView;
    }

    @Override
    public void add(WordContent object) {
        boolean isDuplicate = false;
        for (int i = 0; i < getCount(); i++) {
            WordContent existingItem = getItem(i);
            if ((object instanceof Structure) && !(existingItem instanceof Structure)) {
                continue;
            }

            if (!(object instanceof Structure) && (existingItem instanceof Structure)) {
                continue;
            }

            if (existingItem instanceof Structure) {
                Structure exist = (Structure) existingItem;
                // The two checks above guarantee that both entries are Structures here, so this
                // cast cannot fail.
                Structure newItem = (Structure) object;
                if (exist.getStructure().equals(newItem.getStructure())) {
                    isDuplicate = true;
                    break;
                }
            } else {
                if (existingItem.getWord().equals(object.getWord())) {
                    isDuplicate = true;
                    break;
                }
            }
        }

        // Duplicates are dropped silently, with no replacement and no reordering.
        if (!isDuplicate) {
            super.add(object);
        }
    }

    public void updateKeyword(String keyword) {
        mKeyword = keyword;
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvSumary;
        TextView tvPhonetic;

        public ViewHolder(View convertView) {
            tvTitle = convertView.findViewById(R.id.word_text);
            tvPhonetic = convertView.findViewById(R.id.phonetic_text);
            tvSumary = convertView.findViewById(R.id.short_content_text);
        }
    }
}
