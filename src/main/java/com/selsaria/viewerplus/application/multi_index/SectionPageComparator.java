/*
 * Orders sections by ascending first page, so a section starting on page 3 sorts before one
 * starting on page 12.
 */
package com.selsaria.viewerplus.application.multi_index;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.Comparator;

public class SectionPageComparator implements Comparator<ISection> {

    @Override
    public int compare(ISection left, ISection right) {
        return (Integer.valueOf(left.getFirstPage()).compareTo(Integer.valueOf(right.getFirstPage())));
    }
}
