/*
 * Same kind of category header as the plain one, but it inflates the
 * preferencecategory_transparent layout instead, on the framework android.preference API.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class MPreferenceCategoryTransparent extends PreferenceCategory{

    private TextView title;

    public MPreferenceCategoryTransparent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; the parent only supplies layout parameters and the list adds
        // the view itself.
        View view = layoutInflater.inflate(R.layout.preferencecategory_transparent, parent, false);

        title = view.findViewById(androidx.media.R.id.title);
        // The title is copied once, when the view is created.
        title.setText( getTitle() );

        return view;
    }
}
