/*
 * Runs the app once and prints what each screen shows as indented lines of visible text and
 * buttons, without asserting anything. It resets and launches the main page, and continues only
 * when no notebook is paired: it opens Welcome and taps Start, printing the screen before and
 * after. print walks the activity's decor view and then the newest dialog, if that dialog is still
 * showing.
 */
package com.galdador.android.usecuappsp;

import static com.galdador.android.usecuappsp.AppTestSupport.launch;
import static com.galdador.android.usecuappsp.AppTestSupport.openNext;
import static com.galdador.android.usecuappsp.AppTestSupport.resetApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=StartApp`. Not part of the
 * test suite (its name is outside surefire's default includes). It sends the launcher intent, does
 * the host's part and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        resetApp();
        MainPageActivity page = launch().get();
        print(page);
        // With a saved pairing the main page is the only screen printed.
        if (AppTestSupport.pairedMac() == null) {
            WelcomeActivity welcome = openNext(page, WelcomeActivity.class).get();
            print(welcome);
            welcome.findViewById(R.id.btn_welcome_page_start).performClick();
            AppTestSupport.idle();
            System.out.println("-- after tapping Start:");
            print(welcome);
        }
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        printViews(screen.getWindow().getDecorView(), "  ");
        // getLatestDialog is the last dialog created anywhere, possibly by an earlier screen; the
        // isShowing check skips it once dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            printViews(dialog.getWindow().getDecorView(), "    ");
            if (dialog instanceof AlertDialog) {
                // Only the positive and negative buttons are listed, and only when visible.
                // printViews skips these two ids, so each button appears once.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("    button: " + ((TextView) button).getText());
                    }
                }
            }
        }
    }

    private static void printViews(View view, String indent) {
        // An invisible view hides its whole subtree, so the walk stops there without visiting
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped. android.R.id.button1 and button2 are the AlertDialog
        // positive and negative buttons, which print lists separately.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getId() != android.R.id.button1 && view.getId() != android.R.id.button2) {
            // Button extends TextView, so buttons pass the check above and are labelled here.
            String kind = view instanceof android.widget.Button ? "button" : "text";
            System.out.println(indent + kind + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so each screen prints as one flat list
                // whatever the layout depth.
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
