/*
 * Binds the documents screen, a layout with no variables: the constructor finds the grid by id and
 * takes the root view itself as the pull-to-refresh wrapper. Every binding hook is empty or
 * returns false, so nothing is ever pending and no variable is accepted.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.ixlaren.banedanmark.sikkerhed.R;

/**
 * Binding of layout fragment_documents: the pull-to-refresh wrapper and the document grid.
 */
public class FragmentDocumentsBinding extends ViewDataBinding {
    public final RecyclerView documentList;
    public final SwipeRefreshLayout swipeRefresh;

    public FragmentDocumentsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        documentList = root.findViewById(R.id.document_list);
        // The root is cast rather than looked up, so the layout's root element must be the
        // SwipeRefreshLayout or this throws ClassCastException.
        swipeRefresh = (SwipeRefreshLayout) root;
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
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
