/*
 * Item view for the slider that inflates its layout into itself, shows an article's title, and
 * switches typeface and background whenever its selected state changes.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

public class RichTextSliderMiniature extends LinearLayout {
    IArticle article;
    TextView label;
    /**
     * Opaque ARGB colour used as the background while the item is selected.
     */
    int colorSelectedDay = 0xFF999999;

    public RichTextSliderMiniature(Context context) {
        super(context);

        init();
    }

    public RichTextSliderMiniature(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Inflates with this view as root, so label can only be looked up after this call.
        inflate(getContext(), R.layout.activity_richtext_slider_miniature, this);
        label = (TextView) findViewById(R.id.richtext_slider_label);
    }

    public void setArticle(IArticle article) {
        this.article = article;
        label.setText(article.getTitle());
    }

    public IArticle getArticle() {
        return article;
    }

    /**
     * Runs for every selected-state change, including those made by RichTextSlider, so bold text
     * and the grey background follow isSelected.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            label.setTypeface(null, Typeface.BOLD);
            setBackgroundColor(colorSelectedDay);
        } else {
            setBackgroundResource(R.drawable.transparent_bg_resource);
            label.setTypeface(null, Typeface.NORMAL);
        }
    }
}
