/*
 * Tells the data-binding runtime which binding class belongs to each of the three layouts.
 * layoutIds turns a layout resource id into a private index from 1 to 3. getDataBinder checks the
 * root view's tag against the tag string expected for that index and builds the binding, and
 * getLayoutId maps a tag back to its layout id. collectDependencies adds the library's
 * base-adapters mapper, so the runtime can also resolve bindings that mapper knows. Unknown
 * layouts and tags give null or 0 instead of throwing.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.FragmentDocumentsBinding;
import databinding.ItemDocumentBinding;
import databinding.ItemHeaderBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    // Layout resource id -> internal binding index
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(R.layout.fragment_documents, 1);
        layoutIds.put(R.layout.item_header, 2);
        layoutIds.put(R.layout.item_document, 3);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList mappers = new ArrayList(1);
        mappers.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());

        return mappers;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so only positive values mean one of the
        // three known layouts.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object localizedTag = view.getTag();
            if (localizedTag == null) {
                // Data binding sets a tag on the root view of each processed layout; a root
                // without one cannot be matched and throws.
                throw new RuntimeException("view must have a tag");
            } else {
                switch (localizedLayoutId) {
                    case 1:
                        // The tag names differ from the layout file names: fragment_documents
                        // expects "layout/fragment_main_0", and any other tag throws
                        // IllegalArgumentException.
                        if ("layout/fragment_main_0".equals(localizedTag))
                            return new FragmentDocumentsBinding(component, view);

                        throw new IllegalArgumentException("The tag for fragment_main is invalid. Received: " + localizedTag);

                    case 2:
                        if ("layout/header_0".equals(localizedTag))
                            return new ItemHeaderBinding(component, view);

                        throw new IllegalArgumentException("The tag for header is invalid. Received: " + localizedTag);

                    case 3:
                        if ("layout/item_0".equals(localizedTag))
                            return new ItemDocumentBinding(component, view);

                        throw new IllegalArgumentException("The tag for item is invalid. Received: " + localizedTag);

                    default:
                        return null;
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The multi-view variant only checks that the first view has a tag, and it returns null
        // for every input.
        if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0) {
            Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }

        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The reverse of the tag checks above: tag -> layout resource id. Unknown tags give 0.
        if (tag == null)
            return 0;

        switch (tag) {
            // Each tag maps back to the same layout that getDataBinder pairs it with, so the two
            // methods must be changed together.
            case "layout/fragment_main_0":
                return R.layout.fragment_documents;

            case "layout/header_0":
                return R.layout.item_header;

            case "layout/item_0":
                return R.layout.item_document;

            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // This app defines no BR ids.
        return null;
    }
}
