/*
 * Shows a list of document titles and sends the id at the tapped position to the host activity.
 * newInstance stores the titles and ids as parallel arrays in the fragment arguments, so they are
 * restored with the fragment and read back in onCreateDialog.
 */
package dk.ixlaren.banedanmark.sikkerhed

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class DocumentFamilyDialog : DialogFragment() {
    public interface OnDocumentSelected {
        fun onDocumentSelected(documentId: String)
    }
    private var documentIds: Array<String>? = null

    companion object {
        private val TAG = DocumentFamilyDialog::class.java.simpleName
        val tag: String
            get() = TAG

        /**
         * titles[i] and documentIds[i] must describe the same document, because a tap at position
         * i returns documentIds[i].
         */
        fun newInstance(titles: Array<CharSequence?>, documentIds: Array<String?>): DocumentFamilyDialog {
            val f = DocumentFamilyDialog()
            val b = Bundle()
            b.putCharSequenceArray("KEY_TITLES", titles)
            b.putStringArray("KEY_DOCUMENT_IDS", documentIds)
            f.arguments = b
            return f
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val titles = arguments?.getCharSequenceArray("KEY_TITLES")
        documentIds = arguments?.getStringArray("KEY_DOCUMENT_IDS")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.label_manage_document_families).setItems(titles) { d, which -> onDocumentClicked(d, which) }
        return builder.create()
    }

    /**
     * The commit allows state loss, so showing the dialog after the activity has saved its state
     * does not throw.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    private fun onDocumentClicked(d: DialogInterface, which: Int) {
        // A missing id array or a null entry is ignored; the host must implement
        // OnDocumentSelected or the cast throws.
        val documentId = documentIds?.get(which)
        if (documentId != null) {
            val activity = getActivity()
            (activity as OnDocumentSelected).onDocumentSelected(documentId)
        }

    }


}
