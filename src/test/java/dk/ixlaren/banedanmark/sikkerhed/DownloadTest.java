/*
 * Runs the whole download path. After launch, each document that needs its PDF has a
 * DownloadManager request for its URL into the external files folder. The file then arrives with
 * the served bytes, a thumbnail is rendered and the grid shows it. The second test disables the
 * download provider and expects a toast and no loading.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import dk.ixlaren.banedanmark.sikkerhed.models.Document;

import host.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    @Test
    public void visibleDocumentsAreDownloadedRenderedAndShown() throws Exception {
        chooseCategories("Regler", "Sikkerhed");
        MainActivity activity = launch();

        // The Robolectric shadow keeps each enqueued request, which is looked up by the id the app
        // stored on the document.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> requested = new ArrayList<>();
        for (Document document : repository().getDocuments(false)) {
            // Documents left at id 0 are taken as not requested.
            if (document.getDownloadId() != 0) {
                DownloadManager.Request request = downloads.getRequest(document.getDownloadId());
                assertEquals(document.getUrl(), shadowOf(request).getUri().toString());
                assertEquals(new File(activity.getExternalFilesDir(null), document.getFilename()).getPath(), shadowOf(request).getDestination().getPath());
                requested.add(document.getId());
            }
        }
        // The visible ones and r2's child
        assertEquals(List.of("r1", "r2", "c1", "s1"), requested);

        // 600 ms puts the downloaded files past the half-second age before the next wait for
        // loading.
        Thread.sleep(600);
        Device.idleUntilLoaded(activity);
        Document r1 = repository().getDocumentById("r1");
        assertTrue(r1.isAvailable(activity));
        // The saved PDF must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(library.resolve("r1.pdf")), Files.readAllBytes(new File(activity.getExternalFilesDir(null), "r1.pdf").toPath()));
        // The pdf drawable's width, and A4's height to that width
        assertEquals(151, BitmapFactory.decodeFile(r1.getThumbnailFile(activity).getPath()).getHeight());
        assertEquals(75, BitmapFactory.decodeFile(repository().getDocumentById("s1").getThumbnailFile(activity).getPath()).getHeight());

        // The grid refreshes at most every REFRESH_INTERVAL_MS, then shows the thumbnail
        Thread.sleep(DocumentsFragment.REFRESH_INTERVAL_MS + 200);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = Device.cell(activity, "Sikkerhedsregler").findViewById(R.id.pdf_image);
        // Glide shows the in-category image until the thumbnail file is loaded
        for (long end = System.currentTimeMillis() + 5000; shadowOf(image.getDrawable()).getCreatedFromResId() != -1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // -1 means the drawable was not created from a resource, so the thumbnail file is the one
        // shown.
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void disabledDownloadProviderShowsAToastAndLoadsNothing() throws Exception {
        // The provider is disabled before the activity is built, so the first launch already finds
        // it off.
        context().getPackageManager().setApplicationEnabledSetting(Device.DOWNLOAD_PROVIDER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(controller.get().getString(R.string.download_manager_disabled), ShadowToast.getTextOfLatestToast());
        // m.json must not exist after this launch.
        assertFalse(appFile("m.json").exists());
    }
}
