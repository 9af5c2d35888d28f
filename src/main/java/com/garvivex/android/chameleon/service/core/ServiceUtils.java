package com.garvivex.android.chameleon.service.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.ThreadUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ServiceUtils 
{
	private ServiceUtils()
	{
		
	}

    public static void sendReply(Context context,String target,String data)
    {
    	// Send feedback or return value data from our thread back to the listening activity.
    	String intentName = "com.garvivex.android.chameleon.service.ChameleonService.COMMAND_REPLY." + target;
		Intent intent = new Intent(intentName);
		intent.setPackage(context.getPackageName());
		intent.putExtra("target",target);
		if(data!=null)
		{
			intent.putExtra("data",data);
		}
		context.sendBroadcast(intent);
    }
    
    public static void sendNotify(Context context,String target,String title,String text,String extra)
    {
    	// Send off notifications from the service; if selected by the user
    	// the service gets a NOTIFICATION intent and passes the extra on to
    	// the target service as a "notify" command.
    	
    	Intent i = new Intent("com.garvivex.android.chameleon.service.ChameleonService.NOTIFICATION");
    	int id = NotifyId.getObject().getNext();
    	i.putExtra("target",target);
    	i.putExtra("id",id);
    	i.putExtra("extra",extra);
		
    	PendingIntent pi = PendingIntent.getService(context,id,i,0);
    	
    	// this is another way to issue a notification in Android
    	// you get back the NotificationManager service for your use
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// set the icon and other flags; the status bar click
		// will start the service with the NOTIFICATION intent
		
		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download;
		n.when = System.currentTimeMillis();
		n.flags = Notification.FLAG_AUTO_CANCEL;
		
		// setLatestEventInfo  lets you set the text in drop-down notification pane and get the
		// data back for your own review (later processing by the service launch) for the id, command, etc...
		n.setLatestEventInfo(context,title, text, pi);
		
		// try notifying and ignore any errors
		try
		{
			// for the Notification Manager to show it
			nm.notify(id,n);
		}
		catch(Exception ex)
		{
		}
    }
	
	public static synchronized void log(Context context,String logfile,String data)
	{
		// To write out simple streaming data to a named file of your choice 
		// (so one per service to keep separate data sets, etc...)
		// this is not necessarily performance minded code, so use this with thought
		// for the logging needs.
		
		if(data!=null)
		{
			if(!data.equals("null"))
			{
				ThreadUtils.wait(1);
				
				File folder = FileUtils.getRootFolder(context);
				
				RandomAccessFile file = null;
				try
				{
				    file = new RandomAccessFile(folder.getAbsolutePath() + File.separator + logfile + ".log","rw");
				    FileChannel channel = file.getChannel();
				    
				    // lock the file so concurrent writers appending
				    // to the same log don't collide.
				    
				    FileLock lock = channel.lock();
				   
				    long size = file.length();
				    file.seek(size);
				    file.writeBytes(data);
				    file.writeBytes("\n");
				    
				    // release the lock, sync and don't forget to close
				    // so our data shows up for other readers of the file
				    
				    lock.release();
					
				    channel.force(true);
				    channel.close();
				    file.close();
				}
				catch(Exception ex)
				{
					
				}
				finally
				{
					if(file!=null)
					{
						try
						{
							file.close();
						}
						catch(Exception ex)
						{
						}
					}
				}
			}
		}
	}
}
