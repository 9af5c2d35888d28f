/*
 * Wraps a resolved launcher activity: initWith reads its label, versionCode, package and class
 * name, then its default icon, and getIcon produces bitmaps at requested sizes. Each generated
 * size is kept in cached_bitmaps. A default icon smaller than 72x72 is replaced either by a
 * high-density drawable loaded through reflection from the other app's resources, or by an icon
 * file that ExtractIconRunnable extracts and decodes on the ThreadPool. The runnable swaps in the
 * new icon under the object lock, clears the size cache and then notifies the single Listener so
 * callers can ask again.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.PackageUtils;
import com.garvivex.android.utils.ThreadPool;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class LaunchableActivityIntent implements Launchable
{
	/**
	 * Minimum side in pixels for a default icon to be scaled directly; smaller ones trigger the
	 * high-density or on-disk lookup, and non-bitmap drawables are rendered at this size.
	 */
	public static final int ICON_MIN_HEIGHT = 72;
	public static final int ICON_MIN_WIDTH = 72;
	/**
	 * Reflected Resources.getDrawableForDensity, resolved once on API 15 and up and shared by
	 * every instance; canUseICSMethod becomes true only when that lookup succeeds.
	 */
	private static Method getDrawableForDensity;
	private static boolean canUseICSMethod = false;
	
	public static interface Listener
	{
		public void onApplicationIconUpdated();
	}
	
	private String cached_title = "";
	public BitmapDrawable icon;
	public int version = 0;
	private ResolveInfo info;
	private PackageManager package_manager;
	private String name = "";
	private String package_name = "";
	private File icon_file;
	/**
	 * Set while an extraction task is queued so that repeated getIcon calls submit only one; the
	 * task resets it.
	 */
	private boolean marked_for_extraction = false;
	/**
	 * Once true, the current icon is scaled whatever its size, which keeps getIcon from asking for
	 * extraction again.
	 */
	private boolean icon_extracted = false;
	private Listener listener;
	/**
	 * Holds one scaled bitmap per requested width and height, matched exactly by getCachedIcon;
	 * destroy sets it to null and addCachedBitmap recreates it.
	 */
	private ArrayList<Bitmap> cached_bitmaps = new ArrayList<Bitmap>();
	
	public LaunchableActivityIntent()
	{
		
	}
	
	public LaunchableActivityIntent(ResolveInfo info, PackageManager package_manager)
	{
		this();
		initWith(info,package_manager);
	}
	
	/**
	 * Metadata and icon load only when both arguments are non-null; otherwise just the references
	 * are stored and the name fields stay empty. Metadata must come first because
	 * populateBasicIcon builds the component name from package_name and name.
	 */
	public void initWith(ResolveInfo info, PackageManager package_manager)
	{
		this.info = info;
		this.package_manager = package_manager;
		
		if(info != null && package_manager != null)
		{
			populateBasicMetaData();
			populateBasicIcon();
		}
	}
	
	/**
	 * True only for the same package and activity class with a strictly greater versionCode, e.g.
	 * 12 against 11; a null argument or equal versions give false.
	 */
	public boolean isNewerVersionOf(LaunchableApp info)
	{
		if(info != null)
		{
			if(package_name.equals(info.getPackageName()) && name.equals(info.getName()))
			{
				if(version > info.version)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Takes over another entry's data and resets the extraction state and size cache, so the next
	 * getIcon rescales from the new icon. Deleting the old icon file and nulling icon_file makes
	 * the next lookup build a path under the new version.
	 */
	public synchronized void replace(LaunchableApp info)
	{
		if(info != null)
		{
			icon = info.icon;
			this.info = info.getResolveInfo();
			name = info.getName();
			package_name = info.getPackageName();
			cached_title = info.getLabel();
			version = info.version;
			marked_for_extraction = false;
			icon_extracted = false;
			cached_bitmaps.clear();
			if(icon_file != null)
			{
				FileUtils.deleteFolder(icon_file.getAbsolutePath());
			}
			icon_file = null;
		}
	}
	
	/**
	 * Deletes the on-disk icon and drops references; clearing the listener means a pending
	 * extraction task notifies no one.
	 */
	public synchronized void destroy()
	{
		if(icon_file != null)
		{
			FileUtils.deleteFolder(icon_file.getAbsolutePath());
		}
		
		if(icon != null)
		{
			icon = null;
		}
		
		if(cached_bitmaps != null)
		{
			for(Bitmap icon : cached_bitmaps)
			{
			}
			cached_bitmaps.clear();
			cached_bitmaps = null;
		}
		
		info = null;
		icon_file = null;
		listener = null;
	}
	
	private void populateBasicMetaData()
	{
		try
		{
			// The label falls back to the activity class name, then to the not_found string
			// resource.
			CharSequence cached_title = info.loadLabel(package_manager);
			if(cached_title == null)
			{
				cached_title = info.activityInfo.name;
			}
			if(cached_title == null)
			{
				cached_title = Resources.getString(R.string.not_found);
			}
			if(cached_title != null)
			{
				this.cached_title = cached_title.toString();
			}
			
			
			// If the package is not found, the exception skips the assignments below, so version,
			// package_name and name keep their earlier values.
			PackageInfo p_info = package_manager.getPackageInfo(info.activityInfo.applicationInfo.packageName, 0);
			version = p_info.versionCode;
			
			package_name = info.activityInfo.applicationInfo.packageName;
			name = info.activityInfo.name;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	private void populateBasicIcon()
	{
		Drawable icon = null;
		try
		{
			// Needs package_name and name from populateBasicMetaData; if the activity cannot be
			// found, the application icon is used instead.
			icon = package_manager.getActivityIcon(getComponentName());
		} catch (PackageManager.NameNotFoundException e)
		{
			icon = package_manager.getApplicationIcon(info.activityInfo.applicationInfo);
			e.printStackTrace();
		}
		
		if(icon != null)
		{
			try
			{
				// A drawable of another type throws ClassCastException here, which is handled by
				// rendering it below.
				this.icon = (BitmapDrawable)icon;
			}
			catch(Exception e)
			{
				// Not a bitmap drawable: render it onto a bitmap of the minimum icon size
				Bitmap b = Bitmap.createBitmap(ICON_MIN_WIDTH, ICON_MIN_HEIGHT, Bitmap.Config.ARGB_8888); 
				Canvas c = new Canvas(b);
				icon.setBounds(0, 0, ICON_MIN_WIDTH, ICON_MIN_HEIGHT);
				icon.draw(c);
				this.icon = new BitmapDrawable(b);
			}
		}
		else
		{
			// An empty drawable has no bitmap, so getIcon treats it as missing and looks for a
			// better icon.
			this.icon = new BitmapDrawable();
		}
	}
	
	public String getPackageName()
	{
		return package_name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public ComponentName getComponentName()
	{
		return new ComponentName(package_name,name);
	}
	
	public ResolveInfo getResolveInfo()
	{
		return info;
	}
	
	public Intent getLaunchIntent()
	{
		return null;
	}
	
	@Override
	public Bitmap getSizedIcon(Context context, int width, int height, boolean usecache)
	{
		// usecache is not consulted; getIcon always checks the per-size cache first.
		return getIcon(context,width,height);
	}
	
	@Override
	public String getLabel()
	{
		return cached_title;
	}
	
	@Override
	public JSONObject toJSON()
	{
		return null;
	}
	
	@Override
	public IconGrid.ListItem getDropAs()
	{
		return this;
	}
	
	@Override
	public boolean hasDropIntent()
	{
		return false;
	}
	
	@Override
	public Intent getDropIntent()
	{
		return null;
	}
	
	@Override
	public int getDropIntentRequestCode()
	{
		return -1;
	}
	
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void addListener(Listener value)
	{
		this.listener = value;
	}
	
	protected void dispatchOnApplicationIconUpdated()
	{
		if(listener != null)
		{
			listener.onApplicationIconUpdated();
		}
	}
	
	/**
	 * Builds the path files root/apps/package/activity class/versionCode/icon.png, creating one
	 * directory level at a time because mkdir does not create parents. Only the path is set here;
	 * the file itself is not created.
	 */
	private void generateIconFile(Context context)
	{
		File files_dir = FileUtils.getRootFolder(context);
		File apps_dir = new File(files_dir,"apps");
		if(!apps_dir.exists())
		{
			apps_dir.mkdir();
		}
		
		File app_dir = new File(apps_dir,package_name);
		if(!app_dir.exists())
		{
			app_dir.mkdir();
		}
		
		File nameDir = new File(app_dir,name);
		if(!nameDir.exists())
		{
			nameDir.mkdir();
		}
		
		File activDir = new File(nameDir,String.valueOf(version));
		if(!activDir.exists())
		{
			activDir.mkdir();
		}
		
		icon_file = new File(activDir,"icon.png");
		ChameleonActivity.log("APPS",activDir.getAbsolutePath());
	}
	
	/**
	 * Returns the first cached bitmap whose width and height both match exactly, or null; for
	 * example, a 48x48 entry does not satisfy a 96x96 request.
	 */
	protected Bitmap getCachedIcon(int width, int height)
	{
		if(cached_bitmaps != null)
		{
			for(Bitmap b : cached_bitmaps)
			{
				if(b != null)
				{
					if(b.getWidth() == width && b.getHeight() == height)
					{
						return b;
					}
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Synchronized against ExtractIconRunnable's update of icon and the flags. Trace for 48x48
	 * with a 36x36 default icon not yet extracted: there is no cache hit, and 36 < 72 skips the
	 * direct scale. The high-density drawable is tried next, and only if that fails is the small
	 * icon scaled up and an extraction queued.
	 */
	private synchronized Bitmap getIcon(Context context, int width, int height)
	{
		Bitmap generated_icon = getCachedIcon(width,height);
		
		if(generated_icon == null)
		{
			boolean foundIconUsingICSMethod = false;
			
			if(Build.VERSION.SDK_INT >= 15)
			{
				if(getDrawableForDensity == null)
				{
					try 
					{
						getDrawableForDensity = android.content.res.Resources.class.getMethod("getDrawableForDensity", int.class, int.class);
						canUseICSMethod = true;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			// This is the direct scale, used when the icon is already extracted or at least 72x72
			// on both sides; the flag is set here too so the fallback block is skipped.
			if(icon != null && icon.getBitmap() != null && (icon_extracted || (icon.getBitmap().getWidth() >= ICON_MIN_WIDTH && icon.getBitmap().getHeight() >= ICON_MIN_HEIGHT)))
			{
				generated_icon = Bitmap.createScaledBitmap(icon.getBitmap(), width, height, true);
				foundIconUsingICSMethod = true;
			}
			else if(canUseICSMethod && getDrawableForDensity != null)
			{
				try 
				{
					// Load the high density icon from the other app's resources
					Context otherAppContext = context.getApplicationContext().createPackageContext(info.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
					android.content.res.Resources otherAppResources = otherAppContext.getResources();
					Object drawableObject = 
						getDrawableForDensity.invoke
						(
							otherAppResources, 
							info.activityInfo.getIconResource(), 
							DisplayMetrics.DENSITY_HIGH
						);
					
					if (drawableObject != null && drawableObject instanceof Drawable) 
					{
						Drawable drawable = (Drawable) drawableObject;
						
						// A PaintDrawable gets only its intrinsic size set, and icon keeps its
						// current value.
						if(drawable instanceof PaintDrawable)
						{
							PaintDrawable painter = (PaintDrawable)drawable;
					        painter.setIntrinsicWidth(width);
					        painter.setIntrinsicHeight(height);
						}
						else if(drawable instanceof BitmapDrawable)
						{
							BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					        // A bitmap without density is given DENSITY_HIGH as its target density
					        // before it becomes the icon.
					        if(bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) 
					        {
					            bitmapDrawable.setTargetDensity(DisplayMetrics.DENSITY_HIGH);
					        }
					        
					        icon = bitmapDrawable;
						}
						
						// Icon is null here only when it was null before and the drawable was not
						// a BitmapDrawable; the drawable is then rendered onto a 72x72 bitmap.
						if(icon == null)
						{
							Bitmap b = Bitmap.createBitmap(ICON_MIN_WIDTH, ICON_MIN_HEIGHT, Bitmap.Config.ARGB_8888); 
							Canvas c = new Canvas(b);
							drawable.setBounds(0, 0, ICON_MIN_WIDTH, ICON_MIN_HEIGHT);
							drawable.draw(c);
							icon = new BitmapDrawable(b);
						}
						
						generated_icon = Bitmap.createScaledBitmap(icon.getBitmap(), width, height, true);
						foundIconUsingICSMethod = true;
						// Marks the icon as extracted so that later sizes scale it without another
						// lookup.
						icon_extracted = true;
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			if(!foundIconUsingICSMethod)
			{
				Bitmap supplied_icon = icon != null ? icon.getBitmap() : null;
				
				// Repeats the direct-scale test for the cases where reflection was unavailable or
				// failed.
				if
				(
					supplied_icon != null 
					&& 
					(
						icon_extracted 
						||
						(
							supplied_icon != null && supplied_icon.getWidth() >= ICON_MIN_WIDTH && supplied_icon.getHeight() >= ICON_MIN_HEIGHT
						)
					)
				)
				{
					generated_icon = Bitmap.createScaledBitmap(supplied_icon, width, height, true);
				}
				else
				{
					// Until the background task replaces the icon, a scaled small icon or a blank
					// transparent bitmap of the requested size is returned and cached.
					if(icon_file == null)
					{
						generateIconFile(context);
					}
					
					if(supplied_icon != null)
					{
						generated_icon = Bitmap.createScaledBitmap(supplied_icon, width, height, true);
					}
					else
					{
						generated_icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					}
					
					// Reuse an already extracted icon file, otherwise extract it once in the background
					if(icon_file.exists())
					{
						// An existing icon file is only decoded, with no second extraction.
						ThreadPool.get().submit(new ExtractIconRunnable(context,false));
					}
					else if(!marked_for_extraction)
					{
						marked_for_extraction = true;
						ThreadPool.get().submit(new ExtractIconRunnable(context));
					}
				}
			}
			
			if(generated_icon != null)
			{
				addCachedBitmap( generated_icon );
			}
		}
		
		return generated_icon;
	}
	
	
	protected void addCachedBitmap(Bitmap icon)
	{
		if(cached_bitmaps == null)
		{
			cached_bitmaps = new ArrayList<Bitmap>();
		}
		
		cached_bitmaps.add(icon);
	}
	
	/**
	 * Called after a new icon is decoded so that every size is rescaled from it on the next
	 * request.
	 */
	protected void clearCachedBitmaps()
	{
		if(cached_bitmaps == null)
		{
			return;
		}
		for(Bitmap b : cached_bitmaps)
		{
		}
		cached_bitmaps.clear();
	}
	
	/**
	 * Runs on the ThreadPool: it optionally extracts the icon into the activity's version folder,
	 * decodes icon.png and installs it under the outer object's lock. icon_extracted is set even
	 * when decoding fails, so getIcon then scales whatever icon it has instead of queuing again.
	 */
	private class ExtractIconRunnable implements Runnable
	{
		private Context context = null;
		private boolean shouldExtract = true;
		
		public ExtractIconRunnable(Context context)
		{
			this.context = context;
		}
		
		public ExtractIconRunnable(Context context, boolean shouldExtract)
		{
			this.context = context;
			this.shouldExtract = shouldExtract;
		}
		
		@Override
		public void run()
		{
			if(context != null)
			{
				if(icon_file == null)
				{
					generateIconFile(context);
				}
				
				if(shouldExtract)
				{
					// Writes into icon_file's parent directory, passing the activity class name as
					// the last argument.
					PackageUtils.extractIcon(context,package_name,icon_file.getParent(), name);
				}
				
				Bitmap bmp = BitmapFactory.decodeFile(icon_file.getAbsolutePath());
				synchronized(LaunchableActivityIntent.this)
				{
					if(bmp != null)
					{
						icon = new BitmapDrawable(bmp);
						clearCachedBitmaps();
					}
					
					marked_for_extraction = false;
					icon_extracted = true;
				}
				// The listener is called after the lock is released, so it can call getSizedIcon
				// again and get a bitmap rescaled from the new icon.
				dispatchOnApplicationIconUpdated();
				ChameleonActivity.log("APPS","onIconExractionComplete() " + name + " ("+(bmp != null ? bmp.getWidth() + ", " + bmp.getHeight() : "false") + ") ");
			}
			
			// Drops the Context reference once the task has run.
			context = null;
		}
	}
	
}
