/*
 * Starts the quick-search floating window and then finishes at once, so the activity only works as
 * a launch point, including from the home-screen shortcut it can create. It resets pref_qs_opened
 * to 0, which AboutActivity reads before changing that window's visibility, and counts how many
 * times the shown-toast has appeared.
 */
package com.quadeno.dict.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

public class FloatingActivity extends AppCompatActivity {
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getContext returns the application context, which outlives this activity.
        context = getApplicationContext();
        setContentView(R.layout.floating_layout);

        // The shortcut is created only when isFirstClickFloating returns true; it relies on
        // context having been assigned just above.
        if (WorkbenchApp.isFirstClickFloating(this)) {
            createFloatingTabIcon();
        }
        WorkbenchApp.getAppConfig().saveIntValue("pref_qs_opened", 0);
        Log.e("show", "show 2");
        StandOutWindow.show(this, QuickSearchWindow.class, 0);

        // The counter allows the toast for the first three launches: values 0, 1 and 2 show it and
        // are raised by one, and from 3 on it is skipped.
        int isQsToast = WorkbenchApp.getAppConfig().getIntValue("pref_qs_toast", 0);
        if (isQsToast < 3) {
            Util.showToast(this, getResources().getString(R.string.qs_isShown), Toast.LENGTH_SHORT);
            WorkbenchApp.getAppConfig().saveIntValue("pref_qs_toast", isQsToast+1);
        }
        // Finishing right after showing the window leaves no activity on screen, only the floating
        // window.
        finish();
    }

    private void createFloatingTabIcon(){
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_qsearch);
        Intent intent = new Intent();
        // The shortcut reopens this activity with floating_extra_id set to 1.
        Intent restoreIntent = new Intent(context, FloatingActivity.class);
        restoreIntent.putExtra("floating_extra_id",1);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, restoreIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Laban Dictionary");
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // The duplicate flag asks the launcher not to add a second copy of the same shortcut.
        intent.putExtra("duplicate", false);
        // Uses the legacy launcher broadcast, so the shortcut appears only on launchers that
        // handle this action.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }

    public static Context getContext(){
        return context;
    }
}
