package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;

/**
 * Implemented by screens that tell the tracker and the banners which app section they show.
 */
public interface VPTrackerSectionInterface {

    VPAppSection getSectionName();
}
