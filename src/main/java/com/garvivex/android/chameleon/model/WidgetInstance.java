/*
 * Holds the model state of one placed widget: its guid, id, src and type, its layout, its
 * dashboard, its own JSON data and, for hosted Android app widgets, the bound provider info and
 * id. Widget metadata comes lazily from WidgetCatalogue and decides the type, the encryption flag,
 * the base URL, shared data and layout class creation. Per-instance data is kept both as a
 * JSONObject and as a string, and flags record which side was written last so the other is rebuilt
 * on demand. Changes reach an optional DeltaModelIO through save() and setLayout(), and file-based
 * local data lives under the dashboard's storage folder in a subfolder named by the guid.
 */
package com.garvivex.android.chameleon.model;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garvivex.android.chameleon.model.io.DeltaModelIO;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.utils.ChameleonGUID;
import com.garvivex.android.utils.FileSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class WidgetInstance
{
	public static final String TAG = "ChameleonDebug.WidgetInstance";

	/**
	 * Stays -1 until setId assigns a value.
	 */
	private int id = -1;
	private String guid = "";
	private String src = "";
	public WidgetInfo.Type type = WidgetInfo.Type.UNKNOWN;

	/**
	 * data and data_str mirror each other: data_updated means the object is newer,
	 * data_str_updated means the string is newer, and the setters leave at most one of the two
	 * flags set.
	 */
	public JSONObject data;
	private String data_str = "{}";

	private boolean data_updated = false;
	private boolean data_str_updated = false;

	private ComponentName app_widget_component_name;
	/**
	 * -1 means no app widget id has been assigned or bound, and isValid relies on that.
	 */
	private int app_widget_id = -1;
	private AppWidgetProviderInfo app_widget_info = null;
	
	
	private WidgetInstanceLayout layout;

	private Dashboard dashboard;
	public WidgetInfo widgetinfo;

	
	private String override_baseurl = "";
	
	
	private DeltaModelIO io;


	public final static String DEFAULT_VALUE_1 = "102fff0fa13548ce89ed5370121d9106";

	/**
	 * Defaults to true when no widget info can be found.
	 */
	public boolean useDataEncryption()
	{
		boolean r = true;
		if ( getWidgetInfo() != null )
		{
			r = getWidgetInfo().useDataEncryption();
		}
		return r;
	}
	
	/**
	 * Also passes the io to the current layout, so a layout set before the io was attached stays
	 * in step.
	 */
	protected void setModelIO(DeltaModelIO io)
	{
		this.io = io;
		if ( this.layout != null )
		{
			layout.setModelIO(this.io);
		}
	}
	
	/**
	 * Used for hosted Android app widgets; no guid is generated here, so guid stays empty unless
	 * setGUID is called.
	 */
	public WidgetInstance( int appWidgetId, AppWidgetProviderInfo appWidgetInfo )
	{
		this.app_widget_id = appWidgetId;
		this.app_widget_info = appWidgetInfo;
		setLayout(new WidgetInstanceLayout(0, 0, 0, 0));
		type = WidgetInfo.Type.APP_WIDGET;
	}

	/**
	 * A src of exactly "android" marks an app widget and any other value is treated as HTML; the
	 * layout is set before any io is attached, so no WidgetInstance_onSetLayout is sent.
	 */
	public WidgetInstance( String src )
	{
		generateGUID();
		setLayout(new WidgetInstanceLayout(0, 0, 0, 0));
		this.src = src;
		
		if ( src.contentEquals("android") )
		{
			type = WidgetInfo.Type.APP_WIDGET;
		}
		else
		{
			type = WidgetInfo.Type.HTML;
		}
	}
	
	public WidgetInstanceLayout getLayout()
	{
		return this.layout;
	}

	/**
	 * Sets the layout's back-reference and, when an io is attached, gives the io to the layout
	 * before sending WidgetInstance_onSetLayout.
	 */
	public void setLayout(WidgetInstanceLayout layout)
	{
		this.layout = layout;
		this.layout.setWidgetInstance(this);
		if ( this.io != null )
		{
			layout.setModelIO(io);
			io.WidgetInstance_onSetLayout(this, layout);
		}
	}
	
	/**
	 * Looks up the provider info in AppWidgetCatalogue; on API 16 or later, and only if a provider
	 * was found, it binds it and stores the returned id, and otherwise app_widget_id keeps its
	 * earlier value.
	 */
	public void setAppWidgetComponentName( ComponentName component_name )
	{
		this.app_widget_component_name = component_name;
		this.app_widget_info = AppWidgetCatalogue.get().getAppWidgetProviderInfo(this.app_widget_component_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if ( this.app_widget_info != null )
			{
				this.app_widget_id = AppWidgetCatalogue.get().bindAppWidget(this.app_widget_info);
			}
		}
	}
	public ComponentName getAppWidgetComponentName()
	{
		return this.app_widget_component_name;
	}
	
	public void setDashboard(Dashboard dashboard)
	{
		this.dashboard = dashboard;
	}
	
	public Dashboard getDashboard()
	{
		return this.dashboard;
	}
	
	public String getGUID()
	{
		return guid;
	}

    public void setOverrideBaseURL ( String url )
    {
    	this.override_baseurl = url;
    }
    /**
     * An empty override falls back to the URL from the widget info.
     */
    public String getBaseURL()
    {
    	return ( this.override_baseurl.contentEquals("") )?getWidgetInfo().getURL():this.override_baseurl;
    }
    
	public String getSRC()
	{
		return src;
	}

	public void generateGUID()
	{
		guid = ChameleonGUID.generateLocalGUID();
	}

	public void setGUID(String guid)
	{
		this.guid = guid;
	}
	
	public void setId( int value )
	{
		this.id = value;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getAppWidgetId()
	{
		return app_widget_id;
	}
	
	public AppWidgetProviderInfo getAppWidgetInfo()
	{
		return app_widget_info;
	}
	
	public boolean canLoad()
	{
		return !widgetinfo.getURL().contentEquals("");
	}
	public WidgetInfo getWidgetInfo()
	{
		refreshWidgetInfo();
		return this.widgetinfo;
	}

	/**
	 * App widgets keep the first widget info found, while other types repeat the catalogue lookup
	 * on every call; if there is no catalogue, the previous value stays in place.
	 */
	private void refreshWidgetInfo()
	{
		if ( type == WidgetInfo.Type.APP_WIDGET && this.widgetinfo != null )
		{
			return;
		}
		WidgetCatalogue catalogue = WidgetCatalogue.get();
		if (catalogue != null )
		{
			widgetinfo = catalogue.lookup_getWidgetInfo(this);
		}
	}
	
	/**
	 * Valid with a non-empty src or an assigned app widget id, so an instance built from the id
	 * constructor with -1 is invalid.
	 */
	public boolean isValid()
	{
		boolean r = false;
		if ( !src.contentEquals("") )
		{
			r = true;
		}
		else if ( app_widget_id != -1 )
		{
			r = true;
		}
		return r;
	}

	public void setType( WidgetInfo.Type type )
	{
		// Intentionally ignored; the type is fixed at construction or taken from the widget info.
	}
	
	/**
	 * Prefers the type of the loaded widget info over the field, without starting a lookup.
	 */
	public WidgetInfo.Type getType()
	{
		WidgetInfo.Type r = type;
		if ( widgetinfo != null )
		{
			r = widgetinfo.getType();
		}
		return r;
	}
	

	/**
	 * Rebuilds the object from data_str only when the string was written last; if parsing throws,
	 * the previous object is kept, or an empty one if there was none, and the flag is cleared
	 * either way.
	 */
	public JSONObject getData()
	{

		// Nothing is stored yet, so this starts with an empty object and a matching string.
		if ( data == null && data_str_updated == false )
		{
			data = new JSONObject();
			data_str = "{}";
		}
		else if ( data_str_updated == true )
		{

			try
			{
				data = new JSONObject(data_str);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if ( data == null )
			{
				data = new JSONObject();
			}
			data_str_updated = false;
		}
		return data;
	}

	/**
	 * Serializes only when the object was written last or no string exists yet; otherwise it
	 * returns the stored string unchanged.
	 */
	public String getDataAsString()
	{
		
		if ( data_updated == true || ( data_str.contentEquals("") && data != null ) )
		{
			data_str = getData().toString();
		}
		data_updated = false;
		return data_str;
	}
	
	public void setData( JSONObject value )
	{
		data = value;
		data_updated = true;
		data_str_updated = false;
	}

	/**
	 * Unlike the JSONObject overload, this one saves at once through save().
	 */
	public void setData( String value )
	{
		data_str = value;
		data_str_updated = true;
		data_updated = false;
		save();
	}
	

	public JSONObject getSharedData()
	{
		return getSharedData("");
	}
	public String getSharedDataAsString()
	{
		return getSharedDataAsString("");
	}
	/**
	 * Reads from the widget info rather than this instance, and returns null when no widget info
	 * is found.
	 */
	public JSONObject getSharedData( String suffix )
	{
		JSONObject jdata = null;
		if ( getWidgetInfo() != null ) 
		{
			jdata = getWidgetInfo().getData(suffix);
		}
		return jdata;
	}
	public String getSharedDataAsString( String suffix )
	{
		String jdata = null;
		if ( getWidgetInfo() != null ) 
		{
			jdata = getWidgetInfo().getDataAsString(suffix);
		}
		return jdata;
	}

	public void setSharedData( JSONObject value )
	{
		setSharedData("",value);
	}
	public void setSharedData( String value )
	{
		setSharedData("",value);
	}
	
	public void setSharedData( String suffix, JSONObject value )
	{
		if ( getWidgetInfo() != null )
		{
			getWidgetInfo().setData(suffix, value);
		}
	}
	/**
	 * Of the two setSharedData overloads that take a suffix, only this string one calls save().
	 */
	public void setSharedData( String suffix, String value )
	{
		if ( getWidgetInfo() != null )
		{
			getWidgetInfo().setData(suffix, value);
			save();
		}
	}

	
	/**
	 * Builds the path from the dashboard folder, then an optional suffix folder, then a guid
	 * folder, making each missing level with mkdir; it returns null when no dashboard is set.
	 */
	public File getStorageFolder( Context context, String suffix)
	{
		File r = null;
		
		Dashboard d = getDashboard();
		if ( d != null )
		{
			File c_folder = d.getStorageFolder(context);
			
			
			if ( suffix.contentEquals("") == false )
			{
				String safe_suffix = suffix.replace("://","/").replace("/",".");
				c_folder = new File( c_folder, safe_suffix );
				if ( c_folder.exists() == false )
				{
					c_folder.mkdir();
				}
			}
			
			
			r = new File( c_folder, guid );
			if ( r.exists() == false )
			{
				r.mkdir();
			}
		}
		return r;
	}
	
	public void deleteLocalStorageFolder( Context context, String suffix)
	{
		File data_folder = getStorageFolder( context, suffix );
		if ( data_folder != null && data_folder.exists() )
		{
			FileSystemUtil.deleteFolder(data_folder);
		}
	}
	
	public void setLocalData( Context context, String id, String json )
	{
		setLocalData( context, id, json, "" );
	}
	
	/**
	 * Writes json to <id>.txt in the storage folder and replaces any earlier content; an id that
	 * resolves outside the folder is logged and skipped, and write errors are only printed.
	 */
	public void setLocalData( Context context, String id, String json, String suffix )
	{
		Log.d(TAG,"setLocalData:" + id + ":" + suffix + ":" + json );
		File data_folder = getStorageFolder( context, suffix );
		if ( data_folder != null )
		{
			Log.d(TAG,"setLocalData:save to:" + data_folder.getAbsolutePath() );
			File data_file = new File( data_folder, id + ".txt" );
			if ( !isInsideFolder( data_folder, data_file ) )
			{
				Log.w(TAG,"setLocalData:invalid id:" + id );
				return;
			}
			try
			{
				if ( data_file.exists() == false )
				{
					data_file.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(data_file);
				try
				{
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.append(json);
					myOutWriter.close();
				}
				finally
				{
					fOut.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public String getLocalData( Context context, String id )
	{
		return getLocalData( context, id, "" );
	}

	/**
	 * Returns "{}" when there is no dashboard, the id resolves outside the folder, or the file is
	 * missing; each line read gets "\n" added, so a file holding {"a":1} comes back with a
	 * trailing newline.
	 */
	public String getLocalData( Context context, String id, String suffix )
	{
		String r = "{}";
		File data_folder = getStorageFolder( context, suffix );
		if ( data_folder != null )
		{
			File data_file = new File( data_folder, id + ".txt" );
			Log.d(TAG,"getLocalData to:" + data_file.getAbsolutePath() );
			try
			{
				if ( isInsideFolder( data_folder, data_file ) && data_file.exists() == true )
				{
					
					 BufferedReader br = null;
					 String line;
					 
					 // Cleared before reading, so an IOException partway through returns the lines
					 // read so far.
					 r = "";
					 
					try {
						br = new BufferedReader(new FileReader(data_file));
						while ((line = br.readLine()) != null)
						{
							r += line + "\n";
						}
						Log.d(TAG,"getLocalData :" + id + ":" + r);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if ( br != null )
						{
							br.close();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Log.d(TAG,"getLocalData :" + id + ":" + r);
		return r;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first: id "../x" lands in
	 * the parent folder and fails. Requiring the separator after the base also rejects the folder
	 * itself and any sibling whose name starts with the same text; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder( File folder, File file )
	{
		try
		{
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith( base + File.separator );
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Always refreshes the widget info first, and returns null when none is found.
	 */
	public WidgetLayout getNewWidgetLayoutClassInstance( Context context, boolean oktoload )
	{
		WidgetLayout r = null;
		refreshWidgetInfo();
		if ( this.widgetinfo != null )
		{
			r = this.widgetinfo.getNewWidgetLayoutClassInstance( context, this, oktoload );
		}
		return r;
	}

	/**
	 * Looks up the info only when none is loaded yet, unlike getWidgetInfo.
	 */
	public WidgetManifest getWidgetManifest()
	{
		if ( this.widgetinfo == null )
		{
			refreshWidgetInfo();
		}
		
		return ( this.widgetinfo != null )?this.widgetinfo.getWidgetManifest():null;
	}
	
	/**
	 * Does nothing until an io is attached with setModelIO.
	 */
	public void save()
	{
		if ( this.io != null )
		{
			this.io.WidgetInstance_onSave(this);
		}
	}
}
