package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson fills the on and off lists. The i-prefixed lists cache the interface-typed views, or
 * hold the result of merge.
 */
public class ViewSpace implements IViewSpace {
	// "on": [],
	// "off": []

	private List<ViewSpaceElement> on = null;
	private List<ViewSpaceElement> off = null;
	private List<IViewSpaceElement> iOn = null;
	private List<IViewSpaceElement> iOff = null;

	public ViewSpace() {
	}

	public ViewSpace(List<IViewSpaceElement> iOn, List<IViewSpaceElement> iOff) {
		this.iOn = iOn;
		this.iOff = iOff;
	}

	/**
	 * Returns null when there are no 'on' entries, while getOff returns an empty list. The next
	 * caller to handle a missing list must allow for this difference.
	 */
	@Override
	public List<IViewSpaceElement> getOn() {
		if (iOn == null) {
			if (on == null)
				return null;

			iOn = new ArrayList<IViewSpaceElement>(on);
		}

		return iOn;
	}

	@Override
	public List<IViewSpaceElement> getOff() {
		if (iOff == null) {
			if (off == null)
				return new ArrayList<IViewSpaceElement>();

			iOff = new ArrayList<IViewSpaceElement>(off);
		}
		
		return iOff;
	}

	/**
	 * merge ViewSpace (the 'on' and 'off' entries of this ViewSpace come first in the merged result)
	 */
	@Override
	public IViewSpace merge(IViewSpace other) {
		// getOn may return null, so a missing 'on' list is skipped. getOff is always safe
		// here because it never returns null.
		if (other == null)
			return this;

		List<IViewSpaceElement> mergedOn = new ArrayList<>();
		List<IViewSpaceElement> mergedOff = new ArrayList<>();

		if (this.getOn() != null)
			mergedOn.addAll(this.getOn());
		if (other.getOn() != null)
			mergedOn.addAll(other.getOn());
		mergedOff.addAll(this.getOff());
		mergedOff.addAll(other.getOff());

		return new ViewSpace(mergedOn, mergedOff);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("<");
		sb.append("on:").append(getOn()).append("><");
		sb.append("off:").append(getOff());
		sb.append(">");

		return sb.toString();
	}
}
