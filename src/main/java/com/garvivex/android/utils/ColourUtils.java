/*
 * Blends two packed colour ints channel by channel, either by a percentage weight or by a
 * fractional interpolation factor. Both methods are static and keep no state.
 */
package com.garvivex.android.utils;

import android.graphics.Color;

public class ColourUtils
{
	/**
	 * Weights each RGB channel by the two percentages and rounds it. Alpha is ignored, so the
	 * Color.rgb result is opaque; with 25, red 200 and 100 give 200*0.75+100*0.25 = 175.
	 */
	public static int mixColors(int color1,int color2,int color2PercentMix) { //method used to mix 2 colours

	    double col2PercentMix=color2PercentMix/100.0;
	    double col1PercentMix=(100-color2PercentMix)/100.0;

	    //warning: no range/size checking performed, ensure correct values are used for color2PercentMix

	    double r1=(color1>>16)&0xFF;
	    double g1=(color1>>8)&0xFF;
	    double b1=(color1>>0)&0xFF;
	    double r2=(color2>>16)&0xFF;
	    double g2=(color2>>8)&0xFF;
	    double b2=(color2>>0)&0xFF;
	    int r3=(int)Math.round((r1*col1PercentMix + (r2*col2PercentMix)));
	    int g3=(int)Math.round((g1*col1PercentMix + (g2*col2PercentMix)));
	    int b3=(int)Math.round((b1*col1PercentMix + (b2*col2PercentMix)));



	    return Color.rgb(r3, g3, b3);
	} 

	
	public static int interpolateColour(int srcColor,int dstColor,float factor)
	{
		// Equal colours are returned unchanged, which skips the per-channel work.
		if(srcColor!=dstColor)
		{
			int a1 = srcColor >> 24 & 0xFF;
			int a2 = dstColor >> 24 & 0xFF;
			// Alpha is interpolated as well: factor 0 yields srcColor's channel and 1 yields
			// dstColor's, so 0 to 255 at 0.5 rounds 127.5 to 128.
			int aFinal = Math.round(a1+(a2-a1)*factor);
			

			int r1 = srcColor >> 16 & 0xFF;
			int r2 = dstColor >> 16 & 0xFF;
			int rFinal = Math.round(r1+(r2-r1)*factor);

			int g1 = srcColor >> 8 & 0xFF;
			int g2 = dstColor >> 8 & 0xFF;
			int gFinal = Math.round(g1+(g2-g1)*factor);

			int b1 = srcColor & 0xFF;
			int b2 = dstColor & 0xFF;
			int bFinal = Math.round(b1+(b2-b1)*factor);

			int finalColour = (aFinal <<24)|(rFinal << 16)|(gFinal<<8)|bFinal;

			return (finalColour);
		}
		else
			return (srcColor);
	}
}
