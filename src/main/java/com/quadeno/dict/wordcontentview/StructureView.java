/*
 * Shows a structure line in one TextView and links every word through the shared
 * ListChildPartAdapter; the text is sized at construction from the app's font-size setting.
 * setItemInfo segments the text with a word BreakIterator and adds one clickable span for each
 * segment that starts with a letter or digit. changeSize resizes for word types 2 and 3 only.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordobj.Struct;

import java.text.BreakIterator;
import java.util.Locale;

public class StructureView extends WordView {

    TextView name;
    ListChildPartAdapter mAdapter;
    Context mContext;

    /**
     * Inflates structure_item into this view and applies the st_font_size_* size; any setting
     * other than the four named sizes uses the medium one.
     */
    public StructureView(Context context, ListChildPartAdapter mAdapter) {
        super(context);
        this.mAdapter = mAdapter;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.structure_item, this);
        name = rootView.findViewById(R.id.structure_name);
        switch (WorkbenchApp.getAppConfig().getFontSize()) {
            case SMALL:
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_s));
                break;
            case NORMAL:
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_m));
                break;
            case LARGE:
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_l));
                break;
            case VERY_LARGE:
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_vl));
                break;
            default:
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.st_font_size_m));
                break;
        }
        mContext = context;
    }

    public void setItemInfo(final Struct mStruct, final int word_type) {
        final String temp = mStruct.getContent();
        // SS is the content plus one space. Iterator offsets index the content, which is the start
        // of SS, so they serve directly as span bounds.
        final SpannableStringBuilder SS = new SpannableStringBuilder(temp + " ");
        // Locale.US word rules decide where words end: "make up" yields "make" 0..4, " " 4..5 and
        // "up" 5..7, and only the two words get spans.
        final BreakIterator words = BreakIterator.getWordInstance(Locale.US);
        words.setText(temp);
        int start = words.first();
        int end = words.next();
        // Empty content gives first 0 and next DONE, so no span is added and only the single space
        // is shown.
        while (end != BreakIterator.DONE) {
            final String word = temp.substring(start, end);
            // Each kept segment is passed whole to getClickableSpan together with the caller's
            // word type.
            if (Character.isLetterOrDigit(word.charAt(0)))
                SS.setSpan(mAdapter.getClickableSpan(word, false, word_type), start, end, 0);
            start = end;
            end = words.next();
        }

        name.setText(SS, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod makes the spans respond to taps; without it they are drawn but do
        // nothing.
        name.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void changeSize(int word_type) {
        if (word_type == 2) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_s));
                    break;
                case NORMAL:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
                case LARGE:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_l));
                    break;
                case VERY_LARGE:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_vl));
                    break;
                default:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
            }
        } else if (word_type == 3) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_s));
                    break;
                case NORMAL:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
                case LARGE:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_l));
                    break;
                case VERY_LARGE:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
                    break;
                default:
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
            }
        }
    }

}
