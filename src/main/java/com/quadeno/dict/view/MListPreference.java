/*
 * Shows a single-choice list preference that formats its current entry label into its summary and
 * opens a custom dialog on click. The constructor loads the entry labels, the entry values and the
 * persisted or default value. The click handler logs by key, opens the dialog at the current index
 * and routes the picked row back to onItemClick. The picked index maps into the values array, and
 * the change listener may veto it. setValue persists the value and calls notifyChanged to refresh
 * the row. Labels and values are parallel arrays matched by index.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.ActionLogCode;

public class MListPreference extends Preference implements AdapterView.OnItemClickListener, Preference.OnPreferenceClickListener {

    private LayoutInflater mLayoutInflater;
    private TextView mTitleTextView;
    private TextView mSummaryTextView;
    private CharSequence[] mEntries; // label giá trị
    private final CharSequence[] mEntryValues;
    /**
     * Selected value from the values array; its index there locates the label to show.
     */
    private String mValue;

    private CustomDialogListPreference mDialog;

    private int mClickedDialogEntryIndex;
    /**
     * Summary template; when it and a matching label both exist, getSummary formats the label into
     * it.
     */
    private String mSummary;
    private final Context mContext;

    public void setMyEntries(CharSequence[] myEntries) {
        setEntries(myEntries);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence getEntry() {
        // Returns the label at the value's index, or null when the value matches no entry.
        int index = getValueIndex();

        return index >= 0 && mEntries != null ?
                mEntries[index] :
                null;
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            // Scans from the end, so with duplicate values the last match wins; a null value gives
            // -1.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getValueIndex() {
        return findIndexOfValue(mValue);
    }

    public MListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource( R.layout.list_preference);

        // All three attributes are read as resource references with no namespace, so the XML must
        // give them as unprefixed resource references.
        int valueID = attrs.getAttributeResourceValue(null, "defaultValue", 0);

        String value = context.getResources().getString(valueID);

        // At this point mSummary and mValue are both still null, so the overridden getSummary
        // finds no entry and returns the XML summary unchanged.
        mSummary = (String) getSummary();
        // The stored value wins; the default resource string is used only when nothing is
        // persisted.
        mValue = getPersistedString(value);

        mEntries = context.getResources().getStringArray(attrs.getAttributeResourceValue(null, "entries", 0));
        mEntryValues = context.getResources().getStringArray(attrs.getAttributeResourceValue(null, "entryValues", 0));

        setOnPreferenceClickListener(this);
    }

    public void setEntries(int resourceID) {
        setEntries(getContext().getResources().getTextArray(resourceID));
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mTitleTextView = (TextView) holder.findViewById(androidx.media.R.id.title);
        mSummaryTextView = (TextView) holder.findViewById(R.id.sum);

        mTitleTextView.setText( getTitle() );
        // Only a null summary hides the view; an empty one is still shown.
        if ( getSummary() == null && TextUtils.isEmpty(getSummary()) ){
            mSummaryTextView.setVisibility(View.GONE);
        }else{
            mSummaryTextView.setText(getSummary());
            mSummaryTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which,
                            long id) {
        mClickedDialogEntryIndex = which;

        // The dialog closes before the value is checked, so a vetoed choice still closes it.
        mDialog.dismiss();

        if ( mClickedDialogEntryIndex >= 0 && mEntryValues != null ) {
            String value = mEntryValues[mClickedDialogEntryIndex].toString();
            // The change listener can reject the choice; only an accepted one is stored.
            if ( callChangeListener(value) ) {
                setValue(value);
            }
        }
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so re-picking the current value neither
        // persists nor redraws.
        boolean changed = !TextUtils.equals(mValue, value);
        if (changed) {
            mValue = value;
            persistString(value);
            if (changed) {
                // Triggers a rebind so the summary is formatted again with the new label.
                notifyChanged();
            }
        }
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()){
            case "pref_display_language":
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_109101);
                break;
            case "preference_speech_method":
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_109102);
                break;
            case "preference_textSize":
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_109103);
                break;
            case "preference_ocr_engine_mode":
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_109104);
                break;
            default:
                break;
        }

        // Passes -1 as the selected index when the stored value matches no entry.
        mDialog = new CustomDialogListPreference(mContext, getEntries(), getValueIndex());
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.setTitleDialog( getTitle().toString() );

        // Cancel logs a key-specific code and closes the dialog without changing the value.
        mDialog.setOnCancelClickListener(v -> {
            switch (preference.getKey()){
                case "pref_display_language":
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910103);
                    break;
                case "preference_speech_method":
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910203);
                    break;
                case "preference_textSize":
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910305);
                    break;
                case "preference_ocr_engine_mode":
                    ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_10910404);
                    break;
                default:
                    break;
            }
            mDialog.dismiss();
        });

        mDialog.setOnItemClickListener(this);
        // True marks the click as handled.
        return true;
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        if (mSummary == null || entry == null) {
            return super.getSummary();
        } else {
            // A template "Size: %s" with a value whose label is "Large" gives "Size: Large".
            return String.format(mSummary, entry);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // Keeps the template in step with the text set here, so later getSummary calls format the
        // new text.
        if (summary == null && mSummary != null) {
            mSummary = null;
        } else if (summary != null && !summary.equals(mSummary)) {
            mSummary = summary.toString();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restores the stored string with the current value as fallback, or applies the given
        // default.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent values come back from storage, so only non-persistent ones are copied into
        // the saved state.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only exact SavedState instances carry a value; anything else goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }

    private static class SavedState extends BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The value is written after the superclass state, the same order the parcel
            // constructor reads it back.
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
