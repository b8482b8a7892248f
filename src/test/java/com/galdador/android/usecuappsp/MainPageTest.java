/*
 * Exercises MainPageActivity against a live notebook server that it reaches over a local socket.
 * Each test starts the notebook in a chosen mode and links a paired phone to it. It then checks
 * the app state, the page message, the alarm button and the status notification. Commands flow
 * both ways: phone clicks and broadcasts change the notebook's mode, and notebook.send pushes
 * requests the phone must accept. The notebook answers on its own threads, so tests wait with
 * waitFor for the expected state and then call idle before reading the UI. tearDown closes the
 * shared notebook so the next test can bind the same fixed port again.
 */
package com.galdador.android.usecuappsp;

import static com.galdador.android.usecuappsp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.usecuappsp.service.USecuAppState.USECU_STATE;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.utilities.ServiceUtility;

import notebook.NotebookStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main page linked to the notebook's stand-in, the commands both ways on the open link, and
 * pairing another notebook from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * Set by linkWithNotebookIn or settingsPairsAnotherNotebook; tearDown closes it only when set,
     * which frees PORT for the next test.
     */
    private NotebookStandIn notebook;
    private MainPageActivity page;

    @Before
    public void setUp() throws Exception {
        resetApp();
        hostPlaysAlarms();
    }

    @After
    public void tearDown() throws Exception {
        resetApp();
        if (notebook != null) {
            notebook.close();
        }
    }

    /** A paired phone on the notebook's hotspot taps Link; the notebook is in the given mode. */
    private void linkWithNotebookIn(int mode) throws Exception {
        // start runs the accept loop on a daemon thread and returns the same object, so
        // construction and start chain in one expression.
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, NB_MAC, mode).start();
        page = linkPairedPhone(notebook);
    }

    private String message() {
        return messageOf(page);
    }

    private Button alarmButton() {
        return page.findViewById(R.id.btn_nb_alarm);
    }

    @Test
    public void linkToAProtectedNotebookShowsTheProtectedScreen() throws Exception {
        linkWithNotebookIn(NotebookStandIn.PROTECTED);

        assertEquals(USECU_STATE.STATE_PROTECTED, state());
        assertEquals(page.getString(R.string.main_page_message_protected), message());
        // The alarm button's label follows the state: Enable Alert while protected, Disable Alert
        // in the notebook alert state.
        assertEquals("Enable Alert", alarmButton().getText().toString());
        assertTrue(alarmButton().isEnabled());
        assertEquals(1, notifications().size());
        assertEquals(R.drawable.ic_status_protect, notifications().get(0).icon);
        assertTrue("the RSSI watch runs", ServiceUtility.getInstance(app()).isGettingRssi());
    }

    @Test
    public void linkToANormalNotebookSaysSo() throws Exception {
        linkWithNotebookIn(NotebookStandIn.NORMAL);

        assertEquals(page.getString(R.string.main_page_message_normal), message());
        // A notebook in normal mode maps to STATE_DISABLE in the app, and no notification is
        // posted.
        assertEquals(USECU_STATE.STATE_DISABLE, state());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void linkToANotebookInAlertShowsTheNotebookAlert() throws Exception {
        linkWithNotebookIn(NotebookStandIn.ALERT);

        // Unlike the protected case, the alert screen is reached only after further work, so the
        // message is polled rather than asserted at once.
        waitFor("the NB alert screen", () -> message().equals(page.getString(R.string.main_page_message_nb_alarm)));
        assertEquals(USECU_STATE.STATE_NBALERT, state());
        assertEquals("Disable Alert", alarmButton().getText().toString());
        assertEquals(R.drawable.ic_status_alarm, notifications().get(0).icon);
    }

    @Test
    public void enableAndDisableAlertFromThePhone() throws Exception {
        linkWithNotebookIn(NotebookStandIn.PROTECTED);

        // From protected, the click leaves the notebook in ALERT, which its modeAfter gives for
        // command 5 from the phone. The notebook's reply moves the app to STATE_NBALERT.
        alarmButton().performClick();
        waitFor("the NB alert", () -> state() == USECU_STATE.STATE_NBALERT);
        // The state can change before the page text does, so the mode and message are checked only
        // after idle.
        idle();
        assertEquals(NotebookStandIn.ALERT, notebook.getMode());
        assertEquals(page.getString(R.string.main_page_message_nb_alarm), message());

        // The same button, now Disable Alert, takes the notebook back to PROTECTED, as modeAfter
        // gives for command 6.
        alarmButton().performClick();
        waitFor("protected again", () -> state() == USECU_STATE.STATE_PROTECTED);
        idle();
        assertEquals(NotebookStandIn.PROTECTED, notebook.getMode());
        assertEquals(page.getString(R.string.main_page_message_protected), message());
    }

    @Test
    public void thePhoneDisablesProtection() throws Exception {
        linkWithNotebookIn(NotebookStandIn.PROTECTED);

        // This broadcast carries the same action and extra that the app's own UI sends for a
        // Disable Protect click. The notebook should end in NORMAL, as modeAfter gives for command
        // 3.
        app().sendBroadcast(new Intent("Action: service Update State")
                .putExtra("Bundle: ui action", "UI act: click Disable Protect"));
        waitFor("idle", () -> state() == USECU_STATE.STATE_DISABLE);
        idle();

        assertEquals(NotebookStandIn.NORMAL, notebook.getMode());
        assertTrue(((Button) page.findViewById(R.id.btn_disable_protected)).isEnabled());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theNotebookEnablesProtection() throws Exception {
        linkWithNotebookIn(NotebookStandIn.NORMAL);
        // send throws IllegalStateException when no link is open. The notebook records the link
        // only after the phone ends the command 2 exchange, so the test waits for that first.
        waitFor("the open link", notebook::isLinked);

        // The notebook changes its own mode only when the phone answers this request with OK. Then
        // modeAfter turns 8 into PROTECTED, so the assertion proves the phone accepted it.
        notebook.send(8);
        waitFor("protected", () -> state() == USECU_STATE.STATE_PROTECTED);
        idle();

        assertEquals(NotebookStandIn.PROTECTED, notebook.getMode());
        assertEquals(page.getString(R.string.main_page_message_protected), message());
    }

    /**
     * Shared by the tests for requests 4 and 9. Both set the notebook to NORMAL, and the app
     * should return to STATE_DISABLE with the disconnect message and no notification.
     */
    private void notebookEndsProtectionWith(int command) throws Exception {
        linkWithNotebookIn(NotebookStandIn.PROTECTED);

        notebook.send(command);
        // The command is part of the description, so a timeout names the request that failed.
        waitFor("idle after " + command, () -> state() == USECU_STATE.STATE_DISABLE);
        idle();

        assertEquals(NotebookStandIn.NORMAL, notebook.getMode());
        assertEquals(page.getString(R.string.main_page_message_disconnect), message());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theNotebookDisablesProtection() throws Exception {
        notebookEndsProtectionWith(4);
    }

    @Test
    public void theNotebookUnlocksTheSystem() throws Exception {
        notebookEndsProtectionWith(9);
    }

    @Test
    public void theNotebookStartsAndStopsTheAlarm() throws Exception {
        linkWithNotebookIn(NotebookStandIn.PROTECTED);
        ServiceUtility utility = ServiceUtility.getInstance(app());

        // Accepting 10 sets the notebook to ALERT. The app should start the alarm and bring
        // MainPageActivity forward, which shows up as the next started activity.
        notebook.send(10);
        waitFor("the NB alert", () -> state() == USECU_STATE.STATE_NBALERT);
        idle();
        assertTrue("the alarm sounds", utility.isAlarming());
        assertEquals(NotebookStandIn.ALERT, notebook.getMode());
        Intent broughtForward = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), broughtForward.getComponent().getClassName());

        // 7 ends the alarm and sends both sides to idle (STATE_DISABLE and NORMAL), not back to
        // protected.
        notebook.send(7);
        waitFor("idle", () -> state() == USECU_STATE.STATE_DISABLE);
        idle();
        assertFalse(utility.isAlarming());
        assertEquals(NotebookStandIn.NORMAL, notebook.getMode());
    }

    @Test
    public void settingsPairsAnotherNotebook() throws Exception {
        // This notebook's MAC differs from the NB_MAC saved below, so success means pairing
        // replaced the stored MAC.
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, "0a:1b:2c:3d:4e:60",
                NotebookStandIn.NORMAL).start();
        savePairedMac(NB_MAC);
        page = launch().get();
        waitFor("the link screen", () -> state() == USECU_STATE.STATE_DISABLE);

        // The Settings prompt is accepted with its negative button. That starts the Wi-Fi picker
        // for a result, which the test expects under request code 100.
        shadowOf(page).clickMenuItem(R.id.menu_setting);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(100, picker.requestCode);

        // The phone joins the second hotspot before the picker result is delivered, like a user
        // who connects in the picker and then returns.
        joinWifi("NB2-Hotspot", "0a:1b:2c:3d:4e:60", PHONE_IP, -40);
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, null);

        // Pairing finishes only after the notebook answers on its socket thread, so both the saved
        // MAC and the dialog are polled.
        waitFor("the new pairing", () -> "0a:1b:2c:3d:4e:60".equals(pairedMac()));
        waitFor("the paired dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TextView paired = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image_alert_dialog_message);
        assertEquals(page.getString(R.string.dialog_paired), paired.getText().toString());
        // Pairing from Settings leaves the app in STATE_DISABLE; it does not open a link.
        assertEquals(USECU_STATE.STATE_DISABLE, state());
    }
}
