package com.garvivex.android.chameleon;

public class UISizes {

	//since sizes in a pixel tend to be imposed by density, this class creates a relatively portable, yet pixel perfect way
	//of talking about sizes.
	
	private float screen_density = 1;
	
	
	public static int convertFromDipToPixels(int dip, float density){
		
		int pixels = Math.round((float) dip * density);
		return pixels;
		
	}
	
	public static int convertFromPixelsToDip(int pixels, float density){
		
		int dip = Math.round((float) pixels / density);
		return dip;
		
	}
	
	
	
	public UISizes(float screen_density){
		this.screen_density = screen_density;
	}
	
}
