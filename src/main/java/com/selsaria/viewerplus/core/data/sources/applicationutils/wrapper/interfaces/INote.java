/*
 * A user note on a page or article of an issue. It has editable data text and display mode, fixed
 * note and content types, and a position for punctual notes. Notes sync, show among saved items
 * and sort against each other.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface INote extends Wrapper, Synchronizable, ISavedItem, Comparable<INote> {
    int getId();
    Long getIssueId();
    Long getObjectId();
    String getAppId();

    String getData();
    void setData(String data);

    NoteType getNoteType();
    NoteContentType getNoteContentType();
    NoteDisplayMode getDisplayMode();
    void setDisplayMode(NoteDisplayMode mode);

    /**
     * Position of a punctual note, relative to the normalisation box getNormX x getNormY.
     */
    Float getX();
    Float getY();
    Float getNormX();
    Float getNormY();
    /**
     * Sets both coordinates at once from primitives. The getters return boxed Float, so unboxing a
     * null value from them throws NullPointerException.
     */
    void setXY(float x, float y);

    /**
     * The annotated page or article.
     */
    Wrapper getObject(Context context);

    Date getTimestamp();
}
