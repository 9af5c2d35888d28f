/*
 * Helpers that act on other installed packages: clearing the preferred activities of one fixed
 * package, and copying a launcher icon PNG out of an app's APK. extractIcon finds the icon's
 * resource entry name through a context created for the target package. It then looks for that
 * name inside the APK zip under a fixed list of resource folders and writes the first one it can
 * copy. Failures return false instead of throwing.
 */
package com.garvivex.android.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageUtils
{
	public static final String TAG = "ChameleonDebug.PackageUtils";
	
	private PackageUtils() {
	}

	public static void resetLauncher(Context context) {
		context.getPackageManager().clearPackagePreferredActivities ("com.velretia");
	}
	
	//extract icon to icon.png
	public static boolean extractIcon(Context context, String packageName, String destinationFolder, String activityName) {
		boolean found = false;
		// Skips the "android" system package without a lookup.
		if (packageName.equals("android")) {
			return found;
		}
		
		PackageInfo pi = null;

		try {
		    pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch(Exception e) {}
		if (pi == null) {
			return found;			
		}

		ApplicationInfo ai = pi.applicationInfo;
		ActivityInfo activityi = null;
		
		if (pi.activities != null) {			
			for (ActivityInfo info : pi.activities) {
				// contentEquals needs the full class name exactly as ActivityInfo.name reports it.
				if (info.name.contentEquals(activityName)) {
					activityi = info;
					break;
				}
			}
		}
		
		String pathToApkFile = ai.sourceDir;
		
		// An activity's own icon is used only when it is set; 0 means none, so the application
		// icon is kept.
		int resource_icon_id = ai.icon;
		if (activityi != null) {
			if (activityi.icon != 0) {
				resource_icon_id = activityi.icon;
			}
		}

		String icon = null;
		try {
			Context cc = context.getApplicationContext().createPackageContext(pi.packageName, Context.CONTEXT_IGNORE_SECURITY);
			Resources r = cc.getResources();
			icon = r.getResourceEntryName(resource_icon_id);
		} catch (Exception e) {}

		if(icon == null) {			
			return found;			
		}

		// Folders are tried in this order, so hdpi is preferred; an entry name "ic_launcher" is
		// first looked for as "res/drawable-hdpi/ic_launcher.png".
		String[] res = {"res/drawable-hdpi/", "res/mipmap-hdpi/", "res/drawable-xhdpi/", "res/mipmap-xhdpi/", "res/drawable-mdpi/", "res/drawable-ldpi/", "res/mipmap-mdpi/", "res/drawable-nodpi/"};
		ZipFile zip = null;

		try {
			zip = new ZipFile(pathToApkFile);
		} catch (Exception e) {}

		if (zip == null) {
			return found;			
		}

		for (int i = 0; i < res.length; i++) {
			ZipEntry ze = zip.getEntry(res[i]+icon+".png");
			if (ze != null) {
				found = true;
				
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					File folder = new File(destinationFolder);
					File outputFile = new File(folder, "icon.png");
					fos = new FileOutputStream(outputFile);
					is = zip.getInputStream(ze);
					byte[] buffer = new byte[1024];
					int len;

					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.close();
					is.close();
				} catch (Exception e) {
					// A failed copy clears found and the loop moves on to the next folder; each
					// attempt overwrites destinationFolder/icon.png.
					found = false;
				} finally {
					closeQuietly(fos);
					closeQuietly(is);
				}

				if (found) {
					closeQuietly(zip);
					return found;					
				}						
			}		
		}
		closeQuietly(zip);
		return found;
	}	

	/**
	 * Closes c if it is non-null and ignores any exception, so cleanup cannot change the caller's
	 * result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {}
		}
	}

}
