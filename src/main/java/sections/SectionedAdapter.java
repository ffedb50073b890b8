package sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that lists its sections one after another, each as its header and then
 * its items. View type 0 is a header and 1 an item; holders are made by the first section, so the
 * sections of one adapter share their layouts.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private final List<SectionAdapter> sections = new ArrayList<>();

    public void clear() {
        sections.clear();
    }

    public void addSection(SectionAdapter section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SectionAdapter section : sections) {
            count += 1 + section.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return positionInSection(position) == -1 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionAdapter section = sections.get(0);
        SectionConfig config = section.getConfig();
        int layout = viewType == VIEW_TYPE_HEADER ? config.getHeaderResourceId() : config.getItemResourceId();
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return viewType == VIEW_TYPE_HEADER ? section.createHeaderViewHolder(view) : section.createDocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int inSection = positionInSection(position);
        if (inSection == -1) {
            sectionAt(position).bindHeader(holder);
        } else {
            sectionAt(position).bindDocument(holder, inSection);
        }
    }

    /**
     * The section that holds the adapter position.
     */
    private SectionAdapter sectionAt(int position) {
        for (SectionAdapter section : sections) {
            int size = 1 + section.getItemCount();
            if (position < size) {
                return section;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No section at position " + position);
    }

    /**
     * The item index within its section, or -1 for the section's header.
     */
    private int positionInSection(int position) {
        for (SectionAdapter section : sections) {
            int size = 1 + section.getItemCount();
            if (position < size) {
                return position - 1;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No section at position " + position);
    }
}
