/*
 * Bridges calls from a page in a WebView to the hosting application and sends the results back.
 * Most public methods post a Runnable to jshandler; when it runs, it casts the application adapter
 * to one of the nested adapter interfaces and forwards scrolling, title, action button, loading,
 * removal, prompt or OAuth requests, or only logs when the adapter lacks that interface. Results
 * reach the page by loading "javascript:" URLs that call window.chameleon callbacks only if the
 * page defined them. OAuth outcomes and select-list choices are also kept in fields, and the page
 * reads them with getLastOauthResponseData and getlastselectlistresult once its callback fires.
 * The ask and selectlist dialogs are built here from JSON options.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garvivex.android.chameleon.html.view.JSAPISelectList;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.views.window.OverlayWindow;
import com.garvivex.android.utils.LayoutParamUtils;
import com.garvivex.android.utils.NameValuePair;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIInterface extends ChameleonJSAPIInterface
{


	/*******************************************************************************************
	 ** CONSTANTS ** 
	 *******************************************************************************************/

	public static final String APINAME = "Chameleon.Widget.UI";
	public static final String TAG = "ChameleonDebug.UIInterface";


	/*******************************************************************************************
	 * DATA *
	 *******************************************************************************************/

	private OAuthOptions.Listener oauth_listener = new OAuthOptions.Listener()
	{
		// Attached to the OAuthOptions built by each promptOauth variant, so the adapter's report
		// that a flow has finished becomes a page callback through sendOauthResponse.
		public void onProcessComplete( OAuthOptions options, boolean success )
		{
			sendOauthResponse( options, success );
		}

	};

	/**
	 * Assigned on the handler's thread just before each OAuth dispatch; a newer request replaces
	 * the previous one.
	 */
	private OAuthOptions pending_oauth;
	/**
	 * Options of the most recently finished OAuth flow; getLastOauthResponseData reads this once
	 * and then clears it.
	 */
	private OAuthOptions last_oauth_response = null;
	/**
	 * Most recently built select list; each selectlist call replaces it, which is why the dialog
	 * listeners hold their own reference.
	 */
	private JSAPISelectList list_view;
	/**
	 * Together with select_selectlist_index, holds the last select-list outcome; until a list
	 * dialog finishes, getlastselectlistresult reports an empty string and index 0.
	 */
	private String select_selectlist_value = "";
	private int select_selectlist_index = 0;
	/**
	 * Items the user removed from the last list, reported as deletedItems; null until a list
	 * dialog finishes.
	 */
	private ArrayList<NameValuePair> deleted_items;
	
	/*******************************************************************************************
	 ** INNER INTERFACES ** 
	 *******************************************************************************************/

	public static interface ScrollingInterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter
	{
		public void jsapi_scrollTop();
		public void jsapi_scrollTo( int x, int y );
		public void jsapi_scrollElsewhere();
		public void jsapi_top();
		
	}
	
	public static interface WidgetChromeInterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter
	{
		public void jsapi_setTitle( String titleText );
		public void jsapi_setActionButton( String imageURI );
		public void jsapi_setActionButton( String imageURIUp, String imageURIDown );
		public void jsapi_setActionButton( String title, String imageURIUp, String imageURIDown );
		public void jsapi_sendJSONMessageFromWindowOnClose( boolean success, String message_json );
	}
	
	/**
	 * Combined contract that getAdapter requires. An application adapter that implements only
	 * PromptInterfaceAdapter still gets prompts and OAuth through getPromptAdapter, but every call
	 * routed through getAdapter is only logged.
	 */
	public static interface InterfaceAdapter extends ScrollingInterfaceAdapter, WidgetChromeInterfaceAdapter, PromptInterfaceAdapter, LoadingInterfaceAdapter
	{
		public boolean jsapi_IsDevMode();
		public void jsapi_requestRemove();
		public WidgetInstance jsapi_getWidgetInstance();
	}

	public static interface PromptInterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter
	{

		public void jsapi_onOauth( OAuthOptions options );
		public void jsapi_onPrompt( OverlayWindow.Options options );
		public String jsapi_getWidgetBaseURL();
		public String jsapi_getAlertWidgetTitle();

	}

	public static interface LoadingInterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter
	{

		public void jsapi_showLoading( boolean show );
		public void jsapi_showLoading( boolean show, int delay_time );

	}
	

	/*******************************************************************************************
	 ** PUBLIC API ** 
	 ********************************************************************************************/

		
	public void click()
	{

		Log.d( TAG , "click" );
		// The click is posted to jshandler, so it runs later on that handler's looper rather than
		// inside this call.
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UniversalClick.get().click();

			}
		};

		jshandler.post( js_thread_bridge );

	}

	/**
	 * Runs from the Runnable posted by promptHTML; wraps one URL and its size into overlay options
	 * for the prompt adapter.
	 */
	protected void dispatchOnPrompt( String url, int width, int height )
	{

		PromptInterfaceAdapter adapter = this.getPromptAdapter();
		Log.d( TAG , "UIInterface.dispatchOnPrompt:"+adapter );
		if ( adapter != null )
		{

			// The options receive the adapter as their widget layout before the adapter itself
			// receives them.
			OverlayWindow.Options options = new OverlayWindow.Options( url, width, height );
			options.setWidgetLayout( adapter );
			adapter.jsapi_onPrompt( options );

		}
		else
		{

			Log.d( TAG , "PromptInterfaceAdapter.onPrompt not supported by:" + this.getAdapter() );

		}
	}

	/**
	 * List form used by the JSON variant of promptHTML, for both browser and video destinations.
	 */
	protected void dispatchOnPrompt( UrlItem[] urlItemList )
	{

		PromptInterfaceAdapter adapter = this.getPromptAdapter();
		Log.d( TAG , "UIInterface.dispatchOnPrompt:"+adapter );
		if ( adapter != null )
		{

			OverlayWindow.Options options = new OverlayWindow.Options( urlItemList );
			options.setWidgetLayout( adapter );
			adapter.jsapi_onPrompt( options );

		}
		else
		{

			Log.d( TAG , "PromptInterfaceAdapter.onPrompt not supported by:" + this.getAdapter() );

		}
	}

	protected void dispatchOnOauth( OAuthOptions options )
	{

		PromptInterfaceAdapter adapter = this.getPromptAdapter();
		if ( adapter != null )
		{

			adapter.jsapi_onOauth( options );

		}
		else
		{

			Log.d( TAG , "PromptInterfaceAdapter.onOauth not supported by:" + this.getAdapter() );

		}
	}

	/**
	 * Fallback path for showLoading, taken when no delay is given or when the full adapter is
	 * missing.
	 */
	protected void dispatchOnShowLoading( boolean show )
	{

		InterfaceAdapter adapter = this.getAdapter();
		if ( adapter != null )
		{

			adapter.jsapi_showLoading( show );

		}
		else
		{

			Log.d( TAG , "InterfaceAdapter.showLoading not supported by:" + this.getAdapter() );

		}
	}

	
	/*******************************************************************************************
	 ** SPECIFIC ADAPTERS ** 
	 *******************************************************************************************/

	private InterfaceAdapter getAdapter()
	{

		// Null means the application adapter does not implement the combined interface; every
		// caller checks for this and logs instead of forwarding.
		InterfaceAdapter r = null;

		if ( ( this.application_adapter instanceof InterfaceAdapter ) == true )
		{

			r = (( InterfaceAdapter ) this.application_adapter );

		}

		return r;
	}

	private PromptInterfaceAdapter getPromptAdapter()
	{

		PromptInterfaceAdapter r = null;

		if ( ( this.application_adapter instanceof PromptInterfaceAdapter ) == true )
		{

			r = (( PromptInterfaceAdapter ) this.application_adapter );

		}

		return r;
	}

	
	/*******************************************************************************************
	 ** INIT ** 
	 *******************************************************************************************/

	public UIInterface( ChameleonJSAPIInterface.InterfaceAdapter application_adapter, WebView webview )
	{

		// APINAME and the WebView go to the base class, which supplies the application_adapter,
		// webview and jshandler fields used throughout.
		super( application_adapter, webview, APINAME );

		Log.d( TAG , "UIInterface():" + application_adapter +":" + webview );

	}

	public void destroy()
	{
		
		// Drops this object's OAuth and list references before calling the base class's destroy.
		oauth_listener = null;
		pending_oauth = null;
		last_oauth_response = null;
		list_view = null;

		super.destroy();
		
	}

	
	/*******************************************************************************************
	 ** JSAPI CALLBACKS ** 
	 *******************************************************************************************/

	
	/**
	 * Causes the top of the screen to be scrolled to.
	 */
	public void onScrollTop()
	{

		Log.d( TAG , "onScrollTop" );
		// Unlike most methods here, this runs on the caller's thread with no jshandler post;
		// onScrollElsewhere does the same.
		InterfaceAdapter adapter = this.getAdapter();
		if ( adapter != null )
		{

			adapter.jsapi_scrollTop();

		}
		else
		{

			Log.d( TAG , "InterfaceAdapter.scrollTop not supported by:" + this.getAdapter() );

		}
	}

	
	/**
	 * Forwards a scroll away from the top to the adapter.
	 */
	public void onScrollElsewhere()
	{

		Log.d( TAG , "onScrollElsewhere" );
		InterfaceAdapter adapter = this.getAdapter();
		if ( adapter != null )
		{

			adapter.jsapi_scrollElsewhere();

		}
		else
		{

			Log.d( TAG , "InterfaceAdapter.scrollElsewhere not supported by:" + this.getAdapter() );

		}
	}

	public void showLoading( boolean show )
	{

		Log.d( TAG , "showLoading" );
		// A timeout of 0 selects the one-argument adapter call once the posted Runnable runs.
		this.showLoading( show , 0 );

	}

	public void showLoading( boolean value, int timeout )
	{

		Log.d( TAG , "showLoading" );

		final boolean send_val = value;
		final int send_timeout = timeout;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				InterfaceAdapter adapter = getAdapter();
				// Example: showLoading(true, 500) with a full adapter calls
				// jsapi_showLoading(true, 500). showLoading(true, 0), or any timeout without a
				// full adapter, goes through dispatchOnShowLoading, which forwards the flag alone
				// or logs.
				if ( ( send_timeout != 0 ) && ( adapter != null ) ) adapter.jsapi_showLoading( send_val, send_timeout );
				else dispatchOnShowLoading( send_val );

			}

		};

		// Only this method checks jshandler for null; when it is null, the request is dropped
		// without a log.
		if ( this.jshandler != null ) this.jshandler.post( js_thread_bridge );

	}

	


	/**
	 * setTitle - allows the javascript to set the Icon Title
	 * @param title The title you want the Icon to display
	 */
	public void setTitle( final String title )
	{

		Log.d( TAG , "setTitle" );
		// A null title is ignored: nothing is posted and nothing is logged.
		if ( ( title != null ) )
		{
			
			final String send_title = title;
			final Runnable js_thread_bridge = new Runnable()
			{

				public void run()
				{

					UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
					if ( adapter != null )
					{

						adapter.jsapi_setTitle( send_title );

					}
					else
					{

						Log.d( TAG , "InterfaceAdapter.setTitle not supported by:" + UIInterface.this.getAdapter() );

					}

				}
			};

			jshandler.post( js_thread_bridge );
			
		}
	}

	public void removeWidget()
	{

		Log.d(TAG,"UIInterface.removeWidget");
		// On the handler thread this only asks the adapter to remove the widget; this object
		// changes nothing else.
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				if ( adapter != null )
				{

					adapter.jsapi_requestRemove();

				}
				else
				{

					Log.d( TAG , "InterfaceAdapter.setTitle not supported by:" + UIInterface.this.getAdapter() );

				}

			}
		};
		
		jshandler.post( js_thread_bridge );
	}

	public void setActionButton( final String icon, boolean visible )
	{

		final String send_icon = icon;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				
				if ( adapter != null )
				{

					// The single icon is forwarded only when it is non-null and non-empty;
					// otherwise the request is dropped silently, as it is when there is no full
					// adapter.
					if ( ( send_icon != null ) && ( ( send_icon.contentEquals( "" ) == false ) ) )
					{

						if ( adapter != null )
						{

							adapter.jsapi_setActionButton( send_icon );

						}

					}

				}

			}
		};

		jshandler.post( js_thread_bridge );

	}

	public void setActionButton( final String up_icon, final String down_icon, boolean visible )
	{

		final String send_up_icon = up_icon;
		final String send_down_icon = down_icon;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				if ( adapter != null )
				{

					// Both icons must be non-null and non-empty; if either check fails, nothing is
					// sent and nothing is logged.
					if ( ( send_up_icon != null ) && ( send_down_icon != null ) && ( ( send_up_icon.contentEquals( "" ) == false ) && ( send_down_icon.contentEquals( "" ) == false ) ) )
					{

						if ( adapter != null )
						{

							adapter.jsapi_setActionButton( send_up_icon, send_down_icon );

						}

					}

				}
				else
				{

					Log.d( TAG , "InterfaceAdapter.setActionButton not supported by:" + UIInterface.this.getAdapter() );

				}

			}
		};

		jshandler.post( js_thread_bridge );

	}

	public void setActionButton( final String title, final String up_icon, final String down_icon, boolean visible )
	{

		final String send_title = title;
		final String send_up_icon = up_icon;
		final String send_down_icon = down_icon;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				if ( adapter != null )
				{

					if ( adapter != null )
					{

						// This variant passes the title and both icons through unchecked, nulls
						// and empty strings included.
						adapter.jsapi_setActionButton( send_title, send_up_icon, send_down_icon );

					}

				}
				else
				{

					Log.d( TAG , "InterfaceAdapter.setActionButton not supported by:" + UIInterface.this.getAdapter() );

				}

			}
		};

		jshandler.post( js_thread_bridge );

	}

	public void promptHTML( final String url, final int width, final int height )
	{

		Log.d( TAG , "UIInterface.promptHTML:"+url+":"+width+":"+height );
		PromptInterfaceAdapter adapter = this.getPromptAdapter();
		// The prompt adapter is checked here on the calling thread, and again by dispatchOnPrompt
		// when the Runnable runs.
		if ( adapter != null )
		{

			// Relative paths are resolved against the widget base URL before posting; absolute
			// ones pass through unchanged.
			Uri prompt_uri = Uri.parse( url );

			if ( prompt_uri.isRelative() )
			{

				String base_url = adapter.jsapi_getWidgetBaseURL();
				// Adds a slash when the base lacks one, so base "w/app" and url "p.html" give
				// "w/app/p.html", and base "w/app/" gives the same result.
				if ( base_url.substring( base_url.length() - 1 ).contentEquals( "/" ) == false ) base_url = base_url + "/";
				prompt_uri = Uri.parse( base_url + url );

			}

			final String prompt_url = prompt_uri.toString();
			final Runnable js_thread_bridge = new Runnable()
			{

				public void run()
				{

					dispatchOnPrompt( prompt_url, width, height );

				}

			};

			jshandler.post( js_thread_bridge );

		}
		else
		{

			Log.d( TAG , "PromptInterfaceAdapter not supported by:" + this.getAdapter() );

		}
	}

	public void promptHTML( final String options )
	{

		UrlItem urlItems[];

		boolean isUri = false;
		boolean isUrlItems = false;

		try
		{

			// A plain URL or relative path passes URI.create and goes to the three-argument form
			// with a width and height of -1. JSON text contains braces, which URI.create rejects,
			// so it falls through to the object forms.
			URI uri = URI.create( options );
			promptHTML( uri.toString(), -1, -1 );
			isUri = true;

		}
		catch ( Exception e1 )
		{

			e1.printStackTrace();

		}

		if ( ( isUri == false ) )
		{

			try
			{

				JSONObject json = new JSONObject( options );
				// Expected shape:
				// {"overlaybrowser":{"destinations":[{"title":...,"url":...,"selected":...}]}};
				// any missing key throws and is swallowed.
				JSONArray itemsArray = json.getJSONObject( "overlaybrowser" ).getJSONArray( "destinations" );
				// Set as soon as the destinations array is found and before any item is read, so a
				// malformed browser item ends the call here and the overlayvideo form is never
				// tried.
				isUrlItems = true;
				urlItems = new UrlItem[ itemsArray.length() ];

				for ( int i = 0; i < itemsArray.length(); i++ )
				{

					String title = itemsArray.getJSONObject( i ).getString( "title" );
					String url = itemsArray.getJSONObject( i ).getString( "url" );
					boolean selected = itemsArray.getJSONObject( i ).getBoolean( "selected" );

					UrlItem urlItem = new UrlItem( title, url, selected );
					urlItems[ i ] = urlItem;

				}

				final UrlItem[] urlItemList = urlItems;
				final Runnable js_thread_bridge = new Runnable()
				{

					public void run()
					{

						dispatchOnPrompt( urlItemList );

					}

				};

				jshandler.post( js_thread_bridge );

			}
			catch ( Exception e1 )
			{

				e1.getMessage();

			}

		}

		if ( ( isUri == false ) && ( isUrlItems == false ) )
		{

			try
			{

				JSONObject json = new JSONObject( options );
				// The video form also needs a numeric aspect_ratio per destination, stored as a
				// float with type VIDEO_URL; any missing key ends the call with no prompt and no
				// log.
				JSONArray itemsArray = json.getJSONObject( "overlayvideo" ).getJSONArray( "destinations" );
				urlItems = new UrlItem[ itemsArray.length() ];

				for ( int i = 0; i < itemsArray.length(); i++ )
				{

					String title = itemsArray.getJSONObject( i ).getString( "title" );
					String url = itemsArray.getJSONObject( i ).getString( "url" );
					boolean selected = itemsArray.getJSONObject( i ).getBoolean( "selected" );
					float aspect_ratio = (float) itemsArray.getJSONObject( i ).getDouble( "aspect_ratio" );

					UrlItem urlItem = new UrlItem( title, url, selected, UrlItem.Type.VIDEO_URL, aspect_ratio );
					urlItems[ i ] = urlItem;

				}

				final UrlItem[] urlItemList = urlItems;
				final Runnable js_thread_bridge = new Runnable()
				{

					public void run()
					{

						dispatchOnPrompt( urlItemList );

					}

				};

				jshandler.post( js_thread_bridge );

			}
			catch ( Exception e1 )
			{

				e1.getMessage();

			}

		}
	}

	
	private static String buildOauthCallbackCallString( String success )
	{

		// The guard makes the call a no-op when the page has not defined
		// window.chameleon.handleOauthResult. success is inserted unquoted, so it must be a
		// JavaScript literal such as true or false.
		String r_js = "javascript:if((window.chameleon!=null) && (window.chameleon.handleOauthResult!=null) && (typeof window.chameleon.handleOauthResult != 'undefined'))window.chameleon.handleOauthResult(" + success + ");";

		return r_js;
	}

	
	/**
	 * Reached through oauth_listener when a flow ends. The options are stored first, so that once
	 * handleOauthResult runs, the page can fetch the details with getLastOauthResponseData.
	 */
	public void sendOauthResponse( OAuthOptions options, boolean success )
	{

		String success_str = "false";
		if ( success == true ) success_str = "true";

		last_oauth_response = options;

		String call_str = buildOauthCallbackCallString( success_str );
		if ( ( call_str != null ) && ( call_str.contentEquals( "" ) == false ) )
		{

			Log.d( TAG , "sendOauthResponse:" + this.webview +":" + call_str );

			try
			{

				this.webview.loadUrl( call_str );

			}
			catch ( Exception e )
			{

				e.printStackTrace();

			}

		}
	}

	public String getLastOauthResponseData()
	{

		// Gives the result args only once: the first call after a response returns their string
		// form and clears the field, and later calls return {} until the next response.
		String r = "{}";
		if ( last_oauth_response != null )
		{

			r = last_oauth_response.getCallbackResultArgs().toString();
			last_oauth_response = null;

		}

		return r;
	}

	public void promptOauth1( String tokenURL, String accessURL, String authorizeURL, String callbackURL, String consumerKey, String consumerSecret, String extras )
	{

		Log.d( TAG , "UIInterface.promptOauth1" );
		final OAuthOptions oauthoptions = new OAuthOptions( tokenURL, accessURL, authorizeURL, callbackURL, consumerKey, consumerSecret, extras );
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				// The listener must be attached before dispatch, so that the adapter's completion
				// report reaches sendOauthResponse.
				pending_oauth = oauthoptions;
				pending_oauth.setListener( oauth_listener );
				dispatchOnOauth( oauthoptions );

			}

		};

		jshandler.post( js_thread_bridge );

	}

	public void promptOauth2( String authorizeURL, String callbackURL, String consumerKey, String extras, String logoutURL, String responseType )
	{

		Log.d( TAG , "UIInterface.promptOauth2" );
		final OAuthOptions oauthoptions = new OAuthOptions( authorizeURL, callbackURL, consumerKey, extras );
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				// Same sequence as promptOauth1: record the request as pending, attach the
				// listener, then dispatch.
				pending_oauth = oauthoptions;
				pending_oauth.setListener( oauth_listener );
				dispatchOnOauth( oauthoptions );

			}

		};

		jshandler.post( js_thread_bridge );

	}

	public void promptOauth( String options_str_json )
	{

		Log.d( TAG , "UIInterface.promptOauth" );
		JSONObject options_json = null;
		try
		{

			// Malformed JSON leaves options_json null, so nothing is posted and the page gets no
			// OAuth callback.
			options_json = new JSONObject ( options_str_json );

		}
		catch ( JSONException e )
		{

			e.printStackTrace();

		}

		if ( options_json != null )
		{

			final OAuthOptions oauthoptions = new OAuthOptions( options_json );
			jshandler.post( new Runnable()
			{

				public void run()
				{

					pending_oauth = oauthoptions;
					pending_oauth.setListener( oauth_listener );
					dispatchOnOauth( oauthoptions );

				}

			} );

		}
	}

	public void sendJSONMessageFromWindowOnClose( boolean success, String json )
	{
		
		// Escape the message so it stays inside the single-quoted JavaScript string literal
		String safe_json = json;
		if ( safe_json != null ) safe_json = safe_json.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
		
		// Example: json {"a":"it's"} with success true loads
		// window.chameleon.pending_window_callback(true,'{"a":"it\'s"}'). A null json becomes the
		// string 'null'. Unlike most methods, the load happens on the caller's thread.
		String call_str = "javascript:if((window.chameleon!=null) && (window.chameleon.pending_window_callback!=null) && (typeof window.chameleon.pending_window_callback != 'undefined'))window.chameleon.pending_window_callback(" + Boolean.toString( success ) + ",'" + safe_json +"');";
		
		this.webview.loadUrl( call_str );
		
	}

	
	/**********************************
	 ** Top
	 **********************************/

	/**
	 * Top - scrolls the top of screen to which ever application is in focus
	 */
	public void top()
	{

		Log.d( TAG , "UIInterface.top" );
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				if ( adapter != null )
				{

					adapter.jsapi_top();

				}
				else
				{

					Log.d( TAG , "InterfaceAdapter.top not supported by:" + UIInterface.this.getAdapter() );

				}

			}
		};

		jshandler.post( js_thread_bridge );

	}

	
	/**********************************
	 ** scrollTo
	 **********************************/

	/**
	 * scrollTo - allows the javascript to scroll to a given position
	 * @param x The horizontal position to scroll to
	 * @param y The vertical position to scroll to
	 */
	public void scrollTo( final int x, final int y )
	{

		Log.d( TAG , "UIInterface.scrollTo" );
		// x and y reach jsapi_scrollTo unchanged; this class applies no range check.
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{

				UIInterface.InterfaceAdapter adapter = UIInterface.this.getAdapter();
				if ( adapter != null )
				{

					adapter.jsapi_scrollTo( x, y );

				}
				else
				{
					Log.d( TAG , "InterfaceAdapter.scrollTo not supported by:" + UIInterface.this.getAdapter() );
				}

			}
		};

		jshandler.post( js_thread_bridge );

	}

	
	/**********************************
	 ** select list
	 **********************************/

	private void runSelectListCallbackCallString()
	{

		// Tells the page a select-list result is ready by calling
		// window.chameleon.selectlist_callback with no arguments; the page then reads that result
		// through getlastselectlistresult.
		jshandler.post( new Runnable()
		{

			public void run()
			{

				// Checked when the Runnable runs, because webview may be null by that time.
				if ( UIInterface.this.webview != null )
				{

					try
					{

						String call_str = "javascript:if((window.chameleon!=null) && (window.chameleon.selectlist_callback!=null) && (typeof window.chameleon.selectlist_callback != 'undefined'))window.chameleon.selectlist_callback();";
						UIInterface.this.webview.loadUrl( call_str );

					}
					catch ( Exception e )
					{

						e.printStackTrace();

					}

				}

			}
		} );

	}

	/**
	 * Stores one outcome: the value and position after a tap, or null and -1 after a cancel or an
	 * emptied list, plus the deleted items in both cases.
	 */
	private void setSelectedSelectListValue( String value, int position, ArrayList<NameValuePair> deleted_items )
	{

		this.select_selectlist_value = value;
		this.select_selectlist_index = position;
		this.deleted_items = deleted_items;
		
	}

	public String getlastselectlistresult()
	{

		JSONObject r_json = new JSONObject();

		try
		{

			// Example: after a tap on row 2 with value "b" and nothing deleted, the result is
			// {"selectedValue":"b","selectedIndex":2}. After a cancel with one deletion, only
			// deletedItems appears, because the null value and the -1 index are skipped.
			if ( this.select_selectlist_value != null )
			{

				r_json.put( "selectedValue", this.select_selectlist_value );

			}

			if ( this.select_selectlist_index >= 0 )
			{

				r_json.put( "selectedIndex", this.select_selectlist_index );

			}

			if ( ( this.deleted_items != null ) && ( this.deleted_items.size() > 0 ) )
			{

				JSONArray deleted_items_json = new JSONArray();
				for ( NameValuePair pair : this.deleted_items)
				{

					JSONObject pair_json = new JSONObject();
					pair_json.put( "name", pair.name );
					pair_json.put( "value", pair.value );
					deleted_items_json.put( pair_json );

				}

				r_json.put( "deletedItems", deleted_items_json );

			}

		}
		catch ( Exception e )
		{

			e.printStackTrace();

		}

		return r_json.toString();

	}

	public void ask( String options )
	{

		Log.d(TAG,"UIInterface.ask");
		final String options_final = options;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{
				
				// _ask needs a Context from the application adapter, so a missing adapter drops
				// the request; selectlist follows the same rule.
				if ( UIInterface.this.application_adapter != null ) UIInterface.this._ask( options_final );

			}
			
		};

		this.jshandler.post( js_thread_bridge );
		
	}

	private void _ask( String options )
	{

		if ( options != null )
		{

			JSONObject json_obj;
			try
			{

				// All four keys are required; a missing one throws before the dialog is built, so
				// no dialog appears and ask_callback is never called.
				json_obj = new JSONObject( options );
				String title = json_obj.getString( "title" );
				String caption = json_obj.getString( "caption" );
				String positive = json_obj.getString( "positive" );
				String negative = json_obj.getString( "negative" );
				new AlertDialog.Builder( this.application_adapter.getContext() ).setTitle( title ).setMessage( caption ).setNegativeButton( negative,
						new DialogInterface.OnClickListener()
				{

					public void onClick( DialogInterface dialog, int which )
					{

						dialog.dismiss();
						// The boolean overload calls ask_callback, not selectlist_callback: the
						// negative button and cancel both report false, and the positive button
						// reports true.
						UIInterface.this.runSelectListCallbackCallString( false );

					}

				} ).setPositiveButton( positive, new DialogInterface.OnClickListener()
				{

					public void onClick( DialogInterface dialog, int which )
					{

						dialog.dismiss();
						UIInterface.this.runSelectListCallbackCallString( true );

					}

				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel( DialogInterface dialog )
					{

						UIInterface.this.runSelectListCallbackCallString( false );

					}

				} ).create().show();

			}
			catch ( Exception e1 )
			{

				e1.printStackTrace();

			}

		}

	}

	/**
	 * Shares its name with the select-list notifier but calls window.chameleon.ask_callback(true)
	 * or (false) through jshandler, and only while webview is non-null.
	 */
	private void runSelectListCallbackCallString( final boolean success )
	{

		this.jshandler.post( new Runnable()
		{

			public void run()
			{

				if ( UIInterface.this.webview != null )
				{

					String result_str = "false";
					if ( success == true ) result_str = "true";
					String call_str = "javascript:if((window.chameleon!=null) && (window.chameleon.ask_callback!=null) && (typeof window.chameleon.ask_callback != 'undefined'))window.chameleon.ask_callback(" + result_str + ");";

					try
					{

						UIInterface.this.webview.loadUrl( call_str );

					}
					catch ( Exception e )
					{

						e.printStackTrace();

					}

				}

			}
		} );
	}

	public void selectlist( String options )
	{

		Log.d(TAG,"UIInterface.selectlist");
		final String options_final = options;
		final Runnable js_thread_bridge = new Runnable()
		{

			public void run()
			{
				
				if ( UIInterface.this.application_adapter != null ) UIInterface.this._selectlist( options_final );

			}
			
		};

		this.jshandler.post( js_thread_bridge );
		
	}

	private void _selectlist( String options )
	{

		if ( options != null )
		{

			JSONObject json_obj = null;
			JSONArray json_list = null;
			boolean allow_delete = false;
			
			try
			{

				json_obj = new JSONObject( options );
				// Only list is required, and allow_delete defaults to false. If list is missing or
				// the text is not JSON, json_list stays null and no dialog is shown.
				json_list = json_obj.getJSONArray( "list" );
				if ( json_obj.has( "allow_delete" ) == true )
				{
					
					allow_delete = json_obj.getBoolean( "allow_delete" );
					
				}

			}
			catch ( Exception e1 )
			{

				e1.printStackTrace();

			}

			if ( json_list != null )
			{

				final AlertDialog alert = new AlertDialog.Builder( this.application_adapter.getContext() ).create();
				// A missing title, or one that getString rejects, falls back to "Select:".
				if ( json_obj.has( "title" ) == true )
				{

					try
					{

						alert.setTitle( json_obj.getString( "title" ) );

					}
					catch ( Exception e1 )
					{

						e1.printStackTrace();
						alert.setTitle( "Select:" );

					}

				}
				else
				{

					alert.setTitle( "Select:" );

				}

				int length = json_list.length();
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for ( int i = 0; i < length; i++ )
				{
					
					try
					{
						
						JSONObject json_listing = json_list.getJSONObject( i );
						// Entries lacking a name or value are skipped, so pairs can hold fewer
						// entries than the JSON array, with later entries moved to lower indices.
						pairs.add( new NameValuePair( json_listing.getString( "name" ), json_listing.getString( "value" ) ));
						
					}
					catch ( Exception e1 )
					{
						
						e1.printStackTrace();
						
					}
					
				}
				
				LinearLayout wrapper_view = new LinearLayout( alert.getContext() );
				wrapper_view.setOrientation( LinearLayout.VERTICAL );
				wrapper_view.setLayoutParams( LayoutParamUtils.matchParent() );

				list_view = new JSAPISelectList( alert.getContext() );
				// Captured because list_view is a field that the next selectlist call replaces.
				final JSAPISelectList shown_list = list_view;
				list_view.setAllowDelete( allow_delete );
				list_view.setLayoutParams( LayoutParamUtils.sizeTo( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
				list_view.setOnDeleteItemListener( new JSAPISelectList.DeleteItemListener()
				{
					
					@Override
					public void onDeleteItem( JSAPISelectList list_view, NameValuePair item )
					{
						
						// Here list_view is the listener's parameter, not the field. Deleting the
						// last item closes the dialog and reports no selection, only the
						// deletions.
						if ( list_view.containsListItems() == false )
						{

							alert.dismiss();
							UIInterface.this.setSelectedSelectListValue( null, -1, list_view.getDeletedItems() );
							UIInterface.this.runSelectListCallbackCallString();

						}
						
					}
				});
				
				list_view.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick( AdapterView<?> parent, View view, int position, long id )
					{

						// The pair's value and its position are stored before the page is
						// notified, so getlastselectlistresult already sees them when
						// selectlist_callback runs.
						alert.dismiss();
						String selected_value = ((JSAPISelectList)parent).getPairAt( position).value;
						UIInterface.this.setSelectedSelectListValue( selected_value, position, ((JSAPISelectList)parent).getDeletedItems() );
						UIInterface.this.runSelectListCallbackCallString();

					}

				} );
				
				alert.setOnCancelListener( new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel( DialogInterface dialog )
					{
					
						Log.d( TAG, "List cancelled");
						// Reads deletions from the list shown in this dialog.
						UIInterface.this.setSelectedSelectListValue( null, -1, shown_list.getDeletedItems() );
						UIInterface.this.runSelectListCallbackCallString();

					}
					
				});
				
				list_view.setListItems( pairs );

				wrapper_view.addView( list_view );
				alert.setView( wrapper_view );
				alert.show();

			}
		}
	}

}
