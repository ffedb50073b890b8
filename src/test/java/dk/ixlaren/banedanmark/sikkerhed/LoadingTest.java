package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.rules.RuleRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
        // The subtitle is last_updated with something filled in at %s, so only the fixed text
        // before %s is compared.
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().startsWith(lastUpdated.substring(0, lastUpdated.indexOf("%s"))));
        // Sent as ISO-8859-1 and read as such
        assertEquals("Sikkerhedsregler for arbejde på og ved sporet.", repository().getAppInfoText());
        assertEquals(7, repository().getDocuments(false).size());
    }

    @Test
    public void restartLoadsTheSavedFileThenTheServer() throws Exception {
        // The saved file holds only r1, marked read, with its own info text, so what the server
        // adds or replaces can be told apart.
        writeAppFile("m.json", "{\"appInfoText\":\"Gemt\",\"documents\":[{\"id\":\"r1\",\"title\":\"Sikkerhedsregler\","
                + "\"category\":\"Regler\",\"url\":\"x\",\"validfrom\":\"2024-01-01\",\"read\":true}]}");

        launch();

        // r1's read flag comes from the saved file, the rest from the server
        assertTrue(repository().getDocumentById("r1").getRead());
        assertFalse(repository().getDocumentById("r2").getRead());
        assertEquals("Sikkerhedsregler for arbejde på og ved sporet.", repository().getAppInfoText());
        // After the server's answer arrives, the saved file is rewritten with it.
        assertTrue(Files.readString(appFile("m.json").toPath()).contains("ved sporet"));
    }

    @Test
    public void corruptSavedFileIsLoadedFromTheServer() throws Exception {
        // Truncated JSON: reading it must fail without stopping the load from the server.
        writeAppFile("m.json", "{\"appInfoText\":\"Gemt\",\"documents\":[{\"id\":");

        launch();

        assertEquals(7, repository().getDocuments(false).size());
        assertTrue(Files.readString(appFile("m.json").toPath()).contains("ved sporet"));
    }

    @Test
    public void serverErrorOrServerDownShowsTheServerErrorToast() throws Exception {
        Files.delete(library.resolve("library.json"));
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        server.stop();
        // Pausing and resuming starts another load, and idleUntilLoaded waits until its spinner
        // stops.
        controller.pause().resume();
        host.Device.idleUntilLoaded(activity);
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // No load succeeded, so nothing was saved.
        assertFalse(appFile("m.json").exists());
    }

    @Test
    public void emptyAnswerShowsNoDocument() throws Exception {
        Files.writeString(library.resolve("library.json"), "");
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.no_document_after_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionLostWhileReadingTheAnswerIsAServerError() throws Exception {
        // Port 0 picks a free port; the backlog of 1 is enough for the single request.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request headers are read up to the blank line before answering.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Promises 1000 bytes, sends a few, then the line drops
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n{\"documents\":[".getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            System.setProperty("rules.url", "http://localhost:" + socket.getLocalPort() + host.RulesServer.GET_DATA);

            // The body ends before the promised length, and the load must report this as
            // SERVER_ERROR rather than as an empty or parsed answer.
            assertEquals(RuleRepository.LoadState.SERVER_ERROR, repository().loadData(context(), false));
        }
    }
}
