/*
 * Per-issue local flags for readable, downloaded and previewed, held as Boolean and so possibly
 * null; setters return the interface type, allowing chained calls before commit.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface ILocalIssueProperties extends Wrapper {
    Long getIssueId();

    Boolean isReadable();
    ILocalIssueProperties setReadable(Boolean readable);

    Boolean isDownloaded();
    ILocalIssueProperties setDownloaded(Boolean downloaded);

    Boolean isPreviewed();
    ILocalIssueProperties setPreviewed(Boolean previewed);

    void commit();
}
