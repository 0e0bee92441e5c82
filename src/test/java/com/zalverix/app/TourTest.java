package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverix.app.ui.activity.JobListActivity;
import com.zalverix.app.ui.activity.TourActivity;
import com.zalverix.app.ui.fragment.TourSlideFragment;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TourTest extends FleetTestCase {

    @Test
    public void sevenSlidesThenDoneOrSkipOpensJobList() {
        TourActivity tour = Robolectric.setupActivity(TourActivity.class);
        assertEquals(7, tour.getSlides().size());
        List<String> titles = new ArrayList<>();
        Set<Object> texts = new HashSet<>(), images = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            tour.getPager().setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View slide = ((TourSlideFragment) tour.getSlides().get(i)).getView();
            titles.add(((TextView) slide.findViewById(R.id.tour_slide_title)).getText().toString());
            texts.add(((TextView) slide.findViewById(R.id.tour_slide_description)).getText().toString());
            images.add(shadowOf(((ImageView) slide.findViewById(R.id.tour_slide_image)).getDrawable()).getCreatedFromResId());
            assertEquals(app.getResources().getColor(R.color.tour_background),
                    ((ColorDrawable) slide.findViewById(R.id.tour_slide_root).getBackground()).getColor());
        }
        assertEquals(Arrays.asList("Your jobs", "Job details", "Accept or decline", "Additional information",
                "On the road", "Menu", "Notifications"), titles);
        assertEquals(7, texts.size());
        assertEquals(7, images.size());
        tour.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertStarted(JobListActivity.class);
        Robolectric.setupActivity(TourActivity.class).findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertStarted(JobListActivity.class);
    }
}
