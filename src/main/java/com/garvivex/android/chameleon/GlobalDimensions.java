/*
 * Holds layout sizes in pairs: a density-independent value and its pixel equivalent, converted
 * through ChameleonActivity.convertFromDipToPixels. The pixel fields are not compile-time
 * constants. They are computed once, when the class is first initialized, and keep whatever the
 * converter returned at that moment.
 */
package com.garvivex.android.chameleon;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

/**
 * Global dimensions set when Chameleon is started
 */

public class GlobalDimensions {

	public static final int COLUMNS = 5;
	public static final int ROWS = 3;
	public static final int WIDGET_TOP_BAR_HEIGHT_DIP=4;
	/**
	 * Reading a pixel field triggers class initialization, but reading a plain int constant such
	 * as COLUMNS does not, because Java copies constant values into the code that uses them. So
	 * the first pixel field read decides when the conversions run and which results are stored.
	 */
	public static final int WIDGET_TOP_BAR_HEIGHT= ChameleonActivity.convertFromDipToPixels(WIDGET_TOP_BAR_HEIGHT_DIP);
	public static final int RADIAL_DIAL_RADIUS_DIP = 273;
	public static final int RADIAL_DIAL_RADIUS = ChameleonActivity.convertFromDipToPixels(RADIAL_DIAL_RADIUS_DIP);
	public static final int RADIAL_DIAL_INNER_RADIUS_DIP = 236;
	public static final int RADIAL_DIAL_INNER_RADIUS = ChameleonActivity.convertFromDipToPixels(RADIAL_DIAL_INNER_RADIUS_DIP);
	public static final float DEFAULT_STROKE_WIDTH_DIP = 6.0f;
	public static final float DEFAULT_STROKE_WIDTH = ChameleonActivity.convertFromDipToPixels(DEFAULT_STROKE_WIDTH_DIP);
	public static final int LOADING_CUTOUT_RADIUS_DIP = 260;
	public static final int LOADING_CUTOUT_RADIUS = ChameleonActivity.convertFromDipToPixels(LOADING_CUTOUT_RADIUS_DIP);
	public static final int LOADING_CUTOUT_STROKE_WIDTH_DIP = 40;
	public static final int LOADING_CUTOUT_STROKE_WIDTH = ChameleonActivity.convertFromDipToPixels(LOADING_CUTOUT_STROKE_WIDTH_DIP);
	public static final int FADING_EDGE_LENGTH_DIP = 20;
	public static final int FADING_EDGE_LENGTH = ChameleonActivity.convertFromDipToPixels(FADING_EDGE_LENGTH_DIP);

}
