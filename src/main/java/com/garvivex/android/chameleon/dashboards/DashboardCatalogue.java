/*
 * A lazily created singleton that lists and builds dashboards from the first-run assets folder.
 * getFirstRunDashboards turns each asset's name, cut at its first dot, into a catalogue entry,
 * except "default". getNewDefaultDashboard loads "default" itself and falls back to a dashboard
 * filled with default apps when that asset yields nothing. The static destroy() drops the
 * instance, so the next get() builds a new one.
 */
package com.garvivex.android.chameleon.dashboards;

import android.content.Context;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.model.Dashboard;

import java.util.ArrayList;

public class DashboardCatalogue {

    static private DashboardCatalogue instance = null;

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore ctx.
     */
    static public DashboardCatalogue get(Context ctx)
    {
       if (instance == null) {
          instance = new DashboardCatalogue(ctx);
       }
       return instance;
    }

    private Context context = null;
    public DashboardCatalogue(Context ctx)
    {
       context = ctx;
    }

    private ArrayList<DashboardCatalogueInfo> dashboards = null;

    public ArrayList<DashboardCatalogueInfo> getDashboards() {
        if(dashboards == null){
            dashboards = new ArrayList<DashboardCatalogueInfo>();

        }
        return dashboards;
    }

    /**
     * Each call appends its entries to the shared dashboards list, so repeated calls add repeats
     * there. The returned list holds only this call's entries.
     */
    public ArrayList<DashboardCatalogueInfo> getFirstRunDashboards(){
        getDashboards();
        ArrayList<DashboardCatalogueInfo> result = new ArrayList<DashboardCatalogueInfo>();
        try {
            String[] assets_dashboards = context.getAssets().list(Feature.FIRST_RUN_DASHBOARDS_ASSETS_FOLDER);
            for (String asset : assets_dashboards) {
                // For example, "weather.xml" becomes "weather" and "a.b.xml" becomes "a". A name
                // with no dot stays whole.
                String dashboard_name = asset.split("\\.")[0];
                if(dashboard_name.contentEquals("default")){
                    continue;
                }
                DashboardCatalogueInfo catalogue_entry = new DashboardCatalogueInfo(dashboard_name);
                dashboards.add(catalogue_entry);
                result.add(catalogue_entry);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the default asset afresh on each call. A loaded dashboard keeps its content but takes
     * appName as its label.
     */
    public Dashboard getNewDefaultDashboard(String appName){
        DashboardCatalogueInfo catalogue_entry = new DashboardCatalogueInfo("default");
        Dashboard dashboard = catalogue_entry.getNewInstance(context);
        if(dashboard == null){
            dashboard = new Dashboard(appName);
            dashboard.populateWithDefaultApps(context);
        }else{
            dashboard.label = appName;
        }
        return dashboard;
    }

    static public void destroy(){
        if(instance != null){
            instance.onDestroy();
            instance = null;
        }
    }

    protected void onDestroy(){
        context = null;
        if(dashboards != null){
            for(DashboardCatalogueInfo d : dashboards){
            }
        }
        dashboards = null;
    }

}
