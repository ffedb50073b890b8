/*
 * The start command's host run (README): the rules-server stand-in with a library folder (the
 * system property library, else the sample one), and the app started on the stand-in device the
 * way a phone starts it; prints what the screen shows and saves it as target/screen.png.
 */
package host;

import android.os.Looper;

import dk.ixlaren.banedanmark.sikkerhed.MainActivity;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CompletingDownloadManager.class, PlainPdfRenderer.class, PlainPdfRenderer.PlainPage.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        RulesServer server = Device.serve(Paths.get(System.getProperty("library", "stubs/host/library")));
        Device.installDownloadProvider();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Device.idleUntilLoaded(controller.get());
            System.out.println(Device.describe(controller.get()));
            Device.savePng(controller.get(), new File("target/screen.png"));
        } finally {
            server.stop();
        }
    }
}
