/*
 * A banner set with a name, version, weight, platform, a start and end time stored as strings, a
 * set-level action and view space, and its list of banners. The time getters pass the stored
 * strings through VPUtilities.formatDate on every call, so each call returns a new Date.
 * getBanners returns a fresh list on each call, so callers cannot change the stored list through
 * it. parseDefaultBannerTest reads a file holding a JSON array of banner sets and maps it with
 * Jackson. It returns the parsed sets typed as IBannerSet.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannerSet implements IBannerSet {
	private String setName = "";
	/**
	 * -1 is the value of version and weight when the data does not set them.
	 */
	private int version = -1;
	private int weight = -1;
	private String platform = "";
	private String startTime = null;
	private String endTime = null;
	private Action action = null;
	private List<Banner> banners = null;
	private ViewSpace viewSpace = null;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		sb.append("setName: ").append(setName).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("version: ").append(version).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("weight: ").append(weight).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("platform: ").append(platform).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("startTime: ").append(startTime).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("endTime: ").append(endTime).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("action: ").append(action).append("\n");
		sb.append("-----------------------------").append("\n");

		sb.append("\n");
		sb.append("banners: ").append(banners);
		return sb.toString();
	}

	/**
	 * Reads the whole file into a string, then parses it. Read errors are printed and leave the
	 * string null. Parse errors are printed and leave the result null, so the caller gets null
	 * rather than an exception.
	 */
	public static final List<IBannerSet> parseDefaultBannerTest(Context context, File file) {
		ObjectMapper mapper = new ObjectMapper();
		String defaultBannerConfig = null;

		try {
			InputStream is = new FileInputStream(file);
			defaultBannerConfig = VPUtilities.inputStreamToString(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		List<BannerSet> banners = null;

		try {
			banners = mapper.readValue(defaultBannerConfig, new TypeReference<List<BannerSet>>() {
			});
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// List<BannerSet> cannot be cast straight to List<IBannerSet>, so the cast passes through
		// List<?>. The same list object is returned, and it is null if parsing failed.
		return (List<IBannerSet>) (List<?>) banners;
	}

	@Override
	public String getSetName() {
		return setName;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public Date getStartTime() {
		return VPUtilities.formatDate(startTime);
	}

	@Override
	public Date getEndTime() {
		return VPUtilities.formatDate(endTime);
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public IAction getAction() {
		return action;
	}

	@Override
	public List<IBanner> getBanners() {
		// Wrapping the list hides it from callers. banners must be non-null here, or the ArrayList
		// constructor throws NullPointerException.
		return new ArrayList<IBanner>(banners);
	}

	@Override
	public IViewSpace getViewSpace() {
		return viewSpace;
	}

	@Override
	public String getPlatform() {
		return platform;
	}
}
