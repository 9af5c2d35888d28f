package com.garvivex.android.chameleon.service.services;

import android.content.Context;
import android.util.Log;

import com.garvivex.android.chameleon.service.core.ServiceInterface;
import com.garvivex.android.chameleon.service.core.ServiceUtils;
import com.garvivex.android.utils.Arguments;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.StringUtils;
import com.garvivex.android.utils.ThreadUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadService implements ServiceInterface 
{
	
	// Service specific Vars
	// -------------------------------------------------------------------------
	public static final String SERVICE_NAME = "download";
	
	// Service Core Vars
	// -------------------------------------------------------------------------
	private static final String TAG 			= 	"ChameleonDebug.DownloadService";
	private Context 	m_context 		  		= 	null;
    private String      m_source          		= 	SERVICE_NAME;
    private String      m_target          		= 	"";
    private volatile boolean 	m_started 		  		= 	false;
    private volatile boolean 	m_suicide		  		= 	false;
    private volatile boolean 	m_running 		  		= 	false;
    private volatile boolean 	m_abort			  		= 	false;
    private volatile boolean    	m_paused 		  		= 	true;
    
    private int         m_retries               =   3;
    private String      m_rootfolder            =   "";
    private String      m_baseurl 		        =   "";
    private String      m_tempfolder	        =   "";
    private String      m_downloadid            =   "";
    private String      m_destination           =   "";
    private String      m_intent                =   "";
    private String      m_extra                 =   "";
    private String      m_time                  =   "";

	// Public Vars
	// -------------------------------------------------------------------------
    @Override
    public String getSource()
    {
        return m_source;
    }

    @Override
    public String getTarget()
    {
        return m_target;
    }

    @Override
    public boolean isPaused()
    {
    	return m_paused;
    }

    @Override
    public void pause()
    {   	
    	m_paused = true;
    }

    @Override
    public void resume()
    {   	
    	m_paused = false;
    }

    // Service Methods
    // -------------------------------------------------------------------------
    @Override
    public void start(Context context, String target)
    {
        if(!m_started)
        {
            // Set the context and target.
            m_started = true;
        	m_context  = context;
            m_target  = target;   
            
            // Get the root folder where we are going to store temp files
        	m_rootfolder = FileUtils.getRootFolderPath(m_context)+File.separator+"downloads";
        }
    }

    @Override
    public void stop() 
    {
    	if(m_started) 
        {
            // Reset the flag.
            m_started = false;
            
            // Do we need to abort a running download?
            if (m_running) 
            {
            	// Tell the worker to stop working
            	m_abort = true;
            	
            	// ... and don't return until it does
		    	while (m_running) ThreadUtils.wait(10);
		    	m_abort = false;
		    	
		    	// Save its state
		    	save(true);
		    }
        }
    }

    @Override
    public boolean isDead()
    {
    	return m_suicide;
    }

	// Commands
    // -------------------------------------------------------------------------
    @Override
    public void onCommand(String command, String data)
    {            	
    	    	
        if (command.equals("get"))
        {  	
        	Arguments a = new Arguments(data);
        	
        	if (a.isNull()) return;
        	if (m_running) return;
        	
        	m_destination 		= a.getString("destination");
        	m_baseurl 			= a.getString("baseurl");
        	m_intent			= a.getString("intent");
        	m_extra				= a.getString("extra");
        	m_time              = Long.toString(System.currentTimeMillis());
        	m_tempfolder        = "";
        	m_downloadid        = "";
        	
        	// Create an array of what we need to download
        	String f = a.getString("files");
        	String[] u = f.split("\n");
        	m_queue = new ArrayList<String>();
        	for (int i=0; i<u.length; i++) m_queue.add(u[i]);
        	
        	// Track the files that fail to download
        	m_failed = new ArrayList<String>();
        	
        	// There is no pause/resume at start time, so we can just run the thread when we're asked to
        	m_running = true;
        	new Thread(new Runnable() {
			    public void run() 
			    {
			    	m_running = true;
			    	worker();
			    }
			}).start();
        }  
        
        
        if (command.equals("move"))
        {
			ArrayList<String> files = FileUtils.listFiles(null,m_tempfolder,m_tempfolder,null,true);
			
			boolean success = true;
			
			for (int u=0; u<files.size(); u++) 
			{
				// copy each file to the same relative path under the destination
				if (!FileUtils.copy(m_tempfolder+files.get(u),m_destination+files.get(u))) success = false;
			}
			
			// Only clean up in place if everything succeeded
			if (success) {
				// If everything went well, trash the tempfolder and log files 
				if (!FileUtils.deleteFolder(m_tempfolder)) success = false;
				if (!FileUtils.deleteFile(m_rootfolder+File.separator+m_downloadid+".log")) success = false;
			}
			
			if(!success)
			{				
				// Save our state to disk for a non-temporary log file
				save(false);
			}
			
			Arguments m = new Arguments();
			m.add("state", "final");
			m.add("intent", m_intent);
			m.add("extra", m_extra);
			m.add("success", ( success ? "true" : "false" ) );
			
			ServiceUtils.sendReply(m_context, m_target, m.toString());
        }
        
        
        
        if (command.equals("pause"))
        {
        	// Print log to persist info --> save(true)
        	save(true);
        }
        
        
        
        
        if (command.equals("list"))
        {
        	String list = "";
        	
        	if (FileUtils.folderExists(m_rootfolder))
        	{
        		ArrayList<String> files = FileUtils.listFiles(null, m_rootfolder, m_rootfolder, ".*\\.paused", false);
        		
        		if (files != null)
        		{
        			if (files.size() > 0) list = StringUtils.join(files, "\n");
        		}
        		
        		list = list.replaceAll("/", "");
        		list = list.replaceAll(".paused", "");
        	}
        	
        	Arguments r = new Arguments();
        	r.add("state", "list");
        	r.add("list", list);
        	
        	ServiceUtils.sendReply(m_context, m_target, r.toString());
        }
        
        
        
        
        

        if (command.equals("resume"))
        {  	
        	boolean success = false;
        	if (m_running) return;
        	Arguments a = new Arguments(data);
        	String id = a.getString("downloadid");
        	String f = m_rootfolder + File.separator + id + ".paused";
        	String d = m_rootfolder + File.separator + id;
        	
        	if (isInsideFolder(m_rootfolder, f) && isInsideFolder(m_rootfolder, d) && FileUtils.fileExists(f))
        	{
        		String data2 = FileUtils.readString(f);
        		FileUtils.deleteFile(f);
        		
        		a = new Arguments(data2);
        		
        		success 			= true;
        		m_baseurl 			= a.getString("m_baseurl");
        		m_downloadid 		= a.getString("m_downloadid");
        		m_tempfolder 		= a.getString("m_tempfolder");
        		m_destination 		= a.getString("m_destination");
        		m_intent			= a.getString("m_intent");
        		m_extra				= a.getString("m_extra");
        		m_time      		= a.getString("m_time");
        		
        		m_queue = new ArrayList<String>();
        		m_failed = new ArrayList<String>();
        		
            	long now = System.currentTimeMillis();
            	long then = Long.parseLong(m_time);
            	
            	if (now - then > (24 * 3600 * 1000)) 
            	{
            		Log.d(TAG, "deleting stale download job "+m_downloadid+" "+m_baseurl);
            		FileUtils.deleteFolder(d);
            		
            		Arguments r = new Arguments();
                	r.add("state", "resume");
                	r.add("downloadid", m_downloadid);
                	r.add("intent", m_intent);
                	r.add("extra", m_extra);
                	r.add("time", m_time);
                	r.add("success", ( "false" ));
                	
                	ServiceUtils.sendReply(m_context, m_target, r.toString());
            		return;
            	}

            	String f1 = a.getString("m_queue");
        		
        		if (f1 != null && !f1.isEmpty())
        		{
        			String[] u1 = f1.split("\n");
        			
        			if (u1.length > 0)
        			{
        				// Create an array of what we need to download
        				for (int i=0; i<u1.length; i++) m_queue.add(u1[i]);
        			}
        		}
        		
        		String f2 = a.getString("m_failed");
        		
        		if (f2 != null && !f2.isEmpty())
        		{
        			String[] u2 = f2.split("\n");
        			
        			if (u2.length > 0)
        			{
        				// Failed files are queued again
        				for (int i=0; i<u2.length; i++) m_queue.add(u2[i]);
        			}
        		}
        		
        		StringUtils.join(m_queue, "|");
        	}
        	
        	Arguments r = new Arguments();
        	r.add("state", "resume");
        	r.add("downloadid", m_downloadid);
        	r.add("intent", m_intent);
        	r.add("extra", m_extra);
        	r.add("time", m_time);
        	r.add("success", ( success ? "true" : "false" ));
        	
        	ServiceUtils.sendReply(m_context, m_target, r.toString());
        	
        	if (success)
        	{
	        	m_running = true;
	        	new Thread(new Runnable() {
				    public void run() 
				    {
				    	m_running = true;
				    	worker();
				    }
				}).start();
        	}
        }
        
        
        
        
        
        
        if (command.equals("delete"))
        {  	
        	Arguments a = new Arguments(data);
        	String id = a.getString("downloadid");
        	String f = m_rootfolder + File.separator + id + ".paused";
        	String d = m_rootfolder + File.separator + id;
        	
        	boolean inside = isInsideFolder(m_rootfolder, f) && isInsideFolder(m_rootfolder, d);
        	
        	if (inside && FileUtils.fileExists(f))
        	{
        		FileUtils.deleteFile(f);
        		FileUtils.deleteFolder(d);
        	}
        	
        	boolean failed = false;
        	
        	if (!inside) failed = true;
        	else
        	{
        		if (FileUtils.fileExists(f)) failed = true;
        		if (FileUtils.folderExists(d)) failed = true;
        	}
        	
        	Arguments r = new Arguments();
        	r.add("state", "delete");
        	r.add("downloadid", id);
        	r.add("intent", m_intent);
        	r.add("extra", m_extra);
        	r.add("success", ( !failed ? "true" : "false" ));
        	
        	ServiceUtils.sendReply(m_context, m_target, r.toString());
        }
        
    }
    
    // --------- Private Vars Used by worker(), save() and the resume command
    ArrayList<String> m_queue = null;
	ArrayList<String> m_failed = null;
	
	public void worker() 
	{		
		int i = 0;
		m_queue.size();
		int fails = 0;
		
		String u = "";
		
		// create temp download folder, return null (failure) if it doesn't work out
		if (m_tempfolder != null && m_tempfolder.isEmpty()) m_tempfolder = FileUtils.createTempFolder(m_rootfolder);
		
		boolean success = true;
		
		if (m_tempfolder != null)
		{
			// a resumed job already carries its id
			if (m_downloadid.isEmpty()) m_downloadid = FileUtils.getFileName(m_tempfolder);
			
			// Notify start of download task
			Arguments a = new Arguments();
			a.add("state", "start");
			a.add("downloadid", m_downloadid);
			ServiceUtils.sendReply(m_context, m_target, a.toString());
			
			while(m_running)
			{
				if (m_abort) break;
				if (m_paused) 
				{
					// do nothing
					ThreadUtils.wait(1000);
				}
				else 
				{
					// stop downloading if we are flagged to
					if (m_abort || m_queue.isEmpty()) break;
	
					// only take a new filename when a new file is to be downloaded
					if (fails == 0 || fails >= m_retries)
					{
						// the current file ran out of retries
						if (fails != 0)
						{
							m_failed.add(u);
							m_queue.remove(0);
							
							if (m_queue.size() == 0) break;
						}
						
						fails = 0;
						u = m_queue.get(0);
					}
					
					String url = m_baseurl+u;
					String destination = m_tempfolder+File.separator+u;
					
					boolean okay = isInsideFolder(m_tempfolder, destination) && WebUtils.syncDownload(url, destination);
					
					if (okay)
					{
						// download sucessful! 
						i++;
						fails = 0;
						
						// remove this as we are sucessful
						m_queue.remove(0);
					}
					else 
					{
						// failed to download
						fails ++;
					}
					
					// save our progress
					save(false);
				}
			}
			
			if (m_failed.size() != 0) success = false;
			if (m_queue.size() != 0) success = false;
			
			a = new Arguments();
			a.add("state", "complete");
			a.add("success", ( success ? "true" : "false" ));
			
			ServiceUtils.sendReply(m_context, m_target, a.toString());
			
			// Save our state to disk
			save(false);
			
			m_running = false;
		}
		else
		{
			success = false;
			m_running = false;
			
			Arguments b = new Arguments();
			b.add("state", "complete");
			b.add("success", ( success ? "true" : "false" ));
			
			ServiceUtils.sendReply(m_context, m_target, b.toString());
		}
	}
	
	private static boolean isInsideFolder(String base, String path)
	{
		try
		{
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private void save(boolean pause)
	{
		String filename = m_rootfolder+File.separator+m_downloadid+".log";
		
		if (pause) 
		{
			// whenever we pause a job, delete the old logs
			FileUtils.deleteFile(filename);
			filename = m_rootfolder+File.separator+m_downloadid+".paused";
		}
		
		Arguments a = new Arguments();
		a.add("m_baseurl", m_baseurl);
		a.add("m_downloadid", m_downloadid);
		a.add("m_tempfolder", m_tempfolder);
		a.add("m_destination", m_destination);
		a.add("m_intent", m_intent);
		a.add("m_extra", m_extra);
		a.add("m_time", m_time);
		a.add("m_queue", StringUtils.join(m_queue, "\n"));
		a.add("m_failed", StringUtils.join(m_failed, "\n"));
		
		FileUtils.writeString(filename, a.toString());
	}
	
}
