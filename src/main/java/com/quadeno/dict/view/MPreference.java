/*
 * Shows a plain preference in a custom row layout and copies the title and summary into its own
 * views on every bind.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.quadeno.dict.app.R;

public class MPreference extends Preference {
    private TextView title;
    private TextView sum;

    public MPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain views with the two ids looked up in the bind step.
        setLayoutResource(R.layout.preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        title = (TextView) view.findViewById(androidx.media.R.id.title);
        sum = (TextView) view.findViewById(R.id.sum);

        title.setText( getTitle() );

        // Only a null summary hides its view; an empty one stays visible, and each later bind
        // checks again.
        if ( getSummary() == null && TextUtils.isEmpty( getSummary() )) {
            sum.setVisibility(View.GONE);
        } else {
            sum.setText( getSummary() );
            sum.setVisibility(View.VISIBLE);
        }
    }
}
