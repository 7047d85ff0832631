/*
 * Displays an RSS feed as a staggered grid of cards in a newsstand section. The caller sets the
 * feed URL, encoding, request headers and label through the setters before the view is created,
 * because onCreateView starts the download with whatever values the fields hold at that moment.
 * The feed is read on a thread-pool AsyncTask into the feed field and handed to an RSSAdapter on
 * the UI thread. The column count follows the screen orientation, both at creation and on
 * configuration changes.
 */
package com.selsaria.viewerplus.ui.rss;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.rss.RssFeed;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.rss.RssReader;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.adapter.RSSAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.SAXException;

public class VPRssFragment extends VPFragment {

    private final static int NUM_COLUMNS_PORTRAIT_RES =  R.integer.mosaic_num_columns_portrait;
    private final static int NUM_COLUMNS_LANDSCAPE_RES =  R.integer.mosaic_num_columns_landscape;

    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    /**
     * Starts as a resource id, not a count; setColumnNumber overwrites it with the real count
     * before the layout manager reads it.
     */
    private int colNum = NUM_COLUMNS_PORTRAIT_RES;
    private RecyclerView recyclerView;

    private ProgressBar progressBar;
    private RssFeed feed = null;
    private RSSAdapter rssAdapter;
    private Map<String, String> headers = null;
    private String encoding;
    private String label;

    /**
     * With the default empty path, new URL throws MalformedURLException, feed stays null, and the
     * fragment shows the network error toast.
     */
    private String rssPath = "";


    @Override
    public String getName() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss, container, false);

        progressBar = (ProgressBar)v.findViewById(R.id.rss_progress_bar);
        recyclerView = (RecyclerView) v.findViewById(R.id.rss_recycler_view);
        // 8 px spacing gives 4 px around each card and 4 px of padding on the list, as set up in
        // SpacesItemDecoration.
        recyclerView.addItemDecoration(new SpacesItemDecoration(8));
        recyclerView.setHasFixedSize(true);
        setColumnNumber();
        // Kept in a field so onConfigurationChanged can change its span count later.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(colNum, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        initRss(recyclerView, rssPath, encoding, headers);
        return v;
    }

    /**
     * Takes its inputs as parameters but writes the result into the feed field, which the
     * background step sets and onPostExecute reads on the UI thread.
     */
    private void initRss(final RecyclerView recyclerView, final String rssPath, final String encoding, final Map<String, String> headers) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list stays hidden until a feed arrives; onPostExecute shows it only on
                // success.
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(rssPath);
                    // Any of the three caught exceptions leaves feed unchanged, which is null on
                    // the first load, and onPostExecute treats that as a failure.
                    feed = RssReader.read(url, encoding, headers);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);


                // On failure the list stays hidden, the progress bar is hidden and an error is shown.
                if (feed != null) {
                    ArrayList<RssItem> list = feed.getRssItems();
                    rssAdapter = new RSSAdapter(getActivity(), list);
                    recyclerView.setAdapter(rssAdapter);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    VPToastUtils.showToast(R.string.network_error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Exchange sort: for each position i, any later item j with compareTo(a[i], a[j]) at most zero
     * is swapped into i, so each position ends up holding the largest of the items that remain, in
     * descending compareTo order.
     */
    private LinkedList<RssItem> orderRss(ArrayList<RssItem> list) {
        RssItem[] listItemsArray = list.toArray(new RssItem[0]);
        for (int i = 0; i < list.size() - 1; i++) {
            // Compare the current element with every later one
            for (int j = i + 1; j < list.size(); j++) {
                if (listItemsArray[i].compareTo(listItemsArray[j]) <= 0) {
                    // Swap the two elements
                    RssItem tmp = listItemsArray[i];
                    listItemsArray[i] = listItemsArray[j];
                    listItemsArray[j] = tmp;
                }
            }
        }

        LinkedList<RssItem> out = new LinkedList<>();
        for (int i = 0; i < list.size() - 1; i++) {
            out.add(listItemsArray[i]);
        }
        return out;
    }


    public void setHeaders(Map<String, String> headersRequester) {
        this.headers = headersRequester;
    }

    public void setRssPath(String rss) {
        this.rssPath = rss;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The hosting activity must be a VPBaseNewsstandActivity, or the cast throws.
        ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.transparent_bg_resource);
            actionBar.setSubtitle(null);
            // A null label clears the title instead of leaving an earlier title on the bar.
            if (label != null) {
                actionBar.setTitle(label);
            }
            else {
                actionBar.setTitle("");
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.NEWS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the column count for the new orientation and applies it to the existing
        // layout manager, so the grid reflows without recreating the view.
        super.onConfigurationChanged(newConfig);

        setColumnNumber();
        staggeredGridLayoutManager.setSpanCount(colNum);
    }

    /**
     * Portrait uses the portrait column resource; every other orientation value, including
     * undefined, uses the landscape one.
     */
    private void setColumnNumber() {
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            colNum = getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES);
        } else {
            colNum = getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES);
        }
    }
}
