package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One item of an extra's JSON definition. Jackson fills the private fields through the getters'
 * property names; unknown keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraData
{
    //region Variables
    private long id;
    private String baseUri;
    private String fileName;
    private String filePath;
    private String indexFile;
    /**
     * Accepts the JSON key isAsset as well as asset, the name Jackson derives from isAsset().
     */
    @JsonAlias("isAsset")
    private boolean asset;
    private String caption;
    private String text;
    //endregion

    public ExtraData()
    {
    }

    /**
     * Area id of a grouped item, on the same page.
     */
    public long getId()
    {
        // 0 when the JSON has no id, since the field is a primitive long.
        return id;
    }

    /**
     * Remote base URL (or a mailto: link), joined to the file name as is.
     */
    public String getBaseUri()
    {
        return baseUri;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getIndexFile()
    {
        return indexFile;
    }

    public boolean isAsset()
    {
        return asset;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getText()
    {
        return text;
    }
}
