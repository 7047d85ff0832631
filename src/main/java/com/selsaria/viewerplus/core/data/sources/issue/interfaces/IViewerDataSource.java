/*
 * Declares the lookups a viewer uses to get an issue's pages, page sets and areas. The issue,
 * position and area id are untyped Object values whose expected types each implementation decides.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IViewerDataSource {

	List<IPage> getPages(Object issue);

	ArrayList<IPageSet> getIssuePageSet(Object issue);

	Map<Long, List<IArea>> getAreas(Object issue);

	List<IArea> getAreas(Object issue, Object position);

	IArea getArea(Object issue, Object areaId);

}
