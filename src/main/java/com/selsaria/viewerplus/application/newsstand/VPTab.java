package com.selsaria.viewerplus.application.newsstand;

/**
 * A tab of a tabbed newsstand screen: the text shown and the tag that identifies it.
 */
public class VPTab {

    private String mText;
    private String mTag;

    /**
     * Neither value is checked, so both may be null.
     */
    public VPTab(String text, String tag) {
        mText = text;
        mTag = tag;
    }

    public String getText() {
        return mText;
    }

    public String getTag() {
        return mTag;
    }
}
