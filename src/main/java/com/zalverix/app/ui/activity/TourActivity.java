/*
 * Runs the first-use walkthrough that LoginActivity opens after a successful login, built on the
 * AppIntro library. init adds seven slides in display order, each with a title, a description, an
 * image and the same background color. It then styles the bottom bar and enables the skip button,
 * the progress button and vibration. Skipping and finishing both lead to the job list through one
 * shared helper.
 */
package com.zalverix.app.ui.activity;

import android.os.Bundle;

import com.zalverix.app.R;
import com.zalverix.app.ui.fragment.TourSlideFragment;
import com.zalverix.app.util.ActivityUtil;
import com.github.paolorotolo.appintro.AppIntro;

public class TourActivity extends AppIntro {


    @Override
    public void init(Bundle savedInstanceState) {
        // Slides appear in the order they are added, so reordering the tour means moving these
        // calls.
        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_job_list_title),
                getString(R.string.tour_job_list_description), R.drawable.tour_job_list,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_job_title),
                getString(R.string.tour_job_description), R.drawable.tour_job,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_accept_decline_title),
                getString(R.string.tour_accept_decline_description), R.drawable.tour_accept_decline,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_additional_information_title),
                getString(R.string.tour_additional_information_description), R.drawable.tour_additional_information,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_route_title),
                getString(R.string.tour_route_description), R.drawable.tour_route,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_drawer_title),
                getString(R.string.tour_drawer_description), R.drawable.tour_drawer,
                getResources().getColor(R.color.tour_background)));

        addSlide(TourSlideFragment.newInstance(getString(R.string.tour_notifications_title),
                getString(R.string.tour_notifications_description), R.drawable.tour_notifications,
                getResources().getColor(R.color.tour_background)));

        setBarColor(getResources().getColor(R.color.primary_material_dark));
        setSeparatorColor(getResources().getColor(R.color.primary_dark_material_dark));

        showSkipButton(true);
        setProgressButtonEnabled(true);

        setVibrate(true);
        setVibrateIntensity(30);
    }

    @Override
    public void onSkipPressed() {
        loadMainActivity();
    }

    @Override
    public void onDonePressed() {
        loadMainActivity();
    }

    /**
     * Moving between slides needs no action here; only skip and done leave the tour.
     */
    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }

    /**
     * Both exits route through here, so skip and done always open the same screen in the same way.
     */
    private void loadMainActivity() {
        ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), JobListActivity.class);
    }
}
