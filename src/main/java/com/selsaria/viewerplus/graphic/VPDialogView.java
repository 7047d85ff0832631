/*
 * Dialog frame layout with a title bar, which holds a title and left and right view containers,
 * plus a content container. init inflates the frame and caches those containers. The XML
 * constructor then inflates optional layouts, named by three custom attributes, into them. The
 * public methods let code add views or set the title later.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class VPDialogView extends LinearLayout {

    TextView title;
    /**
     * Containers for extra views placed beside the title, filled from XML attributes or by the add
     * methods.
     */
    LinearLayout leftTitleButtons, rightTitleButtons;
    LinearLayout content;

    private void init() {
        // Attaches the inflated frame as children of this layout so the findViewById lookups below
        // succeed.
        inflate(getContext(), R.layout.view_vpdialog, this);

        title = (TextView) findViewById(R.id.dialog_reader_title);
        leftTitleButtons = (LinearLayout) findViewById(R.id.dialog_reader_title_left_view);
        rightTitleButtons = (LinearLayout) findViewById(R.id.dialog_reader_title_right_view);
        content = (LinearLayout) findViewById(R.id.dialog_reader_content_view);
        // Swallow clicks on the title bar
        findViewById(R.id.dialog_reader_title_bar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public VPDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, since the layouts below are inflated into containers it looks up.
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VPDialogView);
        // A resource id of 0 means the attribute is absent, and that slot is left empty.
        int layoutLeft = a.getResourceId(R.styleable.VPDialogView_leftTitleLayout,0);
        int layoutRight = a.getResourceId(R.styleable.VPDialogView_rightTitleLayout,0);
        int contentLayout = a.getResourceId(R.styleable.VPDialogView_contentLayout,0);
        Log.d("VPDialogView","layoutLeft =" + layoutLeft);
        Log.d("VPDialogView","layoutRight =" + layoutRight);
        Log.d("VPDialogView","content =" + contentLayout);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if( layoutLeft != 0){
            // Passing the container as root attaches the inflated views to it.
            inflater.inflate(layoutLeft,leftTitleButtons);
        }
        if( layoutRight != 0){
            inflater.inflate(layoutRight,rightTitleButtons);
        }
        if(contentLayout != 0){
            inflater.inflate(contentLayout,content);
        }
        // Recycled only after all ids are read.
        a.recycle();
    }

    public VPDialogView(Context context) {
        super(context);
        init();
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void addViewToLeftOfTitle(View view) {
        // Appends after any views already there, including those inflated from XML.
        leftTitleButtons.addView(view);
    }

    public void addViewToRightOfTitle(View view) {
        rightTitleButtons.addView(view);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        content.addView(view, params);
    }


}
