/*
 * Shows a word's phonetic text in one TextView on a gray background. The text is sized at
 * construction from the app's font-size setting and hidden when the phonetic is empty or is the
 * text "null". changeSize applies the same word-type 2 and 3 resizing as the other word views in
 * this package.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordobj.Phonetic;

public class PhoneticView extends WordView {

    TextView phonetic;

    Context mContext;

    public PhoneticView(Context context) {
        super(context);
        mContext = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout and returns that root, so rootView is
        // this view and the gray background covers the whole PhoneticView.
        final View rootView = inflater.inflate(R.layout.phonetic_item, this);
        phonetic = rootView.findViewById(R.id.phonetic);
        rootView.setBackgroundColor(Color.GRAY);
        // This uses the meaning size set mn_font_size_*; NORMAL and any unlisted setting get the
        // medium size.
        switch (WorkbenchApp.getAppConfig().getFontSize()) {
            case SMALL:
                phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_s));
                break;
            case NORMAL:
                phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_m));
                break;
            case LARGE:
                phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_l));
                break;
            case VERY_LARGE:
                phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_vl));
                break;
            default:
                phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mn_font_size_m));
                break;
        }
    }

    public void setItemInfo(final Phonetic mPhonetic) {
        // The literal string "null" is treated like an empty value. Only the text view is hidden,
        // not this gray container.
        if (mPhonetic.getPhonetic().equals("") || mPhonetic.getPhonetic().equals("null")) {
            phonetic.setVisibility(View.GONE);
        } else
            phonetic.setText(mPhonetic.getPhonetic());
    }

    @Override
    public void changeSize(int word_type) {
        if (word_type == 2) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_s));
                    break;
                case NORMAL:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
                case LARGE:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_l));
                    break;
                case VERY_LARGE:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_vl));
                    break;
                default:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
            }
        } else if (word_type == 3) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_s));
                    break;
                case NORMAL:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
                case LARGE:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_l));
                    break;
                case VERY_LARGE:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
                    break;
                default:
                    phonetic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
            }
        }
    }
}
