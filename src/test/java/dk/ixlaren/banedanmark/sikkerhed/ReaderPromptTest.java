/*
 * Checks the prompt about a PDF reader that tapping a downloaded document opens. Before each test
 * the Regler category is chosen, so its documents appear in the grid. promptAfterTapping taps a
 * cell, drains the main looper and returns the dialog after checking that it is this prompt.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReaderPromptTest extends AppTestBase {
    @Before
    public void categoryChosenEarlier() throws Exception {
        chooseCategories("Regler");
    }

    private static AlertDialog promptAfterTapping(MainActivity activity, String title) {
        Device.cell(activity, title).performClick();
        // The tap's work is posted to the main looper, so the dialog only shows after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) Device.openDialog();
        assertEquals(activity.getString(R.string.reader_prompt_suffix), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    @Test
    public void withoutAdobeReaderThePromptOpensAndContinueWithoutOpensTheDocument() throws Exception {
        Device.installPdfReader();
        MainActivity activity = launchAndDownload();

        AlertDialog prompt = promptAfterTapping(activity, "Sikkerhedsregler");
        // No activity may start before the user answers the prompt.
        assertNull(shadowOf(activity).getNextStartedActivity());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSharedPreferences(MainActivity.Companion.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean("USER_HAS_DECLINED_ADOBE_READER", false));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the VIEW intent in EXTRA_INTENT, and that intent's URI ends with the
        // downloaded file's name.
        assertEquals("r1.pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getLastPathSegment());
    }

    @Test
    public void withNoReaderAtAllThePromptOpensAfterTheNoActivityToast() throws Exception {
        MainActivity activity = launchAndDownload();

        promptAfterTapping(activity, "Sikkerhedsregler");

        // With no reader installed, opening fails first, and the failure text fills
        // error_open_pdf's %s.
        assertEquals(String.format(activity.getString(R.string.error_open_pdf), "No activity found"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
