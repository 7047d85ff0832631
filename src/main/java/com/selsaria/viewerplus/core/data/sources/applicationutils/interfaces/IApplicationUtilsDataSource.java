/*
 * Combines the binder, bookmark, purchase, marker, note, screen capture, digitest and local issue
 * properties data source contracts into one interface.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

public interface IApplicationUtilsDataSource extends
        IBinderDataSource,
        IBookmarkDataSource,
        IPurchaseDataSource,
        IMarkerDataSource,
        INoteDataSource,
        IScreenCaptureDataSource,
        IDigitestDataSource,
        ILocalIssuePropertiesDataSource {

}
