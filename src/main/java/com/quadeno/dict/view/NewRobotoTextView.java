/*
 * Text view that uses the sans-serif family: the full constructor swaps only the family and keeps
 * the style (bold, italic) given by XML or the theme, while the two setters force normal or bold.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto, which is the platform's sans-serif family. The style set in XML is kept.
 */
public class NewRobotoTextView extends TextView {

    public NewRobotoTextView(Context context) {
        this(context, null);
    }

    public NewRobotoTextView(Context context, AttributeSet attrs) {
        // textViewStyle as the default attribute lets the theme's text view style apply, as it
        // does for a plain TextView.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public NewRobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface current = getTypeface();
        // getTypeface returns null when no typeface was set, and NORMAL is used in that case.
        setTypeface(Typeface.SANS_SERIF, current == null ? Typeface.NORMAL : current.getStyle());
    }

    public void setNormalType(Context context) {
        setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    public void setBoldType(Context context) {
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}
