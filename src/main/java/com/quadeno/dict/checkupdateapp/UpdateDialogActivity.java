/*
 * Shows one update dialog and finishes when that dialog is dismissed. start packs the package
 * name, message and force flag into extras. onCreate finishes at once if the intent, extras,
 * package name or message is missing. Otherwise it builds a CustomDialog whose update button opens
 * the store page for that package. A force flag above zero removes the skip button and makes the
 * dialog non-cancellable, and back sends the user to the home screen instead of closing it.
 */
package com.quadeno.dict.checkupdateapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.app.R;
import com.quadeno.dict.view.CustomDialog;

public class UpdateDialogActivity extends AppCompatActivity {
    private static final String EXTRA_PKG_NAME  = "packageName";
    private static final String EXTRA_MESSAGE   = "message";
    private static final String EXTRA_FORCE_UPDATE   = "forceUpdate";

    public static void start(Context ctx, String packageName, String message, int forceUpdate) {
        Intent intent = new Intent(ctx, UpdateDialogActivity.class);
        intent.putExtra(EXTRA_PKG_NAME, packageName);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        ctx.startActivity(intent);
    }

    /**
     * The market scheme opens only an installed store app. FLAG_ACTIVITY_NEW_TASK lets the call
     * work from a non-Activity context as well.
     */
    public void linkToGooglePlay(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app on this device can open the store link.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        if (bundle != null) {
            try {
                String pkgName = bundle.getString(EXTRA_PKG_NAME);
                String message = bundle.getString(EXTRA_MESSAGE);
                // getInt returns 0 when the extra is absent, which takes the non-forced branch.
                int forceUpdate = bundle.getInt(EXTRA_FORCE_UPDATE);
                if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(message)) {
                    finish();
                    return;
                }
                final CustomDialog dialog = new CustomDialog(this);
                dialog.show();
                dialog.setTitleDialog(R.string.application_name);
                dialog.setMessageDialog(message);
                if(forceUpdate > 0) {
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOkText(R.string.update);
                    dialog.setGoneCancel();
                    dialog.setOnClickOk(v -> {
                        linkToGooglePlay(UpdateDialogActivity.this, pkgName);
                        dialog.dismiss();
                    });

                    // Back launches the home screen instead of dismissing the dialog, so in forced
                    // mode the dismiss listener does not run and this activity is not finished.
                    dialog.setOnBackPressedListener(() -> {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    });
                } else {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOkText(R.string.update);
                    dialog.setCancelText(R.string.skip);
                    dialog.setOnClickOk(v -> {
                        linkToGooglePlay(UpdateDialogActivity.this, pkgName);
                        dialog.dismiss();
                    });
                    dialog.setOnClickCancel(v -> dialog.dismiss());
                }
                // Every dismissal, whether from either button, a cancel or a touch outside, also
                // finishes the activity, so it does not outlive its dialog.
                dialog.setOnDismissListener(dialog1 -> finish());

            } catch (Exception ignored) {
                // Any failure while reading the extras or building the dialog closes the activity.
                finish();
            }
        }

    }
}
