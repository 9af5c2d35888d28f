/*
 * Holds the minimum, maximum and average contrast ratio found, with a suggested background colour
 * and alpha, a quality resolution and a wallpaper name. Constructors fill the ratios and
 * optionally the background, the rest is set afterwards through the setters, and each getter
 * returns its stored value.
 */
package com.garvivex.android.utils;

public class ContrastRatioResult 
{
	private double _min;
	private double _max;
	private double _average;
	private int _suggestedBackgroundColor;
	private float _suggestedBackgroundAlpha;
	private int _qualityResolution;
	private String _wallpaperName;
	
	
	/**
	 * Every field starts at zero, and the wallpaper name at null.
	 */
	public ContrastRatioResult() 
	{
		_min=0;
		_max=0;
		_average=0;
		_suggestedBackgroundColor=0;
		_suggestedBackgroundAlpha=0;
		_qualityResolution=0;
		_wallpaperName=null;
	}
	
	/**
	 * Background colour and alpha become zero, while quality resolution and wallpaper name keep
	 * Java's defaults of 0 and null.
	 */
	public ContrastRatioResult(double min, double max, double average) 
	{
		_min=min;
		_max=max;
		_average=average;
		_suggestedBackgroundColor = 0;
		_suggestedBackgroundAlpha = 0f;
	
	}
	
	public ContrastRatioResult(double min, double max, double average,int bgcolor,float alpha) 
	{
		_min=min;
		_max=max;
		_average=average;
		_suggestedBackgroundColor = bgcolor;
		_suggestedBackgroundAlpha = alpha;
	}
	
	public double getMinimumContrastRatio()
	{
		return (_min);
	}
	
	public double getMaximumContrastRatio()
	{
		return (_max);
	}
	
	public double getAverageContrastRatio()
	{
		return (_average);
	}
	
	public int getSuggestedBackgroundColor()
	{
		return (_suggestedBackgroundColor);
	}
	
	public float getSuggestedBackgroundAlpha()
	{
		return (_suggestedBackgroundAlpha);
	}
	
	/**
	 * The int field is widened to float on return.
	 */
	public float getQualityResolution()
	{
		return (_qualityResolution);
	}
	
	public String getWallpaperName()
	{
		return (_wallpaperName);
	}
	
	public void setMinimumContrastRatio(double min)
	{
		_min = min;
	}
	
	public void setMaximumContrastRatio(double max)
	{
		_max = max;
	}
	
	public void setAverageContrastRatio(double average)
	{
		_average = average;
	}
	
	public void setSuggestedBackgroundColor(int color)
	{
		_suggestedBackgroundColor = color;
	}
	
	/**
	 * Sets the value that getSuggestedBackgroundAlpha returns.
	 */
	public void setBackgroundColorAlpha(float alpha)
	{
		_suggestedBackgroundAlpha = alpha;
	}
	
	public void setQualityResolution(int value)
	{
		_qualityResolution = value;
	}
	
	public void setWallpaperName(String name)
	{
		_wallpaperName = name;
	}
}
