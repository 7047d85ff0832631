/*
 * Wraps a list or grid in a RelativeLayout and shows a header view, plus an optional secondary
 * header, laid over the top of its scrolling content. The list gets a wrapping adapter that puts
 * one row of invisible placeholder cells first, one cell per column, as tall as both headers
 * together, so the real items start below the headers. Positions, ids and clicks are shifted back
 * by that column count before they reach the caller's adapter and listener. As the list scrolls,
 * the main header moves up at half speed and fades, while the secondary header follows the content
 * until it stops at the top. setAdapterView has to be called before the listener and adapter
 * setters, and addHeaderView before addSecondaryHeaderView.
 */
package com.selsaria.viewerplus.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class VPHeaderAbsView extends RelativeLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * The wrapped list or grid. It is null until setAdapterView is called, and the listener,
	 * adapter and header-order setters all dereference it.
	 */
	private AbsListView mAdapterView;

	private AdapterView.OnItemClickListener mClickListenerFromActivity;
	private AbsListView.OnScrollListener mScrollListenerFromActivity;

	private ListView.FixedViewInfo mMainHeaderViewInfo;
	private ListView.FixedViewInfo mSecondaryHeaderViewInfo;
	private ListAdapter mOriginalAdapter;
	private BaseAdapter mFakeAdapter;

	private int mScrollOffset;

	private int mVerticalSpacing = 0;

	/**
	 * Together these two heights set the height of a placeholder cell. The main height alone is
	 * also the furthest the secondary header moves upward.
	 */
	private int mHeaderViewHeight = 0;
	private int mSecondaryHeaderHeight = 0;
	/**
	 * When true, onScroll neither moves nor fades the main header.
	 */
	private boolean mIsFixedHeader = false;
	private boolean mBringToFront = true;
	private boolean mSecondaryHeaderViewIsAdded = false;

	public VPHeaderAbsView(Context context) {
		super(context);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void onDetachedFromWindow() {
		// Stops the source adapter from notifying the wrapper after this view leaves the window.
		if (mOriginalAdapter != null)
			mOriginalAdapter.unregisterDataSetObserver(originalAdapterDataSetObserver);
		super.onDetachedFromWindow();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mClickListenerFromActivity = listener;
		// This view becomes the list's click listener so that it can drop clicks on placeholder
		// cells and shift positions before calling the caller's listener.
		mAdapterView.setOnItemClickListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListenerFromActivity = listener;
		// This view stays the list's scroll listener so the header effects keep running; the
		// caller's listener is called from onScroll and onScrollStateChanged.
		mAdapterView.setOnScrollListener(this);
	}

	public void setAdapter(ListAdapter adapter) {
		mOriginalAdapter = adapter;
		// The wrapper is created before the observer is registered, because the observer's
		// callbacks call it.
		mFakeAdapter = new MyListAdapter();
		mOriginalAdapter.registerDataSetObserver(originalAdapterDataSetObserver);
		mAdapterView.setAdapter(mFakeAdapter);
	}

	public ListAdapter getAdapter() {
		return mOriginalAdapter;
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		// FixedViewInfo is an inner, non-static class of ListView, so a ListView instance has to
		// exist to create one.
		mMainHeaderViewInfo = (new ListView(getContext())).new FixedViewInfo();
		mMainHeaderViewInfo.view = v;
		mMainHeaderViewInfo.data = data;
		mMainHeaderViewInfo.isSelectable = isSelectable;
		
		// The header is measured first so that its measured height can size the placeholder cells.
		setupView(v);
		mHeaderViewHeight = v.getMeasuredHeight();

		// Index 0 puts the header beneath views added later until setHeaderInFront reorders them.
		// A header without an id is then given a fixed id to anchor the secondary header.
		addView(v, 0);
		// the secondary header is laid out below this id
		if (v.getId() == View.NO_ID)
			v.setId(32813737);
	}

	public void addSecondaryHeaderView(View v) {
		mSecondaryHeaderViewIsAdded = true;
		mSecondaryHeaderViewInfo = (new ListView(getContext())).new FixedViewInfo();
		mSecondaryHeaderViewInfo.view = v;
		mSecondaryHeaderViewInfo.isSelectable = true;

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
		    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Only the width and height are carried over. The BELOW rule reads the main header's id,
	    // so addHeaderView must have run first.
	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp);
	    rlp.addRule(RelativeLayout.BELOW, mMainHeaderViewInfo.view.getId());
	    v.setLayoutParams(rlp);

	    int height = v.getLayoutParams().height;
	    // Match-parent and wrap-content heights are measured to get their natural height; a fixed
	    // height such as 120 is used as it is.
	    if (height == LayoutParams.MATCH_PARENT || height == LayoutParams.WRAP_CONTENT) {
	    	v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	    	mSecondaryHeaderHeight = v.getMeasuredHeight();
	    } else {
	    	mSecondaryHeaderHeight = height;
	    }
	    addView(v);
	}

	private void setupView(View v) {
		boolean needMesaure = false;
		// Bounds that are all zero mean the view has not been laid out yet.
		needMesaure |= v.getRight() == 0 && v.getLeft() == 0 && v.getTop() == 0 && v.getBottom() == 0;
		if (v.getMeasuredHeight() == 0 || needMesaure) {
			// In that case any layout params the caller set are replaced with wrap-content ones.
			v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	public ListView.FixedViewInfo getHeaderView() {
		return mMainHeaderViewInfo;
	}

	public boolean isHeaderInFront() {
		return mBringToFront;
	}

	/**
	 * True raises the header so it draws over the list; false raises the list above the header.
	 */
	public void setHeaderInFront(boolean requesToBringInFront) {
		mBringToFront = requesToBringInFront;
		if (requesToBringInFront)
			mMainHeaderViewInfo.view.bringToFront();
		else
			mAdapterView.bringToFront();
	}

	public void setFixedHeader(boolean f) {
		mIsFixedHeader = f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Counts only the main header, not the secondary one.
	 */
	private int getTotalHeaderHeight() {
		return mHeaderViewHeight;
	}

	private int getNumColumnsCompat() {
		int numColumns;
		// From API 11 the column count is read from GridView, and any other list counts as one
		// column.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numColumns = getNumColumnsCompat11();
		} else {
			int columns = 0;
			int children = mAdapterView.getChildCount();
			if (children > 0) {
				int width = mAdapterView.getChildAt(0).getMeasuredWidth();
				if (width > 0) {
					// The count is estimated from widths, for example a list 1080 wide with a
					// first child 360 wide gives 3.
					columns = mAdapterView.getWidth() / width;
				}
			}
			// Returns -1 when there are no children or the child width is zero.
			numColumns = columns > 0? columns : -1;
		}
		return numColumns;
	}
	
	@TargetApi(11)
	private int getNumColumnsCompat11() {
		if (mAdapterView instanceof GridView) {
			GridView gv = (GridView) mAdapterView;
			return gv.getNumColumns();
		} else {
			return 1;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mAdapterView.getAdapter() != null) {
			int count = mAdapterView.getChildCount();
			int top = getTotalHeaderHeight();
			// The child at index column count is the first cell of the second visible row. With 2
			// columns, first visible item 4, row height 200, header 300 and child top 150, the
			// offset is 2*200+300-150 = 550.
			if (count > getNumColumnsCompat()) {
				View child = mAdapterView.getChildAt(getNumColumnsCompat());
				if (child != null) {
					int scrollY = (firstVisibleItem / getNumColumnsCompat()) * child.getMeasuredHeight() + top - child.getTop();
					mScrollOffset = scrollY;
				}
			}
		}
		if (mScrollListenerFromActivity != null) {
			mScrollListenerFromActivity.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Position 0 is a placeholder cell, so true means the placeholder row is still on screen.
		boolean isScrollOnTop = mAdapterView.getFirstVisiblePosition() == 0;

		if (mMainHeaderViewInfo != null && !mIsFixedHeader && isScrollOnTop) {
			if (mAdapterView.getCount() > 0) {
				double parallaxSpeed = 2l;
				float alpha;
				int translationY;
				
				// The first child's top moves below zero as the list scrolls. With a header 400
				// tall and a top of -100, the header moves -50 and its alpha becomes 0.75.
				double diff = mAdapterView.getChildAt(0).getTop();
		        translationY = (int)(diff / parallaxSpeed);
		        alpha = (float) -diff / mMainHeaderViewInfo.view.getHeight();
		        
				mMainHeaderViewInfo.view.setTranslationY(translationY);
				mMainHeaderViewInfo.view.setAlpha(1 - alpha);
			}
			if (mSecondaryHeaderViewIsAdded) {
				if (mAdapterView.getCount() > 0) {
					int paddingTop = mAdapterView.getPaddingTop();
					// The secondary header follows the content upward and stops at minus the main
					// header height. For a header 300 tall, a top of -120 gives -120 and a top of
					// -500 gives -300.
					int nulledPadding = mAdapterView.getChildAt(0).getTop() - paddingTop;
					if (nulledPadding >= -mHeaderViewHeight)
						mSecondaryHeaderViewInfo.view.setTranslationY(nulledPadding);
					else
						mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
				}
			}
		} else {
			// Once the placeholder row is off screen, the main header is hidden and the secondary
			// header is held at its top position.
			if (mMainHeaderViewInfo != null && !mIsFixedHeader) {
				if (mMainHeaderViewInfo.view.getAlpha() > 0) 
					mMainHeaderViewInfo.view.setAlpha(0);
			}
			if (mSecondaryHeaderViewIsAdded) {
				mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
			}
		}
	}

	public void removeHeaderView() {
		if (mMainHeaderViewInfo != null) {
			removeView(mMainHeaderViewInfo.view);
			// The source adapter goes back on the list, so the placeholders disappear and
			// onItemClick stops shifting positions.
			mAdapterView.setAdapter(mOriginalAdapter);
		}
	}

	/**
	 * Puts one placeholder cell per column in front of the source adapter's items and maps every
	 * other position back by the column count.
	 */
	public class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An empty source gives a count of zero, so no placeholder row is shown without real
			// items.
			if (mOriginalAdapter == null)
				return 0;
			// Extra leading items act as placeholders for the header
			if (mOriginalAdapter.getCount() > 0)
				return mOriginalAdapter.getCount() + getNumColumnsCompat();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			if (mOriginalAdapter == null)
				return null;
			if (position < getNumColumnsCompat())
				return null;
			// With 3 columns, position 5 maps to source position 2.
			return mOriginalAdapter.getItem(position - getNumColumnsCompat());
		}

		@Override
		public long getItemId(int position) {
			if (mOriginalAdapter == null)
				return 0;
			if (position < getNumColumnsCompat())
				return AdapterView.INVALID_ROW_ID;
			return mOriginalAdapter.getItemId(position - getNumColumnsCompat());
		}

		@Override
		public int getItemViewType(int pos) {
			// Placeholder cells report ITEM_VIEW_TYPE_IGNORE so the list does not recycle them.
			// All real items share type 1.
			if (pos < getNumColumnsCompat()) {
				return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			} else {
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < getNumColumnsCompat()) {
				if (convertView == null) {
					convertView = new LinearLayout(getContext());
					// INVISIBLE still takes up space, so the cell reserves room for both headers,
					// and the first real row starts below them.
					int height = mHeaderViewHeight + mSecondaryHeaderHeight;
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
					convertView.setLayoutParams(lp);
					convertView.setVisibility(View.INVISIBLE);
				}
			} else {
				int shiftedPosition = position - getNumColumnsCompat();
				convertView = mOriginalAdapter.getView(shiftedPosition, convertView, parent);
			}
			return convertView;
		}
	}

	/**
	 * Passes change and invalidation events from the source adapter on to the wrapper so the list
	 * refreshes.
	 */
	DataSetObserver originalAdapterDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mFakeAdapter.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mFakeAdapter.notifyDataSetInvalidated();
		}
	};

	public void setAdapterView(AbsListView adapterView) {
		mAdapterView = adapterView;
		// Turns off overscroll for the list.
		mAdapterView.setOverScrollMode(OVER_SCROLL_NEVER);
		addView(mAdapterView);
		mAdapterView.setOnScrollListener(this);
		// One Rect is allocated here and reused for every touch event.
		final Rect globalVisibleRect = new Rect();
		mAdapterView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are forwarded only while the placeholder row is visible and the touch
				// falls inside the header's visible rectangle. A main header must be added before
				// any touch reaches the list.
				mMainHeaderViewInfo.view.getGlobalVisibleRect(globalVisibleRect);
				if (mAdapterView.getFirstVisiblePosition() == 0) {
					if (globalVisibleRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						mMainHeaderViewInfo.view.dispatchTouchEvent(event);
					}
				}
				// Returning false lets the list still handle the same event for scrolling and item
				// clicks.
				return false;
			}
		});
	}

	private void init(Context context) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListenerFromActivity != null) {
			mScrollListenerFromActivity.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mClickListenerFromActivity != null) {
			// The offset is the column count while the wrapper is installed and 0 after
			// removeHeaderView.
			int offset = mAdapterView.getAdapter() != mOriginalAdapter ? getNumColumnsCompat() : 0;
			// Placeholder cells have no source row.
			if (position < offset)
				return;
			// With 2 columns, position 5 reaches the caller as 3. The id is passed unchanged
			// because the wrapper already looked it up at the shifted position.
			mClickListenerFromActivity.onItemClick(parent, view, position - offset + 0, id);
		}
	}
}
