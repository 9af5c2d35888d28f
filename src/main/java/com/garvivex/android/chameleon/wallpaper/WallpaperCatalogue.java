/*
 * Keeps one shared catalogue of wallpapers, each with a square thumbnail. It loads the entries
 * from the app's "wallpapers" asset folder and from the "wallpapers" folder under the app's root
 * folder. Thumbnails are built by tasks on the ThreadPool, then posted to the handler, which
 * appends each entry and notifies the listeners on the thread that created the catalogue. An image
 * the user picks is rotated and downscaled, laid on an opaque background, saved as a PNG, and then
 * added the same way. Deleting asks for confirmation and is offered only for "local:" entries.
 * get(Context) must run before get(), and destroy() tears the instance down.
 */
package com.garvivex.android.chameleon.wallpaper;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.ChameleonGUID;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.ThreadPool;
import com.garvivex.android.utils.WallpaperUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class WallpaperCatalogue
{
	/**
	 * Created lazily by get(Context) and cleared by destroy(), so get() returns null outside that
	 * window.
	 */
	private static WallpaperCatalogue instance = null;
	private Context context = null;
	/**
	 * new Handler() binds to the Looper of the thread running init, so the catalogue must be
	 * created on a thread that has one; all appends and listener dispatches run there.
	 */
	private Handler handler;
	private ArrayList<Listener> listeners;
	/**
	 * Changed by posted append runnables and by deleteWallpaper; getWallpapers hands out copies,
	 * while listeners receive this live list.
	 */
	private ArrayList<CatalogueWallpaperInfo> wallpapers;
	/**
	 * Null means no explicit choice; getSelectedWallpaper then falls back to the first entry.
	 */
	private CatalogueWallpaperInfo selected_wallpaper;
	private ThreadPool pool;
	/**
	 * Makes refreshWallpapers queue its loads once per instance, even when the asset listing
	 * failed.
	 */
	private boolean refreshed = false;
	private static Bitmap wallpaperThumbShadow = null;

	public final static int WALLPAPER_THUMB_SIZE_DIP = 100;
	public final static int WALLPAPER_THUMB_SIZE_PHONE_DIP = 50;
	/**
	 * Pixel side of the square bitmap each thumbnail is drawn into; it must be positive before any
	 * add task runs, because Bitmap.createBitmap rejects a zero size.
	 */
	public static int WALLPAPER_THUMB_SIZE;
	
	public final static int WALLPAPER_THUMB_ONLY_SIZE_DIP = 80;
	public final static int WALLPAPER_THUMB_ONLY_SIZE_PHONE_DIP = 40;
	/**
	 * Pixel size passed to the bitmap loaders and used as the crop target for a thumbnail.
	 */
	public static int WALLPAPER_THUMB_ONLY_SIZE;
	
	public final static int WALLPAPER_SELECTED_STROKE_WIDTH_DIP = 4;
	public static int WALLPAPER_SELECTED_STROKE_WIDTH;

	/**
	 * Posted one second after a user-added wallpaper is appended, and removed in onDestroy.
	 */
	protected Runnable newWallpaperToastRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Toast.makeText(context,Resources.getString(context,R.string.wallpaper_added),Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Posted four seconds after an add starts and removed when the new entry arrives, so the
	 * "still adding" message only shows while the add is running.
	 */
	protected Runnable stillAddingWallpaperToastRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Toast.makeText(context,Resources.getString(context,R.string.wallpaper_adding_still),Toast.LENGTH_LONG).show();
		}
	};
	
	public static interface Listener
	{
		public void onCatalogueChanged(ArrayList<CatalogueWallpaperInfo> wallpapers);
		public void onWallpaperAdded();
		public void onWallpaperDeleted();
	}
	
	private WallpaperCatalogue(Context context)
	{
		this.context = context;
		init();
	}
	
	/**
	 * Ignores null values and any listener already registered (compared with equals through
	 * indexOf).
	 */
	public void addListener(Listener value)
	{
		if(value != null && listeners.indexOf(value) == -1)
		{
			listeners.add(value);
		}
	}
	
	public void removeListener(Listener value)
	{
		if(value != null && listeners.indexOf(value) != -1)
		{
			listeners.remove(value);
		}
	}
	
	/**
	 * Hands listeners the live list rather than a copy, so they should not modify it.
	 */
	protected void dispatchOnCatalogueChanged()
	{
		for(Listener listener : listeners)
		{
			if(listener != null)
			{
				listener.onCatalogueChanged(wallpapers);
			}
		}
	}
	
	protected void dispatchOnWallpaperDeleted()
	{
		for(Listener listener : listeners)
		{
			if(listener != null)
			{
				listener.onWallpaperDeleted();
			}
		}
	}
	
	protected void dispatchOnWallpaperAdded()
	{
		for(Listener listener : listeners)
		{
			if(listener != null)
			{
				listener.onWallpaperAdded();
			}
		}
	}
	
	/**
	 * Only the context from the first call is kept, and later contexts are ignored. There is no
	 * synchronization, so call this from a single thread.
	 */
	public static WallpaperCatalogue get(Context context)
	{
		if(instance == null)
		{
			instance = new WallpaperCatalogue(context);
		}
		return instance;
	}

	public static WallpaperCatalogue get()
	{
		return instance;
	}

	/**
	 * Entries are appended only as each task finishes, so the list order follows completion order,
	 * not submission order. Index 0 therefore isn't fixed to a particular wallpaper.
	 */
	public void refreshWallpapers()
	{
		if( !refreshed )
		{
			//assets wallpapers
			String[] wallpapers = null;
			try
			{
				wallpapers = context.getAssets().list("wallpapers");
			}			
			catch(Exception e)
			{
				// A listing failure skips only the asset wallpapers; user wallpapers are still
				// loaded below.
				e.printStackTrace();
			}
			if( wallpapers != null )
			{
				
				for(int i=0;i<wallpapers.length;i++)
				{
					// The "asset:" prefix steers AddWallpaperToCatalogueRunnable to the asset
					// loader.
					pool.submit( new AddWallpaperToCatalogueRunnable(context,"asset:wallpapers/"+wallpapers[i],false) );
				}
			}
			
			//load user wallpapers
			loadUserWallpapers();
			
			refreshed = true;
		}
	}

	public void addBitmapToWallpaperCatalogue(Uri value)
	{
		// Shows the first notice at once. The follow-up toast fires after 4000 ms unless the new
		// entry is appended first.
		Toast.makeText(context,Resources.getString(context,R.string.wallpaper_adding),Toast.LENGTH_LONG).show();
		handler.postDelayed(stillAddingWallpaperToastRunnable,4000);
		
		pool.submit(new AddBitmapToWallpapersFolderRunnable(value));
	}
	
	public boolean canRemoveWallpaper(CatalogueWallpaperInfo wallpaper)
	{
		// Assumes resid is non-null; any resid containing "local:" counts as removable.
		return wallpaper.resid.indexOf("local:")!=-1;
	}
	
	/**
	 * Entries without "local:" get an OK-only dialog that explains why they can't be removed.
	 * Local entries get Cancel and Delete, and Delete calls deleteWallpaper. used_in_dashboard
	 * chooses which message variant is shown.
	 */
	public void removeWallpaper(final CatalogueWallpaperInfo wallpaper)
	{
		if( wallpaper != null )
		{
			boolean app_wallpaper = true, used_in_dashboard = false;
			if( wallpaper.resid.indexOf("local:") != -1 )
			{
				app_wallpaper = false;
			}
			Model model = Model.get(context);
			User current_user = model.getCurrentUser();
			if( current_user != null )
			{
				ArrayList<Dashboard> dashboards = current_user.getDashboards();
				if( dashboards != null )
				{
					Iterator<Dashboard> iterator = dashboards.iterator();
					Dashboard dashboard;
					while(iterator.hasNext())
					{
						dashboard = iterator.next();
						// Compares each of the current user's dashboard wallpaper sources with
						// this resid and stops at the first match.
						if( dashboard.getWallpaper().src.equals(wallpaper.resid) )
						{
							used_in_dashboard = true;
							break;
						}
					}
				}
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			alert.setTitle(Resources.getString(context,R.string.delete_wallpaper_title));

			if( !app_wallpaper )
			{
				String message = Resources.getString(context,(used_in_dashboard)?R.string.delete_wallpaper_confirm_used:R.string.delete_wallpaper_confirm);
				alert.setMessage(message);
				alert.setNegativeButton(Resources.getString(context,R.string.cancel),new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{ 
						
					}
				});
	
				alert.setPositiveButton(Resources.getString(context,R.string.delete),new DialogInterface.OnClickListener()
				{				
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						deleteWallpaper(wallpaper); 
					}
				});
			}
			else
			{
				String message = Resources.getString(context,(used_in_dashboard)?R.string.delete_wallpaper_used:R.string.delete_wallpaper_resource);
				alert.setMessage(message);
				alert.setPositiveButton(Resources.getString(context,R.string.ok),new DialogInterface.OnClickListener()
				{				
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{

					}
				});
				
			}
			alert.show();
		}
	}

	public void setSelectedWallpaper(CatalogueWallpaperInfo wallpaper)
	{		
		this.selected_wallpaper = wallpaper;		
	}
	
	/**
	 * Linear scan comparing resids with equals; entries with a null resid never match.
	 */
	public boolean wallpaperExists(String wallpaper)
	{
		boolean result = false;

		for(CatalogueWallpaperInfo wallpaperInfo : wallpapers)
		{
			if( wallpaperInfo.resid != null && wallpaperInfo.resid.equals(wallpaper) )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Null while the catalogue is still empty; index 0 is whichever entry was appended first.
	 */
	public CatalogueWallpaperInfo getDefaultWallpaper()
	{
		return this.wallpapers.isEmpty() ? null : this.wallpapers.get(0);
	}
	
	/**
	 * Keeps scanning after a hit, so with duplicate resids the last match wins. No match leaves
	 * the current selection unchanged.
	 */
	public void setSelectedWallpaper(String wallpaper)
	{		
		for(CatalogueWallpaperInfo wallpaperInfo : wallpapers)
		{
			if( wallpaperInfo.resid != null && wallpaperInfo.resid.equals(wallpaper) )
			{
				this.setSelectedWallpaper(wallpaperInfo);
			}
		}
	}

	/**
	 * The fallback to the first entry isn't stored, so it follows whatever entry is at index 0 at
	 * the time of the call.
	 */
	public CatalogueWallpaperInfo getSelectedWallpaper()
	{
		CatalogueWallpaperInfo result = this.selected_wallpaper;
		if( result == null && this.wallpapers.size() > 0 )
		{
			result = getWallpapers().get(0);
		}
		return result;		
	}
	
	/**
	 * The list is a copy, but the entries in it are the same objects as in the catalogue.
	 */
	public ArrayList<CatalogueWallpaperInfo> getWallpapers()
	{
		return new ArrayList<CatalogueWallpaperInfo>(this.wallpapers);
	}

	/**
	 * Does nothing when no instance exists; afterwards get(Context) builds a fresh one.
	 */
	public static void destroy()
	{
		if( instance != null )
		{
			instance.onDestroy();
			instance = null;
		}
	}	

	private void init()
	{
		handler = new Handler();
		listeners = new ArrayList<Listener>();
		wallpapers = new ArrayList<CatalogueWallpaperInfo>();
		pool = ThreadPool.get();
	}
	
	/**
	 * Submits each file's plain name as a resource. A missing or empty folder adds nothing.
	 */
	protected void loadUserWallpapers()
	{
		File folder = FileUtils.getRootFolder(context);
		final File wallpapersFolder = new File(folder+"/wallpapers");		
		if(wallpapersFolder.exists())
		{
			File[] files = wallpapersFolder.listFiles();
		    if( files != null&&files.length > 0)
		    {
		    	for( File file : files )
		    	{
		    		//load thumb
		    		pool.submit(new AddWallpaperToCatalogueRunnable(context,file.getName(),false));
		    	}
		    }
		}
	}	
	
	/**
	 * If the selected entry is removed, the selection moves to the entry before it. For example,
	 * deleting the selection at index 3 selects index 2, while deleting it at index 0 gives -1,
	 * which leaves the selection null so getSelectedWallpaper falls back to the new first entry.
	 */
	protected void deleteWallpaper(CatalogueWallpaperInfo wallpaper)
	{
		boolean select_last = false;
		if( selected_wallpaper == wallpaper )
		{
			select_last = true;
			selected_wallpaper = null;
		}
		int select_last_index = -1;
		if( select_last )
		{
			select_last_index = (wallpapers.indexOf(wallpaper)-1);
		}
		if( select_last_index > -1 && select_last_index < wallpapers.size() )
		{
			selected_wallpaper = wallpapers.get(select_last_index);
		}
		// The entry is taken out before the file delete is tried. If the delete fails, the entry
		// is re-appended at the end of the list and the selection change above stays in place.
		wallpapers.remove(wallpaper);
		File folder = FileUtils.getRootFolder(context);
		final File wallpaper_file = new File(folder+"/wallpapers/"+wallpaper.resid);		
		boolean deleted = wallpaper_file.delete();
		if( !deleted )
		{
			wallpapers.add(wallpaper);
			Toast.makeText(context,Resources.getString(context,R.string.delete_wallpaper_fail),Toast.LENGTH_LONG).show();
		}
		else
		{
			dispatchOnCatalogueChanged();
			dispatchOnWallpaperDeleted();
			// Released only after the listeners have seen the updated list.
			wallpaper.destroy();
		}
	}

	/**
	 * Pool tasks may still be running afterwards; they check for a null handler or list and then
	 * drop their result.
	 */
	protected void onDestroy()
	{
		context = null;
		if( wallpapers != null )
		{
			for(CatalogueWallpaperInfo wallpaper_info : wallpapers )
			{
				wallpaper_info.destroy();
			}
		}
		handler.removeCallbacks(newWallpaperToastRunnable);		
		handler.removeCallbacks(stillAddingWallpaperToastRunnable);
		handler = null;
		wallpapers = null;
		selected_wallpaper = null;
		pool = null;
		// The listener list is emptied but kept, so late add and remove calls don't fail.
		listeners.clear();
	}

	/** Add a wallpaper */
	public class AddWallpaperToCatalogueRunnable implements Runnable
	{
		public String wallpaperResource = "";
		public boolean newWallpaper = false;
		private Context context = null;		
		
		public AddWallpaperToCatalogueRunnable(Context context,String wallpaper,boolean isNew)
		{
			this.context = context;
			this.wallpaperResource = wallpaper;
			this.newWallpaper = isNew;
		}

		/**
		 * Runs on a pool thread, or inline from the save task. An empty resource name does
		 * nothing.
		 */
		public void run()
		{


			if( wallpaperResource.length() > 0 )
			{
				Bitmap thumbnail = null;

				// "local:" names are read from the root folder's wallpapers directory. "asset:"
				// names and all other names go through the same asset loader.
				if( wallpaperResource.indexOf("local:") != -1 )
				{					
					File folder = FileUtils.getRootFolder(context);
					
					File wallpaperFile = new File(folder+"/wallpapers/"+wallpaperResource);
					if( wallpaperFile.exists() )
					{
						//load thumb
						thumbnail = BitmapUtils.loadScaledBitmapFromFile(wallpaperFile, WallpaperCatalogue.WALLPAPER_THUMB_ONLY_SIZE);
					}
				}
				else if( wallpaperResource.indexOf("asset:") != -1 )
				{
					thumbnail = BitmapUtils.loadScaledBitmapFromAssets(context, wallpaperResource, WALLPAPER_THUMB_ONLY_SIZE);
				}
				else
				{
					thumbnail = BitmapUtils.loadScaledBitmapFromAssets(context, wallpaperResource, WALLPAPER_THUMB_ONLY_SIZE);
				}

				if( thumbnail != null )
				{
					// The source rectangle comes from WallpaperUtils for the thumbnail-only size
					// and is scaled into a WALLPAPER_THUMB_SIZE square on black, so any area the
					// crop leaves uncovered stays black.
					Rect source = WallpaperUtils.getAspectRatioCenteredCrop(thumbnail.getWidth(),thumbnail.getHeight(),WALLPAPER_THUMB_ONLY_SIZE, WALLPAPER_THUMB_ONLY_SIZE);
					Rect destination = new Rect();
					destination.top = 0;
					destination.left = 0;
					destination.bottom = WallpaperCatalogue.WALLPAPER_THUMB_SIZE;
					destination.right = WallpaperCatalogue.WALLPAPER_THUMB_SIZE;

					Bitmap resized_thumb = Bitmap.createBitmap(WallpaperCatalogue.WALLPAPER_THUMB_SIZE,WallpaperCatalogue.WALLPAPER_THUMB_SIZE, Bitmap.Config.ARGB_8888); 
					Canvas canvas = new Canvas(resized_thumb);
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
					p.setFilterBitmap(true);

					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(thumbnail, source, destination, p);
			
					thumbnail = resized_thumb;
				}

				// A null thumbnail, such as a missing file or a failed load, still produces an
				// entry, just with no bitmap.
				CatalogueWallpaperInfo wallpaperInfo = new CatalogueWallpaperInfo("Wallpaper",wallpaperResource,thumbnail);				
				final CatalogueWallpaperInfo addedWallpaper = wallpaperInfo;
				final Handler catalogueHandler = handler;
				// A null handler means the catalogue was destroyed, so the entry is dropped.
				if( catalogueHandler == null )
				{
					return;
				}

				// Listeners are always notified through the handler, on the thread that created
				// the catalogue. The entry is appended there as well, so only that thread changes
				// the list.
				catalogueHandler.post(new Runnable()
				{						
					@Override
					public void run()
					{
						// The list is null once onDestroy has run before this posted task
						// executes.
						if( wallpapers == null )
						{
							return;
						}
						wallpapers.add(addedWallpaper);
						dispatchOnCatalogueChanged();

						//display toast with added message
						if( newWallpaper )
						{
							catalogueHandler.removeCallbacks(stillAddingWallpaperToastRunnable);
							catalogueHandler.postDelayed(newWallpaperToastRunnable,1000);
						}
					}
				});
			}
			

		}
	}

	public class AddBitmapToWallpapersFolderRunnable implements Runnable
	{
		public Bitmap bitmap = null;
		public Uri bitmapUri = null;

		public AddBitmapToWallpapersFolderRunnable(Uri value)
		{
			this.bitmapUri = value;
		}

		/**
		 * Steps: read the image's orientation, decode the image, rotate and scale it, flatten its
		 * transparency, save it as a PNG, add it to the catalogue, then notify listeners. Any
		 * exception turns into an error toast.
		 */
		public void run()
		{
			try
			{
				ContentResolver cr = context.getContentResolver();
				int orientation = 0;
				
				Cursor cur = cr.query(bitmapUri,new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
				if( cur.getCount() > 0 )
				{
					cur.moveToFirst();
					
					// Orientation is in degrees, and it stays 0 when the query returns no rows.
					orientation = cur.getInt(0);
				}
				cur.close();

				Bitmap bitmap = BitmapUtils.loadBitmapFromUri(bitmapUri);
				if( bitmap != null )
				{
					File folder = FileUtils.getRootFolder(context);
					
					final File wallpapersFolder = new File(folder+"/wallpapers");
					if( !wallpapersFolder.exists() )
					{
						wallpapersFolder.mkdirs();
					}

					String wallpaperName = ChameleonGUID.generateLocalGUID();
					File wallpaperFile = new File(wallpapersFolder+"/"+wallpaperName);
					// Example: with a screen maximum of 2560 the cap is 2048. A 4000x3000 image
					// with orientation 90 gets scale 0.512 and is rotated about its centre, giving
					// about 1536x2048.
					int max = Math.min(2048, ChameleonActivity.getMaxScreenDimension());
					int bmax = Math.max(bitmap.getWidth(), bitmap.getHeight());

					if( bmax > max || orientation != 0 )
					{
						float scale = (bmax > max) ? (float)max / (float)bmax : 1f;
						Matrix matrix = new Matrix();
						matrix.setRotate(orientation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

					// Transparent pixels are laid over an opaque dark fill, so the saved PNG
					// carries no see-through areas.
					if( bitmap.hasAlpha() )
					{
						ChameleonActivity.log("WALLPAPER", "Adding opaque background");
						Bitmap buffer = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(buffer);
						Paint paint = new Paint();
	
						paint.setColor(0xFF343640);
						canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
						canvas.drawBitmap(bitmap, 0, 0, null);
						bitmap = buffer;
					}
					
					// PNG is lossless, so the quality value of 100 has no effect. The finally
					// block closes the stream even if compress throws.
					FileOutputStream fos = new FileOutputStream(wallpaperFile);
					try
					{
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					}
					finally
					{
						fos.close();
					}

					// Runs synchronously on this pool thread and posts the append to the handler
					// ahead of dispatchOnWallpaperAdded, so the entry is appended before it fires.
					// isNew=true swaps the pending "still adding"
					// toast for the "added" one.
					AddWallpaperToCatalogueRunnable add_wallpaper_runnable = new AddWallpaperToCatalogueRunnable(context,wallpaperFile.getName(),true);

					add_wallpaper_runnable.run();
					
					final Handler catalogueHandler = handler;
					if( catalogueHandler != null )
					{
						catalogueHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								dispatchOnWallpaperAdded();
							}
						});
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				final String message = Resources.getString(R.string.wallpaper_added_error)+": "+e.getMessage();
				final Handler errorHandler = handler;
				if( errorHandler != null )
				{
					errorHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if( context != null )
							{
								Toast.makeText(context,message,Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		}
	}
}
