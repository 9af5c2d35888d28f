package com.garvivex.android.chameleon.service.services;

import android.content.Context;

import com.garvivex.android.chameleon.service.core.ServiceInterface;
import com.garvivex.android.chameleon.service.core.ServiceUtils;
import com.garvivex.android.chameleon.system.Monitor;
import com.garvivex.android.utils.ThreadUtils;

/**
 * The "perfmon" service: while started, every few seconds it replies with the figures that
 * system.Monitor reads (battery, dock battery, memory, and this app's process CPU and memory),
 * one JSON text per reply, tagged by its "type".
 */
public class PerformanceMonitorService implements ServiceInterface
{
	
	// Service Specific Vars
	// -------------------------------------------------------------------------
	public static final String SERVICE_NAME = "perfmon";
	
	// Global Vars
	// -------------------------------------------------------------------------
    private Context 	m_context 		  		= null;
    private String      m_source          		= SERVICE_NAME;
    private String      m_target          		= "";
    private boolean 	m_started 		  		= false;
    private boolean 	m_suicide		  		= false;
    private volatile boolean 	m_running		  		= false;
    private int			m_delaymsec				= 5000;
    private Monitor		m_monitor				= null;
	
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
            m_monitor = new Monitor(context);
            m_running = true;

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
    }

	public void worker() 
	{
		int pid = m_monitor.getProcessIdByName(m_context.getPackageName());
		
		while(m_running)
		{
			// this is just a delay which can be interrupted by m_running = false
	        ThreadUtils.wait(m_delaymsec);
	        if (!m_running) return;
	        
	        ServiceUtils.sendReply(m_context, m_target, m_monitor.getBatteryInfo());
	        ServiceUtils.sendReply(m_context, m_target, m_monitor.getDockBatteryInfo());
	        ServiceUtils.sendReply(m_context, m_target, m_monitor.getMemoryInfo());
	        ServiceUtils.sendReply(m_context, m_target, m_monitor.getProcessCPUInfo(pid));
	        ServiceUtils.sendReply(m_context, m_target, m_monitor.getProcessMemoryInfo(pid));
		}
	}
	
}
