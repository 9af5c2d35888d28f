/*
 * Boolean switches that gate whole areas of start-up and display, such as wallpapers, widgets, app
 * widgets, services, the model and the UI layers. Each is a compile-time constant, so changing one
 * means recompiling the code that reads it.
 */
package com.garvivex.android.chameleon;

//these can be disabled for debugging
public class MemoryAudit{
	public static final boolean DISPLAY_WALLPAPERS=true;
	public static final boolean DISPLAY_DASHBOARD_WALLPAPER=true;
	public static final boolean DISPLAY_WIDGETS=true;
	public static final boolean DISPLAY_APPWIDGETS=true;
	public static final boolean DISPLAY_APPLICATIONS=true;
	public static final boolean INIT_SERVICES=true;
	public static final boolean RUN_PERIPHERAL_SERVICES=true;
	public static final boolean INIT_MODEL=true;
	public static final boolean APPLY_UI=true;
	public static final boolean APPLY_APP_LAUNCHER =true;

	public static final boolean APPLY_UNDERLAY_DRAWER=true;
	public static final boolean APPLY_EDIT_HEADER=true;


}
