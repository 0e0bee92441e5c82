/*
 * Screen where a driver finishes a job. It reads the job id from the intent or saved state and
 * collects a no-show flag, waiting minutes, a stop count, tolls, an airport pickup flag, parking
 * and one optional named extra charge. After a confirmation dialog, closeJob validates and parses
 * every field, treating blanks as zero, and builds a JobCloseEntity. It then calls the no-extras
 * or full close endpoint depending on the entity's job action. On success, job location tracking
 * stops and a dialog leads back to JobActivity; on failure, the server's error detail or a
 * connection message is shown. Back, up and the close menu item all leave through startJobIntent.
 */
package com.zalverix.app.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalverix.app.R;
import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.JobEndpoint;
import com.zalverix.app.model.DiscretionaryChargeEntity;
import com.zalverix.app.model.JobCloseEntity;
import com.zalverix.app.model.JobCloseNoExtrasEntity;
import com.zalverix.app.model.JobEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.service.DriverLocationTrackingService;
import com.zalverix.app.ui.dialog.ConfirmViewDialog;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobCloseActivity extends BaseActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

	/**
	 * This key names both the intent extra and the saved-state entry for the job id;
	 * startJobIntent passes the id on to JobActivity under the same key.
	 */
	public static final String KEY_JOB_ID = "key_job_id";

	private static final String ACTIVITY_TITLE = "Completing Job";

	private static final String TAG = LogUtil.makeLogTag(JobCloseActivity.class);

	private String jobId;

	private LinearLayout closeJobButton;

	private Switch noShow;
	private EditText waitingTime;
	private EditText unscheduledStops;
	private EditText tollCharges;
	private Switch internationalAirportPickup;
	private EditText airportParkingCharges;
	private EditText discretionaryChargeName;
	private EditText discretionaryChargeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs before the base class's onPostCreate builds the drawer, so the toggle skips
		// its sync and does not take home presses.
		disableToolbarDrawerHomeButton();

		jobId = getIntent().getStringExtra(KEY_JOB_ID);
		if (savedInstanceState != null) {
			// On recreation, saved state wins over the intent extra.
			jobId = savedInstanceState.getString(KEY_JOB_ID);
		}
		if (TextUtils.isEmpty(jobId)) {
			finish();
		}

		setActionBarTitle(ACTIVITY_TITLE);
		setContentView(R.layout.activity_job_close);

		noShow = (Switch) findViewById(R.id.no_show);
		noShow.setOnCheckedChangeListener(this);
		waitingTime = (EditText) findViewById(R.id.waiting_time);
		unscheduledStops = (EditText) findViewById(R.id.unscheduled_stops);
		tollCharges = (EditText) findViewById(R.id.toll_charges);
		internationalAirportPickup = (Switch) findViewById(R.id.international_airport_pickup);
		airportParkingCharges = (EditText) findViewById(R.id.airport_parking_charges);
		discretionaryChargeName = (EditText) findViewById(R.id.discretionary_charge_name);
		discretionaryChargeValue = (EditText) findViewById(R.id.discretionary_charge_value);

		closeJobButton = (LinearLayout) findViewById(R.id.close_job_button);
		closeJobButton.setOnClickListener(this);

		// Touches on the root layout go to onTouch, which hides the keyboard.
		findViewById(R.id.close_job_main_layout).setOnTouchListener(this);

		// Pan mode shifts the window so the focused field stays visible above the keyboard instead
		// of resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id is stored so that recreation reads it back from savedInstanceState.
		outState.putString(KEY_JOB_ID, jobId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_job_close, menu);
		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		startJobIntent();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware Back is consumed and replaced with a return to JobActivity rather than a pop of
		// the back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startJobIntent();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_close) {
			startJobIntent();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.close_job_button) {
			openCloseJobDialog();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only switching no-show on prompts; switching it off does nothing. The dialog offers a
		// call to a fixed number, while "already called" just dismisses it. The switch stays
		// checked either way.
		if (buttonView.getId() == R.id.no_show && isChecked) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(getString(R.string.no_show))
					.setMessage(getString(R.string.no_show_warning))
					.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityUtil.startCallIntent(getApplicationContext(), "0491570110");
						}
					})
					.setNegativeButton(getString(R.string.already_called), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hide the soft keyboard if the parent layout is tapped
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}

		// Returning false leaves the event unconsumed, so the layout's normal touch handling still
		// runs.
		return false;
	}

	private void openCloseJobDialog() {

		// Set the dialog view components
		View dialogView = View.inflate(this, R.layout.dialog_confirm, null);
		TextView confirmation = (TextView) dialogView.findViewById(R.id.confirmation);
		confirmation.setText(getString(R.string.close_job_confirmation));

		ConfirmViewDialog confirmDialogInstance = ConfirmViewDialog.getConfirmDialogInstance(this,
				getString(R.string.close_job),
				dialogView,
				getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						// The confirm dialog is dismissed before closeJob runs, so if validation
						// fails the field errors are left showing on the form.
						dialog.dismiss();
						closeJob();
					}
				},
				getString(R.string.cancel),
				null);

		// Touching outside or pressing Back cannot dismiss the dialog; only Confirm or Cancel can.
		confirmDialogInstance.setCancelable(false);
		confirmDialogInstance.show(getFragmentManager(), ConfirmViewDialog.class.getName() + "accept_job");
	}

	/**
	 * Shows the number error on the field when its text can't be parsed. An empty field is valid.
	 */
	private boolean isNumberValid(EditText field, boolean decimal) {
		String text = field.getText().toString();
		// For example, "12" passes both parsers, "1.5" fails Integer.parseInt but passes
		// Float.parseFloat, and "." fails both. The parsed value is discarded; only the exception
		// matters.
		try {
			if (!TextUtils.isEmpty(text)) {
				if (decimal) {
					Float.parseFloat(text);
				} else {
					Integer.parseInt(text);
				}
			}
			return true;
		} catch (NumberFormatException e) {
			field.setError(getString(R.string.number_error));
			return false;
		}
	}

	/**
	 * The numeric checks are joined with ||, so they stop at the first bad field and only that
	 * field gets an error. Once all pass, the parses below cannot throw.
	 */
	private void closeJob() {

		// A lone decimal point or a count past an int's range can't be parsed below
		if (!isNumberValid(waitingTime, false) || !isNumberValid(unscheduledStops, false)
				|| !isNumberValid(tollCharges, true) || !isNumberValid(airportParkingCharges, true)
				|| !isNumberValid(discretionaryChargeValue, true)) {
			return;
		}

		boolean isNoShow = noShow.isChecked();

		// Blank fields become zero: for example, a waiting time of "" gives 0 and "15" gives 15.
		int waitingTimeInMinutes = TextUtils.isEmpty(waitingTime.getText().toString()) ? 0 : Integer.parseInt(waitingTime.getText().toString());

		int unscheduledStopsCount = TextUtils.isEmpty(unscheduledStops.getText().toString()) ? 0 : Integer.parseInt(unscheduledStops.getText().toString());

		float tollChargesValue = TextUtils.isEmpty(tollCharges.getText().toString()) ? 0f : Float.parseFloat(tollCharges.getText().toString());

		boolean hasInternationalAirportPickup = internationalAirportPickup.isChecked();

		float airportParkingChargesValue = TextUtils.isEmpty(airportParkingCharges.getText().toString()) ? 0f : Float.parseFloat(airportParkingCharges.getText().toString());

		String discretionaryName = discretionaryChargeName.getText().toString();
		float discretionaryValue = TextUtils.isEmpty(discretionaryChargeValue.getText().toString()) ? 0f : Float.parseFloat(discretionaryChargeValue.getText().toString());

		// Validate name vs value
		if (!TextUtils.isEmpty(discretionaryName) && discretionaryValue == 0f) {
			discretionaryChargeName.setError(getString(R.string.price_error));
			discretionaryChargeValue.setError(null);
			return;
		}
		if (TextUtils.isEmpty(discretionaryName) && discretionaryValue != 0f) {
			discretionaryChargeValue.setError(getString(R.string.name_error));
			discretionaryChargeName.setError(null);
			return;
		}

		List<DiscretionaryChargeEntity> discretionaryCharges = new ArrayList<>();
		// At most one charge is sent, and with both fields blank the list is empty.
		if (!TextUtils.isEmpty(discretionaryName)) {
			discretionaryCharges.add(new DiscretionaryChargeEntity(discretionaryName, discretionaryValue));
		}

		final JobCloseEntity jobCloseEntity = new JobCloseEntity(isNoShow, waitingTimeInMinutes, discretionaryCharges, unscheduledStopsCount, hasInternationalAirportPickup, airportParkingChargesValue, tollChargesValue);

		// The progress dialog is not cancelable, so the driver cannot act while the request is in
		// flight. On success it is dismissed only when the result dialog closes.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.completing_job));
		progressDialog.show();

		Callback<JobEntity> callback = new Callback<JobEntity>() {
			@Override
			public void success(final JobEntity jobEntity, Response response) {
				// Stop job location tracking
				DriverLocationTrackingService.stopJobLocationTracking(getApplicationContext(), jobId);

				// No dialog on an activity that is going away or gone, as after a rotation
				if (isFinishing() || isDestroyed()) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(JobCloseActivity.this);
				builder.setTitle(getString(R.string.success));
				builder.setMessage(getString(R.string.job_completed));
				builder.setPositiveButton(getString(R.string.continue_string), null);

				AlertDialog alertDialog = builder.create();
				// However the result dialog is dismissed, the progress dialog closes and the
				// screen returns to JobActivity.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						progressDialog.dismiss();
						startJobIntent();
					}
				});
				alertDialog.show();
			}

			@Override
			public void failure(RetrofitError error) {
				// When the activity is finishing or gone, as after a rotation, no dialogs are shown
				// and the progress dialog is left as is.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(JobCloseActivity.this);
				builder.setPositiveButton(getString(R.string.ok), null);
				try {
					// Any exception while reading or using the error body falls back to the
					// generic connection message.
					RestErrorEntity restErrorEntity = (RestErrorEntity) error.getBodyAs(RestErrorEntity.class);
					builder.setMessage(restErrorEntity.getDetail());
				} catch (Exception e) {
					builder.setMessage(getString(R.string.connection_error));
				}
				builder.create().show();
			}
		};

		// The endpoint chosen depends on the action string JobCloseEntity reports. The no-extras
		// call sends an empty JobCloseNoExtrasEntity instead of the collected values, and both
		// calls share one callback.
		if (jobCloseEntity.getJobAction().equals("completed_no_extras")) {
			ApiServiceGenerator.createAuthenticatedService(this, JobEndpoint.class).closeJobNoExtras(jobId, new JobCloseNoExtrasEntity(), callback);
		} else {
			ApiServiceGenerator.createAuthenticatedService(this, JobEndpoint.class).closeJob(jobId, jobCloseEntity, callback);
		}
	}

	private void startJobIntent() {
		// Finishing after starting JobActivity replaces this screen, so Back from JobActivity does
		// not return here.
		Intent intent = new Intent(this, JobActivity.class);
		intent.putExtra(KEY_JOB_ID, jobId);
		startActivity(intent);
		finish();
	}
}
