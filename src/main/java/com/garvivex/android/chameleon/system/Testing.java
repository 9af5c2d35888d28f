/*
 * Sends text to one of two fixed HTTPS endpoints on a background thread. The server's reply, or
 * "EXCEPTION" on any failure, goes back to onResult through a Handler. Each send builds a new
 * Handler on the calling thread, which therefore needs a Looper, and stores it in m_handler, which
 * setResult reads from the worker thread. sendTestingInfo first reads an app-private file and
 * wraps it in JSON with the device id, while sendTabletInfo posts its message as given.
 */
package com.garvivex.android.chameleon.system;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Testing {
	
	private String TABLET_INFO_URL = "https://app.example/testing/tablet.info.php";
	private String TESTING_INFO_URL = "https://app.example/testing/testing.info.php";
	private Handler m_handler = null;

	public Testing()
	{
	}
	
	/**
	 * Receives each reply on the Handler's thread. It does nothing here, so a subclass must
	 * override it to see results.
	 */
	public void onResult(String result)
	{
		
	}
	
	public void sendTabletInfo(String message)
	{
		
		// Replaces any earlier handler, so a reply from a send still in flight is delivered
		// through the newest one.
		m_handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				String result = msg.getData().getString("RESULT");
				
				onResult(result);
				
			}			
			
		};
			
		final String utf8Data = message;
		
		new Thread(new Runnable(){
			public void run()
			{
				doSendUTF8(TABLET_INFO_URL, utf8Data);
			}
		}).start();		
		
	}
	
	public void sendTestingInfo(Context context,String filename)
	{

		m_handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				String result = msg.getData().getString("RESULT");
				
				onResult(result);
				
			}			
			
		};

		new Thread(new Runnable(){
			public void run()
			{
				String fileData = readFile(context,filename);
				
				// If a put fails, the JSON is sent with whatever fields were added before the
				// failure.
				JSONObject obj = new JSONObject();
				
				try{
					obj.put("tabletid", Device.getUniqueId(context));
					obj.put("data", fileData);
				}catch(Exception ex) {}
				
				String utf8Data = obj.toString();
				
				doSendUTF8(TESTING_INFO_URL, utf8Data);
				
			}
		}).start();		
		
	}

	private void doSendUTF8(String url,String message)
	{
		try
		{
			StringEntity se = new StringEntity(message, "UTF-8");
			se.setContentType("text/plain");
			
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-Type", "text/plain;charset=UTF-8");
			httppost.setEntity(se);
			
			HttpClient httpclient = new DefaultHttpClient();
			try {
			HttpResponse response = httpclient.execute(httppost);
		
			//Read the server response
			InputStream is = response.getEntity().getContent();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			// Response lines are joined without their line breaks.
			String total = "";
			String lineToRead = null;
				
			while ((lineToRead = r.readLine()) != null)
			{
				total += lineToRead;
			}
			
			r.close();
			setResult(total);
			} finally {
				// The connection manager is shut down whether reading succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}
		
		}catch(Exception ex)
		{
			// Any network or I/O failure reports "EXCEPTION" in place of a reply.
			setResult("EXCEPTION");
		}
		
	}	
	
	private void setResult(String result)
	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("RESULT", result);
		msg.setData(bundle);
		m_handler.sendMessage(msg);
	}
	
	/**
	 * Reads a file from the app's private storage line by line, ending each line with "\n". On any
	 * error it returns what was read so far, or "" if the file could not be opened.
	 */
	private String readFile(Context context,String filename)
	{
		String data = "";
		
		try {
			
			String aDataRow = "";
			DataInputStream in = new DataInputStream(context.openFileInput(filename));
									
			while ((aDataRow = in.readLine()) != null) {
				data += aDataRow + "\n";
			}				
								
			in.close();
				
			}catch (Exception ex) {}
		
		return data;
	}
	
	
}
