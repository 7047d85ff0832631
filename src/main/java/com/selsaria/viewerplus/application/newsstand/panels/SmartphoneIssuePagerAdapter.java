/*
 * Pages catalog issues one per page, each page a new MainIssueView bound to its item with an app
 * id chosen once in the constructor. instantiateItem adds the view to the container and returns it
 * as the page key, destroyItem removes it, and isViewFromObject matches on identity.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class SmartphoneIssuePagerAdapter extends PagerAdapter {

    private List<ICatalogItem> items;
    String appId;


    public SmartphoneIssuePagerAdapter(VPPanel panel,List<ICatalogItem> items) {
        this.items = items;
        // VP_DEMO panels use the first catalog credential value; all other item types use the
        // configured app id.
        if (panel.getItemType().equals("VP_DEMO")){
            appId = VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        }else{
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MainIssueView element = instantiateMainIssueItem(container.getContext());
        // Unlike getCatalogItem, this lookup is not bounds-checked and relies on ViewPager passing
        // positions below getCount.
        element.setItem(appId, items.get(position));
        container.addView(element);
        return element;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Protected and overridable, so a subclass can supply a different MainIssueView for each page.
     */
    protected MainIssueView instantiateMainIssueItem(Context container) {
        MainIssueView element = new MainIssueView(container);
        return element;
    }

    public ICatalogItem getCatalogItem(int position) {
        // Returns null for a null list or an out-of-range position.
        if(items != null && items.size()>0 && position < items.size() && position >=0)
            return items.get(position);
        return null;
    }
}
