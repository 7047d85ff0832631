/*
 * Contract for supplying a newsstand fragment's panel list, action-bar label and magazine
 * identifier.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;

import java.util.List;

public interface FragmentNewsstandPanelsConfigurator {
	List<VPPanel> getPanels();
	String getActionBarLabel();
	String magazineId();
}
