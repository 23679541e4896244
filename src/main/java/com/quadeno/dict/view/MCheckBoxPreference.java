/*
 * Draws a checkbox preference in a custom row where the whole row toggles the setting. Each bind
 * copies the title, a summary that depends on the state, and the checked state into the views. A
 * row click or a box toggle stores the new state and then passes it to the change listener. Only
 * row clicks log an action.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.ActionLogCode;

public class MCheckBoxPreference extends CheckBoxPreference implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private CheckBox toggleButton;
    private LinearLayout mLinearItem;
    private TextView title;
    private TextView sum;

    private final Context mContext;

    public MCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.check_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        //// KHỞI TẠO
        mLinearItem = (LinearLayout) holder.findViewById(R.id.Item);
        title       = (TextView)     holder.findViewById(androidx.media.R.id.title);
        sum         = (TextView)     holder.findViewById(R.id.sum);
        toggleButton= (CheckBox)     holder.findViewById(R.id.check);


        //// ĐỔ DỮ LIỆU
        // 01.Tiêu đề
        title.setText(getTitle());

        // 02.Mô tả
        if (TextUtils.isEmpty(getSummary()) && TextUtils.isEmpty(getSummaryOn()) && TextUtils.isEmpty(getSummaryOff())) {
            sum.setVisibility(View.GONE);
        }
        else {
            // Picks the on or off text by state; if the on text is set but the off text is empty,
            // an unchecked row shows an empty but visible summary.
            if (isChecked())  sum.setText(getSummaryOn());
            else              sum.setText(getSummaryOff());

            // With no on or off text, the plain summary shows in both states; a summary of "Sync"
            // reads "Sync" whether checked or not.
            if (TextUtils.isEmpty(getSummaryOn()) && TextUtils.isEmpty(getSummaryOff()))   sum.setText(getSummary());


            sum.setVisibility(View.VISIBLE);
        }

        // 04.Sự kiện click
        mLinearItem.setOnClickListener(this);


        //// Trạng thái ban đầu
        toggleButton.setOnCheckedChangeListener(null);
        // The box listener was cleared just above, so this sync does not fire onCheckedChanged and
        // notify the change listener again.
        toggleButton.setChecked(isChecked());


        //// Sự kiện gạt switch
        toggleButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Box taps land here; the state is stored before notifying, so the listener's result
        // cannot veto it, and nothing is logged.
        setChecked(isChecked);                                      // Thay đổi trạng thái

        getOnPreferenceChangeListener().onPreferenceChange(this, isChecked);   // sự kiện thay đổi setting
    }

    @Override
    public void onClick(View v) {
        setChecked ( !isChecked() );                                    // Thay đổi trạng thái
        getOnPreferenceChangeListener().onPreferenceChange(this, isChecked());    // Sự kiện thay đổi setting

        // "preferences_auto_focus" has its own pair of codes, and any other key uses the second
        // pair, each picked by the new state.
        if (getKey().equalsIgnoreCase("preferences_auto_focus")) {
            if (isChecked())    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910501);
            else                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910502);
        }
        else {
            if (isChecked())    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910601);
            else                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910602);
        }
    }

}
