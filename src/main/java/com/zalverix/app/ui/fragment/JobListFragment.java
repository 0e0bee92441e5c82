/*
 * Shows one of three job lists, chosen by the type argument, loaded page by page from the
 * authenticated job endpoint with pull-to-refresh and endless scrolling. Every load goes through
 * fetchJobs: page 1 replaces the main list's adapter and later pages append to it. For the
 * available type, page 1 also fills a second list with the driver's unconfirmed jobs, and the
 * shared empty view shows only when both lists are empty. Clicking a row in either list opens
 * JobActivity for that job, and JobAdapter renders each row with a date header, route, cost and
 * status styling.
 */
package com.zalverix.app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.JobEndpoint;
import com.zalverix.app.model.JobCollection;
import com.zalverix.app.model.JobEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.listener.SwipeRefreshEndlessScrollListener;
import com.zalverix.app.util.DateTimeUtil;
import com.zalverix.app.util.LogUtil;
import com.zalverix.app.util.ViewUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobListFragment extends ListFragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LogUtil.makeLogTag(JobListFragment.class);
    /**
     * Argument key that newInstance writes and onCreate reads back; the type travels in the
     * arguments bundle rather than a field, so the fragment can be recreated from its arguments
     * alone.
     */
    private static final String KEY_JOB_LIST_TYPE = "key_type";
    /**
     * The three types are consecutive, 0 to 2, and onCreate relies on that when it clamps the
     * argument into this range.
     */
    private static final int TYPE_AVAILABLE_JOBS = 0;
    private static final int TYPE_MY_JOBS = 1;
    private static final int TYPE_COMPLETED_JOBS = 2;

    /**
     * Stays at its default of 0, the available type, when the fragment has no arguments.
     */
    private int jobListType;
    private SwipeRefreshLayout swipeLayout;
    private ViewUtil.ProgressBarHandler progressBarHandler;
    private TextView emptyView;
    /**
     * Filled only for the available type; the main list is the ListFragment's own list, which
     * onItemClick tells apart by the id android.R.id.list.
     */
    private ListView myAvailableJobsList;

    public static JobListFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(KEY_JOB_LIST_TYPE, type);
        JobListFragment fragment = new JobListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.jobListType = args.getInt(KEY_JOB_LIST_TYPE, TYPE_AVAILABLE_JOBS);
            // Out-of-range types are clamped to the nearest valid one, e.g. 5 becomes min(5, 2) =
            // 2 (completed) and -1 becomes max(0, -1) = 0 (available).
            this.jobListType = Math.max(TYPE_AVAILABLE_JOBS, Math.min(this.jobListType, TYPE_COMPLETED_JOBS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_job_list, container, false);
        swipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Set progress bar handler
        progressBarHandler = ViewUtil.getProgressBarHandler(getActivity());
        // The bar stays visible until the main request's success or failure callback hides it.
        progressBarHandler.show();
        emptyView = (TextView) rootView
                .findViewById(R.id.empty_view);
        myAvailableJobsList = (ListView) rootView
                .findViewById(R.id.my_available_jobs);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads page 1 when either list has no rows or its first row's top edge sits at 0. The
        // order of the checks matters: getChildAt(0) is reached only after both child counts have
        // been found non-zero, so it never runs on an empty list.
        if (getListView().getChildCount() == 0 || myAvailableJobsList.getChildCount() == 0
                || getListView().getChildAt(0).getTop() == 0
                || myAvailableJobsList.getChildAt(0).getTop() == 0) {
            fetchJobs(1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both lists share this fragment as their click listener, and onItemClick picks the
        // adapter by the parent's id.
        myAvailableJobsList.setOnItemClickListener(this);
        getListView().setOnItemClickListener(this);
        // Handler endless scrolling for ListViews. This listener is responsible for triggering server requests to get
        // more jobs on scrolling down.
        SwipeRefreshEndlessScrollListener scrollListener = new SwipeRefreshEndlessScrollListener(
                5, 1) {
            // The swipe gesture is enabled only when both lists are empty, or when a list with
            // rows has its first item at the top with its top edge at or below 0. Otherwise a pull
            // mid-list would start a refresh instead of scrolling up.
            @Override
            public void onScrollSwipeRefreshLayout(int firstVisibleItem) {
                boolean enable = (getListView().getChildCount() == 0 && myAvailableJobsList.getChildCount() == 0)
                        || (getListView().getChildCount() > 0 && firstVisibleItem == 0 &&
                        getListView().getChildAt(0).getTop() >= 0) ||
                        (myAvailableJobsList.getChildCount() > 0 && firstVisibleItem == 0 &&
                                myAvailableJobsList.getChildAt(0).getTop() >= 0);
                swipeLayout.setEnabled(enable);
            }

            // The listener works out the next page number, and fetchJobs appends that page to the
            // main list.
            @Override
            public void onLoadMore(int page) {
                // Loads more jobs from server based on the given page
                fetchJobs(page);
            }
        };
        // Only the main list gets this listener, so both endless loading and the swipe toggle
        // follow the main list's scrolling.
        getListView().setOnScrollListener(scrollListener);
        // Perform job retrieval
        fetchJobs(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks from any other adapter view are ignored.
        if (parent.getId() == android.R.id.list ||
                parent.getId() == R.id.my_available_jobs) {
            JobEntity jobEntity;
            if (parent.getId() == R.id.my_available_jobs) {
                jobEntity = (JobEntity) myAvailableJobsList.getAdapter()
                        .getItem(position);
            } else {
                jobEntity = (JobEntity) getListView().getAdapter()
                        .getItem(position);
            }
            Intent intent = new Intent(getActivity(), JobActivity.class);
            // JobActivity receives only the job id, not the entity.
            intent.putExtra("key_job_id", jobEntity.getJobId());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts at page 1, which replaces the main adapter and so drops any
        // pages appended earlier.
        fetchJobs(1);
    }

    private void fetchJobs(final int page) {
        // The spinner shows for every page, including scroll-triggered ones, and is cleared only
        // by the main callback.
        swipeLayout.setRefreshing(true);
        Callback<JobCollection> callback = new Callback<JobCollection>() {
            @Override
            public void success(JobCollection jobCollection, Response response) {
                // Replies can arrive after the activity or this fragment's view is gone.
                // Returning early keeps the callback from touching detached views.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Appending casts the current adapter to JobAdapter, so it depends on a page-1
                // response having set that adapter before any later page arrives.
                if (page > 1) {
                    JobAdapter jobAdapter = (JobAdapter) getListView()
                            .getAdapter();
                    jobAdapter.addAll(jobCollection.getJobs());
                } else {
                    // The empty view is rechecked only on page 1, because appending a page can
                    // only add rows.
                    getListView().setAdapter(
                            new JobAdapter(getActivity(), jobCollection.getJobs()));
                    showEmptyViewIfNeeded();
                }
                swipeLayout.setRefreshing(false);
                progressBarHandler.hide();
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                swipeLayout.setRefreshing(false);
                progressBarHandler.hide();
                // A 409 response stops the spinners but shows no dialog.
                if(error != null && error.getResponse() != null
                        && error.getResponse().getStatus() == 409) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setPositiveButton(getString(R.string.ok), null);
                // Any exception here, such as a body that cannot be read as RestErrorEntity or a
                // null entity, falls back to the generic connection error message.
                try {
                    LogUtil.LOGV(TAG, error.getMessage());
                    RestErrorEntity restErrorEntity = (RestErrorEntity) error
                            .getBodyAs(RestErrorEntity.class);
                    builder.setMessage(restErrorEntity.getDetail());
                } catch (Exception e) {
                    LogUtil.LOGV(TAG, e.getMessage());
                    builder.setMessage(getString(R.string.connection_error));
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        // The service is built on each call from the current activity.
        JobEndpoint jobEndpoint = ApiServiceGenerator.createAuthenticatedService(
                getActivity(), JobEndpoint.class);
        switch (jobListType) {
            case TYPE_AVAILABLE_JOBS:
                // The driver's own unconfirmed jobs come with page 1 (first load and refresh); a
                // later page of the available jobs leaves them as they are. Their failures are
                // ignored, and the spinners follow only the main request.
                if (page == 1) {
                    jobEndpoint.getMyAvailableJobs(page, new Callback<JobCollection>() {
                        @Override
                        public void success(JobCollection jobCollection, Response response) {
                            if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            // Both callbacks recheck the empty view because either response may
                            // arrive first, and whichever lands last decides its visibility from
                            // both adapters.
                            myAvailableJobsList.setAdapter(
                                    new JobAdapter(getActivity(), jobCollection.getJobs()));
                            showEmptyViewIfNeeded();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {

                        }
                    });
                }
                jobEndpoint.getAvailableJobs(page, callback);
                break;
            case TYPE_MY_JOBS:
                jobEndpoint.getMyJobs(page, callback);
                break;
            case TYPE_COMPLETED_JOBS:
                jobEndpoint.getCompletedJobs(page, callback);
                break;
            default:
                jobEndpoint.getMyJobs(page, callback);
                break;
        }
    }

    /**
     * The empty view is hidden as soon as either list has at least one item. For example, an empty
     * main list with two unconfirmed jobs hides it, while a missing or empty adapter counts as
     * empty.
     */
    private void showEmptyViewIfNeeded() {
        boolean showEmptyView = true;
        JobAdapter myAvailableJobsAdapter = (JobAdapter) myAvailableJobsList.getAdapter();
        JobAdapter mainListAdapter = (JobAdapter) getListView().getAdapter();
        if ((myAvailableJobsAdapter != null && myAvailableJobsAdapter.getCount() != 0) ||
                (mainListAdapter != null && mainListAdapter.getCount() != 0)) {
            showEmptyView = false;
        }
        emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes 0 as the layout resource because getView inflates item_job itself instead of using
     * ArrayAdapter's default row.
     */
    private static class JobAdapter extends ArrayAdapter<JobEntity> {

        public JobAdapter(Context context, List<JobEntity> jobEntities) {
            super(context, 0, jobEntities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JobEntity jobEntity = getItem(position);
            // Recycled rows are reused as they are, so every field below is set on each call and
            // no earlier row's state can leak into this one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.item_job, null);
            }
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView from = (TextView) convertView.findViewById(R.id.from);
            TextView flightDetails = (TextView) convertView.findViewById(R.id.flight_details);
            TextView to = (TextView) convertView.findViewById(R.id.to);
            TextView cost = (TextView) convertView.findViewById(R.id.cost);
            TextView flashMessage = (TextView) convertView.findViewById(R.id.flash_message);
            // The date header is hidden only when the previous job falls on the same day and, if
            // either job is cancelled, both share the same status. Two confirmed jobs on one day
            // share a header, but a cancelled job after a confirmed one on that day gets its own.
            boolean showDate;
            if (position > 0) {
                JobEntity previousJobEntity = getItem(position - 1);
                if (DateTimeUtil.ISO8601DateTimeToString("dd/MM/yyyy",
                        previousJobEntity.getPickupTime()).equals(
                        DateTimeUtil.ISO8601DateTimeToString("dd/MM/yyyy",
                                jobEntity.getPickupTime())) &&
                        (!previousJobEntity.getJobStatus().equals("cancelled") ||
                                previousJobEntity.getJobStatus().equals(jobEntity.getJobStatus())) &&
                        (!jobEntity.getJobStatus().equals("cancelled") ||
                                previousJobEntity.getJobStatus().equals(jobEntity.getJobStatus()))) {
                    showDate = false;
                } else {
                    showDate = true;
                }
            } else {
                showDate = true;
            }
            date.setVisibility(showDate ? View.VISIBLE : View.GONE);
            date.setText(DateTimeUtil
                    .fromISO8601DateTimeToFriendlyDateString(getContext(),
                            jobEntity.getPickupTime()));
            time.setText(DateTimeUtil
                    .ISO8601DateTimeToString("HH:mm",
                            jobEntity.getPickupTime()));
            // The first stop is the pickup and the last stop is the destination, so a job needs at
            // least one stop. With a single stop, both fields show the same address.
            from.setText(jobEntity.getStops().get(0).getPartialAddress());
            // The whole flight row, the TextView's LinearLayout parent, is hidden when the flight
            // number is null or empty.
            if (!TextUtils.isEmpty(jobEntity.getFlightNumber())) {
                flightDetails.setText(jobEntity.getFlightNumber());
                ((LinearLayout) flightDetails.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) flightDetails.getParent()).setVisibility(View.GONE);
            }
            to.setText(jobEntity.getStops().get(jobEntity.getStops().size() - 1)
                    .getPartialAddress());
            // Casting to long drops any fraction before formatting, so a payment of 42.9 shows as
            // $42.
            cost.setText(String.format("$%d", (long) jobEntity.getEstimatedPayment()));
            // Each branch sets the date background, message text, colour and visibility, so a
            // recycled row never keeps the styling of the status it showed before.
            switch (jobEntity.getJobStatus()) {
                case "driver_allocated_not_confirmed":
                    int blue = getContext().getResources().getColor(R.color.action_info_blue);
                    date.setBackgroundColor(blue);
                    flashMessage.setText(getContext().getString(R.string.action_required));
                    flashMessage.setTextColor(blue);
                    flashMessage.setVisibility(View.VISIBLE);
                    break;
                case "cancelled":
                    int red = getContext().getResources().getColor(R.color.action_negative_red);
                    date.setBackgroundColor(red);
                    flashMessage.setText(getContext().getString(R.string.cancelled));
                    flashMessage.setTextColor(red);
                    flashMessage.setVisibility(View.VISIBLE);
                    break;
                default:
                    int primaryDark = getContext().getResources().getColor
                            (R.color.primary_material_dark);
                    date.setBackgroundColor(primaryDark);
                    flashMessage.setText(null);
                    flashMessage.setTextColor(primaryDark);
                    flashMessage.setVisibility(View.GONE);
                    break;
            }
            return convertView;
        }
    }

}
