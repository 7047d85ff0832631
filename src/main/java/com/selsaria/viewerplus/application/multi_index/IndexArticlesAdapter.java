/*
 * Base RecyclerView adapter holding IArticle items; every mutation calls notifyDataSetChanged so
 * observers refresh. addAll also records in lastArticles, keyed by absolute position, whether each
 * article ends its section.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.support.v7.widget.RecyclerView;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class IndexArticlesAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private ArrayList<IArticle> items = new ArrayList<IArticle>();
    HashMap<Integer, Boolean> lastArticles = new HashMap<Integer, Boolean>();

    public IndexArticlesAdapter() {
        setHasStableIds(true);
    }

    public void add(IArticle object) {
        items.add(object);
        notifyDataSetChanged();
    }

    public void add(int index, IArticle object) {
        items.add(index, object);
        notifyDataSetChanged();
    }

    public void addAll(List<IArticle> collection) {
        if (collection != null) {

            // Mark each article that is the last one of its section
            int offset = items.size();
            for (int index = 0; index < collection.size(); index++) {
                IArticle article = collection.get(index);

                // Example: section ids [1,1,2] added to an empty adapter mark 0 false, 1 true and
                // 2 false; a batch's last item is always false.
                if (index < collection.size() -1) {
                    IArticle nextArticle = collection.get(index + 1);

                    if (article.getSectionId().equals(nextArticle.getSectionId()) == false) {
                        lastArticles.put(offset + index, true);
                    } else {
                        lastArticles.put(offset + index, false);
                    }

                } else {
                    lastArticles.put(offset + index, false);
                }

            }

            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(String object) {
        items.remove(object);
        notifyDataSetChanged();
    }

    public IArticle getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the article's hashCode widened to long.
        return getItem(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
