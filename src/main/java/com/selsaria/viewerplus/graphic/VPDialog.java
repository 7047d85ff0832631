/*
 * Dialog without a window title whose content is a VPDialogView; title text, title-bar side views
 * and content views are all forwarded into that view.
 */
package com.selsaria.viewerplus.graphic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class VPDialog extends Dialog {
    VPDialogView dialogView;
    public VPDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public VPDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public VPDialog(Context context) {
        super(context);
        init();
    }

    private void init(){
        // Must be requested before setContentView, which Android enforces by throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogView = new VPDialogView(getContext());
        setContentView(dialogView);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the text of the view's title, not the window title, which the no-title feature
        // hides.
        dialogView.setTitle(title);
    }

    public void addViewToLeftOfTitle(View view) {
        dialogView.addViewToLeftOfTitle(view);
    }

    public void addViewToRightOfTitle(View view) {
        dialogView.addViewToRightOfTitle(view);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Views go into the dialog view's content area instead of being added to the window.
        dialogView.addContentView(view, params);
    }
}
