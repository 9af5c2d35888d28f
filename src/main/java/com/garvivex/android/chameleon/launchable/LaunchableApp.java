/*
 * Makes a launcher activity entry launchable and serializable. getLaunchIntent builds an explicit
 * ACTION_MAIN intent for the stored component, and toJSON and fromJSON go through App. Equality
 * compares package, activity class name and versionCode, and hasPrivledge asks each entry of
 * Feature.PRIVLEDGED_APPS in turn.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.model.App;

import org.json.JSONObject;

public class LaunchableApp extends LaunchableActivityIntent
{
	public static App fromJSON(JSONObject object)
	{
		App app = App.fromJSON(object);
		
		return app;
	}
	
	public LaunchableApp()
	{
		super();
	}
	
	public LaunchableApp(ResolveInfo info, PackageManager package_manager)
	{
		super(info,package_manager);
	}
	
	/**
	 * Ignores versionCode, so any version of the same activity matches.
	 */
	public boolean equals(ActivityInfo input)
	{
		if
		(
			input.packageName.equals(getPackageName()) && 
			input.name.equals(getName())
		)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * All three must match, so the same activity at versionCode 11 and 12 is not equal; null gives
	 * false.
	 */
	public boolean equals(LaunchableApp input)
	{
		if(input != null)
		{
			if
			(
				getPackageName().equals(input.getPackageName()) && 
				getName().equals(input.getName()) && 
				version == input.version
			)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasPrivledge(Feature.PrivledgedAppInfo.Privledge privledge)
	{
		// True as soon as one entry allows this app; a null list gives false.
		boolean result = false;
		
		Feature.PrivledgedAppInfo[] privledged_infos = Feature.PRIVLEDGED_APPS;
		if(privledged_infos != null)
		{
			for(Feature.PrivledgedAppInfo privledge_info : privledged_infos)
			{
				if(privledge_info.allow(this,privledge))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public JSONObject toJSON()
	{
		return App.toJSON(this);
	}
	
	@Override
	public Intent getLaunchIntent()
	{
		Intent result = new Intent(Intent.ACTION_MAIN);
		result.setComponent(getComponentName());
		
		// NEW_TASK lets the intent start from any Context; CLEAR_TOP clears activities above an
		// existing instance of the target in its task.
		result.setFlags
		(
			Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
		
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean result;
		
		if (this == o) 
		{
			result = true;
		} 
		else if (!(o instanceof LaunchableApp)) 
		{
			result = false;
		}
		else
		{
			LaunchableApp that = (LaunchableApp) o;
			result = equals(that);
	    }
		
		return result;
	}
	
	public boolean hasLaunchIntent()
	{
		return true;
	}
}
