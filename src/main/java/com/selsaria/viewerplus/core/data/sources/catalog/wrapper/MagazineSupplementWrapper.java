/*
 * Exposes a row linking a parent magazine id to a supplement magazine id and an application name,
 * reading each by casting the map value and returning the same map from unwrap.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineSupplement;

import java.util.Map;

public class MagazineSupplementWrapper implements IMagazineSupplement{
	
	Map<String, Object> map;
	
	public MagazineSupplementWrapper(Map<String, Object> row) {
		super();
		this.map = row;
	}

	@Override
	public String getParentMagazineId() {
		return (String)map.get("parent_magazine_id");
	}

	@Override
	public String getSupplementMagazineId() {
		return (String)map.get("supplement_magazine_id");
	}

	@Override
	public String getApplicationName() {
		return (String)map.get("application_name");
	}
	
	@Override
	public Map<String, Object> unwrap() {
		return this.map;
	}

}
