package com.garvivex.android.chameleon.oauth;

import android.net.Uri;
import android.util.Log;

import com.garvivex.android.utils.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One OAuth sign-in asked for by a page, and what it gave back. extras is JSON text whose
 * "authorize" and "request" objects hold plain name/value pairs; they are URL-encoded and added to
 * the authorize URL and to the request token URL.
 * The JSON form holds the promptOauth1 argument names (tokenURL, accessURL, authorizeURL,
 * callbackURL, consumerKey, consumerSecret, extras) plus "version" (1 or 2; 1 when a tokenURL is
 * given, else 2) and "mode" ("silent" runs the sign-in without showing its window).
 */
public class OAuthOptions
{
	public static final String TAG = "ChameleonDebug.OAuthOptions";

	public static enum VERSION
	{
		V1, V2
	}

	public static interface Listener
	{
		public void onProcessComplete( OAuthOptions options, boolean success );
	}

	private VERSION version = VERSION.V2;
	private String mode = "";
	private String requestURL = "";
	private String accessURL = "";
	private String authorizeURL;
	private String callbackURL;
	private String consumerKey;
	private String consumerSecret = "";
	private ArrayList<NameValuePair> authorizeArgs;
	private ArrayList<NameValuePair> requestArgs;
	private String accessToken;
	private String accessSecret;
	private JSONObject callbackResultArgs = new JSONObject();
	private Listener listener;

	public OAuthOptions( String requestURL, String accessURL, String authorizeURL, String callbackURL, String consumerKey, String consumerSecret, String extras )
	{
		this( authorizeURL, callbackURL, consumerKey, extras );
		this.version = VERSION.V1;
		this.requestURL = requestURL;
		this.accessURL = accessURL;
		this.consumerSecret = consumerSecret;
	}

	public OAuthOptions( String authorizeURL, String callbackURL, String consumerKey, String extras )
	{
		this.authorizeURL = authorizeURL;
		this.callbackURL = callbackURL;
		this.consumerKey = consumerKey;

		JSONObject extras_json = new JSONObject();
		try
		{
			extras_json = new JSONObject( extras );
		}
		catch ( Exception e )
		{
			Log.d( TAG , "OAuthOptions: no extras:" + extras );
		}
		authorizeArgs = readArgs( extras_json, "authorize" );
		requestArgs = readArgs( extras_json, "request" );
	}

	public OAuthOptions( JSONObject json )
	{
		this( json.optString( "tokenURL" ), json.optString( "accessURL" ), json.optString( "authorizeURL" ), json.optString( "callbackURL" ), json.optString( "consumerKey" ), json.optString( "consumerSecret" ), json.optString( "extras" ) );
		this.version = ( json.optInt( "version", json.has( "tokenURL" ) ? 1 : 2 ) == 2 ) ? VERSION.V2 : VERSION.V1;
		this.mode = json.optString( "mode" );
	}

	private static ArrayList<NameValuePair> readArgs( JSONObject extras, String name )
	{
		ArrayList<NameValuePair> r = new ArrayList<NameValuePair>();
		JSONObject args = extras.optJSONObject( name );
		if ( args != null )
		{
			Iterator<String> keys = args.keys();
			while ( keys.hasNext() )
			{
				String key = keys.next();
				r.add( new NameValuePair( Uri.encode( key ), Uri.encode( args.optString( key ) ) ) );
			}
		}
		return r;
	}

	public VERSION getVersion()
	{
		return version;
	}

	public String getMode()
	{
		return mode;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getAccessURL()
	{
		return accessURL;
	}

	public String getAuthorizeURL()
	{
		return authorizeURL;
	}

	public String getCallbackURL()
	{
		return callbackURL;
	}

	public String getConsumerKey()
	{
		return consumerKey;
	}

	public String getConsumerSecret()
	{
		return consumerSecret;
	}

	public ArrayList<NameValuePair> getAuthorizeArgs()
	{
		return authorizeArgs;
	}

	public ArrayList<NameValuePair> getRequestArgs()
	{
		return requestArgs;
	}

	public void setAccessToken( String accessToken )
	{
		this.accessToken = accessToken;
	}

	public void setAccessSecret( String accessSecret )
	{
		this.accessSecret = accessSecret;
	}

	public void addCallbackResponseArg( String name, String value )
	{
		try
		{
			callbackResultArgs.put( name, value );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * What the provider sent back (tokens and the other response fields), for the page.
	 */
	public JSONObject getCallbackResultArgs()
	{
		return callbackResultArgs;
	}

	public void setListener( Listener listener )
	{
		this.listener = listener;
	}

	public void complete( boolean success )
	{
		Log.d( TAG , "complete:" + success );
		if ( listener != null )
		{
			listener.onProcessComplete( this, success );
		}
	}
}
