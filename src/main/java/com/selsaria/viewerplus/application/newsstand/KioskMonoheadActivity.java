/*
 * Hosts a newsstand screen for one catalog key taken from the launching intent, showing a panels
 * fragment with an up button that closes the activity. getPanels copies the parent's panels and
 * fills them from that key. An "ALL" panel with no magazine ids gets every magazine id of the key,
 * and a "VP_SUPPLEMENTS" panel gets the supplement ids of those magazines. The "key", "magazineId"
 * and "label" extras are read from the intent on each call.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KioskMonoheadActivity extends VPBaseNewsstandActivity {
    VPFragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home and
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected VPFragment instantiateHomeFragment() {
        XRLog.d("Create fragment!");
        mFragment = new FragmentNewsstandPanels();
        return mFragment;
    }
    @Override
    public List<VPPanel> getPanels() {
        XRLog.d("getPanels");
        List<VPPanel> list = new ArrayList<VPPanel>();
        // Ids are added below to the results of copy(), not to the panel objects that super
        // returns.
        for (VPPanel pan : super.getPanels()) {
            list.add(pan.copy());
        }
        // The "key" extra must deserialize to an ICatalogKey, and its magazine ids drive both the
        // ALL panel and the supplement lookup.
        String[] magIds = ((ICatalogKey)getIntent().getExtras().getSerializable("key")).getMagazineIds();

        // We need to grab any IDs for supplements TOO! An empty ALL panel gets all magazines, a supplement panel gets their supplements
        List<String> supIds = new LinkedList<String>();
        for(int i = 0; i < magIds.length; i++){
            List<String> supplements =VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineSupplementsForMagazineId(magIds[i]);
            // A null supplement list is skipped; for ids {A, B} where A has [A1, A2] and B returns
            // null, supIds ends as [A1, A2].
            if(supplements!=null)
                supIds.addAll(supplements);
        }
        String[] supplementIds = supIds.toArray(new String[0]);

        for (VPPanel pan : list) {
            // ALL is filled only when empty, so a configured id list is kept; key ids {A, B} turn
            // an empty ALL into [A, B]. Supplement panels get ids appended to whatever they
            // already hold.
            if (pan.getId().equals("ALL") &&
                    pan.getMagazineIds().size() == 0) {
                for (int i = 0; i < magIds.length; i++) {
                    pan.getMagazineIds().add(magIds[i]);
                }
            }else if(pan.getItemType().equals("VP_SUPPLEMENTS")){
                for(int i = 0; i < supplementIds.length; i++){
                    pan.getMagazineIds().add(supplementIds[i]);
                }
            }
        }
        return list;
    }

    @Override
    public String magazineId() {
        return getIntent().getExtras().getString("magazineId", null);
    }

    @Override
    public String getActionBarLabel() {
        return getIntent().getExtras().getString("label", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XRLog.v("onOptionsItemSelected");

        if (item.getItemId() == android.R.id.home)  {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean isTrayEnabled() {
        // Turns the tray off for this screen.
        return false;
    }
}
