/*
 * Shows one meaning line, with an optional bullet, in a NewRobotoTextView that is sized at
 * construction from the app's font-size setting. setItemInfo picks the bullet from the meaning
 * type and then renders one of two lines. A cross-reference line has each listed target as one
 * clickable span. An ordinary line has its words found with a BreakIterator and linked one by one,
 * except for word type 4, which stays plain. Spans come from the shared ListChildPartAdapter, and
 * changeSize resizes only for word types 2 and 3.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView.BufferType;

import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.AppConfig;
import com.quadeno.dict.view.NewRobotoTextView;
import com.quadeno.dict.wordobj.Meaning;

import java.text.BreakIterator;
import java.util.Locale;

public class MeaningView extends WordView {

    NewRobotoTextView mMeaning;

    ListChildPartAdapter mAdapter;
    Context mContext;
    ImageView mBullet;

    public MeaningView(Context context, int word_type, ListChildPartAdapter mAdapter) {
        super(context);

        this.mAdapter = mAdapter;
        mContext = context;
        // Inflating with this as root attaches the layout to this view, so the returned root is
        // where the text and bullet views are found.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View rootView = inflater.inflate(R.layout.meaning_item, this);
        mMeaning = rootView.findViewById(R.id.meaning_name);
        mBullet = rootView.findViewById(R.id.bullet);
        switch (WorkbenchApp.getAppConfig().getFontSize()) {
            case SMALL:
                mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_s));
                break;
            case NORMAL:
                mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_m));
                break;
            case LARGE:
                mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_l));
                break;
            case VERY_LARGE:
                mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_vl));
                break;
            default:
                mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_m));
                break;
        }
    }

    public void setItemInfo(final Meaning meaning, final int word_type) {
        // Types 0 and 1 show the bullet with different drawables; any other type, including the
        // cross-reference type 2, hides it.
        switch (meaning.getMeanType()) {
            case 0:
                mBullet.setVisibility(View.VISIBLE);
                mBullet.setBackgroundDrawable(getResources().getDrawable(R.drawable.meaning_bullet));
                break;
            case 1:
                mBullet.setVisibility(View.VISIBLE);
                mBullet.setBackgroundDrawable(getResources().getDrawable(R.drawable.st_meaning_bullet));
                break;
            default:
                mBullet.setVisibility(View.GONE);
                break;
        }
        if (meaning.getMeanType() == 2) {
            // cross reference: "see a; b" with each target word clickable
            String preStr;
            // The display language "en" gets "see " and any other language gets "xem ". Offsets
            // start after this prefix because SS holds the prefix plus the content.
            if (AppConfig.getDisplayLanguage().equalsIgnoreCase("en")) {
                preStr = "see ";
            } else preStr = "xem ";
            int from = preStr.length();
            String meanStr = meaning.getContent().trim();
            // Targets are split on ';', and on ',' only when ';' yields a single part; an entry
            // such as "go out" stays whole and becomes one link.
            String[] strs = meanStr.split(";");
            if (strs.length <= 1) {
                strs = meanStr.split(",");
            }
            // No trailing space is added here, unlike the other branch; offsets count against the
            // prefix plus the trimmed content.
            final SpannableStringBuilder SS = new SpannableStringBuilder(preStr + meanStr);
            // Worked example: English content "go; come" gives SS "see go; come" and from 4. When
            // checkLastDigit accepts both endings, "go" spans 4..6 and from becomes 7; " come"
            // skips the space to 8, spans 8..12, and from ends at 13.
            for (final String word : strs) {
                if (word != null && word.length() > 0) {
                    // Only one leading non-word character is skipped, such as the space after a
                    // separator; if the next character is still not a letter or digit, the part
                    // gets no link.
                    if (!Character.isLetterOrDigit(word.charAt(0))) {
                        final String temp = word.substring(1);
                        from = from + 1;
                        if (temp.length() > 0) {
                            if (Character.isLetterOrDigit(temp.charAt(0))) {
                                // A last character that checkLastDigit rejects is left out of the
                                // span and of the word sent to the adapter, but from still
                                // advances over it.
                                if (!checkLastDigit(String.valueOf(temp.charAt(temp.length() - 1)))) {
                                    final String temp2 = temp.substring(0, temp.length() - 1);
                                    SS.setSpan(mAdapter.getClickableSpan(temp2, false, word_type), from, from + temp.length() - 1, 0);
                                } else {
                                    SS.setSpan(mAdapter.getClickableSpan(temp, false, word_type), from, from + temp.length(), 0);
                                }
                                from = from + temp.length();
                            } else {
                                from = from + temp.length();
                            }
                        }
                    } else if (!checkLastDigit(String.valueOf(word.charAt(word.length() - 1)))) {
                        final String temp = word.substring(0, word.length() - 1);
                        SS.setSpan(mAdapter.getClickableSpan(temp, false, word_type), from, from + word.length() - 1, 0);
                        from = from + word.length();
                    } else {
                        SS.setSpan(mAdapter.getClickableSpan(word, false, word_type), from, from + word.length(), 0);
                        from = from + word.length();
                    }
                }
                // This runs for every part, empty ones included, and accounts for the ';' or ','
                // that separated it from the next part.
                from = from + 1;
            }
            mMeaning.setText(SS, BufferType.SPANNABLE);
            mMeaning.setMovementMethod(LinkMovementMethod.getInstance());
            mMeaning.setLinkTextColor(getResources().getColorStateList(R.drawable.mn_href_text_color));
            // Cross references switch to the normal type, while ordinary meanings below use
            // setBoldType.
            mMeaning.setNormalType(getContext());
        } else {
            final String meanStr = meaning.getContent();
            // Word type 4 gets plain text with no links; every other type has each word linked.
            if (word_type != 4) {
                // BreakIterator offsets index meanStr, which is the start of SS, so they serve as
                // span bounds unchanged.
                final SpannableStringBuilder SS = new SpannableStringBuilder(meanStr + " ");
                final BreakIterator words = BreakIterator.getWordInstance(Locale.US);
                words.setText(meanStr);
                int start = words.first();
                int end = words.next();
                while (end != BreakIterator.DONE) {
                    final String word = meanStr.substring(start, end);
                    // Boundary segments are never empty; segments starting with a space or
                    // punctuation get no link. For "to go." the segments are "to", " ", "go" and
                    // ".", so only 0..2 and 3..5 are linked; empty content adds no span.
                    if (Character.isLetterOrDigit(word.charAt(0)))
                        SS.setSpan(mAdapter.getClickableSpan(word, false, word_type), start, end, 0);
                    start = end;
                    end = words.next();
                }
                mMeaning.setText(SS, BufferType.SPANNABLE);
                mMeaning.setMovementMethod(LinkMovementMethod.getInstance());
                mMeaning.setLinkTextColor(getResources().getColorStateList(R.drawable.mn_text_color));
            } else {
                mMeaning.setTextColor(getResources().getColor(R.drawable.mn_text_color));
                mMeaning.setText(meanStr);
            }
            mMeaning.setBoldType(getContext());
        }
    }

    @Override
    public void changeSize(int word_type) {
        if (word_type == 2) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_s));
                    break;
                case NORMAL:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
                case LARGE:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_l));
                    break;
                case VERY_LARGE:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_vl));
                    break;
                default:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
            }
        } else if (word_type == 3) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_s));
                    break;
                case NORMAL:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
                case LARGE:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_l));
                    break;
                case VERY_LARGE:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
                    break;
                default:
                    mMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
            }
        }
    }
}
