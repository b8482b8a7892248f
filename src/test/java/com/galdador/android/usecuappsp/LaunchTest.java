/*
 * Checks what a launcher start shows depending on whether a notebook MAC is saved, and that the
 * service still handles its start intent when it arrives some time after the service is created.
 */
package com.galdador.android.usecuappsp;

import static com.galdador.android.usecuappsp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.galdador.android.usecuappsp.service.USecuAppService;
import com.galdador.android.usecuappsp.service.USecuAppState.USECU_STATE;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The launcher intent opens the Welcome screen, or the main page once a notebook is paired. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins from the static state of a fresh process.
        resetApp();
    }

    @Test
    public void withNothingPairedTheWelcomeScreenOpens() throws Exception {
        // With no paired MAC, the main page asks for WelcomeActivity at once, and the app state
        // stays STATE_OFF.
        MainPageActivity page = launch().get();

        WelcomeActivity welcome = openNext(page, WelcomeActivity.class).get();
        Button start = welcome.findViewById(R.id.btn_welcome_page_start);
        assertEquals("Start", start.getText().toString());
        assertEquals(USECU_STATE.STATE_OFF, state());
    }

    @Test
    public void withAPairedNotebookTheMainPageIsReadyToLink() throws Exception {
        savePairedMac(NB_MAC);

        MainPageActivity page = launch().get();

        Button link = page.findViewById(R.id.btn_disable_protected);
        waitFor("the link button", link::isEnabled);
        assertEquals(USECU_STATE.STATE_DISABLE, state());
        assertEquals("Link", link.getText().toString());
        // With a paired MAC, no other activity is requested.
        assertTrue(shadowOf(page).getNextStartedActivity() == null);
        TextView message = page.findViewById(R.id.protected_page_message);
        assertEquals(page.getString(R.string.main_page_message_disconnect), message.getText().toString());
    }

    @Test
    public void theServiceHandlesTheStartIntentThatArrivesAfterItIsCreated() throws Exception {
        savePairedMac(NB_MAC);
        // Only create runs, which is where the activity asks for the service. The service is then
        // created without its start command.
        Robolectric.buildActivity(MainPageActivity.class).create();
        ServiceController<USecuAppService> service =
                Robolectric.buildService(USecuAppService.class, shadowOf(app()).getNextStartedService()).create();
        // Leaves a gap of real time between the service's creation and its start command.
        Thread.sleep(200);

        // The late start command must still bring the state to STATE_DISABLE.
        service.startCommand(0, 1);

        waitFor("the start intent to be handled", () -> state() == USECU_STATE.STATE_DISABLE);
    }
}
