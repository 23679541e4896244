/*
 * A themed, untitled dialog with a title, a message, a scrollable content area and OK/Cancel
 * buttons. onCreate binds the views and runs on the first show(), so every setter here must be
 * called after show() or it reaches unbound fields. Callers may replace the message with their own
 * view through addNewView, and setting either click listener reveals the button row. showMessage
 * builds a ready one-button message dialog in that order.
 */
package com.quadeno.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class CustomDialog extends Dialog {

    private Button mBtnOk;
    private Button mBtnCancel;
    private TextView mTextTitle;
    private TextView mTextMessage;
    private LinearLayout mLinearContent;
    private LinearLayout mLinearButton;
    private ScrollView mScrollContent;
    private OnBackPressedListener mOnBackPressedListener;

    /**
     * Uses the CustomDialog style; the other constructors take the theme or the cancel behaviour
     * from the caller.
     */
    public CustomDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(androidx.core.R.layout.custom_dialog);
        mBtnOk = findViewById(R.id.btnOk);
        mBtnCancel = findViewById(R.id.btnCancel);
        mTextTitle = findViewById(androidx.media.R.id.title);
        mTextMessage = findViewById(R.id.message);
        mLinearContent = findViewById(R.id.linearContent);
        mLinearButton = findViewById(R.id.linearButton);
        mScrollContent = findViewById(R.id.scrollContent);

        // The minimum width is 80% of the visible display frame, so a frame 1080 pixels wide gives
        // 864.
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        mScrollContent.setMinimumWidth((int) (rectgle.width() * 0.8f));
    }

    @Override
    public void onBackPressed() {
        // The base class cancels the dialog first, and the listener runs afterwards.
        super.onBackPressed();
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.onPressed();
        }
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.mOnBackPressedListener = onBackPressedListener;
    }

    public interface OnBackPressedListener {
        public void onPressed();
    }

    public void setTitleDialog(int title) {
        mTextTitle.setText(getContext().getResources().getString(title));
    }

    public void setOkText(int textId) {
        mBtnOk.setText(getContext().getResources().getString(textId));
    }

    public void setCancelText(int textId) {
        mBtnCancel.setText(getContext().getResources().getString(textId));
    }

    public void setMessageDialog(int message) {
        mTextMessage.setText(getContext().getResources().getString(message));
    }

    public void setTitleDialog(String title) {
        mTextTitle.setText(title);
    }

    public void setMessageDialog(String message) {
        mTextMessage.setText(message);
    }

    public void setGoneOk() {
        mBtnOk.setVisibility(View.GONE);
    }

    public void setGoneCancel() {
        mBtnCancel.setVisibility(View.GONE);
    }

    public void showCancelButton() {
        mBtnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a titled message with a single OK button that dismisses it; tapping outside the dialog
     * also dismisses it.
     */
    public static CustomDialog showMessage(Context context, String msg, String title) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // A second copy of the dialog layout is inflated only to carry the message text, and is
        // then placed inside the dialog's content area.
        final View newKnowLedgeView = inflater.inflate(androidx.core.R.layout.custom_dialog, null);
        TextView messageTextView = newKnowLedgeView.findViewById(R.id.message);
        messageTextView.setText(msg);
        final CustomDialog dialog = new CustomDialog(context);
        // show() must come before addNewView and the setters because it triggers onCreate, which
        // binds the views they use.
        dialog.show();
        dialog.addNewView(newKnowLedgeView);
        dialog.setCanceledOnTouchOutside(true);
        // Hides Cancel directly through the field, which leaves only OK.
        dialog.mBtnCancel.setVisibility(View.GONE);
        dialog.setTitleDialog(title);
        dialog.setOnClickOk(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void addNewView(View view) {
        // Applies the same 80% width rule as onCreate, this time to the content container.
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        mLinearContent.setMinimumWidth((int) (rectgle.width() * 0.8f));
        mLinearContent.addView(view);
        // The added view takes the place of the built-in message text.
        mTextMessage.setVisibility(View.GONE);
    }

    public void setOnClickOk(View.OnClickListener onClickListener) {
        // Makes the button row visible, so the row appears as soon as either click listener is
        // set.
        mLinearButton.setVisibility(View.VISIBLE);
        mBtnOk.setOnClickListener(onClickListener);
    }

    public void setOnClickCancel(View.OnClickListener onClickListener) {
        mLinearButton.setVisibility(View.VISIBLE);
        mBtnCancel.setOnClickListener(onClickListener);
    }

}
