/*
 * Hosts pluggable services inside one Android service, keyed by instance id, and routes client
 * intents to them. Each start request is handled synchronously: dead instances are swept out
 * first, then the action is dispatched. SERVICE_CONTROL adds, removes, starts or stops an
 * instance, SEND_COMMAND forwards a command with data, and NOTIFICATION passes a clicked
 * notification's extra on as a "notify" command. A watchdog thread started in onCreate shares the
 * map under the instance lock and resumes paused downloads, until onDestroy stops every instance
 * and ends its loop.
 */
package com.garvivex.android.chameleon.service.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvivex.android.chameleon.service.services.ContextualizationService;
import com.garvivex.android.chameleon.service.services.DownloadService;
import com.garvivex.android.chameleon.service.services.ExampleService;
import com.garvivex.android.chameleon.service.services.PerformanceMonitorService;
import com.garvivex.android.utils.ThreadUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class TheService extends IntentService
{
	private Context m_context = null;
	/**
	 * Cleared by onDestroy while the watchdog thread reads it, so volatile makes the change
	 * visible and the loop exits within about a second.
	 */
	private volatile boolean m_running = true;
	/**
	 * Keys are instance ids: the bare type name for singletons, otherwise name-uuid.
	 */
	private HashMap<String,ServiceInterface> m_services = new HashMap<String,ServiceInterface>();	// simple container of our services
	
	
	public TheService()
	{
		super("ChameleonService");
		m_context = this;
	}
	
	@Override
	public void onCreate()
    {
        new Thread(new Runnable() 
        {
        	@Override
        	public void run()
        	{
        		watchdog();
        	}
        }).start();
    }
	
	public void watchdog()
	{
		while(m_running)
		{
			// simple housekeeping thread that resumes a paused download
			// while few enough downloads are running
			ThreadUtils.wait(1000);

			// This is the same lock as the synchronized onStartCommand, so intent handling does
			// not change the map during this scan.
			synchronized(this)
			{
			try
			{
				Collection<ServiceInterface> c = m_services.values();
				Iterator<ServiceInterface> itr = c.iterator();
				
				ServiceInterface paused = null;
				int count = 0;
				int running = 0;
				// Allows at most two unpaused downloads. With one running and two paused, running
				// is 1, so one paused download resumes; on the next tick running is 2 and nothing
				// more resumes.
				final int MAX = 2;
				
				while(itr.hasNext())
				{
					ServiceInterface obj = itr.next();
					if(obj!=null)
					{
						if(obj.getSource().equals("download"))
						{
							count++;
							if(obj.isPaused())
							{
								// Only the last paused download in iteration order is kept, so at
								// most one resumes per tick.
								paused = obj;
							}
							else
							{
								running++;
							}
						}
					}
				}
				
				if(running<MAX)
				{
					if(paused!=null)
					{
						paused.resume();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		Collection<ServiceInterface> c = m_services.values();
		Iterator<ServiceInterface> itr = c.iterator();
		
		while(itr.hasNext())
		{
			ServiceInterface obj = itr.next();
			obj.stop();
		}
		m_running = false;
	}
	
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
        // Each intent is handled here on the calling thread under the instance lock, instead of
        // being queued to the IntentService worker.
        onHandleIntent(intent);
        return START_NOT_STICKY;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent==null)
		{
			// nothing to handle without an intent
			Log.e("SERVICE","Null intent");
		}
		else
		{
			// run through all dead services and clean out the map
			// whenever one is found.
			
			Collection<ServiceInterface> c = m_services.values();
			Iterator<ServiceInterface> itr = c.iterator();
			
			while(itr.hasNext())
			{
				ServiceInterface obj = itr.next();
				if(obj!=null)
				{
					if(obj.isDead())
					{
						obj.stop();
						String target = obj.getTarget();
						if(target!=null)
						{
							// Removing through the iterator avoids
							// ConcurrentModificationException; dead instances whose getTarget is
							// null are stopped but stay mapped.
							itr.remove();
						}
					}
				}
			}
			
			// handle the command or events from clients hitting us
			
			if(intent.getAction().equals("com.garvivex.android.chameleon.service.ChameleonService.SERVICE_CONTROL"))
			{
				String command = intent.getStringExtra("command");
				String target = intent.getStringExtra("target");
				String data = intent.getStringExtra("data");
				
				if(command.equals("add"))
				{
					// data holds the instance id and target holds the type name; an id that
					// already exists ends handling, so a singleton is created only once.
					ServiceInterface si = m_services.get(data);
					
					if(si!=null)
					{
						// a single instance of this service is already present
						return; 
					}
					else
					{
						if(target.equals("example"))
						{
							m_services.put(data,new ExampleService());
						}
						
						if(target.equals("perfmon"))
						{
							m_services.put(data,new PerformanceMonitorService());
						}
						
						if(target.equals("download"))
						{
							m_services.put(data,new DownloadService());
						}
						
						if(target.equals("contextualization"))
						{
							m_services.put(data,new ContextualizationService());
						}
					}
				}
				
				if(command.equals("remove"))
				{
					try
					{
						// An unknown id makes get return null and the call throw, which the catch
						// absorbs, so the map is left unchanged.
						m_services.get(target).stop();
						m_services.remove(target);
					}
					catch(Exception ex)
					{
						
					}
				}
				
				if(command.equals("start"))
				{
					try
					{
						// The instance id is handed to start, so the instance can pass it to
						// ServiceUtils.sendReply, whose broadcast name ends with that id.
						m_services.get(target).start(m_context,target);
					}
					catch(Exception ex)
					{
						Log.e("SERVICE","Failed to start " + target, ex);
						
					}
				}
				
				if(command.equals("stop"))
				{
					try
					{
						m_services.get(target).stop();
					}
					catch(Exception ex)
					{
						
					}
				}
			}
			
			// send data and a command to our target from the control/activity
			// allow the target to determine what it means for him
			
			if(intent.getAction().equals("com.garvivex.android.chameleon.service.ChameleonService.SEND_COMMAND"))
			{
				String target = intent.getStringExtra("target");
				String command = intent.getStringExtra("command");
				if(target!=null && command!=null)
				{
					if(!target.isEmpty() && !command.isEmpty())
					{
						String data = intent.getStringExtra("data");
						if(data==null)
						{
							data = "";
						}
						
						try
						{
							m_services.get(target).onCommand(command,data);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			
			if(intent.getAction().equals("com.garvivex.android.chameleon.service.ChameleonService.NOTIFICATION"))
			{
				// if the user clicked the notification, we'll get here.
				
				String target = intent.getStringExtra("target");
				intent.getIntExtra("id",-1);
				String extra = intent.getStringExtra("extra");
				
				try
				{
					// pass the notification's extra to the target service as a "notify" command
					m_services.get(target).onCommand("notify",extra);
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
}
