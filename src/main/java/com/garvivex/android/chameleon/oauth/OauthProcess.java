package com.garvivex.android.chameleon.oauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.garvivex.android.utils.URIBuilder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.http.HttpParameters;

/**
 * Runs one OAuth sign-in in the browser: the provider's authorize page is opened with a VIEW
 * intent, and its redirect comes back through setOauthExternalCallbackResponse (a null URI means
 * the user came back without one, which fails the sign-in). OAuth 1 token requests run on a thread
 * of their own; their results are posted back to the thread that built this process.
 */
public class OauthProcess
{
	public static final String TAG = "ChameleonDebug.OauthProcess";

	public interface Listener
	{
		void onAuthorize( String url );
		void onComplete();
	}

	private Context context;
	private Listener listener;
	private OAuthOptions oauthoptions;
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private Handler threadhandler = new Handler();

	public OauthProcess( Context context )
	{
		this.context = context;
	}

	public void setListener( Listener listener )
	{
		this.listener = listener;
	}

	public void startOauth( OAuthOptions oauthoptions )
	{
		this.oauthoptions = oauthoptions;
		if ( oauthoptions.getVersion() == OAuthOptions.VERSION.V2 )
		{
			URIBuilder auth_uri = new URIBuilder( oauthoptions.getAuthorizeURL() );
			auth_uri.addQueryArgument( "client_id", oauthoptions.getConsumerKey() );
			auth_uri.addQueryArgument( "redirect_uri", Uri.encode( oauthoptions.getCallbackURL() ) );
			auth_uri.addQueryArguments( oauthoptions.getAuthorizeArgs() );
			openAuthorizePage( auth_uri.toString() );
		}
		else
		{
			startOauthV1();
		}
	}

	private void startOauthV1()
	{
		consumer = new CommonsHttpOAuthConsumer( oauthoptions.getConsumerKey(), oauthoptions.getConsumerSecret() );
		URIBuilder request_uri = new URIBuilder( oauthoptions.getRequestURL() );
		request_uri.addQueryArguments( oauthoptions.getRequestArgs() );
		provider = new CommonsHttpOAuthProvider( request_uri.toString(), oauthoptions.getAccessURL(), oauthoptions.getAuthorizeURL() );

		final OAuthOptions options = oauthoptions;
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					URIBuilder auth_uri = new URIBuilder( provider.retrieveRequestToken( consumer, options.getCallbackURL() ) );
					auth_uri.addQueryArguments( options.getAuthorizeArgs() );
					final String authUrl = auth_uri.toString();
					threadhandler.post( new Runnable()
					{
						public void run()
						{
							openAuthorizePage( authUrl );
						}
					} );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					postComplete( false );
				}
			}
		} ).start();
	}

	private void openAuthorizePage( String authUrl )
	{
		Log.d( TAG , "openAuthorizePage:" + authUrl );
		if ( listener != null )
		{
			listener.onAuthorize( authUrl );
		}
		Intent i = new Intent( Intent.ACTION_VIEW );
		i.setData( Uri.parse( authUrl ) );
		context.startActivity( i );
	}

	public void setOauthExternalCallbackResponse( Uri uri )
	{
		if ( uri == null )
		{
			completeOauthProcess( false );
		}
		else if ( oauthoptions.getVersion() == OAuthOptions.VERSION.V1 )
		{
			getAccessKeysV1( uri );
		}
		else
		{
			getAccessKeyV2( uri );
		}
	}

	/**
	 * OAuth 2 (implicit grant): the token comes in the redirect's fragment.
	 */
	private void getAccessKeyV2( Uri uri )
	{
		String fragment = uri.getEncodedFragment();
		Uri response_vals = Uri.parse( "?" + ( fragment != null ? fragment : "" ) );
		String access_token = response_vals.getQueryParameter( "access_token" );
		oauthoptions.setAccessToken( access_token );

		if ( access_token == null || access_token.contentEquals( "" ) )
		{
			completeOauthProcess( false );
		}
		else
		{
			for ( String name : response_vals.getQueryParameterNames() )
			{
				oauthoptions.addCallbackResponseArg( name, response_vals.getQueryParameter( name ) );
			}
			completeOauthProcess( true );
		}
	}

	private void getAccessKeysV1( Uri uri )
	{
		final String oauth_verifier = uri.getQueryParameter( "oauth_verifier" );
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					provider.retrieveAccessToken( consumer, oauth_verifier );
					HttpParameters response_params = provider.getResponseParameters();
					for ( String key : response_params.keySet() )
					{
						oauthoptions.addCallbackResponseArg( key, response_params.getFirst( key ) );
					}
					oauthoptions.setAccessToken( consumer.getToken() );
					oauthoptions.setAccessSecret( consumer.getTokenSecret() );
					oauthoptions.addCallbackResponseArg( "access_token", consumer.getToken() );
					oauthoptions.addCallbackResponseArg( "access_secret", consumer.getTokenSecret() );
					postComplete( true );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					postComplete( false );
				}
			}
		} ).start();
	}

	private void postComplete( final boolean success )
	{
		threadhandler.post( new Runnable()
		{
			public void run()
			{
				completeOauthProcess( success );
			}
		} );
	}

	public void completeOauthProcess( boolean success )
	{
		Log.d( TAG , "completeOauthProcess:" + success );
		oauthoptions.complete( success );
		if ( listener != null )
		{
			listener.onComplete();
		}
	}

	public void destroy()
	{
		threadhandler.removeCallbacksAndMessages( null );
		listener = null;
	}
}
