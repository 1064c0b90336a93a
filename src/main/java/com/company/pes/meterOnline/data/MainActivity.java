/*
 * Entry activity that checks the stored session, then fills one fragment container with whichever
 * account screen the options menu picks. Creation stops early when the session check fails.
 * Otherwise it may resend a pending crash log and shows the balance screen first. Each menu choice
 * swaps the fragment in the container, and logging out clears the session and closes the activity.
 */
package com.company.pes.meterOnline.data;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;

import java.util.HashMap;

/**
 * The app's start: sends a user without a session to sign in, and hosts the signed-in screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate before anything else uses it; onOptionsItemSelected relies on it for
     * logout.
     */
    private SessionPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionPreferences(this);
        // Returning before setContentView means a failed check builds no layout and sends nothing.
        if (!session.ensureLoggedIn()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // Restarted after a crash: the crashed process could not send its log.
        if (getIntent().getBooleanExtra("crash", false)) {
            // The site and client IDs come from the stored client details, read under the
            // session's key constants.
            HashMap<String, String> client = session.getClientDetails();
            session.sendCrashLogIfPending(client.get(session.SITE_ID), client.get(SessionPreferences.ClientID));
        }
        // Only on first creation; after recreation the restored fragment stays shown.
        if (savedInstanceState == null) {
            showScreen(new SyncBalanceFragment());
        }
    }

    /**
     * Replaces whatever is in the container and adds no back-stack entry, so Back leaves the
     * activity instead of returning to the previous screen.
     */
    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_balance:
                showScreen(new SyncBalanceFragment());
                return true;
            case R.id.menu_profile:
                showScreen(new UserProfileFragment());
                return true;
            case R.id.menu_bill_history:
                showScreen(new BillHistoryFragment());
                return true;
            case R.id.menu_recharge_history:
                showScreen(new RechargeHistoryFragment());
                return true;
            case R.id.menu_message_history:
                showScreen(new MessageHistoryFragment());
                return true;
            case R.id.menu_notice_board:
                showScreen(new NoticeBoardFragment());
                return true;
            case R.id.menu_change_password:
                showScreen(new ChangePasswordFragment());
                return true;
            case R.id.menu_web_site:
                showScreen(new WebViewFragment());
                return true;
            case R.id.menu_logout:
                session.logout();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
