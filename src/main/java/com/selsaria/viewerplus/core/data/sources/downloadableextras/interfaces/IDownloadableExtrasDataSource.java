package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The extras an issue offers for download (extras.sqlite), keyed by page position.
 */
public interface IDownloadableExtrasDataSource {
    /**
     * The extras files of each page, keyed by page position, the same keys as getAllPages.
     */
    Map<Integer, List<String>> getAllFiles(Object issueId);

    /**
     * Bytes of each page's extras, keyed by page position.
     */
    Map<Integer, Long> getAllPages(Object issueId);
}
