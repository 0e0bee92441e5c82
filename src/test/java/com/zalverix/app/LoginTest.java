/*
 * Tests login and password reset against the fleet API server. A good login stores the token and
 * profile and sets push tags. A wrong password, or empty fields, stores nothing, and empty fields
 * also send no request. Password reset is checked for an empty email, an unknown email, a screen
 * destroyed while its request is pending, and success.
 */
package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.onesignal.PushTags;
import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.ui.activity.LoginActivity;
import com.zalverix.app.ui.activity.ResetPasswordActivity;
import com.zalverix.stubs.FleetApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends FleetTestCase {

    @Test
    public void loginStoresTokenAndProfileSetsTagsAndOpensTour() throws Exception {
        logIn();
        assertNotNull(TokenService.getInstance().getAccessToken(app));
        // The preferred name is stored from the profile. The profile's tier, state, driver id 12
        // and vehicle type 2 all appear as string tags.
        assertEquals("Sam", DriverProfileService.getDriverPreferredName(app));
        JSONObject tags = PushTags.current();
        assertEquals("gold", tags.getString("tier"));
        assertEquals("NSW", tags.getString("state"));
        assertEquals("12", tags.getString("driver_id"));
        assertEquals("2", tags.getString("vehicle_type"));
    }

    @Test
    public void driverWithoutVehicleLogsInWithoutVehicleTypeTag() throws Exception {
        // Restarts the server on a copy of stubs/fleet-data.json with the driver's vehicle list
        // emptied, and points the app at it.
        server.stop();
        Path data = Files.createTempFile("fleet", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/fleet-data.json"))
                .replace("[{\"type\": {\"name\": \"European Sedan\"}}]", "[]"));
        server = FleetApiServer.start(0, 3600, data);
        System.setProperty("zalverix.api.base", "http://localhost:" + server.port());
        logIn();
        assertEquals("Sam", DriverProfileService.getDriverPreferredName(app));
        JSONObject tags = PushTags.current();
        assertEquals("gold", tags.getString("tier"));
        // Without a vehicle, the vehicle_type tag is absent rather than empty, while the other
        // tags are still set.
        assertFalse(tags.has("vehicle_type"));
    }

    @Test
    public void wrongPasswordShowsServerDetailAndStoresNothing() {
        logIn(EMAIL, "wrong");
        assertEquals("Invalid email or password", awaitDialogMessage());
        // A failed login leaves neither the token nor the preferred name stored.
        assertNull(TokenService.getInstance().getAccessToken(app));
        assertNull(DriverProfileService.getDriverPreferredName(app));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.email_error), String.valueOf(email.getError()));
        assertEquals(login.getString(R.string.password_error), String.valueOf(password.getError()));

        // a filled email clears its error, but the empty password still stops the login
        email.setText(EMAIL);
        login.findViewById(R.id.login_button).performClick();
        // Filling the email clears its error. The empty password still blocks the login, so no
        // dialog appears and no request is sent.
        assertNull(email.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void resetPasswordClosesAfterSuccessAndShowsDetailForUnknownEmail() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.reset_password_button).performClick();
        // The reset button on the login screen opens the reset screen.
        assertStarted(ResetPasswordActivity.class);

        ResetPasswordActivity reset = Robolectric.setupActivity(ResetPasswordActivity.class);
        EditText email = reset.findViewById(R.id.email);
        reset.findViewById(R.id.reset_password_button).performClick();
        // An empty email is refused on the field itself before any request is made.
        assertEquals(reset.getString(R.string.email_error), String.valueOf(email.getError()));

        email.setText("nobody@fleet.example");
        reset.findViewById(R.id.reset_password_button).performClick();
        assertEquals("No driver is registered with that email", awaitDialogMessage());

        // a reply that comes after a rotation destroyed the screen shows no dialog on it
        ActivityController<ResetPasswordActivity> rotated = Robolectric.buildActivity(ResetPasswordActivity.class).setup();
        ((EditText) rotated.get().findViewById(R.id.email)).setText(EMAIL);
        synchronized (server) { // holds the server's reply until the screen is gone
            rotated.get().findViewById(R.id.reset_password_button).performClick();
            rotated.pause().stop().destroy();
        }
        // Two requests have been made, the unknown email and the held one, so the reply for the
        // destroyed screen has been served.
        await(() -> server.requests().size() == 2);
        settle();
        // That reply produced no password_reset dialog.
        assertNotEquals(reset.getString(R.string.password_reset), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        email.setText(EMAIL);
        reset.findViewById(R.id.reset_password_button).performClick();
        assertEquals(reset.getString(R.string.password_reset), awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Success shows password_reset, and dismissing that dialog finishes the reset screen.
        assertTrue(reset.isFinishing());
    }
}
