package com.garvivex.android.chameleon.service.services;

import android.content.Context;

import com.garvivex.android.chameleon.service.core.ServiceInterface;
import com.garvivex.android.chameleon.service.core.ServiceUtils;
import com.garvivex.android.utils.ThreadUtils;

public class ExampleService implements ServiceInterface
{
	
	// Service Specific Vars
	// -------------------------------------------------------------------------
	public static final String SERVICE_NAME = "example";
	
	// Global Vars
	// -------------------------------------------------------------------------
    private Context 	m_context 		  		= null;
    private String      m_source          		= "";
    private String      m_target          		= "";
    private boolean 	m_started 		  		= false;
    private boolean 	m_suicide		  		= false;
    private volatile boolean 	m_running		  		= false;
    private int			m_delaymsec				= 5000;
	
	// Methods - Public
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
    	// just return false, since we don't support pausing
    	return false;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public void start(Context context, String target)
    {
        if(!m_started)
        {
            // Set the context and target.
            m_started = true;
            m_context  = context;
            m_target  = target;
            m_running = true;


            // --------- THIS IS AN EXAMPLE OF HOW YOU CREATE A MONITORING LOOP
            
            // this is a worker, basically if we need to do something in the background, and we have
            // to keep doing it without being idle, we can use a worker thread to execute the job
            // while monitoring for a flag (running updated by stop()) for when it should stop
		    new Thread(new Runnable() {
			    public void run() 
			    {
			    	worker();
			    }
			}).start();

        }
    }

    @Override
    public void stop() 
    {
    	if(m_started) 
        {
            // Reset the flag.
            m_started = false;
            m_running = false;
        }
    }

    @Override
    public boolean isDead()
    {
    	return m_suicide;
    }

    @Override
    public void onCommand(String command, String data)
    {
        if (command.equals("test"))
        {
        	ServiceUtils.sendReply(m_context, m_target, "ECHO:"+data);
        }
    }

	public void worker() 
	{
		// this is just a monitoring service that updates the calling service every so often
		// this is defined by a while( ... ) loop
		int i = 0;
		
		while(m_running)
		{
			// this is just a delay which can be interrupted by m_running = false
	        ThreadUtils.wait(m_delaymsec);
	        if (!m_running) return;
	        
			// you can perform a job here, if it takes longer the sleep duration,
			// it's okay, the job will get performed and after it's done you can
			// take a quick break, but doing the job will time you out until that
			// job is done
	        
	        // launch an intent back to the caller every so often
	        ServiceUtils.sendReply(m_context, m_target, ""+(i++));
		}
	}
	
}
