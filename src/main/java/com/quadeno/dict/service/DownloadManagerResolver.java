package com.quadeno.dict.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.quadeno.dict.app.R;

/**
 * For when the system download manager is disabled: tells the user and opens its app details
 * page, where it can be enabled again.
 */
public class DownloadManagerResolver {

    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    public static void resolve(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.download_manager_disabled)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
