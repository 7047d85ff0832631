/*
 * Describes a set of pages by its id and the positions of its first and last page.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IPageSet
{

    Long getId();

    int getFirstPagePosition();

    int getLastPagePosition();
}
