/*
 * Stands in for the widget host and the widget catalogue server (catalog/catalog.php), on loopback
 * only. It serves the files of a folder of widget packages (one subfolder per widget, each with its
 * manifest.xml) and answers any path ending in "catalog.php" with a catalogue XML built from that
 * folder: one <widget> per package, carrying the <guid> and <baseurl> its manifest names. Requests
 * for a named host come to it as an HTTP proxy (absolute request URIs), which it serves the same way.
 */
package com.garvivex.android.chameleon.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WidgetHostServer
{
	private static final Pattern BASEURL = Pattern.compile("<baseurl>\\s*(.*?)\\s*</baseurl>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern GUID = Pattern.compile("<guid>\\s*(.*?)\\s*</guid>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final File root;
	private final HttpServer server;

	public WidgetHostServer(File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		byte[] body = null;
		if (path.endsWith("catalog.php"))
		{
			body = catalogue().getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			File file = new File(root, path);
			if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile())
			{
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private String catalogue() throws IOException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<catalog>\n");
		File[] packages = root.listFiles();
		if (packages != null)
		{
			for (File dir : packages)
			{
				File manifest = new File(dir, "manifest.xml");
				if (manifest.isFile())
				{
					String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
					Matcher guid = GUID.matcher(text);
					Matcher baseurl = BASEURL.matcher(text);
					if (guid.find() && baseurl.find())
					{
						xml.append("<widget><guid>").append(guid.group(1)).append("</guid><baseurl>").append(baseurl.group(1)).append("</baseurl></widget>\n");
					}
				}
			}
		}
		return xml.append("</catalog>\n").toString();
	}
}
