/*
 * Shows one thumbnail per issue page in a RecyclerView, loading each image from the raster file
 * the file manager names for that page. Tapping a thumbnail broadcasts a go-to-page request. The
 * request carries the current app id along with the page's issue id, page id and position.
 */
package com.selsaria.viewerplus.ui.index.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;

public class ImageIndexAdapter extends
		RecyclerView.Adapter<ImageIndexAdapter.ViewHolder> {

	private List<IPage> objects;

	public ImageIndexAdapter(List<IPage> objects) {
		this.objects = objects;
	}

	@Override
	public ImageIndexAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.view_index_article_page, null);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		File file = VPApplication
				.getInstance()
				.getFileManager()
				.getIssuePageRaster(objects.get(position).getIssueId(), "30",
						objects.get(position).getPosition());

		String path = file.getAbsolutePath();
		// The placeholder is set first so that a recycled holder does not keep showing the
		// previous page's image while the loader fetches this one.
		holder.imageView.setImageResource(R.drawable.issue_placeholder);
		// The image loader takes a URI rather than a plain path, so the absolute file path gets a
		// file scheme prefix.
		ImageLoader.getInstance().displayImage("file://" + path,
				holder.imageView);
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is picked with the position captured when this holder was bound.
				GotoPageReceiver.sendBroadcast(v.getContext(),
						VPApplication.getInstance().getIssueManager()
								.getCurrentAppId(), objects.get(position)
								.getIssueId(), objects.get(position).getId(),
						objects.get(position).getPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return objects.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView imageView;

		public ViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView
					.findViewById(R.id.image_index_article_page);
		}
	}
}
