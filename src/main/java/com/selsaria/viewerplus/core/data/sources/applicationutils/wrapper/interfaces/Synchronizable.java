package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

/**
 * A saved user object that can be synchronized, identified by its synch id.
 */
public interface Synchronizable {
    String getSynchId();
    void setSynchId(String synchId);

    String getUserId();
    void setUserId(String userId);

    /**
     * Set as a long, while the implementing interfaces read it back as a Date.
     */
    void setTimestamp(long timestamp);
}
