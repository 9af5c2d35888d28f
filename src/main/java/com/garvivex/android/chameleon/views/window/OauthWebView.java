/*
 * Runs an OAuth 1 or OAuth 2 authorization for an OAuthOptions and opens the authorize page in an
 * external app through an ACTION_VIEW intent. The callback is handled either through
 * setOauthExternalCallbackResponse or when this web view tries to load the callback URL. V2 builds
 * the authorize URL itself and reads access_token from the callback fragment. V1 uses a signpost
 * consumer and provider on background threads and posts results back through threadhandler. Every
 * outcome ends in completeOauthProcess, which informs both the options and the listener.
 * startOauth must run first, since the other entry points read oauthoptions and V1 reuses its
 * consumer and provider.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.utils.URIBuilder;

import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.http.HttpParameters;

public class OauthWebView extends OverlayWindowWebView
{
	public static final String TAG = "ChameleonDebug.OauthWebView";
	
	public interface Listener extends OverlayWindowWebView.Listener {
		void onAuthorize(WebView view, String url);
		void onComplete(WebView view);
		void onHideRequest(WebView view);
	}
	
	/**
	 * A listener that only implements the base interface gets none of these three callbacks.
	 */
	protected void dispatchOnAuthorize(String url) {
		if(listener != null && listener instanceof Listener){
			((Listener)listener).onAuthorize(this, url);
		}
	}
	
	protected void dispatchOnComplete() {
		if(listener != null && listener instanceof Listener){
			((Listener)listener).onComplete(this);
		}
	}

	protected void dispatchOnHideRequest() {
		if(listener != null && listener instanceof Listener){
			((Listener)listener).onHideRequest(this);
		}		
	}
	
	/**
	 * Splits an "a=1&b=2" style string into names and values.
	 */
	private class URLNameValuePairs {
		String names[];
		String values[];
		
		/**
		 * Example: "a=1&b" gives names {a, b} and values {"1", ""}; "a=1=2" keeps only "1". Values
		 * are not URL-decoded, and null input leaves both arrays null.
		 */
		public URLNameValuePairs(String url){
			if(url!=null){
				String split_url[] = url.split("\\&");
				names = new String[split_url.length];
				values = new String[split_url.length];
				for(int i=0;i<split_url.length;i++){
					String split_inc[] = split_url[i].split("\\=");
					names[i] = split_inc[0];
					values[i] = split_inc.length > 1 ? split_inc[1] : "";
				}
			}
		}
		
		/**
		 * Returns the first matching value, or "" when the name is absent or nothing was parsed.
		 */
		public String getArg(String name) {
			if(names!=null){
				for(int i=0;i<names.length;i++){
					if(names[i].contentEquals(name)){
						return values[i];
					}
				}
				
			}
			return "";
		}
		
		public String[] getKeys(){
			return names;
		}
	}
	
	private OAuthOptions oauthoptions = null;
	private boolean pending_logout = false;
	
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	/**
	 * Bound to the thread that constructs the view; the background threads post back through it.
	 */
	private Handler threadhandler = new Handler();

	public OauthWebView(Context context) {
		super(context);
	}

	public OauthWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OauthWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OauthWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	@Override
	protected int getDefaultBackgroundColor(){
		return 0x00000000;
	}
	
	/**
	 * Any version other than V2 takes the V1 path.
	 */
	public void startOauth(OAuthOptions oauthoptions){
		this.oauthoptions = oauthoptions;
		if(oauthoptions.getVersion()==OAuthOptions.VERSION.V2){
			startOAuthProcessV2(oauthoptions);
		} else {
			startOAuthProcessV1(oauthoptions);
		}
	}
	
	public void completeOauthProcess(boolean success) {
		Log.d(TAG,"completeOauthProcess:"+success);
		oauthoptions.complete(success);
		dispatchOnComplete();
	}
	
	/**
	 * A null uri counts as failure. Here any version other than V1 takes the V2 path.
	 */
	public void setOauthExternalCallbackResponse(Uri uri){
		if(uri!=null){
			Log.d(TAG,"Got external callback");
			if(oauthoptions.getVersion()==OAuthOptions.VERSION.V1){
				getAccessKeysV1(uri);
			} else {
				getAccessKeyV2(uri);
			}
		} else {
			completeOauthProcess(false);
		}
	}
	
	
	private void startOAuthProcessV2(OAuthOptions oauthoptions) {
		URIBuilder auth_uri = new URIBuilder(
				oauthoptions.getAuthorizeURL());
		
		auth_uri.addQueryArgument("client_id", 
				oauthoptions.getConsumerKey());
		// Only the callback URL is URL-encoded; client_id and the extra authorize arguments are
		// added as given.
		auth_uri.addQueryArgument("redirect_uri",
				URLEncoder.encode(oauthoptions.getCallbackURL()));
		auth_uri.addQueryArguments(oauthoptions.getAuthorizeArgs());
		
		final String authUrl = auth_uri.toString();
		
		// The listener is told the URL before the browser is launched.
		dispatchOnAuthorize(authUrl);
		Log.d(TAG,"startOAuthProcessV2:"+authUrl);
		
		final Intent browser_load_intent = new Intent(
				Intent.ACTION_VIEW);
		browser_load_intent.setData(
				Uri.parse(authUrl));
		getContext().startActivity(browser_load_intent);
	}
	
	
	private void getAccessKeyV2(Uri uri) {
		Log.d(TAG,"getAccessKeyV2");
		
		// The token is returned in the URL fragment
		URLNameValuePairs response_vals = new URLNameValuePairs(uri.getEncodedFragment());
		String access_token = response_vals.getArg("access_token");
		// Stored even when empty, before success is decided.
		oauthoptions.setAccessToken(access_token);
		
		// getArg returns "" rather than null, so an empty string is the failure case. Example:
		// "access_token=abc&expires_in=3600" adds both pairs and succeeds.
		if(access_token == null || access_token.contentEquals("")){
			completeOauthProcess(false);
		} else {
			for(String n: response_vals.getKeys()){
				oauthoptions.addCallbackResponseArg(n, response_vals.getArg(n));
			}
			
			completeOauthProcess(true);
		}
		
	}
	
	private void startOAuthProcessV1(final OAuthOptions oauthoptions) {
		final OAuthOptions options = oauthoptions;
		Log.d(TAG,"startOAuthProcessV1");
		// Kept in fields because getAccessKeysV1 needs the same consumer and provider for the
		// access step.
		consumer = new CommonsHttpOAuthConsumer(oauthoptions.getConsumerKey(),
				oauthoptions.getConsumerSecret());
		URIBuilder request_uri = new URIBuilder(
				oauthoptions.getRequestURL());
		request_uri.addQueryArguments(oauthoptions.getRequestArgs());
		
		provider = new CommonsHttpOAuthProvider(request_uri.toString(), 
				oauthoptions.getAccessURL(), 
				oauthoptions.getAuthorizeURL());
		
		Log.d(TAG,"startThread");
		// Network calls run off the handler's thread; results are posted back to it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.d(TAG,"setOAuthOptions:start");
					try{
					// The request-token call returns the authorize URL; the options' extra
					// authorize arguments are appended to it.
					URIBuilder auth_uri = new URIBuilder(provider.retrieveRequestToken(
							consumer,
							options.getCallbackURL()));
					auth_uri.addQueryArguments(options.getAuthorizeArgs());
					
					final String authUrl = auth_uri.toString();
					
					Log.d(TAG,"setOAuthOptions:"+authUrl);
					
					// The listener call and activity start run on the handler's thread.
					threadhandler.post(new Runnable() {
						
						@Override
						public void run() {
							dispatchOnAuthorize(authUrl);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(authUrl));
							getContext().startActivity(i);
						}
					});
					} catch (Exception e){
						e.printStackTrace();
						threadhandler.post(new Runnable(){
							@Override
							public void run() {
								completeOauthProcess(false);
							}
						});
					}
					
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();

	}

	private void getAccessKeysV1(Uri callback_result) {
		Log.d(TAG,"getAccessKeysV1");
		
		String oauth_token  = callback_result.getQueryParameter("oauth_token");
		// The verifier is what retrieveAccessToken needs to exchange the request token.
		final String oauth_verifier = callback_result.getQueryParameter("oauth_verifier");
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// On success the consumer holds the access token and secret read below.
					provider.retrieveAccessToken(consumer,oauth_verifier);
					HttpParameters response_params = provider.getResponseParameters();
					for(String key : response_params.keySet()){
						Log.d(TAG,"getAccessKeysV1: key:"+key);
						// Only the first value of each response parameter is kept.
						oauthoptions.addCallbackResponseArg(key, response_params.get(key).first());
					}
					
					final String access_key = consumer.getToken();
					final String access_secret = consumer.getTokenSecret();
					
					oauthoptions.setAccessToken(access_key);
					oauthoptions.setAccessSecret(access_secret);
					// Also added under fixed names next to the provider's raw response parameters.
					oauthoptions.addCallbackResponseArg("access_token", access_key);
					oauthoptions.addCallbackResponseArg("access_secret", access_secret);
					Log.d(TAG,"getAccessKeys: received access token");
					
					threadhandler.post(new Runnable(){
						@Override
						public void run() {
							completeOauthProcess(true);
						}
					});
					
				} catch (Exception e){
					try {
					e.printStackTrace();
					threadhandler.post(new Runnable(){
						@Override
						public void run() {
							completeOauthProcess(false);
						}
					});
						
					} catch (Exception e1) {
						e1.printStackTrace();
						threadhandler.post(new Runnable(){
							@Override
							public void run() {
								completeOauthProcess(false);
							}
						});
					}
				}
			}
		}).start();
	}
	
	@Override
	protected boolean windowShouldOverrideUrlLoading(WebView view, String url) {
		// Returns true only for the callback URL, so the web view does not load it itself.
		return checkURLForOauthCompletion(url);
	}
	
	@Override
	protected boolean windowShouldHandlePageFinished(WebView view, String url) {
		if(pending_logout) {
			completeOauthProcess(true);
			pending_logout = false;
		}
		
		return super.windowShouldHandlePageFinished(view, url);
	}
	
	private boolean checkURLForOauthCompletion(String u_url){
		boolean r = false;
		String split_2[] = u_url.split("\\#");
		String url = split_2[0];
		String split_eq[] = url.split("\\?");
		final String strip_query = split_eq[0];
		Log.d(TAG,"windowShouldOverrideUrlLoading:"+strip_query+" -- "+oauthoptions.getCallbackURL());
		if(strip_query.contentEquals(oauthoptions.getCallbackURL())){
			r = true;
			
			Log.d(TAG,"windowShouldOverrideUrlLoading:intercepted callback:"+strip_query);
			
			// The full original URL is parsed so that V1 can read its query and V2 its fragment.
			Uri uri = Uri.parse(u_url);
			if(oauthoptions.getVersion()==OAuthOptions.VERSION.V1){
				getAccessKeysV1(uri);
			} else {
				getAccessKeyV2(uri);
			}
		}
		
		return r;
	}
}
