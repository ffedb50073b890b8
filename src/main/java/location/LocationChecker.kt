package location

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import app.rules.RuleRepository
import services.ServiceLocator

/**
 * Checks where each document's PDF is: every document that should be downloaded and is not yet
 * in the external files folder gets a download request, whose id is kept on the document.
 */
class LocationChecker {
    fun checkLocation(context: Context) {
        val repository = ServiceLocator.instance.services[RuleRepository::class.java] as? RuleRepository
            ?: throw IllegalArgumentException("Service ${RuleRepository::class.java.name} not registered")
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        for (document in repository.getDocuments(false).toList()) {
            if (document.shouldPDFBeDownloaded(context)) {
                val request = DownloadManager.Request(Uri.parse(document.url))
                    .setDestinationInExternalFilesDir(context, null, document.filename)
                document.downloadId = downloadManager.enqueue(request)
            }
        }
    }
}
