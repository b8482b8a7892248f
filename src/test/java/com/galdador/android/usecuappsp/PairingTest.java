/*
 * Drives pairing from the Welcome screen: Start, the Wi-Fi prompt, the system Wi-Fi picker, then
 * the phone's socket exchange with the notebook. setUp turns Wi-Fi off and opens WelcomeActivity
 * from the main page, so every test passes through the prompt that turns Wi-Fi back on.
 * startAndAcceptWifiPrompt takes the flow to STATE_PAIRING and returns the picker request, whose
 * result each test then delivers itself. Before delivering it, the tests vary what the phone sees:
 * the notebook's hotspot, Wi-Fi off, nothing listening, or an unrelated network. Each then checks
 * the dialog, the state, the saved pairing and the notebook's connection count.
 */
package com.galdador.android.usecuappsp;

import static com.galdador.android.usecuappsp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.usecuappsp.service.USecuAppState.USECU_STATE;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.ui.WelcomeActivity;

import notebook.NotebookStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pairing from the Welcome screen with the notebook's stand-in, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Left null by the test with nothing listening, which is why tearDown checks it before
     * closing.
     */
    private NotebookStandIn notebook;
    private MainPageActivity page;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        resetApp();
        wifi().setWifiEnabled(false);
        page = launch().get();
        // page is kept because the successful pairing test hands Welcome's result back to it.
        welcome = openNext(page, WelcomeActivity.class).get();
    }

    @After
    public void tearDown() throws Exception {
        resetApp();
        if (notebook != null) {
            notebook.close();
        }
    }

    /** Start, then OK on the Wi-Fi prompt; returns the Wi-Fi picker request. */
    private ShadowActivity.IntentForResult startAndAcceptWifiPrompt() {
        welcome.findViewById(R.id.btn_welcome_page_start).performClick();
        idle();
        // Start moves the app to STATE_START and shows the Wi-Fi prompt. As in the Settings flow,
        // the negative button is the one that goes on to the picker.
        assertEquals(USECU_STATE.STATE_START, state());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(USECU_STATE.STATE_PAIRING, state());
        ShadowActivity.IntentForResult picker = shadowOf(welcome).getNextStartedActivityForResult();
        // PICK_WIFI_NETWORK is Android's action for the system Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.intent.getAction());
        assertEquals(100, picker.requestCode);
        return picker;
    }

    /**
     * Asserts the newest dialog is showing before reading the app's own message view, so a
     * dismissed dialog fails instead of being read.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.image_alert_dialog_message)).getText().toString();
    }

    @Test
    public void startPromptPickerAndPairWithTheNotebook() throws Exception {
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, NB_MAC, NotebookStandIn.NORMAL).start();
        ShadowActivity.IntentForResult picker = startAndAcceptWifiPrompt();
        assertTrue("the prompt turns Wi-Fi on", wifi().isWifiEnabled());
        // in the picker the phone leaves its network (pairing falls back to Start), then joins the hotspot
        sendConnectivityChange(DetailedState.DISCONNECTED);
        idle();
        assertEquals(USECU_STATE.STATE_START, state());
        joinWifi("NB-Hotspot", NB_MAC, PHONE_IP, -40);
        sendConnectivityChange(DetailedState.CONNECTED);
        idle();

        shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, null);

        // The null check keeps the polled condition from throwing while no dialog exists.
        waitFor("the paired dialog", () -> NB_MAC.equals(pairedMac())
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(welcome.getString(R.string.dialog_paired), dialogMessage());
        // The SSID is stored with its surrounding double quotes.
        assertEquals("\"NB-Hotspot\"", PreferenceManager.getDefaultSharedPreferences(app())
                .getString("Preference: paired ssid", null));
        assertEquals(USECU_STATE.STATE_DISABLE, state());

        // The positive button finishes Welcome with result code 1003. Robolectric does not carry
        // that result back to the caller, so the test passes it to the main page itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(welcome.isFinishing());
        assertEquals(1003, shadowOf(welcome).getResultCode());

        shadowOf(page).receiveResult(welcome.getIntent(), 1003, null);
        idle();
        Button link = page.findViewById(R.id.btn_disable_protected);
        assertTrue(link.isEnabled());
        assertEquals("Link", link.getText().toString());
    }

    @Test
    public void withWifiOffTheFailureShowsAtOnceAndNothingIsSent() throws Exception {
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, NB_MAC, NotebookStandIn.NORMAL).start();
        ShadowActivity.IntentForResult picker = startAndAcceptWifiPrompt();
        // Wi-Fi is turned off after the prompt turned it on, so the picker returns with no
        // connection at all.
        wifi().setWifiEnabled(false);
        // The count is taken before the result, so equal counts afterwards show that handling it
        // sent no broadcast.
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();

        shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, null);
        idle();

        assertEquals(welcome.getString(R.string.dialog_disconnect), dialogMessage());
        assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
        // No socket was opened. Unlike the refused case, the state stays STATE_PAIRING rather than
        // falling back to START.
        assertEquals(0, notebook.getConnections());
        assertEquals(USECU_STATE.STATE_PAIRING, state());
    }

    @Test
    public void withNothingListeningTheConnectExceptionShowsAndPairingGoesBackToStart() throws Exception {
        // No notebook is started here, so the phone's connection to the port is refused.
        ShadowActivity.IntentForResult picker = startAndAcceptWifiPrompt();
        joinWifi("NB-Hotspot", NB_MAC, PHONE_IP, -40);

        shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, null);

        waitFor("pairing to fail", () -> state() == USECU_STATE.STATE_START);
        idle();
        String message = dialogMessage();
        // The message wraps the exception text in brackets and ends with the not-target-AP hint.
        // Only the opening bracket, the word refused and that ending are checked, not the full
        // wording.
        assertTrue(message, message.startsWith("[ ") && message.contains("refused"));
        assertTrue(message.endsWith(welcome.getString(R.string.dialog_not_target_ap)));
        assertNull(pairedMac());
    }

    @Test
    public void anAddressOutsideTheHotspotSubnetsOpensNoSocket() throws Exception {
        notebook = new NotebookStandIn("127.0.0.1", NotebookStandIn.PORT, NB_MAC, NotebookStandIn.NORMAL).start();
        ShadowActivity.IntentForResult picker = startAndAcceptWifiPrompt();
        // The phone's address here lies outside the hotspot subnets, so the app should reject it
        // before any connection, which getConnections confirms.
        joinWifi("Cafe", "66:55:44:33:22:11", "10.1.2.3", -40);

        shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, null);
        idle();

        assertEquals(welcome.getString(R.string.dialog_not_target_ap), dialogMessage());
        assertEquals(USECU_STATE.STATE_START, state());
        assertEquals(0, notebook.getConnections());
        assertFalse(NB_MAC.equals(pairedMac()));
    }
}
