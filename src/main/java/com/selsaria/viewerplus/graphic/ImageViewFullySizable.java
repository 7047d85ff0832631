package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Similar to ImageView, that stretches or shrinks depends on the parent width/height.
 * The ratio and quality of the image is kept as original.
 * <br>For example, if we have a parent with width 100 and height
 *   <br>200, and an image with 5 x 10, this image will be stretched
 *   <br>to 100 x 200 when we populate it in the parent.
 */
public class ImageViewFullySizable extends ImageView{

    /**
     * Constructor
     * @param context Application context
     */
    public ImageViewFullySizable(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context Application context
     * @param setAttr Attribute set
     */
    public ImageViewFullySizable(Context context, AttributeSet setAttr) {
        super(context, setAttr);
    }

    /**
     * Constructor
     * @param context Application context
     * @param setAttr Attribute set
     * @param defStyle default style
     */
    public ImageViewFullySizable(Context context, AttributeSet setAttr, int defStyle) {
        super(context, setAttr, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable there is no aspect ratio, so default measuring is used.
        Drawable d = getDrawable();
        if(d != null){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int mCurrentDrawableWidth = d.getIntrinsicWidth();
            int mCurrentDrawableHeight = d.getIntrinsicHeight();
            // A zero height would cause a division by zero in the ratio test, so default measuring
            // is used.
            if (height == 0 || mCurrentDrawableHeight == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The available box is fitted to the drawable's aspect ratio. For a 300x200 box and a
            // 4x2 drawable, the ratio is 2; 1.5 is not greater than 2, so the height becomes
            // ceil(300/2) = 150.
            float ratio = (float) mCurrentDrawableWidth / mCurrentDrawableHeight;
            if(width/(float)height > ratio){
                // When the box is relatively wider than the image, the width is shrunk to match
                // the height.
                width = (int) Math.ceil((float) height * ratio);
            }else{
                // ceil rounds up, so the image is never cut short by a pixel.
                height = (int) Math.ceil((float) width / ratio);
            }
            setMeasuredDimension(width,height);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
