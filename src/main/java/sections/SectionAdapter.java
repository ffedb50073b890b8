/*
 * Base for one section of the sectioned list. A subclass reports its item count and makes and
 * binds the holders for the header and item views, whose layouts come from the config it was built
 * with.
 */
package sections;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a SectionedAdapter: a header row followed by getItemCount item rows.
 */
public abstract class SectionAdapter {
    private final SectionConfig config;

    public SectionAdapter(SectionConfig config) {
        this.config = config;
    }

    public final SectionConfig getConfig() {
        return config;
    }

    public abstract int getItemCount();

    public abstract RecyclerView.ViewHolder createHeaderViewHolder(View view);

    public abstract RecyclerView.ViewHolder createDocumentViewHolder(View view);

    public abstract void bindHeader(RecyclerView.ViewHolder holder);

    /**
     * position counts from 0 among this section's items, with the header not counted.
     */
    public abstract void bindDocument(RecyclerView.ViewHolder holder, int position);
}
