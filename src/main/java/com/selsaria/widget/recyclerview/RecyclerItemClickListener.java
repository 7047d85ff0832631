/*
 * Turns single taps on a RecyclerView into item clicks. Every intercepted touch event goes to a
 * gesture detector, which is created on the first event from the view's context. A single tap-up
 * finds the child under the touch point and passes it, with its adapter position, to the
 * subclass's onItemClick.
 */
package com.selsaria.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	GestureDetector mGestureDetector;

	public abstract void onItemClick(View view, int position);

	@Override
	public boolean onInterceptTouchEvent(final RecyclerView view, MotionEvent e) {
		if(mGestureDetector == null) {
			mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					Log.d(RecyclerItemClickListener.class.getSimpleName(), "onSingleTapUp");

					View childView = view.findChildViewUnder(e.getX(), e.getY());
					if(childView != null) {
						int adapterPosition = view.getChildAdapterPosition(childView);
						onItemClick(childView, adapterPosition);
					}

					return true;
				}
			});
		}
		mGestureDetector.onTouchEvent(e);

		// Returning false leaves the event to the children, so scrolling and their own handlers
		// still work.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean b) {

	}

}
