package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The extras files already downloaded for an issue (extras_downloaded.sqlite), keyed by page
 * position.
 */
public interface IDownloadedExtrasDataSource {
    Map<Integer, List<String>> getAllFiles(Object issueId);

    Map<Integer, List<String>> getFileWhereId(Object issueId, Object fileId);

    /**
     * Same page-position-to-files shape as getAllFiles, so a map read from the downloadable source
     * can be passed here.
     */
    boolean addFiles(Object issueId, Map<Integer, List<String>> files);

    boolean deleteFiles(Object issueId, Map<Integer, List<String>> files);
}
