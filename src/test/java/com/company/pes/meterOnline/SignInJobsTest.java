/*
 * Robolectric tests of whole sign-in journeys: starting without a session, signing in, logging
 * out, and registering or resetting a password through the OTP dialog. Each test follows the
 * screens the app starts, using TestSupport.next to launch the intent the previous activity
 * started, and checks both the session in SessionPreferences and what BackendStub now holds for
 * the meter. passOtp serves the register and reset tests: it opens VerifyIdSiteActivity from a
 * sign-in link, reads the OTP that BackendStub recorded, enters a wrong code first and then the
 * right one. The @After hook lets the request pool settle before the next test.
 */
package com.company.pes.meterOnline;

import static com.company.pes.meterOnline.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.MainActivity;
import com.company.pes.meterOnline.data.SyncBalanceFragment;
import com.company.pes.meterOnline.login.GeneratePswdActivity;
import com.company.pes.meterOnline.login.LoginActivity;
import com.company.pes.meterOnline.login.RegisterAccountActivity;
import com.company.pes.meterOnline.login.VerifyIdSiteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservices.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Built on the same Robolectric application as the screens, so it reads the session they save.
     */
    private final SessionPreferences session = new SessionPreferences(RuntimeEnvironment.getApplication());

    @After
    public void settleRequests() {
        settle();
    }

    /**
     * Fills site, meter and password and presses sign-in; the answer comes later, so callers wait
     * on isFinishing or on a field error.
     */
    private static void signInWith(LoginActivity login, String siteId, String meterId, String password) {
        type(root(login), R.id.site_id, siteId);
        type(root(login), R.id.login_meterID, meterId);
        type(root(login), R.id.password, password);
        click(root(login), R.id.sign_in_button);
    }

    @Test
    public void startWithoutSessionSignsInAndLandsOnBalance() {
        // With no session, MainActivity must finish at once and start LoginActivity, which next
        // launches from the recorded intent.
        MainActivity main = launch(MainActivity.class, new Intent());
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);

        signInWith(login, "S100", "M1001", "pass1234");
        // Success shows only as the sign-in screen finishing once AndroidLogin has answered.
        waitFor(login::isFinishing);

        assertTrue(session.isLoggedIn());
        // The session keeps the meter ID under ClientID and the site under SITE_ID.
        assertEquals("M1001", session.getClientDetails().get(SessionPreferences.ClientID));
        assertEquals("S100", session.getClientDetails().get(session.SITE_ID));
        MainActivity home = next(login, MainActivity.class);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SyncBalanceFragment);
    }

    @Test
    public void signInRefusesWrongPasswordAndEmptyFields() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        EditText password = root(login).findViewById(R.id.password);

        // The empty-field errors are present right after the click, with no wait, so they are
        // checked on the screen itself.
        signInWith(login, "S100", "", "");
        assertEquals(login.getString(R.string.error_field_required), error(root(login), R.id.login_meterID));
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // BackendStub answers a wrong password with FALSE and "Wrong password"; the screen must
        // show that message on the password field, stay open and save no session.
        signInWith(login, "S100", "M1001", "not-it");
        waitFor(() -> password.getError() != null);
        assertEquals("Wrong password", password.getError().toString());
        assertFalse(session.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOutClearsSessionAndOpensSignIn() {
        signIn("S100", "M1001");
        MainActivity main = launch(MainActivity.class, new Intent());
        // Logging out from the options menu must clear the stored meter ID and start
        // LoginActivity.
        menu(main, R.id.menu_logout);
        assertFalse(session.isLoggedIn());
        assertNull(session.getClientDetails().get(SessionPreferences.ClientID));
        next(main, LoginActivity.class);
    }

    /** From the sign-in link through the OTP screen: a wrong OTP first, then the one the stand-in received. */
    private static VerifyIdSiteActivity passOtp(int link, String siteId, String meterId) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(root(login), link);
        VerifyIdSiteActivity verify = next(login, VerifyIdSiteActivity.class);
        type(root(verify), R.id.site_id, siteId);
        type(root(verify), R.id.login_meterID, meterId);
        click(root(verify), R.id.submit);

        Dialog otpDialog = ShadowDialog.getLatestDialog();
        // otpSubmit gets its listener only after the OTP request has been answered, so this wait
        // also ensures BackendStub has stored the OTP read next.
        waitFor(() -> otpDialog.findViewById(R.id.otpSubmit).hasOnClickListeners());
        String otp = BackendStub.meter(siteId, meterId).optString("OTP");
        // The wrong code is the right one plus one, kept to four digits: 0412 gives 0413 and 9999
        // gives 0000, so for a four-digit OTP it always differs and fills all four boxes.
        String wrong = String.format("%04d", (Integer.parseInt(otp) + 1) % 10000);
        int[] digits = {R.id.editTextone, R.id.editTexttwo, R.id.editTextthree, R.id.editTextfour};
        for (String entered : new String[]{wrong, otp}) {
            for (int i = 0; i < 4; i++) {
                ((EditText) otpDialog.findViewById(digits[i])).setText(entered.substring(i, i + 1));
            }
            // After the wrong code the dialog must show its message with VerifyIdSiteActivity
            // still open; only the right code finishes it.
            otpDialog.findViewById(R.id.otpSubmit).performClick();
            if (entered.equals(wrong)) {
                assertEquals("Please Enter Correct OTP", ((TextView) otpDialog.findViewById(R.id.OTPmsg)).getText().toString());
                assertFalse(verify.isFinishing());
            }
        }
        assertTrue(verify.isFinishing());
        return verify;
    }

    @Test
    public void registerThroughOtp() {
        // The register screen takes its IDs from the intent VerifyIdSiteActivity started, while
        // the contact number comes later from a request, hence the wait.
        RegisterAccountActivity register = next(passOtp(R.id.register_account, "S200", "M2001"), RegisterAccountActivity.class);
        assertEquals("SiteID : S200", text(root(register), R.id.userSiteID));
        assertEquals("MeterID : M2001", text(root(register), R.id.userMeterID));
        waitFor(() -> text(root(register), R.id.userMobile).equals("Contact : 9800000003"));

        type(root(register), R.id.email_id, "meena@example.com");
        type(root(register), R.id.create_pswd, "meena123");
        click(root(register), R.id.submit_register);
        waitFor(register::isFinishing);
        // BackendStub writes the posted e-mail and password onto the meter, so that password is
        // the one AndroidLogin checks from then on.
        assertEquals("meena@example.com", BackendStub.meter("S200", "M2001").optString("Email"));
        assertEquals("meena123", BackendStub.meter("S200", "M2001").optString("Password"));
        next(register, LoginActivity.class);

        // An e-mail already registered: the stand-in says so and the screen shows the sign-in link.
        Intent intent = new Intent().putExtra("METER_ID", "M1002").putExtra("SITE_ID", "S100");
        // M1002 already has an e-mail, so AndroidRegister answers "Email already registered"; the
        // screen must lock the e-mail field once the details arrive, then show the go_to_login
        // link, with the stored e-mail unchanged.
        RegisterAccountActivity again = launch(RegisterAccountActivity.class, intent);
        waitFor(() -> !((EditText) root(again).findViewById(R.id.email_id)).isEnabled());
        type(root(again), R.id.create_pswd, "other123");
        click(root(again), R.id.submit_register);
        waitFor(() -> root(again).findViewById(R.id.go_to_login).getVisibility() == View.VISIBLE);
        assertEquals("ravi@example.com", BackendStub.meter("S100", "M1002").optString("Email"));
    }

    @Test
    public void resetForgottenPasswordThroughOtp() {
        GeneratePswdActivity reset = next(passOtp(R.id.forgot_password, "S100", "M1002"), GeneratePswdActivity.class);
        type(root(reset), R.id.newPassword, "fresh-pass");
        type(root(reset), R.id.verifyPassword, "fresh-pazz");
        click(root(reset), R.id.buttonDone);
        // Mismatched entries are refused on the screen with error_password_match, and no session
        // is created.
        assertEquals(reset.getString(R.string.error_password_match), error(root(reset), R.id.verifyPassword));
        assertFalse(session.isLoggedIn());

        type(root(reset), R.id.verifyPassword, "fresh-pass");
        click(root(reset), R.id.buttonDone);
        waitFor(reset::isFinishing);
        // The reset stores the new password but signs nobody in; signing in with it afterwards
        // shows BackendStub took it.
        assertFalse(session.isLoggedIn());

        LoginActivity login = next(reset, LoginActivity.class);
        signInWith(login, "S100", "M1002", "fresh-pass");
        waitFor(login::isFinishing);
        assertEquals("M1002", session.getClientDetails().get(SessionPreferences.ClientID));
    }
}
