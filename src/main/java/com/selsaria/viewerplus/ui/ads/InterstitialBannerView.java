/*
 * Squared banner overlay inflated from its layout: a BannerView, a close button and a transparent
 * view. Callers attach their own click handlers to each of the three parts through the setters,
 * and showSquaredBanner reveals the close button and the transparent view; no state is kept beyond
 * the three view references.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;

public class InterstitialBannerView extends RelativeLayout {

    private BannerView bannerView;
    private ImageView closeToolbarSquareBanner;
    private View transparentView;

    public InterstitialBannerView(Context context) {
        super(context);
        init(context);
    }

    public InterstitialBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InterstitialBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_banner_squared, this);

        bannerView = (BannerView) findViewById(R.id.banner_toolbar_squared);
        closeToolbarSquareBanner = (ImageView) findViewById(R.id.close_banner_toolbar_squared);
        transparentView = findViewById(R.id.view_transparent);
    }

    public void setCloseClickListener(OnClickListener onClickListener) {
        closeToolbarSquareBanner.setOnClickListener(onClickListener);
    }

    public void setTransparentViewClickListener(OnClickListener onClickListener) {
        transparentView.setOnClickListener(onClickListener);
    }

    public void setOnBannerClickListener(OnClickListener onClickListener) {
        bannerView.setOnClickListener(onClickListener);
    }

    /**
     * Only the close button and the transparent view change visibility; the banner's own
     * visibility stays as the layout sets it.
     */
    public void showSquaredBanner(){
        closeToolbarSquareBanner.setVisibility(VISIBLE);
        transparentView.setVisibility(VISIBLE);
    }

    public boolean hasBanner(){
        return bannerView.hasBanner();
    }
}
