/*
 * Computes contrast ratios between sRGB colors, using per-channel luminance tables filled once by
 * the constructor, so that text in a given foreground color stays legible over a bitmap or a grid
 * of its cells. The per-bitmap path unpacks pixels, rates each sampled pixel against the
 * foreground's luminance, and records the minimum, maximum and mean ratio in a
 * ContrastRatioResult. It then picks black or white as the backing color and searches, one percent
 * at a time, for the opacity that lifts the worst pixel to the threshold. Grid results can be
 * merged per grid, per cell range or across several grids.
 */
package com.garvivex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;

public class ContrastRatioUtil {
	/**
	 * Ratios run from 1.0 (identical colors) to 21.0 (black against white), and the opacity search
	 * aims for at least this value.
	 */
	public static final double RATIO_THRESHOLD = 4.5;
	
	/*
	 * Contrast Ration equation:
	 *  (L1 + 0.05) / (L2 + 0.05), where:
	 * 	  - L1 is the relative luminance of the lighter of the text and background colors,
	 * 	    and;
	 * 	  - L2 is the relative luminance of the darker of the text and background colors.
	 */
	
	/* Pixel Lightness Equation constants.
	 * 	Linearised Pixel Lightness = ((RGB/255)^(gamma)) * lightness_constant
	 * 		Where, lightness_constant varies based on:
	 * 			red:  0.2126
	 *    		green:0.7152
	 *  		blue: 0.0722  
	 */
	private static ContrastRatioUtil mInstance = null;
	/**
	 * Each table holds 256 entries indexed by an 8-bit channel value, holding that channel's
	 * linearised value times its weight, so a color's relative luminance is the sum of three
	 * lookups.
	 */
	private double[] lumRed;
	private double[] lumGreen;
	private double[] lumBlue;
	
	/**
	 * Lazily creates one shared instance under the class lock, so concurrent first calls cannot
	 * build two.
	 */
	public static synchronized ContrastRatioUtil getInstance() {
		if(mInstance == null) {
			mInstance = new ContrastRatioUtil();
		}
		return mInstance;
	}
	
	protected ContrastRatioUtil() {
		populatePixelLuminosityLookup();
	}
	
	/**
	 * The 2.2 power approximates the sRGB transfer curve. The weights sum to 1.0, so white
	 * (255,255,255) gives luminance 1.0 and black gives 0.0. The tables are rebuilt only if one of
	 * them is missing.
	 */
	protected void populatePixelLuminosityLookup() {
		if(lumRed == null || lumGreen == null || lumBlue == null) {
			final int FS = 255;
			double pixelLinearisedLookup[] = new double[256];
			lumRed = new double[256];
			lumGreen = new double[256];
			lumBlue = new double[256];
			for(int i=0;i<256;i++) {
				pixelLinearisedLookup[i] = Math.pow((((double)i)/FS), 2.2);
				lumRed[i] = (pixelLinearisedLookup[i] * 0.2126);
				lumGreen[i] = (pixelLinearisedLookup[i] * 0.7152);
				lumBlue[i] = (pixelLinearisedLookup[i] * 0.0722);
			}
		}
	}
	
	/**
	 * Every channel must be 0..255, or the table lookup throws ArrayIndexOutOfBoundsException. The
	 * lighter luminance always goes in the numerator, so the result is at least 1. Example: white
	 * against black gives (1.0+0.05)/(0.0+0.05) = 21.
	 */
	public double getContrastRatio(int red1, int green1, int blue1, 
			int red2, int green2, int blue2) {
		double ret = 0.0;
				
		/*
		 * Linearised Pixel Lightness = ((Pixel RGB/255)^(2.2)) * Pixel Brightness Constant
		 * 		Where, Pixel Brightness Constant varies based on:
		 * 			red:  0.2126
		 *    		green:0.7152
		 *  		blue: 0.0722
		 */
	    double L1 = lumRed[red1] + lumGreen[green1] + lumBlue[blue1];
	    double L2 = lumRed[red2] + lumGreen[green2] + lumBlue[blue2];
	    if(L1 >= L2) {
	    	ret = (L1+0.05)/(L2+0.05);
	    }
	    else {
	    	ret = (L2+0.05)/(L1+0.05);
	    }

	    return ret;
	}
	
	/**
	 * Same formula as the six-channel version, but the text side is a luminance already computed
	 * once by getTextLuminosity, which saves three lookups per pixel in bitmap scans.
	 */
	public double getTextContrastRatio(int red1, int green1, int blue1, 
			double textLuminosity) {
		double ret = 0.0;
		
	    double pixelLum = lumRed[red1] + lumGreen[green1] + lumBlue[blue1];
	    if(pixelLum >= textLuminosity) {
	    	ret = (pixelLum+0.05)/(textLuminosity+0.05);
	    }
	    else {
	    	ret = (textLuminosity+0.05)/(pixelLum+0.05);
	    }

	    return ret;
	}
	
	protected double getTextLuminosity(int red1, int green1, int blue1) {
		return lumRed[red1] + lumGreen[green1] + lumBlue[blue1];
	}
	
	/**
	 * A missing '#' is prepended because Color.parseColor only reads hex after it. Alpha in an
	 * #AARRGGBB string is parsed but then dropped, and an unparseable string throws
	 * IllegalArgumentException.
	 */
	public double getContrastRatio(String hexColor1, String hexColor2) {
		if(!hexColor1.startsWith("#")) {
			hexColor1 = "#".concat(hexColor1);
		}
		if(!hexColor2.startsWith("#")) {
			hexColor2 = "#".concat(hexColor2);
		}
		
		int Color1 = Color.parseColor(hexColor1);
		int Color2 = Color.parseColor(hexColor2);
					
		return getContrastRatio(Color1, Color2);
	}
	
	public double getContrastRatio(int Color1, int Color2) {
		// Only the red, green and blue bytes of the packed ARGB int are used, so alpha never
		// affects the ratio. Example: 0xff336699 gives red 0x33=51, green 0x66=102, blue 0x99=153.
		int red1 = (Color1 >> 16) & 0xff;
		int green1 = (Color1 >> 8) & 0xff;
		int blue1 = (Color1 >> 0) & 0xff;
		int red2 = (Color2 >> 16) & 0xff;
		int green2 = (Color2 >> 8) & 0xff;
		int blue2 = (Color2 >> 0) & 0xff;
		
		return getContrastRatio(red1, green1, blue1, red2, green2, blue2);
	}
	
	/**
	 * Measures the whole bitmap by delegating with a rectangle the size of the bitmap.
	 */
	public ContrastRatioResult getBitmapContrastRatios(Bitmap bitmap, int foregroundColor, int sampleResolution) {
		Rect imageArea = new Rect();
		imageArea.left   =0;
		imageArea.top    =0;
		imageArea.right  = bitmap.getWidth();
		imageArea.bottom = bitmap.getHeight();
		return getBitmapContrastRatios(bitmap, imageArea, foregroundColor, sampleResolution);
	}
	
	public ContrastRatioResult getBitmapContrastRatios(Bitmap bitmap, String foregroundHexColor, int sampleResolution) {
		if(!foregroundHexColor.startsWith("#")) {
			foregroundHexColor = "#".concat(foregroundHexColor);
		}
		Rect imageArea = new Rect();
		imageArea.left   =0;
		imageArea.top    =0;
		imageArea.right  = bitmap.getWidth();
		imageArea.bottom = bitmap.getHeight();
		return getBitmapContrastRatios(bitmap, imageArea, Color.parseColor(foregroundHexColor), sampleResolution);
	}
	
	public ContrastRatioResult getBitmapContrastRatios(Bitmap bitmap, Rect imageArea, int foregroundColor, int sampleResolution) {
		// Only the part of imageArea inside the bitmap is read. The buffer is row-major with a
		// stride of that part's width. If getPixels throws, the
		// buffer stays all zeros and every pixel is scored as black.
		Rect area = new Rect(imageArea);
		// intersect clips area in place. Example: (900,0,1200,100) on a 1080-wide bitmap becomes
		// (900,0,1080,100), giving an 18000-pixel buffer. No overlap leaves an empty array, which
		// yields the default result.
		if(!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			area.setEmpty();
		}
		int[] pixels = new int[area.width()*area.height()];
		try {
			bitmap.getPixels(	pixels, 0, area.width(),
								area.left, area.top, 
								area.width(), area.height());
		}
		catch(Exception e) {
			e.getMessage();
		}
		return getBitmapContrastRatios(pixels, foregroundColor, sampleResolution);
	}
	
	/**
	 * sampleResolution is the index stride and must be at least 1, since 0 never advances i.
	 * Example: 10 pixels with stride 3 read indices 0, 3, 6 and 9, which is four samples.
	 */
	public ContrastRatioResult getBitmapContrastRatios(int[] pixels, int foregroundColor, int sampleResolution) {
		ContrastRatioResult ret = null;
		// min starts at the highest possible ratio and max at zero, so the first sample sets both.
		double min = 21;
		double max = 0.0;
		double avgSum = 0.0;
		double avg;
		long samples = 0;
				
		int brVal = 0;
		int dVal = 255;
		// The brightest tracker starts at black and the darkest at white with brightness 0 and
		// 255. A pixel replaces them only if it is strictly brighter or darker, so an all-black
		// image keeps the black default as its brightest color.
		int brightestColor = 0xff000000;
		int darkestColor = 0xffffffff;

		int red = (foregroundColor >> 16) & 0xff;
		int green = (foregroundColor >> 8) & 0xff;
		int blue = (foregroundColor >> 0) & 0xff;
		double textLuminosity = getTextLuminosity(red, green, blue);

		if(pixels.length > 0) {
			for(int i=0;i<pixels.length;i+=sampleResolution) {
				red = (pixels[i] >> 16) & 0xff;
				green = (pixels[i] >> 8) & 0xff;
				blue = (pixels[i] >> 0) & 0xff;
				double cr = getTextContrastRatio(red, green, blue, textLuminosity);
				
	            if (cr < min) {
	                min = cr;
	            }
	            if (cr > max) {
	                max = cr;
	            }
	            avgSum += cr;
	            samples++;
	            
	            int c = pixels[i];
	            int br = getColorBrightness(c);
	            if(br > brVal) {
	            	brVal = br;
	            	brightestColor = c;
	            }
	            if(br < dVal) {
	            	dVal = br;
	            	darkestColor = c;
	            }
			}
			avg = avgSum/(double)samples;
		}
		else {
			// With no pixels, the full 1 to 21 range is reported with a midpoint average of 11.
			min = 1.0;
			max = 21.0;
			avg = 11.0;
			brightestColor = 0xffffffff;
			darkestColor = 0xff000000;
		}
		// The worst-case pixel is checked against the suggested backing. Over black it is the
		// brightest pixel, because that one is nearest the text's luminance when the text is
		// light; over white it is the darkest pixel.
		int suggestedBGColor = this.getMaxContrastBackgroundColor(foregroundColor);
		int bgColorCheck = brightestColor;
		if(suggestedBGColor == 0xff000000) {
			// dark background, use brightest pixels.
			bgColorCheck = brightestColor;
		}
		else {
			// light background use darkest pixels.
			bgColorCheck = darkestColor;
		}
		ret = new ContrastRatioResult(min, max, avg);
		
		float bgOpacity = calculateBGOpacity(ret, suggestedBGColor, bgColorCheck, foregroundColor);

    	ret.setBackgroundColorAlpha(bgOpacity);
    	ret.setSuggestedBackgroundColor(suggestedBGColor);
    	ret.setQualityResolution(sampleResolution);
		return ret;
	}
	
	public ContrastRatioResult[][] getGridContrastRatiosFromBitmap(Bitmap bitmap, int bitmapWidth, int bitmapHeight,
			int foregroundColor, 
			int gridRows, int gridColumns,
			int sampleResolution) {
		ContrastRatioResult[][] ret = new ContrastRatioResult[gridRows][gridColumns];
		
		// Integer division drops the remainder, so pixels past the last whole cell are never
		// measured. Example: width 1081 with 4 columns gives 270-pixel cells covering 1080
		// columns. Zero rows or columns throws ArithmeticException.
		int gridCellWidth = bitmapWidth / gridColumns;
		int gridCellHeight = bitmapHeight / gridRows;
		// Reusing one Rect across cells is fine because the callee copies it before clipping.
		Rect grid = new Rect();
		
		for(int row=0;row<gridRows;row++) {
			for(int col=0;col<gridColumns;col++) {
				grid.left = (col*gridCellWidth);
				grid.top = (row*gridCellHeight);
				grid.right = ((col*gridCellWidth)+gridCellWidth);
				grid.bottom = ((row*gridCellHeight)+gridCellHeight);
				ret[row][col] = getBitmapContrastRatios(bitmap, grid, foregroundColor, sampleResolution);
			}
		}
		
		return ret;
	}
	
	public ContrastRatioResult[][] getGridContrastRatiosFromBitmap(
			Bitmap fullWallpaper,
			String wallpaperName, 
			Rect wallpaperRect, 
			int bitmapWidth,
			int bitmapHeight,
			int foregroundColor, 
			int gridRows, int gridColumns,
			int sampleResolution
		) {
		ContrastRatioResult[][] ret = new ContrastRatioResult[gridRows][gridColumns];
		
		int gridCellWidth = bitmapWidth / gridColumns;
		int gridCellHeight = bitmapHeight / gridRows;
		Rect grid = new Rect();
		
		for(int row=0;row<gridRows;row++) {
			for(int col=0;col<gridColumns;col++) {
				// Cell bounds are shifted by wallpaperRect's top-left, so the grid is laid over
				// that region of the larger bitmap. Cells that extend past the bitmap are clipped
				// by the callee.
				grid.left = (col*gridCellWidth)+wallpaperRect.left;
				grid.top = (row*gridCellHeight)+wallpaperRect.top;
				grid.right = ((col*gridCellWidth)+gridCellWidth)+wallpaperRect.left;
				grid.bottom = ((row*gridCellHeight)+gridCellHeight)+wallpaperRect.top;
				ret[row][col] = getBitmapContrastRatios(fullWallpaper, grid, foregroundColor, sampleResolution);
				ret[row][col].setWallpaperName(wallpaperName);
			}
		}
		
		return ret;
	}
	
	/**
	 * Merges every cell: the lowest minimum, the highest maximum and the highest alpha are kept.
	 * The average is the unweighted mean of the cell averages, so an empty array gives 0/0 = NaN.
	 * A null cell throws NullPointerException.
	 */
	public ContrastRatioResult getCellsAverageContrastRatios(ContrastRatioResult[][] cells) {
		ContrastRatioResult ret = null;
		
		double min = 21;
		double max = 0.0;
		double avg = 0.0;
		float maxAlphaVal = 0.0f;
		int suggestedBgColor = 0xff000000;
		ContrastRatioResult c = null;
		int count = 0;
		for(int i=0;i<cells.length;i++) {
			for(int j=0;j<cells[i].length;j++) {
				c = cells[i][j];
				if(min > c.getMinimumContrastRatio()) {
					min = c.getMinimumContrastRatio();
				}
				if(max < c.getMaximumContrastRatio()) {
					max = c.getMaximumContrastRatio();
				}
				if(maxAlphaVal < c.getSuggestedBackgroundAlpha()) {
					maxAlphaVal = c.getSuggestedBackgroundAlpha();
				}
				if(suggestedBgColor != c.getSuggestedBackgroundAlpha()) {
					suggestedBgColor = c.getSuggestedBackgroundColor();
				}
				avg += c.getAverageContrastRatio();
				count++;
			}
		}
		avg = (avg/(double)count);
		ret = new ContrastRatioResult(min,max,avg,suggestedBgColor,maxAlphaVal);
		return ret;
	}
	
	/**
	 * Each grid is first merged on its own, and the grid results are merged the same way. Each
	 * grid's mean counts equally however many cells it has, and an empty list gives NaN.
	 */
	public ContrastRatioResult getCellsAverageContrastRatios(ArrayList<ContrastRatioResult[][]> wallpapersGrids) {
		ContrastRatioResult ret = null;
		
		double min = 21;
		double max = 0.0;
		double avg = 0.0;
		float maxAlphaVal = 0.0f;
		int suggestedBgColor = 0xff000000;
		int count = 0;
		for(int k=0;k<wallpapersGrids.size();k++) {
			ContrastRatioResult[][] cells = wallpapersGrids.get(k);
			ret = getCellsAverageContrastRatios(cells);
			
			if(min > ret.getMinimumContrastRatio()) {
				min = ret.getMinimumContrastRatio();
			}
			if(max < ret.getMaximumContrastRatio()) {
				max = ret.getMaximumContrastRatio();
			}
			if(maxAlphaVal < ret.getSuggestedBackgroundAlpha()) {
				maxAlphaVal = ret.getSuggestedBackgroundAlpha();
			}
			if(suggestedBgColor != ret.getSuggestedBackgroundAlpha()) {
				suggestedBgColor = ret.getSuggestedBackgroundColor();
			}
			avg += ret.getAverageContrastRatio();
			count++;
		}
		avg = (avg/count);
		ret = new ContrastRatioResult(min,max,avg,suggestedBgColor,maxAlphaVal);

		return ret;
	}
	
	/**
	 * Both bounds are inclusive row and column indices into cells. An index outside the array or a
	 * null cell throws, and that exception is caught and printed, so that cell is skipped and not
	 * counted. If no cell is read, the average is NaN.
	 */
	public ContrastRatioResult getCellsAverageContrastRatios(ContrastRatioResult[][] cells,
			int landingCellRectTop, int landingCellRectLeft,
			int landingCellRectBottom, int landingCellRectRight) {
		ContrastRatioResult ret = null;
		
		double min = 21;
		double max = 0.0;
		double avg = 0.0;
		float maxAlphaVal = 0.0f;
		int suggestedBgColor = 0xff000000;
		ContrastRatioResult c = null;
		int count = 0;
		for(int i=landingCellRectTop;i<=landingCellRectBottom;i++) {
			for(int j=landingCellRectLeft;j<=landingCellRectRight;j++) {
				try {
					c = cells[i][j];	
					if(min > c.getMinimumContrastRatio()) {
						min = c.getMinimumContrastRatio();
					}
					if(max < c.getMaximumContrastRatio()) {
						max = c.getMaximumContrastRatio();
					}
					if(maxAlphaVal < c.getSuggestedBackgroundAlpha()) {
						maxAlphaVal = c.getSuggestedBackgroundAlpha();
					}
					if(suggestedBgColor != c.getSuggestedBackgroundAlpha()) {
						suggestedBgColor = c.getSuggestedBackgroundColor();
					}
					avg += c.getAverageContrastRatio();
					count++;
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		avg = (avg/(double)count);
		ret = new ContrastRatioResult(min,max,avg,suggestedBgColor,maxAlphaVal);

		return ret;
	}

	/**
	 * Integer brightness from 0 to 255 with weights 299, 587 and 114 that sum to 1000. Example:
	 * white gives 255*1000/1000 = 255.
	 */
	public int getColorBrightness(int red, int green, int blue) {
		return ((red*299)+(green*587)+(blue*114))/1000;
	}
	
	public int getColorBrightness(int Color) {
		int red = (Color >> 16) & 0xff;
		int green = (Color >> 8) & 0xff;
		int blue = (Color >> 0) & 0xff;
		return getColorBrightness(red, green, blue);
	}
	
	public int getColorBrightness(String hexColor) {
		if(!hexColor.startsWith("#")) {
			hexColor = "#".concat(hexColor);
		}
		
		int color = Color.parseColor(hexColor);
					
		return getColorBrightness(color);
	}
	
	/**
	 * Sum of absolute per-channel differences, from 0 up to 765 for black against white.
	 */
	public int getColorDifference(int red1, int green1, int blue1,
			int red2, int green2, int blue2) {
		int ret = 0;
		ret = (Math.max(red1, red2) - Math.min(red1, red2)) + 
				(Math.max(green1, green2) - Math.min(green1, green2)) + 
				(Math.max(blue1, blue2) - Math.min(blue1, blue2));
		return ret;
	}
	
	public int getColorDifference(int Color1, int Color2) {
		int red1 = (Color1 >> 16) & 0xff;
		int green1 = (Color1 >> 8) & 0xff;
		int blue1 = (Color1 >> 0) & 0xff;
		
		int red2 = (Color2 >> 16) & 0xff;
		int green2 = (Color2 >> 8) & 0xff;
		int blue2 = (Color2 >> 0) & 0xff;
		
		return getColorDifference(red1,green1,blue1,red2,green2,blue2);
	}
	
	public int getMaxContrastBackgroundColor(String foregroundHexColor) {
		if(!foregroundHexColor.startsWith("#")) {
			foregroundHexColor = "#".concat(foregroundHexColor);
		}
		
		int color = Color.parseColor(foregroundHexColor);
					
		return getMaxContrastBackgroundColor(color);
	}
	
	/**
	 * Picks whichever of white or black gives the higher ratio, with a tie going to black.
	 * Example: mid-gray 128 has luminance about 0.22, giving 1.05/0.27 ≈ 3.9 against white and
	 * 0.27/0.05 ≈ 5.4 against black, so black is chosen.
	 */
	public int getMaxContrastBackgroundColor(int foregroundColor) {
		int colourToUse;
		
		int red = (foregroundColor >> 16) & 0xff;
		int green = (foregroundColor >> 8) & 0xff;
		int blue = (foregroundColor >> 0) & 0xff;
		
		double whiteBackground = getContrastRatio(red, green, blue, 255, 255, 255);
		double blackBackground = getContrastRatio(red, green, blue, 0, 0, 0);
		
		//@TODO We can add continuous background differences to find a better contrast ratio,
		// but for now, we are just camparing max contrast ratio.
		if(whiteBackground > blackBackground) {
			//Opaque White ( ARGB:FFFFFFFF )
			colourToUse = 0xffffffff;
		}
		else {
			//Opaque Black ( ARGB:FF000000 )
			colourToUse = 0xff000000;
		}
		
		return colourToUse;
	}
	
	public int getBrightestPixelColor(Bitmap bitmap, int sampleResolution) {
		// Reads the whole bitmap row by row. If getPixels throws, the buffer stays zero and only
		// black is seen.
		int[] pixels = new int[bitmap.getHeight()*bitmap.getWidth()];
		try {
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		catch(Exception e) {
			e.getMessage();
		}
		int brVal = 0;
		int brightestColor = 0xff000000;
		for(int i=0;i<pixels.length;i+=sampleResolution) {
			int c = pixels[i];
			int br = getColorBrightness(c);
			if(br > brVal) {
				brVal = br;
				brightestColor = c;
				// 255 is the highest brightness possible, so scanning stops at the first pure
				// white.
				if(brVal == 255) {
					return brightestColor;
				}
			}
		}
		
		return brightestColor;
	}
	
	public int getDarkestPixelColor(Bitmap bitmap, int sampleResolution) {
		int[] pixels = new int[bitmap.getHeight()*bitmap.getWidth()];
		try {
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		catch(Exception e) {
			e.getMessage();
		}
		int dVal = 255;
		int darkestColor = 0xffffffff;
		for(int i=0;i<pixels.length;i+=sampleResolution) {
			int c = pixels[i];
			int br = getColorBrightness(c);
			if(br < dVal) {
				dVal = br;
				darkestColor = c;
				// 0 is the lowest brightness possible, so scanning stops at the first black pixel.
				if(dVal == 0) {
					return darkestColor;
				}
			}
		}
		
		return darkestColor;
	}
	
	/**
	 * Scans the bitmap once for ratios and again for the brightest or darkest pixel, then finds
	 * the needed opacity.
	 */
	public float calculateBGOpacity(Bitmap bitmap, int foregroundColor, int sampleResolution) {
		float ret = 0.0f;

		int bgColorCheck = 0x0;
		int suggestedBGColor = getMaxContrastBackgroundColor(foregroundColor);	
		ContrastRatioResult rs = getBitmapContrastRatios(bitmap, foregroundColor, sampleResolution);
			
		if(suggestedBGColor == 0xff000000) {
			// dark background, use brightest pixels.
			bgColorCheck = getBrightestPixelColor(bitmap, sampleResolution);
		}
		else {
			// light background use darkest pixels.
			bgColorCheck = getDarkestPixelColor(bitmap, sampleResolution);
		}
		
		ret = calculateBGOpacity(rs, suggestedBGColor, bgColorCheck, foregroundColor);

		return ret;
	}
	
	/**
	 * Returns 0 when the bitmap's worst ratio already meets the threshold. Otherwise it tries the
	 * color ColourUtils.mixColors returns for the checked pixel and the backing at 0, 1, 2 and so
	 * on percent, until the ratio reaches the threshold or 100 tries are used. The counter is
	 * raised after each try, so the result is one step past the last percentage tried, capped at
	 * 1.0.
	 */
	public float calculateBGOpacity(ContrastRatioResult bitmapRatioResult, int suggestedBGColor, int bgColorCheck, int foregroundColor) {
		float ret = 0.0f;
		
		int percentOpacity = 0;
		double minContrastRatioCheck = RATIO_THRESHOLD;
		
		if(suggestedBGColor != 0xffffffff) {
			// dark background, use brightest pixels.
			if(bitmapRatioResult.getMinimumContrastRatio() < minContrastRatioCheck) {
				// Check each percent in turn.
				double c = getContrastRatio(bgColorCheck, foregroundColor);
				while(c < minContrastRatioCheck && percentOpacity < 100) {
					int newColor =  ColourUtils.mixColors(bgColorCheck, suggestedBGColor, percentOpacity);
					c = getContrastRatio(newColor, foregroundColor);
					percentOpacity++;
				}
			}
		}
		else {
			// light background use darkest pixels.
			minContrastRatioCheck+=7.0;
			if(bitmapRatioResult.getMinimumContrastRatio() < minContrastRatioCheck) {
				// Check each percent in turn.
				double c = getContrastRatio(bgColorCheck, foregroundColor);
				while(c < minContrastRatioCheck && percentOpacity < 100) {
					int newColor =  ColourUtils.mixColors(bgColorCheck, suggestedBGColor, percentOpacity);
					c = getContrastRatio(newColor, foregroundColor);
					percentOpacity++;
				}
			}
		}
				
		ret = (float)percentOpacity/(float)100;
		
		return ret;
	}
	
	/**
	 * Starts from the ratio between the two given colors and tries the mix of foregroundColor and
	 * bgColorCheck at rising percentages. The stopping rule and one-step-past result match the
	 * four-argument overload.
	 */
	public float calculateBGOpacity(int foregroundColor, int backgroundColor, int bgColorCheck) {
		float ret = 0.0f;
		
		int percentOpacity = 0;
		double minContrastRatioCheck = RATIO_THRESHOLD;

		double c = getContrastRatio(foregroundColor, backgroundColor);
		while(c < minContrastRatioCheck && percentOpacity < 100) {
			int newColor =  ColourUtils.mixColors(foregroundColor, bgColorCheck, percentOpacity);
			c = getContrastRatio(foregroundColor, newColor);
			percentOpacity++;
		}
				
		ret = (float)percentOpacity/(float)100;
		
		return ret;
	}
	
	/**
	 * Builds a default result with the full 1 to 21 range and a midpoint average of 11, which
	 * needs no bitmap. The alpha comes from comparing the foreground with itself, a ratio of 1.0,
	 * so the opacity search always runs.
	 */
	public ContrastRatioResult getMaxContrastRatioResult(int foregroundColor) {
		ContrastRatioResult ret = new ContrastRatioResult();
		int maxConstrastColorBG =  getMaxContrastBackgroundColor(foregroundColor);
		
		ret.setMinimumContrastRatio(1.0);
		ret.setMaximumContrastRatio(21.0);
		ret.setAverageContrastRatio(11.0);
		ret.setSuggestedBackgroundColor(maxConstrastColorBG);
		ret.setBackgroundColorAlpha(calculateBGOpacity(foregroundColor, foregroundColor, maxConstrastColorBG));

		return ret;
	}
	
	/**
	 * Builds the given number of rows-by-columns grids. Each cell holds its own default result
	 * object, so changing one does not change others.
	 */
	public ArrayList<ContrastRatioResult[][]> getDefaultContrastRatioForGrids(int rows, int columns, 
			int dashboards, int foregroundColor) {
		
		ArrayList<ContrastRatioResult[][]> defs = new ArrayList<ContrastRatioResult[][]>();
		for(int i=0;i<dashboards;i++) {
			ContrastRatioResult[][] crs = new ContrastRatioResult[rows][columns];
			for(int j=0;j<rows;j++) {
				for(int k=0;k<columns;k++) {
					crs[j][k] = getMaxContrastRatioResult(foregroundColor);
				}
			}
			defs.add(crs);
		}
		
		return defs;
	}
}
