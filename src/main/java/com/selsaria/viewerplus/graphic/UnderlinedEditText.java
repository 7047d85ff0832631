/*
 * Edit field built on TypefacedEditText that paints a horizontal rule under every text row, like
 * lined paper. The rules fill the full height even when there are fewer lines of text.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;

import com.selsaria.viewerplus.R;

public class UnderlinedEditText extends TypefacedEditText {
    private Paint mPaint;

    public UnderlinedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UnderlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnderlinedEditText(Context context) {
        super(context);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.grey_light));
        // Top gravity keeps text rows starting at the top, so they line up with rules counted down
        // from y = 0.
        setGravity(Gravity.TOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Example: line height 40, height 300 and 2 text lines give max(2, 300/40 = 7) = 7 rules
        // at y = 40, 80 ... 280.
        int h = getLineHeight(), count = Math.max(getLineCount(), getHeight() / h);

        int startY = 0;

        Paint paint = mPaint;

        for (int i = 0; i < count; i++) {

            startY += h;

            canvas.drawLine(0, startY, getWidth(), startY, paint);
        }

        // Text is drawn after the rules so it sits on top of them.
        super.onDraw(canvas);
    }
}
