/*
 * Supplies word-of-day cards to a pager that reports an effectively endless count, and wraps each
 * position onto the data list by modulo in getItem. Each card shows the word title, sized by the
 * app font setting, and an owl icon. Below them it shows at most the first three content parts,
 * built by a ListChildPartAdapter.
 */
package com.quadeno.dict.wordofday;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.view.CardViewPager;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.dict.wordcontentview.WordView;
import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.dict.wordofday.db.WordOfDay;

import java.util.ArrayList;
import java.util.List;

public class WordOfDayCardAdapter extends PagerAdapter {
    private final Context mContext;
    /**
     * Held by reference, so changes to the caller's list show up after notifyDataSetChanged.
     */
    private final List<WordOfDay> mData;

    public WordOfDayCardAdapter(Context context, List<WordOfDay> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(R.layout.item_word_of_day, container, false);
        LinearLayout llWordContent = itemView.findViewById(R.id.llWordContent);

        NewRobotoTextView tvWord = itemView.findViewById(R.id.tvWord);
        switch (WorkbenchApp.getAppConfig().getFontSize()) {
            case SMALL:
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_item_title_s));
                break;
            case NORMAL:
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_item_title_m));
                break;
            case LARGE:
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_item_title_l));
                break;
            case VERY_LARGE:
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_item_title_vl));
                break;
            default:
                tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_item_title_m));
                break;
        }

        ImageView ivOwl = itemView.findViewById(R.id.ivOwl);

        WordOfDay wordOfDay = getItem(position);

        // getOwlIconIndex must fall inside OWL_RES_ID, or this throws
        // ArrayIndexOutOfBoundsException.
        ivOwl.setImageResource(WordOfDay.OWL_RES_ID[wordOfDay.getOwlIconIndex()]);
        tvWord.setText(wordOfDay.getPhrasalVerb());

        WordContent wordContent = wordOfDay.getContent();

        if (wordContent != null) {
            List<ChildPart> childParts = wordContent.getContents();
            // Used only to build part views. It gets no window and word id 0.
            ListChildPartAdapter childPartAdapter = new ListChildPartAdapter(mContext, null, childParts, 0);
            childPartAdapter.setInfo(0, false);

            llWordContent.removeAllViews();

            List<View> reuseViewList = new ArrayList<>();
            int numberOfSnipChildPart = 3;
            for (int i = 0; i < numberOfSnipChildPart; i++) {
                reuseViewList.add(llWordContent.getChildAt(i));
            }

            // Shows at most three parts, or fewer for short content: with 5 parts it renders
            // indices 0 to 2, with 2 parts only 0 and 1.
            for (int i = 0; i < numberOfSnipChildPart && i < childParts.size(); i++) {
                View view = childPartAdapter.getView(i, reuseViewList.get(i), null);
                if (view instanceof WordView) {
                    WordView wordView = (WordView) view;
                    // Applies size step 3 to word views, the same step WordOfDayChildPartAdapter
                    // uses.
                    wordView.changeSize(3);
                }
                llWordContent.addView(view);
            }
        }

        itemView.setTag(wordOfDay);
        // Records the pager position on the card view for CardViewPager.
        CardViewPager.setViewPosition(itemView, position);
        container.addView(itemView);
        return itemView;
    }

    /**
     * An empty list yields a fresh WordOfDay instead of throwing. Otherwise the position wraps by
     * modulo: with 10 words, 5003 maps to 3, and 7 is used directly.
     */
    public WordOfDay getItem(int position) {
        if (mData.isEmpty()) {
            return new WordOfDay();
        }
        int realPosition = position < mData.size() ? position : position % mData.size();
        return mData.get(realPosition);
    }

    @Override
    public int getCount() {
        // Reporting Integer.MAX_VALUE makes the pager effectively endless; getItem wraps every
        // position back into the data.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
