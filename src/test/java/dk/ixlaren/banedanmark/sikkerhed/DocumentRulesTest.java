/*
 * Tests the Document model on its own, parsed by Gson from a base JSON with category A and a start
 * date of 2024-01-01. It checks which documents are visible, how their dates read, how the image
 * colour is parsed, when a downloaded PDF counts as available and how documents sort. Categories
 * are set up directly on CategoryRepository.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.gson.Gson;

import dk.ixlaren.banedanmark.sikkerhed.models.Document;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class DocumentRulesTest extends AppTestBase {
    /**
     * The extra fields come after the base ones; when a key repeats, Gson's reflective binding
     * keeps the last value, so "category":"B" replaces A.
     */
    private static Document document(String fields) {
        return new Gson().fromJson("{\"id\":\"d\",\"title\":\"Regel\",\"url\":\"u\",\"category\":\"A\",\"validfrom\":\"2024-01-01\"," + fields + "}", Document.class);
    }

    private static String day(long offsetMillis) {
        // Formats now plus the offset as a day in the default time zone: day(0) is today and
        // day(-86_400_000L) is yesterday.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    public void visibleOnlyInAnEnabledCategoryAndNotChildExpiredOrCorrection() {
        CategoryRepository.INSTANCE.getOrCreateCategory("A").setEnabled(true);
        // B exists but is left disabled, unlike Ukendt, which has no category at all.
        CategoryRepository.INSTANCE.getOrCreateCategory("B");

        assertTrue(document("\"validto\":\"9999-12-31\"").isVisible());
        assertFalse(document("\"category\":\"B\"").isVisible());
        assertFalse(document("\"category\":\"Ukendt\"").isVisible());
        assertFalse(document("\"parentid\":\"p\"").isVisible());
        assertFalse(document("\"title\":\"Rettelse 2\"").isVisible());
        // Valid through its last day, expired the day after
        assertTrue(document("\"validto\":\"" + day(0) + "\"").isVisible());
        assertFalse(document("\"validto\":\"" + day(-86_400_000L) + "\"").isVisible());
        // A start date two days ahead makes the document one that will become valid.
        assertTrue(document("\"validfrom\":\"" + day(2 * 86_400_000L) + "\"").willBeValid());
    }

    @Test
    public void datesReadFromToAndLeaveOutTheFarFutureOrARepeat() {
        // An end date of 9999-12-31 is left out, so only the start date shows.
        assertEquals("Jan 1, 2024", document("\"validto\":\"9999-12-31\"").getDates());
        assertEquals("Jan 1, 2024 - Dec 31, 2030", document("\"validto\":\"2030-12-31\"").getDates());
        // An end date equal to the start date is not repeated.
        assertEquals("Jan 1, 2024", document("\"validto\":\"2024-01-01\"").getDates());
        // With no start date only the end date shows, and an end date that is not in yyyy-MM-dd
        // form appears as written.
        assertEquals("Dec 31, 2030", document("\"validfrom\":null,\"validto\":\"2030-12-31\"").getDates());
        assertEquals("Jan 1, 2024 - 31.12.2030", document("\"validto\":\"31.12.2030\"").getDates());
    }

    @Test
    public void backgroundColourIsParsedFromRgbOrDefaults() {
        assertEquals(Color.rgb(0, 110, 180), document("\"imageBackgroundColor\":\"0,110,180\"").getImageBackgroundColor());
        // An empty string falls back to rgb(252, 122, 20), while two parts or non-numbers give 0.
        assertEquals(Color.rgb(252, 122, 20), document("\"imageBackgroundColor\":\"\"").getImageBackgroundColor());
        assertEquals(0, document("\"imageBackgroundColor\":\"1,2\"").getImageBackgroundColor());
        assertEquals(0, document("\"imageBackgroundColor\":\"a,b,c\"").getImageBackgroundColor());
    }

    @Test
    public void availableOnceTheFileIsHalfASecondOldAfterCompletionOrThirtySecondsWithout() throws Exception {
        CategoryRepository.INSTANCE.getOrCreateCategory("A").setEnabled(true);
        Document document = document("\"validto\":\"9999-12-31\"");
        assertFalse(document.isAvailable(context()));
        assertTrue(document.shouldPDFBeDownloaded(context()));

        // This is the file the document looks for, d.pdf, in the app's external files folder.
        File file = new File(context().getExternalFilesDir(null), "d.pdf");
        Files.write(file.toPath(), new byte[] {1});
        document.setDownloadCompleted();
        // Too fresh: false, and the completion is forgotten
        assertFalse(document.isAvailable(context()));
        // Backdating by a second meets the age rule, but the completion was already forgotten, so
        // the result stays false until the download is marked complete again.
        file.setLastModified(System.currentTimeMillis() - 1000);
        assertFalse(document.isAvailable(context()));
        document.setDownloadCompleted();
        assertTrue(document.isAvailable(context()));
        // Once the PDF is available, it is no longer due for download.
        assertFalse(document.shouldPDFBeDownloaded(context()));

        Document uncompleted = document("\"validto\":\"9999-12-31\"");
        assertFalse(uncompleted.isAvailable(context()));
        // Without a completion mark the file must be over 30 seconds old, and 31 seconds passes.
        file.setLastModified(System.currentTimeMillis() - 31_000);
        assertTrue(uncompleted.isAvailable(context()));

        // Children are fetched though hidden, other hidden documents are not
        assertTrue(document("\"id\":\"c\",\"parentid\":\"d\"").shouldPDFBeDownloaded(context()));
        assertFalse(document("\"id\":\"x\",\"title\":\"Rettelse\"").shouldPDFBeDownloaded(context()));
    }

    @Test
    public void aMissingStartDateSortsFirstAmongOtherwiseEqualDocuments() {
        // The two documents differ only in id and start date, and a, with no start date, sorts
        // before b although it was created second.
        List<Document> documents = new ArrayList<>(List.of(document("\"id\":\"b\""), document("\"id\":\"a\",\"validfrom\":null")));
        Collections.sort(documents);
        assertEquals("a", documents.get(0).getId());
    }
}
