/*
 * Shows a preference category header from a custom layout, through the framework
 * android.preference API rather than the AndroidX one used by the other rows.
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

public class MPreferenceCategory extends PreferenceCategory{

    private TextView title;

    public MPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, since the list adds the returned view itself; the title is
        // copied only when a view is created here.
        View view = layoutInflater.inflate(R.layout.preferencecategory, parent, false);
        title = view.findViewById(androidx.media.R.id.title);
        title.setText( getTitle() );
        return view;
    }
}
