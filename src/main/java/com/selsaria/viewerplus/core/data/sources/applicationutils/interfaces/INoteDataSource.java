/*
 * Declares storage for notes: lookup of a single note by id, and per-issue maps keyed by object
 * id, filtered by note type or by display mode. It also covers add, update, and delete at note,
 * object or issue level, plus listings of noted objects per issue and of the issues that have
 * notes.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;
import java.util.Map;

/**
 * Contract for notes and the issues that have them.
 */
public interface INoteDataSource {
    INote getNote(Object noteId);
    /**
     * Notes of one issue grouped by object id.
     */
    Map<Long, List<INote>> getNotesWhereNoteType(Object issueId, String noteType);
    Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId, String displayMode);
    List<INote> getAllNotes();
    int addNote(INote note);
    boolean updateNote(INote note);
    boolean deleteNote(Object noteId);
    boolean deleteNotes(Object issueId, Object objectId, String noteType);
    boolean deleteAllNotes(Object issueId);
    List<INote> getObjectsWithNotes(Object issueId);
    List<INote> getObjectsWithNotes(Object issueId, String type);
    List<ICatalogItem> getIssuesWithNotes();
}
