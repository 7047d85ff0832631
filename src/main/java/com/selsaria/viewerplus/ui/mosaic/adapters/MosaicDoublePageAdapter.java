/*
 * Feeds a grid with spreads built from a flat page list: cell 0 shows only the first page, on the
 * right, and each later cell n pairs pages 2n-1 and 2n. getCount, getLeftPage and getRightPage
 * share this index mapping, and getView fills a MosaicDoublePageView from it, reusing the view it
 * is given when there is one.
 */
package com.selsaria.viewerplus.ui.mosaic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.mosaic.views.MosaicDoublePageView;

import java.util.List;

public class MosaicDoublePageAdapter extends ArrayAdapter<IPage> {

    /**
     * Cell positions index this list through getLeftPage and getRightPage; getItem on the base
     * class still indexes single pages, not cells.
     */
    private List<IPage> pages;

    public MosaicDoublePageAdapter(Context context, int resourceId, List<IPage> objects) {
        super(context, resourceId, objects);
        this.pages = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A reused view is reset first because setPage appends extras icons to containers that
        // still hold the previous spread's icons.
        if (v == null) {
            v = new MosaicDoublePageView(parent.getContext());
            ((MosaicDoublePageView) v).setPage(this.getLeftPage(position), this.getRightPage(position));
            // Cells wrap their content in both directions, so the grid sizes rows to the spread
            // view.
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        } else {
            ((MosaicDoublePageView) v).reset();
            ((MosaicDoublePageView) v).setPage(this.getLeftPage(position), this.getRightPage(position));
        }
        return v;
    }

    @Override
    public IPage getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        // One cell for page 0 plus one per following pair: 4 pages give 4/2+1 = 3 cells (0 | 1-2 |
        // 3), 5 pages give 4/2+1 = 3 cells (0 | 1-2 | 3-4), and 0 pages give one empty cell.
        int count = pages.size();
        if (count % 2 == 0) {
            return count / 2 + 1;
        } else {
            return (count - 1) / 2 + 1;
        }
    }

    private IPage getLeftPage(int position) {
        if (position == 0) {
            return null;
        } else {
            // Cell 2 takes index 3; getCount ends at the cell holding the last page, so this index
            // never passes the end.
            int i = position * 2 - 1;
            return pages.get(i);
        }
    }

    private IPage getRightPage(int position) {
        int i = position * 2;
        // Only the last cell of an even-sized list reaches past the end: with 4 pages, cell 2 asks
        // for index 4, gets null and shows just its left page.
        if (i >= pages.size()) {
            return null;
        } else {
            return pages.get(i);
        }
    }

}
