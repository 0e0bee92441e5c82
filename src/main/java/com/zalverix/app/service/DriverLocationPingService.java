/*
 * Takes one location fix for each handled intent and sends it to the authenticated driver-location
 * endpoint, logging the outcome. onHandleIntent asks SmartLocation for a single fix and registers
 * this service as the listener. onLocationUpdated then builds the entity and sends it
 * asynchronously through a Retrofit callback.
 */
package com.zalverix.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.endpoint.DriverLocationEndpoint;
import com.zalverix.app.model.DriverLocationEntity;
import com.zalverix.app.model.RestErrorEntity;
import com.zalverix.app.util.LogUtil;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverLocationPingService extends IntentService implements OnLocationUpdatedListener {
    private static final String TAG = LogUtil.makeLogTag(DriverLocationPingService.class);

    public DriverLocationPingService() {
        super("DriverLocationPingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // oneFix asks the library for a single update rather than a continuous stream, and the
        // result is delivered to onLocationUpdated.
        SmartLocation.with(this).location().oneFix().start(this);
    }

    @Override
    public void onLocationUpdated(final Location location) {
        // The first constructor argument is left null; only the latitude and longitude come from
        // the fix.
        DriverLocationEntity driverLocationEntity = new DriverLocationEntity(
                null,
                location.getLatitude(),
                location.getLongitude()
        );

        DriverLocationEndpoint driverLocationEndpoint =
                ApiServiceGenerator.createAuthenticatedService(this, DriverLocationEndpoint.class);
        // The call is asynchronous, and its result arrives in one of the two callback methods
        // below; either way the outcome is only logged and the send is not retried.
        driverLocationEndpoint.driverLocation(driverLocationEntity, new Callback<DriverLocationEntity>() {
            @Override
            public void success(DriverLocationEntity responseEntity, Response response) {
                String logMessage = String.format(
                        "Successfully driver location: LAT %f LNG %f",
                        location.getLatitude(),
                        location.getLongitude()
                );
                LogUtil.LOGV(TAG, logMessage);
            }

            @Override
            public void failure(RetrofitError error) {
                String errorMessage = "Could not send driver's location";
                // The error body may be absent or may not parse as RestErrorEntity, for example on
                // a network failure with no response; any exception then leaves only the base
                // message.
                try {
                    errorMessage += ": " + ((RestErrorEntity) error.getBodyAs(RestErrorEntity.class)).getDetail();
                } catch (Exception e) {
                    // do nothing, use the wrapping message
                }
                LogUtil.LOGE(TAG, errorMessage);
            }
        });
    }
}
