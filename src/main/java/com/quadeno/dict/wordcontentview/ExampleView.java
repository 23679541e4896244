/*
 * Shows one dictionary example or explanation line in a single TextView, sized at construction
 * from the app's font-size setting. setItemInfo chooses plain or linked rendering from the word
 * type, and the colour scheme and top margin from the example's type. setSpannableString walks the
 * space-separated tokens and keeps a running character offset in step with the displayed text, so
 * that each word gets a clickable span from the shared ListChildPartAdapter. changeSize later
 * swaps in the wod_ dimension sizes for word types 2 and 3 only.
 */
package com.quadeno.dict.wordcontentview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.quadeno.dict.adapter.ListChildPartAdapter;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.wordobj.Example;


public class ExampleView extends WordView {

    /**
     * The only text view here; every rendering, colour and size call in this class targets it.
     */
    TextView mExample;
    Context mContext;
    /**
     * Source of every clickable span; getClickableSpan receives the word text, false and the
     * caller's word type.
     */
    ListChildPartAdapter mAdapter;
    /**
     * Top margins in pixels for example rows and explanation rows, read once here and applied in
     * setItemInfo.
     */
    int mMarginTop;
    int mMarginTopExplain;
    /**
     * Selectors for the colour scheme in setSpannableString: EXAMPLE uses ex_en_text_color for
     * text and links, EXPLAIN uses black text with mn_text_color links.
     */
    private static final int EXAMPLE = 0;
    private static final int EXPLAIN = 1;

    public ExampleView(Context context, int word_type, ListChildPartAdapter mAdapter) {
        super(context);
        this.mAdapter = mAdapter;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the row layout to this view, so example_txt can be
        // found directly on this.
        inflater.inflate(R.layout.example_item, this);

        mExample = findViewById(R.id.example_txt);

        mMarginTop = (int) getResources().getDimensionPixelSize(R.dimen.ex_margin_top);
        mMarginTopExplain = (int) getResources().getDimensionPixelSize(R.dimen.ex_explain_margin_top);
        // The four named sizes map to ex_font_size_s/m/l/vl; any other setting falls back to the
        // medium size, the same as NORMAL.
        switch (WorkbenchApp.getAppConfig().getFontSize()) {
            case SMALL:
                mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ex_font_size_s));
                break;
            case NORMAL:
                mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ex_font_size_m));
                break;
            case LARGE:
                mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ex_font_size_l));
                break;
            case VERY_LARGE:
                mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ex_font_size_vl));
                break;
            default:
                mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ex_font_size_m));
                break;
        }


        mContext = context;
    }

    /**
     * Example type 1 is rendered as an explanation and any other type as an example. Both paths
     * then replace the text view's layout params, so only the top margin differs between them.
     */
    public void setItemInfo(final Example example, final int word_type) {
        final String content = example.getContent();
        // word types 7 and 3 are shown as plain, non-clickable text
        if (example.getExampleType() == 1) {
            if (word_type == 7 || word_type == 3)
                setNormalString(content);
            else {
                setSpannableString(content, word_type, EXPLAIN);
            }
            // A fresh WRAP_CONTENT params object discards any width or margins the layout declared
            // for example_txt; only the top margin is kept.
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, mMarginTopExplain, 0, 0);
            mExample.setLayoutParams(lp);
        } else {
            if (word_type == 7 || word_type == 3)
                setNormalString(content);
            else {
                setSpannableString(content, word_type, EXAMPLE);
            }
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, mMarginTop, 0, 0);
            mExample.setLayoutParams(lp);
        }
    }

    /**
     * Blank or whitespace-only content hides the text view instead of showing an empty line;
     * otherwise the untrimmed content is shown.
     */
    private void setNormalString(String content) {
        mExample.setTextColor(getResources().getColor(R.drawable.ex_vi_text_color));
        if (content.trim().length() > 0)
            mExample.setText(content);
        else
            mExample.setVisibility(View.GONE);
    }

    // Makes every word clickable, skipping up to two leading and one trailing non-word characters.
    private void setSpannableString(String example, final int word_type, int ex_type) {
        if (ex_type == EXAMPLE) {
            mExample.setTextColor(getResources().getColor(R.drawable.ex_en_text_color));
            mExample.setLinkTextColor(getResources().getColorStateList(R.drawable.ex_en_text_color));
        } else {
            mExample.setTextColor(getResources().getColor(R.color.black));
            mExample.setLinkTextColor(getResources().getColorStateList(R.drawable.mn_text_color));
        }
        int from;
        // SS holds the untrimmed text plus one space, while tokens come from a trimmed copy, so
        // offsets have to start at lead.
        final SpannableStringBuilder SS = new SpannableStringBuilder(example + " ");
        // lead is the amount of leading whitespace: for "  hi", trim gives "hi", which is found at
        // index 2, so the first span starts at 2 in SS.
        final int lead = example.indexOf(example.trim());
        example = example.trim();
        // Swapping '/' for a space keeps the length, so offsets still match SS, and it splits
        // "a/b" into two linkable words.
        example = example.replace("/", " ");
        // Splitting on single spaces yields empty tokens for runs of spaces; each one still
        // advances the offset by one.
        final String[] strs = example.split(" ");
        from = lead;
        // Every branch below advances from by the token's length plus one for its separating
        // space, so from always points at the next token's first character in SS.
        for (final String word : strs) {
            if (word != null && word.length() > 0) {
                if (!Character.isLetterOrDigit(word.charAt(0))) {
                    final String temp = word.substring(1);
                    // Worked example: token "(go" at from 0 moves from to 1 and, when
                    // checkLastDigit accepts 'o', spans "go" over 1..3; from then becomes 3 and
                    // then 4, past the space.
                    from = from + 1;
                    if (temp.length() > 0) {
                        if (Character.isLetterOrDigit(temp.charAt(0))) {
                            // When checkLastDigit rejects the last character, that character is
                            // dropped. If checkLastDigit also rejects the new last character, one
                            // more is dropped, so both the span and the word given to the adapter
                            // shrink by one or two characters.
                            if (!checkLastDigit(String.valueOf(temp.charAt(temp.length() - 1)))) {
                                final String tmp = temp.substring(0, temp.length() - 1);
                                if (checkLastDigit(String.valueOf(tmp.charAt(tmp.length() - 1)))) {
                                    SS.setSpan(mAdapter.getClickableSpan(tmp, false, word_type), from, from + tmp.length(), 0);
                                } else {
                                    SS.setSpan(mAdapter.getClickableSpan(tmp.substring(0, tmp.length() - 1), false, word_type), from, from + tmp.length() - 1, 0);
                                }
                                // tmp.length() + 1 equals temp.length(), so the offset still steps
                                // over the dropped characters.
                                from = from + tmp.length() + 1;
                            } else {
                                SS.setSpan(mAdapter.getClickableSpan(temp, false, word_type), from, from + temp.length(), 0);
                                from = from + temp.length();
                            }
                            from = from + 1;
                        } else {
                            // A second leading non-word character is skipped the same way. If the
                            // character after it is again not a letter or digit, the token gets no
                            // span and from just jumps past it.
                            final String strAfterSlice = temp.substring(1);
                            from = from + 1;
                            if (strAfterSlice.length() > 0) {
                                if (Character.isLetterOrDigit(strAfterSlice.charAt(0))) {
                                    if (!checkLastDigit(String.valueOf(strAfterSlice.charAt(strAfterSlice.length() - 1)))) {
                                        final String strLast = strAfterSlice.substring(0, strAfterSlice.length() - 1);
                                        if (checkLastDigit(String.valueOf(strLast.charAt(strLast.length() - 1)))) {
                                            SS.setSpan(mAdapter.getClickableSpan(strLast, false, word_type), from, from + strLast.length(), 0);
                                        } else {
                                            SS.setSpan(mAdapter.getClickableSpan(strLast.substring(0, strLast.length() - 1), false, word_type), from, from + strLast.length() - 1, 0);
                                        }
                                        from = from + strLast.length() + 1;
                                    } else {
                                        SS.setSpan(mAdapter.getClickableSpan(strAfterSlice, false, word_type), from, from + strAfterSlice.length(), 0);
                                        from = from + strAfterSlice.length();
                                    }
                                    from = from + 1;
                                } else {
                                    from = from + strAfterSlice.length();
                                    from = from + 1;
                                }
                            } else {
                                from = from + 1;
                            }
                        }
                    } else {
                        from = from + 1;
                    }
                } else if (!checkLastDigit(String.valueOf(word.charAt(word.length() - 1)))) {
                    final String temp = word.substring(0, word.length() - 1);
                    if (checkLastDigit(String.valueOf(temp.charAt(temp.length() - 1)))) {
                        SS.setSpan(mAdapter.getClickableSpan(temp, false, word_type), from, from + temp.length(), 0);
                    } else {
                        SS.setSpan(mAdapter.getClickableSpan(temp.substring(0, temp.length() - 1), false, word_type), from, from + temp.length() - 1, 0);
                    }
                    from = from + temp.length() + 2;
                } else {
                    // Example: "run fast" with lead 0 and accepted endings gives "run" over 0..3
                    // with from then 4, and "fast" over 4..8.
                    SS.setSpan(mAdapter.getClickableSpan(word, false, word_type), from, from + word.length(), 0);
                    from = from + word.length() + 1;
                }
            } else {
                from = from + 1;
            }
        }

        // The SPANNABLE buffer keeps the spans, and LinkMovementMethod routes taps to the
        // clickable spans.
        mExample.setText(SS, BufferType.SPANNABLE);
        mExample.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * This overrides the link colour set in setSpannableString, so it only takes effect when
     * called after setItemInfo.
     */
    public void setLinkTextColor(int color) {
        mExample.setLinkTextColor(color);
    }

    @Override
    public void changeSize(int word_type) {
        if (word_type == 2) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_s));
                    break;
                case NORMAL:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
                case LARGE:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_l));
                    break;
                case VERY_LARGE:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_vl));
                    break;
                default:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_item_meaning_m));
                    break;
            }
        } else if (word_type == 3) {
            switch (WorkbenchApp.getAppConfig().getFontSize()) {
                case SMALL:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_s));
                    break;
                case NORMAL:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
                case LARGE:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_l));
                    break;
                case VERY_LARGE:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_vl));
                    break;
                default:
                    mExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wod_word_content_meaning_m));
                    break;
            }
        }
    }

}
