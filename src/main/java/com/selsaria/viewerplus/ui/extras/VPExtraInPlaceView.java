/*
 * A RelativeLayout container for extra views shown in place on a page, with a built-in close
 * button pinned to its top-right corner and hidden until setCloseButtonEnabled(true) is called. A
 * tap on that button goes through onCloseButtonClick, which subclasses may override, on to the
 * optional OnCloseButtonClickListener. The view takes its own size only from EXACTLY measure specs
 * and reports zero on every other axis, so it has a nonzero size only along axes measured EXACTLY.
 */
package com.selsaria.viewerplus.ui.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;

/**
 * 内嵌的容器View，用于在本页面静态太加载额外视图时使用，可以简单的提供一些视图处理方式（如添加关闭按钮等）
 */

public class VPExtraInPlaceView extends RelativeLayout {
    //区域的Close按钮
    private ImageView mCloseButton;

    //关闭按钮点击事件
    private OnCloseButtonClickListener mOnCloseButtonClickListener;

    /**
     * Every constructor calls init after the superclass constructor, so mCloseButton is never null
     * once construction returns.
     */
    public VPExtraInPlaceView(Context context) {
        super(context);
        init(context);
    }
    public VPExtraInPlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public VPExtraInPlaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the close button and adds it as this layout's first child; children added later draw
     * above it, which is why enabling it also brings it to the front.
     */
    private void init(Context context){
        mCloseButton = new ImageView(context);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the container rather than the tapped ImageView, so the listener receives
                // the whole block.
                onCloseButtonClick(VPExtraInPlaceView.this);
            }
        });
        mCloseButton.setImageResource(R.drawable.icon_extra_inplace_close);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(params);
        mCloseButton.setVisibility(View.GONE);
        addView(mCloseButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass still measures the children against the incoming specs; only this
        // view's own measured size is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // 只有EXACTLY时使用给定尺寸，其它情况均为0
        int finalWidth = 0;
        int finalHeight = 0;
        // Example: width EXACTLY 300 and height AT_MOST 500 give a measured size of 300 by 0,
        // since the AT_MOST branches keep the initial 0.
        switch (widthMode){
            case MeasureSpec.UNSPECIFIED:
                finalWidth = 0;
                break;
            case MeasureSpec.AT_MOST:
                break;
            case MeasureSpec.EXACTLY:
                finalWidth = width;
                break;
        }
        switch (heightMode){
            case MeasureSpec.UNSPECIFIED:
                finalHeight = 0;
                break;
            case MeasureSpec.AT_MOST:
                break;
            case MeasureSpec.EXACTLY:
                finalHeight = height;
                break;
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * 给当前的View添加关闭按钮
     * @param addCloseButton 是否添加
     */
    public void setCloseButtonEnabled(boolean addCloseButton){
        XRLog.d("setCloseButtonEnabled: " + addCloseButton);
        if(addCloseButton){
            mCloseButton.setVisibility(VISIBLE);
            // Raising the button above content children added after init keeps it visible and
            // tappable over them.
            mCloseButton.bringToFront();
        }else{
            mCloseButton.setVisibility(GONE);
        }
    }

    /**
     * 处理内置的关闭按钮点击事件
     * @param extraInPlaceView 区块的View
     */
    protected void onCloseButtonClick(VPExtraInPlaceView extraInPlaceView){
        XRLog.v("onCloseButtonClick");
        // With no listener set, a tap is logged and otherwise ignored.
        if(mOnCloseButtonClickListener != null) mOnCloseButtonClickListener.onCloseButtonClick(extraInPlaceView);
    }

    public void setOnCloseButtonClickListener(OnCloseButtonClickListener onCloseButtonClickListener){
        mOnCloseButtonClickListener = onCloseButtonClickListener;
    }

    /**
     * 区块View Close按钮点击回调
     */
    public interface OnCloseButtonClickListener{
        /**
         * Close按钮点击回调
         * @param extraInPlaceView 区块View
         */
        void onCloseButtonClick(View extraInPlaceView);
    }
}
