package com.pelnoNex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnoNex.R;
import com.pelnoNex.Util.NoMovementService;
import com.pelnoNex.Util.SOSService;
import com.pelnoNex.net.UpdateLocationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LoginScreenTest extends ServerTestBase {

    private LoginScreen loginWith(String number) throws Exception {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // The activity's view fields are set and clicked directly rather than through touch
        // events.
        login.et_phone.setText(number);
        login.btn_login.performClick();
        return login;
    }

    private void awaitOtpDialog(final LoginScreen login) throws Exception {
        // Checked before waiting, since right after the click the progress dialog is the latest
        // one.
        assertEquals("Login...", latestDialogText());
        await(() -> login.otpDialog != null && login.otpDialog.isShowing() && login.get_otp != null);
    }

    @Test
    public void knownNumberAndIssuedOtpLogInAndOpenTheMainScreen() throws Exception {
        LoginScreen login = loginWith(KNOWN);
        awaitOtpDialog(login);

        // The OTP the server issued is read back from the activity, so the right code is entered.
        login.et_otp.setText(login.get_otp);
        login.btn_login_otp.performClick();
        assertEquals("OTP Verify...", latestDialogText());
        // Waits for every follow-up of a good OTP: the PUD and PWON signals, the signal status and
        // the press level.
        await(() -> signalTypes().containsAll(Arrays.asList("PUD", "PWON")) && "1".equals(preferences.getString("FCMSignalStatus", ""))
                && "0".equals(preferences.getString("pressdetectedlevel", "")));

        assertEquals("Sam Carter", preferences.getString("Name", ""));
        assertEquals("REF100", preferences.getString("REF_ID", ""));
        // signalTypes keeps the order of server.signals, so the index of PUD finds its signal. The
        // latitude 51.5 is the fix simulated in the base class.
        assertEquals("51.5", server.signals.get(signalTypes().indexOf("PUD")).get("lat"));
        assertNotNull(alarmFor(UpdateLocationIntentService.class));
        // Started services come back in the order they were started: the SOS service first, then
        // the no-movement service.
        assertEquals(SOSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("2", preferences.getString("selectedminute", ""));
        assertEquals(NoMovementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The main screen opens only after the asynchronous steps, so the test waits for it.
        await(() -> nextStarted(TabHostActivity.class) != null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void phoneStepRefusesEmptyAndUnknownNumbersNoNetworkAndLocationOff() throws Exception {
        LoginScreen login = loginWith("");
        // An empty number is refused with a toast, and no request is made.
        assertEquals("Please enter phone number", ShadowToast.getTextOfLatestToast());

        // A number the server does not know.
        login.et_phone.setText("07700900999");
        login.btn_login.performClick();
        await(() -> latestDialogText().contains("unrecognised number"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login.btn_login.performClick();
        assertEquals("Network Error | Please Connect to the Internet | OK", latestDialogText());
        // The saved network is restored so the next click gets past the network check to the GPS
        // check.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        login.btn_login.performClick();
        assertTrue(latestDialogText().startsWith(app.getString(R.string.gps_network_not_enabled)));
        // None of the refused attempts sent a signal.
        assertTrue(server.signals.isEmpty());
    }

    @Test
    public void otpStepRefusesEmptyAndWrongOtpsResendsAndCancels() throws Exception {
        final LoginScreen login = loginWith(KNOWN);
        awaitOtpDialog(login);

        login.btn_login_otp.performClick();
        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());

        // Appending a digit makes the OTP wrong.
        login.et_otp.setText(login.get_otp + "0");
        login.btn_login_otp.performClick();
        // The verifying dialog is captured now, so the wait watches it and not a later dialog.
        final Dialog verifying = ShadowDialog.getLatestDialog();
        // After a wrong OTP the verifying dialog closes, the OTP dialog stays and no name is
        // stored.
        await(() -> !verifying.isShowing());
        assertTrue(login.otpDialog.isShowing());
        assertEquals("", preferences.getString("Name", ""));

        // Cleared so that awaitOtpDialog passes only once the resend has brought a new OTP.
        login.get_otp = null;
        login.resend_otp.performClick();
        awaitOtpDialog(login);
        login.btn_cancel_otp.performClick();
        // Cancel drops the OTP dialog, but the login screen stays open with the OTP it holds.
        assertNull(login.otpDialog);
        assertFalse(login.isFinishing());
        assertNotNull(login.get_otp);
    }
}
