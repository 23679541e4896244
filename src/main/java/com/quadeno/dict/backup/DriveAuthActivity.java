/*
 * Lets the user pick a Google account, authorizes it for Drive app data, and then records Google
 * Drive as the cloud in use. onCreate lists the device's Google accounts, and choosing one runs
 * tryAuthen. tryAuthen requests a token in the background and, on success, stores GOOGLEDRIVE and
 * the account name before finishing. On recoverable failures the user is sent to a Play Services
 * dialog or screen, whose result comes back to onActivityResult; that retries on RESULT_OK and
 * finishes otherwise.
 */
package com.quadeno.dict.backup;

import static com.quadeno.dict.backup.BackupPreferences.GOOGLEDRIVE;
import static com.quadeno.dict.backup.BackupPreferences.KEY_AUTH;
import static com.quadeno.dict.backup.BackupPreferences.KEY_CLOUD_SETUP;
import static com.quadeno.dict.checkupdateapp.PrefUtils.setStringPreference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.async.StatedAsyncTask;
import com.quadeno.dict.view.CustomDialog;

public class DriveAuthActivity extends AppCompatActivity {
    private static final int REQUEST_AUTHENTICATE = 9001;

    private boolean mAuthenticating = false;
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        int numAccounts = accounts.length;

        // With no Google account there is nothing to choose, so a message with only an OK button
        // is shown, and both OK and cancel close the activity.
        if (numAccounts == 0) {
            //No account found
            CustomDialog dialog = CustomDialog.showMessage(this,
                    getString(R.string.google_account_not_found),
                    getString(R.string.backup_restore));
            dialog.setOnClickOk(v -> {
                dialog.dismiss();
                finish();
            });
            dialog.setOnCancelListener(dialog1 -> {
                dialog1.dismiss();
                finish();
            });
            dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
            return;
        }
        // Names are copied in account order, so the index given to the click listener maps
        // straight back into accounts.
        String[] accountName = new String[numAccounts];
        for (int i = 0; i < numAccounts; i++) {
            accountName[i] = accounts[i].name;
        }


        // Ask user to select an account
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_account);
        builder.setItems(accountName, (dialog, which) -> {
            mAccount = accounts[which].name;
            tryAuthen();
            // Once an account is chosen, cancelling the chooser no longer finishes the activity,
            // which stays open for the sign-in in progress.
            mAuthenticating = true;
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> finish());
        builder.setOnCancelListener(dialogInterface -> {
            if (!mAuthenticating) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_AUTHENTICATE with RESULT_OK retries; a refused request or any other request
        // code ends the activity.
        if (requestCode == REQUEST_AUTHENTICATE) {
            if (resultCode == Activity.RESULT_OK) {
                tryAuthen();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Try to getting authenticated and token.
     */
    private void tryAuthen() {
        StatedAsyncTask<Void, Void, Void> task = new StatedAsyncTask<Void, Void, Void>() {
            private ProgressDialog mProgress;

            @Override
            protected void onPreExecute() {
                // Shown before the background work starts; it is dismissed in both onSuccess and
                // onFailed.
                mProgress = ProgressDialog.show(DriveAuthActivity.this, null, getString(R.string.signing_in_));
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Context context = DriveAuthActivity.this;
                    String driveScope = "oauth2:https://www.googleapis.com/auth/drive.appdata";

                    Bundle options = new Bundle();
                    options.putBoolean("suppressProgressScreen", true);

                    // The returned token is not kept; the call confirms that the account grants
                    // the scope. If it throws, the two preference writes below are skipped, so
                    // nothing is stored for a failed sign-in.
                    GoogleAuthUtil.getToken(context, mAccount, driveScope, options);

                    setStringPreference(context, KEY_CLOUD_SETUP, GOOGLEDRIVE);
                    setStringPreference(context, KEY_AUTH, mAccount);

                } catch (Exception e) {
                    // Every exception, including the recoverable Play Services ones, goes to fail;
                    // onFailed below tells them apart by type.
                    fail(e);
                }
                return null;
            }

            @Override
            public void onSuccess(Void param) {
                mProgress.dismiss();
                finish();
            }

            @Override
            public void onFailed(final Throwable t) {
                mProgress.dismiss();
                if (t instanceof GooglePlayServicesAvailabilityException) {
                    // GooglePlayServices.apk is either old, disabled, or not present
                    // so we need to show the user some UI in the activity to recover.
                    GooglePlayServicesAvailabilityException playEx =
                            (GooglePlayServicesAvailabilityException) t;
                    // The error dialog is tied to REQUEST_AUTHENTICATE, so its outcome comes back
                    // to onActivityResult; the activity stays open in the meantime.
                    Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                            playEx.getConnectionStatusCode(), DriveAuthActivity.this, REQUEST_AUTHENTICATE);
                    alert.show();
                } else if (t instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play Services.
                    Intent intent = ((UserRecoverableAuthException) t).getIntent();
                    // The result of the permission screen arrives in onActivityResult, which calls
                    // tryAuthen again on RESULT_OK.
                    startActivityForResult(intent, REQUEST_AUTHENTICATE);
                } else {
                    // Any other error shows its message in a toast and closes the activity.
                    Toast.makeText(DriveAuthActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        task.executeParallel();
    }
}
