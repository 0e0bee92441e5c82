package com.zalverix.app.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalverix.app.R;

public class ViewUtil
{
    /**
     * Only one loading overlay exists per activity. A repeat construction finds the existing
     * wrapper by id and reuses it.
     */
    public static class ProgressBarHandler
    {
        private RelativeLayout wrapper;

        /**
         * The context must be an Activity; any other context throws ClassCastException on the
         * cast.
         */
        public ProgressBarHandler(Context context)
        {
            // Get current activity
            Activity activity = (Activity) context;

            // Check to see if the ProgressHandler already exists
            wrapper =
                    (RelativeLayout) activity.findViewById(R.id.progress_handler_wrapper);

            if(wrapper == null)
            {
                // Progress bar wrapper layout is inflated
                wrapper = (RelativeLayout)
                        LayoutInflater.from(context).inflate(R.layout.layout_loading, null);

                ViewGroup root =
                        (ViewGroup) activity.findViewById(android.R.id.content);
                // The LayoutTransition animates the overlay's show and hide on the content root.
                root.setLayoutTransition(new LayoutTransition());
                root.addView(wrapper);
            }
        }

        public void show()
        {
            wrapper.setVisibility(View.VISIBLE);

        }

        public void hide()
        {
            wrapper.setVisibility(View.GONE);
        }
    }

    public static ProgressBarHandler getProgressBarHandler(Context context)
    {
        return new ProgressBarHandler(context);
    }

    /**
     * Used to convert dp to pixels. Should be used when setting margins/padding
     * programmatically
     *
     * @param context - Current context
     * @param dp - Dp to convert
     * @return Converted pixels
     */
    public static int dpToPx(Context context, int dp)
    {
        Resources r = context.getResources();
        // Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 10dp at
        // density 1.75 gives 17.5 + 0.5, which is 18px.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }
}
