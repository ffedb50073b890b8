/*
 * Shows all documents in a two-column grid, with one DocumentAdapter section per category inside a
 * single SectionedAdapter. A pull-to-refresh is forwarded to the hosting activity, which must
 * implement ActionCallback. The activity's refresh() call then reloads the grid at once, or defers
 * the reload with a Timer when the last reload was under 3000 ms ago. A document click takes one
 * of three paths: unavailable documents trigger a location check and refresh, documents with
 * children open a family dialog that answers through onDocumentSelected, and the rest open in
 * viewDocument. viewDocument launches a PDF viewer, can prompt about Adobe Reader, and marks the
 * document read.
 */
package dk.ixlaren.banedanmark.sikkerhed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rules.RuleRepository
import dk.ixlaren.banedanmark.sikkerhed.models.Document
import kotlinx.coroutines.launch
import databinding.FragmentDocumentsBinding
import location.LocationChecker
import reporting.ErrorReporter
import reporting.ReportedException
import sections.SectionedAdapter
import services.ServiceLocator
import logging.Logger
import java.util.Timer
import java.util.TimerTask

class DocumentsFragment : Fragment(),
    MainActivity.GridLoadingListener,
    MainActivity.GridRefreshListener,
    CategoryDialog.OnCategoriesSelected,
    DocumentFamilyDialog.OnDocumentSelected,
    SwipeRefreshLayout.OnRefreshListener,
    DocumentAdapter.OnDocumentClickListener {

    /**
     * The lookup runs when the fragment is constructed. A missing registration, or one of the
     * wrong type, throws IllegalArgumentException at that point.
     */
    private val documentService: RuleRepository =
        (ServiceLocator.instance.services[RuleRepository::class.java] as? RuleRepository
            ?: throw IllegalArgumentException("Service ${RuleRepository::class.java.name} not registered"))

    /**
     * Assigned in onAttach. onRefresh before attachment would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRefreshListener: ActionCallback
    private lateinit var binding: FragmentDocumentsBinding
    /**
     * Starting at 0 means the first refresh always reloads, since now minus 3000 is far above 0.
     */
    private var lastUpdateMillis: Long = 0
    /**
     * Kept so the Adobe Reader decline callback can reopen the document the user asked for.
     */
    private var selectedDocument: Document? = null
    /**
     * One instance for the fragment's lifetime. Reloads empty and refill it rather than replacing
     * it.
     */
    private val adapter = SectionedAdapter()

    private var timer: Timer? = Timer()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_documents, container, false)

        val gridView = binding.documentList

        // 2 column span layout for headers
        val gridLayoutManager = GridLayoutManager(requireContext(), 2)
        gridView.contentDescription = getString(R.string.documents_list_description)
        // Headers fill both columns and documents take one. For example, a header followed by
        // three documents gives a full-width row, then two cells side by side, then one cell.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // view type 0 is a section header
                return if (adapter.getItemViewType(position) == SectionedAdapter.VIEW_TYPE_HEADER) 2 else 1
            }
        }

        gridView.layoutManager = gridLayoutManager
        gridView.adapter = adapter
        // isScreenReaderFocusable exists only from API 28, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= 28) {
            gridView.isScreenReaderFocusable = false
        }

        val swipeRefresh = binding.swipeRefresh
        swipeRefresh.setOnRefreshListener(this)
        // The spinner shows from creation until setLoading(false) runs, which refresh() does.
        swipeRefresh.isRefreshing = true

        return binding.root
    }

    /**
     * A full rebuild: every section is dropped, a new DocumentAdapter is added per category entry
     * in the map's iteration order, and then the whole list is redrawn.
     */
    fun reloadDocuments() {
        // remove old adapters
        adapter.clear()
        // add new adapters
        val documentsByCategory =
            documentService.getDocumentsByCategory(true)
        for (entry in documentsByCategory.entries) {
            val adapter = DocumentAdapter(
                entry.key,
                entry.value
            )
            adapter.setListener(this)
            this.adapter.addSection(adapter)
        }
        // update data
        this.adapter.notifyDataSetChanged()
    }

    override fun onRefresh() {
        // Only forwards the gesture. The spinner stays until the host's resulting refresh() hides
        // it.
        mRefreshListener.onAction()
    }

    override fun refresh() {
        setLoading(false)
        // Cancels any pending deferred reload so that at most one is queued. A cancelled Timer
        // cannot schedule again, which is why a new one is created below.
        timer?.cancel()
        val now = System.currentTimeMillis()
        // Example: with lastUpdateMillis 10000 and now 12000, 10000 < 9000 is false, so the reload
        // is deferred by 3000 ms. With now 13500, 10000 < 10500 is true, so it reloads at once.
        if (lastUpdateMillis < now - REFRESH_INTERVAL_MS) {
            Logger.d("update")
            reloadDocuments()
            lastUpdateMillis = now
        } else {
            // The deferred reload does not update lastUpdateMillis.
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so the reload is posted to the UI
                    // thread. When the fragment is detached, activity is null and the reload is
                    // skipped.
                    activity?.runOnUiThread {
                        Logger.d("scheduled update")
                        reloadDocuments()
                    }
                }
            }, REFRESH_INTERVAL_MS.toLong())
        }
    }

    override fun setLoading(loading: Boolean) {
        binding.swipeRefresh.isRefreshing = loading
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer thread and any deferred reload with it.
        timer?.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement ActionCallback.
        mRefreshListener = context as ActionCallback
    }

    /**
     * Callback for when a document is clicked. Will display the document
     * @param document
     */
    override fun onDocumentClick(document: Document) {
        // only continue if fragment is live and kicking
        if (isRemoving || requireActivity().isFinishing) {
            return
        }
        // Beyond this point the fragment is known to be attached, so requireContext() and
        // requireActivity() will not throw.
        val context: Context = requireContext()
        val available = document.isAvailable(context)
        Logger.d("Document: $document available: $available")
        if (!available) {
            Toast.makeText(
                activity,
                R.string.documents_not_available_toast,
                Toast.LENGTH_SHORT
            ).show()
            // Runs in the fragment's lifecycleScope, so it is cancelled when that lifecycle ends.
            // The spinner shows during the location check, and refresh() afterwards hides it and
            // reloads or defers by the interval rule.
            lifecycleScope.launch {
                setLoading(true)
                val locationChecker = LocationChecker()
                locationChecker.checkLocation(requireContext())
                refresh()
            }
        } else if (document.hasChildren()) {
            showDocumentChooser(document)
        } else {
            viewDocument(document)
        }
    }

    /**
     * Throws ActivityNotFoundException when the reader has no launch intent. viewDocument catches
     * it, reports it and shows the prompt.
     */
    private fun createAdobeReaderIntent(document: Document): Intent {
        // Retrieve the intent to open Adobe Acrobat Reader
        val intent: Intent =
            PackageUtils.INSTANCE.getLaunchIntent(requireActivity(), "com.adobe.reader")
                ?: throw ActivityNotFoundException()

        // set data and type
        intent.data = document.getLocalUri(requireContext())

        // set action
        intent.action = Intent.ACTION_VIEW
        return intent
    }

    /**
     * An absent key counts as not declined.
     */
    private fun hasDeclinedAdobeReader(): Boolean {
        val sharedPref: SharedPreferences? = requireActivity().getSharedPreferences(
            MainActivity.preferencesName,
            Context.MODE_PRIVATE
        )
        return sharedPref?.getBoolean(
            "USER_HAS_DECLINED_ADOBE_READER", false
        ) ?: false
    }


    /**
     * callback from DocumentFamilyDialog
     * @param id
     */
    override fun onDocumentSelected(id: String) {
        Logger.d("onDocumentSelected: $id")
        // viewDocument returns without action if the document is null.
        val document = documentService.getDocumentById(id)
        viewDocument(document)
    }

    /**
     * Builds two parallel arrays with the parent at index 0 and the children after it. For
     * example, with two children both arrays have size 3, as [parent, child0, child1]. The dialog
     * can then return the id that matches the chosen title.
     */
    private fun showDocumentChooser(parentDocument: Document) {
        val children = documentService.getChildren(parentDocument)
        // build array to hold document titles
        val optionTitles = arrayOfNulls<CharSequence>(children.size + 1)
        // build array to hold document ids
        val optionIds = arrayOfNulls<String>(children.size + 1)
        // populate the 2 arrays
        optionTitles[0] = parentDocument.imageTitle
        optionIds[0] = parentDocument.id
        for (i in children.indices) {
            optionTitles[i + 1] = children[i].imageTitle
            optionIds[i + 1] = children[i].id
        }
        val fragmentManager = parentFragmentManager
        val documentDialog = DocumentFamilyDialog.newInstance(optionTitles, optionIds)
        documentDialog.show(
            fragmentManager,
            DocumentFamilyDialog.tag
        )
    }

    // prompt the user to perform this action,
    // e.g. redirect to get Adobe reader and/or set as preference
    private fun showAdobeReaderPrompt(continueToDocument: Boolean) {
        val fragmentManager: FragmentManager = parentFragmentManager
        // Passes dialog type 2 when continueToDocument is true and 1 otherwise.
        val dialogType = when (continueToDocument) {
            true -> 2
            else -> 1
        }
        // Registers for the fragment result under key "1". When that result arrives, the decline
        // flag is stored, so hasDeclinedAdobeReader() turns true and later opens skip the prompt.
        // The last selected document is then reopened.
        setFragmentResultListener(
            "1"
        ) { _, _ ->
            Logger.d("User will not use suggested Adobe reader")
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    MainActivity.preferencesName,
                    Context.MODE_PRIVATE
                )
            sharedPref.edit().putBoolean(
                "USER_HAS_DECLINED_ADOBE_READER",
                true
            ).apply()
            viewDocument(selectedDocument)
        }
        val adobeReaderDialogFragment: AdobeReaderDialogFragment.Companion =
            AdobeReaderDialogFragment.Companion

        adobeReaderDialogFragment
            .newInstance(dialogType)
            .show(fragmentManager, adobeReaderDialogFragment.getTagName())
    }

    private fun viewDocument(document: Document?) {
        // check if object references are valid
        Logger.d("viewDocument: $document")
        // Stored before the checks below, so the prompt callback reopens whatever was last
        // requested.
        selectedDocument = document

        if (document == null || !document.isAvailable(requireContext())) {
            return
        }
        try {
            // Determine if Adobe Acrobat Reader is installed
            val adobeReader: AdobeReaderDialogFragment.Companion = AdobeReaderDialogFragment.Companion
            val adobeReaderInstalled = adobeReader
                .isAdobeReaderInstalled(
                    requireActivity()
                )

            // Use implicit intent to open in Adobe (if it isn't installed, the intent chooser
            // will allow choosing another app)
            val acrobatIntent: Intent = if (adobeReaderInstalled) {
                createAdobeReaderIntent(document)
            } else {
                Intent(Intent.ACTION_VIEW, document.getLocalUri(requireContext()))
            }
            // Setting flag to enable temporary read access to all content URIs sent with this intent
            acrobatIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Allow user to choose app
            val intent =
                Intent.createChooser(acrobatIntent, "Open Pdf")

            // Verify that the intent will resolve to an activity
            if (intent.resolveActivity(requireActivity().packageManager) != null) {

                // When the reader is missing and the user has not declined it, the prompt is shown
                // instead of opening the document. Declining then reopens the document through the
                // result listener.
                if (!(adobeReaderInstalled || hasDeclinedAdobeReader())) {
                    showAdobeReaderPrompt(true)
                } else {
                    try {
                        startActivity(intent)
                    } catch (e: SecurityException) {
                        Toast.makeText(
                            activity, String.format(
                                getString(R.string.error_open_pdf), e.message
                            ), Toast.LENGTH_SHORT
                        ).show()
                        showAdobeReaderPrompt(true)
                        ErrorReporter.report(ReportedException(e.message, e), "Cannot open PDF reader")
                    }
                }
            } else {
                // Retry
                intent.setDataAndType(document.getLocalUri(requireContext()), "application/pdf")
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        activity, String.format(
                            getString(R.string.error_open_pdf), "No activity found"
                        ), Toast.LENGTH_SHORT
                    ).show()
                    showAdobeReaderPrompt(true)
                }
            }
            // mark document as read
            document.markAsRead()
            documentService.saveData(requireActivity())
            adapter.notifyDataSetChanged()
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.report(
                ReportedException(e.message, e),
                "App: Trying to open PDF reader but none were found."
            )
            showAdobeReaderPrompt(false)
        }
    }

    /**
     * Callback after the user applied new category filters
     */
    override fun onCategoriesSelected() {
        // The visible set is updated first so the reload picks up the new filters. This reload
        // ignores the refresh interval.
        documentService.updateVisibleDocuments()
        reloadDocuments()
    }

    companion object {
        /**
         * Milliseconds, held as Int and converted to Long for Timer.schedule.
         */
        const val REFRESH_INTERVAL_MS = 3000
    }

}
