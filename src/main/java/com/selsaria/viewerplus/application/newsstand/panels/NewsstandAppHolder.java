/*
 * Binds a configured panel item that links to another app into the same small-thumbnail layout
 * used for issues. setItem takes the cover from a named drawable resource when one is given, or
 * else decodes a PNG from the file manager's resources directory. It then hides the tag and
 * progress views, sets the localized label and wires a click that opens a store link for the
 * item's Android package name.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;

public class NewsstandAppHolder extends RecyclerView.ViewHolder {
    public ImageView cover;
    public TextView label;
    public TextView issueTag;
    public View progress;
    VPConfiguration vpConf;
    VPPanelItem item;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private View view;

    public NewsstandAppHolder(View v) {
        super(v);
        view = v;
        vpConf = VPApplication.getInstance().getVPConfiguration();
        cover = (ImageView) v.findViewById(R.id.cover);
        label = (TextView) v.findViewById(R.id.label);
        issueTag = (TextView) v.findViewById(R.id.cover_tag);
        progress = v.findViewById(R.id.cover_progress_bar);
    }

    public void setItem(VPPanelItem item) {
        this.item = item;
        // Example: an image name of "logo" is read from the resources directory as logo.png,
        // decoded synchronously on the calling thread; if decoding fails, decodeFile returns null
        // and the cover is left empty.
        if (item.getImageResName() != null)
            cover.setImageResource(VPUtilities.getDrawableResourceFromName(item.getImageResName(), VPApplication.staticContext));
        else
            cover.setImageBitmap(BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getResourcesDir() + File.separator + item.getImageName() + ".png"));
        cover.setBackgroundResource(R.drawable.transparent_bg_resource);
        // Always hidden, since app entries carry no purchase or download state.
        issueTag.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        label.setText(item.getLocalizedLabel());

        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's field at click time, so after recycling the click uses the
                // most recently bound item; the value under "androidPackageName" is cast to String
                // and passed to the store-link action.
                String storeName = (String) NewsstandAppHolder.this.item.getActionParameters().get("androidPackageName");
                VPActionsUtils.actionStoreLink(view.getContext(), storeName);
            }
        });
    }

    public VPPanelItem getItem() {
        return item;
    }

    public View getView() {
        return view;
    }

}
