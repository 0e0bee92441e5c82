/*
 * Loads one job by id and shows its status, pickup date and time, stops, flight and payment, with
 * only the buttons its status allows. A status button opens a confirm dialog; confirming sends the
 * matching call and redraws from the job in the reply. The complete button instead hands the job
 * id to JobCloseActivity and closes this screen. Each call shows progress, and a failure shows a
 * dialog with the server's detail or a generic connection message.
 */
package com.zalverix.app.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.JobEndpoint;
import com.zalverix.app.model.JobEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.model.StopEntity;
import com.zalverix.app.service.DriverLocationTrackingService;
import com.zalverix.app.ui.dialog.ConfirmViewDialog;
import com.zalverix.app.util.DateTimeUtil;
import com.zalverix.app.util.LogUtil;
import com.zalverix.app.util.ViewUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The job screen. Shows the job and offers the actions its status allows; each action is confirmed
 * first, and the screen then shows the job the server returns.
 */
public class JobActivity extends BaseActivity implements View.OnClickListener {

	public static final String KEY_JOB_ID = "key_job_id";

	private static final String ACTIVITY_TITLE = "Job";

	private static final String TAG = LogUtil.makeLogTag(JobActivity.class);

	private String jobId;

	private TextView statusView;
	private TextView dateView;
	private TextView timeView;
	private LinearLayout stopsView;
	private TextView flightView;
	private TextView costView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved id replaces the intent's, so a recreated screen keeps the job it had.
		jobId = getIntent().getStringExtra(KEY_JOB_ID);
		if (savedInstanceState != null) {
			jobId = savedInstanceState.getString(KEY_JOB_ID);
		}
		// Without a job id there is nothing to show, so the screen is closed.
		if (TextUtils.isEmpty(jobId)) {
			finish();
		}

		setActionBarTitle(ACTIVITY_TITLE);
		setContentView(R.layout.activity_job);

		statusView = (TextView) findViewById(R.id.job_status);
		dateView = (TextView) findViewById(R.id.job_date);
		timeView = (TextView) findViewById(R.id.job_time);
		stopsView = (LinearLayout) findViewById(R.id.job_stops);
		flightView = (TextView) findViewById(R.id.job_flight);
		costView = (TextView) findViewById(R.id.job_cost);
		for (int buttonId : new int[]{R.id.accept_button, R.id.decline_button, R.id.enroute_button,
				R.id.ontrip_button, R.id.complete_button}) {
			findViewById(buttonId).setOnClickListener(this);
		}

		loadJob();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_JOB_ID, jobId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) {
		// The four status buttons pass their own view id as the action to send after confirmation;
		// the complete button needs no confirmation.
		switch (view.getId()) {
			case R.id.accept_button:
				openConfirmDialog(view.getId(), R.string.accept_job, R.string.accept_job_confirmation, "accept_job");
				break;
			case R.id.decline_button:
				openConfirmDialog(view.getId(), R.string.decline_job, R.string.decline_job_confirmation, "decline_job");
				break;
			case R.id.enroute_button:
				openConfirmDialog(view.getId(), R.string.enroute, R.string.enroute_confirmation, "enroute_job");
				break;
			case R.id.ontrip_button:
				openConfirmDialog(view.getId(), R.string.on_trip, R.string.ontrip_confirmation, "ontrip_job");
				break;
			case R.id.complete_button:
				Intent intent = new Intent(this, JobCloseActivity.class);
				intent.putExtra(JobCloseActivity.KEY_JOB_ID, jobId);
				startActivity(intent);
				// Finishing here keeps this screen off the back stack behind the close screen.
				finish();
				break;
		}
	}

	/**
	 * Fetches the job with the authenticated service; both callback paths hide the progress bar
	 * before drawing the job or the error.
	 */
	private void loadJob() {
		final ViewUtil.ProgressBarHandler progressBarHandler = ViewUtil.getProgressBarHandler(this);
		progressBarHandler.show();
		ApiServiceGenerator.createAuthenticatedService(this, JobEndpoint.class).getJob(jobId, new Callback<JobEntity>() {
			@Override
			public void success(JobEntity jobEntity, Response response) {
				progressBarHandler.hide();
				showJob(jobEntity);
			}

			@Override
			public void failure(RetrofitError error) {
				progressBarHandler.hide();
				showError(error);
			}
		});
	}

	/**
	 * Builds a dialog the user cannot dismiss by tapping outside it. Only confirm acts: it
	 * dismisses the dialog and sends actionId, while cancel has no listener. The tag gives each
	 * action its own fragment tag, such as the class name followed by accept_job.
	 */
	private void openConfirmDialog(final int actionId, int titleId, int confirmationId, String tag) {
		View dialogView = View.inflate(this, R.layout.dialog_confirm, null);
		TextView confirmation = (TextView) dialogView.findViewById(R.id.confirmation);
		confirmation.setText(getString(confirmationId));

		ConfirmViewDialog confirmDialogInstance = ConfirmViewDialog.getConfirmDialogInstance(this,
				getString(titleId),
				dialogView,
				getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						sendAction(actionId);
					}
				},
				getString(R.string.cancel),
				null);

		confirmDialogInstance.setCancelable(false);
		confirmDialogInstance.show(getFragmentManager(), ConfirmViewDialog.class.getName() + tag);
	}

	/**
	 * Sends the action of the given button and shows the job the server returns.
	 */
	private void sendAction(final int actionId) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.updating_job));
		progressDialog.show();

		Callback<JobEntity> callback = new Callback<JobEntity>() {
			@Override
			public void success(JobEntity jobEntity, Response response) {
				progressDialog.dismiss();
				// Only the en route action starts location tracking, passing the first and last
				// stops' addresses; with one stop both are that same address.
				if (actionId == R.id.enroute_button) {
					List<StopEntity> stops = jobEntity.getStops();
					DriverLocationTrackingService.startJobLocationTracking(getApplicationContext(), jobEntity.getJobId(),
							stops.get(0).getPartialAddress(), stops.get(stops.size() - 1).getPartialAddress());
				}
				showJob(jobEntity);
			}

			@Override
			public void failure(RetrofitError error) {
				progressDialog.dismiss();
				showError(error);
			}
		};

		JobEndpoint jobEndpoint = ApiServiceGenerator.createAuthenticatedService(this, JobEndpoint.class);
		// The en route button is sent through confirmJob. The complete button has no case because
		// onClick never routes it here.
		switch (actionId) {
			case R.id.accept_button:
				jobEndpoint.acceptJob(jobId, callback);
				break;
			case R.id.decline_button:
				jobEndpoint.declineJob(jobId, callback);
				break;
			case R.id.enroute_button:
				jobEndpoint.confirmJob(jobId, callback);
				break;
			case R.id.ontrip_button:
				jobEndpoint.startTrip(jobId, callback);
				break;
		}
	}

	private void showJob(JobEntity jobEntity) {
		// A reply that arrives after the screen began finishing is dropped, so no views of a
		// closing screen are touched.
		if (isFinishing()) {
			return;
		}
		String status = jobEntity.getJobStatus();
		// Underscores become spaces for display: driver_allocated_not_confirmed shows as driver
		// allocated not confirmed.
		statusView.setText(status.replace('_', ' '));
		dateView.setText(DateTimeUtil.fromISO8601DateTimeToFriendlyDateString(this, jobEntity.getPickupTime()));
		timeView.setText(DateTimeUtil.ISO8601DateTimeToString("HH:mm", jobEntity.getPickupTime()));

		// Old stop views are cleared first so a redraw after an action does not duplicate them.
		stopsView.removeAllViews();
		for (StopEntity stop : jobEntity.getStops()) {
			TextView stopView = new TextView(this);
			stopView.setText(stop.getPartialAddress());
			stopsView.addView(stopView);
		}

		flightView.setText(jobEntity.getFlightNumber());
		// The flight row is hidden when the number is null or empty.
		flightView.setVisibility(TextUtils.isEmpty(jobEntity.getFlightNumber()) ? View.GONE : View.VISIBLE);
		// The cast drops the fraction, so 42.9 shows as $42.
		costView.setText(String.format("$%d", (long) jobEntity.getEstimatedPayment()));

		// Visibility follows the status: unallocated shows accept; driver_allocated_not_confirmed
		// shows accept and decline; confirmed, enroute and ontrip show en route, on trip and
		// complete respectively; any other status hides all five buttons.
		showButton(R.id.accept_button, status.equals("unallocated") || status.equals("driver_allocated_not_confirmed"));
		showButton(R.id.decline_button, status.equals("driver_allocated_not_confirmed"));
		showButton(R.id.enroute_button, status.equals("confirmed"));
		showButton(R.id.ontrip_button, status.equals("enroute"));
		showButton(R.id.complete_button, status.equals("ontrip"));
	}

	private void showButton(int buttonId, boolean show) {
		findViewById(buttonId).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showError(RetrofitError error) {
		// No dialog on an activity that is going away or gone, as after a rotation
		if (isFinishing() || isDestroyed()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(R.string.ok), null);
		try {
			// The error body is read as the server's error entity; any exception while reading or
			// using it falls back to the generic connection message.
			RestErrorEntity restErrorEntity = (RestErrorEntity) error.getBodyAs(RestErrorEntity.class);
			builder.setMessage(restErrorEntity.getDetail());
		} catch (Exception e) {
			LogUtil.LOGV(TAG, e.getMessage());
			builder.setMessage(getString(R.string.connection_error));
		}
		builder.create().show();
	}
}
