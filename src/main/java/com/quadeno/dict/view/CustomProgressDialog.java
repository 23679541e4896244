/*
 * A themed, untitled dialog that shows a title and a message. Its views are bound in onCreate on
 * the first show(), so the setters work only after the dialog is shown.
 */
package com.quadeno.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class CustomProgressDialog extends Dialog {
	
	private TextView mTextMessage;
	private TextView mTextTitle;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomDialog);
	}
	
	public CustomProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
	
	public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog);
        mTextTitle = findViewById(androidx.media.R.id.title);
        mTextMessage = findViewById(R.id.message);
    }
	
	public void setTitleDialog(int title) {
		mTextTitle.setText(getContext().getResources().getString(title));
	}
	
	public void setMessageDialog(int message) {
		mTextMessage.setText(getContext().getResources().getString(message));
	}
	
	public void setTitleDialog(String title) {
		mTextTitle.setText(title);
	}
	
	public void setMessageDialog(String message) {
		// Before setting the text, widens the message to at least 80% of the visible display
		// frame, for example 864 pixels on a 1080-pixel frame. The resource-id overload leaves the
		// width unchanged.
		Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        mTextMessage.setMinimumWidth((int) (rectgle.width() * 0.8f));
		mTextMessage.setText(message);
	}
}
