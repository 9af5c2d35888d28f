/*
 * Keeps a cache of the installed app widget providers, grouped by package, and runs the host side
 * of placing one: allocating an id, binding, configuring and creating the view. refreshAppWidgets
 * hands a runnable to a thread pool, which compares the cache with the manager's provider list
 * under the object lock and then posts change and removal callbacks to the handler's thread.
 * Placing a widget runs selectWidget or bindAppWidget first, then configureWidget, then
 * createAppWidget, which tells the listener. Each step that launches an activity uses one of the
 * request codes, so results come back to the activity. One shared instance is reached through the
 * static get methods, and destroy clears it.
 */
package com.garvivex.android.chameleon.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.widget.AppWidgetHostWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.utils.ThreadPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppWidgetCatalogue{

    public static final String TAG                          = "ChameleonDebug.AppWidgetCatalogue";
    /**
     * Action and extra key for the bind-permission screen that bindAppWidget opens when the
     * manager refuses to bind without asking the user.
     */
    public static final String ACTION_APPWIDGET_BIND        = "android.appwidget.action.APPWIDGET_BIND";
    public static final String EXTRA_APPWIDGET_PROVIDER     = "appWidgetProvider";
    /**
     * Request codes passed to startActivityForResult, so the activity can tell the picker,
     * configure and bind results apart.
     */
    public static final int REQUEST_PICK_APPWIDGET 			= 1052;
    public static final int REQUEST_CREATE_APPWIDGET 		= 3128;
    public static final int REQUEST_BIND_APPWIDGET         = 2845;
    /**
     * Host id given to the AppWidgetHost, so every id allocated here belongs to this host.
     */
    public static final int APP_WIDGET_HOST_ID              = 67823043;

    /**
     * Looked up by reflection once and cached for all instances; it stays null below Jelly Bean,
     * and then bindAppWidget returns -1.
     */
    private static Method bindAppWidgetIdIfAllowed;
    /**
     * Last id from allocateWidgetId, or -1 before any allocation; it is static, so it outlives
     * destroy().
     */
    private static int previously_allocated_id      = -1;

    private static AppWidgetCatalogue instance      = null;


    /**
     * Guarded by this object's lock: the refresh runnable changes it inside synchronized(this),
     * and getAppWidgets and isAppWidgetInstalled read it while synchronized.
     */
    private ArrayList<AndroidAppWidgetInfo> cachedAppWidgets;
    private ChameleonActivity activity;
    private AppWidgetHost appWidgetHost;
    private AppWidgetManager appWidgetManager;
    private Handler handler;
    private Listener listener;
    /**
     * Set true on the caller's thread by refreshAppWidgets and cleared by the pool runnable; while
     * true, no second refresh is submitted.
     */
    private volatile boolean refreshingAppWidgets = false;

    public interface Listener{
        public void onAppWidgetCreated(WidgetInfo widgetInfo);
        public void onAppWidgetsChanged();
        public void onAppWidgetsRemoved();
    }

    /**
     * Runs on a ThreadPool thread. The provider list is fetched before the lock is taken, so the
     * slow query does not block readers of the cache.
     */
    private Runnable refreshAllAppWidgetsRunnable = new Runnable(){

        @Override
        public void run(){
            activity.getPackageManager();
            List<AppWidgetProviderInfo> all = appWidgetManager.getInstalledProviders();
            // An empty cache counts as changed, so the first refresh always posts
            // onAppWidgetsChanged, even when no providers are installed.
            boolean hasChanged              = cachedAppWidgets.size() == 0 ? true : false;
            boolean removed                 = false;
            AndroidAppWidgetInfo cachedWidgetInfo;
            AppWidgetProviderInfo appWidgetProviderInfo;
            int index;

            synchronized(AppWidgetCatalogue.this){
            Log.d(TAG,"refreshAllAppWidgetsRunnable App Widgets: Cached: "+cachedAppWidgets.size()+" all:"+all.size());

            // Walks backwards so that remove(index) only shifts entries that have already been
            // checked.
            for(index = cachedAppWidgets.size()-1;index>=0;index--){

                cachedWidgetInfo    = cachedAppWidgets.get(index);

                //set when the cached widget has no providers left
                boolean remove = false;

                //check to see if we have this widget, if we can't find it then
                //it has been removed
                if(cachedWidgetInfo.getAppWidgetProviderInfos() != null){
                    // Also walks backwards, because removeAppWidgetProvider can shrink this list
                    // during the loop. For example, if the cache groups providers A and B of one
                    // package and only A is still installed, B is dropped and removed becomes
                    // true.
                    for(int k=cachedWidgetInfo.getAppWidgetProviderInfos().size()-1;k>=0;k--){
                        appWidgetProviderInfo = cachedWidgetInfo.getAppWidgetProviderInfos().get(k);

                        if(indexOf(appWidgetProviderInfo, all) == -1){
                            Log.d("APP_WIDGETS","refreshAllAppWidgetsRunnable App Widgets: Removing (collection): "+appWidgetProviderInfo.label);
                            removed                 = true;
                            remove                  = cachedWidgetInfo.removeAppWidgetProvider(appWidgetProviderInfo);
                        }
                    }
                }else if(indexOf(cachedWidgetInfo.getAppWidgetProviderInfo(), all) == -1){
                    Log.d(TAG,"refreshAllAppWidgetsRunnable App Widgets: Removing (single): "+cachedWidgetInfo.getAppWidgetProviderInfo().label);
                    removed                 = true;
                    remove                  = cachedWidgetInfo.removeAppWidgetProvider(cachedWidgetInfo.getAppWidgetProviderInfo());
                }

                if(remove){
                    Log.d(TAG,"refreshAllAppWidgetsRunnable App Widgets: Removing AppWidget: "+cachedWidgetInfo.getLabel());
                    cachedAppWidgets.remove(index);
                    cachedWidgetInfo.destroy();
                }

            }

            // Second pass: any installed provider that no cached entry holds under areEqual is
            // new. A provider whose configure class or label changed therefore counts as new as
            // well as removed.
            for(AppWidgetProviderInfo w : all){
                boolean found = false;

                for(index=cachedAppWidgets.size()-1;index>=0;index--){
                    cachedWidgetInfo    = cachedAppWidgets.get(index);

                    if( (cachedWidgetInfo.getAppWidgetProviderInfos()!=null) && (indexOf(w,cachedWidgetInfo.getAppWidgetProviderInfos()) != -1) ){
                        found = true;
                        break;
                    }else if( (cachedWidgetInfo.getAppWidgetProviderInfo()!=null) && (areEqual(cachedWidgetInfo.getAppWidgetProviderInfo(),w)) ){
                        found = true;
                        break;
                    }
                }

                //if not found then we add this one

                if(!found){
                    //add it

                    try{
                        //group with an existing entry of the same package, if any

                        String packageName = w.provider.getPackageName();

                        // Adds the provider to the entry whose primary provider shares its
                        // package; otherwise it becomes a new entry with id -1, meaning it is not
                        // a placed instance.
                        AndroidAppWidgetInfo appWidgetInfo        = findMatchingAppWidgetPackage(packageName,cachedAppWidgets);

                        if(appWidgetInfo != null){

                            appWidgetInfo.addAppWidgetProvider(w);

                        }else {
                            appWidgetInfo = new AndroidAppWidgetInfo(activity, w, -1);
                            Log.d(TAG, "refreshAllAppWidgetsRunnable App Widgets: Adding AppWidget: " + appWidgetInfo.getLabel());
                            cachedAppWidgets.add(appWidgetInfo);
                        }

                        hasChanged        = true;

                    }catch(Exception e){
                        // A provider that throws while being added is skipped, and the rest of the
                        // list is still processed.
                        e.printStackTrace();
                    }

                }
            }
            }

            // Cleared after the lock is released, so the next refreshAppWidgets call can submit
            // again.
            refreshingAppWidgets = false;

            // Callbacks are posted to the handler so the listener runs on the thread that built
            // the catalogue. A removal posts onAppWidgetsChanged first and then
            // onAppWidgetsRemoved.
            if(hasChanged || removed){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        dispatchOnAppWidgetsChanged();
                    }
                });
            }

            if(removed){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        dispatchOnAppWidgetsRemoved();
                    }
                });
            }

        }
    };


    public AppWidgetCatalogue(ChameleonActivity activity){
        this.activity = activity;
        init();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    private void dispatchOnAppWidgetCreated(WidgetInfo widgetInfo){
        if(listener != null && widgetInfo!=null){
            listener.onAppWidgetCreated(widgetInfo);
        }
    }

    private void dispatchOnAppWidgetsChanged(){
        if(listener != null){
            listener.onAppWidgetsChanged();
        }
    }
    private void dispatchOnAppWidgetsRemoved(){
        if(listener != null){
            listener.onAppWidgetsRemoved();
        }
    }

    /**
     * Returns the shared instance, or null before get(activity) has created it or after destroy().
     */
    public static AppWidgetCatalogue get(){
        return instance;
    }

    /**
     * Creates the instance only on the first call with a non-null activity; later calls ignore
     * their argument and return the existing instance.
     */
    public static AppWidgetCatalogue get(ChameleonActivity activity){
        if(instance == null && activity!=null){
            instance = new AppWidgetCatalogue(activity);
        }
        return instance;
    }

    /**
     * Starts the host listening for widget updates; a failure is shown as a long toast with the
     * exception message.
     */
    public static void start(){
        if(instance != null){
            try {
                instance.appWidgetHost.startListening();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(instance.activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void stop(){
        if(instance != null){
            try {
                instance.appWidgetHost.stopListening();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(instance.activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Because this nulls the shared instance, stop() has to be called before it, or stop() will
     * find no instance and do nothing.
     */
    public static void destroy(){
        if(instance!=null){
            instance.onDestroy();
        }
    }

    public static int getPreviouslyAllocatedId(){
        return previously_allocated_id;
    }

    /**
     * Collects the ids of the host-widget layouts on the page that have a widget instance. For
     * example, two such layouts with ids 5 and 9 plus one other widget give {5, 9}. These go out
     * as one ACTION_APPWIDGET_UPDATE broadcast with no component set; if the list is empty,
     * nothing is sent.
     */
    public static void updateDashboardAppWidgets(DashboardPage dashboard){

        if(instance != null && dashboard!=null){

            if(dashboard!=null && dashboard.getWidgets()!=null){

                ArrayList<Integer> ids  = new ArrayList<Integer>();

                for(WidgetLayout widget:dashboard.getWidgets()){
                    if(widget instanceof AppWidgetHostWidgetLayout){
                        AppWidgetHostWidgetLayout appWidgetHostWidgetLayout = (AppWidgetHostWidgetLayout)widget;
                        if(appWidgetHostWidgetLayout.getWidgetInstance()!=null){
                            ids.add(appWidgetHostWidgetLayout.getWidgetInstance().getAppWidgetId());
                        }

                    }
                }

                ChameleonActivity.log("APP_WIDGETS",dashboard.getId()+" updateDashboardAppWidgets: "+ids.toString());

                if(ids.size()>0) {
                    Intent update = new Intent();
                    int[] appWidgetIds = new int[ids.size()];
                    for(int i=0;i<ids.size();i++){
                        appWidgetIds[i] = ids.get(i);
                    }
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    instance.activity.sendBroadcast(update);
                }

            }

        }
    }

    /**
     * Copies under the lock so callers can iterate while a refresh changes the cache; the copy is
     * shallow, so the entries themselves are shared.
     */
    public synchronized ArrayList<WidgetInfo> getAppWidgets(){
        return new ArrayList<WidgetInfo>(cachedAppWidgets);
    }

    /**
     * Also records the id in the static field, so a result handler can recover it through
     * getPreviouslyAllocatedId.
     */
    public int allocateWidgetId(){
        previously_allocated_id = this.appWidgetHost.allocateAppWidgetId();
        return previously_allocated_id;
    }

    /**
     * The new id travels in the pick intent, and the picker's result data carries it back to
     * configureWidget(Intent).
     */
    public void selectWidget(){

        int appWidgetId = allocateWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addEmptyData(pickIntent);
        activity.startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);

    }

    public void configureWidget(Intent dataIntent) {
        if(dataIntent!=null){
            // A missing id defaults to -1, which configureWidget(int) treats as nothing to do.
            int appWidgetId = dataIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            configureWidget(appWidgetId);
        }
    }

    public void configureWidget(int appWidgetId) {

        if (appWidgetId != -1) {

            // If the id is not bound, this is null and the else branch calls createAppWidget,
            // which finds no info and dispatches nothing.
            AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);

            if (appWidget != null && appWidget.configure != null) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidget.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                try {
                    activity.startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
                }catch(Exception e){
                    e.printStackTrace();
                    // If the configure activity cannot be started, the id is deleted so it is not
                    // left allocated in the host.
                    appWidgetHost.deleteAppWidgetId(appWidgetId);
                }
            }else{
                createAppWidget(appWidgetId);
            }
        }
    }


    public void createAppWidget(Intent dataIntent) {
        if(dataIntent!=null){
            int appWidgetId = dataIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            createAppWidget(appWidgetId);
        }
    }

    public void createAppWidget(int appWidgetId) {
        // Builds a fresh AndroidAppWidgetInfo carrying the real id, unlike the cached entries,
        // which use -1.
        WidgetInfo widgetInfo = getAppWidgetInfo(appWidgetId);
        if(widgetInfo!=null){
            dispatchOnAppWidgetCreated(widgetInfo);
        }
    }


    /**
     * Returns the new id when the manager binds it at once, after running configureWidget on it.
     * It returns -1 when the permission screen is launched instead, when reflection is
     * unavailable, or when the call fails. In that case the id can still be read through
     * getPreviouslyAllocatedId.
     */
    public int bindAppWidget(AppWidgetProviderInfo appWidgetProviderInfo){

        if(ChameleonActivity.VERSION_SDK>=android.os.Build.VERSION_CODES.JELLY_BEAN){

            if(bindAppWidgetIdIfAllowed==null){
                try {
                    bindAppWidgetIdIfAllowed = AppWidgetManager.class.getMethod("bindAppWidgetIdIfAllowed", int.class, ComponentName.class);
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        }

        int r = -1;

        if(bindAppWidgetIdIfAllowed!=null) {

            try {
                ComponentName provider = appWidgetProviderInfo.provider;
                int widgetId = instance.allocateWidgetId();

                Object result = bindAppWidgetIdIfAllowed.invoke(instance.appWidgetManager, widgetId, provider);

                // The reflected call returns a boxed Boolean, which is unboxed here; true means
                // the host already had permission.
                boolean binded = (Boolean) result;

                if (!binded) {
                    Intent intent = new Intent(AppWidgetCatalogue.ACTION_APPWIDGET_BIND);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    intent.putExtra(AppWidgetCatalogue.EXTRA_APPWIDGET_PROVIDER, provider);
                    instance.activity.startActivityForResult(intent, AppWidgetCatalogue.REQUEST_BIND_APPWIDGET);
                } else {
                    configureWidget(widgetId);
                    r = widgetId;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return r;
    }

    /**
     * Returns null when the manager has no provider for the id.
     */
    public WidgetInfo getAppWidgetInfo(int appWidgetId){
        WidgetInstance widgetInstance   = null;
        AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);

        WidgetInfo widgetInfo           = null;
        if(appWidget!=null){
            widgetInstance              = new WidgetInstance(appWidgetId,appWidget);
            widgetInfo                  = new AndroidAppWidgetInfo(activity,appWidget,appWidgetId);
        }
        return widgetInfo;
    }

    public WidgetInstance getWidgetInstance(int appWidgetId){
        WidgetInstance wi = null;
        AppWidgetProviderInfo appWidgetInfo   = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if(appWidgetInfo!=null){
            wi = new WidgetInstance(appWidgetId,appWidgetInfo);
        }
        return wi;
    }

    /**
     * Linear search of the installed providers by package and class name; returns the first match,
     * or null.
     */
    public AppWidgetProviderInfo getAppWidgetProviderInfo(ComponentName component){
        AppWidgetProviderInfo result=null;
        List<AppWidgetProviderInfo> appWidgetInfos =  appWidgetManager.getInstalledProviders();
        for(AppWidgetProviderInfo appWidgetInfo:appWidgetInfos){
            if (appWidgetInfo.provider.getPackageName().contentEquals(component.getPackageName())
                    && appWidgetInfo.provider.getClassName().contentEquals(component.getClassName())) {
                result          = appWidgetInfo;
                break;
            } //if component name is same
        } //for appwidgets
        return result;
    }


    /**
     * Creates the host view and binds it to the id and provider. When the provider is known, it
     * also sends the provider the ready broadcast.
     */
    public AppWidgetHostView getAppWidget(int appWidgetId,AppWidgetProviderInfo appWidget){

        AppWidgetHostView hostView = appWidgetHost.createView(activity, appWidgetId, appWidget);

        hostView.setAppWidget(appWidgetId, appWidget);

        if(appWidget!=null){
            appWidgetReadyBroadcast(appWidgetId,appWidget.provider);
        }

        return hostView;
    }


    /**
     * The broadcast is explicit: setComponent limits it to the widget's own provider. The id is
     * put under both a custom key and the standard AppWidgetManager key.
     */
    private void appWidgetReadyBroadcast(int appWidgetId,ComponentName cname){
        //broadcast an intent to the application to tell it has been placed on the desktop
        Intent ready = new Intent("com.velretiaACTION_READY");
        ready.putExtra("com.velretiaEXTRA_APPWIDGET_ID",appWidgetId);
        ready.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ready.setComponent(cname);
        activity.sendBroadcast(ready);
    }


    /**
     * Does nothing below Jelly Bean, so on those versions the cache stays empty.
     */
    public void refreshAppWidgets(){
        if(ChameleonActivity.VERSION_SDK>=android.os.Build.VERSION_CODES.JELLY_BEAN){
            if(!refreshingAppWidgets){
                refreshingAppWidgets = true;
                ChameleonActivity.log("APP_WIDGETS","App Widgets: submit appwidgets");
                ThreadPool.get().submit(refreshAllAppWidgetsRunnable);
            }
        }
    }

    public boolean isRefreshing(){
        return refreshingAppWidgets;
    }


    /**
     * Shares the lock with the refresh runnable's synchronized block, so it never reads the cache
     * halfway through an update. A match uses areEqual, so the component, configure class and,
     * when there is no configure activity, the icon, label and preview must all agree.
     */
    public synchronized boolean isAppWidgetInstalled(AppWidgetProviderInfo appWidgetProviderInfo){
        boolean r = false;
        //while a refresh is running every app widget is reported as installed
        if(!refreshingAppWidgets){
            AndroidAppWidgetInfo cached;
            for(Iterator<AndroidAppWidgetInfo> it = cachedAppWidgets.iterator();it.hasNext();){
                cached = it.next();
                if((cached.getAppWidgetProviderInfos()!=null) && (indexOf(appWidgetProviderInfo, cached.getAppWidgetProviderInfos())!=-1)){
                    r = true;
                    break;
                }else if((cached.getAppWidgetProviderInfo()!=null) &&  (areEqual(appWidgetProviderInfo, cached.getAppWidgetProviderInfo()))){
                    r = true;
                    break;
                }
            }
        }else{
            r = true;
        }

        return r;
    }


    /**
     * Compares only each entry's primary provider. It returns the first entry whose package
     * matches, or null for a null or empty collection.
     */
    public AndroidAppWidgetInfo findMatchingAppWidgetPackage(String packageName,ArrayList<AndroidAppWidgetInfo> collection){
        AndroidAppWidgetInfo info = null;
        if(collection!=null && collection.size()>0){
            String pn;
            for(AndroidAppWidgetInfo i:collection){
                try {
                    if(i.getAppWidgetProviderInfo()!=null){
                        pn = i.getAppWidgetProviderInfo().provider.getPackageName();

                        if(pn.equals(packageName)){
                            info = i;
                            break;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }
        return info;
    }


    /**
     * Frees the host id behind the view; the view itself is left to the caller.
     */
    public void removeAppWidget(AppWidgetHostView hostView){
        if(hostView!=null && appWidgetHost!=null){
            appWidgetHost.deleteAppWidgetId(hostView.getAppWidgetId());
        }
    }

    /**
     * Frees an id whose pick, bind or configure step was cancelled, so it does not stay allocated.
     */
    public void handleAppWidgetCancelled(int appWidgetId){
        appWidgetHost.deleteAppWidgetId(appWidgetId);
    }

    private void init(){
        // The no-argument Handler binds to the constructing thread's Looper, so the catalogue must
        // be created on a thread that has one, usually the UI thread.
        handler                 = new Handler();
        appWidgetManager        = AppWidgetManager.getInstance(activity);
        appWidgetHost           = new AppWidgetHost(activity,APP_WIDGET_HOST_ID);
        cachedAppWidgets        = new ArrayList<AndroidAppWidgetInfo>();
    }

    /**
     * Empty custom-info and custom-extras lists mean the picker adds no host-supplied entries,
     * only installed providers.
     */
    private void addEmptyData(Intent pickIntent) {
        ArrayList<? extends Parcelable> customInfo = new ArrayList<Parcelable>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<? extends Parcelable> customExtras = new ArrayList<Parcelable>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }


    /**
     * Drops the references to the activity, the shared instance and the listener; the host and the
     * cache are left as they are.
     */
    private void onDestroy(){

        //clear
        activity                = null;

        instance                = null;
        listener                = null;

    }


    /**
     * Returns the position of the first element that areEqual matches. It returns -1 for a null
     * provider, a null or empty list, or no match.
     */
    private int indexOf(AppWidgetProviderInfo w,List<AppWidgetProviderInfo> all){

        if(w!=null && all!=null && all.size()>0){
            AppWidgetProviderInfo p;
            for(int i=0;i<all.size();i++){
                p = all.get(i);
                if(areEqual(p, w)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The component must match. Both sides must have a configure activity or both must lack one.
     * With configure activities, their components must match; without them, the icon, label and
     * preview image must match. If something throws, for instance a null label, the result is
     * false and the message is posted as a toast, if the activity is still set.
     */
    private boolean areEqual(AppWidgetProviderInfo a,AppWidgetProviderInfo b){
        boolean r = false;

        if(a!=null && b!=null){
            try {
                if(
                        //component name
                        a.provider.getClassName().equals(b.provider.getClassName()) &&
                                a.provider.getPackageName().equals(b.provider.getPackageName())
                                &&
                                //configuration
                                (
                                        (a.configure == null || b.configure!=null) &&
                                                (a.configure != null || b.configure==null)
                                                &&
                                                (
                                                    //if they have a config, check to see if the config class changes!
                                                    a.configure != null && b.configure != null ?

                                                        a.configure.getClassName().equals(b.configure.getClassName()) &&
                                                        a.configure.getPackageName().equals(b.configure.getPackageName())

                                                        :

                                                        (a.icon == b.icon && a.label.equals(b.label) && a.previewImage == b.previewImage)

                                                )
                                )
                        )
                    r = true;
            }catch(Exception e){
                e.printStackTrace();
                final String message = e.getMessage();
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        if(activity != null)
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return r;
    }

    /**
     * Opens the system uninstall screen for the package of the entry's primary provider.
     * Uninstalling removes every provider in that package, not only this one.
     */
    public void uninstallWidget(AndroidAppWidgetInfo info){

        AppWidgetProviderInfo provider      = info.getAppWidgetProviderInfo();
        ComponentName component             = provider.provider;
        String packageName                  = component.getPackageName();
        Uri packageUri                      = Uri.fromParts("package",packageName, null);
        Intent intent                       = new Intent(Intent.ACTION_DELETE, packageUri);
        activity.startActivity(intent);

    }


}
