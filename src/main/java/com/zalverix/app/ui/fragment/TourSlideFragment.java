/*
 * Shows one tour slide. newInstance packs the title, description, image resource id and background
 * colour into the arguments bundle. onCreateView reads them back to fill the inflated layout.
 * Keeping them in the arguments lets the slide be rebuilt when the system recreates the fragment.
 */
package com.zalverix.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverix.app.R;

/**
 * One slide of the app tour: title, description and image on a background colour.
 */
public class TourSlideFragment extends Fragment {

    /**
     * Keys shared by newInstance and onCreateView; renaming one on only one side leaves that field
     * null or zero.
     */
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_DESCRIPTION = "key_description";
    private static final String KEY_DRAWABLE = "key_drawable";
    private static final String KEY_BACKGROUND_COLOR = "key_background_color";

    public static TourSlideFragment newInstance(String title, String description, int drawableRes, int backgroundColor) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_DESCRIPTION, description);
        args.putInt(KEY_DRAWABLE, drawableRes);
        args.putInt(KEY_BACKGROUND_COLOR, backgroundColor);
        TourSlideFragment fragment = new TourSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tour_slide, container, false);
        // setBackgroundColor takes a packed colour value, so backgroundColor must be a colour
        // rather than a resource id, unlike the drawable argument.
        rootView.findViewById(R.id.tour_slide_root).setBackgroundColor(args.getInt(KEY_BACKGROUND_COLOR));
        ((TextView) rootView.findViewById(R.id.tour_slide_title)).setText(args.getString(KEY_TITLE));
        ((TextView) rootView.findViewById(R.id.tour_slide_description)).setText(args.getString(KEY_DESCRIPTION));
        ((ImageView) rootView.findViewById(R.id.tour_slide_image)).setImageResource(args.getInt(KEY_DRAWABLE));
        return rootView;
    }
}
