package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * Reader layout of one issue: reading directions and pages shown per orientation.
 */
public interface IIssueReaderProperties {
    Long getIssueId();

    int getHDirection();

    int getVDirection();

    /**
     * Pages shown at once in landscape; getNumPagesPortrait gives the portrait count.
     */
    int getNumPagesLandscape();

    int getNumPagesPortrait();
}
