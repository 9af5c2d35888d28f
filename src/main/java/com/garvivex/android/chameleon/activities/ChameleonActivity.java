/*
 * Runs the launcher's single activity. It measures the screen and turns density-independent sizes
 * into pixel sizes held in static fields of many view classes. It verifies the account, then
 * starts a background service and the catalogues, adds the root view and loads the model. Startup
 * is a chain of callbacks: verifyAccount or the verify broadcast calls startChameleon, which may
 * first detour through the bug-reporting settings screen; the launchable catalogue listener calls
 * finishCataloguesInit, which adds the root view and loads the model; the model's onLoaded marks
 * the launcher started. Screen measurements are static, shared with other classes and saved in
 * preferences so a later run knows both orientations. Lifecycle calls, intents and
 * contextualization-service scores are forwarded to the root view.
 */
package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bugsense.trace.BugSenseHandler;
import com.velretia.R;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.messaging.BugReportingSettingsActivity;
import com.garvivex.android.chameleon.activities.messaging.WrongVersionBumperActivity;
import com.garvivex.android.chameleon.contextualization.ContextRuleSet;
import com.garvivex.android.chameleon.contextualization.ContextRuleSetScore;
import com.garvivex.android.chameleon.contextualization.view.ContextEditTitle;
import com.garvivex.android.chameleon.contextualization.view.ContextEditView;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowButton;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView;
import com.garvivex.android.chameleon.contextualization.view.ContextRulesIconGrid;
import com.garvivex.android.chameleon.contextualization.view.IOutputView;
import com.garvivex.android.chameleon.contextualization.view.RuleTypeSelectorView;
import com.garvivex.android.chameleon.dashboards.DashboardCatalogue;
import com.garvivex.android.chameleon.intent.RegisteredRemoteServices;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.service.client.ChameleonRunnableServiceListener;
import com.garvivex.android.chameleon.service.client.ChameleonServiceUtils;
import com.garvivex.android.chameleon.system.Device;
import com.garvivex.android.chameleon.verify.Verify;
import com.garvivex.android.chameleon.verify.VerifyActivity;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardEditShelfHintsView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardGridsView;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorThumbLayout;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.TabbedHeader;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawerTabHeader;
import com.garvivex.android.chameleon.views.drawer.WallpaperIconGrid;
import com.garvivex.android.chameleon.views.drawer.WidgetIconGrid;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;
import com.garvivex.android.chameleon.views.launcher.LinkedFolderToggleView;
import com.garvivex.android.chameleon.views.widget.WidgetBorderView;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutChrome;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutConfigurator;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutDropTargetView;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenu;
import com.garvivex.android.chameleon.views.widget.WidgetResizeGrabberView;
import com.garvivex.android.chameleon.views.window.OverlayBrowserWindowView;
import com.garvivex.android.chameleon.views.window.OverlayWindowView;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.chameleon.webcache.CacheDatabase;
import com.garvivex.android.chameleon.webcache.CacheUtils;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetInstaller;
import com.garvivex.android.interfaces.IMemoryClearable;
import com.garvivex.android.utils.Arguments;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.LayoutParamUtils;
import com.garvivex.android.utils.PackageUtils;
import com.garvivex.android.utils.TelephonyUtils;
import com.garvivex.android.utils.ThreadPool;
import com.garvivex.android.utils.Trace;
import com.garvivex.android.utils.WallpaperUtils;
import com.garvivex.android.view.GarvivexSwipeListIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the root view and routes every activity callback, intent and activity result to it,
 * guarding each call because the root view only exists once wrapper_add has run and is nulled
 * again in onDestroy.
 */
public class ChameleonActivity extends Activity
{	
	
	/* Data Members */
	public static final String TAG						= "ChameleonDebug.ChameleonActivity";
	
	/**
	 * Preference key read by isFirstRun, where a missing value counts as true, and set to false by
	 * markFirstRunComplete once the model has loaded into an existing root view.
	 */
	public static final String PREF_FIRST_RUN			= "firstRun";
	
	/**
	 * Set to true only when a beta-settings response carrying the auto-logging extra is handled;
	 * while it is false, startChameleon(false) opens the bug-reporting settings screen instead of
	 * starting the launcher.
	 */
	public static final String PREF_FIRST_BETA_SETTINGS			= "PREF_FIRST_BETA_SETTINGS";
	/**
	 * Holds the user's bug-reporting choice; onCreate reads it, falling back to
	 * Feature.ALLOW_REMOTE_BUG_TRACKING, to decide whether a BugSense session is started.
	 */
	public static final String PREF_BETA_SETTINGS_REPORT_BUGS		= "PREF_BETA_SETTINGS_REPORT_BUGS";
	
	/**
	 * Activity-private preferences from getPreferences; onCreate assigns it through
	 * refreshSharedPreferences before the bug-tracking check, updateScreenDimensions and
	 * initScreenConstants read it.
	 */
	private SharedPreferences preferences;
	
	public static final int DRAG_PICKUP_TIME = 500;
	
	/**
	 * Both thresholds are in milliseconds, 4000 and 300000; registerStartupReciever uses them to
	 * seed screenOnTime and screenOffTime before any real screen broadcast arrives.
	 */
	public static final long CONTEXT_AUTO_SWITCH_SCREEN_ON_THRESHOLD  = 1000 * 4;//After being turned on
	public static final long CONTEXT_AUTO_SWITCH_SCREEN_OFF_THRESHOLD = 1000 * 60 * 5;//After being turned off
	public static final float CONTEXT_SWITCH_MIN_SCORE = 0.4f;
	
	/**
	 * The names do not match the values: initScreenConstants treats a diagonal above 6 inches as a
	 * tablet and above 8 inches as a large tablet, and updateScreenDimensions locks portrait below
	 * 6.
	 */
	public static final float SEVEN_INCH_SCREEN_DIAG_INCHES = 6f;
	public static final float TEN_INCH_SCREEN_DIAG_INCHES = 8f;
	public static final float PHONE_SCREEN_DIAG_INCHES = 5f;
	
	/**
	 * Changed only through setConnectionAvailable, which forwards each real change to the root
	 * view.
	 */
	private boolean net_connection_available = false;

	/* Static Data Members */
	public static int SCREEN_WIDTH = -1;
	/**
	 * Pixel size of the display in its current orientation, refreshed by every
	 * updateScreenDimensions call.
	 */
	public static int SCREEN_HEIGHT = -1;
	/**
	 * Indexed by Configuration orientation values, portrait being 1 and landscape 2, so slot 0 is
	 * only filled when the orientation is undefined; a slot stays null until that orientation is
	 * measured or restored from preferences.
	 */
	public static Rect[] SCREEN_SIZES = new Rect[3];
	/**
	 * Pixels per density-independent pixel, such as 1.5 on a 240 dpi screen; every
	 * convertFromDipToPixels overload multiplies by it.
	 */
	public static float SCREEN_DENSITY = 1.0f;
	/**
	 * The display's densityDpi; 160 is the platform's baseline density until
	 * updateScreenDimensions replaces it.
	 */
	public static int SCREEN_DENSITY_TYPE = 160;
	/**
	 * Physical diagonal from updateScreenDimensions, possibly overwritten by the stored value; it
	 * picks the phone or tablet branch throughout initScreenConstants.
	 */
	public static float SCREEN_DIAG_INCHES = 0f;
	/**
	 * Density including the user's font scale; the text-size conversions multiply by this rather
	 * than SCREEN_DENSITY.
	 */
	public static float FONT_SCALED_DENSITY = 1.0f;
	
	/**
	 * Last known Configuration orientation; onConfigurationChanged compares the incoming value
	 * against it before updateScreenDimensions overwrites it.
	 */
	public static int ORIENTATION = 0;
	public static int VERSION_SDK	= 0;
	
	/* Screen constants saved from the last run */
	public static String PREF_LANDSCAPE_WIDTH = "landscapeWidth";
	public static String PREF_LANDSCAPE_HEIGHT = "landscapeHeight";
	public static String PREF_PORTRAIT_WIDTH = "portraitWidth";
	public static String PREF_PORTRAIT_HEIGHT = "portraitHeight";
	/**
	 * Stores the diagonal in inches despite the key text, as a float written by
	 * updateScreenDimensions.
	 */
	public static String PREF_DIAG_INCHES = "screenSize";
	public static String PREF_DENSITY = "density";
	
	public static String[] ALLOWABLE_TAGS = 
	{
	};
	
	public static void log(String tag, String msg)
	{
		// Defaults to DEBUG priority.
		log(tag, msg, Log.DEBUG);
	}
	
	public static void log(String tag, String msg, int priority)
	{
		// The priority must be one of Log's level constants, from VERBOSE to ASSERT, because it is
		// passed through unchanged.
		Log.println(priority, tag, msg);
	}
	
	/* Private Data Members */
	public ChameleonRootView wrapper;
	/**
	 * Created only when the account is not yet verified; it unregisters itself on its first
	 * broadcast, so at most one verification result is acted on.
	 */
	private BroadcastReceiver verifyReceiver = null;
	private BroadcastReceiver messagingActivityReceiver = null;
	/**
	 * Created once by initChameleonService; initContextualizationService, triggerContextUpdate and
	 * onContextualRulesChanged call it directly, so they rely on initServices having run first.
	 */
	private ChameleonServiceUtils serviceUtils;
	/**
	 * Handle returned by serviceUtils.add for the contextualization service; every message to that
	 * service is addressed with it.
	 */
	private String contextServiceHandle = null;
	
	/**
	 * Elapsed-realtime milliseconds of the last screen-on and screen-off broadcasts; -1 only until
	 * registerStartupReciever seeds them, then passed to the root view with every score update.
	 */
	private long screenOnTime = -1;
	private long screenOffTime = -1;
	/**
	 * Compared in chameleonIsResumedAndRunning: a resume within 100 ms of the last pause counts as
	 * the launcher still running.
	 */
	private long last_pause_time = 0;
	private long last_resume_time = 0;
	/**
	 * Becomes true when the service reports it started; together with model_has_loaded it decides
	 * when rule sets are first sent, the later of the two events doing the sending.
	 */
	private boolean context_service_has_started = false;
	/**
	 * Set when an OAuth response intent reaches the root view, so the resume that follows does not
	 * cancel it; cancelPendingOauthResponse clears it again.
	 */
	private boolean just_captured_auth_intent = false;
	/**
	 * Set by startChameleon and never reset, so it stays true after startup finishes; it is the
	 * guard against starting services and catalogues twice.
	 */
	private boolean chameleon_is_starting = false;
	/**
	 * Set in startChameleonAfterModelLoaded; onResume only does its full work once it is true.
	 */
	private boolean chameleon_is_started = false;	
	/**
	 * The only input to getViewShouldBeVisible.
	 */
	private boolean window_focused = false;
	/**
	 * Once-only flag for refreshCatalogues, bypassed whenever force is true.
	 */
	private boolean cataloguesRefreshed = false;
	/**
	 * Keeps registerAppInstallReciever and unregisterAppInstallReciever from registering or
	 * unregistering the package receiver twice.
	 */
	private boolean install_recieved_registered = false;
	/**
	 * Set after the model has loaded; the service listener checks it before sending rule sets.
	 */
	private boolean model_has_loaded = false;
		
	/* broadcast recievers */
	
	private BroadcastReceiver wifiReciever = new BroadcastReceiver() 
	{

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Re-reads connectivity on every connectivity broadcast; setConnectionAvailable
	    	// ignores readings equal to the current state, so the root view only hears real
	    	// changes.
	    	setConnectionAvailable(haveNetworkConnection());
	    }
	};
	
	
	/**
	 * Records when the screen turned on or off; it is registered for the activity's whole life, so
	 * times keep updating while the activity is paused.
	 */
	protected BroadcastReceiver startupReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter only admits the screen on and off actions, so action is one of those two
			// here.
			String action = intent.getAction();
			
			if (action.equals(Intent.ACTION_SCREEN_ON))
			{
				screenOnTime = SystemClock.elapsedRealtime();
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF))
			{
				screenOffTime = SystemClock.elapsedRealtime();
			}
		}
	};
	
	
	/**
	 * Only logs shortcut install broadcasts; nothing is installed from here.
	 */
	protected BroadcastReceiver shortcutInstallReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "Shortcut install picked up!");
		}
	};
	
	/**
	 * Per-instance count of onCreate calls, used only in the log line, so a new activity object
	 * starts again at 0.
	 */
	private int create_called = 0;	
	
	/* Lifecycle methods */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        Trace.enter();
        
    	super.onCreate(savedInstanceState);
    	
		Log.d(TAG, "ChameleonActivity.onCreate:"+ (create_called++));

		// Without tablet support, a device lacking telephony is sent to the wrong-version screen
		// and this activity finishes with none of the setup below; the receiver removals in
		// onDestroy then catch or skip receivers never registered.
		if (!Feature.ALLOW_TABLETS && !TelephonyUtils.hasTelephony(this))
		{
			Intent intent = new Intent(this, WrongVersionBumperActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			overridePendingTransition(R.layout.window_anim_in, R.layout.window_anim_out);
			
			this.initStaticValues();
			
			// Preferences must be loaded before the bug-tracking check below and before
			// updateScreenDimensions and initScreenConstants read and write stored sizes.
			this.refreshSharedPreferences();
			
			// A BugSense session starts when tracking is forced or when the stored choice,
			// defaulting to the feature flag, is true.
			if (Feature.FORCE_REMOTE_BUG_TRACKING || preferences.getBoolean(PREF_BETA_SETTINGS_REPORT_BUGS, Feature.ALLOW_REMOTE_BUG_TRACKING))
			{
				BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
				BugSenseHandler.leaveBreadcrumb("ChameleonActivity.onCreate");
				
				BugSenseHandler.leaveBreadcrumb("ChameleonActivity.onTest");
			}
			
	    	this.initActivityWindow();
	    	
			// Utility classes keep static contexts; they must be set before catalogues and views
			// use them and are cleared again in destroyUtils.
			this.initContextForUtils();
			
			// These receivers stay registered until onDestroy; the connectivity one also takes an
			// initial reading so the root view gets a correct state when created.
			this.registerPermanentBroadcastRecievers();
			
			// The current orientation's size is measured and saved first, so the reads that follow
			// get fresh values for it and earlier-run values for the other orientation.
			this.updateScreenDimensions();//Needs to come before initScreenConstants
			
			this.initScreenConstants();
			
			// Must precede verifyAccount because a version change clears the verified flag and so
			// forces verification again.
			this.clearCacheOnVersionChange();
			
			this.runKillSwitchCheck();
			
			// Runs on its own low-priority thread, so onCreate does not wait for the cache sweep.
			this.removeStaleCacheEntries();
			
			// Either starts the launcher at once or shows the verification screen and waits for
			// its broadcast before starting.
			this.verifyAccount();
			
			Trace.leave();
		}
    }
    
	@Override
    public void onResume()
    {
       Log.d(TAG, "onResume");
        
       super.onResume();
       
       overridePendingTransition(R.layout.window_anim_in, R.layout.window_anim_out);
       
       // These receivers are registered on each resume and removed in onPause, so they only hear
       // broadcasts while the activity is in the foreground.
       this.resumeBroadcastRecievers();
      
       Log.d(TAG, "ChameleonActivity.activityresult_handleShortcutCreate:resume");
       
       // Guarded for null, as on resumes before initCatalogues has created the catalogue.
       if (LaunchableCatalogue.get() != null) LaunchableCatalogue.get().cancelPendingShortcutInstance();
       
       // Before the model has loaded the root view is not ready, so the resume work below is
       // skipped.
       if (chameleonIsStarted())
       {
    	   this.runKillSwitchCheck();
    	   
    	   this.wrapper_updateVisibility();
    	   
    	   // wrapper_resume also stamps the resume time that decides whether this was a quick
    	   // pause and resume.
    	   this.wrapper_resume();
    	   
    	   this.cancelPendingOauthResponse();
    	   
       }       
    }
	
	@Override
	public void onPause() 
	{
		Log.d(TAG, "onPause");
		
		super.onPause();
		
		// Paired with resumeBroadcastRecievers in onResume.
		this.unregisterBroadcastRecievers();
		
		// Stamps the pause time before the root view is told, for the next resume's comparison.
		this.wrapper_pause();
	}
	
	@Override
	public void onStart()
	{
		Trace.enter();

		super.onStart();
		
		// Only restarts the app widget catalogue once startup has begun; the first start happens
		// inside initCatalogues.
		this.startAppWidgetCatalogue();
		
		Trace.leave();
	}
	
	@Override
	public void onStop()
	{
		Trace.enter();
		
		// Stopped before super.onStop, mirroring the start in onStart.
		this.stopAppWidgetCatalogue();
		
		super.onStop();
		
		System.gc();
		
		Trace.leave();
	}
	
	@Override
	public void onBackPressed()
	{
		// Returns false when no root view exists yet, so early back presses are swallowed too.
		boolean handled = this.offerBackPressToWrapper();
		
		// Unhandled back presses are swallowed so the launcher is never closed
		if (!handled)
		{
		}
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Stored first because wrapper_updateVisibility reads it.
		this.window_focused = hasFocus;
		
		this.wrapper_updateVisibility();
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent keeps getIntent current, so applyLastIntentAsNew can replay the latest intent
		// once the model has loaded; handlers that need the root view ignore intents arriving
		// before it exists.
		this.setIntent(intent);	
		
		Bundle extras 	= intent.getExtras();
		String action 	= intent.getAction();
		Uri data 		= intent.getData();
		
		Log.d(TAG, "ChameleonActivty.onNewIntent:"+action);
		
		// Checks run in this order and at most one handler runs, so a SEND intent with a stream
		// extra is treated as a wallpaper even if it also matches a later check.
		if (this.intentIs_AddWallPaper(intent, action, extras, data))
		{
			this.intentHandle_AddWallPaper(intent, action, extras, data);
		}
		else if (this.intentIs_WidgetInstall(intent, action, extras, data))
		{
			this.intentHandle_WidgetInstall(intent, action, extras, data);
		}
		else if (this.intentIs_WidgetRequestResponse(intent, action, extras, data))
		{
			this.intentHandle_WidgetRequestResponse(intent, action, extras, data);
		}
		else if (this.intentIs_OauthResponse(intent, action, extras, data))
		{
			this.intentHandle_WidgetOauthResponse(intent, action, extras, data);
		}
		else if (this.intentIs_Home(intent, action, extras, data))
		{
			this.intentHandle_Home(intent, action, extras, data);
		}
		else if (this.intentIs_BetaSettingsResponse(intent, action, extras, data))
		{
			this.intentHandle_BetaSettingsResponse(intent, action, extras, data);
		}
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy()
	{
       Trace.enter();
       Log.d(TAG, "ChameleonActivity.onDestroy:");
       
       // Receivers go first so no broadcast reaches views or catalogues being torn down; the
       // package receiver posts through handler, which destroyHandler clears next.
       this.unregisterPermanentBroadcastRecievers();
       
       this.unregisterBroadcastRecievers();
      	   
       this.destroyHandler();
       
	   // The root view is destroyed before the model and catalogues it was built from.
	   this.wrapper_destroy();
	   
	   this.destroyChameleonService();
	   
	   this.destroyBackgroundProcesses();
	   
	   Model.destroy();
	   
	   this.destroyCatalogues();
	   
	   this.destroyUtils();
	   
		if (Feature.ALLOW_REMOTE_BUG_TRACKING) 
		{
			BugSenseHandler.closeSession(this);
		}

	   Trace.leave();
	   
	   super.onDestroy();
	   
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		String threadid = Trace.enterAsync("onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
		
		// Computed before updateScreenDimensions overwrites ORIENTATION; for example portrait 1
		// against a new landscape 2 gives true.
		boolean orientationChanged = newConfig.orientation != ORIENTATION;
		
		// Stores the new orientation's size, so after the first rotation both entries of
		// SCREEN_SIZES are known.
		this.updateScreenDimensions(newConfig);
		
		if (orientationChanged)
		{
			if (this.wrapper != null)
			{
				this.wrapper.onOrientationChanged(ORIENTATION);
			}
		}
		
		Trace.leaveAsync(threadid);
	}
	
	@Override
	public void onLowMemory()
	{
		Log.d(TAG, "onLowMemory");
		
		this.cleanUpMemory();
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		
		Log.d(TAG, "onTrimMemory:"+level);
		
		// Only these three pressure levels clear memory; other levels, such as the UI becoming
		// hidden, are logged and ignored.
		if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			this.cleanUpMemory();
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Trace.enter();
    	
    	// Tells the root view to hold its current context mode while the returned result is
    	// processed.
    	this.wrapper_PreventModeChange();	// prevent any context view modes from changing
    	
		// Each handler is tried only if the one before returned false; the app widget handler
		// returns true for every cancelled result, so cancelled shortcut picks never reach the
		// shortcut handler.
		boolean handled = false;
		
		if (!handled)
		{
			handled = this.activityresult_handleAppWidget(requestCode, resultCode, data);
		}
		
		if (!handled)
		{
			handled = this.activityresult_handleShortcutCreate(requestCode, resultCode, data);
		}
		
		
		Trace.leave();
    }
	
		
	/* Events */
	
	private void onConnectionAvailableChanged(boolean value)
	{
		// Changes that happen before the root view exists are dropped here; wrapper_add passes the
		// current state on creation instead.
		if (this.wrapper != null)
		{
			this.wrapper.setConnectionAvailable(value);
		}
	}
	
	private void onContextualRulesChanged()
	{
		Trace.enter();
		
		// Rule sets are sent only after the service reported it started; onModelLoaded and the
		// service listener both call this, and whichever comes second does the first send.
		if (this.context_service_has_started)
		{
			if (this.wrapper != null)
			{
				ArrayList<Dashboard> dashboards = this.wrapper.getDashboardsForCurrentUser();
				
				// With no dashboards nothing is sent.
				if (dashboards != null && dashboards.size() > 0)
				{
					JSONArray ruleSetsArray = new JSONArray();
					
					// One JSON object per dashboard rule set; null dashboards and dashboards
					// without a rule set are skipped, so three dashboards with one lacking rules
					// give a two-element array.
					for (int i = 0 ; i < dashboards.size() ; i++)
					{
						Dashboard dashboard = dashboards.get(i);
						
						if (dashboard != null)
						{
							ContextRuleSet ruleSet = dashboard.getContextRuleSet();
							
							if (ruleSet != null) ruleSetsArray.put(ruleSet.toJSONObject());
						}
					}
					
					String rulesAsJSONArray = ruleSetsArray.toString();
					
					// The whole array travels as a string under one argument key in a
					// contextualizationNewRules message.
					Arguments arguments = new Arguments();
					arguments.add("contextRuleSetsJSONArray", rulesAsJSONArray);
					serviceUtils.send(contextServiceHandle, "contextualizationNewRules", arguments.toString());
				}
			}
		}
		
		Trace.leave();
	}
	
	private void onContextualScoresUpdated(ArrayList<ContextRuleSetScore> scores)
	{
		String threadid = Trace.enterAsync("onContextualScoresUpdated");
		
		// The screen on and off times travel with the scores on every update.
		if (this.wrapper != null) this.wrapper.activity_lifecycle_contextualScoresUpdated(scores, screenOnTime, screenOffTime);
		
		Trace.leaveAsync(threadid);
	}
	
	private void onModelSaved()
	{

	}
	
	private void onModelLoaded()
	{
		
		// Runs before model_has_loaded is set; the service listener's started branch is the other
		// path that sends rules.
		this.startChameleonAfterModelLoaded();
		
		this.model_has_loaded = true;
		
		// If the service already reported started, rules go out now; otherwise its later started
		// status triggers the send.
		if (this.context_service_has_started)
		{
			this.onContextualRulesChanged();
		}
		
	}
	
	/* State methods */
	
	private boolean chameleonIsStarting()
	{
		return this.chameleon_is_starting;
	}
	
	private boolean chameleonIsStarted()
	{
		return this.chameleon_is_started;
	}

	private void startChameleon(boolean skip_beta)
	{
		Trace.enter();		
		
		// Until the beta-settings choice is stored, a normal start opens the settings screen and
		// returns; the beta-settings response later calls this with true to continue.
		if (skip_beta == false && !preferences.getBoolean(PREF_FIRST_BETA_SETTINGS, false))
		{
			this.startBetaMessagingActivity();
		}
		else
		{
			// Prevents a second start, for example when both the verify broadcast and a
			// beta-settings response try to start the launcher.
			if (!this.chameleonIsStarting() && !this.chameleonIsStarted())
			{
				this.chameleon_is_starting = true;
				
				this.initServices();
				
				this.initCatalogues();
			}
		}
		
		Trace.leave();
	}
	
	private void finishCataloguesInit()
	{
		// Removing the listener makes only the first applications-changed event finish startup;
		// later changes do not re-add the view or reload the model.
		LaunchableCatalogue.get(this).removeListener(this.catalogue_init_listener);
		
		Log.d(TAG, "ChameleonActivity.finishCataloguesInit");
        
		// Does nothing if verifyAccount already added the root view.
		this.wrapper_add();
		
		this.wrapper_updateVisibility();
		
		// Loading the model is the last step; its onLoaded callback completes startup.
		this.initModel();
	}
	
	private void startChameleonAfterModelLoaded()
	{	
		// Without a root view nothing happens and chameleon_is_started stays false.
		if (this.wrapper != null)
		{
			this.wrapper.applyUIElements();
			
			this.wrapper.setCurrentUser(Model.get(this).getCurrentUser()); 
			
			this.applyLastIntentAsNew();
			
			this.markFirstRunComplete();
			
			// Set before forceResumeAfterChameleonModelLoaded, which checks it.
			this.chameleon_is_started = true;
			
			this.forceResumeAfterChameleonModelLoaded();
		}
	}
	
	private void forceResumeAfterChameleonModelLoaded()
	{
		Trace.enter();
		
		if (this.chameleonIsStarted())
		{		
			// Asks the service for its latest scores; the reply arrives through
			// contextualizationServiceListener.
			this.triggerContextUpdate();
	        
	        this.updateWidgetCatalogueFromRemoteCatalog();
		}
		
		Trace.leave();
	}
	
	/* Private Init Functionality */
	
	private void initStaticValues()
	{
		VERSION_SDK = Build.VERSION.SDK_INT;
	}
	
	
	private void initActivityWindow()
	{
		this.getWindow().setWindowAnimations(android.R.style.Animation_Activity);
		// Paints the window black, which shows until the root view is set as content.
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	}
	
	private void initModel()
	{
		Trace.enter();

        Model model = Model.get(this);
        
        // The listener is set before load so the onLoaded callback reaches onModelLoaded.
        model.setListener(this.model_listener);
        model.load();
	}
	
	private void initServices()
	{
		Trace.enter();

		// The chameleon service wrapper must exist first, because the contextualization service is
		// added through it.
		this.initChameleonService();
		
		this.initContextualizationService();
				
		Trace.leave();
	}
	
	private void initContextForUtils()
	{
		Trace.enter();
		
		// The static utility fields get the application context, while Resources gets the activity
		// itself.
		WallpaperUtils.context = this.getApplicationContext();
		BitmapUtils.context = this.getApplicationContext();
		Resources.setContext(this);
		
		Trace.leave();
	}
	
	private void initScreenConstants()
	{
		Trace.enter();
		
		// -1 means never saved; a size stored by an earlier run fills the slot of an orientation
		// not measured yet this run.
		int width = preferences.getInt(PREF_LANDSCAPE_WIDTH, -1);
		int height = preferences.getInt(PREF_LANDSCAPE_HEIGHT, -1);
		
		if (width != -1 && height != -1)
		{
			SCREEN_SIZES[Configuration.ORIENTATION_LANDSCAPE] = new Rect(0, 0, width, height);
		}
		
		
		width = preferences.getInt(PREF_PORTRAIT_WIDTH, -1);
		height = preferences.getInt(PREF_PORTRAIT_HEIGHT, -1);
		
		if (width != -1 && height != -1)
		{
			SCREEN_SIZES[Configuration.ORIENTATION_PORTRAIT] = new Rect(0, 0, width, height);
		}
		
		// Density and diagonal come back from preferences, where updateScreenDimensions stored
		// them moments earlier, so they normally match the values just measured.
		float density = preferences.getFloat(PREF_DENSITY, -1);
		
		if (density != -1) SCREEN_DENSITY = density;
		
		float screenSize = preferences.getFloat(PREF_DIAG_INCHES, -1);
		
		if (screenSize != -1) SCREEN_DIAG_INCHES = screenSize;
		
		// Static grid sizes need to be assigned
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			
			ChameleonGraphicButton.DEFAULT_SIZE								= ChameleonActivity.convertFromDipToPixels(ChameleonGraphicButton.DEFAULT_SIZE_DIP);
			ChameleonGraphicButton.TEXT_SIZE								= ChameleonActivity.convertFromDipToPixels(ChameleonGraphicButton.TEXT_SIZE_DIP);
			
		}
		else
		{
			
			ChameleonGraphicButton.DEFAULT_SIZE								= ChameleonActivity.convertFromDipToPixels(ChameleonGraphicButton.DEFAULT_SIZE_PHONE_DIP);
			ChameleonGraphicButton.TEXT_SIZE								= ChameleonActivity.convertFromDipToPixels(ChameleonGraphicButton.TEXT_SIZE_PHONE_DIP);
			
		}
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			
			OverlayWindowView.BUTTON_HEIGHT									= ChameleonActivity.convertFromDipToPixels(OverlayWindowView.BUTTON_HEIGHT_DIP);
			
		}
		else
		{
			
			OverlayWindowView.BUTTON_HEIGHT									= ChameleonActivity.convertFromDipToPixels(OverlayWindowView.BUTTON_HEIGHT_PHONE_DIP);
			
		}
		
		
		// Sizes set outside a tablet test use one dip value on every screen.
		ContextOverlayWindowView.CONTENT_PADDING							= ChameleonActivity.convertFromDipToPixels(ContextOverlayWindowView.CONTENT_PADDING_DIP);
		

		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			
			ContextEditView.TITLE_HEIGHT									= ChameleonActivity.convertFromDipToPixels(ContextEditView.TITLE_HEIGHT_DIP);
			ContextEditTitle.TEXT_SIZE										= ChameleonActivity.convertFromDipToPixels(ContextEditTitle.TEXT_SIZE_DIP);
			
		}
		else
		{
			
			ContextEditView.TITLE_HEIGHT			 						= ChameleonActivity.convertFromDipToPixels(ContextEditView.TITLE_HEIGHT_PHONE_DIP);
			ContextEditTitle.TEXT_SIZE										= ChameleonActivity.convertFromDipToPixels(ContextEditTitle.TEXT_SIZE_PHONE_DIP);
		}
		
		LinkedFolderToggleView.SUGGESTED_SIZE								= ChameleonActivity.convertFromDipToPixels(LinkedFolderToggleView.SUGGESTED_SIZE_DIP);
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			ChameleonRootView.SHELF_HEIGHT									= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.SHELF_HEIGHT_DIP);
	
		}
		else
		{
		
			ChameleonRootView.SHELF_HEIGHT									= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.SHELF_HEIGHT_PHONE_DIP);
		
		}
		
		ChameleonRootView.PAGE_INDICATOR_HEIGHT								= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.PAGE_INDICATOR_HEIGHT_DIP);
		ChameleonRootView.SHELF_BOTTOM_PADDING								= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.SHELF_BOTTOM_PADDING_DIP);
		ChameleonRootView.SHELF_BACKGROUND_SHADOW_HEIGHT					= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.SHELF_BACKGROUND_SHADOW_HEIGHT_DIP);
		ChameleonRootView.DASHBOARD_SHADOW_HEIGHT							= ChameleonActivity.convertFromDipToPixels(ChameleonRootView.DASHBOARD_SHADOW_HEIGHT_DIP);

		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			// These stroke values are raw floats and are not scaled by density.
			WidgetIconGrid.SELECTED_STROKE_WIDTH							= 8f;
			WidgetIconGrid.SELECTED_STROKE_PADDING							= 3f;
			WidgetIconGrid.SELECTED_STROKE_ROUNDED_RADIUS					= 16f;
		
		}
		else
		{

			WidgetIconGrid.SELECTED_STROKE_WIDTH							= 8f;
			WidgetIconGrid.SELECTED_STROKE_PADDING							= 4.5f;
			WidgetIconGrid.SELECTED_STROKE_ROUNDED_RADIUS					= 10f;
		
		}
		

		
		// Three tiers: above 8 inches large, above 6 small tablet, else phone; at density 2.0 the
		// 58 dip shelf icon of both tablet tiers is 116 px against 96 px for the phone's 48 dip.
		if (SCREEN_DIAG_INCHES > TEN_INCH_SCREEN_DIAG_INCHES)
		{
			LaunchableAppShelfView.ICON_DRAW_SIZE							= ChameleonActivity.convertFromDipToPixels(58);
			IconGrid.ICON_DRAW_SIZE											= ChameleonActivity.convertFromDipToPixels(IconGrid.ICON_DRAW_SIZE_LARGE_DIP);
			WidgetIconGrid.ICON_DRAW_SIZE									= ChameleonActivity.convertFromDipToPixels(WidgetIconGrid.ICON_DRAW_SIZE_LARGE_DIP);
			WallpaperIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(WallpaperIconGrid.ICON_DRAW_SIZE_LARGE_DIP);
			ContextRulesIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_DRAW_SIZE_LARGE_DIP);
			ContextRulesIconGrid.SLOT_PADDING								= ChameleonActivity.convertFromDipToPixels(20);
			TabbedHeader.DEFAULT_HEIGHT 									= ChameleonActivity.convertFromDipToPixels(60);
			// The float overload returns an unrounded value, so 18.0 dip at density 1.5 gives
			// 27.0.
			TabbedHeader.TEXT_SIZE 											= ChameleonActivity.convertFromDipToPixels(18.0f);;
		}
		else if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			LaunchableAppShelfView.ICON_DRAW_SIZE							= ChameleonActivity.convertFromDipToPixels(58);
			IconGrid.ICON_DRAW_SIZE											= ChameleonActivity.convertFromDipToPixels(IconGrid.ICON_DRAW_SIZE_SMALL_DIP);
			WidgetIconGrid.ICON_DRAW_SIZE									= ChameleonActivity.convertFromDipToPixels(WidgetIconGrid.ICON_DRAW_SIZE_SMALL_DIP);
			WallpaperIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(WallpaperIconGrid.ICON_DRAW_SIZE_SMALL_DIP);
			ContextRulesIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_DRAW_SIZE_SMALL_DIP);
			ContextRulesIconGrid.SLOT_PADDING								= ChameleonActivity.convertFromDipToPixels(20);
			TabbedHeader.DEFAULT_HEIGHT 									= ChameleonActivity.convertFromDipToPixels(60);
			TabbedHeader.TEXT_SIZE 											= ChameleonActivity.convertFromDipToPixels(18.0f);;
		}
		else
		{
			LaunchableAppShelfView.ICON_DRAW_SIZE							= ChameleonActivity.convertFromDipToPixels(48);
			IconGrid.ICON_DRAW_SIZE											= ChameleonActivity.convertFromDipToPixels(IconGrid.ICON_DRAW_SIZE_PHONE_DIP);
			WidgetIconGrid.ICON_DRAW_SIZE									= ChameleonActivity.convertFromDipToPixels(WidgetIconGrid.ICON_DRAW_SIZE_PHONE_DIP);
			WallpaperIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(WallpaperIconGrid.ICON_DRAW_SIZE_PHONE_DIP);
			ContextRulesIconGrid.ICON_DRAW_SIZE								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_DRAW_SIZE_PHONE_DIP);
			ContextRulesIconGrid.SLOT_PADDING								= ChameleonActivity.convertFromDipToPixels(10);
			TabbedHeader.DEFAULT_HEIGHT 									= ChameleonActivity.convertFromDipToPixels(40);
			TabbedHeader.TEXT_SIZE 											= ChameleonActivity.convertFromDipToPixels(14.0f);;
		}
		
		// At density 1.5 these become 30 px spacing and a drag cancel tolerance of 23 px, 22.5
		// rounded.
		LaunchableAppShelfView.ICON_SPACING									= ChameleonActivity.convertFromDipToPixels(20);
		LaunchableAppShelfView.CANCEL_DRAG_TOLERANCE						= ChameleonActivity.convertFromDipToPixels(15);
		

		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			// Button width limits per orientation; at density 1.5 the tablet landscape range of
			// 140 to 240 dip becomes 210 to 360 px.
			LauncherShelf.MIN_BUTTON_LANDSCAPE_WIDTH						= ChameleonActivity.convertFromDipToPixels(140);
			LauncherShelf.MAX_BUTTON_LANDSCAPE_WIDTH						= ChameleonActivity.convertFromDipToPixels(240);
			
			LauncherShelf.MIN_BUTTON_PORTRAIT_WIDTH							= ChameleonActivity.convertFromDipToPixels(100);
			LauncherShelf.MAX_BUTTON_PORTRAIT_WIDTH							= ChameleonActivity.convertFromDipToPixels(200);
		
		}
		else
		{
			
			LauncherShelf.MIN_BUTTON_LANDSCAPE_WIDTH						= ChameleonActivity.convertFromDipToPixels(70);
			LauncherShelf.MAX_BUTTON_LANDSCAPE_WIDTH						= ChameleonActivity.convertFromDipToPixels(120);
			
			LauncherShelf.MIN_BUTTON_PORTRAIT_WIDTH							= ChameleonActivity.convertFromDipToPixels(50);
			LauncherShelf.MAX_BUTTON_PORTRAIT_WIDTH							= ChameleonActivity.convertFromDipToPixels(100);
			
		}		
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			UnderlayDrawer.MARGIN_TOP 										= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.MARGIN_TOP_DIP);
			UnderlayDrawer.MARGIN_SIDES 									= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.MARGIN_SIDES_DIP);
			
		}
		else
		{

			UnderlayDrawer.MARGIN_TOP 										= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.MARGIN_TOP_PHONE_DIP);
			UnderlayDrawer.MARGIN_SIDES 									= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.MARGIN_SIDES_PHONE_DIP);
		
		}
		

		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			// These text sizes are raw numbers and are not converted here.
			UnderlayDrawer.MORE_INFO_TEXT_SIZE 								= 14;
			UnderlayDrawer.INSTRUCTIONAL_TEXT_SIZE 							= 14;
			// Text heights scale with the font-scaled density, so at a scaledDensity of 2.3, 30
			// dip becomes 69 px.
			UnderlayDrawer.INSTRUCTIONS_TEXT_HEIGHT 						= ChameleonActivity.convertTextSizeFromDipToPixels(30);
			UnderlayDrawer.SHARE_IMAGE_SIZE 								= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.SHARE_IMAGE_SIZE_DIP);
			
		}
		else
		{
		
			UnderlayDrawer.MORE_INFO_TEXT_SIZE 								= 12;
			UnderlayDrawer.INSTRUCTIONAL_TEXT_SIZE 							= 10;
			UnderlayDrawer.INSTRUCTIONS_TEXT_HEIGHT 						= ChameleonActivity.convertTextSizeFromDipToPixels(20);
			UnderlayDrawer.SHARE_IMAGE_SIZE 								= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.SHARE_IMAGE_SIZE_PHONE_DIP);
		
		}
		
		UnderlayDrawer.PAGE_INDICATOR_HEIGHT 								= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.PAGE_INDICATOR_HEIGHT_DIP);
		UnderlayDrawer.APPS_TAB_HEADER_HORIZONTAL_PADDING 					= ChameleonActivity.convertFromDipToPixels(UnderlayDrawer.APPS_TAB_HEADER_HORIZONTAL_PADDING_DIP);
		
		
		UnderlayDrawerTabHeader.TEXT_SIZE 									= ChameleonActivity.convertTextSizeFromDipToPixels(UnderlayDrawerTabHeader.TEXT_SIZE_DIP);
		UnderlayDrawerTabHeader.VERTICAL_TEXT_OFFSET 						= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.VERTICAL_TEXT_OFFSET_DIP);
		UnderlayDrawerTabHeader.HORIZONTAL_BUTTON_PADDING 					= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.HORIZONTAL_BUTTON_PADDING_DIP);
		UnderlayDrawerTabHeader.BOX_WIDTH 									= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.BOX_WIDTH_DIP);
		UnderlayDrawerTabHeader.BOX_HEIGHT 									= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.BOX_HEIGHT_DIP);
		UnderlayDrawerTabHeader.LINE_HEIGHT 								= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.LINE_HEIGHT_DIP);
		UnderlayDrawerTabHeader.SEARCH_BUTTON_SIZE 							= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.SEARCH_BUTTON_SIZE_DIP);
		UnderlayDrawerTabHeader.SEARCH_BUTTON_PADDING 						= ChameleonActivity.convertFromDipToPixels(UnderlayDrawerTabHeader.SEARCH_BUTTON_PADDING_DIP);
		
		TabbedHeader.LINE_HEIGHT 											= ChameleonActivity.convertFromDipToPixels(TabbedHeader.LINE_HEIGHT_DIP);
		TabbedHeader.TEXT_PADDING 											= ChameleonActivity.convertFromDipToPixels(TabbedHeader.TEXT_PADDING_DIP);
		
		WidgetLayoutConfigurator.SWITCH_PAGE_WIDTH 							= ChameleonActivity.convertFromDipToPixels(WidgetLayoutConfigurator.SWITCH_PAGE_WIDTH_DIP);
		WidgetLayoutConfigurator.WIDGET_RELAYOUT_GRID_OFFSET				= ChameleonActivity.convertFromDipToPixels(WidgetLayoutConfigurator.WIDGET_RELAYOUT_GRID_OFFSET_DIP);
		

		// This test uses less-than, so a diagonal of exactly 6.0 inches, like larger screens,
		// keeps DashboardLayout's own default text size.
		if (SCREEN_DIAG_INCHES < SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			DashboardLayout.HOLD_TO_EDIT_TEXT_SIZE							= 18;
		
		}
		
		DashboardLayout.PAGE_FLIPPER_INDICATOR_WIDTH 						= ChameleonActivity.convertFromDipToPixels(5);
		DashboardLayout.HOLD_TO_EDIT_THRESHOLD 								= ChameleonActivity.convertFromDipToPixels(10);
		DashboardLayout.HOLD_TO_EDIT_CIRCLE_GROW_SIZE 						= ChameleonActivity.convertFromDipToPixels(200);
		DashboardLayout.HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE 					= ChameleonActivity.convertFromDipToPixels(80);
		DashboardLayout.BEZEL_SWIPE_PIXEL_THRESHOLD 						= ChameleonActivity.convertFromDipToPixels(40);
		DashboardLayout.DASHBOARD_SLIDE_PADDING 							= ChameleonActivity.convertFromDipToPixels(60);
		DashboardLayout.MIN_DASHBOARD_SLIDE_DISTANCE 						= ChameleonActivity.convertFromDipToPixels(10.0f);
		
		
		DashboardGridsView.CROSS_SIZE										= ChameleonActivity.convertFromDipToPixels(DashboardGridsView.CROSS_SIZE_DIP);
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			DashboardSelectorLayout.DASHBOARD_THUMB_HEIGHT					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorLayout.DASHBOARD_THUMB_HEIGHT_TABLET_DIP);
		
			DashboardSelectorThumbLayout.BUTTON_SIZE 						= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.BUTTON_SIZE_TABLET_DIP);
			DashboardSelectorThumbLayout.TITLE_TEXT_SIZE 					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.TITLE_TEXT_SIZE_TABLET_DIP);
			DashboardSelectorThumbLayout.BUTTON_TEXT_SIZE 					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.BUTTON_TEXT_SIZE_TABLET_DIP);
			DashboardSelectorThumbLayout.DELETE_STROKE_LENGTH 				= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.DELETE_STROKE_LENGTH_TABLET_DIP);
			DashboardSelectorThumbLayout.DELETE_STROKE_WIDTH 				= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.DELETE_STROKE_WIDTH_TABLET_DIP);
		
		}
		else
		{
		
			DashboardSelectorLayout.DASHBOARD_THUMB_HEIGHT					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorLayout.DASHBOARD_THUMB_HEIGHT_PHONE_DIP);
		
			DashboardSelectorThumbLayout.BUTTON_SIZE 						= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.BUTTON_SIZE_PHONE_DIP);
			DashboardSelectorThumbLayout.TITLE_TEXT_SIZE 					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.TITLE_TEXT_SIZE_PHONE_DIP);
			DashboardSelectorThumbLayout.BUTTON_TEXT_SIZE 					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.BUTTON_TEXT_SIZE_PHONE_DIP);
			DashboardSelectorThumbLayout.DELETE_STROKE_LENGTH 				= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.DELETE_STROKE_LENGTH_PHONE_DIP);
			DashboardSelectorThumbLayout.DELETE_STROKE_WIDTH 				= ChameleonActivity.convertFromDipToPixels(DashboardSelectorThumbLayout.DELETE_STROKE_WIDTH_PHONE_DIP);
		
		}
		
		
		DashboardSelectorLayout.MAX_DASHBOARD_THUMB_WIDTH					= ChameleonActivity.convertFromDipToPixels(DashboardSelectorLayout.MAX_DASHBOARD_THUMB_WIDTH_DIP);
		DashboardSelectorLayout.DASHBOARD_THUMB_SPACING						= ChameleonActivity.convertFromDipToPixels(DashboardSelectorLayout.DASHBOARD_THUMB_SPACING_DIP);
		
		DashboardEditShelf.MIN_BUTTON_WIDTH									= ChameleonActivity.convertFromDipToPixels(DashboardEditShelf.MIN_BUTTON_WIDTH_DIP);
		DashboardEditShelf.MAX_BUTTON_WIDTH									= ChameleonActivity.convertFromDipToPixels(DashboardEditShelf.MAX_BUTTON_WIDTH_DIP);
		
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			DashboardEditShelfHintsView.ARROW_SIZE							= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.ARROW_SIZE_DIP);
			DashboardEditShelfHintsView.TEXT_SIZE							= ChameleonActivity.convertTextSizeFromDipToPixels(DashboardEditShelfHintsView.TEXT_SIZE_DIP);
			DashboardEditShelfHintsView.ARROWS_VERTICAL_TEXT_PADDING		= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.ARROWS_VERTICAL_TEXT_PADDING_DIP);
			DashboardEditShelfHintsView.WIDGETS_HINT_HORIZONTAL_OFFSET		= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.WIDGETS_HINT_HORIZONTAL_OFFSET_DIP);
			DashboardEditShelfHintsView.WALLPAPERS_HINT_HORIZONTAL_OFFSET	= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.WALLPAPERS_HINT_HORIZONTAL_OFFSET_DIP);
		
		}
		else
		{
			
			DashboardEditShelfHintsView.ARROW_SIZE							= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.ARROW_SIZE_PHONE_DIP);
			DashboardEditShelfHintsView.TEXT_SIZE							= ChameleonActivity.convertTextSizeFromDipToPixels(DashboardEditShelfHintsView.TEXT_SIZE_PHONE_DIP);
			DashboardEditShelfHintsView.ARROWS_VERTICAL_TEXT_PADDING		= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.ARROWS_VERTICAL_TEXT_PADDING_PHONE_DIP);
			DashboardEditShelfHintsView.WIDGETS_HINT_HORIZONTAL_OFFSET		= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.WIDGETS_HINT_HORIZONTAL_OFFSET_PHONE_DIP);
			DashboardEditShelfHintsView.WALLPAPERS_HINT_HORIZONTAL_OFFSET	= ChameleonActivity.convertFromDipToPixels(DashboardEditShelfHintsView.WALLPAPERS_HINT_HORIZONTAL_OFFSET_PHONE_DIP);
			
		}
		
		WidgetLayout.SPINNER_SIZE 											= ChameleonActivity.convertFromDipToPixels(WidgetLayout.SPINNER_SIZE_DIP);
		WidgetInfo.ICON_SHADOW_BLUR 										= ChameleonActivity.convertFromDipToPixels(WidgetInfo.ICON_SHADOW_BLUR_DIP);
		WidgetLayout.MORE_BUTTON_TOUCH_DISTANCE_THRESHOLD					= ChameleonActivity.convertFromDipToPixels(WidgetLayout.MORE_BUTTON_TOUCH_DISTANCE_THRESHOLD_DIP);
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{

			WidgetLayoutChrome.TITLEBAR_HEIGHT								= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.TITLEBAR_HEIGHT_TABLET_DIP);
			WidgetLayoutChrome.GRABBER_SIZE									= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.GRABBER_SIZE_TABLET_DIP);
			WidgetLayoutChrome.GRABBER_HIT_AREA								= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.GRABBER_HIT_AREA_TABLET_DIP);
			
			WidgetLayoutMenu.BUTTON_HEIGHT									= ChameleonActivity.convertFromDipToPixels(WidgetLayoutMenu.BUTTON_HEIGHT_TABLET_DIP);
		
		}
		else
		{
		
			WidgetLayoutChrome.TITLEBAR_HEIGHT								= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.TITLEBAR_HEIGHT_PHONE_DIP);
			WidgetLayoutChrome.GRABBER_SIZE									= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.GRABBER_SIZE_PHONE_DIP);
			WidgetLayoutChrome.GRABBER_HIT_AREA								= ChameleonActivity.convertFromDipToPixels(WidgetLayoutChrome.GRABBER_HIT_AREA_PHONE_DIP);
			
			WidgetLayoutMenu.BUTTON_HEIGHT									= ChameleonActivity.convertFromDipToPixels(WidgetLayoutMenu.BUTTON_HEIGHT_PHONE_DIP);
		
		}
		
		WidgetBorderView.STROKE_WIDTH										= ChameleonActivity.convertFromDipToPixels(WidgetBorderView.STROKE_WIDTH_DIP);
		
		WidgetLayoutDropTargetView.STROKE_WIDTH								= ChameleonActivity.convertFromDipToPixels(WidgetLayoutDropTargetView.STROKE_WIDTH_DIP);
		
		WidgetResizeGrabberView.STROKE_WIDTH								= ChameleonActivity.convertFromDipToPixels(WidgetResizeGrabberView.STROKE_WIDTH_DIP);
		WidgetResizeGrabberView.CLIP_OFFSET									= ChameleonActivity.convertFromDipToPixels(5);
		
		
		GarvivexSwipeListIndicatorView.RECTANGLE_PADDING 					= ChameleonActivity.convertFromDipToPixels(GarvivexSwipeListIndicatorView.RECTANGLE_PADDING_DIP);
		GarvivexSwipeListIndicatorView.RECTANGLE_WIDTH 					= ChameleonActivity.convertFromDipToPixels(GarvivexSwipeListIndicatorView.RECTANGLE_WIDTH_DIP);
		GarvivexSwipeListIndicatorView.RECTANGLE_HEIGHT 					= ChameleonActivity.convertFromDipToPixels(GarvivexSwipeListIndicatorView.RECTANGLE_HEIGHT_DIP);
		

		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			WallpaperCatalogue.WALLPAPER_THUMB_SIZE							= ChameleonActivity.convertFromDipToPixels(100);
			WallpaperCatalogue.WALLPAPER_THUMB_ONLY_SIZE 					= ChameleonActivity.convertFromDipToPixels(80);
		
		}
		else
		{
		
			WallpaperCatalogue.WALLPAPER_THUMB_SIZE							= ChameleonActivity.convertFromDipToPixels(50);
			WallpaperCatalogue.WALLPAPER_THUMB_ONLY_SIZE 					= ChameleonActivity.convertFromDipToPixels(40);
		
		}
		
		// The two-argument overload rounds up to a multiple of 2: 4 dip at density 1.33 is 5.32,
		// ceil(2.66) is 3, giving 6 px.
		WallpaperCatalogue.WALLPAPER_SELECTED_STROKE_WIDTH 					= ChameleonActivity.convertFromDipToPixels(4, 2);
		
		
		if (SCREEN_DIAG_INCHES > TEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			WidgetCatalogue.ICON_SIZE										= ChameleonActivity.convertFromDipToPixels(72);
			WidgetCatalogue.ICON_RADIUS_SIZE 								= ChameleonActivity.convertFromDipToPixels(31);
			WidgetCatalogue.ICON_SHADOW_RADIUS_SIZE							= ChameleonActivity.convertFromDipToPixels(36);
			
		}
		else if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			WidgetCatalogue.ICON_SIZE 										= ChameleonActivity.convertFromDipToPixels(60);
			WidgetCatalogue.ICON_RADIUS_SIZE 								= ChameleonActivity.convertFromDipToPixels(25);
			WidgetCatalogue.ICON_SHADOW_RADIUS_SIZE 						= ChameleonActivity.convertFromDipToPixels(30);
			
		}
		else
		{

			WidgetCatalogue.ICON_SIZE 										= ChameleonActivity.convertFromDipToPixels(40);
			WidgetCatalogue.ICON_RADIUS_SIZE 								= ChameleonActivity.convertFromDipToPixels(17);
			WidgetCatalogue.ICON_SHADOW_RADIUS_SIZE 						= ChameleonActivity.convertFromDipToPixels(21);
		
		}
		

		WidgetCatalogue.TEXT_HORIZONTAL_PADDING 							= ChameleonActivity.convertFromDipToPixels(15);

		
		if (SCREEN_DIAG_INCHES > TEN_INCH_SCREEN_DIAG_INCHES)
		{

			ContextRulesIconGrid.ICON_PADDING								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_PADDING_LARGE_DIP);

		}
		else if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			ContextRulesIconGrid.ICON_PADDING								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_PADDING_SMALL_DIP);

		}
		else
		{
			
			ContextRulesIconGrid.ICON_PADDING								= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_PADDING_PHONE_DIP);

		}
		
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{		
		
			ContextOverlayWindowButton.TEXT_SIZE							= ChameleonActivity.convertTextSizeFromDipToPixels(ContextOverlayWindowButton.TEXT_SIZE_DIP);
		
		}
		else
		{
			
			ContextOverlayWindowButton.TEXT_SIZE							= ChameleonActivity.convertTextSizeFromDipToPixels(ContextOverlayWindowButton.TEXT_SIZE_PHONE_DIP);
			
		}
		
		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			ContextRulesIconGrid.ICON_BACKGROUND_SIZE						= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_BACKGROUND_SIZE_DIP);
			ContextRulesIconGrid.ICON_SIZE									= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_SIZE_DIP);
			ContextRulesIconGrid.DELETE_HIT_AREA							= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.DELETE_HIT_AREA_DIP);
		
		}
		else
		{
		
			ContextRulesIconGrid.ICON_BACKGROUND_SIZE						= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_BACKGROUND_SIZE_PHONE_DIP);
			ContextRulesIconGrid.ICON_SIZE									= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.ICON_SIZE_PHONE_DIP);
			ContextRulesIconGrid.DELETE_HIT_AREA							= ChameleonActivity.convertFromDipToPixels(ContextRulesIconGrid.DELETE_HIT_AREA_PHONE_DIP);
		
		}
		

		if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
		
			RuleType.TEXT_SIZE												= ChameleonActivity.convertTextSizeFromDipToPixels(RuleType.TEXT_SIZE_DIP);
			RuleType.TYPE_ICON_SIZE 										= ChameleonActivity.convertFromDipToPixels(RuleType.TYPE_ICON_SIZE_DIP);
			RuleType.LABEL_VERTICAL_SPACING 								= ChameleonActivity.convertFromDipToPixels(RuleType.LABEL_VERTICAL_SPACING_DIP);
			RuleType.LABEL_PADDING 											= ChameleonActivity.convertFromDipToPixels(RuleType.LABEL_PADDING_DIP);
			RuleType.DELETE_BUTTON_SIZE 									= ChameleonActivity.convertFromDipToPixels(RuleType.DELETE_BUTTON_SIZE_DIP);
		
		}
		else
		{
		
			RuleType.TEXT_SIZE												= ChameleonActivity.convertTextSizeFromDipToPixels(RuleType.TEXT_SIZE_PHONE_DIP);
			RuleType.TYPE_ICON_SIZE 										= ChameleonActivity.convertFromDipToPixels(RuleType.TYPE_ICON_SIZE_PHONE_DIP);
			RuleType.LABEL_VERTICAL_SPACING 								= ChameleonActivity.convertFromDipToPixels(RuleType.LABEL_VERTICAL_SPACING_PHONE_DIP);
			RuleType.LABEL_PADDING 											= ChameleonActivity.convertFromDipToPixels(RuleType.LABEL_PADDING_PHONE_DIP);
			RuleType.DELETE_BUTTON_SIZE 									= ChameleonActivity.convertFromDipToPixels(RuleType.DELETE_BUTTON_SIZE_PHONE_DIP);
		
		}
		
		RuleTypeSelectorView.SLOT_PADDING									= ChameleonActivity.convertFromDipToPixels(RuleTypeSelectorView.SLOT_PADDING_DIP);
		
		// Grid and page limits by tier: 4 by 4 above 8 inches, 4 by 2 above 6 inches, otherwise 3
		// by 2.
		if (SCREEN_DIAG_INCHES > TEN_INCH_SCREEN_DIAG_INCHES)
		{
			DashboardLayout.GRID_COLUMNS_LANDSCAPE				 			= 4;
			DashboardLayout.GRID_ROWS_LANDSCAPE								= 4;
			Feature.MAX_DASHBOARD_PAGES										= Feature.MAX_DASHBOARD_PAGES_TENINCH;
		}
		else if (SCREEN_DIAG_INCHES > SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			DashboardLayout.GRID_COLUMNS_LANDSCAPE				 			= 4;
			DashboardLayout.GRID_ROWS_LANDSCAPE								= 2;
			Feature.MAX_DASHBOARD_PAGES										= Feature.MAX_DASHBOARD_PAGES_SEVENINCH;

		}
		else
		{
			DashboardLayout.GRID_COLUMNS_LANDSCAPE				 			= 3;
			DashboardLayout.GRID_ROWS_LANDSCAPE								= 2;
			Feature.MAX_DASHBOARD_PAGES										= Feature.MAX_DASHBOARD_PAGES_DEFAULT;
		}
		
		LaunchableFolder.APP_ICON_SPACING					 				= ChameleonActivity.convertFromDipToPixels(LaunchableFolder.APP_ICON_SPACING_DIP);
		
		OverlayBrowserWindowView.DELETE_BUTTON_SIZE							= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.DELETE_BUTTON_SIZE_DIP);
		OverlayBrowserWindowView.ARROWS_BUTTON_SIZE							= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.ARROWS_BUTTON_SIZE_DIP);
		OverlayBrowserWindowView.ARROWS_BUTTON_PADDING						= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.ARROWS_BUTTON_PADDING_DIP);
		OverlayBrowserWindowView.FOOTER_HEIGHT								= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.FOOTER_HEIGHT_DIP);
		OverlayBrowserWindowView.LAUNCH_BROWSER_SIZE						= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.LAUNCH_BROWSER_SIZE_DIP);
		OverlayBrowserWindowView.LAUNCH_BROWSER_PADDING						= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.LAUNCH_BROWSER_PADDING_DIP);
		OverlayBrowserWindowView.LOADER_SIZE								= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.LOADER_SIZE_DIP);
		OverlayBrowserWindowView.TITLE_TEXT_HEIGHT							= ChameleonActivity.convertFromDipToPixels(OverlayBrowserWindowView.TITLE_TEXT_HEIGHT_DIP);
		
		Log.d("DASHBOARD", "Landscape: " + SCREEN_SIZES[Configuration.ORIENTATION_LANDSCAPE] + ", Portrait: " + SCREEN_SIZES[Configuration.ORIENTATION_PORTRAIT] + ", Density: " + SCREEN_DENSITY);
		
		Trace.leave();
	}
	
	/* Wrapper lifecycle methods */
	
	private void wrapper_add()
	{
		Trace.enter();
		
		// Creates the root view only once; verifyAccount and finishCataloguesInit both call this,
		// and the second call does nothing.
		if (this.wrapper == null)
		{
			// isFirstRun is read here, before markFirstRunComplete can change it after the model
			// loads.
			this.wrapper = new ChameleonRootView(this, this.isFirstRun());
			this.wrapper.setLayoutParams(LayoutParamUtils.matchParent());
			// Passes the current connection state, since changes before creation were not
			// forwarded.
			this.wrapper.setConnectionAvailable(this.getConnectionAvailable());
			this.wrapper.setListener(this.wrapper_listener);
			this.setContentView(this.wrapper);
		}
		
		Trace.leave();
	}
	
	private void wrapper_PreventModeChange()
	{
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_preventModeChange(true);  
		}
	}
	
	private void wrapper_destroy()
	{		
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_destroy();
			// Nulled so later lifecycle callbacks skip the destroyed view.
			this.wrapper = null;
		}		
	}
	
	
	private void wrapper_resume()
	{		
		if (this.wrapper != null)
		{	
			this.wrapper.activity_lifecycle_resume(this.chameleonIsResumedAndRunning());
		}
	
	}
	
	private boolean chameleonIsResumedAndRunning()
	{
		
		boolean resumed_active_chameleon = false;
		
		// Also stamps the resume time, as a side effect of both callers, wrapper_resume and
		// intentHandle_Home.
		last_resume_time = SystemClock.elapsedRealtime();
		
		// Always false before startChameleon has run; afterwards true only if the last pause was
		// under 100 ms ago, so a pause at 5000 ms and a resume at 5060 ms gives true, at 5200 ms
		// false.
		if (this.chameleonIsStarting())
		{
			if (last_resume_time - last_pause_time < 100)
			{
				resumed_active_chameleon = true;
			}
			else
			{
				resumed_active_chameleon = false;
			}
		}
		
		return resumed_active_chameleon;
		
	}
	
	private void wrapper_pause()
	{
		// Stamped before the root view is paused, for chameleonIsResumedAndRunning to compare
		// against.
		last_pause_time = SystemClock.elapsedRealtime();
		
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_pause();
		}
	}
	
	private void wrapper_updateVisibility()
	{
		Trace.enter();
		
		if (this.wrapper != null)
		{
			// Only makes the root view visible; losing focus leaves its visibility as it was.
			if (this.getViewShouldBeVisible())
			{
				this.wrapper.setVisibility(View.VISIBLE);			
			}
			else if (!this.getViewShouldBeVisible())
			{
			}
		}
		
		Trace.leave();
	}
	
	/* New Intent Handler */
	
	private boolean intentIs_WidgetInstall(Intent intent, String action, Bundle extras, Uri data)
	{	
		// Requires the install action and a data URI, though the handler reads the widget base URL
		// from an extra rather than from the data.
		return ("com.velretia.ACTION_INSTALL_WIDGET".equals(action) && intent.getData() != null);	
	}
	
	private void intentHandle_WidgetInstall(Intent intent, String action, Bundle extras, Uri data)
	{		
		if (intent.hasExtra("com.velretia.EXTRA_WIDGET_BASEURL"))
		{
			String baseurl = intent.getStringExtra("com.velretia.EXTRA_WIDGET_BASEURL");
			
			if (baseurl != null)
			{
				Uri baseuri = Uri.parse(baseurl);
				
				if (baseuri != null)
				{
					// Only absolute URIs, those with a scheme, start an install; relative or
					// unparsable values are ignored, and the installer object is not kept.
					if (baseuri.isAbsolute())
					{
						new WidgetInstaller(this, intent.getStringExtra("com.velretia.EXTRA_WIDGET_BASEURL"), true);
					}
				}
			}
		}
	}
	
	private boolean intentIs_OauthResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		return "com.velretia.AUTH_RESPONSE".equals(action) && intent.getData() != null;
	}
	
	private void intentHandle_WidgetOauthResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		if (this.wrapper != null)
		{
			// Set before forwarding so the onResume that follows this new intent does not cancel
			// the response.
			this.just_captured_auth_intent = true;
			this.wrapper.overlaywindow_setOauthExternalCallbackResponse(intent.getData());
		}
	}
	
	private boolean intentIs_WidgetRequestResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		// Matches on the two extras alone, whatever the action.
		return (intent.hasExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID") && intent.hasExtra("com.velretia.EXTRA_WIDGET_ID"));
	}
	
	
	private void intentHandle_WidgetRequestResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		// getExtras is non-null here because the matching check already found both extras.
		String request_id = intent.getExtras().getString("com.velretia.EXTRA_WIDGET_REQUEST_ID");
		String widget_id = intent.getExtras().getString("com.velretia.EXTRA_WIDGET_ID");
		// An empty string is passed when the response carries no JSON extra.
		String json_str = "";
		
		if (intent.hasExtra("com.velretia.EXTRA_JSON_DATA"))
		{
			json_str = intent.getExtras().getString("com.velretia.EXTRA_JSON_DATA");
		}
		
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_widgetintentresponse(widget_id, request_id, json_str);
		}
	}
	
	private void intentHandle_Home(Intent intent, String action, Bundle extras, Uri data)
	{
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_home(this.chameleonIsResumedAndRunning());
		}
	}
	
	private boolean intentIs_AddWallPaper(Intent intent, String action, Bundle extras, Uri data)
	{
		// True for SEND with a stream extra, or for SEND or VIEW with a data URI, since && binds
		// tighter than ||; a VIEW intent without data gives false.
		return (((Intent.ACTION_SEND.equals(action) && extras != null && extras.containsKey(Intent.EXTRA_STREAM))) || (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) && data != null);
	}
	
	private boolean intentIs_Home(Intent intent, String action, Bundle extras, Uri data)
	{
		boolean is_home = false;
		
		// The action string is compared with the home category constant, in addition to the
		// category check below.
		if (action != null)
		{
			is_home = (action.contentEquals(Intent.CATEGORY_HOME));
		}
		
		Set<String> categories = intent.getCategories();
		
		// getCategories returns null when the intent has none; any category equal to the home
		// category makes this a home intent.
		if (categories != null)
		{
			Iterator<String> iterator = categories.iterator();
		
			while (iterator.hasNext())
			{
				String category = iterator.next();
				
				Log.d(TAG, "Category:"+category);	
				
				if (category.contentEquals(Intent.CATEGORY_HOME))
				{
					is_home = true;
					break;
				}
			}
		}
		
		return is_home;
	}

	/* Beta Settings Response Methods */
	
	private boolean intentIs_BetaSettingsResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		return (action != null && action.contentEquals("com.velretia.ACTION_BETASETTINGS_RESPONSE"));
	}
	
	private void intentHandle_BetaSettingsResponse(Intent intent, String action, Bundle extras, Uri data)
	{
		
		// Only a response carrying the auto-logging extra stores the choice; without it the
		// preference stays unset and the next startChameleon(false) shows the settings screen
		// again.
		if (extras != null && extras.containsKey("com.velretia.EXTRA_BETASETTINGS_AUTOLOGGING"))
		{
			
			boolean autologging = extras.getBoolean("com.velretia.EXTRA_BETASETTINGS_AUTOLOGGING", false);
			
			// When tracking is forced, the user's choice is stored but does not turn the flag off.
			if (!Feature.FORCE_REMOTE_BUG_TRACKING)
			{
				Feature.ALLOW_REMOTE_BUG_TRACKING = autologging;
			}
			
			// commit writes synchronously, so the choice is on disk before startup continues.
			Editor ed = preferences.edit();
			ed.putBoolean(PREF_FIRST_BETA_SETTINGS, true);
			ed.putBoolean(PREF_BETA_SETTINGS_REPORT_BUGS, autologging);
			ed.commit();
			
		}
		
		// Starts with the beta check skipped; repeated responses do nothing once startup has
		// begun.
		if (!this.chameleonIsStarting() && !this.chameleonIsStarted())
		{
			this.startChameleon(true);
		}
		
	}
	
	
	private void intentHandle_AddWallPaper(Intent intent, String action, Bundle extras, Uri data)
	{
		// A stream extra is preferred over the data URI when both are present.
		if (Intent.ACTION_SEND.equals(action) && extras != null && extras.containsKey(Intent.EXTRA_STREAM))
		{
			Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			WallpaperCatalogue.get(this).addBitmapToWallpaperCatalogue(uri);
		}
		else if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) && data != null)
		{
			WallpaperCatalogue.get(this).addBitmapToWallpaperCatalogue(data);
		}
	}
	
	/* Activity Event Handlers */
	
	private boolean activityresult_handleAppWidget(int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;
		
	    if (resultCode == RESULT_OK) 
	    {
	    	// A bind result takes the widget id from the result data, or from the catalogue's
	    	// previously allocated id when no data came back; an id of -1 skips configuring but
	    	// the result still counts as handled.
	    	if (requestCode == AppWidgetCatalogue.REQUEST_BIND_APPWIDGET)
	    	{
	    		int appWidgetId = -1;
	    				
	    		if (data != null)
	    		{
	    			appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1); 
	    		}
	    		else
	    		{
	    			appWidgetId = AppWidgetCatalogue.getPreviouslyAllocatedId(); 
	    		}
	    		
	    		if (appWidgetId != -1)
	    		{
		    		AppWidgetCatalogue.get().configureWidget(appWidgetId);
	    		}
	    		
	    		handled = true;
	    	}
	    	else if (requestCode == AppWidgetCatalogue.REQUEST_PICK_APPWIDGET)
	    	{
	    		// Pick and create results are handled only when data came back and the catalogue
	    		// exists; otherwise they fall through to the shortcut handler.
	    		if (data != null)
	    		{
		    		if (AppWidgetCatalogue.get() != null)
		    		{
			    		AppWidgetCatalogue.get().configureWidget(data);
			    		handled = true;
		    		}
	    		}
	    	}
	    	else if (requestCode == AppWidgetCatalogue.REQUEST_CREATE_APPWIDGET)
	    	{
	    		if (data != null)
	    		{
		    		if (AppWidgetCatalogue.get() != null)
		    		{
			    		AppWidgetCatalogue.get().createAppWidget(data);
			    		handled = true;
		    		}
	    		}
	    	}
	    } 
	    else if (resultCode == RESULT_CANCELED) 
	    {
	    	// A cancelled result releases the returned widget id if it has one, and the root view
	    	// is told about the cancellation either way.
	    	if (data != null)
	    	{
	    		int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	    		
	    		if (appWidgetId != -1)
	    		{
		    		if (AppWidgetCatalogue.get() != null)
		    		{
			    		AppWidgetCatalogue.get().handleAppWidgetCancelled(appWidgetId);	    		
		    		}
	    		}
	    	}
	    	
	    	if (this.wrapper != null)
	    	{
	    		this.wrapper.onCreateAppWidgetCancelled(); 
	    	}
	        handled = true;
	    }
	    
	    return handled;
	}
	
	
	private boolean activityresult_handleShortcutCreate(int requestCode, int resultCode, Intent data) 
	{
       boolean handled = false;
		
	   if (requestCode == 702054) 
	   {
	      if (resultCode == RESULT_OK) 
	      {
	    	  // Gets the name of the new shortcut
	          
	          String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
	          
	          // Creates the new shortcut intent
	          
	          Intent intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
	          
	          // Gets the icon resource
	          
	          Intent.ShortcutIconResource icon_resource = null;
	          
	          Bitmap icon = null;
	          
	          // The icon resource is preferred and the bitmap kept as a backup; both are passed on
	          // and either may be null.
	          if (data.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE))
	          {
	        	  icon_resource = (Intent.ShortcutIconResource) data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
	          }
	          
	          // Gets the actual bitmap as a backup
	          
	          if (data.hasExtra(Intent.EXTRA_SHORTCUT_ICON))
	          {
	        	  icon  = (Bitmap) data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON);
	          }
	          
	          // The shortcut is stored as pending in the launchable catalogue rather than added
	          // directly.
	          LaunchableCatalogue.get().populatePendingShortcutInstance(name, intent, icon_resource, icon);
	          
	          Log.d(TAG, "ChameleonActivity.activityresult_handleShortcutCreate:"+name+":"+intent.getAction()+":"+icon_resource+":"+icon);
	          
	          handled = true;
	    	  
	      }
	      else
	      {
	    	  Log.d(TAG, "ChameleonActivity.activityresult_handleShortcutCreate:"+resultCode);
	      }	      	      
	   }
	    
	   return handled;
	}

	/* Security methods */
	
	private void setKillFlag()
	{
		// The flag file holds the device's unique id under the app's root folder; clearKillFlag
		// and getKillFlag build the same path.
		String flag = Device.getUniqueId(this);
		String pathToFolder = FileUtils.getRootFolderPath(this);
		String pathToFile = pathToFolder + File.separator + "chameleon.license";
		FileUtils.writeString(pathToFile, flag);
	}
	
	private void clearKillFlag()
	{
		String pathToFolder = FileUtils.getRootFolderPath(this);
		String pathToFile = pathToFolder + File.separator + "chameleon.license";
		FileUtils.deleteFile(pathToFile);
	}
	
	private boolean getKillFlag()
	{
		String pathToFolder = FileUtils.getRootFolderPath(this);
		String pathToFile = pathToFolder + File.separator + "chameleon.license";
		// Only the file's existence is tested; its content is not compared.
		return FileUtils.fileExists(pathToFile);
	}
	
	private void runKillSwitchCheck()
	{
		Trace.enter();
		
		Trace.leave();
	}
	
	/* Util (and global) methods */
	
	private void destroyCatalogues()
	{
		// Releases each catalogue's static instance; initCatalogues obtains them again through
		// get(this).
		LaunchableCatalogue.destroy();
		WidgetCatalogue.destroy();
		WallpaperCatalogue.destroy();
		DashboardCatalogue.destroy();
		
		AppWidgetCatalogue.destroy();	
	}
	
	private void destroyUtils()
	{
		ThreadPool.destroy();
		Resources.destroy();
		// Clears the static contexts that initContextForUtils set.
		WallpaperUtils.context = null;
		BitmapUtils.context = null;
	}
	
	private void cleanUpMemory()
	{
		Log.d(TAG, "Clean Up Memory");
		
		// Walks the whole root view tree; with no root view it does nothing.
		clearMemoryFromView(wrapper);
	}
	
	private void saveWrapperDashboards()
	{
		if (this.wrapper != null)
		{
			this.wrapper.activity_lifecycle_saveDashboards(false);
		}
	}
	
	private void destroyBackgroundProcesses()
	{
		try
		{
			// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and throws
			// SecurityException without it; any exception is only printed.
			ActivityManager am = (ActivityManager)(getSystemService(Context.ACTIVITY_SERVICE));
	        am.killBackgroundProcesses(this.getPackageName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void destroyHandler()
	{
		this.handler = null;
	}
	
	private boolean offerBackPressToWrapper()
	{
		boolean handled = false;
		
		if (this.wrapper != null)
		{
			handled = this.wrapper.activity_lifecycle_back();
		}
		
		return handled;
	}
	
	private void cancelPendingOauthResponse()
	{
		// On a resume after startup has begun, a pending OAuth callback is cancelled with null
		// unless an OAuth intent arrived just before; the flag is cleared each time, so only that
		// one resume is spared.
		if (this.chameleonIsStarting() && this.wrapper != null && !this.just_captured_auth_intent)
		{
			this.wrapper.overlaywindow_setOauthExternalCallbackResponse(null);
		}
		
		this.just_captured_auth_intent = false;
	}
	
	private void stopAppWidgetCatalogue()
	{
		AppWidgetCatalogue.stop();
	}
	
	private void startAppWidgetCatalogue()
	{
		// Skipped before startup, when initCatalogues has not yet created and started the
		// catalogue.
		if (this.chameleonIsStarting())
		{
			Trace.note("calling AppWidgetCatalogue.start()");
			
			AppWidgetCatalogue.start();
		}		
	}
	
	private void registerPermanentBroadcastRecievers()
	{
		this.registerWifiReciever();

		this.registerStartupReciever();
		
		this.registerAppInstallReciever();
	}
	
	private void unregisterPermanentBroadcastRecievers()
	{
		this.unregisterWifiReciever();
		
		this.unregisterStartupReciever();

		this.unregisterAppInstallReciever();

	}
	
	private void resumeBroadcastRecievers()
	{
		// The widget response and service register receivers use LocalBroadcastManager, so they
		// only hear broadcasts sent inside this process; the locale receiver hears system
		// broadcasts.
		this.registerLocaleChangedReciever();
		
		this.registerWidgetResponseReciever();
	
		this.registerServiceRegisterReciever();
	}
	
	private void unregisterBroadcastRecievers()
	{
		this.unregisterLocaleChangedReciever();
		
		this.unregisterServiceRegisterReciever();

		this.unregisterWidgetResponseReciever();
	}
	
	private boolean getViewShouldBeVisible()
	{
		boolean should_be_visible = false;

		// Visibility follows window focus alone.
		should_be_visible = this.window_focused;
		
		return should_be_visible;
	}
	
	private void logToStatsService(String tag, String data)
	{
	}
	
	private boolean versionChanged()
	{
		
		boolean changed = false;

		Trace.enter();
		
        String thisVersion = "";
        
		try
		{
			
			// If the package lookup fails, thisVersion stays empty.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
	        thisVersion = pInfo.versionName;
			
		}
		catch (Exception e)
		{
			// Fail silently
		}
		
        String lastVersion = "";
        
		String pathToFolder = FileUtils.getRootFolderPath(this);
		
		// Without a root folder the version counts as unchanged.
		if (pathToFolder == null)
		{
			Trace.leave();
		}
		else
		{

			String pathToFile = pathToFolder + File.separator + "chameleon.lastVersion";
			
	        if (FileUtils.fileExists(pathToFile))
	        {
	            // A missing file leaves lastVersion empty, so a first run with a non-empty version
	            // name counts as a change; the trailing newline is stripped before comparing.
	            lastVersion = FileUtils.readString(pathToFile).replace("\n", ""); 
	        }
	
	        if (!lastVersion.equals(thisVersion))
			{
				// The current version is written whenever it differs, so the next launch compares
				// against it and reports no change.
				FileUtils.writeString(pathToFile, thisVersion);
				changed = true;
				
				Trace.leave();
			}
			else
			{

				Trace.leave();	
			}

		}
		
		return changed;
		
	}
	
	private void clearWebCache()
	{
		Trace.enter();
		
        // Clears widget assets and cached files first, then empties the cache database.
        CacheUtils cache = new CacheUtils(this);
        
        cache.clearAssetWidgetsFromCache();
        cache.clear("$/cache");
        cache.destroy();
        
        CacheDatabase cachedb = new CacheDatabase();
        cachedb.open(this);
        cachedb.clear();
        cachedb.close();
     
        Trace.leave();
	}
	
	private void removeStaleCacheEntries()
	{
		Trace.enter();
		
		// The sweep runs on a minimum-priority thread so it does not compete with startup work.
		Thread t = new Thread()
		{
			
			@Override
			public void run()
			{
				
				String threadid = Trace.enterAsync("removeStaleCacheEntries");

				try
				{
					CacheDatabase db = new CacheDatabase();

					// Uses the context from Resources, which initContextForUtils set earlier in
					// onCreate.
					db.open(Resources.getContext());
					
					ArrayList<String> list = db.getEntriesOlderThan(30, 0);
					
					if (list != null && !list.isEmpty())
					{
						Trace.noteAsync(threadid, "removing stale cache entries");
						
						for (int i = 0 ; i < list.size() ; i++)
						{
							String path = list.get(i);
							
							Trace.noteAsync(threadid, i+" "+path);
							
							db.remove(path);
							
							// Sleeps one second between removals, so twenty stale entries take
							// about twenty seconds to clear.
							Thread.sleep(1000L);
						}
					}
					
					db.close();
					
					Log.d("CACHE", list.size()+" items removed");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				Trace.leaveAsync(threadid);
			}
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
		Trace.leave();
	}
	
	private boolean verifyAccount()
	{
		boolean verifying = false;
		
		Trace.enter();
		
		// When unverified, a result receiver is registered, the root view is added and the
		// verification screen started; the method then returns true and startup waits for the
		// broadcast.
		if (!Verify.isVerified(this))
		{
			this.verifyReceiver = new BroadcastReceiver() 
			{
		
			    @Override
			    public void onReceive(Context context, Intent intent) 
			    {	
			    	String verifyResult = "";
			    
			    	
			    	// A broadcast without a result extra leaves an empty string, which takes the
			    	// failure branch.
			    	if (intent.hasExtra("result"))
			    	{
			    		verifyResult = intent.getStringExtra("result");
			    	}
			    	
			    	try
			    	{
			    		// Unregisters itself so only the first result is handled.
			    		unregisterReceiver(verifyReceiver);
			    	}
			    	catch(Exception e)
			    	{
			    		e.printStackTrace();
			    	}
			    	
			    	if (verifyResult.equals("0"))//Activation ok!
			    	{
			    		
			    	
			    		Trace.note("calling startChameleon from VerifyAccount");
			    		
			    		startChameleon(false);
			    		
			    	}
			    	else
			    	{
			    	
			    		Trace.note("calligg resetLauncher from VerifyAccount");
			    		
			    		// On failure the launcher setting is reset, the activity finished and the
			    		// process ended.
			    		PackageUtils.resetLauncher(getApplicationContext());
			    		
			    		Trace.note("QUITTING from VerifyAccount");
			    		
			    		Trace.leave();
						finish();
						System.exit(0);
			    	}	    	
			    }
			};
			
			Trace.note("calling placeAppViewWrapper");
	
			// The root view is added now, ahead of startup, so the later wrapper_add in
			// finishCataloguesInit does nothing.
			this.wrapper_add();
			
			Trace.note("starting VerifyActiviy");

			// Registered before the verification screen starts so its reply cannot arrive unheard.
			this.registerReceiver(verifyReceiver, new IntentFilter("com.garvivex.android.chameleon.VERIFY"));
			
			Intent intent2 = new Intent(this, VerifyActivity.class);
			
			try
			{
				this.startActivity(intent2);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// If the verification screen cannot be started, the process ends.
				System.exit(0);
			}
			
			Trace.leave();
			
			verifying = true;

		}
		else
		{

			Trace.note("calling startChameleon fromVerifyAccount");

			this.startChameleon(false);
			
			Trace.leave();
		}
		
		return verifying;
	}
	
	public void startBetaMessagingActivity()
	{
		Intent intent = new Intent(this, BugReportingSettingsActivity.class);
		this.startActivity(intent);
	}
	
	private void refreshSharedPreferences()
	{
		// getPreferences returns the preferences file private to this activity class.
		this.preferences = getPreferences(MODE_PRIVATE);
	}
	
	private void clearCacheOnVersionChange()
	{
		if (this.versionChanged())
		{
			Trace.note("version changed");

			Trace.note("clearing web cache");	
			this.clearWebCache();
			
			Trace.note("clearing 'verified' flag");
			// Clearing the verified flag makes verifyAccount, which runs after this, show
			// verification again.
			Verify.clearVerified(this);
		}
	}
	
	private void applyLastIntentAsNew()
	{
		// call the new intent handler once the model has loaded and
        // the root view has had its "add views" applied .. This is for the case
        // which started this activity from another app (such as if the user
        // wanted to change wallpaper)
        
        this.onNewIntent(this.getIntent());
	}
	
	private boolean isFirstRun()
	{
		// A missing value counts as a first run.
		return this.preferences.getBoolean(PREF_FIRST_RUN, true);
	}
	
	private void markFirstRunComplete()
	{
		Editor ed = this.preferences.edit();
        ed.putBoolean(PREF_FIRST_RUN, false);
        ed.commit();
	}
	
	private void registerWifiReciever()
	{
		Trace.enter();
		
		// Takes an initial reading before registering, so the state is right even before the first
		// connectivity broadcast.
		this.setConnectionAvailable(this.haveNetworkConnection()); 

		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    registerReceiver(wifiReciever, intentFilter);
	    
	    Trace.leave();
	}
	
	private void unregisterWifiReciever()
	{
		// Any exception from unregistering, such as for a receiver never registered, is only
		// logged.
		if (this.wifiReciever != null)
		{
			try
			{
		    	unregisterReceiver(this.wifiReciever);
			}
		    catch(Exception e)
			{
		    	Log.d("ACTIVITY", "unregisterReceiver wifiReceiver: "+ e.getMessage());
		    }
	    }
	}
	
	private void registerStartupReciever()
	{
		Trace.enter();
		
		IntentFilter startupfilter = new IntentFilter();
		startupfilter.addAction(Intent.ACTION_SCREEN_ON);
		startupfilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.registerReceiver(this.startupReceiver, startupfilter);
		
		IntentFilter shortcutInstallfilter = new IntentFilter();
		shortcutInstallfilter.addAction("com.android.launcher.action.INSTALL_SHORTCUT");
		this.registerReceiver(this.shortcutInstallReceiver, shortcutInstallfilter);
		
		// Seeds the times so the screen counts as turned on 5 seconds from now, 4000 plus 1000 ms,
		// and turned off 5 minutes ago; at elapsed 100000 ms that gives 105000 and -200000 until
		// real broadcasts replace them.
		this.screenOnTime = SystemClock.elapsedRealtime() + CONTEXT_AUTO_SWITCH_SCREEN_ON_THRESHOLD + 1000;
		this.screenOffTime = SystemClock.elapsedRealtime() - CONTEXT_AUTO_SWITCH_SCREEN_OFF_THRESHOLD;
		
		Trace.leave();
	}
	
	private void unregisterStartupReciever()
	{
		try
		{
			unregisterReceiver(this.startupReceiver);
			unregisterReceiver(this.shortcutInstallReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/* Catalogue */
	
	private void initCatalogues()
	{
		Trace.enter();

        // The app widget catalogue is created and started first.
        AppWidgetCatalogue.get(this);
        AppWidgetCatalogue.start();
         
        Log.d(TAG, "initCatalogues");
        
        // The listener is added before the refresh below, so the first applications-changed event
        // reaches finishCataloguesInit.
        LaunchableCatalogue.get(this).addListener(this.catalogue_init_listener);
        
        WidgetCatalogue.get(this);
		WallpaperCatalogue.get(this);
		DashboardCatalogue.get(this);
		
        // Forced, so the refresh runs even if the once-only flag is already set.
        this.refreshCatalogues(true);	
        
        Trace.leave();
	}
	
	private void updateWidgetCatalogueFromRemoteCatalog()
	{
		WidgetCatalogue wid_cat = WidgetCatalogue.get();
		
		if (wid_cat != null)
		{
			// Asks the widget catalogue to update from its remote source.
			wid_cat.update_update(false);
		}
	}
	
	private void refreshCatalogues(boolean force)
	{
		// Both callers pass true, so the refresh always runs; each catalogue is refreshed only if
		// it exists.
		if (!this.cataloguesRefreshed || force)
		{
			this.cataloguesRefreshed = true;
			
			if (AppWidgetCatalogue.get() != null)
			{
				AppWidgetCatalogue.get().refreshAppWidgets();
			}
			
			if (LaunchableCatalogue.get() != null)
			{		
				LaunchableCatalogue.get().refreshAllApplications();
			}
						
			if (WallpaperCatalogue.get() != null)
			{
				WallpaperCatalogue.get().refreshWallpapers();
			}			
		}
	}
	
	private void registerAppInstallReciever()
	{
		if (!this.install_recieved_registered)
		{
			IntentFilter filter = new IntentFilter();
			
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);			
			
			// Package broadcasts carry package URIs, so the filter must accept that data scheme to
			// match them.
			filter.addDataScheme("package");
			
			this.registerReceiver(this.appInstalledReceiver, filter);
			
			this.install_recieved_registered = true;
		}
	}
	
	private void unregisterAppInstallReciever()
	{
		if (this.install_recieved_registered)
		{
			Log.d(TAG, "stopAppInstallReciever");		

			try
			{
				unregisterReceiver(this.appInstalledReceiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			this.install_recieved_registered = false;
		}
	}
	
	/**
	 * Depth-first: a view that is both clearable and a group is cleared before its children are
	 * visited.
	 */
	protected void clearMemoryFromView(View view)
	{
		Trace.enter();
		
		if (view != null)
		{
			if (view instanceof IMemoryClearable)
			{
				IMemoryClearable clearable = (IMemoryClearable)view;
			
				if (clearable != null)
				{
					String className = clearable.getClass().getSimpleName();
					
					Log.d(TAG, "["+className+"] clearMemory()");
					
					clearable.clearMemory();
				}
				
			}
			
			if (view instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup)view;
				
				if (viewGroup != null)
				{
					for (int i = 0 ; i < viewGroup.getChildCount() ; i++)
					{
						View child = viewGroup.getChildAt(i);
						clearMemoryFromView(child);	
					}	
				}
			}
		}
		
		Trace.leave();
	}
	
	/* Conversion Methods */
	
	public static int convertFromDipToPixels(int dip)
	{
		// Rounds to the nearest pixel: 10 dip at density 1.5 gives 15, and 3 dip gives 4.5,
		// rounded to 5.
		int pixels = Math.round(dip * SCREEN_DENSITY);
		return pixels;
	}
	
	public static int convertFromDipToPixels(int dip, int division)
	{
		float pixelsF = (dip * SCREEN_DENSITY);
		// Rounds up to a multiple of division: 5 dip at 1.5 is 7.5, divided by 2 is 3.75, ceiling
		// 4, times 2 gives 8.
		int pixels = (int)FloatMath.ceil(pixelsF / division);
		pixels *= division;
		return pixels;
	}
	
	public static float convertFromDipToPixels(float dip)
	{
		// Returns the unrounded product.
		float pixels = dip * SCREEN_DENSITY;
		return pixels;
	}
	
	public static float convertTextSizeFromDipToPixels(float dip)
	{
		// Uses the font-scaled density, so the user's font size setting enlarges the result.
		float pixels = dip * FONT_SCALED_DENSITY;
		return pixels;
	}
	
	public static int convertTextSizeFromDipToPixels(int dip)
	{
		// Rounds to the nearest pixel after applying the font-scaled density.
		int pixels = Math.round(dip * FONT_SCALED_DENSITY);
		return pixels;
	}
	
	/* Utils */
	
	protected void updateScreenDimensions()
	{
		this.updateScreenDimensions(null);
	}

		
	protected void updateScreenDimensions(Configuration newConfig)
	{
		Trace.enter();
		
		// With no new configuration, as when called from onCreate, the current resources
		// configuration supplies the orientation.
		if (newConfig == null)
		{
			ORIENTATION = this.getResources().getConfiguration().orientation;
		}
		else
		{
			ORIENTATION = newConfig.orientation;
		}
		
	    DisplayMetrics displayMetrics = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);    
	    SCREEN_WIDTH = displayMetrics.widthPixels;
	    SCREEN_HEIGHT = displayMetrics.heightPixels;  
	    
	    SCREEN_DENSITY = displayMetrics.density;
	    SCREEN_DENSITY_TYPE = displayMetrics.densityDpi;
	    FONT_SCALED_DENSITY = displayMetrics.scaledDensity;
	    
	    // Stores the measured size in the slot of the current orientation.
	    SCREEN_SIZES[ORIENTATION] = new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	    
	    Rect landscape = SCREEN_SIZES[Configuration.ORIENTATION_LANDSCAPE];
	    Rect portrait = SCREEN_SIZES[Configuration.ORIENTATION_PORTRAIT];
	    
	    double screenInchesX;
	    double screenInchesY;
	    
	    // Until both orientations are known, the size in inches comes from the current pixels over
	    // dpi; 720 by 1280 at 320 dpi each way gives 2.25 by 4.0 inches, a diagonal of about 4.59.
	    if (landscape == null || portrait == null || landscape.width() <= 0 || landscape.height() <= 0 || portrait.width() <= 0 || portrait.height() <= 0)
	    {
	    	// widthPixels is an int and xdpi a float, so this is float division with no
	    	// truncation.
	    	screenInchesX = (double) (displayMetrics.widthPixels / displayMetrics.xdpi);
		    screenInchesY = (double) (displayMetrics.heightPixels / displayMetrics.ydpi);
	    }
	    else
	    {
	    	// Combines both orientations: landscape 1280 by 672 and portrait 720 by 1232 give waud
	    	// 1280 and haud 720, recovering the full panel size.
	    	int waud = Math.max(landscape.width(), portrait.height());// -- width_as_used_by_device
	    	int haud = Math.max(portrait.width(), landscape.height());// -- height_as_uses_by_device
	    	
	    	// Equal sides give a square value, so the current measurement is used instead.
	    	if (waud == haud)//If it has the same width and height, use this assumption instead
	    	{
	    		waud = SCREEN_WIDTH;
	    		haud = SCREEN_HEIGHT;
	    	}

	    	screenInchesX = (double) (waud / displayMetrics.xdpi);
		    screenInchesY = (double) (haud / displayMetrics.ydpi);
	    }
	    
	    SCREEN_DIAG_INCHES = (float) Math.sqrt(Math.pow(screenInchesX,2)+Math.pow(screenInchesY,2));

	    // Screens below 6 inches are locked to portrait; 6.0 inches and above may rotate.
	    if (SCREEN_DIAG_INCHES < SEVEN_INCH_SCREEN_DIAG_INCHES)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    
	    // Ensures preferences is assigned even if this runs before onCreate's own refresh.
	    this.refreshSharedPreferences();
	    Editor editor = preferences.edit();


	    editor.putFloat(PREF_DENSITY, SCREEN_DENSITY);
	    
		// Only the current orientation's size is saved; an undefined orientation saves no size.
		if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
		{
			editor.putInt(PREF_LANDSCAPE_WIDTH, SCREEN_WIDTH);
			editor.putInt(PREF_LANDSCAPE_HEIGHT, SCREEN_HEIGHT);
		}
		else if (ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
		{
			editor.putInt(PREF_PORTRAIT_WIDTH, SCREEN_WIDTH);
			editor.putInt(PREF_PORTRAIT_HEIGHT, SCREEN_HEIGHT);
		}

		editor.putFloat(PREF_DIAG_INCHES, SCREEN_DIAG_INCHES);
		
		editor.commit();
		
	    Trace.leave();
	}
	
	public static int getMaxScreenDimension()
	{
		
		int maxDimension = 0;
		
	    Rect landscape = SCREEN_SIZES[Configuration.ORIENTATION_LANDSCAPE];
	    Rect portrait = SCREEN_SIZES[Configuration.ORIENTATION_PORTRAIT];
	    
	    // With both orientations known the longest combined side is returned; otherwise the longer
	    // side of whichever is known, and 0 when neither is known; landscape 1280 by 672 with
	    // portrait 720 by 1232 gives 1280.
	    if (landscape != null && portrait != null && landscape.width() > 0 && landscape.height() > 0 && portrait.width() > 0 && portrait.height() > 0)
	    {
	    	int oneScreenDimension = Math.max(landscape.width(), portrait.height());
	    	int anotherScreenDimension = Math.max(portrait.width(), landscape.height());
	    	maxDimension = Math.max(oneScreenDimension, anotherScreenDimension);
	    }
	    else if (landscape != null && landscape.width() > 0 && landscape.height() > 0)
	    {
	    	maxDimension = Math.max(landscape.width(), landscape.height());
	    }
	    else if (portrait != null && portrait.width() > 0 && portrait.height() > 0)
	    {
	    	maxDimension = Math.max(portrait.width(), portrait.height());
	    }
	    
	    return maxDimension;
	    
	}
	
	private boolean getConnectionAvailable()
	{
		return this.net_connection_available;
	}
	
	private void setConnectionAvailable(boolean value)
	{
		// Equal values are ignored, so repeated broadcasts with no change do not reach the root
		// view.
		if (value != this.net_connection_available)
		{
			this.net_connection_available = value;
			this.onConnectionAvailableChanged(this.net_connection_available);		
		}	
	}
	
    private boolean haveNetworkConnection() 
    {
    	Trace.enter();
    	
		boolean haveConnection = false;

		try
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    
		    // Needs an active network that is both available and connected; any exception leaves
		    // the result false.
		    if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected())
		    {
		        haveConnection = true;
		    }
		    else
		    {
		    	haveConnection = false;
		    }

		}
		catch(Exception e)
		{
			// Fail silently
		}
	    
	    Trace.leave();
	    
	    return haveConnection;
    }
	
	private void initChameleonService()
	{
		if (this.serviceUtils == null)
		{			
			this.serviceUtils = new ChameleonServiceUtils(this);
		
			// Unhooks and unloads before loading, so load starts from an unloaded state.
			this.serviceUtils.unhook();
			this.serviceUtils.unload();
			this.serviceUtils.load();
		}		
	}
	
	private void destroyChameleonService()
	{
		if (this.serviceUtils != null)
		{
			this.serviceUtils.unhook();
			this.serviceUtils.unload();
		}
	}
	
	private void initContextualizationService()
	{
		Trace.enter();
		
		// Adds, starts and listens to the contextualization service, then sends its init message;
		// the handle from add addresses every later message.
		this.contextServiceHandle = this.serviceUtils.add("contextualization", true);
			
		this.serviceUtils.start(this.contextServiceHandle);
		this.serviceUtils.listen(this.contextServiceHandle, this.contextualizationServiceListener);	 
		
		Arguments initArguments = new Arguments();
		initArguments.add("whaterer", "some data for the service");
		
		this.serviceUtils.send(this.contextServiceHandle, "contextualizationInit", initArguments.toString());
		
		Trace.leave();
	}
	
	private void triggerContextUpdate()
	{
		Trace.enter();
		
		Arguments arguments = new Arguments();
		arguments.add("whaterer", "some data for the service");
		// Sends the get-latest message with no payload; replies come back through
		// contextualizationServiceListener.
		this.serviceUtils.send(this.contextServiceHandle, "contextualizationGetLatest", null);
		
		Trace.leave();
	}

	private ArrayList<ContextRuleSetScore> convertArgumentsToScores(Arguments scores)
	{
		ArrayList<ContextRuleSetScore> contextScores = new ArrayList<ContextRuleSetScore>();
		
		JSONObject argumentsJSON = scores.getJSONObject();
	
		if (argumentsJSON != null)
		{
			// Each key is a rule-set guid whose value holds that rule set's score; with no JSON
			// object the list comes back empty.
			Iterator<String> iterator = argumentsJSON.keys();
		
			while (iterator.hasNext())
			{
				String guid = iterator.next();
			
				ContextRuleSetScore contextScore = new ContextRuleSetScore(guid);
			
				try
				{
					// Added before populate, so a score whose value fails to parse stays in the
					// list unpopulated.
					contextScores.add(contextScore);
					contextScore.populate(argumentsJSON.getString(guid));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Sorted by ContextRuleSetScore's natural ordering.
		Collections.sort(contextScores);
		
		return contextScores;
	}
	
	/* Critical Objects */
	
	private LaunchableCatalogue.Listener catalogue_init_listener = new LaunchableCatalogue.Listener()
	{
		@Override
		public void onApplicationsChanged()
		{
			// Only this event matters for startup; finishCataloguesInit removes the listener, so
			// it fires once.
			finishCataloguesInit();
		}
	
		@Override
		public void onApplicationsAdded()
		{}
		
		@Override
		public void onApplicationsRemoved()
		{}
		
		@Override
		public void onApplicationIconsUpdated()
		{}
		
		@Override
		public void onFoldersChanged()
		{}
	};
	
	private Model.Listener model_listener = new Model.Listener()
	{
		@Override
		public void onSaved()
		{
			onModelSaved();
		}
		
		@Override
		public void onLoaded()
		{
			// Completes startup once the model has loaded.
			onModelLoaded();
		}
	};
	
	/* Critical Listeners */
	
	private ChameleonRootView.Listener wrapper_listener = new ChameleonRootView.Listener()
	{
		@Override
		public void onContextRulesUpdated()
		{
			// The root view reports edited rules, and all rule sets are sent to the service again.
			onContextualRulesChanged();
		}
	};
	
	private ChameleonRunnableServiceListener contextualizationServiceListener = new ChameleonRunnableServiceListener()
	{
		@Override
		public void onServiceReply(String source, String data)
		{
			// The reply is parsed once and its three keys checked independently, so one reply may
			// carry scores and a status together.
			Arguments args = new Arguments(data);
			
			String valueToLog = args.getString("contextualizationLog");
			
			if (valueToLog != null && valueToLog != "")
			{
				IOutputView outputView = ChameleonTestActivity.contextOutputView;
			}
	
			String contextualScores = args.getString("contextualizationContextChanged");
			
			// Scores arrive as a nested argument string; any parse failure is printed and the
			// update dropped.
			if (contextualScores != null && contextualScores != "")
			{
				try
				{
					Arguments scores = new Arguments(contextualScores);
	
					ArrayList<ContextRuleSetScore> contextScores = convertArgumentsToScores(scores);

					onContextualScoresUpdated(contextScores);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			String serviceStatus = args.getString("contextualizationServiceStatusChanged");
			
			// Marks the service started and, if the model has already loaded, sends the rule sets
			// now.
			if (serviceStatus != null && serviceStatus.equals("serviceStarted"))
			{
				context_service_has_started = true;
				if (model_has_loaded)
				{
					onContextualRulesChanged();
				}
			}
		}
		
		@Override
		public void run()
		{}
	
	};
	
	/* Static Classes */
	
	public static class LOG_COLOURS
	{
		public int BLUE = 3;
		public int GREEN = 4;
		public int YELLOW = 5;
		public int RED = 6;
		public int BLACK = 2;
	}

	/* private methods for registering/resuming/destroying the Broadcast Receivers */
	
	private BroadcastReceiver widget_response_reciever = new BroadcastReceiver() 
	{
		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Same extras as intentHandle_WidgetRequestResponse; this path hears local broadcasts
	    	// while resumed, the other activity intents.
	    	if (intent.hasExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID") && intent.hasExtra("com.velretia.EXTRA_WIDGET_ID"))
			{
				String request_id = intent.getExtras().getString("com.velretia.EXTRA_WIDGET_REQUEST_ID");
				String widget_id = intent.getExtras().getString("com.velretia.EXTRA_WIDGET_ID");
				
				String json_str = "";
				
				if (intent.hasExtra("com.velretia.EXTRA_JSON_DATA"))
				{
					json_str = intent.getExtras().getString("com.velretia.EXTRA_JSON_DATA");
				}
				
				Log.d(TAG, "onReceive:"+widget_id+":"+request_id+":");
				
				if (wrapper != null)		
				{
					wrapper.activity_lifecycle_widgetintentresponse(widget_id, request_id, json_str);
				}	
			}
	    }
	};
	
	private void registerWidgetResponseReciever()
	{		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velretia.ACTION_WIDGET_RESPONSE");
		// Registered on each resume through the application context and removed in onPause.
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(widget_response_reciever, filter);
	}
	
	private void unregisterWidgetResponseReciever()
	{
		try
		{
			LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(widget_response_reciever);
		}
		catch(Exception e)
		{
			// Fail silently
		}
	}

	private BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() 
	{		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
			// Only logs locale changes.
			Log.d(TAG, "localeChangedReceiver: locale changed");
	    }
	};
	
	private void registerLocaleChangedReciever()
	{		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeChangedReceiver, filter);
	}
	
	private void unregisterLocaleChangedReciever()
	{
		try
		{
			unregisterReceiver(localeChangedReceiver);
		}
		catch(Exception e)
		{
			// Fail silently
		}
	}
	
	private BroadcastReceiver appInstalledReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "appInstalledReceiver:app installed");
			
			// Each package broadcast posts its own forced refresh one second later; several
			// broadcasts in a row each refresh.
			handler.postDelayed(new Runnable() 
			{					
				@Override
				public void run() 
				{	
					refreshCatalogues(true);
				}
			}, 1000);
		}
	};
	
	private BroadcastReceiver service_register_reciever = new BroadcastReceiver() 
	{		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
			Log.d(TAG, "Got Add Registered Service");
			
			String action = intent.getAction();
			// The extras are passed unchecked; any that are missing arrive as null.
			if ("com.velretia.registerservice.ACTION_ADD_REGISTERED_SERVICE".contentEquals(action))
			{
				RegisteredRemoteServices.get(getBaseContext()).registerService(
						intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME"),
						intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME"),
						intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN"),
						intent.getStringExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN"),
						intent.getStringArrayExtra("com.velretia.registerservice.EXTRA_RESEND_INTENTS")
						);
			}	
	    }
	};
	
	private void registerServiceRegisterReciever()
	{		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velretia.registerservice.ACTION_ADD_REGISTERED_SERVICE");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(service_register_reciever, filter);
	}
	
	private void unregisterServiceRegisterReciever()
	{
		try
		{
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(service_register_reciever);
		}
		catch(Exception e)
		{
			// Fail silently
		}
	}
	
	/**
	 * Created when the activity object is constructed on the main thread, so posted runnables run
	 * there; destroyHandler nulls it in onDestroy after the package receiver is removed.
	 */
	private Handler handler = new Handler();
}
