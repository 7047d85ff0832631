/*
 * Builds slider item views from a list of articles, reusing a passed-in view when given and
 * otherwise creating a new miniature, then binding the article at that position.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class RichtextSliderAdapter extends ArrayAdapter<IArticle> {
    public RichtextSliderAdapter(Context context, int resource, List<IArticle> objects) {
        // The resource id goes only to ArrayAdapter; this getView never inflates it.
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RichTextSliderMiniature richTextSliderCell = null;
        if (convertView == null) {
            richTextSliderCell = new RichTextSliderMiniature(parent.getContext());
        }
        else {
            // Assumes any recycled view is a RichTextSliderMiniature; any other view type fails
            // the cast.
            richTextSliderCell = (RichTextSliderMiniature)convertView;
        }

        final IArticle article = getItem(position);
        richTextSliderCell.setArticle(article);
        return richTextSliderCell;
    }
}
