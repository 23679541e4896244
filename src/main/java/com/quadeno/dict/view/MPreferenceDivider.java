/*
 * A framework preference that shows only the preferencedivider layout, with no title, summary or
 * click handling of its own.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.dict.app.R;

public class MPreferenceDivider extends Preference {

    public MPreferenceDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent only supplies layout parameters; the list attaches the returned view.
        View view = layoutInflater.inflate(R.layout.preferencedivider, parent, false);
        return view;
    }
}
