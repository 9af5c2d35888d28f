package com.garvivex.android.chameleon.service.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ChameleonServiceUtils 
{
	private Context m_context = null;
	private HashMap<String,BroadcastReceiver> m_services = new HashMap<String,BroadcastReceiver>();
	
	public ChameleonServiceUtils(Context context)
	{
		m_context = context;
	}
	
	public boolean load()
	{
		// call to start up the service
		boolean b = false;
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.START_SERVICE");
		intent.setPackage(m_context.getPackageName());
		ComponentName c = m_context.startService(intent);
		if(c!=null)
		{
			b = true;
		}
		
		return b;
	}
	
	public boolean unload()
	{
		// call to stop the service
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.STOP_SERVICE");
		intent.setPackage(m_context.getPackageName());
		boolean b = m_context.stopService(intent);
		return b;
	}
	
	public void unhook()
	{
		// This will unhook all of the broadcast handlers AND stop and remove
		// every uniquely named service instance (those with "-uuid") that this
		// client added. Singleton services stay running unless removed explicitly.
		
		List<String> keys = new ArrayList<String>(m_services.keySet());
		for(int i=0;i<keys.size();i++)
		{
			String target = keys.get(i);
			BroadcastReceiver r = m_services.get(target);
			if(target.contains("-"))
			{
				try
				{
					stop(target);
					remove(target);
				}
				catch(Exception ex)
				{
					
				}
			}
			
			try
			{
				unlisten(r);
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
	public String add(String target)
	{
		// call to add a specific service
		// returns a unique id to target the running service (use with send)
		// or null for failure
		String newService = add(target,false);
		return newService;
	}
	
	public String add(String target, boolean singleton)
	{
		// call to add a specific service
		// if singleton is true then you have to target by name (because it lacks "-uuid")
		
		// returns a unique id to target the running service (use with send)
		// or null for failure
		
		String newService = target + "-" + UUID.randomUUID().toString();
		
		// delegate to add a singleton service instance
		if(singleton)
		{
			newService = target;
		}

		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.SERVICE_CONTROL");
		intent.setPackage(m_context.getPackageName());
		intent.putExtra("command","add");
		intent.putExtra("target",target);
		intent.putExtra("data",newService);
		ComponentName c = m_context.startService(intent);
		if(c==null)
		{
			newService = null;
		}
		
		if(newService!=null)
		{
			// add the service into the map for the instance
			// so the unhook function can find it later
			m_services.put(newService, null);
		}
		
		// this is returned as a convenience to allow finding this
		// service by the client for targeting
		return newService;
	}
	
	public boolean remove(String target)
	{
		// call to remove a specific service
		boolean b = false;
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.SERVICE_CONTROL");
		intent.setPackage(m_context.getPackageName());
		intent.putExtra("command","remove");
		intent.putExtra("target",target);
		intent.putExtra("data","");
		ComponentName c = m_context.startService(intent);
		if(c!=null)
		{
			b = true;
		}
		return b;
	}
	
	public boolean start(String target)
	{
		// call to start a specific service
		boolean b = false;
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.SERVICE_CONTROL");
		intent.setPackage(m_context.getPackageName());
		intent.putExtra("command","start");
		intent.putExtra("target",target);
		intent.putExtra("data","");
		ComponentName c = m_context.startService(intent);
		if(c!=null)
		{
			b = true;
		}
		return b;
	}
	
	public boolean stop(String target)
	{
		// call to stop a specific service
		boolean b = false;
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.SERVICE_CONTROL");
		intent.setPackage(m_context.getPackageName());
		intent.putExtra("command","stop");
		intent.putExtra("target",target);
		intent.putExtra("data","");
		ComponentName c = m_context.startService(intent);
		if(c!=null)
		{
			b = true;
		}
		return b;
	}
	
	public BroadcastReceiver listen(String target,final ChameleonServiceListener e)
	{
		// call to start listening for broadcasts for a specific service
		// returns an object you must store for unhooking this later
		BroadcastReceiver r = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent) 
					{
						// Get the broadcast and pass it into the listener
						String data = "";
						String source = "";
						
						if(intent.hasExtra("target"))
						{
							source = intent.getStringExtra("target");
						}
						
						if(intent.hasExtra("data"))
						{
							data = intent.getStringExtra("data");
						}
						
						e.onServiceReply(source,data);
					}
				};
		
		// now register for broadcast from a specific service
		String intentName = "com.garvivex.android.chameleon.service.ChameleonService.COMMAND_REPLY." + target;
		m_context.registerReceiver(r,new IntentFilter(intentName));
		
		// add the broadcast receiver into the map for the listener
		// easier grab by name that way when you unhook later
		m_services.put(target, r);
		
		return r;
	}
	
	public void unlisten(BroadcastReceiver r)
	{
		// call to stop listening for broadcasts for a specific service
		if(r!=null)
		{
			try
			{
				m_context.unregisterReceiver(r);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public boolean send(String target,String command,String data)
	{
		// call to send data and a command to a specific service
		boolean b = false;
		Intent intent = new Intent("com.garvivex.android.chameleon.service.ChameleonService.SEND_COMMAND");
		intent.setPackage(m_context.getPackageName());
		intent.putExtra("target",target);
		intent.putExtra("command",command);
		intent.putExtra("data",data);
		ComponentName c = m_context.startService(intent);
		if(c!=null)
		{
			b = true;
		}
		return b;
	}
}
