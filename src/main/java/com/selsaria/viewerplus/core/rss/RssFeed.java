/*
 * Holds one RSS channel's title, link, description and language, plus the items in the order they
 * were added. Each text field stays null until its setter runs.
 */
package com.selsaria.viewerplus.core.rss;

import java.util.ArrayList;

/**
 * An RSS channel; RssHandler fills the channel elements through the setters by reflection.
 */
public class RssFeed {
    private String title;
    private String link;
    private String description;
    private String language;
    /**
     * Starts empty and grows only through addRssItem. getRssItems hands out this same list, so
     * changes a caller makes to it show up here.
     */
    private ArrayList<RssItem> rssItems = new ArrayList<>();

    public RssFeed() {
    }

    public void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        // Prints only the item count, not the items themselves.
        return "RssFeed{title=" + title + ", link=" + link + ", language=" + language + ", items=" + rssItems.size() + "}";
    }
}
