/*
 * Holds the launcher's feature switches and settings as static fields. Most are compile-time
 * boolean flags, a few are mutable statics that code can reassign at run time, some are service
 * addresses built from one base domain, and the rest are privilege rules. The two nested classes
 * grant named privileges to a widget or an app when its identifiers start with a configured
 * prefix. The shared rule lists are null, so any caller that walks them must check for null first.
 */
package com.garvivex.android.chameleon;

import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

/**
 * Stores flags to enable / disable certain features
 */

public final class Feature {

	public static final String TAG = "ChameleonDebug.Feature";


	/**
	 * Unlike the final flags below, this field and the other non-final statics can be reassigned
	 * at run time, and every reader then sees the new shared value.
	 */
	public static boolean ALLOW_TABLETS = true;

	public static boolean FORCE_REMOTE_BUG_TRACKING = false;
	public static boolean ALLOW_REMOTE_BUG_TRACKING = false;
	public static final String BUG_SENSE_KEY_PUBLIC_ALPHA_ONE = "BUGSENSE_KEY_PUBLIC_ALPHA_ONE";
	public static final String BUG_SENSE_KEY_PUBLIC_ALPHA_TWO = "BUGSENSE_KEY_PUBLIC_ALPHA_TWO";
	public static final String BUG_SENSE_KEY_INTERNAL = "BUGSENSE_KEY_INTERNAL";
	public static final String BUG_SENSE_KEY_TO_USE = "BUGSENSE_KEY";

	public static final boolean USE_CONTEXT_SERVICE=true;
	/**
	 * 10*60*1000 = 600,000, which is ten minutes if read as milliseconds. The product is computed
	 * in int arithmetic, fits easily, and is then widened to long.
	 */
	public static final long CONTEXT_WIFI_SCAN_FREQUENCY=10*60*1000;
	public static final boolean USE_APP_ICON_EXTRACTION=true;
	public static final boolean DISPLAY_HOME_APPS = true;
	public static final boolean ALLOW_FOLDERS = true;
	public static final boolean ALLOW_LINKED_FOLDERS = true;
	public static final boolean LOCATION_CONTEXT_ENABLED=true;
	public static final boolean USE_CHAMELEON_WEB_CACHING =true;
	public static final boolean DISPLAY_MAKE_A_WIDGET=true;
	public static final boolean ALLOW_LOCAL_FILE_ACCESS_IN_MAKEAWIDGET=false;
	public static final boolean ALLOW_WIDGET_UPDATE=true;
	public static final boolean ALLOW_WIDGET_THIRD_PARTY_INSTALL =true;
	public static final boolean USE_SQL_MODEL=false;
	public static final boolean FREE_APK_ENABLED=false;
	public static final boolean USE_KILL_SWITCH=false;
	public static final boolean USE_EXTERNAL_FILES_DIR=false;
	public static final boolean SHOW_BETA_SCREEN=true;
	public static final boolean APP_WIDGETS_ENABLED=true;


	public static final String KILL_SWITCH_FILE = "chameleon.license";
	public static final String KILL_SWITCH_URL = "";
	public static final String KILL_FLAG="";
	public static final String UNKILL_FLAG="";

	public static final boolean PAGE_TRANSITION_SCALING=false;
	public static final boolean PAGE_TRANSITION_HIGH_QUALITY=false;
	public static final boolean USE_3D_PAGE_TRANSITIONS=true;
	public static final boolean DISPLAY_CHAMELEON=false;
	public static final boolean DISPLAY_SHOUTOUTS=false;
	public static final boolean ALLOW_SHORTCUTS=true;
	public static final boolean ALLOW_NATIVE_WIDGETS=true;
	public static final boolean USE_CUSTOM_GRID=false;
	public static final boolean USE_WIDGET_DARKENING=true;
	public static final boolean CLEAR_CACHE_ON_VERSION_CHANGE=true;
	public static final boolean ALLOW_TWOLINE_ICON_TITLES=true;
	public static final boolean ALLOW_DROP_TO_DASHBOARD=true;
	public static final boolean RENDER_WIDGETS_IN_HARDWARE=false;

	//dashboards
	public static final boolean ALLOW_SLEEP_INACTIVE_DASHBOARDS=false;
	/**
	 * 3,600,000 is one hour if read as milliseconds.
	 */
	public static final long DASHBOARD_SLEEP_WHILE_INCATIVE_FOR=3600000;

	public static final boolean ALLOW_DESTROY =false;
	public static String FIRST_RUN_DASHBOARDS_ASSETS_FOLDER ="dashboards";
	public static int MAX_DASHBOARD_PAGES_TENINCH =3;
	public static int MAX_DASHBOARD_PAGES_SEVENINCH =5;
	public static int MAX_DASHBOARD_PAGES_DEFAULT =5;
	/**
	 * Copied from the default once, when the class is initialized. Later changes to
	 * MAX_DASHBOARD_PAGES_DEFAULT or to the size-specific values do not update it, so code that
	 * picks a limit must assign this field itself.
	 */
	public static int MAX_DASHBOARD_PAGES =MAX_DASHBOARD_PAGES_DEFAULT;
	public static int MAX_DASHBOARDS =15;
	public static int CUSTOM_GRID_COLUMNS=5;
	public static int CUSTOM_GRID_ROWS=3;

	/**
	 * Ends in a slash, so the service paths below are appended directly to it, giving for example
	 * the domain followed by support/wrongversion/.
	 */
	public static final String CHAMELEON_DOMAIN="http://launcher-site.example/";

	//wrong version
	public static final String WRONG_VERSION_BUMPER_URL=CHAMELEON_DOMAIN+"support/wrongversion/";

	//Findoutmore url for feedback
	public static final String FEEDBACK_FINDOUTMORE_URL=CHAMELEON_DOMAIN+"support/autofeedback/";

	public static final String PACKAGE_NAME="com.velretia";

	//info
	public static final String[] LOCAL_FILE_ACCESS = {"studio.example","launcher-site.example"};

	public static final String WIDGET_CATALOG_URL = CHAMELEON_DOMAIN+"catalog/catalog.php";
	public static final boolean USE_WIDGET_BLACKLIST=false;
	public static final String WIDGET_INSTALL_BLACKLIST_URL= CHAMELEON_DOMAIN+"blacklist/find.php";

	public static final boolean DO_LOGGING_TO_SERVICE=false;

	//allows privledges for specific guid and domain
	public static class PrivledgedWidgetInfo{
		/**
		 * allow compares these by identity, which works because each enum constant is a single
		 * instance.
		 */
		public static enum Privledge{
			LOCAL_FILE_ACCESS,
			FEATURED_IN_WIDGET_LIST
		}

		public String guid="";
		public String baseurl="";
		public Privledge[] privledges;

		/**
		 * Keeps the privilege array by reference, so later changes to the array passed in change
		 * what allow grants. The domain argument is stored as the base URL prefix.
		 */
		public PrivledgedWidgetInfo(String guid, String domain, Privledge[] privledges){
			this.guid=guid;
			this.baseurl=domain;
			this.privledges=privledges;
		}

		/**
		 * Returns true only when three things hold: the widget's GUID starts with guid, its URL
		 * starts with baseurl, and the requested privilege appears in privledges. Otherwise it
		 * falls through to the initial false.
		 */
		public boolean allow(WidgetInfo widgetinfo, Privledge privledge){
			String widget_guid;
			String widget_baseurl;
			boolean r=false;
			widget_guid = widgetinfo.getGUID();
			widget_baseurl = widgetinfo.getURL();

			// An index of 0 is a prefix test. "com.garvivex.turkcell.x" matches, but
			// "x.com.garvivex.turkcell" gives a positive index and does not.
			int guid_index=widget_guid.indexOf(guid);
			int baseurl_index=widget_baseurl.indexOf(baseurl);

			// A null privilege list skips the loop and grants nothing. Duplicate entries do no
			// harm, because the first match returns.
			if(privledges!=null && guid_index==0 && baseurl_index==0){
				//privledge is in array of privledges?
				for(Privledge check_privledge:privledges){
					if(privledge == check_privledge){
						return true;
					}
				}
			}
			return r;
		}

	}

	/**
	 * A single rule that grants both privileges to widgets whose GUID and URL start with the two
	 * given prefixes.
	 */
	public static final PrivledgedWidgetInfo[] PRIVLEDGED_WIDGETS_TURKCELL = {
		new PrivledgedWidgetInfo(
				"com.garvivex.turkcell",
				"http://tablet-ota.example",
				new PrivledgedWidgetInfo.Privledge[]{
					PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST,
					PrivledgedWidgetInfo.Privledge.LOCAL_FILE_ACCESS
				}
		)
	};

	/**
	 * The same prefix-based grant as PrivledgedWidgetInfo, but keyed only on an app's package
	 * name, with no URL check.
	 */
	public static class PrivledgedAppInfo{
		public static enum Privledge{
			FEATURED_IN_LIST
		}
		public String namespace="";
		public Privledge[] privledges;
		public PrivledgedAppInfo(String namespace,Privledge[] privledges){
			this.namespace=namespace;
			this.privledges=privledges;
		}

		public boolean allow(LaunchableApp appinfo,Privledge privledge){
			String app_namespace;
			boolean r=false;
			app_namespace=appinfo.getPackageName();
			// An index of 0 means the package name starts with namespace. A match later in the
			// name gives a positive index and is rejected.
			int namespace_index=app_namespace.indexOf(namespace);
			if(privledges!=null && namespace_index==0){

				//privledge is in array of privledges?
				for(Privledge check_privledge:privledges){
					if(privledge == check_privledge){
						return true;
					}
				}
			}
			return r;
		}
	}

	/**
	 * Both rule lists are null rather than empty, so iterating over them without a null check
	 * throws NullPointerException.
	 */
	public static final PrivledgedWidgetInfo[] PRIVLEDGED_WIDGETS = null;
	public static final PrivledgedAppInfo[] PRIVLEDGED_APPS = null;

}
