/*
 * Hosts SettingsFragment in a frame with a white status bar and fade transitions, and closes on
 * the back key or the action-bar home button.
 */
package com.quadeno.dict.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.quadeno.dict.fragment.SettingsFragment;
import com.quadeno.dict.util.Util;

public class PreferenceActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        SettingsFragment queryFragment = new SettingsFragment();
        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved, at the risk of losing it on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, queryFragment)
                .commitAllowingStateLoss();
        Util.setColorStatusBar(this, Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling does not run after
        // finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Even after finish() for home, the item is still passed to super.
        return super.onOptionsItemSelected(item);
    }
}
