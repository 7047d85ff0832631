/*
 * Read-only view of one stored bookmark: its app, issue and object ids, free data text, timestamp
 * and type, plus the sync id and user from Synchronizable.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IBookmark extends Wrapper, Synchronizable {
    String getAppId();
    int getId();
    Long getIssueId();
    Long getObjectId();

    /**
     * The bookmarked page or article.
     */
    Wrapper getObject(Context context);

    String getData();
    Date getTimestamp();
    BookmarkType getType();
}
