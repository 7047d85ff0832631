/*
 * Declares storage operations for digitest results addressed by page id and area id. add returns
 * an int. Removal works by page and area, by issue, page and area, or for a whole issue.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;

import java.util.List;

/**
 * Contract for digitest results, one per page area.
 */
public interface IDigitestDataSource {
    IDigitest getDigitest(Object pageId, Object areaId);
    List<IDigitest> getAllDigitests();
    int addDigitest(IDigitest digitest);
    boolean updateDigitest(IDigitest digitest);
    boolean deleteDigitest(Object pageId, Object areaId);
    boolean deleteDigitests(Object issueId, Object pageId, Object areaId);
    boolean deleteAllDigitests(Object issueId);
}
