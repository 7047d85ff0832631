/*
 * Groups catalog issues into one section per year and serves each section as one list row. The
 * constructor builds the sections once. getView hands a section's year, as text, and its issues to
 * a reused or new ArchiveViewGroup. getCount and getItem read the sections, not ArrayAdapter's own
 * storage.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArchiveItemsAdapter extends ArrayAdapter<List<ICatalogItem>> {

    private class ArchiveSectionItem {
        Integer year;
        List<ICatalogItem> issues;

        public ArchiveSectionItem(Integer year, List<ICatalogItem> issues) {
            super();
            this.year = year;
            this.issues = issues;
        }

        public List<ICatalogItem> getIssues() {
            return issues;
        }

        public Integer getYear() {
            return year;
        }
    }

    /**
     * Holds one entry per distinct year, in the order each year first appears in the input.
     */
    List<ArchiveSectionItem> mItems = new ArrayList<>();

    public ArchiveItemsAdapter(Context context, int resource, List<ICatalogItem> issues) {
        super(context, resource);
        // Group issues by year, keeping the incoming order
        final Map<Integer, List<ICatalogItem>> splittedIssues = new LinkedHashMap<>();

        // For example, issues a, b, c with years A, B, A give section A with [a, c], then section
        // B with [b].
        for(ICatalogItem item : issues) {
            List<ICatalogItem> yearIssues = splittedIssues.get(item.getYear());
            if(yearIssues == null) {
                final List<ICatalogItem> newYearIssues = new ArrayList<>();
                newYearIssues.add(item);
                splittedIssues.put(item.getYear(), newYearIssues);
            } else {
                yearIssues.add(item);
            }
        }
        for(Integer year : splittedIssues.keySet()) {
            ArchiveSectionItem sectionItem = new ArchiveSectionItem(year, splittedIssues.get(year));
            mItems.add(sectionItem);
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ArchiveViewGroup view;
        // A new ArchiveViewGroup is made only when no row is supplied for reuse; a supplied row is
        // cast back to that type.
        if(convertView == null) {
            view = new ArchiveViewGroup(parent.getContext());
        } else {
            view = (ArchiveViewGroup) convertView;
        }
        view.setItems(String.valueOf(mItems.get(pos).getYear()), getItem(pos));
        return view;
    }

    /**
     * Overridden because the super constructor is given no objects, so ArrayAdapter's own count
     * would be zero.
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public List<ICatalogItem> getItem(int position) {
        return this.mItems.get(position).getIssues();
    }
}
