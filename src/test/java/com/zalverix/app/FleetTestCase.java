package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalverix.app.api.TokenService;
import com.zalverix.app.ui.activity.LoginActivity;
import com.zalverix.app.ui.activity.TourActivity;
import com.zalverix.stubs.FleetApiServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets its own stand-in fleet API server, fresh from its data file, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTestCase {

    public static final String EMAIL = "driver@fleet.example";
    public static final String PASSWORD = "secret123";

    protected FleetApiServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        server = FleetApiServer.start(0, tokenSeconds(), Paths.get("stubs/fleet-data.json"));
        System.setProperty("zalverix.api.base", "http://localhost:" + server.port());
        app = RuntimeEnvironment.getApplication();
        TokenService.deleteToken(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected int tokenSeconds() {
        return 3600;
    }

    /** Idles the main looper, where Retrofit posts its callbacks, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no Retrofit call is in flight and its callbacks have run. */
    protected static void settle() {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Retrofit-/")));
        await(() -> true);
    }

    /** Logs in through the login screen, as a driver does. */
    protected LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(() -> login.isFinishing() || messageDialogShowing());
        return login;
    }

    protected void logIn() {
        logIn(EMAIL, PASSWORD);
        assertStarted(TourActivity.class);
    }

    /** True once a dialog that isn't a progress dialog is the one shown last. */
    private static boolean messageDialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** The message of the dialog shown last, once one that isn't a progress dialog is showing. */
    public static String awaitDialogMessage() {
        await(FleetTestCase::messageDialogShowing);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The next started intent for the given service, skipping those for other services. */
    protected Intent nextStartedService(Class<?> service) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null
                && !i.getComponent().getClassName().equals(service.getName())) {
        }
        return i;
    }

    protected Intent assertStarted(Class<? extends Activity> activity) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }
}
