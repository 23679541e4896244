/*
 * Base activity that shows an up arrow with the app's own back icon and a small elevation on the
 * support action bar for every subclass.
 */
package com.quadeno.dict.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarStyle();
    }

    public void setActionbarStyle(){
        // Assumes the theme provides a support action bar, since the returned bar is used without
        // a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(4.0f);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
        actionBar.setHomeAsUpIndicator(upArrow);
    }
}
