package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.viewerplus.R;

/**
 * Bullets indicator view
 */
public class BulletsIndicatorView extends View{
    /**
     * One Paint is reused for every bullet; only its colour changes per bullet.
     */
    private Paint paint;
    private int parentWidth;
    private int currentBulletSelected = 0;
    private int bulletNumber = 0;
    /**
     * This is the y coordinate of the bullet centres, in pixels.
     */
    private int bulletsTopMargin = 20;
    private int selectedColor;
    private int themeColor;

    /**
     * Constructor
     * @param context Application's context
     */
    public BulletsIndicatorView(Context context){
        super(context);
        init(context);
    }

    /**
     * Constructor
     * @param context Application's context
     * @param attr The attributes for the view
     */
    public BulletsIndicatorView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Constructor
     * @param context Application's context
     * @param attr The attributes for the view
     * @param defStyle The style applied to the view
     */
    public BulletsIndicatorView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    private void init(Context context){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both colours default to resources and can be replaced later through the setters.
        selectedColor = ContextCompat.getColor(context, R.color.caption_view_bullet_selected);
        themeColor = ContextCompat.getColor(context, R.color.caption_view_bullet_unselected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBullets(canvas);
    }

    private void drawBullets(Canvas canvas) {
        // Each bullet takes 25 px, and the row is centred in the measured width; +12 moves to the
        // first centre. For example, width 200 with 4 bullets gives centres at 62, 87, 112 and
        // 137.
        int x = (parentWidth - bulletNumber * 25) / 2 + 12;
        for (int i = 0; i < bulletNumber; i++) {
            // A position outside 0..bulletNumber-1 leaves every bullet in the unselected colour.
            if (i == currentBulletSelected) {
                paint.setColor(getSelectedColor());
            } else {
                paint.setColor(getThemeColor());
            }
            // The radius of 5 px fits inside the 25 px step, so neighbouring bullets never touch.
            canvas.drawCircle(x, bulletsTopMargin, 5, paint);
            x += 25;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This records the width spec size and does not change the measured size. Bullets are laid
        // out against this value on the next draw.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Get the number of bullets
     * @return the number of bullets
     */
    public int getBulletNumber() {
        return bulletNumber;
    }

    /**
     * Set the number of bullet
     * @param bulletNumber
     */
    public void setBulletNumber(int bulletNumber) {
        // This does not invalidate the view; a redraw is only triggered by setSelectedBullet.
        this.bulletNumber = bulletNumber;
    }

    /**
     * Set the top margin of the bullets
     * @param bulletsTopMargin
     */
    public void setBulletsTopMargin(int bulletsTopMargin) {
        this.bulletsTopMargin = bulletsTopMargin;
    }

    /**
     * Get the position(0 based) of the current selected bullet
     * @return the position of the current selected bullet
     */
    public int getPosition() {
        return currentBulletSelected;
    }

    /**
     * Get the background color of selected bullet
     * @return the background color of selected bullet
     */
    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Set the background color of selected bullet
     * @param selectedColor
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /**
     * Get the background color of bullets
     * @return the background color of bullets
     */
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * Set the background color of bullets
     */
    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    /**
     * Set the position(0 based) of the current selected bullet
     * @param position
     */
    public void setPosition(int position) {
        // This only stores the position; use setSelectedBullet to redraw.
        this.currentBulletSelected = position;
    }

    /**
     * Selected the bullet with its position fo 0 based and invalidate the view.
     * @param position
     */
    public void setSelectedBullet(int position) {
        setPosition(position);
        invalidate();
    }

}
