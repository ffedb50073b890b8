/*
 * Checks the About menu item. A category is saved first so that no category dialog opens at
 * launch. Clicking the item and draining the main looper must then show a dialog whose message is
 * the app info text followed by the version line.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import host.Device;

import org.junit.Test;

public class AboutTest extends AppTestBase {
    @Test
    public void menuOpensTheAppInfoTextWithTheVersion() throws Exception {
        chooseCategories("Regler");
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) Device.openDialog();
        assertEquals("Sikkerhedsregler for arbejde på og ved sporet.\n\nVersion 1.3.35 (91)", shadowOf(dialog).getMessage().toString());
    }
}
