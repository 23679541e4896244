/*
 * Shows one of three guide screens, picked by an int extra under GUIDE_TYPE: a menu guide that
 * links to the store, a recent-words guide with a skip button, or a four-page intro pager of
 * images. In the intro, four tab images act as page indicators and are kept in step with the
 * ViewPager's current item. While the screen is in front, the floating quick-search window is
 * hidden if the "pref_qs_opened" setting is non-zero, and it is shown again on pause. A missing
 * extra or an unhandled type closes the screen at once.
 */
package com.quadeno.dict.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.util.Util;
import com.quadeno.standout.QuickSearchWindow;
import com.quadeno.standout.StandOutWindow;

import java.util.List;
import java.util.Vector;

public class GuideActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener {

    public static final int HOME_GUIDE = 0;
    public static final int MENU_GUIDE = 1;
    public static final int RECENT_GUIDE = 2;
    /**
     * Intent extra key whose int value selects the guide; the type constants above and INTRO are
     * its expected values.
     */
    public static final String GUIDE_TYPE = "guide_type";
    public static final int INTRO = 3;

    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    private ImageView mTab1;
    private ImageView mTab2;
    private ImageView mTab3;
    private ImageView mTab4;

    private int type;

    public final static String KEY_MENU_GUIDE_WOD_SHOWN = "com.quadeno.dict.KEY_MENU_GUIDE_WOD_SHOWN";

    /**
     * Serves a fixed list of fragments by position; getCount is the list size, so the pager only
     * asks for positions inside the list.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }

    public static class IntroFragment extends Fragment {
        public static final String EXTRA_ID = "EXTRA_ID";

        /**
         * The drawable id goes into the arguments Bundle rather than a field, so it is still there
         * when the framework recreates the fragment.
         */
        public static final IntroFragment newInstance(int Id) {
            IntroFragment fragment = new IntroFragment();
            Bundle bundle = new Bundle(1);
            bundle.putInt(EXTRA_ID, Id);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getArguments() is set only by newInstance, so this fragment must be created through
            // it.
            int idImage = getArguments().getInt(EXTRA_ID);
            View view = inflater.inflate(R.layout.fragment_intro, container, false);
            ImageView img = view.findViewById(R.id.intro_image);
            img.setImageResource(idImage);

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 (HOME_GUIDE) when the key is absent. MENU_GUIDE, RECENT_GUIDE
            // and INTRO set a layout below; any other type, HOME_GUIDE included, has no guide.
            type = extras.getInt(GUIDE_TYPE);

            if (type == MENU_GUIDE) {
                setContentView(R.layout.guide_menu);
                LinearLayout containerStoreGuild = findViewById(R.id.store_guild);
                containerStoreGuild.setOnClickListener( v -> {
                    // The guide finishes after opening the store, so going back from the store
                    // does not land on the guide.
                    Intent intent = new Intent(GuideActivity.this, StoreActivity.class);
                    intent.putExtra("fromSelect", true);
                    startActivity(intent);
                    finish();
                });
                RelativeLayout containerGuide = findViewById(R.id.ll_guide);
                containerGuide.setOnClickListener(v -> {
                    finish();
                });
            } else if (type == RECENT_GUIDE) {
                setContentView(R.layout.guide_recent);
                TextView btnSkip = findViewById(R.id.btn_skip);
                btnSkip.setOnClickListener(v -> {
                    finish();
                });
            } else if (type == INTRO) {
                setContentView(R.layout.guide_intro);
                initialisePaging();
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Runs on every path, including the ones that have already called finish().
        Util.hideKeyboardNew(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0 for both animations shows this screen with no transition.
        overridePendingTransition(0, 0);

        // Hide the quick search window while this screen is shown
        int qsOpened = WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0);
        if (qsOpened != 0) {
            StandOutWindow.setVisibleQS(0, false, MainActivity.isFromShare, QuickSearchWindow.class);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (WorkbenchApp.getAppConfig().getIntValue("pref_qs_opened", 0) != 0) {
            StandOutWindow.setVisibleQS(0, true, MainActivity.isFromShare, QuickSearchWindow.class);
        }
        // The menu guide closes as soon as anything covers it, such as the store it opens, so it
        // is never shown again on return.
        if (type == MENU_GUIDE){
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initialisePaging() {
        // The four pages are in order: page index 0 to 3 matches tab1 to tab4 in getTabChild.
        List<Fragment> fragments = new Vector<>();
        fragments.add(IntroFragment.newInstance(R.drawable.intro_1));
        fragments.add(IntroFragment.newInstance(R.drawable.intro_2));
        fragments.add(IntroFragment.newInstance(R.drawable.intro_3));
        fragments.add(IntroFragment.newInstance(R.drawable.intro_4));
        this.mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        this.mViewPager = findViewById(R.id.viewpager);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setOnPageChangeListener(this);
        mTab1 = findViewById(R.id.tab1);
        mTab2 = findViewById(R.id.tab2);
        mTab3 = findViewById(R.id.tab3);
        mTab4 = findViewById(R.id.tab4);
        // The first indicator is marked by hand because onPageScrolled has not fired before the
        // first page is shown.
        mTab1.setSelected(true);
    }

    /**
     * Marks exactly one indicator as selected; for example, with current item 2 only mTab3 is
     * selected and the other three are cleared. The loop bound of 4 matches the four pages.
     */
    public void updateTabSelector(){
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < 4; i++){
            getTabChild(i).setSelected(current == i);
        }
    }

    /**
     * Indices 0, 1 and 2 map to the first three tabs; any other value, negative or above 3, falls
     * through to mTab4.
     */
    public ImageView getTabChild(int i){
        if (i == 0){
            return mTab1;
        } else if (i == 1){
            return mTab2;
        } else if (i == 2){
            return mTab3;
        }
        return mTab4;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        updateTabSelector();
    }

    /**
     * Left empty; the indicators are updated from onPageScrolled alone.
     */
    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {

    }
}
