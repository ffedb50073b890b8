/*
 * Binds a section header whose root view is the title TextView itself. setHeader stores the string
 * and marks the binding dirty, and executeBindings, run later by the runtime, writes the string
 * into the view and clears the flag that hasPendingBindings reports.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dk.ixlaren.banedanmark.sikkerhed.R;

/**
 * Binding of layout item_header: shows the variable header as the section's title.
 */
public class ItemHeaderBinding extends ViewDataBinding {
    public final TextView headerText;
    private String header;
    private boolean dirty;

    public ItemHeaderBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // The cast needs the layout's root element to be a TextView; any other root fails here
        // with ClassCastException.
        headerText = (TextView) root;
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static ItemHeaderBinding bind(View view) {
        return (ItemHeaderBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.item_header);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // A null header shows as empty text, as in the constructor's first binding before any
        // header is set.
        headerText.setText(header);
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
