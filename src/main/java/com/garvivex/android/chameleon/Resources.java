/*
 * Resolves strings, bitmaps and drawables from Android resources. Methods that take no Context use
 * a single static Context, which setContext installs and destroy clears, and they fall back to an
 * empty string or a placeholder bitmap when it is null. Overloads that take a Context use the one
 * passed in. getBitmapSequence loads numbered drawables by name and can redraw each one through a
 * matrix.
 */
package com.garvivex.android.chameleon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.velretia.R;

import java.util.Locale;

/**
 * Referencing resources
 */

public class Resources {
	/**
	 * Shared across the process: every method without a Context parameter reads this field, so
	 * setContext must run before any of them.
	 */
	private static Context context = null;
    private static Bitmap MUSIC_SONG_LIST_MASK=null;
	private static Locale locale;

	public static void setContext(Context value) {
		context = value;
	}

	public static void destroy(){
		context = null;
	}

	public static void setLocale(Locale value){
		locale=value;

	}

	/**
	 * Reads the language from the context's current configuration, not from the locale field.
	 */
	public static String getLanguage(){
		if(context!=null){
			return context.getResources().getConfiguration().locale.getLanguage();
		}else{
			return "";
		}
	}

    public static Bitmap getBitmap(Context context, int resourceid){
        Bitmap r=null;
        BitmapDrawable bd = getBitmapDrawable(context,resourceid);
        if(bd!=null){
            r=bd.getBitmap();
        }
        return r;
    }

	/**
	 * With no context set, this returns a new blank 10x10 ARGB bitmap instead of null.
	 */
	public static Bitmap getBitmap(int resourceid) {
		if(context!=null) {
			return getBitmapDrawable(context, resourceid).getBitmap();
		}else{
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	}

    public static Bitmap getMusicSongListMaskBitmap(){
        // The first result is cached for the life of the class. If this runs before setContext, it
        // caches the 10x10 placeholder, and later calls keep returning it.
        if(MUSIC_SONG_LIST_MASK==null){
            MUSIC_SONG_LIST_MASK =getBitmap(R.drawable.music_song_list_mask);
        }
        return MUSIC_SONG_LIST_MASK;
    }

    public static BitmapDrawable getBitmapDrawable(Context context,int resourceid){
        BitmapDrawable r = null;
		android.content.res.Resources ref = context.getResources();
        // The cast throws ClassCastException if the resource is not a bitmap drawable. A
        // nine-patch, for example, needs the getter below.
        r = (BitmapDrawable) ref.getDrawable(resourceid);
        return r;
    }

	public static NinePatchDrawable getNinePatchDrawable(Context context,int resourceid){
		NinePatchDrawable r = null;
		android.content.res.Resources resources = context.getResources();
		r = (NinePatchDrawable)resources.getDrawable(resourceid);
		return r;
	}

	public static Drawable getDrawable(Context context,int resourceid){
		android.content.res.Resources resources = context.getResources();
		return resources.getDrawable(resourceid);
	}

	public static Bitmap[] getBitmapSequence(Context context,String name_pattern,int start, int end,Matrix matrix){

		// The range is inclusive. Start 1 and end 3 give three frames, with indices 1, 2 and 3
		// each formatted into name_pattern. An end equal to start-1 gives an empty array, and a
		// smaller end makes the array size negative, which throws.
		int len = end-start+1;
		Bitmap[] m_bitmaps=new Bitmap[len];
		Canvas c = new Canvas();
		for (int i = 0; i < len; i++) {
			int bmap_index = start + i;
			String name = String.format(name_pattern, bmap_index);
			// Names are looked up in the package named by Feature.PACKAGE_NAME, not in the
			// context's own package.
			int resid = context.getResources().getIdentifier(name, "drawable", Feature.PACKAGE_NAME);
			Bitmap u_bmp = com.garvivex.android.chameleon.Resources.getBitmap(context, resid);
			Bitmap f_bmp;
			if (matrix != null) {

				// One Canvas is reused and pointed at each new bitmap in turn. Each target is the
				// same size as its source, so any part the matrix moves outside those bounds is
				// clipped.
				Bitmap new_bmp = Bitmap.createBitmap(u_bmp.getWidth(), u_bmp.getHeight(), Bitmap.Config.ARGB_8888);
				c.setBitmap(new_bmp);
				c.drawBitmap(u_bmp, matrix, null);
				f_bmp = new_bmp;
			} else {
				f_bmp = u_bmp;
			}
			m_bitmaps[i] = f_bmp;
		}

		return m_bitmaps;
	}

	public static String getString(int resourceid) {
		if(context!=null) {
			return context.getResources().getString(resourceid);
		}else{
			return "";
		}
	}

	public static String getString(Context _context,int resourceid){
		if(_context != null){
			return _context.getResources().getString(resourceid);
		}else{
			return "";
		}
	}

	public static Context getContext(){
		return context;
	}

}
