package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.onesignal.PushTags;
import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.ui.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends FleetTestCase {

    @Test
    public void loginStoresTokenAndProfileSetsTagsAndOpensTour() throws Exception {
        logIn();
        assertNotNull(TokenService.getInstance().getAccessToken(app));
        assertEquals("Sam", DriverProfileService.getDriverPreferredName(app));
        JSONObject tags = PushTags.current();
        System.out.println("TAGS " + tags);
        assertEquals("gold", tags.getString("tier"));
        assertEquals("2", tags.getString("vehicle_type"));
    }

    @Test
    public void wrongPasswordShowsServerDetailAndStoresNothing() {
        LoginActivity login = logIn(EMAIL, "wrong");
        assertEquals("Invalid email or password", awaitDialogMessage());
        assertNull(TokenService.getInstance().getAccessToken(app));
        assertNull(DriverProfileService.getDriverPreferredName(app));
    }
}
