/*
 * Sets up each app test: before it runs, the sample library is copied into a temporary folder,
 * served from there, and the download provider is installed; afterwards the server stops.
 * Subclasses seed app files such as the saved categories, call launch or launchAndDownload, and
 * read the app's state through repository and the file helpers.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.rules.RuleRepository;

import host.CompletingDownloadManager;
import host.Device;
import host.PlainPdfRenderer;
import host.RulesServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import services.ServiceLocator;

/**
 * The app on the stand-in device, which downloads and renders PDFs, pointed at the rules-server stand-in serving a copy of the
 * sample library.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {CompletingDownloadManager.class, PlainPdfRenderer.class, PlainPdfRenderer.PlainPage.class})
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path library;
    protected RulesServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void serveSampleLibrary() throws IOException {
        // Each test gets its own copy, so it can change the served files without touching the
        // sample, and TemporaryFolder removes the copy afterwards.
        library = folder.newFolder("library").toPath();
        try (var files = Files.list(Paths.get("stubs/host/library"))) {
            // The method reference turns the stream into an Iterable for the for-each loop, and
            // try-with-resources closes the directory listing.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, library.resolve(file.getFileName()));
            }
        }
        server = Device.serve(library);
        Device.installDownloadProvider();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity launch() throws InterruptedException {
        // setup drives the activity through create, start, resume and visible before the wait for
        // loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.idleUntilLoaded(controller.get());
        return controller.get();
    }

    /**
     * Launches, then waits until the PDFs are downloaded and over half a second old, as the app
     * needs to count them available.
     */
    protected MainActivity launchAndDownload() throws InterruptedException {
        MainActivity activity = launch();
        // A full second leaves a margin over the half-second age, and idling the main looper then
        // runs the work posted in the meantime.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static RuleRepository repository() {
        // Java reaches the Kotlin companion's instance through Companion.getInstance(); the result
        // is null if no RuleRepository was registered.
        return (RuleRepository) ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class);
    }

    protected static File appFile(String name) {
        return new File(context().getFilesDir(), name);
    }

    protected static void writeAppFile(String name, String text) throws IOException {
        // Files.writeString creates the file in the app's files folder or overwrites it.
        Files.writeString(appFile(name).toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * Categories chosen on an earlier run: f.json as CategoryDialog saves it.
     */
    protected static void chooseCategories(String... names) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < names.length; i++) {
            // For example, chooseCategories("Regler", "Sikkerhed") writes
            // {"Regler":{"name":"Regler","isEnabled":true,"index":0},"Sikkerhed":{"name":"Sikkerhed","isEnabled":true,"index":1}},
            // so every name is enabled and indexed by its argument position.
            json.append(i > 0 ? "," : "").append(String.format("\"%s\":{\"name\":\"%s\",\"isEnabled\":true,\"index\":%d}", names[i], names[i], i));
        }
        writeAppFile("f.json", json.append("}").toString());
    }
}
