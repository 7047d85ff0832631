/*
 * Declares storage operations for three kinds of annotation data. Highlights can be added,
 * replaced in bulk, updated, listed and deleted, with deletes scoped by id, by issue, or by type
 * with issue or reference id. Paths can be read per page, per issue grouped under Long keys, or by
 * id, and can be added and deleted. Highlighted items and the catalog issues that have highlights
 * can be listed. Most ids are typed as Object.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;
import java.util.Map;

public interface IMarkerDataSource {
    //<editor-fold desc="Highlights">
    boolean addHighlight(IHighlight highlight);
    boolean addOrReplaceHighlights(List<IHighlight> markers);
    boolean updateHighLight(IHighlight highlight);
    List<IHighlight> getHighlights(Object issueId);
    List<IHighlight> getAllHighlights();
    /**
     * Narrows the result of the single-argument overload to one page of the issue.
     */
    List<IHighlight> getHighlights(Object issueId, Object pageId);
    boolean deleteAllHighlights(Object issueId);
    boolean deleteHighlight(Object id);
    boolean deleteHighlightsWhereTypeAndIssueId(HighlightType type, Object issueId);
    boolean deleteHighlightsWhereTypeAndReferenceId(HighlightType type, Object referenceId);
    //</editor-fold>

    //<editor-fold desc="Paths">
    List<IPath> getPaths(Object issueId, Object pageId);
    List<IPath> getAllPaths();
    /**
     * Unlike getPaths, this gathers every path of the issue into lists grouped by a Long key.
     */
    Map<Long, List<IPath>> getPathsForIssue(Object issueId);
    IPath getPathForId(Object id);
    boolean deletePaths(Object issueId, Object pageId);
    boolean deleteAllPaths(Object issueId);
    /**
     * Returns an int, whereas the other writes here return a boolean.
     */
    int addPath(IPath iPath);
    boolean deletePath(IPath iPath);
    //</editor-fold>

    //<editor-fold desc="HighlightedItems">
    List<IHighlightedItem> getHighlightedItems(Long issueId);
    List<ICatalogItem> getHighlightedIssues();
    //</editor-fold>
}
