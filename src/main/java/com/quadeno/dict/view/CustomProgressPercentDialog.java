/*
 * A themed, untitled progress dialog with a title, a message, a progress bar and two labels: one
 * shows the percentage, the other the transferred and total megabytes. Its views are bound in
 * onCreate on the first show(), so the setters work only after the dialog is shown.
 */
package com.quadeno.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadeno.dict.app.R;

public class CustomProgressPercentDialog extends Dialog {

	private TextView mTextMessage;
	private TextView mTextTitle;
	private TextView mTextLeft;
	private TextView mTextRight;
	private ProgressBar mPercentProgressBar;

	public CustomProgressPercentDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public CustomProgressPercentDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public CustomProgressPercentDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_progress_percent_dialog);
		mTextTitle = findViewById(androidx.media.R.id.title);
		mTextMessage = findViewById(R.id.message);
		mTextLeft = findViewById(R.id.textLeft);
		mTextRight = findViewById(R.id.textRight);
		mPercentProgressBar = findViewById(R.id.progressbar);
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

	/**
	 * Also widens the message to at least 80% of the visible display frame before setting the
	 * text.
	 */
	public void setMessageDialog(String message) {
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		mTextMessage.setMinimumWidth((int) (rectgle.width() * 0.8f));
		mTextMessage.setText(message);
	}

	/**
	 * Example: progress 25 and size 10485760 bytes give 2621440 bytes done, which is 2.50 MB, so
	 * the labels read "25%" and "2.50MB/10.00MB".
	 */
	public void setProgressPercent(int progress, int size) {
		mTextLeft.setText(progress + "%");
		// The cast to long keeps size times progress from overflowing int. The division by 100 is
		// integer division, so fractional bytes are dropped before the conversion to MB.
		float left = (float) ((long) size * progress / 100) / 1024 / 1024;
		float right = (float) size / 1024 / 1024;

		// String.format uses the default locale, so the decimal separator may be a comma.
		String bText = String.format("%.2f", left) + "MB/"
				+ String.format("%.2f", right) + "MB";

		mTextRight.setText(bText);
		mPercentProgressBar.setProgress(progress);
	}

}
