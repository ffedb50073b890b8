/*
 * Stand-in for CWAC-Provider's StreamProvider, which no registry here serves: only getUriForFile,
 * handed on to androidx.core's FileProvider, which the manifest declares. It takes the running
 * application as FileProvider's context.
 */
package com.commonsware.cwac.provider;

import android.app.ActivityThread;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class StreamProvider {
    private StreamProvider() {
    }

    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(ActivityThread.currentApplication(), authority, file);
    }
}
