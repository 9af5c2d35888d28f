/*
 * Loads, measures, scales and crops bitmaps through a static Context that callers must set before
 * the string, Uri and resource loaders will do anything. loadBitmapFromString,
 * getBitmapDimensionsFromString and loadCroppedBitmapFromString dispatch a source string the same
 * way: a string containing "local:" names a file under the wallpapers folder of the root folder,
 * one containing "asset:" names an asset, and anything else is tried as a drawable name.
 * loadBitmapFromString then also tries the string as a file path and as a URL. The scaled loaders
 * read only the image bounds, derive an integer sample size and pass it to the sampled loaders,
 * which round it down to a power of two. Many loaders catch exceptions and return null rather than
 * throw.
 */
package com.garvivex.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    /**
     * Shared static Context; the string, Uri and resource loaders return null or an empty Rect
     * while it is null, but loadSampledBitmapFromResource and loadScaledBitmapFromResource use it
     * without a null check.
     */
    public static Context context = null;
    /**
     * Reads in a bitmap image and then scales it to the requested height, keeping the aspect ratio
     * @param bmpResource the resource id of the bitmap to read in
     * @param bmpResScalePx the height in px to scale the bitmap to
     * @return Bitmap, the scaled bitmap. Doesn't reset or free the original bitmap.
     */
    public static Bitmap getBitmapScaledToHeight(int bmpResource, int bmpResScalePx){
        return getBitmapScaledToHeight(Resources.getBitmap(bmpResource), bmpResScalePx);
    }

    /**
     * The height becomes exactly bmpResScalePx and the width keeps the aspect ratio; for example,
     * 400x300 scaled to height 150 gives factor 0.5 and width 200. A null bitmap or a non-positive
     * target returns null.
     */
    public static Bitmap getBitmapScaledToHeight(Bitmap bmp, int bmpResScalePx){
        Bitmap b = null;
        if(bmp != null && bmpResScalePx > 0){
            int bh = bmp.getHeight();
            float scalingfactor = ((float)bmpResScalePx / bh);
            int bw = Math.round((float)bmp.getWidth() * scalingfactor);
            b = Bitmap.createScaledBitmap(bmp, bw, bmpResScalePx, true);
        }
        return b;
    }

    /**
     * Works like the height variant but fixes the width instead: a 400x300 resource scaled to
     * width 200 gets height round(300*0.5)=150.
     */
    public static Bitmap getBitmapScaledToWidth(int bmpResource, int bmpResScalePx){
        Bitmap bmp = Resources.getBitmap(bmpResource);
        Bitmap b = null;
        if(bmp != null && bmpResScalePx > 0){
            int bh = Math.round((float)bmp.getHeight() * ((float)bmpResScalePx / bmp.getWidth()));
            b = Bitmap.createScaledBitmap(bmp, bmpResScalePx, bh, true);
        }
        return b;
    }

    /**
     * Returns the largest source rectangle that has the destination's aspect ratio, centred in the
     * source, by scaling the destination by the smaller of the two source-to-destination ratios.
     * Example: source 1000x500 and destination 200x200 give factors 5 and 2.5; the method uses
     * 2.5, which yields a 500x500 rectangle offset by 250, namely (250,0,750,500).
     */
    public static Rect getSourceRectCenteredCrop(int sourceWidth, int sourceHeight, int destinationWidth, int destinationHeight){
        float widthCropFactor = (float)sourceWidth / (float)destinationWidth;
        float heightCropFactor = (float)sourceHeight / (float)destinationHeight;
        float finalCropFactor = Math.min(widthCropFactor,heightCropFactor);
        int sourceRectWidth = Math.round((float)destinationWidth * finalCropFactor);
        int sourceRectHeight = Math.round((float)destinationHeight * finalCropFactor);
        int xOffset = (sourceWidth - sourceRectWidth)/2;
        int yOffset = (sourceHeight - sourceRectHeight)/2;
        Rect sourceRect = new Rect();
        sourceRect.left = xOffset;
        sourceRect.top = yOffset;
        sourceRect.right = xOffset + sourceRectWidth;
        sourceRect.bottom = yOffset + sourceRectHeight;
        return sourceRect;
    }

    public static Bitmap convertViewToBitmap(View view){
        return convertViewToBitmap(view, null,Bitmap.Config.ARGB_8888);
    }

    /**
     * A supplied bitmap is reused after being cleared to transparent; otherwise a new one is
     * allocated at the view's current size, so the view must already be laid out, because
     * createBitmap throws on a zero width or height.
     */
    public static Bitmap convertViewToBitmap(View view, Bitmap bitmap, Bitmap.Config config){
        Bitmap bmToReturn = bitmap;
        if(bmToReturn == null)
            bmToReturn = Bitmap.createBitmap(view.getWidth(),view.getHeight(),config);
        else
            bmToReturn.eraseColor(0);
        Canvas bCanvas = new Canvas(bmToReturn);
        view.draw(bCanvas);
        return bmToReturn;
    }

    /**
     * Tries each source in a fixed order and returns the first successful decode, or null; any
     * exception, including a network failure in the URL branch, is printed and gives null. The URL
     * branch reads the stream synchronously on the calling thread.
     */
    public static Bitmap loadBitmapFromString(String value){
        Bitmap bitmapToReturn = null;
        if(value!=null && value.length() > 0 && context != null) {
            try {
                // indexOf matches the marker anywhere in the string, and the file name under
                // wallpapers is the whole value with the prefix included.
                if(value.indexOf("local:") != -1){
                    File r = FileUtils.getRootFolder(context);
                    File h = new File(r + "/wallpapers/" + value);
                    if(h.exists()){
                        bitmapToReturn = BitmapFactory.decodeFile(h.getAbsolutePath());
                    }
                }else if(value.indexOf("asset:") != -1){
                    bitmapToReturn = loadSampledBitmapFromAssets(context, value, 1);
                }else {
                    String uriOrFile = value;
                    // getIdentifier returns 0 when no drawable has that name, which sends the
                    // value on to the file and URL checks.
                    int drawableir = context.getResources().getIdentifier(uriOrFile, "drawable", "com.velretia");
                    if (drawableir > 0) {
                        bitmapToReturn = BitmapFactory.decodeResource(context.getResources(), drawableir);
                    } else {
                        File file = new File(uriOrFile);
                        if (file.exists()) {
                            bitmapToReturn = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else if(URLUtil.isValidUrl(uriOrFile)){
                            URL url = new URL(uriOrFile);
                            InputStream is = url.openStream();
                            // The finally block closes the stream even when decoding throws.
                            try {
                                bitmapToReturn = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                        }

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return bitmapToReturn;
    }

    /**
     * Opens the Uri through the ContentResolver; on failure it shows the exception message in a
     * long Toast and returns null.
     */
    public static Bitmap loadBitmapFromUri(Uri uri){
        Bitmap bitmapToReturn = null;
        if(uri != null && context != null){
            try {
                ContentResolver cr = context.getContentResolver();
                InputStream inputStream = cr.openInputStream(uri);
                try {
                    bitmapToReturn = BitmapFactory.decodeStream(inputStream);
                } finally {
                    if(inputStream != null) inputStream.close();
                }
            }catch (Exception e){
                Toast.makeText(context,"Error: " + e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        return bitmapToReturn;
    }

    /**
     * A non-positive id or a null context gives null.
     */
    public static Bitmap loadBitmapFromResource(int bitmapResourceId){
        Bitmap bitmapToReturn = null;
        if(bitmapResourceId > 0 && context!=null){
            bitmapToReturn = BitmapFactory.decodeResource(context.getResources(), bitmapResourceId);
        }
        return bitmapToReturn;
    }

    /**
     * Returns a Rect at the origin sized to the image, or an empty Rect when the source is not
     * found. File and drawable sources are measured with inJustDecodeBounds, which reads only the
     * header, but assets are fully decoded to measure them.
     */
    public static Rect getBitmapDimensionsFromString(String value){
        Rect dimensions = new Rect();
        if(context != null && value != null){
            if(value.indexOf("local:") != -1){
                File r = FileUtils.getRootFolder(context);
                File h = new File(r + "/wallpapers/" + value);
                if(h.exists()){
                    String filePath = h.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    dimensions = new Rect(0,0,options.outWidth,options.outHeight);
                }
            }else if(value.indexOf("asset:") != -1){
                Bitmap bmp = BitmapUtils.loadSampledBitmapFromAssets(context,value,1);
                if(bmp != null) dimensions = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
            }else{
                android.content.res.Resources r = context.getResources();
                int drawableir = r.getIdentifier(value, "drawable", "com.velretia");
                if(drawableir > 0){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(r,drawableir, options);
                    dimensions = new Rect(0,0,options.outWidth,options.outHeight);
                }
            }
        }
        return dimensions;
    }

    /**
     * Rounds sampleSize down to a power of two: the loop doubles past it and the halving steps
     * back, so 5 gives 8 and then 4, and 1 gives 1. A value of 0 or less gives 0, which
     * BitmapFactory treats as no subsampling. Decode errors are printed and give null.
     */
    public static Bitmap loadSampledBitmapFromFile(File file, int sampleSize){
        Bitmap bitmapToReturn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int correctSampleSize = 1;
        while(correctSampleSize <= sampleSize){
            correctSampleSize*=2;
        }
        correctSampleSize /= 2;
        options.inSampleSize = correctSampleSize;
        ChameleonActivity.log("WALLPAPER", "Sampling " + file.getName() + " using " + correctSampleSize + " (" + sampleSize + ")");
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            bitmapToReturn = BitmapFactory.decodeStream(in, null, options);
            in.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmapToReturn;
    }

    /**
     * Removes every "asset:" occurrence to get the asset path, then decodes with the same
     * power-of-two rounding as the file variant.
     */
    public static Bitmap loadSampledBitmapFromAssets(Context context, String assetUri, int sampleSize){
        Bitmap bitmapToReturn = null;
        String u_asset_path = assetUri.replace("asset:","");
        BitmapFactory.Options options = new BitmapFactory.Options();
        int correctSampleSize = 1;
        while(correctSampleSize <= sampleSize){
            correctSampleSize*=2;
        }
        correctSampleSize /= 2;
        options.inSampleSize = correctSampleSize;
        ChameleonActivity.log("WALLPAPER", "Sampling " + u_asset_path + " using " + correctSampleSize + " (" + sampleSize + ")");
        try {
            InputStream in = context.getAssets().open(u_asset_path);
            bitmapToReturn = BitmapFactory.decodeStream(in, null, options);
            in.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmapToReturn;
    }

    /**
     * The caller owns the returned asset stream and must close it; the stream is null if the asset
     * cannot be opened.
     */
    public static InputStream getInputStreamForBitmapAsset(Context context, String assetUri, int sampleSize){
        InputStream inputStream = null;
        String u_asset_path = assetUri.replace("asset:","");
        BitmapFactory.Options options = new BitmapFactory.Options();
        int correctSampleSize = 1;
        while(correctSampleSize <= sampleSize){
            correctSampleSize*=2;
        }
        correctSampleSize /= 2;
        options.inSampleSize = correctSampleSize;
        ChameleonActivity.log("WALLPAPER", "Sampling " + u_asset_path + " using " + correctSampleSize + " (" + sampleSize + ")");
        try {
            inputStream = context.getAssets().open(u_asset_path);
        }catch (Exception e){
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Works in two passes: a bounds-only decode gets the size, then the shorter side divided by
     * minScaleSize and floored becomes the sample size. Example: 3000x2000 with minScaleSize 500
     * gives 4, so the result is about 750x500. Rounding down keeps the short side at or above
     * minScaleSize.
     */
    public static Bitmap loadScaledBitmapFromFile(File file, int minScaleSize){
        ChameleonActivity.log("WALLPAPER", "Scaling " + file.getName() + " to " + minScaleSize);
        Bitmap bitmapToReturn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            // With inJustDecodeBounds set, this decode returns null and only fills outWidth and
            // outHeight.
            bitmapToReturn = BitmapFactory.decodeStream(in, null, options);
            in.close();
            float min_size = (float) Math.min(options.outWidth, options.outHeight);
            int sample_size = (int) Math.floor(min_size / minScaleSize);
            bitmapToReturn = loadSampledBitmapFromFile(file, sample_size);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmapToReturn;
    }

    /**
     * Resolves the drawable by name and decodes it with the rounded sample size; an unknown name
     * gives null.
     */
    public static Bitmap loadSampledBitmapFromResource(String bitmapUri, int sampleSize){
        Bitmap bitmapToReturn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int correctSampleSize = 1;
        while(correctSampleSize <= sampleSize){
            correctSampleSize*=2;
        }
        correctSampleSize /= 2;
        options.inSampleSize = correctSampleSize;
        ChameleonActivity.log("WALLPAPER", "Sampling " + bitmapUri + " using " + correctSampleSize + " (" + sampleSize + ")");
        int drawableir = context.getResources().getIdentifier(bitmapUri, "drawable", "com.velretia");
        if(drawableir > 0){
            bitmapToReturn = BitmapFactory.decodeResource(context.getResources(), drawableir,options);
        }
        return bitmapToReturn;
    }

    /**
     * Uses the same two-pass scheme as the file variant, measuring the drawable's bounds before
     * delegating to the sampled resource loader.
     */
    public static Bitmap loadScaledBitmapFromResource(String bitmapUri, int minScaleSize){
        ChameleonActivity.log("WALLPAPER", "Scaling " + bitmapUri + " to " + minScaleSize);
        Bitmap bitmapToReturn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int drawableir = context.getResources().getIdentifier(bitmapUri, "drawable", "com.velretia");
        if(drawableir > 0){
            BitmapFactory.decodeResource(context.getResources(), drawableir,options);
            float min_size = (float)Math.min(options.outWidth, options.outHeight);
            int sample_size = (int)Math.floor(min_size / minScaleSize);
            bitmapToReturn = loadSampledBitmapFromResource(bitmapUri, sample_size);
        }
        return bitmapToReturn;
    }

    /**
     * Measures the bounds from a first stream and closes it, then lets the sampled loader open the
     * asset again, because the first stream has already been read.
     */
    public static Bitmap loadScaledBitmapFromAssets(Context context, String assetUri, int minScaleSize){
        ChameleonActivity.log("WALLPAPER", "Scaling " + assetUri + " to " + minScaleSize);
        Bitmap bitmapToReturn = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            String u_asset_path = assetUri.replace("asset:","");
            InputStream in = context.getAssets().open(u_asset_path);
            bitmapToReturn = BitmapFactory.decodeStream(in, null, options);
            in.close();
            float min_size = (float)Math.min(options.outWidth, options.outHeight);
            int sample_size = (int)Math.floor(min_size / minScaleSize);
            bitmapToReturn = loadSampledBitmapFromAssets(context, assetUri, sample_size);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmapToReturn;
    }

    public static Bitmap loadCroppedBitmapFromString(String value, Rect cropArea){
        return loadCroppedBitmapFromString(value,cropArea,null);
    }

    /**
     * Decodes only cropArea from the source, using a fresh stream read by a BitmapRegionDecoder.
     * Each branch first checks that the image bounds contain cropArea, so an empty or out-of-range
     * crop, or a missing source, returns null without decoding.
     */
    public static Bitmap loadCroppedBitmapFromString(String value, Rect cropArea,Bitmap reuseBitmap){
        Bitmap bitmapToReturn = null;
        if(context != null && value != null && cropArea != null && !cropArea.isEmpty()){
            InputStream is = null;
            if(value.indexOf("local:") != -1){
                File r = FileUtils.getRootFolder(context);
                File h = new File(r + "/wallpapers/" + value);
                if(h.exists()){
                    String filePath = h.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    Rect r2 = new Rect(0,0,options.outWidth,options.outHeight);
                    if(r2.contains(cropArea)){
                        ContentResolver cr = context.getContentResolver();
                        try{
                            is = cr.openInputStream(Uri.fromFile(h));
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                            is = null;
                        }
                    }
                }
            }else if(value.indexOf("asset:") != -1){
                // Asset bounds come from a full decode, then a second stream is opened for the
                // region decoder.
                Bitmap bmp = BitmapUtils.loadSampledBitmapFromAssets(context,value,1);
                Rect r2 = bmp == null ? new Rect() : new Rect(0,0,bmp.getWidth(),bmp.getHeight());
                if(r2.contains(cropArea)){
                    is = BitmapUtils.getInputStreamForBitmapAsset(context,value,1);
                }
            }else{
                android.content.res.Resources r = context.getResources();
                int drawableir = r.getIdentifier(value, "drawable", "com.velretia");
                if(drawableir > 0){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(r,drawableir, options);
                    Rect r2 = new Rect(0,0,options.outWidth,options.outHeight);
                    if(r2.contains(cropArea)){
                        is = r.openRawResource(drawableir);
                    }
                }
            }

            if(is != null){
                BitmapRegionDecoder decoder = null;
                try{
                    decoder = BitmapRegionDecoder.newInstance(is, false);
                    if(decoder != null){
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inBitmap is set only when the reuse bitmap matches the crop size
                        // exactly; for example, a 200x100 crop can reuse only a 200x100 bitmap,
                        // and otherwise a new bitmap is allocated.
                        if(reuseBitmap!= null && reuseBitmap.getWidth() == cropArea.width() && reuseBitmap.getHeight()==cropArea.height()
                                ){
                            options.inBitmap = reuseBitmap;
                        }
                        bitmapToReturn = decoder.decodeRegion(cropArea,options);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally{
                    // Once a stream was opened, the decoder is recycled and the stream closed in
                    // every case, including after a decode failure.
                    if(decoder != null) decoder.recycle();
                    try{
                        is.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmapToReturn;
    }
}
