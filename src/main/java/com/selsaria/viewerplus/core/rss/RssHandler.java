/*
 * Builds an RssFeed from SAX events. startDocument creates the feed. Each "item" start tag creates
 * an RssItem attached to the feed, and the text collected since the last start tag is passed on
 * each end tag to a setter found by reflection from the element name. Elements that close before
 * the first item fill the feed. After that, every element goes to the most recent item, since
 * rssItem is never cleared. Names without a matching one-String setter are dropped silently.
 */
package com.selsaria.viewerplus.core.rss;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    private RssFeed rssFeed;
    private RssItem rssItem;
    private StringBuilder stringBuilder;
    private String enclosure;
    private String image;

    @Override
    public void startDocument() {
        rssFeed = new RssFeed();
    }

    public RssFeed getResult() {
        return rssFeed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Text buffer is reset on every start tag, so an element with child elements only keeps
        // the text after its last child.
        stringBuilder = new StringBuilder();
        Log.e("RSSPARSER", "uri:" + uri + " localName:" + localName + " qName:" + qName + " attributes:" + attributes.toString());

        if (qName.equals("item") && rssFeed != null) {
            rssItem = new RssItem();
            rssItem.setFeed(rssFeed);
            rssFeed.addRssItem(rssItem);
            Log.d("", "rssItem: " + rssItem);
        } else if (qName.equals("enclosure") && rssItem != null) {
            // The enclosure URL comes from the "url" attribute rather than element text, and is
            // kept so endElement can set it again instead of using the empty text.
            enclosure = attributes.getValue("url");
            rssItem.setEnclosure(enclosure);

        } else if (qName.equals("url") && rssItem != null) {
            rssItem.setImage(image);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may split one element's text across several calls, so chunks are appended rather
        // than replaced.
        stringBuilder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        try {
            // No item has started yet, so the text belongs to channel-level fields.
            if (rssFeed != null && rssItem == null) {
                if (qName != null && qName.length() > 0) {
                    // Example: qName "pubDate" becomes "setPubDate", which is invoked with the
                    // collected text.
                    String methodName = "set" + qName.substring(0, 1).toUpperCase() + qName.substring(1);
                    rssFeed.getClass().getMethod(methodName, String.class).invoke(rssFeed, new Object[]{stringBuilder.toString()});
                }
            } else if (rssItem != null) {
                // Maps the namespaced tag to "content" so the reflective lookup finds setContent.
                if (qName.equals("content:encoded"))
                    qName = "content";
                // These two names skip reflection: enclosure keeps the attribute value, and url
                // stores its text both in the item and in the image field.
                if (qName.equals("enclosure") || qName.equals("url")) {
                    if (qName.equals("enclosure"))
                        rssItem.setEnclosure(enclosure);
                    else if (qName.equals("url")) {
                        image = stringBuilder.toString();
                        rssItem.setImage(image);
                    }
                } else {
                    String methodName = "set" + qName.substring(0, 1).toUpperCase() + qName.substring(1);
                    // Exceptions thrown inside the setter arrive as InvocationTargetException and
                    // are swallowed by the catch below, just like a missing setter.
                    rssItem.getClass().getMethod(methodName, String.class).invoke(rssItem, new Object[]{stringBuilder.toString()});
                }
            }

        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException |
                InvocationTargetException e) {
            // elements without a matching setter are ignored
        }
    }

}
