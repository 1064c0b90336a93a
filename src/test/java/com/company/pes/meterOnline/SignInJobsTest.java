package com.company.pes.meterOnline;

import static com.company.pes.meterOnline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.MainActivity;
import com.company.pes.meterOnline.data.SyncBalanceFragment;
import com.company.pes.meterOnline.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void startWithoutSessionSignsInAndLandsOnBalance() {
        MainActivity main = launch(MainActivity.class, new Intent());
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);

        type(login.getWindow().getDecorView(), R.id.site_id, "S100");
        type(login.getWindow().getDecorView(), R.id.login_meterID, "M1001");
        type(login.getWindow().getDecorView(), R.id.password, "pass1234");
        click(login.getWindow().getDecorView(), R.id.sign_in_button);
        waitFor(login::isFinishing);

        SessionPreferences session = new SessionPreferences(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("M1001", session.getClientDetails().get(SessionPreferences.ClientID));
        MainActivity home = next(login, MainActivity.class);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SyncBalanceFragment);
    }
}
