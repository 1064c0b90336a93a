/*
 * Robolectric tests that sign in against a stub backend, open each signed-in screen through
 * MainActivity, and check what it shows and what it sends. Each test reads fixtures through
 * BackendStub, changes them where a case needs it, and puts them back in a finally block, since
 * the stub's static data is shared by every test in the run. Screens load in the background, so
 * assertions wait on a condition before reading the views, and settle runs after every test.
 */
package com.company.pes.meterOnline;

import static com.company.pes.meterOnline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.company.pes.meterOnline.data.BillGenerationActivity;
import com.company.pes.meterOnline.data.ChangePasswordFragment;
import com.company.pes.meterOnline.data.MainActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import webservices.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @After
    public void settleRequests() {
        settle();
    }

    /** Signs in and opens the balance screen, as the user sees it once it has loaded. */
    private static MainActivity home(String siteId, String meterId) {
        signIn(siteId, meterId);
        MainActivity main = launch(MainActivity.class, new Intent());
        // For a meter whose Billing is null, only the progress view is waited on; otherwise the
        // status line must also have text.
        boolean billed = !BackendStub.meter(siteId, meterId).isNull("Billing");
        waitFor(() -> root(main).findViewById(R.id.main_progress).getVisibility() == View.GONE
                && (!billed || text(root(main), R.id.dg_status).length() > 0));
        return main;
    }

    @Test
    public void balanceScreenShowsTheMetersReadingsAndOffersANewerVersion() throws Exception {
        MainActivity main = home("S100", "M1001");
        View screen = root(main);
        // The supply text is waited on first; the other fields are then read without waiting.
        waitFor(() -> text(screen, R.id.dg_status).equals("Supply: Mains"));
        assertEquals("Mains: 1520.5 kWh", text(screen, R.id.main_reading_Textview));
        assertEquals("DG: 210.25 kWh", text(screen, R.id.DG_reading_view));
        assertEquals("Balance: Rs. 845.50", text(screen, R.id.live_balance_view));
        assertEquals("CAM balance: Rs. 120.00", text(screen, R.id.Live_Balance_cam));
        assertEquals("160.0", text(screen, R.id.val_billed_usage_last));
        // One line per source, each ending in a newline. The mains and DG figures, 140.0 and 20.0,
        // add up to the 160.0 billed usage checked above.
        assertEquals("Mains: 140.0 kWh\nDG: 20.0 kWh\n", text(screen, R.id.info_update_last_bill));
        assertEquals("Meter ID: M1001", text(screen, R.id.info_meter_id));
        // With the stub's AppVersion at 1.0, no update dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        // Raising the backend version to 2.0 makes a fresh launch show the update dialog; the
        // finally block restores 1.0 for the other tests.
        BackendStub.data.put("AppVersion", "2.0");
        try {
            launch(MainActivity.class, new Intent());
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            BackendStub.data.put("AppVersion", "1.0");
        }
        // The dialog text is read from the platform message view inside the dialog's window.
        assertEquals("New Update is available", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void balanceScreenShowsAMissingBillDateAsBlankAndAnUnreadableOneAsSent() throws Exception {
        // M1002's billing fixture is changed in place, so the finally block puts the ISO date
        // back.
        JSONObject billing = BackendStub.meter("S100", "M1002").getJSONObject("Billing");
        try {
            // A null date leaves nothing between the label and Updated, hence the two spaces.
            billing.put("LastBillDate", JSONObject.NULL);
            assertTrue(text(root(home("S100", "M1002")), R.id.info_update).endsWith("Last bill:  Updated: 15-Dec-26"));
            // A date that is not in the stub's stored ISO form is shown exactly as received.
            billing.put("LastBillDate", "30/11/2026");
            assertTrue(text(root(home("S100", "M1002")), R.id.info_update).endsWith("Last bill: 30/11/2026 Updated: 15-Dec-26"));
        } finally {
            billing.put("LastBillDate", "2026-11-30T00:00:00");
        }
    }

    @Test
    public void billButtonShowsOneRowPerChargeOfTheCurrentBill() throws Exception {
        JSONObject charges = BackendStub.meter("S100", "M1001").getJSONObject("Charges");
        // An extra charge entry, with a comma and a colon in its value, must show as its own row
        // with its text unchanged.
        charges.put("Bill Period", "Nov 2026, 00:00 to 23:59");
        try {
            MainActivity main = home("S100", "M1001");
            tap(root(main), "Bill");
            // Tapping Bill opens BillGenerationActivity, and the table is read from that activity.
            BillGenerationActivity bill = next(main, BillGenerationActivity.class);
            TableLayout table = root(bill).findViewById(R.id.simpleTableLayoutChargesInfo);
            // Five rows: the fixture's charges plus the added Bill Period, which comes last.
            waitFor(() -> table.getChildCount() == 5);
            assertEquals("Energy Charge Mains", text(table.getChildAt(0), R.id.firstRowData).trim());
            assertEquals("402", text(table.getChildAt(0), R.id.units_info_data).trim());
            assertEquals("CAM Charge", text(table.getChildAt(3), R.id.firstRowData).trim());
            assertEquals("Nov 2026, 00:00 to 23:59", text(table.getChildAt(4), R.id.units_info_data).trim());
        } finally {
            charges.remove("Bill Period");
        }
    }

    @Test
    public void billHistoryChartsEachMonthAndListsEachBill() throws Exception {
        MainActivity main = home("S100", "M1001");
        Fragment history = menu(main, R.id.menu_bill_history);
        BarChart chart = history.getView().findViewById(R.id.barchart);
        waitFor(() -> chart.getData() != null);
        BarData data = chart.getData();
        // Three months on the x axis and two data sets. The third month's values, 140 and 20,
        // match the last bill's mains and DG figures on the balance screen.
        assertEquals(Arrays.asList("Sep-26", "Oct-26", "Nov-26"), data.getXVals());
        assertEquals(2, data.getDataSets().size());
        assertEquals(140f, data.getDataSets().get(0).getEntries().get(2).getVal(), 0);
        assertEquals(20f, data.getDataSets().get(1).getEntries().get(2).getVal(), 0);

        tap(root(main), "Bill history");
        // The bill list opens as a dialog fragment, found by its tag.
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("dialog");
        TableLayout table = sheet.getView().findViewById(R.id.simpleTableLayout);
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("Oct-26", text(table.getChildAt(1), R.id.Duration));
        // Row 1 is October, and its units cell joins two figures with a slash.
        assertEquals("172/8", text(table.getChildAt(1), R.id.units));

        // A date in another form is shown as it came.
        JSONObject bill = BackendStub.meter("S100", "M1002").getJSONArray("Bills").getJSONObject(0);
        // The stub stores this date as 30/11/2026. This other form is not converted and appears
        // raw both as the chart label and as the row's duration.
        bill.put("ToDate", "2026-11-30");
        try {
            MainActivity other = home("S100", "M1002");
            BarChart otherChart = menu(other, R.id.menu_bill_history).getView().findViewById(R.id.barchart);
            waitFor(() -> otherChart.getData() != null);
            assertEquals(Arrays.asList("2026-11-30"), otherChart.getData().getXVals());
            tap(root(other), "Bill history");
            TableLayout rows = other.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.simpleTableLayout);
            waitFor(() -> rows.getChildCount() == 1);
            assertEquals("2026-11-30", text(rows.getChildAt(0), R.id.Duration));
        } finally {
            bill.put("ToDate", "30/11/2026");
        }
    }

    /**
     * Signs in afresh and opens the given menu screen, returning its list once an adapter is set.
     */
    private static RecyclerView historyList(int item) {
        Fragment screen = menu(home("S100", "M1001"), item);
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void rechargeHistoryListsOneRowPerRecharge() throws Exception {
        RecyclerView list = historyList(R.id.menu_recharge_history);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("R9001", text(list.getChildAt(0), R.id.id));
        assertEquals("1500", text(list.getChildAt(2), R.id.content));

        // A new recharge in place of the oldest: as many rows as before, and the list shows the new one.
        JSONObject meter = BackendStub.meter("S100", "M1001");
        JSONArray recharges = meter.getJSONArray("Recharges");
        // The list keeps three entries but drops the oldest and adds R9004 last, so the count
        // alone can't tell a reload from the old data; the last row showing R9004 does.
        meter.put("Recharges", new JSONArray().put(recharges.get(1)).put(recharges.get(2))
                .put(new JSONObject().put("RechargeID", "R9004").put("RechargeAmount", "700").put("RechargeDate", "2026-12-10")));
        try {
            RecyclerView again = historyList(R.id.menu_recharge_history);
            assertEquals(3, again.getAdapter().getItemCount());
            assertEquals("R9004", text(again.getChildAt(2), R.id.id));
        } finally {
            meter.put("Recharges", recharges);
        }
    }

    @Test
    public void messageHistoryListsOneRowPerMessageOrSaysThereAreNone() throws Exception {
        RecyclerView list = historyList(R.id.menu_message_history);
        // M1001 has two messages. M1002, below, has none, so its screen shows the placeholder text
        // instead.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Your balance is below Rs. 900.", text(list.getChildAt(1), R.id.content));

        View empty = menu(home("S100", "M1002"), R.id.menu_message_history).getView();
        waitFor(() -> text(empty, R.id.no_msg_textView).equals("No Message History."));
    }

    @Test
    public void noticeBoardShowsTheSitesNoticeOrTheDefault() throws Exception {
        // The expected text is read from the stub so the test follows the fixture; site S200 has
        // no notice and gets the app's default string.
        String notice = BackendStub.data.getJSONObject("Notices").optString("S100");
        View board = menu(home("S100", "M1001"), R.id.menu_notice_board).getView();
        waitFor(() -> text(board, R.id.notice_text_view).equals(notice));

        View empty = menu(home("S200", "M2001"), R.id.menu_notice_board).getView();
        String defaultNotice = empty.getContext().getString(R.string.default_notice);
        waitFor(() -> text(empty, R.id.notice_text_view).equals(defaultNotice));
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        View profile = menu(home("S100", "M1002"), R.id.menu_profile).getView();
        waitFor(() -> text(profile, R.id.userName).equals("Ravi Kumar"));
        assertEquals("ravi@example.com", text(profile, R.id.emailUser));
        // Each account field carries its label prefix, as in Customer ID: C5002.
        assertEquals("Customer ID: C5002", text(profile, R.id.customer_ID));
        assertEquals("Sanction load: 3 kW", text(profile, R.id.sanction));
        assertEquals("Area: Sector 21", text(profile, R.id.area));
    }

    @Test
    public void changePasswordRefusesAMismatchAndUpdatesTheBackend() throws Exception {
        View form = menu(home("S100", "M1002"), R.id.menu_change_password).getView();
        type(form, R.id.newPassword, "changed-1");
        type(form, R.id.verifyPassword, "changed-2");
        // Mismatched entries must be refused before any request, so the stored password stays
        // unchanged.
        click(form, R.id.buttonDone);
        assertEquals(form.getContext().getString(R.string.error_password_match), error(form, R.id.verifyPassword));
        assertNotEquals("changed-1", BackendStub.meter("S100", "M1002").optString("Password"));

        type(form, R.id.verifyPassword, "changed-1");
        click(form, R.id.buttonDone);
        waitFor(() -> "changed-1".equals(BackendStub.meter("S100", "M1002").optString("Password")));
        // Success is also confirmed by a snackbar, found by its Material id.
        waitFor(() -> form.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Password updated SUCCESSFULLY", text(form, com.google.android.material.R.id.snackbar_text));

        // No answer from the server: the form asks to try again.
        BackendStub.down = true;
        try {
            type(form, R.id.newPassword, "changed-3");
            type(form, R.id.verifyPassword, "changed-3");
            click(form, R.id.buttonDone);
            String tryAgain = form.getContext().getString(R.string.try_again);
            waitFor(() -> tryAgain.equals(error(form, R.id.newPassword)));
        } finally {
            BackendStub.down = false;
        }
        // The stored password is still the last successful one, so the failed attempt changed
        // nothing.
        assertEquals("changed-1", BackendStub.meter("S100", "M1002").optString("Password"));
    }

    @Test
    public void screensLeftBeforeTheirAnswerArrivesLetTheNextOneWork() throws Exception {
        signIn("S100", "M1001");
        // Six menu screens, each with its own request; the last, change password, is the one
        // expected to remain.
        int[] screens = {R.id.menu_profile, R.id.menu_message_history, R.id.menu_recharge_history,
                R.id.menu_bill_history, R.id.menu_notice_board, R.id.menu_change_password};
        // Runs once with the backend up and once with it down, so both late answers and failures
        // arrive after their screens are gone.
        for (boolean down : new boolean[]{false, true}) {
            BackendStub.down = down;
            try {
                // The balance screen starts loading; each screen is left before its answer arrives.
                MainActivity main = launch(MainActivity.class, new Intent());
                for (int item : screens) {
                    assertTrue(shadowOf(main).clickMenuItem(item));
                }
                // A fixed two seconds of wall time lets the abandoned requests finish before the
                // check.
                long settled = System.currentTimeMillis() + 2000;
                waitFor(() -> System.currentTimeMillis() > settled);
                // Late replies must not replace or break the last screen chosen.
                assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChangePasswordFragment);
            } finally {
                BackendStub.down = false;
            }
        }
    }

    @Test
    public void webSiteScreenLoadsTheProvidersPage() throws Exception {
        View page = menu(home("S100", "M1001"), R.id.menu_web_site).getView();
        // Only the URL handed to the WebView is checked, not the page itself.
        assertEquals("http://www.utility-provider.example/", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void reportIssueRefusesEmptyTextAndSendsTextWithScreenshot() throws Exception {
        MainActivity main = home("S100", "M1001");
        click(menu(main, R.id.menu_profile).getView(), R.id.report_issue);
        View sheet = main.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog").getView();
        assertEquals("Meter ID : M1001", text(sheet, R.id.meterID));

        // Counted first so that only the reports added by this test are checked.
        int before = BackendStub.errorReports.size();
        click(sheet, R.id.report_issue_btn);
        // Empty text is refused with the required-field error.
        assertEquals(main.getString(R.string.error_field_required), error(sheet, R.id.report_issue_editText));

        type(sheet, R.id.report_issue_editText, "Balance not updated");
        click(sheet, R.id.report_issue_btn);
        // One send produces two reports; both must carry the text and the FEEDBACK type, and at
        // least one must have the image fields.
        waitFor(() -> BackendStub.errorReports.size() == before + 2);
        JSONObject withImage = null;
        for (JSONObject report : BackendStub.errorReports.subList(before, before + 2)) {
            assertEquals("Balance not updated", report.optString("Content"));
            assertEquals("FEEDBACK", report.optString("IssueType"));
            if (report.has("ImageSize")) withImage = report;
        }
        assertNotNull("the multipart report with the screenshot", withImage);
        assertTrue(withImage.optInt("ImageSize") > 0);
        // The image name joins the meter and site IDs, here M1001 and S100.
        assertEquals("ImageM1001_S100.jpg", withImage.optString("ImageName"));
    }
}
