/*
 * Extends ListChildPartAdapter to frame a word's content parts with a header row (word and owl
 * icon) and a footer row (a clickable link to the full entry). Every content position is shifted
 * by one, so row 1 is data index 0. Header and footer rows read mWord, so setWordOfDay must be
 * called before those rows are bound. Content rows are bound by the parent class and then resized.
 */
package com.quadeno.dict.wordofday;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.dict.wordcontentview.WordView;
import com.quadeno.dict.wordobj.ChildPart;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.standout.QuickSearchWindow;

import java.util.List;

public class WordOfDayChildPartAdapter extends ListChildPartAdapter {
    /**
     * Types 6 and 7 sit above the 0 to 5 used for content rows, and getViewTypeCount of 8 covers 0
     * to 7, so recycled views never cross between kinds.
     */
    protected static final int TYPE_HEADER = 6;
    protected static final int TYPE_FOOTER = 7;

    private WordOfDay mWord;
    private int typeId;

    public WordOfDayChildPartAdapter(Context context, QuickSearchWindow window, List<ChildPart> childParts, int wordId) {
        super(context, window, childParts, wordId);
    }

    public void setWordOfDay(WordOfDay wod) {
        mWord = wod;
    }

    @Override
    public int getCount() {
        // Adds one row each for the header and footer: 4 parts give a count of 6, with header at
        // 0, parts at 1 to 4, and footer at 5.
        return data.size() + 2;
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // Checked before getItem, because getItem(count - 1) would read one past the end of data.
        if (position == getCount() - 1) {
            return TYPE_FOOTER;
        }

        ChildPart childPart = (ChildPart) getItem(position);

        // Content kinds share layouts in pairs: meaning and meaning-link, example and explanation,
        // note and structure note, and both phonetics. Any unmatched type returns -1, which
        // AdapterView treats as a view type that is not recycled.
        switch (childPart.getType()) {
            case STRUCTURE:
                return 1;
            case MEANING:
                return 0;
            case MEANING_LINK:
                return 0;
            case EXAMPLE:
                return 3;
            case EX_EXPLAIN:
                return 3;
            case WORDCLASS:
                return 2;
            case NOTE:
                return 5;
            case STRUCTURE_NOTE:
                return 5;
            case PHONETIC_US:
            case PHONETIC_UK:
                return 4;
        }

        return -1;
    }

    @Override
    public Object getItem(int position) {
        // Undoes the header offset, so position 1 reads data index 0.
        return data.get(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (type == TYPE_HEADER) {
                // A recycled view is reused only for its own type, because header and footer have
                // distinct type codes.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.word_of_day_content_header, null, false);
                }
                NewRobotoTextView tvWord = convertView.findViewById(R.id.tvWord);
                switch (WorkbenchApp.getAppConfig().getFontSize()) {
                    case SMALL:
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_title_s));
                        break;
                    case NORMAL:
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_title_m));
                        break;
                    case LARGE:
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_title_l));
                        break;
                    case VERY_LARGE:
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_title_vl));
                        break;
                    default:
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_title_m));
                        break;
                }

                tvWord.setText(mWord.getPhrasalVerb());
                ImageView ivOwl = convertView.findViewById(R.id.ivOwl);
                ivOwl.setImageResource(WordOfDay.OWL_RES_ID[mWord.getOwlIconIndex()]);

                convertView.setTag("header");
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.word_of_day_content_footer, null, false);
                }
                // The footer layout's root must itself be a NewRobotoTextView for this cast to
                // succeed.
                NewRobotoTextView tvFullContent = (NewRobotoTextView) convertView;
                switch (WorkbenchApp.getAppConfig().getFontSize()) {
                    case SMALL:
                        tvFullContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_meaning_s));
                        break;
                    case NORMAL:
                        tvFullContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                        break;
                    case LARGE:
                        tvFullContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_meaning_l));
                        break;
                    case VERY_LARGE:
                        tvFullContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
                        break;
                    default:
                        tvFullContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                        break;
                }

                String text = mContext.getString(R.string.word_of_day_view_full_content, mWord.getOriginalWord());
                int l = text.length();
                // The original word is expected at the end of the formatted text
                int start = l - mWord.getOriginalWord().length();
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
                stringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the link colour but drops the underline.
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        if (mOnClickableSpanClickListener != null) {
                            // Passes the original word, with 0 as the second argument, to the
                            // listener field inherited from ListChildPartAdapter, and does nothing
                            // when no listener is set.
                            mOnClickableSpanClickListener.onClick(mWord.getOriginalWord(), 0);
                        }
                    }
                }, start, l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvFullContent.setText(stringBuilder);
                // LinkMovementMethod is what delivers touches to the ClickableSpan; without it,
                // onClick never fires.
                tvFullContent.setMovementMethod(LinkMovementMethod.getInstance());

                tvFullContent.setLinkTextColor(mContext.getResources().getColor(R.color.example_en));

                // The 10-pixel top padding is reapplied on every bind, so recycled footers keep it
                // too.
                tvFullContent.setPadding(0, 10, 0, 0);

                convertView.setTag("footer");
            }

        } else {
            // Content rows are built by the parent class with the unshifted position.
            convertView = super.getView(position, convertView, parent);
            if (convertView instanceof WordView) {
                WordView wordView = (WordView) convertView;
                // Shrinks word views by size step 3, matching the card previews.
                wordView.changeSize(3);
            }
        }

        return convertView;
    }
}
