/*
 * Supplies one section of a sectioned document grid: a header holding a category name, followed by
 * one cell per document. The base class is configured with the item_document and item_header
 * layouts, and these overrides give it the view holders and bind them. When a cell is bound, its
 * image is picked from the document's availability and category, and its click is wired to the
 * listener set through setListener. Without a listener, clicks do nothing.
 */
package dk.ixlaren.banedanmark.sikkerhed

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dk.ixlaren.banedanmark.sikkerhed.models.Category
import dk.ixlaren.banedanmark.sikkerhed.models.Document
import com.bumptech.glide.request.RequestOptions
import databinding.ItemDocumentBinding
import databinding.ItemHeaderBinding
import sections.SectionAdapter
import sections.SectionConfig
import logging.Logger

/**
 * A null category gives an empty header text. Cells appear in the order of the documents list.
 */
class DocumentAdapter(private var category: Category?, private var documents: List<Document>) :
    SectionAdapter(
        SectionConfig.builder()
            .itemResourceId(R.layout.item_document).headerResourceId(R.layout.item_header).build()
    ) {

    /**
     * Read at click time through a safe call, so clicks before setListener, or after it is set to
     * null, are dropped.
     */
    private var listener: OnDocumentClickListener? = null

    override fun getItemCount(): Int {
        // Counts documents only; the header is not part of this number.
        return documents.size
    }

    override fun createHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun createDocumentViewHolder(view: View): RecyclerView.ViewHolder {
        return DocumentViewHolder(view)
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder?) {
        // The cast throws if holder is null or is not a HeaderViewHolder.
        val headerViewHolder = holder as HeaderViewHolder
        headerViewHolder.setHeaderText(category?.name ?: "")
    }

    override fun bindDocument(holder: RecyclerView.ViewHolder?, position: Int) {
        // The position is used directly as an index into documents, so it must be in 0 until
        // getItemCount(). Capturing the document here makes the click report the document bound at
        // this moment.
        val thisDocument = documents[position]
        val documentViewHolder = holder as DocumentViewHolder
        documentViewHolder.bindDocument((documents[position]))
        // The click listener is reassigned on every bind because cells are recycled and would
        // otherwise report an earlier document.
        documentViewHolder.binding.root.setOnClickListener {
            listener?.onDocumentClick(thisDocument)
        }
        val pdfImage = documentViewHolder.binding.pdfImage
        val context: Context = documentViewHolder.itemView.context

        // Unavailable documents get the out-of-category image. Available ones in the special
        // category get a fixed image. All others load their thumbnail file. A load still pending
        // from the cell's previous document is cancelled first.
        Glide.with(context).clear(pdfImage)
        if (thisDocument.isAvailable(context)) {
            if (thisDocument.isInSpecialCategory) {
                pdfImage.setImageResource(R.drawable.img_pdf_in_category)
            } else {
                val thumbnail = thisDocument.getThumbnailFile(context)
                if (thumbnail.exists()) {
                    Glide.with(context).load(thumbnail).apply(
                        RequestOptions()
                            .placeholder(R.drawable.img_pdf_in_category)
                    )
                        .into(pdfImage)
                } else {
                    // A missing thumbnail logs and shows the placeholder.
                    Logger.e("Thumbnail does not exist: ${thumbnail}")
                    pdfImage.setImageResource(R.drawable.img_pdf_in_category)
                }
            }
        } else {
            pdfImage.setImageResource(R.drawable.img_pdf_out_of_category)
        }
        // Set on every bind so a recycled cell does not keep the previous document's colour.
        // Unavailable documents get a transparent background.
        pdfImage.setBackgroundColor(
            if (thisDocument.isAvailable(context)) thisDocument.imageBackgroundColor else Color.TRANSPARENT
        )
    }

    fun setListener(listener: OnDocumentClickListener?) {
        this.listener = listener
    }

    interface OnDocumentClickListener {
        fun onDocumentClick(document: Document)
    }

    inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val binding: ItemHeaderBinding = ItemHeaderBinding.bind(itemView)

        fun setHeaderText(header: String) {
            binding.header = header
        }
    }

    inner class DocumentViewHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        val binding: ItemDocumentBinding = ItemDocumentBinding.bind(v)

        fun bindDocument(document: Document) {
            binding.document = document
        }

    }
}
