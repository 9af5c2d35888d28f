/*
 * Wraps one Android app widget provider, or a group of them, as a widget catalogue entry. The
 * constructor stores the provider info and widget id, then init() fills the manifest with a
 * generic name and icon, replaced by the provider's label and icon when its package resources
 * resolve. Icons are drawn on demand into a cached bitmap, and new instances carry the stored id
 * and provider. Adding a second provider starts a list holding the first and renames the entry
 * after the owning application. removeAppWidgetProvider reports when no provider remains.
 */
package com.garvivex.android.chameleon.widgets;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.launchable.LaunchableIconRenderer;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.widget.AppWidgetHostWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;

import java.util.ArrayList;

public class AndroidAppWidgetInfo extends WidgetInfo {
    /**
     * Shared by every instance and built only by the first init() call, as a square bitmap scaled
     * from the shadow drawable.
     */
    private static Bitmap APP_WIDGET_SHADOW = null;

    private int app_widget_id = -1;
    private AppWidgetProviderInfo app_widget_provider_info = null;
    /**
     * Stays null until addAppWidgetProvider first runs; after that it holds the original provider
     * followed by each added one.
     */
    private ArrayList<AppWidgetProviderInfo> app_widget_provider_infos = null;

    public AndroidAppWidgetInfo(Context context, AppWidgetProviderInfo app_widget_info, int app_widget_id) {
        super(context);
        this.app_widget_provider_info = app_widget_info;
        this.app_widget_id = app_widget_id;
        init();
    }

    @Override
    public Bitmap getSizedIcon(Context context, int width, int height, boolean clearcache, boolean nocache) {
        // A cached icon is returned whatever size is asked for; only an empty cache or clearcache
        // redraws it at width by height.
        if (cached_icon == null || clearcache) {
            Bitmap source_icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(source_icon);
            LaunchableIconRenderer.renderBasicWidgetInfoIcon(getContext(), c, this, new Rect(0, 0, width, height));
            if(source_icon != null){
                cached_icon = source_icon;
            }
        }
        return cached_icon;
    }

    private void init() {
        if(APP_WIDGET_SHADOW == null){
            final float r = WidgetCatalogue.ICON_RADIUS_SIZE;
            // With a radius of 40, quirter is round(37.0) = 37; with a shadow radius of 46, si is
            // 6 and sizes is round(43 * 2) = 86.
            final float quirter = Math.round(r * 0.925F);
            final float si = WidgetCatalogue.ICON_SHADOW_RADIUS_SIZE - WidgetCatalogue.ICON_RADIUS_SIZE;
            final int sizes = Math.round((quirter + si) * 2);
            APP_WIDGET_SHADOW = Bitmap.createScaledBitmap(Resources.getBitmap(R.drawable.app_widgets_icon_shadow), sizes, sizes, true);
        }
        setType(WidgetInfo.Type.APP_WIDGET);
        WidgetManifest manifest = getWidgetManifest();
        manifest.name = Resources.getString(R.string.native_widgets);
        // These defaults stand when there is no provider info or its icon cannot be loaded.
        manifest.color = 0xFF99CC00;
        manifest.allowConfigure = false;
        manifest.allowRefresh = false;
        manifest.showTitleBar = false;
        manifest.showContrastBackground = false;
        manifest.icon = Resources.getBitmap(R.drawable.app_widgets_icon);
        if(app_widget_provider_info != null){
            String name = app_widget_provider_info.label;
            manifest.name = name;
            ComponentName app_widget = app_widget_provider_info.provider;
            PackageManager pacMgr = getContext().getPackageManager();
            try {
                android.content.res.Resources resources = pacMgr.getResourcesForApplication(app_widget.getPackageName());
                // A null result leaves the default icon and keeps the coloured circle shown.
                Bitmap icon = BitmapFactory.decodeResource(resources, app_widget_provider_info.icon);
                if(icon != null){
                    manifest.showColouredCircle = false;
                    manifest.icon = icon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public WidgetInstance getNewInstance(){
        WidgetInstance r = new WidgetInstance(app_widget_id, app_widget_provider_info);
        return r;
    }

    public int getAppWidgetID(){
        return app_widget_id;
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context){
        WidgetLayout r = new AppWidgetHostWidgetLayout(context);
        return r;
    }

    public void setAppWidgetProviderInfo(AppWidgetProviderInfo providerInfo) {
        this.app_widget_provider_info = providerInfo;
    }

    public AppWidgetProviderInfo getAppWidgetProviderInfo() {
        return this.app_widget_provider_info;
    }

    public ArrayList<AppWidgetProviderInfo> getAppWidgetProviderInfos() {
        return app_widget_provider_infos;
    }

    public void addAppWidgetProvider(AppWidgetProviderInfo appWidgetProviderInfo) {
        // The first call seeds the list with the current provider so it stays part of the group.
        // If that provider is null, getPackageName throws and the exception is caught and shown as
        // a toast.
        if(app_widget_provider_infos == null){
            app_widget_provider_infos = new ArrayList<>();
            app_widget_provider_infos.add(app_widget_provider_info);
            try {
                PackageManager pacmgr = getContext().getPackageManager();
                String package_id = app_widget_provider_info.provider.getPackageName();
                ApplicationInfo info = pacmgr.getApplicationInfo(package_id, 0);
                String name = pacmgr.getApplicationLabel(info).toString();
                // An empty application label keeps the existing name.
                if(name != null && !name.equals("")) {
                    getWidgetManifest().name = name;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Duplicates are not checked, so the same provider can appear twice.
        app_widget_provider_infos.add(appWidgetProviderInfo);
    }

    public boolean removeAppWidgetProvider(AppWidgetProviderInfo appWidgetProviderInfo) {
        if(app_widget_provider_info != null && app_widget_provider_info.equals(appWidgetProviderInfo)){
            app_widget_provider_info = null;
        }
        if(app_widget_provider_infos != null){
            app_widget_provider_infos.remove(appWidgetProviderInfo);
        }
        // Example: with the original provider A and an added provider B, removing A clears the
        // primary field and leaves [B], so this returns false; removing B then empties the list,
        // so it returns true.
        return (app_widget_provider_info == null && (app_widget_provider_infos == null || app_widget_provider_infos.size() == 0));
    }

    @Override
    public void destroy(){
        super.destroy();
        // -1 is the same value the field starts with before an id is assigned.
        app_widget_id = -1;
        app_widget_provider_info = null;
        if(app_widget_provider_infos != null){
            app_widget_provider_infos.clear();
        }
    }
}
