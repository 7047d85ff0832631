/*
 * Builds one tile per page spread from a list of saved items, each treated as a page.
 * setBindedItems pairs pages into left and right slots by position parity. It decodes a "30"
 * raster thumbnail and an optional "marker" badge for each page through the inherited file
 * manager, labels the tile with the page positions, and adds it to the inherited views container.
 * Tapping a tile starts the application's reader activity with the pair's page and issue ids, an
 * alignment, and feature flags. Most flags need both the general configuration switch and its
 * binder-mode key.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.graphic.FlowLayout;
import com.selsaria.viewerplus.hearst.commons.R;
import com.selsaria.viewerplus.viewer.Reader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VPHearstSavedItemsViewGroup extends SavedItemsViewGroup
{

	public VPHearstSavedItemsViewGroup(Context aContext)
	{
		super(aContext);
	}
	
	public VPHearstSavedItemsViewGroup(Context aContext, AttributeSet aAttr)
	{
		super(aContext, aAttr);
	}
	
	public VPHearstSavedItemsViewGroup(Context aContext, AttributeSet aAttr, int styleId)
	{
		super(aContext, aAttr, styleId);
	}
	
	/**
	 * Clears the container before rebuilding, so calling it again replaces the tiles instead of
	 * adding more. Every saved item is cast to IPage, so any other item type throws
	 * ClassCastException.
	 */
	@Override
    public void setBindedItems(String aIssueId, String appTitle, List<ISavedItem> savedItems)
    {
        magazineLabel.setText(appTitle);
        views.removeAllViews();

        // Catenate pages pairs
        List<Pair<IPage, IPage>> pages = new ArrayList<Pair<IPage, IPage>>();
        {
            // Holds an even-positioned page waiting for its odd neighbour. Pairing depends on
            // input order: an odd page pairs only if it comes right after the stored page and its
            // position is exactly one higher. Example, positions 0,2,3,5,6 give (null,0), (2,3),
            // (null,5), (6,null).
            IPage storedPage = null;

            for (ISavedItem item : savedItems)
            {
                IPage page = (IPage) item;
                // Position 0 always gets a tile of its own in the right slot.
                if (page.getPosition() == 0) pages.add(new Pair<IPage, IPage>(null, page));
                else if (page.getPosition() % 2 == 0)
                {
                    // A new even page flushes the previous unmatched even page as a left-only pair
                    // before taking its place.
                    if (storedPage != null) pages.add(new Pair<IPage, IPage>(storedPage, null));
                    storedPage = page;
                }
                else if (storedPage != null && page.getPosition() == storedPage.getPosition() + 1)
                {
                    pages.add(new Pair<IPage, IPage>(storedPage, page));
                    storedPage = null;
                }
                else
                {
                    // An odd page with no matching stored page flushes any stored page and then
                    // stands alone in the right slot.
                    if (storedPage != null) pages.add(new Pair<IPage, IPage>(storedPage, null));
                    storedPage = null;
                    pages.add(new Pair<IPage, IPage>(null, page));
                }
            }
            // Flushes an even page still waiting when the list ends, so it is not lost.
            if (storedPage != null) pages.add(new Pair<IPage, IPage>(storedPage, null));
        }
        
        for (final Pair<IPage, IPage> doubleBindedPage : pages)
        {
            // Create item's layout
            SavedItemViewDoublePage item = new SavedItemViewDoublePage(getContext());

            // Retrieve pages for thumbnail
            Bitmap thumbnail1 = null;
            Bitmap thumbnail2 = null;
            Bitmap badge1 = null;
            Bitmap badge2 = null;
            if (doubleBindedPage.first != null)
            {
                // decodeFile yields null when the raster is missing or cannot be decoded, so
                // either thumbnail may stay null even though its page exists.
                thumbnail1 = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(doubleBindedPage.first.getIssueId(), "30",
                        doubleBindedPage.first.getPosition()).toString());
                // Badge
                File badgeFile = mFileManager.getIssuePageRaster(doubleBindedPage.first.getIssueId(), "marker",
                        doubleBindedPage.first.getPosition());
                // The badge is optional, so it is decoded only when the marker file is present;
                // otherwise it stays null.
                if (badgeFile.exists()) badge1 = BitmapFactory.decodeFile(badgeFile.toString());
            }
            if (doubleBindedPage.second != null)
            {
                thumbnail2 = BitmapFactory.decodeFile(mFileManager.getIssuePageRaster(doubleBindedPage.second.getIssueId(), "30",
                        doubleBindedPage.second.getPosition()).toString());
                // Badge
                File badgeFile = mFileManager.getIssuePageRaster(doubleBindedPage.second.getIssueId(), "marker",
                        doubleBindedPage.second.getPosition());
                if (badgeFile.exists()) badge2 = BitmapFactory.decodeFile(badgeFile.toString());
            }

            // Set item's content
            String label = getResources().getString(R.string.page) + " ";
            // The label uses thumbnail presence, not page presence, so a page whose thumbnail
            // failed to decode is left out of the text. Example, pages 2 and 3 give "<page> 2-3",
            // and page 3 alone gives "<page> 3".
            if (thumbnail1 != null) label += doubleBindedPage.first.getPosition();
            if (thumbnail1 != null && thumbnail2 != null) label += "-";
            if (thumbnail2 != null) label += doubleBindedPage.second.getPosition();
            item.setItem(label, R.drawable.icon_archive_binder, thumbnail1, thumbnail2, null, null, badge1, badge2);

            // Add item to views
            item.setLayoutParams(new FlowLayout.LayoutParams(0, 0));
            views.addView(item);

            // The listener captures the final pair, so each tile opens its own spread.
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {                    
                    // Prepare IDs
                    final ArrayList<Long> pageIds = new ArrayList<Long>();
                    final ArrayList<Long> issueIds = new ArrayList<Long>();
                    // The alignment is RIGHT when only a right page exists and LEFT whenever there
                    // is a left page. Ids are added left then right, so pageIds and issueIds stay
                    // index-aligned.
                    Reader.PageAlignment pageAlign = Reader.PageAlignment.RIGHT;
                    if (doubleBindedPage.first != null)
                    {
                    	pageAlign = Reader.PageAlignment.LEFT;
                        pageIds.add(doubleBindedPage.first.getId());
                        issueIds.add(doubleBindedPage.first.getIssueId());
                    }
                    if (doubleBindedPage.second != null)
                    {
                        pageIds.add(doubleBindedPage.second.getId());
                        issueIds.add(doubleBindedPage.second.getIssueId());
                    }
                    final Reader.PageAlignment precedentReaderAlign = pageAlign;

                    // Build intent
                    Intent i = new Intent(getContext(), mApplication.getVPClassLoader().getReaderActivityClass());
                    
                    VPConfiguration vpConf = mApplication.getVPConfiguration();
                    
                    // Each flag is the AND of the global switch and its binder-mode key.
                    // enableExtras reads its key with a false default through getBooleanForKey,
                    // and backButtonEnabled depends on the binder key alone.
                    i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.binderMode.enableBinder").boolValue());
                    i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.binderMode.enableIndex").boolValue());
                    i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSearch").boolValue());
                    i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.binderMode.enableMosaic").boolValue());
                    i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.binderMode.enableRichText").boolValue());
                    i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSharing").boolValue());
                    i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.binderMode.enableHelp").boolValue());
                    i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.binderMode.enableSlider").boolValue());
                    i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.binderMode.enableNotes").boolValue());
                    i.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.binderMode.enableMarker").boolValue());
                    i.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.binderMode.enablePen").boolValue());
                    i.putExtra("enableExtras", vpConf.areExtrasEnabled() && vpConf.getBooleanForKey("viewer.binderMode.enableExtras", false));
                    i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.binderMode.enableBackButton").boolValue());
                    
                    // The ids are passed as boxed Long arrays. The alignment is sent as an enum
                    // ordinal, so the reader must decode it with the same PageAlignment order.
                    i.putExtra("pageIds", pageIds.toArray(new Long[0]));
                    i.putExtra("issueIds", issueIds.toArray(new Long[0]));
                    i.putExtra("readerPageAlignment", precedentReaderAlign.ordinal());
                    i.putExtra("appId", mApplication.getCatalogManager().getCurrentAppId());

                    // Launch activity
                    getContext().startActivity(i);
                }
            });
        }
    }
	
}
