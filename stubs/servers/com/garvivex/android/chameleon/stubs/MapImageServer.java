/*
 * Stands in for the static map image server (maps.googleapis.com/maps/api/staticmap), on loopback
 * only. It is reached as an HTTP proxy: an https request comes as CONNECT, and the tunnel is served
 * with TLS under a certificate made at start (keytool) for the given host name; the client trusts it
 * through clientSocketFactory(). Each request gets a PNG drawn from its parameters: "size" (WxH)
 * times "scale", a background colour computed from "center" (lat,lng), and a marker dot of the
 * "markers" colour at the point it names.
 */
package com.garvivex.android.chameleon.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class MapImageServer
{
	private final ServerSocket server;
	private final SSLContext tls;
	private final KeyStore keys;
	private volatile String lastQuery = null;

	public MapImageServer(String hostName) throws Exception
	{
		File store = File.createTempFile("mapstub", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "map",
			"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName,
			"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, "stubpass".toCharArray());
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, "stubpass".toCharArray());
		tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);

		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "map-image-server");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The query string of the last image request served. */
	public String getLastQuery()
	{
		return lastQuery;
	}

	/** A socket factory that trusts this server's certificate, for the client side of a test. */
	public SSLSocketFactory clientSocketFactory() throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket socket)
	{
		try (Socket plain = socket)
		{
			String request = readHead(plain.getInputStream());
			if (request.startsWith("CONNECT "))
			{
				plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				plain.getOutputStream().flush();
				SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
				secure.setUseClientMode(false);
				answer(readHead(secure.getInputStream()), secure.getOutputStream());
				secure.close();
			}
			else
			{
				answer(request, plain.getOutputStream());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Reads the request line and headers; returns the request line. */
	private static String readHead(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 1);
		String first = reader.readLine();
		String line;
		while ((line = reader.readLine()) != null && !line.isEmpty())
		{
		}
		return first == null ? "" : first;
	}

	private void answer(String requestLine, OutputStream out) throws IOException
	{
		String target = requestLine.split(" ")[1];
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		lastQuery = query;
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String[] center = params.getOrDefault("center", "0,0").split(",");
		double lat = Double.parseDouble(center[0]);
		double lng = Double.parseDouble(center[1]);
		String[] size = params.getOrDefault("size", "256x256").split("x");
		int scale = Integer.parseInt(params.getOrDefault("scale", "1"));
		int width = Integer.parseInt(size[0]) * scale;
		int height = Integer.parseInt(size[1]) * scale;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(backgroundFor(lat, lng));
		g.fillRect(0, 0, width, height);
		String markers = params.get("markers");
		if (markers != null)
		{
			g.setColor(markers.contains("color:blue") ? Color.BLUE : Color.RED);
			int r = Math.max(4, width / 40);
			g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\nConnection: close\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		png.writeTo(out);
		out.flush();
	}

	/** The map's background colour: red follows the latitude, green the longitude. */
	public static Color backgroundFor(double lat, double lng)
	{
		return new Color((int) Math.round((lat + 90) / 180 * 255), (int) Math.round((lng + 180) / 360 * 255), 128);
	}
}
