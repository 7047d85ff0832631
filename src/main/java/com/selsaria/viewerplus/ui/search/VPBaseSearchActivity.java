/*
 * Builds the base search screen: a progress bar, a message line for empty results, a results
 * container, and a SearchView placed inside the toolbar. Clicks, text changes, submits and closes
 * from the SearchView are routed to protected hook methods that subclasses override. The default
 * hooks only log and reset the progress bar and message. Subclasses drive the screen through the
 * show/hide helpers and setContentResultView. The activity result starts as RESULT_CANCELED, and
 * the home arrow finishes the activity.
 */
package com.selsaria.viewerplus.ui.search;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

/**
 * SearchActivity base class
 */
public class VPBaseSearchActivity extends AppCompatActivity
{

    protected Toolbar toolbar;
    protected SearchView mSearchView;
    private ProgressBar progressBar;
    private TypefacedTextView searchAlertTxt;
    private LinearLayout containerSearchResults;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_base);

        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        searchAlertTxt = (TypefacedTextView) findViewById(R.id.search_alert_txt);
        containerSearchResults = (LinearLayout)findViewById(R.id.container_search_results);

        // setup SearchView in toolbar
        mSearchView = (SearchView) getLayoutInflater().inflate(R.layout.view_search, null);
        toolbar = (Toolbar) findViewById(R.id.material_toolbar);
        // The view was inflated without a parent, so it has no toolbar layout params of its own.
        // These params make it span the toolbar's full width.
        mSearchView.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        // An empty title leaves the whole toolbar to the search field.
        toolbar.setTitle("");
        toolbar.addView(mSearchView);
        // getSupportActionBar on the next line returns the bar registered here, so this call has
        // to come first.
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        // The up arrow's click reaches onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);

        mSearchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSearchClick();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            public boolean onQueryTextChange(String newText)
            {
                return VPBaseSearchActivity.this.onQueryTextChange(newText);
            }

            public boolean onQueryTextSubmit(String query)
            {
                // Only submitted queries are trimmed. Change events pass the raw text, so a query
                // of just spaces is not empty in onQueryTextChange.
                return VPBaseSearchActivity.this.onQueryTextSubmit(query.trim());
            }
        });


        mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                return onCloseClick();
            }
        });

        // Sets the result code to RESULT_CANCELED until a subclass sets another one.
        setResult(RESULT_CANCELED);
    }

    /**
     * The view is added after any children the results container already holds.
     */
    protected void setContentResultView(View view){
        containerSearchResults.addView(view);
    }

    protected SearchView getSearchView()
    {
        return mSearchView;
    }

    protected Toolbar getToolbar()
    {
        return toolbar;
    }

    protected void onSearchClick()
    {
        XRLog.d("onSearchClick");
    }

    /**
     * Returning true consumes the close, so SearchView skips its own close handling. An empty
     * query only hides the keyboard. A non-empty query is kept while the progress bar and the
     * message are reset.
     */
    protected boolean onCloseClick()
    {
        XRLog.d("onCloseClick");
        if (mSearchView.getQuery().length() == 0)
        {
            VPUtilities.hideSoftInput(mSearchView);
            return true;
        }

        // The query is not empty: only reset progress and the no-result message
        hideProgress();
        hideNoResultFoundMessage();
        return true;
    }

    /**
     * Results are cleared only when the text becomes empty, for example after deleting the last
     * character. Any edit hides the progress bar and the message.
     */
    protected boolean onQueryTextChange(String newText)
    {
        XRLog.d("onQueryTextChange: " + newText);

        if (newText.length() == 0)
            clearResults();

        hideProgress();
        hideNoResultFoundMessage();

        return true;
    }

    /**
     * The query arrives already trimmed. Returning true tells SearchView the submit was handled,
     * so it performs no default action.
     */
    protected boolean onQueryTextSubmit(String query)
    {
        XRLog.d("onQueryTextSubmit: " + query);
        hideProgress();
        hideNoResultFoundMessage();

        return true;
    }

    /**
     * This base version only hides the message and the progress bar.
     */
    protected void clearResults()
    {
        XRLog.d("clearResults");

        searchAlertTxt.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    protected void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    protected void showNoResultFoundMessage()
    {
        searchAlertTxt.setVisibility(View.VISIBLE);
    }

    protected void hideNoResultFoundMessage()
    {
        searchAlertTxt.setVisibility(View.GONE);
    }

    protected void setNoResultFoundMessageText(int resId)
    {
        searchAlertTxt.setText(resId);
    }

    protected void setNoResultFoundMessageText(String text)
    {
        searchAlertTxt.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pressing up finishes with RESULT_CANCELED unless a subclass has set another result.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
