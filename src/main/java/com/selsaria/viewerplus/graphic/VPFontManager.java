/*
 * Process-wide cache of Typefaces loaded from the vpfonts asset folder. It is created on the first
 * getInstance call and keyed by file name without its .ttf suffix.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VPFontManager {

    private static VPFontManager fontManager;

    /**
     * Example: an asset vpfonts/Serif-Bold.ttf is stored under "Serif-Bold"; a name without .ttf
     * keeps its full name as key.
     */
    private Map<String, Typeface> fonts = new HashMap<>();


    public static VPFontManager getInstance(Context context) {
        if (fontManager != null) {
            return fontManager;
        } else {
            // Only the first caller's Context is used; later contexts are ignored.
            fontManager = new VPFontManager(context);
            return fontManager;
        }
    }

    private VPFontManager(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("vpfonts");//get the names of the files under the directory
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < files.length; i++) {
            try {
                Typeface typeface = Typeface.createFromAsset(assetManager, "vpfonts" + "/" + files[i]);
                fonts.put(files[i].replace(".ttf", ""), typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public Typeface getTypeFace(String fontFamily) {
        // Returns null for an unknown name.
        return fonts.get(fontFamily);
    }

}
