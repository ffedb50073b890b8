package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoadingTest extends AppTestBase {
    @Test
    public void firstStartLoadsFromTheServer() throws Exception {
        MainActivity activity = launch();

        assertTrue(appFile("m.json").isFile());
        assertTrue(appFile("f.json").isFile());
        String lastUpdated = activity.getString(R.string.last_updated);
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().startsWith(lastUpdated.substring(0, lastUpdated.indexOf("%s"))));
        // Sent as ISO-8859-1 and read as such
        assertEquals("Sikkerhedsregler for arbejde på og ved sporet.", repository().getAppInfoText());
        assertEquals(7, repository().getDocuments(false).size());
    }

    @Test
    public void restartLoadsTheSavedFileThenTheServer() throws Exception {
        writeAppFile("m.json", "{\"appInfoText\":\"Gemt\",\"documents\":[{\"id\":\"r1\",\"title\":\"Sikkerhedsregler\","
                + "\"category\":\"Regler\",\"url\":\"x\",\"validfrom\":\"2024-01-01\",\"read\":true}]}");

        launch();

        // r1's read flag comes from the saved file, the rest from the server
        assertTrue(repository().getDocumentById("r1").getRead());
        assertFalse(repository().getDocumentById("r2").getRead());
        assertEquals("Sikkerhedsregler for arbejde på og ved sporet.", repository().getAppInfoText());
        assertTrue(Files.readString(appFile("m.json").toPath()).contains("ved sporet"));
    }

    @Test
    public void serverErrorOrServerDownShowsTheServerErrorToast() throws Exception {
        Files.delete(library.resolve("library.json"));
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        server.stop();
        controller.pause().resume();
        host.Device.idleUntilLoaded(activity);
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(appFile("m.json").exists());
    }

    @Test
    public void emptyAnswerShowsNoDocument() throws Exception {
        Files.writeString(library.resolve("library.json"), "");
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.no_document_after_load), ShadowToast.getTextOfLatestToast());
    }
}
