package com.selsaria.viewerplus.ui.fragments;

import android.support.v4.app.Fragment;

import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Base for screen fragments that report to the tracker; each subclass supplies a name through
 * getName.
 */
public abstract class VPFragment extends Fragment implements VPTrackerSectionInterface {

	/**
	 * Get the Name of the fragment.
	 *
	 * @return The fragment name.
	 */
	public abstract String getName();
}
