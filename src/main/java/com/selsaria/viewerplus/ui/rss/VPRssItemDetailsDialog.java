/*
 * Shows one RSS item in a dialog: an optional image, the title, the publication date, the
 * description, and a button that opens the item's link in VPWebViewActivity. Each constructor
 * inflates the layout and binds the views through init, after which setItem fills them for a given
 * RssItem. Tapping the outer container dismisses the dialog. The static formatDate turns a date
 * string into a Date by trying a list of patterns in turn.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VPRssItemDetailsDialog extends Dialog {
    /**
     * Output pattern for the publication date; month names come from the default locale when the
     * class is loaded.
     */
    private static SimpleDateFormat OUT_FORMATTER = new SimpleDateFormat("d MMMM yyyy HH:mm");
    /**
     * A single shared formatter, whose pattern formatDate replaces on every attempt.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat();

    /**
     * Tried in order from the most to the least detailed. Because parse(String) may stop before
     * the end of the text, a shorter pattern placed first would match the start of a fuller
     * timestamp and drop its time part.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.sXXX",
            "yyyy-MM-dd'T'HH:mm:ss.sXXX",
            "yyyy-MM-dd'T'HH:mm:ss.sXXX",

            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",

            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mmXXX",

            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy"
    };


    /**
     * No disk cache; RGB_565 decoding uses 2 bytes per pixel, half of ARGB_8888, and keeps no
     * alpha.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();

    private ImageView imgRss;
    private TextView titleRss;
    private TextView dateRss;
    private TextView descriptionRss;
    private Button readOnWebButton;


    public VPRssItemDetailsDialog(Context context) {
        super(context);
        init();
    }

    public VPRssItemDetailsDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public VPRssItemDetailsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {

        // The content view must be set before the findViewById calls below, which look up views
        // inside it.
        setContentView(R.layout.view_rss_item_selected);

        findViewById(R.id.rss_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleRss = (TextView) findViewById(R.id.rss_detail_item_link);
        dateRss = (TextView) findViewById(R.id.rss_detail_item_date);
        descriptionRss = (TextView) findViewById(R.id.rss_detail_item_description);
        readOnWebButton = (Button) findViewById(R.id.rss_detail_item_button);
        imgRss = (ImageView) findViewById(R.id.rss_detail_item_image);
        imgRss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Returns the first successful parse in DATE_FORMATS order; if every pattern fails it returns
     * null, after printing one stack trace per failed pattern.
     */
    public static Date formatDate(String dateToParse) {
        Date date = null;
        String currentFormat = null;
        for (String dateFormat : DATE_FORMATS) {
            try {
                currentFormat = dateFormat;
                DATE_FORMATTER.applyPattern(currentFormat);
                date = DATE_FORMATTER.parse(dateToParse);
                return date;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public void setItem(final RssItem rssItem) {

        String imageLink = null;
        // The enclosure wins whenever it is non-null, even if it is empty, in which case no image
        // is shown.
        if (rssItem.getEnclosure() != null) {
            imageLink = rssItem.getEnclosure();
        } else if (rssItem.getImage() != null) {
            imageLink = rssItem.getImage();
        }


        // With an image, the description is capped at 4 lines and the title gets 10 px of top
        // padding; without one, the description may use up to 10 lines.
        if (imageLink != null && imageLink.length() > 0) {
            ImageLoader.getInstance().displayImage(imageLink, imgRss, options);
            imgRss.setVisibility(View.VISIBLE);
            titleRss.setPadding(0,10,0,0);
            titleRss.setEllipsize(TextUtils.TruncateAt.END);
            titleRss.setSingleLine(false);
            titleRss.setMaxLines(3);

            descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            descriptionRss.setMaxLines(4);
        } else {
            imgRss.setVisibility(View.GONE);
            titleRss.setEllipsize(TextUtils.TruncateAt.END);
            titleRss.setSingleLine(false);
            titleRss.setMaxLines(3);

            descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            descriptionRss.setMaxLines(10);
        }

        if (rssItem.getTitle() != null) {
            // The title and description are passed through VPUtilities.getTextFromHtml before
            // display; null fields show as empty text.
            String title = VPUtilities.getTextFromHtml(rssItem.getTitle());
            titleRss.setText(title);
        } else {
            titleRss.setText("");
        }

        if (rssItem.getPubDate() != null) {
            String date = OUT_FORMATTER.format(rssItem.getPubDate());
            dateRss.setText(date);
        } else {
            dateRss.setText("");
        }

        if (rssItem.getDescription() != null) {
            String description = VPUtilities.getTextFromHtml(rssItem.getDescription());
            descriptionRss.setText(description);
        } else {
            descriptionRss.setText("");
        }

        // The button is wired only when the item has a link; the intent carries the link under
        // "url" and the unconverted title under "label".
        if (rssItem.getLink() != null) {
            readOnWebButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webViewIntent = new Intent(getContext(), VPWebViewActivity.class);
                    webViewIntent.putExtra("url", rssItem.getLink());
                    if (rssItem.getTitle() != null)
                        webViewIntent.putExtra("label", rssItem.getTitle());
                    getContext().startActivity(webViewIntent);
                }
            });
        }
    }


}
