/*
 * Stateless singleton with PackageManager and configuration helpers: looking up a package's launch
 * intent, checking whether a package is installed, and testing for a large screen.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import timber.log.Timber;

public final class PackageUtils {
    public static final PackageUtils INSTANCE = new PackageUtils();

    private PackageUtils() {}

    public final Intent getLaunchIntent(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;
        try {
            intent = packageManager.getLaunchIntentForPackage(packageName);
            // A null intent is turned into NameNotFoundException only so that it gets logged; the
            // method still returns null when the package is not found.
            if (intent == null)
                throw new PackageManager.NameNotFoundException();
        }
        catch (PackageManager.NameNotFoundException e) {
            Timber.i("Package is not found");
        }
        return intent;
    }

    public final boolean isPackageInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // From API 33 getPackageInfo takes PackageInfoFlags, and older versions take a plain
            // int; both branches pass the same flag value.
            if (Build.VERSION.SDK_INT >= 33)
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(1L));
            else
                packageManager.getPackageInfo(packageName, 1);

            // Reaching this line means the lookup succeeded, because a missing package throws
            // NameNotFoundException instead.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.w(e, "Package is not installed");
            return false;
        }
    }

    public final boolean isLargeScreen(Context context) {
        // Screen size bits of screenLayout; 3 and above means large or bigger
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
