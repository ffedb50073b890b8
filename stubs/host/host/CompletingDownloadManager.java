/*
 * Stand-in for the system download provider, on Robolectric (whose DownloadManager only records
 * requests): each enqueued download is fetched from its URL into its destination on a thread of
 * its own, marked successful, and announced with DownloadManager's completion broadcast. Ids start
 * at 1, as the provider's row ids do.
 */
package host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class CompletingDownloadManager extends ShadowDownloadManager {
    private static final Map<Long, DownloadManager.Request> requests = new ConcurrentHashMap<>();

    @Override
    public DownloadManager.Request getRequest(long id) {
        return requests.get(id);
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = requests.size() + 1;
        requests.put(id, request);
        ShadowRequest download = Shadow.extract(request);
        download.setId(id);
        Context context = RuntimeEnvironment.getApplication();
        new Thread(() -> {
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                File destination = new File(download.getDestination().getPath());
                destination.getParentFile().mkdirs();
                download.setTotalSize(Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING));
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                            .setPackage(context.getPackageName())));
        }).start();
        return id;
    }
}
