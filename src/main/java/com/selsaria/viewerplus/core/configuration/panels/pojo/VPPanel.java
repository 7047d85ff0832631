/*
 * Holds one panel's configuration as Jackson deserializes it, with unknown JSON properties
 * ignored: an id, an item type, magazine ids, a label per language and the panel's items.
 * getLocalizedLabel picks the label for the JVM's default language, falls back to the
 * "DEFAULT_LANG" entry, and also serves as toString. copy wraps clone, which builds a new panel
 * with its own id string, magazine id list and label map. The items list is new, but it holds the
 * same VPPanelItem objects, so changing an item is visible through both panels.
 */
package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanel {

    public static final String VP_ISSUE = "VP_ISSUE";
    public static final String VP_DEMO = "VP_DEMO";
    public static final String WEBSITE = "WEBSITE";
    public static final String APP = "APP";
    public static final String VP_SUPPLEMENTS = "VP_SUPPLEMENTS";

    String id;
    String itemType;
    List<String> magazineIds;
    Map<String,String> label;
    List<VPPanelItem> items;
    /**
     * The initializer makes a panel an edition panel when the JSON leaves this key out.
     */
    @JsonProperty(required = false)
    boolean editionPanel = true;

    public VPPanel() {
    }

    public VPPanel(String id, String itemType, boolean editionPanel, List<String> magazineIds, Map<String, String> label, List<VPPanelItem> items) {
        this.id = id;
        this.itemType = itemType;
        this.magazineIds = magazineIds;
        this.label = label;
        this.items = items;
        this.editionPanel = editionPanel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public List<String> getMagazineIds() {
        return magazineIds;
    }

    public void setMagazineIds(List<String> magazineIds) {
        this.magazineIds = magazineIds;
    }

    public Map<String, String> getLabel() {
        return label;
    }

    public String getLocalizedLabel(){
        // getLanguage yields the lowercase language code, so label keys must use that form. For
        // example, under an it_IT default locale the lookup key is "it". When "it" is absent, the
        // "DEFAULT_LANG" value is returned, or null if that key is absent too. The label map must
        // be non-null before this is called.
        String currentLang = Locale.getDefault().getLanguage();
        if(label.get(currentLang)!=null)
            return label.get(currentLang);

        return label.get("DEFAULT_LANG");
    }

    public void setLabel(Map<String, String> label) {
        this.label = label;
    }

    public List<VPPanelItem> getItems() {
        return items;
    }

    public void setItems(List<VPPanelItem> items) {
        this.items = items;
    }

    public boolean isEditionPanel() {
        return editionPanel;
    }

    public void setEditionPanel(boolean editionPanel) {
        this.editionPanel = editionPanel;
    }

    @Override
    public String toString() {
        // Returns null whenever getLocalizedLabel finds neither the current language nor
        // "DEFAULT_LANG".
        return getLocalizedLabel();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        VPPanel panel = new VPPanel();
        panel.id = new String(this.id);
        panel.magazineIds = new ArrayList<>();
        for(String id : this.magazineIds){
            panel.magazineIds.add(new String(id));
        }
        panel.itemType = new String(this.itemType);
        panel.label = new HashMap<>(this.label);
        panel.editionPanel = this.editionPanel;
        // Only the list is copied; the items are the same objects. A null list stays null.
        panel.items = this.items == null ? null : new ArrayList<>(this.items);

        return panel;
    }

    /**
     * Returns null instead of throwing when clone reports CloneNotSupportedException.
     */
    public VPPanel copy(){
        try {
            return (VPPanel) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
