/*
 * One banner entry: a position kept as a raw string, a type, a duration, a version and optional
 * action, definition and view space objects. getPosition converts the string to a BannerPosition
 * on every call. getFileName takes its name from the definition when the definition has one, and
 * otherwise uses the raw position string.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IDefinition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

public class Banner implements IBanner {
	String position = "";
	/**
	 * -1 is the duration when none has been set.
	 */
	int duration = -1;
	String type = "";
	Action action = null;
	int version = 0;
	Definition definition = null;
	ViewSpace viewSpace = null;

	@Override
	public BannerPosition getPosition() {
		// An unrecognised position, including the default empty string, gives
		// BannerPosition.UNKNOWN.
		return BannerPosition.getFromString(position);
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public IAction getAction() {
		return action;
	}

	@Override
	public IDefinition getDefinition() {
		return definition;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public IViewSpace getViewSpace() {
		return viewSpace;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		// Prints duration, position, type, version and action only; the definition and view space
		// are left out.
		sb.append("duration: ").append(duration).append("\n");
		sb.append("position: ").append(position).append("\n");
		sb.append("type: ").append(type).append("\n");
		sb.append("version: ").append(version).append("\n");
		sb.append("action: ").append(action).append("\n");
		sb.append("-----------------------------").append("\n");

		return sb.toString();
	}

	@Override
	public String getFileName() {
		// For example, if the definition has the file name "promo.png", that name is returned.
		// With no definition, or a definition without a file name, the result is the position
		// string, such as "promoBox".
		if (definition != null && definition.getFileName() != null) {
			return definition.getFileName();
		}

		return position;
	}

	@Override
	public int getDuration() {
		return duration;
	}
}
