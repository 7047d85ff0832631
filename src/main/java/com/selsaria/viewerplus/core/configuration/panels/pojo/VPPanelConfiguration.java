/*
 * Top-level panel configuration read by Jackson, with unknown keys ignored: the panel list, a
 * start index and a version number. defaultConfigurationVersion starts at 1 and has no setter, so
 * it keeps that value unless code in this class changes it.
 */
package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelConfiguration {

    List<VPPanel> panels;
    int startIndex;
    int version;
    int defaultConfigurationVersion = 1;

    public void setVersion(int version){
        this.version = version;
    }

    public int getVersion(){
        return version;
    }

    public int getDefaultConfigurationVersion(){
        return defaultConfigurationVersion;
    }

    public void setStartIndex(int startIndex){
        this.startIndex = startIndex;
    }

    public int getStartIndex(){
        return startIndex;
    }

    public void setPanels(List<VPPanel> panels){
        this.panels = panels;
    }

    public List<VPPanel> getPanels(){
        return panels;
    }
}
