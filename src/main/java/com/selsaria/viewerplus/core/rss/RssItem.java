/*
 * Holds one RSS entry's text fields, its publication date and a link back to its channel, and
 * sorts entries by that date. Setters take raw element text: setLink trims it, and setPubDate
 * turns it into a Date or null.
 */
package com.selsaria.viewerplus.core.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An RSS item; RssHandler fills the item elements through the setters by reflection
 * (element "pubDate" calls setPubDate, "content:encoded" calls setContent).
 */
public class RssItem implements Comparable<RssItem> {
    /**
     * RFC-822 pattern, parsed with Locale.US so English day and month names match whatever the
     * device locale is.
     */
    private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Set by the caller, and read here only by toString.
     */
    private RssFeed feed;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String enclosure;
    private String image;
    private String content;

    public RssItem() {
    }

    public void setFeed(RssFeed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link != null ? link.trim() : null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /**
     * Parses an RFC-822 date ("Tue, 10 Jun 2003 04:00:00 GMT"); an unreadable date leaves null.
     */
    public void setPubDate(String pubDate) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe. A
            // null argument throws at trim and is caught below.
            this.pubDate = new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(pubDate.trim());
        } catch (ParseException | NullPointerException e) {
            this.pubDate = null;
        }
    }

    public String getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Orders by publication date, oldest first; items without a date come before dated ones.
     */
    @Override
    public int compareTo(RssItem another) {
        if (pubDate == null || another.pubDate == null) {
            // Example: if this item is undated and the other is dated, the result is -1. If this
            // is dated and the other undated, it is 1. If both are undated, it is 0.
            return pubDate == null ? (another.pubDate == null ? 0 : -1) : 1;
        }
        return pubDate.compareTo(another.pubDate);
    }

    @Override
    public String toString() {
        // Appends the feed's own toString, so the channel summary is printed as well.
        return "RssItem{title=" + title + ", link=" + link + ", pubDate=" + pubDate + ", feed=" + feed + "}";
    }
}
