/*
 * Asks the user to confirm a restore. It shows how long ago the backup was made and on which
 * device, plus a checkbox for replacing current data. OK dismisses the dialog and passes the
 * chosen flags to the callback; cancel only dismisses. The dialog is shown before its content
 * view, title and button text are added.
 */
package com.quadeno.dict.backup.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.util.Commons;
import com.quadeno.dict.view.CustomDialog;

public class RestoreDialog {
  public interface OnFlagsSelectedCallback {
    void onSelected(int flags);
  }

  public static void show(AppCompatActivity activity, BackupInfo info, OnFlagsSelectedCallback callback) {
    View view = activity.getLayoutInflater().inflate(R.layout.dialog_restore_backup, null);
    ((TextView) view.findViewById(R.id.text_backup_time)).setText(Commons.formatTimeSince(activity, info.getTime()));
    ((TextView) view.findViewById(R.id.text_backup_device)).setText(info.getDeviceName());
    CheckBox checkBox = view.findViewById(R.id.check_clear_current_data);
    // Tapping anywhere on the row flips the checkbox, not only the box itself.
    view.findViewById(R.id.v_clear_current_data).setOnClickListener(v -> {
      checkBox.setChecked(!checkBox.isChecked());
    });

    CustomDialog dialog = new CustomDialog(activity);
    dialog.show();
    dialog.addNewView(view);
    dialog.setTitleDialog(R.string.restore);
    dialog.setOkText(R.string.dialog_restore_button);
    dialog.setOnClickOk(v -> {
      dialog.dismiss();
      // 16 asks the restore to replace the current data
      int flags = ((CheckBox)view.findViewById(R.id.check_clear_current_data)).isChecked() ?
          16 : 0;
      callback.onSelected(flags);
    });
    dialog.setOnClickCancel(v -> dialog.dismiss());
    // The OK button is enabled explicitly after setup.
    dialog.findViewById(R.id.btnOk).setEnabled(true);
  }
}
