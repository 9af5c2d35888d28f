package com.garvivex.android.chameleon.html;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.activities.ChameleonImplicitIntentActivity;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.stubs.OAuthProviderServer;
import com.garvivex.android.chameleon.views.window.OAuthWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * OAuth sign-in asked for by a widget's page, against the provider stand-in on loopback: the page's
 * URLs name the stand-in. The test plays the browser (it follows the authorize page's redirect) and
 * the host (it hands the redirect to ChameleonImplicitIntentActivity and its forward to the launcher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OAuthTest
{
	private static final String CALLBACK = "chameleon://oauth";

	private OAuthProviderServer provider;
	private ActivityController<ChameleonActivity> controller;
	private ChameleonHTMLWidgetWebView page;
	private UIInterface ui;

	@Before
	public void placeWidget() throws Exception
	{
		provider = new OAuthProviderServer("key-1");
		WidgetRuntimeTest.installAnApp();
		controller = AppTestSupport.startApp();
		page = AppTestSupport.findView(WidgetRuntimeTest.placeHelloWidget(controller.get()), ChameleonHTMLWidgetWebView.class);
		WidgetRuntimeTest.pageLoaded(page, false);
		ui = (UIInterface) shadowOf(page).getJavascriptInterface(UIInterface.APINAME);
		shadowOf(AppTestSupport.app()).clearNextStartedActivities();
	}

	@After
	public void quit()
	{
		controller.pause().stop().destroy();
		provider.stop();
	}

	@Test
	public void oauth2TokenFromTheRedirectReachesThePage() throws Exception
	{
		ui.promptOauth2(provider.url("/authorize"), CALLBACK, "key-1", "{\"authorize\":{\"response_type\":\"token\",\"state\":\"s 1\"}}", "", "token");
		WidgetRuntimeTest.idle(0);
		assertNotNull(AppTestSupport.findView(controller.get().wrapper, OAuthWindow.class));
		signInInBrowser();
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(true)"));
		JSONObject result = new JSONObject(ui.getLastOauthResponseData());
		assertEquals(provider.getLastAccessToken(), result.getString("access_token"));
		assertEquals("s 1", Uri.decode(result.getString("state")));
		assertEquals("{}", ui.getLastOauthResponseData());
		assertNull(AppTestSupport.findView(controller.get().wrapper, OAuthWindow.class));
	}

	@Test
	public void oauth2RedirectToTheVendorSiteWithoutAPathReachesThePage() throws Exception
	{
		ui.promptOauth2(provider.url("/authorize"), "chameleon://vendor-site.example", "key-1", "{\"authorize\":{\"response_type\":\"token\"}}", "", "token");
		signInInBrowser();
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(true)"));
		assertEquals(provider.getLastAccessToken(), new JSONObject(ui.getLastOauthResponseData()).getString("access_token"));
	}

	@Test
	public void oauth1TokensFromSignpostReachThePage() throws Exception
	{
		ui.promptOauth1(provider.url("/request_token"), provider.url("/access_token"), provider.url("/authorize"), CALLBACK, "key-1", "secret-1", "{}");
		signInInBrowser();
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(true)"));
		JSONObject result = new JSONObject(ui.getLastOauthResponseData());
		assertEquals(provider.getLastAccessToken(), result.getString("access_token"));
		assertFalse(result.getString("access_secret").isEmpty());
		assertEquals(String.valueOf("key-1".hashCode()), result.getString("user_id"));
	}

	@Test
	public void refusedSignInsReachThePageAsFalse() throws Exception
	{
		ui.promptOauth1(provider.url("/request_token"), provider.url("/access_token"), provider.url("/authorize"), CALLBACK, "wrong-key", "secret-1", "{}");
		waitForResult();
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(false)"));
		assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());

		ui.promptOauth("{\"authorizeURL\":\"" + provider.url("/authorize") + "\",\"callbackURL\":\"" + CALLBACK + "\",\"consumerKey\":\"wrong-key\"}");
		signInInBrowser();
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(false)"));
		assertNull(AppTestSupport.findView(controller.get().wrapper, OAuthWindow.class));
	}

	@Test
	public void comingBackWithoutSigningInReachesThePageAsFalse() throws Exception
	{
		ui.promptOauth2(provider.url("/authorize"), CALLBACK, "key-1", "{}", "", "token");
		WidgetRuntimeTest.idle(0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(AppTestSupport.app()).getNextStartedActivity().getAction());
		controller.pause();
		controller.resume();
		WidgetRuntimeTest.idle(0);
		assertTrue(sent(), sent().contains("window.chameleon.handleOauthResult(false)"));
		assertNull(AppTestSupport.findView(controller.get().wrapper, OAuthWindow.class));
	}

	/**
	 * The launcher opened the provider's authorize page in the browser; the user approves there, the
	 * provider redirects to the chameleon:// callback, and the host sends that VIEW intent to the
	 * implicit intent activity, whose forward the launcher (singleTask) receives as a new intent.
	 */
	private void signInInBrowser() throws Exception
	{
		Intent browse = null;
		for (int i = 0; i < 40 && browse == null; i++)
		{
			AppTestSupport.settle();
			browse = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		controller.pause();
		HttpURLConnection approve = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
		approve.setInstanceFollowRedirects(false);
		assertEquals(302, approve.getResponseCode());
		Uri redirect = Uri.parse(approve.getHeaderField("Location"));
		approve.disconnect();
		Robolectric.buildActivity(ChameleonImplicitIntentActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
		Intent forward = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals("com.velretia.AUTH_RESPONSE", forward.getAction());
		controller.newIntent(forward);
		controller.resume();
		waitForResult();
	}

	private void waitForResult()
	{
		for (int i = 0; i < 40 && !sent().contains("handleOauthResult"); i++)
		{
			AppTestSupport.settle();
		}
		WidgetRuntimeTest.idle(0);
	}

	private String sent()
	{
		return shadowOf(page).getLastLoadedUrl();
	}
}
