/*
 * Stands in for an outside OAuth sign-in provider, on loopback only, for the consumer key it is made
 * with. OAuth 1.0a, as signpost speaks it: POST /request_token (Authorization: OAuth ..., with
 * oauth_callback) issues a request token and secret; GET /authorize?oauth_token=... is the user's
 * approval, redirecting to that callback with the token and a verifier; POST /access_token with the
 * token and verifier issues the access token and secret. OAuth 2 (implicit grant): GET
 * /authorize?client_id=...&redirect_uri=... redirects to redirect_uri with an access token (and the
 * state given) in the fragment. Another consumer key is refused: 401 for OAuth 1, error=access_denied
 * in the redirect for OAuth 2.
 */
package com.garvivex.android.chameleon.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthProviderServer
{
	private final String consumerKey;
	private final HttpServer server;
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	private String lastAccessToken;

	public OAuthProviderServer(String consumerKey) throws IOException
	{
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized String getLastAccessToken()
	{
		return lastAccessToken;
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery(), "&");
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = form(header == null ? null : header.replaceFirst("^OAuth\\s*", "").replace("\"", ""), ",");
		if (path.equals("/request_token") && consumerKey.equals(oauth.get("oauth_consumer_key")))
		{
			String token = UUID.randomUUID().toString();
			String secret = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), UUID.randomUUID().toString() });
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true", null);
		}
		else if (path.equals("/authorize") && requestTokens.containsKey(query.get("oauth_token")))
		{
			String[] issued = requestTokens.get(query.get("oauth_token"));
			String callback = issued[1] + (issued[1].contains("?") ? "&" : "?") + "oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + issued[2];
			send(exchange, 302, "", callback);
		}
		else if (path.equals("/authorize") && query.containsKey("client_id") && query.containsKey("redirect_uri"))
		{
			String fragment = "error=access_denied";
			if (consumerKey.equals(query.get("client_id")))
			{
				lastAccessToken = UUID.randomUUID().toString();
				fragment = "access_token=" + lastAccessToken + "&token_type=bearer";
			}
			if (query.containsKey("state"))
			{
				fragment += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
			}
			send(exchange, 302, "", query.get("redirect_uri") + "#" + fragment);
		}
		else if (path.equals("/access_token") && consumerKey.equals(oauth.get("oauth_consumer_key"))
			&& requestTokens.containsKey(oauth.get("oauth_token"))
			&& requestTokens.get(oauth.get("oauth_token"))[2].equals(oauth.get("oauth_verifier")))
		{
			requestTokens.remove(oauth.get("oauth_token"));
			lastAccessToken = UUID.randomUUID().toString();
			send(exchange, 200, "oauth_token=" + lastAccessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + consumerKey.hashCode(), null);
		}
		else
		{
			send(exchange, 401, "oauth_problem=permission_denied", null);
		}
	}

	private static Map<String, String> form(String text, String separator) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		if (text != null)
		{
			for (String pair : text.split(separator))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					values.put(URLDecoder.decode(pair.substring(0, equals).trim(), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1).trim(), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String body, String location) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (location != null)
		{
			exchange.getResponseHeaders().set("Location", location);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}
}
