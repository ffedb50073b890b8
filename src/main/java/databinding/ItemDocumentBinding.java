/*
 * Binds one document cell. The constructor finds the four views, and setDocument stores the model
 * and marks the binding dirty. Later the runtime calls executeBindings, which copies the
 * document's texts into the three text views and clears the flag that hasPendingBindings reports.
 * The image view is only exposed and never set here, so whoever holds the binding loads the
 * picture.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dk.ixlaren.banedanmark.sikkerhed.R;
import dk.ixlaren.banedanmark.sikkerhed.models.Document;

/**
 * Binding of layout item_document: a document's image, the title shown over it, its caption and
 * its dates.
 */
public class ItemDocumentBinding extends ViewDataBinding {
    public final ImageView pdfImage;
    public final TextView imageTitle;
    public final TextView documentTitle;
    public final TextView documentDates;
    private Document document;
    /**
     * True from any invalidation until executeBindings runs, and true from the start because the
     * constructor invalidates.
     */
    private boolean dirty;

    public ItemDocumentBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        pdfImage = root.findViewById(R.id.pdf_image);
        imageTitle = root.findViewById(R.id.image_title);
        documentTitle = root.findViewById(R.id.document_title);
        documentDates = root.findViewById(R.id.document_dates);
        root.setTag(null);
        setRootTag(root);
        // Invalidating here makes the first binding run even before a document is set.
        invalidateAll();
    }

    public static ItemDocumentBinding bind(View view) {
        return (ItemDocumentBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.item_document);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
        // Setting any document, even the same one again, marks the binding dirty; the texts change
        // only when executeBindings runs.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // With a null document every text is set to null, which a TextView shows as empty.
        dirty = false;
        imageTitle.setText(document != null ? document.getTitle() : null);
        documentTitle.setText(document != null ? document.getImageTitle() : null);
        documentDates.setText(document != null ? document.getDates() : null);
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // The document is set only through setDocument, so a generic setVariable call is refused
        // for any id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
