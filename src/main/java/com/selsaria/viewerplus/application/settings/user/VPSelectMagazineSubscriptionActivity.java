/*
 * Lists the magazines that have subscriptions for the configured app and opens the subscription
 * screen for the one the user taps. onCreate sets up an action bar with up navigation and a
 * vertical RecyclerView. It then builds the list once from the catalog and hands it to
 * SelectMagazineSubscriptionAdapter. The adapter renders each entry's label in an
 * XRItemViewBuilder row, and each MagazineViewHolder listens for taps on its row. A tap reads the
 * entry at the holder's adapter position and starts VPSubscriptionActivityNew with that magazine's
 * code and label as extras.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.widget.XRItemViewBuilder;

import java.util.ArrayList;
import java.util.List;

public class VPSelectMagazineSubscriptionActivity  extends AppCompatActivity {

    ///////////////////////////////////////////////////////////////////////////
    // Class Properties
    ///////////////////////////////////////////////////////////////////////////
    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;

    private SelectMagazineSubscriptionAdapter mAdapter;

    /**
     * This is the same list instance the adapter reads. It is filled once in onCreate and is not
     * rebuilt anywhere else in this class.
     */
    private ArrayList<VPSubscriptionMagazine> magazines;


    /**
     * A display entry that pairs a magazine name (label) with its id (code); toString returns the
     * label, so the entry prints as its name.
     */
    private static class VPSubscriptionMagazine {
        private String mLabel;
        private String mCode;

        public VPSubscriptionMagazine(String label, String code) {
            mLabel = label;
            mCode = code;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XRLog.d("onCreate");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setContentView(R.layout.activity_subscription_select);

        mRecyclerView = (RecyclerView) findViewById(R.id.select_subscription_recyclerview);

        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        magazines = buildMagazineList();

        // create and set adapter
        mAdapter = new SelectMagazineSubscriptionAdapter(magazines);
        mRecyclerView.setAdapter(mAdapter);
    }


    /**
     * Builds one entry per key of the catalog's subscription map for the app id. Each key is used
     * to look up its magazine, whose name and id fill the entry. List order follows the map's key
     * iteration, and an empty map gives an empty list and so an empty screen.
     */
    protected ArrayList<VPSubscriptionMagazine> buildMagazineList() {
        ArrayList<VPSubscriptionMagazine> subscriptionMagazines = new ArrayList<VPSubscriptionMagazine>();

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        ICatalogManager catalogManager = VPApplication.getInstance().getCatalogManager();
        for (String magazineId : catalogManager.getCatalog().getMagazineSubscriptionsMap(appId).keySet()) {
            // The app id is read from the configuration again here instead of reusing appId; both
            // values come from the same call.
            IMagazine magazine = catalogManager.getCatalog().getMagazine(VPApplication.getInstance().getVPConfiguration().getAppId(), magazineId);
            subscriptionMagazines.add(new VPSubscriptionMagazine(magazine.getName(), magazine.getId()));
        }

        return subscriptionMagazines;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is handled as a back press, but the event still goes on to the
        // superclass below, and the superclass result is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    ////////////////////////////////////////
    public class SelectMagazineSubscriptionAdapter extends RecyclerView.Adapter<SelectMagazineSubscriptionAdapter.MagazineViewHolder>  {
        /**
         * Keeps the caller's list reference rather than a copy, so mData and the activity's
         * magazines are the same object.
         */
        private List<VPSubscriptionMagazine> mData;

        public SelectMagazineSubscriptionAdapter(List<VPSubscriptionMagazine> data) {
            mData = data;
        }

        @Override
        public MagazineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRLog.d("onCreateViewHolder");

            // Each row gets a fresh XRItemViewBuilder. build() runs before the holder is created,
            // and the holder's constructor then takes getView() as its row view.
            XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(parent.getContext());

            // build item View
            itemViewBuilder.build();

            // create ViewHolder
            MagazineViewHolder viewHolder = new MagazineViewHolder(itemViewBuilder);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MagazineViewHolder holder, int position) {
            // Only the label is bound here; the code is read at tap time through
            // getItemInPosition.
            holder.mItemView.setTitle(mData.get(position).getLabel());
        }

        /**
         * Throws for positions outside 0..size-1, as List.get does, which is why onClick filters
         * out NO_POSITION first.
         */
        public VPSubscriptionMagazine getItemInPosition(int position) {
            return mData.get(position);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }


        ////////////////////////////////////////
        class MagazineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener   {
            /**
             * The row builder is kept so that onBindViewHolder can set the title; its view is this
             * holder's itemView.
             */
            XRItemViewBuilder mItemView;

            MagazineViewHolder(XRItemViewBuilder itemView) {
                super(itemView.getView());

                // The holder itself is the click listener for the whole row view. It is registered
                // once, when the holder is created, and stays in place as the holder is rebound to
                // other positions.
                mItemView = itemView;

                // listeners
                mItemView.getView().setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while the adapter is updating. A tap
                // in that window is ignored, as getItemInPosition would throw.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                XRLog.d("onItemClick: " + position);

                // The extras "magazineId" and "magazineLabel" carry the entry's code and name. The
                // entry is read through the activity's mAdapter, which is the adapter this holder
                // belongs to.
                Intent intent = new Intent(VPSelectMagazineSubscriptionActivity.this, VPSubscriptionActivityNew.class);
                intent.putExtra("magazineId", mAdapter.getItemInPosition(position).getCode());
                intent.putExtra("magazineLabel", mAdapter.getItemInPosition(position).getLabel());
                startActivity(intent);
            }
        }
    }


}
