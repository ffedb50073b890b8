/*
 * Hosts the documents grid fragment under the tag "GridFragment" and drives loading of rule
 * documents through a RuleRepository taken from ServiceLocator. On resume it registers a receiver
 * for finished downloads and, if the system download manager is enabled, reloads when the last
 * load is more than five minutes old. A load runs off the main thread. Back on the main thread it
 * either reports an error, or it reloads the grid, may ask for categories and runs a location
 * check. Callbacks from the category and document-family dialogs are passed on to the grid
 * fragment, which is looked up by its tag each time.
 */
package dk.ixlaren.banedanmark.sikkerhed

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import location.LocationChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.rules.RuleRepository
import services.ServiceLocator
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity(), CategoryDialog.OnCategoriesSelected,
    DocumentFamilyDialog.OnDocumentSelected,
    ActionCallback {

    interface GridRefreshListener {
        fun refresh()
    }

    interface GridLoadingListener {

        fun setLoading(loading: Boolean)
    }

    companion object {

        private val TAG = MainActivity::class.java.simpleName
        private val PREFERENCES = "$TAG.PREFERENCES"

        val preferencesName: String
            get() = PREFERENCES
    }

    /**
     * This stays -1 until the first successful load, so the first refreshIfStale always loads.
     */
    private var lastRefreshMillis = -1L
    private var receiver: BroadcastReceiver? = null
    private val documentLoader: RuleRepository

    init {
        // This runs at construction, so the activity cannot be created unless a RuleRepository is
        // registered; a missing or wrongly typed service throws IllegalArgumentException.
        documentLoader = ServiceLocator.instance.services.get(RuleRepository::class.java) as? RuleRepository ?: throw IllegalArgumentException("Service ${RuleRepository::class.java.name} not registered")
    }

    private fun refreshIfStale() {
        // With a last load at 0 ms, a resume at 240000 ms does nothing and a resume at 300001 ms
        // reloads, because five minutes is 300000 ms.
        if (System.currentTimeMillis() > lastRefreshMillis + DateUtils.MINUTE_IN_MILLIS * 5) {
            loadDocuments(false)
        }
    }

    /**
     * Stores the current time when storeNow is set, then shows the stored time, if there is one,
     * as the toolbar subtitle; -1 means nothing was ever stored and the subtitle is left alone.
     */
    private fun updateLastUpdated(storeNow: Boolean) {
        val prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        if (storeNow) {
            prefs.edit().putLong("LAST_UPDATED", System.currentTimeMillis()).apply()
        }
        val lastUpdated = prefs.getLong("LAST_UPDATED", -1)
        if (lastUpdated.toInt() != -1) {
            val ab = supportActionBar
            ab?.subtitle = String.format(getString(R.string.last_updated), SimpleDateFormat().format(Date(lastUpdated)))
        }
    }

    private val isDownloadManagerEnabled: Boolean
        get() {
            try {
                val state = packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
                // Any of the three disabled states counts as off; enabled or default counts as on.
                return when (state) {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                    else -> state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                }
            } catch (e: IllegalArgumentException) {
                // getApplicationEnabledSetting throws IllegalArgumentException when the package is
                // absent, and that case falls through to false.
                Timber.w(e, "The Download manager might not be installed? Or disabled?")
            }

            return false
        }

    private fun loadDocuments(useCached: Boolean) {
        setGridLoading(true)

        // The repository load runs on a background dispatcher, and the result is handled on the
        // main thread because it touches views and fragments.
        lifecycleScope.launch(Dispatchers.Default) {
            val result = documentLoader.loadData(this@MainActivity, useCached)
            Timber.i("Loaded: $result")
            withContext(Dispatchers.Main) {
                when (result) {
                    RuleRepository.LoadState.SERVER_ERROR -> {
                        Toast.makeText(this@MainActivity, R.string.server_error, Toast.LENGTH_SHORT).show()
                        setGridLoading(false)
                    }
                    RuleRepository.LoadState.NOT_LOADED -> {
                        Toast.makeText(this@MainActivity, R.string.no_document_after_load, Toast.LENGTH_SHORT).show()
                        setGridLoading(false)
                    }
                    else -> {
                        lastRefreshMillis = System.currentTimeMillis()
                        val fragment = supportFragmentManager.findFragmentByTag("GridFragment")
                        (fragment as? DocumentsFragment)?.reloadDocuments()

                        // This retries at most once: the first call passes false, a result not
                        // from the network starts a second call with true, and that second call
                        // never retries again.
                        if (!useCached && result != RuleRepository.LoadState.LOADED_FROM_NETWORK) {
                            setGridLoading(false)
                            // We were provided something out of storage. However, it was not what we wanted.
                            // try to load from network also
                            loadDocuments(true)
                        } else {
                            updateLastUpdated(true)
                            if (!CategoryRepository.INSTANCE.hasEnabledCategory()) {
                                // The user needs to select categories - there was no preference before
                                setGridLoading(false)
                                showCategoryDialog()
                            } else {
                                setGridLoading(true)
                                val checker = LocationChecker()
                                checker.checkLocation(this@MainActivity)
                                setGridLoading(false)
                                refreshGrid()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the fragment is absent or does not implement GridRefreshListener.
     */
    private fun refreshGrid() {
        val fragment = supportFragmentManager.findFragmentByTag("GridFragment")
        val refreshListener = fragment as? GridRefreshListener
        refreshListener?.refresh()
    }

    private fun showCategoryDialog() {
        try {
            // No dialog is shown when the repository holds no categories, so a load that yields
            // none never prompts the user.
            if (!CategoryRepository.INSTANCE.isEmpty()) {
                CategoryDialog().show(supportFragmentManager, CategoryDialog.tag)
            }
        } catch (e: IllegalStateException) {
            // Showing the dialog fails once the activity is gone
            Timber.e(e, "Cannot display categories anymore. Probably the activity is gone.")
        }

    }

    private fun setGridLoading(loading: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag("GridFragment")
        val loadingListener = fragment as? GridLoadingListener
        loadingListener?.setLoading(loading)
    }

    /**
     * Starts the same load as refreshIfStale, with useCached set to false.
     */
    override fun onAction() {
        loadDocuments(false)
    }

    override fun onDocumentSelected(id: String) {
        Timber.i("onDocumentSelected: $id")
        val fragment = supportFragmentManager.findFragmentByTag("GridFragment")
        val documentListener = fragment as? DocumentsFragment
        documentListener?.onDocumentSelected(id)
    }

    override fun onCategoriesSelected() {
        val documentListener = supportFragmentManager.findFragmentByTag("GridFragment") as? DocumentsFragment
        documentListener?.onCategoriesSelected()

        // show loading while checking, then refresh the grid
        lifecycleScope.launch {
            // lifecycleScope uses the main dispatcher, so these calls run on the main thread, and
            // the coroutine is cancelled if the activity is destroyed.
            setGridLoading(true)
            with (LocationChecker()) {
                this.checkLocation(this@MainActivity)
            }
            refreshGrid()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_top))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on first creation, because after recreation the
        // FragmentManager restores it; adding it again would create a second fragment under the
        // same tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_main, DocumentsFragment(), "GridFragment").commit()
        }
        updateLastUpdated(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_about -> {
                AboutDialogFragment().show(supportFragmentManager, AboutDialogFragment.getTagValue())
                return true
            }
            R.id.menu_categories -> {
                showCategoryDialog()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Setting receiver to null after unregistering stops a second onPause from unregistering
        // it twice.
        receiver?.let {
            unregisterReceiver(it)
            receiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // A finished download makes its document available: its thumbnail is rendered and the grid
        // refreshed.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // The -1 default matches no document, so a broadcast without an id, or for a
                // download not linked to any document, is dropped.
                val document = documentLoader.getDocuments(false).toList().firstOrNull { it.downloadId == downloadId }
                    ?: return
                document.setDownloadCompleted()
                document.renderThumbnail(context)
                refreshGrid()
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 a receiver must declare whether it is exported; it is exported here because
        // the download complete broadcast is sent by the system download provider, not by this
        // app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        // A stale reload is tried only when the download manager is usable; otherwise the user is
        // told and nothing loads.
        if (isDownloadManagerEnabled) {
            refreshIfStale()
        } else {
            Toast.makeText(this, R.string.download_manager_disabled, Toast.LENGTH_SHORT).show()
        }
    }
}
