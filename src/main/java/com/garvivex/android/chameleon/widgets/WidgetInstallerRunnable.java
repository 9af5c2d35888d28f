package com.garvivex.android.chameleon.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garvivex.android.utils.FileUtils;

public class WidgetInstallerRunnable implements Runnable
{	
	private static final String TAG = "ChameleonDebug.WidgetInstallerRunnable";

	public String m_guid			= ""; 
	public	Context	m_context		= null;
	public	Handler	m_handler		= null;
	
	public WidgetInstallerRunnable(String guid, Context context, Handler handler)
	{
		m_guid = guid;
		m_context = context;
		m_handler = handler;
	}

	public void run()
	{
		// move from install to widgets folder
		String rootpath 	= FileUtils.getRootFolderPath(m_context);
		String installpath	= rootpath + "/install/" + m_guid;
		String newpath		= rootpath + "/widgets/" + m_guid;
		
		boolean r = FileUtils.copyFolder(installpath, newpath);
		if ( r )
		{
			Log.d("TEST", m_guid + " installation successful");
			if ( m_guid.equalsIgnoreCase("com.garvivex.common") == false )
			{
				final String send_guid = m_guid;
				// The catalogue edit is posted to m_handler so it runs on that handler's thread,
				// not this worker. A failed copy adds nothing, and "com.garvivex.common" is
				// copied but not added to the catalogue.
				m_handler.post(
				    new Runnable() 
				    {
						public void run() 
				        {
							Log.d(TAG, "Added Widget:WidgetInstallerRunnable" + send_guid);
							WidgetCatalogue.get().edit_addWidgetIfNotExists(WidgetCatalogue.get().lookup_getInternalCachedWidgets(), send_guid, true);
				        }
				    });
			}
		}
		else
		{
			Log.d("TEST", "installation failed");
		}
	}
}
