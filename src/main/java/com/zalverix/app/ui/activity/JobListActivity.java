/*
 * Shows the jobs screen as three tabs, each a JobListFragment created with its tab position. The
 * tabs live in a ViewPager linked to a TabLayout, inside the drawer-enabled base activity.
 */
package com.zalverix.app.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalverix.app.R;
import com.zalverix.app.ui.fragment.JobListFragment;
import com.zalverix.app.util.ViewUtil;

public class JobListActivity extends BaseActivity {

    private static final String ACTIVITY_TITLE = "Jobs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);
        setActionBarTitle(ACTIVITY_TITLE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new JobListsPagerAdapter(getSupportFragmentManager()));
        // The limit equals the page count (3), so every tab's fragment stays loaded instead of
        // being rebuilt on swipe.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Show the progress bar as soon as we load up and the fragment updates the view
        ViewUtil.getProgressBarHandler(this).show();
    }

    private static class JobListsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array order fixes positions 0-2 passed to JobListFragment.newInstance; the newlines
         * split each tab title over two lines.
         */
        private final String[] TABS = {"Available\njobs", "My\njobs", "Completed\njobs"};

        public JobListsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TABS.length;
        }

        @Override
        public Fragment getItem(int position) {
            return JobListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TABS[position];
        }
    }
}
