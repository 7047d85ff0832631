/*
 * Shows a base RecyclerView adapter's items in a grid with a title row inserted before each
 * section, translating between the two position spaces for every adapter call. setSections sorts
 * the sections by first base position and gives each a sectioned position, kept in a SparseArray
 * that the translation methods walk in ascending order. View types are shifted up by one so header
 * type 0 never clashes with a base type. A span lookup installed on the grid's layout manager
 * makes headers fill a whole row. Any change of the base adapter is passed on as a full data set
 * change using the sections last set.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a grid adapter and inserts a full-width header row before each section. Positions of the
 * base adapter are "positions"; positions in this adapter, headers included, are "sectioned
 * positions".
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header view type. Base types are returned shifted up by one, so a base type 0 becomes 1 and
     * cannot be taken for a header.
     */
    private static final int SECTION_TYPE = 0;

    private final LayoutInflater mLayoutInflater;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Keyed by sectioned position, so a header test is one get. The keys rise in the same order as
     * the sections' first positions, which the offset loops rely on.
     */
    private final SparseArray<Section> mSections = new SparseArray<Section>();

    /**
     * firstPosition comes from the caller, and sectionedPosition is filled in by setSections each
     * time the sections are set.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        /**
         * @param firstPosition base adapter position of the first item of the section
         */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return firstPosition + ":" + title;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    /**
     * The recycler view's layout manager must be a GridLayoutManager, or the cast in this
     * constructor throws.
     */
    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView,
            RecyclerView.Adapter baseAdapter, List<Section> sections) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        // No notification here, since the adapter is still being built and nothing observes it
        // yet.
        setSections(sections, false);

        // Changes of the base adapter are passed on; the section list is replaced beforehand
        // with setSections.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // Header rows span the whole grid row.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: with a span count of 3, a header takes all 3 columns and every base
                // item takes 1, whatever span the base items would want.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Replaces the sections; with notify false the caller notifies a change (of the base adapter).
     */
    public void setSections(List<Section> sections, boolean notify) {
        mSections.clear();
        if (sections != null) {
            // Sorts the caller's list in place and writes into its Section objects. The sort is
            // stable, so sections with equal first positions keep their given order and become
            // consecutive headers.
            Collections.sort(sections, new Comparator<Section>() {
                @Override
                public int compare(Section o, Section o1) {
                    return o.firstPosition == o1.firstPosition ? 0 : (o.firstPosition < o1.firstPosition ? -1 : 1);
                }
            });
            // Each earlier header pushes later ones down by one. Example: sections at base
            // positions 0 and 3 get sectioned positions 0 and 4, because the first header shifts
            // base item 3 down to 4.
            int offset = 0;
            for (Section section : sections) {
                section.sectionedPosition = section.firstPosition + offset;
                // append suits keys added in rising order, which the sort provides.
                mSections.append(section.sectionedPosition, section);
                ++offset;
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Counts the sections that start at or before the base position and adds one header per
     * section. Example: with sections at 0 and 3, base position 3 counts both and maps to 5, right
     * after the header at 4.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Headers have no base position and give NO_POSITION. Otherwise one is subtracted for each
     * header at or before the sectioned position: with headers at 0 and 4, sectioned position 5
     * maps to 5 - 2 = 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    /**
     * Expects a sectioned position; a base position must be converted first.
     */
    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            return new SectionViewHolder(mLayoutInflater.inflate(mSectionResourceId, parent, false), mTextResourceId);
        }
        // Undoes the shift by one applied in getItemViewType.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Headers get ids counted down from Integer.MAX_VALUE by header index: the first header
        // gets MAX_VALUE, the second MAX_VALUE - 1.
        return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // One row per base item plus one per section. With no sections the count equals the base
        // adapter's.
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
