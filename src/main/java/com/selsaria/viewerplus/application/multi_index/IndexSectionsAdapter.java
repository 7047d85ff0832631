/*
 * Shows the issue's sections as rows with a thumbnail, title and first-page label, and keeps
 * exactly one row highlighted. Selection lives in sectionSelected, a map from position to flag,
 * plus the position and holder of the current selection so the old row can be repainted when
 * selection moves. Position 0 starts selected. A click calls onItemSelected, which clears the old
 * entry, sets the new one and re-applies the decoration to both holders.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.HashMap;
import java.util.List;

public class IndexSectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The holder last known to show the selected position. It is null until that position is bound
     * or clicked.
     */
    private RecyclerView.ViewHolder lastSectionSelected;
    /**
     * Every position needs an entry, because applyDecoration unboxes the value directly; the
     * constructor fills positions 0 to size-1.
     */
    private HashMap<Integer, Boolean> sectionSelected = new HashMap<>();
    private int lastSectionSelectedId = 0;

    private Context context;
    private List<ISection> sections;

    public IndexSectionsAdapter(Context context, List<ISection> sections) {
        this.context = context;
        this.sections = sections;
        // With three sections the map starts as {0: true, 1: false, 2: false}.
        sectionSelected.put(0, true);
        for (int i = 1; i < sections.size(); i++) {
            sectionSelected.put(i, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_section, null);
        return new RecyclerView.ViewHolder(v) {};
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Tracks whichever recycled holder currently shows the selected position, so the next
        // selection can un-highlight it.
        if (position == lastSectionSelectedId)
            lastSectionSelected = viewHolder;

        ImageView thumbnail = (ImageView) viewHolder.itemView.findViewById(R.id.index_thumbnail);
        TextView sectionName = (TextView) viewHolder.itemView.findViewById(R.id.index_section_name);
        TextView sectionPage = (TextView) viewHolder.itemView.findViewById(R.id.index_section_page);
        sectionName.setText(sections.get(position).getTitle());
        sectionPage.setText(context.getResources().getString(R.string.page) + " " + sections.get(position).getFirstPage());

        Long issueCatalogId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        String path = VPApplication.getInstance().getFileManager().
                getIssuePageRaster(issueCatalogId, "30", sections.get(position).getFirstPage()).getAbsolutePath();
        // The placeholder clears any image left from a recycled row before the page raster loads.
        thumbnail.setImageResource(R.drawable.issue_placeholder);
        ImageLoader.getInstance().displayImage("file://" + path, thumbnail);
        // Applied on every bind because a recycled holder may still carry another row's highlight.
        applyDecoration(viewHolder, position);

        // The listener is replaced on each bind so the click reports the position this holder now
        // shows, not one from an earlier bind.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected(viewHolder, position);
            }
        });
    }

    /**
     * Clears the old selection before setting the new one. For example, clicking row 2 while row 0
     * is selected sets 0 to false, repaints row 0's holder, then sets 2 to true and repaints.
     * Clicking the already selected row leaves it highlighted, because it is set back to true
     * last.
     */
    public void onItemSelected(RecyclerView.ViewHolder viewHolder, int position) {
        if (lastSectionSelected != null) {
            sectionSelected.put(lastSectionSelectedId, false);
            applyDecoration(lastSectionSelected, lastSectionSelectedId);
        }
        this.lastSectionSelectedId = position;
        this.lastSectionSelected = viewHolder;
        sectionSelected.put(position, true);
        applyDecoration(viewHolder, position);
    }

    private void applyDecoration(RecyclerView.ViewHolder viewHolder, int i) {
        if (sectionSelected.get(i)) {
            viewHolder.itemView.findViewById(R.id.view_section_selected).setVisibility(View.VISIBLE);
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.selection_index_color_background));
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so row content does not shift
            // when the selection changes.
            viewHolder.itemView.findViewById(R.id.view_section_selected).setVisibility(View.INVISIBLE);
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }
}
