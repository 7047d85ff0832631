/*
 * Holds one fixed catalog entry: a label, application and section ids, magazine ids, single-view
 * and start-up flags, and a property map. Values are set once in the constructor and returned
 * unchanged by the interface getters.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.Map;

public class CatalogKey implements ICatalogKey {

	private String label;
	private String appId;
	private String sectionId;
	private String[] magazineIds;
	private boolean isSingle;
	private boolean selectedAtStartUp;
	private boolean mainItemAtStartUp;
	/**
	 * Extra key/value settings for the entry, returned as-is by getProperties.
	 */
	private Map<String, String> mProperties;

	/**
	 * The array and map are kept by reference, not copied, so later changes by the caller show
	 * through the getters.
	 */
	public CatalogKey(String label, String appId, String sectionId, String[] magazineIds, boolean isSingle, boolean selectedAtStartUp, boolean mainItemAtStartUp, Map<String, String> properties){
		this.label = label;
		this.appId = appId;
		this.sectionId = sectionId;
		this.magazineIds = magazineIds;
		this.isSingle = isSingle;
		this.selectedAtStartUp = selectedAtStartUp;
		this.mainItemAtStartUp = mainItemAtStartUp;
		this.mProperties = properties;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getSectionId() {
		return sectionId;
	}

	@Override
	public boolean isSingleView() {
		return isSingle;
	}

	@Override
	public String[] getMagazineIds() {
		return magazineIds;
	}

	@Override
	public boolean isSelectedAtStartUp() {
		return selectedAtStartUp;
	}

	@Override
	public boolean mainItemAtStartUp() {
		return mainItemAtStartUp;
	}

	@Override
	public String toString(){
		return label;
	}

    @Override
    public Map<String, String> getProperties() {
        return mProperties;
    }
}
