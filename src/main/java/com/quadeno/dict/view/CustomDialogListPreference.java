/*
 * A single-choice list dialog that shows its entries as radio rows with the entry at the given
 * index pre-checked. Neither the cancel button nor a list row does anything until a listener is
 * set through the setters. The views are bound in onCreate, which runs on the first show(), so the
 * setters must be called after the dialog is shown.
 */
package com.quadeno.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class CustomDialogListPreference extends Dialog {

    private ListView mList;

    private TextView mCancleBtn;

    private TextView mTitleTextView;

    private CharSequence[] mEntries;

    private int mIndex;

    /**
     * Only this constructor supplies entries and the checked index; with the other two, mEntries
     * stays null and the index stays 0.
     */
    public CustomDialogListPreference(Context context, CharSequence[] entries, int index) {
        super(context, R.style.CustomDialog);

        this.mEntries = entries;
        this.mIndex = index;
    }

    public CustomDialogListPreference(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustomDialogListPreference(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_preference_dialog);
        // The visible display frame read here later gives the layout a minimum width of 80% of it.
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        mTitleTextView = findViewById(R.id.dialog_title);
        mCancleBtn = findViewById(R.id.btnCancel);

        mList = findViewById(android.R.id.list);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                R.layout.radio_button, mEntries);
        mList.setDivider(null);
        mList.setAdapter(adapter);
        // Single-choice mode lets the next line mark the row at mIndex as the selected one.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setItemChecked(mIndex, true);
        LinearLayout dialogLayout = findViewById(R.id.dialog_layout);
        dialogLayout.setMinimumWidth((int) (rectgle.width() * 0.8f));
    }

    public void setTitleDialog(int title) {
        mTitleTextView.setText(getContext().getResources().getString(title));
    }

    public void setTitleDialog(String title) {
        mTitleTextView.setText(title);
    }

    public void setOnCancelClickListener(View.OnClickListener cancelClick) {
        mCancleBtn.setOnClickListener(cancelClick);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClick) {
        mList.setOnItemClickListener(onItemClick);
    }
}
