package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * One name/value property of an issue; getId is the issue id.
 */
public interface IIssueProperties {
    /**
     * The issue id, not a property id; an issue with several properties has several rows sharing
     * it.
     */
    Long getId();

    String getName();

    String getValue();
}
