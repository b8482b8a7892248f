/*
 * Covers screens that work without a notebook: the About page opened from the main menu, the alarm
 * mute dialog and the exception dialog. The dialog activities are created directly with
 * Robolectric and driven through the latest AlertDialog. Each test then checks the broadcast the
 * screen sends or reacts to, and whether the activity finishes.
 */
package com.galdador.android.usecuappsp.ui;

import static com.galdador.android.usecuappsp.AppTestSupport.app;
import static com.galdador.android.usecuappsp.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.galdador.android.usecuappsp.AppTestSupport;
import com.galdador.android.usecuappsp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The About screen, and the dialog screens that stand on their own. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void menuAboutShowsTheVersionNameAndTheReleaseDate() throws Exception {
        AppTestSupport.resetApp();
        // With a pairing saved, the next activity the page starts should be About rather than
        // Welcome, which openNext relies on.
        AppTestSupport.savePairedMac(AppTestSupport.NB_MAC);
        MainPageActivity page = AppTestSupport.launch().get();

        shadowOf(page).clickMenuItem(R.id.menu_about);
        AboutActivity about = AppTestSupport.openNext(page, AboutActivity.class).get();

        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.about_page_version)).getText().toString());
        assertEquals("Release date: 2012/11/12", ((TextView) about.findViewById(R.id.about_page_date)).getText().toString());
    }

    @Test
    public void muteTellsTheServiceAndFinishes() {
        // setupActivity runs the activity through create, start and resume, so its dialog is
        // already showing.
        DismissAlarmDialogActivity dismiss = Robolectric.setupActivity(DismissAlarmDialogActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mute", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Other parts of the app may also broadcast, so only the last intent is taken as the mute.
        Intent mute = sent.get(sent.size() - 1);
        assertEquals("Action: service Update State", mute.getAction());
        assertEquals("UI act: click Mute alarm in Alert", mute.getStringExtra("Bundle: ui action"));
        // The package is set, so the mute intent is limited to this app.
        assertEquals(app().getPackageName(), mute.getPackage());
        assertTrue(dismiss.isFinishing());
    }

    @Test
    public void theMuteDialogFinishesOnProtected() {
        DismissAlarmDialogActivity dismiss = Robolectric.setupActivity(DismissAlarmDialogActivity.class);

        // Entering protected state, announced by this broadcast, closes the mute screen without
        // any click.
        app().sendBroadcast(new Intent("Action: notify UI enter Protected state"));
        idle();

        assertTrue(dismiss.isFinishing());
    }

    @Test
    public void theExceptionDialogShowsItsMessageAndCloses() {
        // The dialog shows the text passed in this extra as its message.
        Intent intent = new Intent(app(), ExceptionDialogActivity.class)
                .putExtra("Bundle: exception message", "Connection refused");
        ExceptionDialogActivity screen = Robolectric.buildActivity(ExceptionDialogActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection refused", shadowOf(dialog).getMessage().toString());
        // The screen stays open until the close broadcast or a click ends it.
        assertFalse(screen.isFinishing());

        app().sendBroadcast(new Intent("Action: close exception dialog"));
        idle();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void okOnTheExceptionDialogFinishesIt() {
        // Built without the message extra; the OK button must finish it all the same.
        ExceptionDialogActivity screen = Robolectric.setupActivity(ExceptionDialogActivity.class);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(screen.isFinishing());
    }
}
