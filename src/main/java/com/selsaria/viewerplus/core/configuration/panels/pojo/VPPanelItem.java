package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;
import java.util.Map;

/**
 * One entry of an "APP" panel: an image (drawable resource or PNG in the resources dir), a
 * localized label and the action parameters (e.g. "androidPackageName").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelItem {

    String imageName;
    String imageResName;
    Map<String, String> label;
    /**
     * Values are Objects, so parameters need not be strings.
     */
    Map<String, Object> actionParameters;

    public VPPanelItem() {
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageResName() {
        return imageResName;
    }

    public void setImageResName(String imageResName) {
        this.imageResName = imageResName;
    }

    /**
     * Has no getter; the label is read through getLocalizedLabel.
     */
    public void setLabel(Map<String, String> label) {
        this.label = label;
    }

    /**
     * Same rule as VPPanel.getLocalizedLabel: the default locale's language, else "DEFAULT_LANG".
     */
    public String getLocalizedLabel() {
        // Also returns null when neither the current language nor DEFAULT_LANG has an entry.
        if (label == null)
            return null;
        // Uses the language code only, so fr_CA and fr_FR both read the "fr" entry.
        String currentLang = Locale.getDefault().getLanguage();
        if (label.get(currentLang) != null)
            return label.get(currentLang);

        // Fallback entry used when the map has no entry for the current language.
        return label.get("DEFAULT_LANG");
    }

    public Map<String, Object> getActionParameters() {
        return actionParameters;
    }

    public void setActionParameters(Map<String, Object> actionParameters) {
        this.actionParameters = actionParameters;
    }
}
