/*
 * Stand-in for CWAC-Provider's StreamProvider, which no registry here serves: only getUriForFile,
 * handed on to androidx.core's FileProvider. The manifest declares this class as the provider, so
 * it keeps the context that FileProvider needs.
 */
package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {
    private static Context context;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        StreamProvider.context = context.getApplicationContext();
    }

    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
