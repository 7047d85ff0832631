package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A button with a text and image
 * The typeface for the text in the button is set according to the font attribute
 * defined in the resources.
 */
public class ImageTextButton extends TypefacedButton {

    /**
     * Constructor
     * @param context Application context
     * @param attrs Attribute set
     */
    public ImageTextButton(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    /**
     * Constructor
     * @param context Application context
     * */
    public ImageTextButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        // Sets a 3 px gap between the icon and the text.
        setCompoundDrawablePadding(3);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(10,10,10,10);
    }

    /**
     * Set the icon with given Position
     * @param drawable drawable resource
     * @param position the position option
     */
    public void setIcon(int drawable, Position position){
        // Each case sets one side and clears the other three, so only one icon is shown at a time.
        switch(position){
            case LEFT:
                setCompoundDrawablesWithIntrinsicBounds(drawable,0,0,0);
                break;
            case TOP:
                setCompoundDrawablesWithIntrinsicBounds(0,drawable,0,0);
                break;
            case RIGHT:
                setCompoundDrawablesWithIntrinsicBounds(0,0,drawable,0);
                break;
            case BOTTOM:
                setCompoundDrawablesWithIntrinsicBounds(0,0,0,drawable);
                break;
        }
    }

    /**
     * Position offset options defined at top, bottom, left and right
     */
    public enum Position{
        LEFT, RIGHT, TOP, BOTTOM
    }
}
