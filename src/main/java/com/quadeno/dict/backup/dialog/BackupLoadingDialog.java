/*
 * Shows a modal loading dialog with a message and a progress wheel. show builds the dialog, makes
 * it non-cancelable, displays it and then sets the text. Progress and colour updates go to the
 * wheel only when the layout provides one, because of the null checks.
 */
package com.quadeno.dict.backup.dialog;

import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.app.R;
import com.quadeno.dict.view.ProgressWheel;

public class BackupLoadingDialog extends Dialog {
  private final TextView mText;
  private final ProgressWheel mProgress;

  public static BackupLoadingDialog show(AppCompatActivity activity, String text) {
    final BackupLoadingDialog dialog = new BackupLoadingDialog(activity);
    dialog.setCancelable(false);
    dialog.show();
    dialog.setMessage(text);
    return dialog;
  }

  public BackupLoadingDialog(AppCompatActivity activity) {
    super(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The layout has to be set before the findViewById calls below, or they would find nothing.
    setContentView(R.layout.dialog_backup_loading);
    mText = findViewById(R.id.text_loading);
    mProgress = findViewById(R.id.progress_wheel);
  }

  public void setMessage(String msg) {
    mText.setText(msg);
  }

  public void setProgress(float progress) {
    if (mProgress != null) {
      mProgress.setProgress(progress);
    }
  }

  public void setProgressColor(int color) {
    if (mProgress != null) {
      mProgress.setBarColor(color);
    }
  }
}
