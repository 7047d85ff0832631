package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.util.List;
import java.util.Map;

/**
 * A source of saved user objects that can be synchronized, keyed by their synch id.
 */
public interface ISyncSource {
    /**
     * One call per change, so the source can track what must be synchronized.
     */
    void onSynchronizableCreated(Synchronizable synchronizable);

    void onSynchronizableUpdated(Synchronizable synchronizable);

    void onSynchronizableDeleted(Synchronizable synchronizable);

    List<Synchronizable> listSavedSynchronizables();

    /**
     * Holds the same objects as listSavedSynchronizables, keyed by synch id.
     */
    Map<String, Synchronizable> listSavedSynchronizablesAsMap();
}
