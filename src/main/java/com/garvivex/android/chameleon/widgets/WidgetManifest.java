/*
 * WidgetManifest holds one widget's description: its identity strings, display flags, size bounds,
 * author and support details, resources and an ordered list of entry points. Once baseURL, guid
 * and iconURL are set, onParsingComplete loads the icon, either through a local cache or through a
 * temporary download. getTargetPage walks the entry points in order and returns the page of the
 * first one whose conditions all pass, falling back to "index.html". Each condition is a text
 * comparison against screen density, view width or height, or diagonal inches, read from static
 * state. destroy releases the icon bitmap and clears the context, which also stops pending
 * downloads from decoding.
 */
package com.garvivex.android.chameleon.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.webcache.CacheUtils;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

public class WidgetManifest implements Serializable
{
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized manifests
	 * unreadable.
	 */
	private static final long serialVersionUID  = 5904491259566580059L;
	public static final String  TAG 			= "ChameleonDebug.WidgetManifest";

	/**
	 * Used to decode the default icon resource and to locate the cache and temp folders; destroy
	 * sets it to null, and the download callbacks check for null so they skip decoding after
	 * destroy.
	 */
	private Context	context;
	private String  pathToAssetsFolder = "";
	/**
	 * Fixed at construction; when true, loadLargeIcon bypasses the cache and downloads the icon
	 * into a temp file that is deleted after decoding.
	 */
	private boolean nevercache = false;
	
	//default colour shared by all widgets
	public final static int		DEFAULT_COLOUR	= Color.parseColor("#dd1771");
	/**
	 * Decoded once, by the first manifest whose init finds it null, and then shared by every
	 * manifest; destroy never recycles it.
	 */
	public static Bitmap		DEFAULT_ICON	= null;
	

	/*
	 * Keywords for looking for text
	 */
	public static	String	WIDGET		 		= "widget";
	public static	String	NAME		 		= "name";
	public static	String	GUID		 		= "";
	public static	String	DESCRIPTION	 		= "";
	public static	String	VERSION		 		= "";

	/*
	 * Keywords for meta data
	 */
	public static	String	AUTHOR		 		= "";
	public static	String	WEBSITE				= "";
	public static	String	EMAIL		 		= "";
	public static	String	SUPPORT		 		= "";
	
	/*
	 * public values
	 */
	public	String			name 				= "";
	public	String			guid 				= "";
	public	String			description			= "";
	public	String			version 			= "";
	/**
	 * Prefix joined directly to iconURL to build the icon download URL; isPopulated treats a null
	 * or empty value as an unfilled manifest.
	 */
	public	String			baseURL 			= "";
	public	int				color 				= DEFAULT_COLOUR;
	public	Bitmap			icon;
	public	String			iconURL 			= "";
	
	/*
	 * display options
	 */
	public	boolean			showTitleBar		= true;
	public	boolean			showContrastBackground	= true;
	public	boolean			showColouredCircle	= true;
	public	boolean			showTitle			= true;
	public	boolean			showTopline			= true;
	public	boolean			allowRefresh		= true;
	public	boolean			allowAction			= false;
	public	boolean			allowConfigure		= true;
	/**
	 * The size bounds default to no limit, with a minimum of 0 and a maximum of Integer.MAX_VALUE
	 * for both height and width.
	 */
	public	int				minHeight			= 0;
	public	int				maxHeight			= Integer.MAX_VALUE;
	public	int				minWidth			= 0;
	public	int				maxWidth			= Integer.MAX_VALUE;
	public	boolean			usedataencryption	= true;
	
	/*
	 * structures
	 */
	public	WidgetAuthor	author;
	/**
	 * resources is created empty in init, and entrypoints is created empty by both constructors,
	 * so neither is null until a caller replaces it.
	 */
	public	ArrayList<String> resources;
	public  ArrayList<EntryPoint> entrypoints;
	public	Constructor<?>	constructor;
	
	/**
	 * Inner non-static class, so each instance needs an enclosing WidgetManifest; support starts
	 * empty and addSupport appends one item per call without checking for duplicates.
	 */
	public class WidgetAuthor
	{
		public  String				name;
		public	ArrayList<WidgetSupport> support = new ArrayList<WidgetSupport>();
		public	String				website;
		public	String				email;
		public void addSupport(String type, String detail)
		{
			WidgetSupport supportItem = new WidgetSupport();
			supportItem.supportType 	= type;
			supportItem.supportDetail 	= detail;
			support.add( supportItem );
		}
	}
	
	public class WidgetSupport
	{
		public	String	supportType;
		public	String	supportDetail;	
	}
	
	/**
	 * Only baseURL decides the result; name, guid and the other fields are not checked.
	 */
	public boolean isPopulated()
	{
		if ( baseURL == null || baseURL.contentEquals("") )
		{ 
			return false; 
		}
		return true;
	}
	
	public void setPathToAssetsFolder( String value )
	{
		pathToAssetsFolder = value;
	}
	
	/**
	 * Must run after baseURL and guid are set, because loadLargeIcon builds paths from them; with
	 * a null or empty iconURL the icon stays the default set by init.
	 */
	public void onParsingComplete()
	{
		if ( (iconURL != null) && (!iconURL.equals("")) )
		{
			loadLargeIcon( this.iconURL );
		}
	}
	
	public ArrayList<EntryPoint> getEntryPoints()
	{
		return this.entrypoints;
	}
	
	/**
	 * Example: entry A with condition "ScreenWidth >= 600" and page "tablet.html", then entry B
	 * with no conditions and page "phone.html". On a view 480 wide, A fails, B passes, and the
	 * result is "phone.html". With no entry points, or none that pass, the result is "index.html".
	 */
	public String getTargetPage()
	{
		String url = "index.html";
				
		ArrayList<EntryPoint> entrypoints = getEntryPoints();
		if ( entrypoints != null && entrypoints.size() > 0 )
		{
			for ( EntryPoint ep : entrypoints )
			{
				if ( ep.isPass() )
				{
					url = ep.getTargetPage();
					break;
				}
			}
		}
		
		Log.d(TAG, "Load Page URL:" + url);

		return url;
	}
	
	
	/**
	 * Pairs a target page, "index.html" unless set, with a list of condition strings that isPass
	 * combines with a logical AND.
	 */
	public static class EntryPoint
	{
		public boolean isValid()
		{
			return false;
		}
		
		private ArrayList<String> conditions;
		private String targetpage = "index.html";
		
		/**
		 * The two-character operators contain the one-character ones ("<=" contains "<"), so
		 * evaluateCondition must test "<=" and ">=" before "<" and ">".
		 */
		public static String OPERATOR_EQUALS 					= "==";
		public static String OPERATOR_NOTEQUALS 				= "!=";
		public static String OPERATOR_LESSTHAN 				= "<";
		public static String OPERATOR_GREATERTHAN 				= ">";
		public static String OPERATOR_LESSTHAN_EQUALS 			= "<=";
		public static String OPERATOR_GREATERTHAN_EQUALS 		= ">=";
		
		/**
		 * Names are found with contains, in the order DeviceSize, DeviceName, ScreenDensity,
		 * ScreenWidth, ScreenHeight, ScreenDiagInches, and the first match picks the branch.
		 */
		public static String CONDITION_NAME_DEVICE_SIZE 	= "DeviceSize";
		public static String CONDITION_NAME_DEVICE_NAME 	= "DeviceName";
		public static String CONDITION_NAME_SCREEN_DENSITY = "ScreenDensity";
		public static String CONDITION_NAME_SCREEN_WIDTH	= "ScreenWidth";
		public static String CONDITION_NAME_SCREEN_HEIGHT	= "ScreenHeight";
		public static String CONDITION_NAME_SCREEN_DIAG_INCHES	= "ScreenDiagInches";
		
		
		public EntryPoint()
		{
		}
		
		public EntryPoint(String targetpage)
		{
			this.setTargetPage(targetpage);
		}

		public void setTargetPage(String value)
		{
			targetpage = value;
		}
		
		public String getTargetPage()
		{
			return this.targetpage;
		}
		
		/**
		 * The list is created on the first call; repeated conditions are kept and evaluated each
		 * time.
		 */
		public void addCondition(String value)
		{
			if ( this.conditions == null )
			{
				this.conditions = new ArrayList<String> ();
			}
			
			this.conditions.add(value);
		}
		
		/**
		 * An entry with no conditions passes; otherwise evaluation stops at the first condition
		 * that returns false.
		 */
		public boolean isPass()
		{
			boolean r = true;
			
			if ( this.conditions != null )
			{
				for ( String condition: this.conditions )
				{
					boolean test = evaluateCondition(condition);
					if ( test == false )
					{ 
						r = false;
						break;
					}
				}
			}
			
			return r;
		}
		
		
		/**
		 * Expects "Name op value". The name is removed, then the operator is found by contains in
		 * the order ==, !=, <=, >=, <, >. Example: "ScreenWidth <= 720" leaves "<= 720", which
		 * matches neither "==" nor "!=", matches "<=", and gives value "720"; a view width of 600
		 * returns true. An unknown name, or no operator, returns false. A non-numeric value throws
		 * NumberFormatException, which reaches isPass and getTargetPage uncaught.
		 */
		private static boolean evaluateCondition(String condition_str)
		{
			boolean r = false;
			
			if (condition_str.contains(CONDITION_NAME_DEVICE_SIZE))
			{
				// not evaluated; the condition never passes
				String statement_str = condition_str.replace(CONDITION_NAME_DEVICE_SIZE, "").trim();
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();	
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();	
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();	
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();	
				}
			}
			else if (condition_str.contains(CONDITION_NAME_DEVICE_NAME))
			{
				// not evaluated; the condition never passes
				String statement_str = condition_str.replace(CONDITION_NAME_DEVICE_SIZE, "").trim();
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str = condition_str.replace(OPERATOR_EQUALS, "").trim();
				}
			}
			else if (condition_str.contains(CONDITION_NAME_SCREEN_DENSITY))
			{
				String statement_str = condition_str.replace(CONDITION_NAME_SCREEN_DENSITY, "").trim();
				// == and != use exact float equality, so "ScreenDensity == 1.5" passes only when
				// the stored density is exactly 1.5f.
				float actual_density = ChameleonActivity.SCREEN_DENSITY; 
				
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_EQUALS, "").trim();	
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density == compare_density )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_NOTEQUALS, "").trim();
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density != compare_density )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_LESSTHAN_EQUALS, "").trim();	
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density <= compare_density )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_GREATERTHAN_EQUALS, "").trim();
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density >= compare_density )
					{
						r = true;
					}
					Log.d("test", "Compare density:" + actual_density + ">" + compare_density);
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str 		= statement_str.replace(OPERATOR_LESSTHAN, "").trim();	
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density < compare_density )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str 		= statement_str.replace(OPERATOR_GREATERTHAN, "").trim();
					float compare_density 	= Float.parseFloat(value_str);
					if ( actual_density > compare_density )
					{
						r = true;
					}
					Log.d("test", "Compare density:" + actual_density + ">" + compare_density);
				}
			}
			else if (condition_str.contains(CONDITION_NAME_SCREEN_WIDTH))
			{
				String statement_str = condition_str.replace(CONDITION_NAME_SCREEN_WIDTH, "").trim();
				// The width is read anew on every evaluation, so calling getTargetPage at a
				// different time can select a different entry point.
				int actual_width = ChameleonRootView.getViewWidth();
				Log.d("test", "ScreenWidth:" + actual_width);
				
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_EQUALS, "").trim();	
					// Integer.parseInt accepts only whole numbers, so a value such as "720.0"
					// throws here.
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width == compare_width )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_NOTEQUALS, "").trim();
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width != compare_width )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_LESSTHAN_EQUALS, "").trim();	
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width <= compare_width )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN_EQUALS) )
				{
					String value_str 		= statement_str.replace(OPERATOR_GREATERTHAN_EQUALS, "").trim();
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width >= compare_width )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str 		= statement_str.replace(OPERATOR_LESSTHAN, "").trim();	
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width < compare_width )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str 		= statement_str.replace(OPERATOR_GREATERTHAN, "").trim();
					int compare_width 	= Integer.parseInt(value_str);
					if ( actual_width > compare_width )
					{
						r = true;
					}
				}				
			}
			else if (condition_str.contains(CONDITION_NAME_SCREEN_HEIGHT))
			{
				String statement_str = condition_str.replace(CONDITION_NAME_SCREEN_HEIGHT, "").trim();
				int actual_height = ChameleonRootView.getViewHeight();
				Log.d("test", "ScreenHeight:" + actual_height);
				
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_EQUALS, "").trim();	
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height == compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_NOTEQUALS, "").trim();
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height != compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_LESSTHAN_EQUALS, "").trim();	
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height <= compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_GREATERTHAN_EQUALS, "").trim();
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height >= compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str 	= statement_str.replace(OPERATOR_LESSTHAN, "").trim();	
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height < compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str 	= statement_str.replace(OPERATOR_GREATERTHAN, "").trim();
					int compare_height 	= Integer.parseInt(value_str);
					if ( actual_height > compare_height )
					{
						r = true;
					}
				}				
			}
			else if (condition_str.contains(CONDITION_NAME_SCREEN_DIAG_INCHES))
			{
				String statement_str = condition_str.replace(CONDITION_NAME_SCREEN_DIAG_INCHES, "").trim();
				// The diagonal size is parsed as a float, so decimal values such as "6.5" are
				// accepted, unlike in the width and height branches.
				float actual_height = ChameleonActivity.SCREEN_DIAG_INCHES;
				Log.d("test", "ScreenDiagInches:" + actual_height);
				
				if ( statement_str.contains(OPERATOR_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_EQUALS, "").trim();	
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height == compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_NOTEQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_NOTEQUALS, "").trim();
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height != compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_LESSTHAN_EQUALS, "").trim();	
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height <= compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN_EQUALS) )
				{
					String value_str 	= statement_str.replace(OPERATOR_GREATERTHAN_EQUALS, "").trim();
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height >= compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_LESSTHAN) )
				{
					String value_str 	= statement_str.replace(OPERATOR_LESSTHAN, "").trim();	
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height < compare_height )
					{
						r = true;
					}
				}
				else if ( statement_str.contains(OPERATOR_GREATERTHAN) )
				{
					String value_str 	= statement_str.replace(OPERATOR_GREATERTHAN, "").trim();
					float compare_height 	= Float.parseFloat(value_str);
					if ( actual_height > compare_height )
					{
						r = true;
					}
				}
				
			}
						
			return r;
		}
		
	}
	
	/**
	 * Needs context to be set first, because the default icon is decoded from its resources; both
	 * constructors assign context before calling init. The icon starts as the shared default, so
	 * it is not null before destroy.
	 */
	private void init()
	{
		this.resources = new ArrayList<String>();
		this.author    = new WidgetAuthor();

		if ( WidgetManifest.DEFAULT_ICON == null )
		{
			WidgetManifest.DEFAULT_ICON = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_widget_icon);
		}
		
		this.icon = WidgetManifest.DEFAULT_ICON;
	}
	

	/**
	 * Leaves nevercache false, so icons go through the cache path.
	 */
	public WidgetManifest( Context context )
	{
		this.context 	 = context;
		this.entrypoints = new ArrayList<EntryPoint>();
		this.init();
	}
	
	public WidgetManifest( Context context, boolean nevercache )
	{
		this.context 	 = context;
		this.nevercache  = nevercache;
		this.entrypoints = new ArrayList<EntryPoint>();
		this.init();
	}
	
	/**
	 * urlPath is baseURL and url joined with no separator added, so one of them must supply the
	 * slash: "w/" plus "icon.png" gives "w/icon.png", but "w" plus "icon.png" gives "wicon.png".
	 */
	public void loadLargeIcon( String url )
	{
		final String urlPath = baseURL + url;
		
		// Cached path: look for the local cache file, try to fill it from a bundled asset when it
		// is missing, and download into that same path only if it is still missing, so later loads
		// find it on disk.
		if ( this.nevercache == false )
		{
			CacheUtils cache_utils = new CacheUtils( this.context );
			String filePath = cache_utils.urlToLocalFile(url, guid, this.baseURL);
			File file = new File( filePath );
			if ( file.exists() == false )
			{
				cache_utils.copyAsset( cache_utils.urlToAssetFile(url, guid, this.baseURL) );
			}
			Log.d(TAG, "cache loadLargeIcon:" + filePath + ":" + file.exists());
			
			// Checked again because copyAsset may have just created the file.
			if ( file.exists() == false )
			{
				// The download is asynchronous, so this method returns with the default icon still
				// set; the icon is replaced only when the callback runs, and on error it stays the
				// default.
				WebUtils.asyncDownload
				(
					urlPath,
					filePath,
					new WebUtils.Listener()
					{
						@Override
						public void onDownloadComplete(String pathToFile)
						{
							// A null context means destroy has already run, so no new bitmap is
							// attached to a released manifest.
							if ( context == null )
							{
								return;
							}
							icon = BitmapFactory.decodeFile(pathToFile);
						}

						@Override
						public void onDownloadError()
						{
						}
					}
				);
			}
			else
			{
				// When the file exists the icon is decoded on the calling thread before the method
				// returns.
				this.icon = BitmapFactory.decodeFile(filePath);
			}		
			
			// Releases the CacheUtils instance once the lookup and copy are done; the download
			// callback does not use it.
			if ( cache_utils != null )
			{
				cache_utils.destroy();
			}
		}
		else
		{
			// Uncached path: a download runs on every call, into a temp file named after guid, so
			// nothing from it persists between loads.
			final File temp = FileUtils.getTempFolder(this.context);
			final File file = new File( temp, this.guid + "_icon.png" );
			String filePath = file.getAbsolutePath();
			Log.d(TAG, "remote loadLargeIcon:" + filePath + ":" + file.exists() + ":" + urlPath);
			
			WebUtils.asyncDownload
			(
				urlPath,
				filePath,
				new WebUtils.Listener()
				{
					@Override
					public void onDownloadComplete(String pathToFile)
					{
						if ( context != null )
						{
							icon = BitmapFactory.decodeFile(pathToFile);
						}
						// The temp file is deleted whether or not the icon was decoded.
						file.delete();
					}

					@Override
					public void onDownloadError()
					{
					}
				}
			);
		}
	}

	public void destroy()
	{
		// the default icon is shared by all manifests and must stay usable
		if ( this.icon != null && this.icon != WidgetManifest.DEFAULT_ICON )
		{
			this.icon.recycle();
		}
		// Clearing context makes any download still pending skip decoding when its callback runs.
		this.icon    = null;
		this.context = null;
	}
}
