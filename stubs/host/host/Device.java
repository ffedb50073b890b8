/*
 * Stand-in for the device that hosts the app, on Robolectric: what a phone does around the app
 * (the system download provider, the main looper running, a screen to read and capture).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.ixlaren.banedanmark.sikkerhed.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public final class Device {
    public static final String DOWNLOAD_PROVIDER = "com.android.providers.downloads";

    private Device() {
    }

    /**
     * Starts the rules-server stand-in on a free port and points the app at it.
     */
    public static RulesServer serve(Path library) throws IOException {
        RulesServer server = new RulesServer(library);
        System.setProperty("rules.url", server.getDataUrl());
        return server;
    }

    public static void installDownloadProvider() {
        PackageInfo info = new PackageInfo();
        info.packageName = DOWNLOAD_PROVIDER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = DOWNLOAD_PROVIDER;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A PDF reader app and the system's chooser, so that VIEW intents for PDFs and their chooser
     * resolve as on a phone with a reader.
     */
    public static void installPdfReader() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName reader = new ComponentName("com.example.pdfreader", "com.example.pdfreader.ViewActivity");
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(reader);
        packages.addIntentFilterForActivity(reader, view);
        packages.addActivityIfNotPresent(chooser);
        packages.addIntentFilterForActivity(chooser, choose);
    }

    /**
     * Runs the main looper until the grid's loading spinner is off, as it is when a load ends.
     */
    public static void idleUntilLoaded(Activity activity) throws InterruptedException {
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh);
        long end = System.currentTimeMillis() + 20_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (spinner.isRefreshing() && System.currentTimeMillis() < end);
    }

    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The grid as a reader sees it when scrolling through: each header as "# name", each cell as
     * its texts.
     */
    public static List<String> gridRows(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.document_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, type);
            adapter.bindViewHolder(holder, position);
            ViewDataBinding binding = DataBindingUtil.getBinding(holder.itemView);
            binding.executePendingBindings();
            rows.add((type == 0 ? "# " : "") + String.join(" | ", texts(holder.itemView)));
        }
        return rows;
    }

    /**
     * The grid's cell on screen that shows the text, or null.
     */
    public static View cell(Activity activity, String text) {
        RecyclerView grid = activity.findViewById(R.id.document_list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * What the screen shows: the toolbar, then the open dialog or else the grid.
     */
    public static String describe(AppCompatActivity activity) {
        StringBuilder screen = new StringBuilder("Toolbar: " + activity.getSupportActionBar().getTitle());
        screen.append(" / ").append(activity.getSupportActionBar().getSubtitle()).append('\n');
        Dialog dialog = openDialog();
        List<String> lines = dialog != null ? texts(dialog.getWindow().getDecorView()) : gridRows(activity);
        screen.append(dialog != null ? "Dialog:\n" : "Grid:\n");
        for (String line : lines) {
            screen.append("  ").append(line).append('\n');
        }
        return screen.toString();
    }

    /**
     * The non-empty texts of the visible text views under a view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
