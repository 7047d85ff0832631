/*
 * Stand-in for ParallaxRecyclerAdapter of the android-parallax-recyclerview library (served only
 * by JitPack, not by Maven Central): the members SummaryAdapter and SummaryActivity call. Row 0 is
 * the header, which scrolls at half the speed of the list; rows 1.. are the implementation's.
 */
package parallaxrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final float SCROLL_MULTIPLIER = 0.5f;

    private final List<T> mData;
    private View mHeader;
    private FrameLayout mHeaderContainer;

    public ParallaxRecyclerAdapter(List<T> data) {
        mData = data;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public void setParallaxHeader(View header, RecyclerView view) {
        mHeader = header;
        // The container clips the header while it is translated.
        mHeaderContainer = new FrameLayout(header.getContext());
        mHeaderContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderContainer.addView(header);
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mHeaderContainer.getParent() == recyclerView) {
                    mHeader.setTranslationY(-mHeaderContainer.getTop() * SCROLL_MULTIPLIER);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View header = mHeaderContainer != null ? mHeaderContainer : new View(parent.getContext());
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > 0) {
            onBindViewHolderImpl(holder, this, position - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + 1;
    }
}
