/*
 * Pages app-link panel items four at a time, each page being an inflated grid of four cover and
 * label pairs. getCount gives the number of pages, and instantiateItem fills one page's slots from
 * getVPPanelItem, which returns null past the end so that unused slots are hidden. Each filled
 * cover opens a store link for its item's Android package name. Pages are added to and removed
 * from the container directly, and the page view itself is the key object the ViewPager tracks.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.List;

public class SmartphoneAppViewPagerAdapter extends PagerAdapter {

    public static final String MODE_ICON = "icon";
    private List<VPPanelItem> items;


    public SmartphoneAppViewPagerAdapter(Context context, List<VPPanelItem> items) {
        this.items = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page holds up to four items
        int i1 = position*4;
        VPPanelItem vpPanelItem1 = getVPPanelItem(i1);
        VPPanelItem vpPanelItem2 = getVPPanelItem(i1 +1);
        VPPanelItem vpPanelItem3 = getVPPanelItem(i1 +2);
        VPPanelItem vpPanelItem4 = getVPPanelItem(i1 +3);

        // Inflated with a null root, so the template's root layout params are not resolved against
        // the container before the view is added below.
        View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.template_smartphone_icons_container, null);
        ImageView cover1 = (ImageView) layout.findViewById(R.id.cover_1);
        ImageView cover2 = (ImageView) layout.findViewById(R.id.cover_2);
        ImageView cover3 = (ImageView) layout.findViewById(R.id.cover_3);
        ImageView cover4 = (ImageView) layout.findViewById(R.id.cover_4);
        TextView label1 = (TextView) layout.findViewById(R.id.label_1);
        TextView label2 = (TextView) layout.findViewById(R.id.label_2);
        TextView label3 = (TextView) layout.findViewById(R.id.label_3);
        TextView label4 = (TextView) layout.findViewById(R.id.label_4);
        // With nine items, page 2 fills only slot 1 and hides the other three pairs; GONE slots
        // take no space.
        if (vpPanelItem1 != null)
            setItem(vpPanelItem1, cover1, label1);
        else
            setVisibility(View.GONE, cover1, label1);

        if (vpPanelItem2 != null)
            setItem(vpPanelItem2, cover2, label2);
        else
            setVisibility(View.GONE, cover2, label2);
        if (vpPanelItem3 != null)
            setItem(vpPanelItem3, cover3, label3);
        else
            setVisibility(View.GONE, cover3, label3);
        if (vpPanelItem4 != null)
            setItem(vpPanelItem4, cover4, label4);
        else
            setVisibility(View.GONE, cover4, label4);


        container.addView(layout);
        return layout;
    }

    /**
     * Each cover opens a store link and gets its image from a named drawable if one is set, or
     * else from a PNG decoded synchronously from the resources directory.
     */
    private void setItem(final VPPanelItem item, final ImageView cover, TextView label) {
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is captured as final, so each cover keeps its own package name.
                String storeName = (String) item.getActionParameters().get("androidPackageName");
                VPActionsUtils.actionStoreLink(cover.getContext(), storeName);
            }
        });

        if (item.getImageResName() != null)
            cover.setImageResource(VPUtilities.getDrawableResourceFromName(item.getImageResName(), VPApplication.staticContext));
        else
            cover.setImageBitmap(BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getResourcesDir() + File.separator + item.getImageName() + ".png"));

        label.setText(item.getLocalizedLabel());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Pages are the item count divided by four, rounded up, and 0 for a null or empty list.
        if (items!= null) {
            if(items.size() == 0)
                return 0;
            if (items.size()==1)
                return 1;
            // Example with nine items: page is 2.25 and m is 2 from integer division, so the 0.25
            // remainder adds one page, giving 3; with eight items the remainder is 0 and the
            // result is 2.
            float page = items.size() / 4f;
            float m = items.size() / 4;
            return ((int) ((m) + (page - m > 0 ? 1 : 0)));
        }else{
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    protected MainIssueView instantiateMainIssueItem(Context container) {
        MainIssueView element = new MainIssueView(container);
        return element;
    }

    public VPPanelItem getVPPanelItem(int position) {
        // Returns null instead of throwing for a null list or an out-of-range position, which
        // instantiateItem uses to hide empty slots.
        if (items != null && items.size() > 0 && position < items.size() && position >= 0)
            return items.get(position);
        return null;
    }
    /**
     * Applies whatever visibility value is passed, not only GONE, to each view.
     */
    private void setVisibility(int gone, View... views) {
        for (int i=0; i<views.length; i++){
            views[i].setVisibility(gone);
        }
    }
}
