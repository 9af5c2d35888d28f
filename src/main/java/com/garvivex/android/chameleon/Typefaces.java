/*
 * Loads fonts bundled in the app's assets. The constants are paths relative to a fonts folder, and
 * get turns one of them, or the DEFAULT key, into a Typeface.
 */
package com.garvivex.android.chameleon;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Defining typefaces from the assets directory
 */

public class Typefaces {

	public static final String ROBOTO_LIGHT = "roboto/roboto-light.ttf";
    public static final String ROBOTO_REGULAR = "roboto/roboto-regular.ttf";
    public static final String ROBOTO_THIN = "roboto/roboto-thin.ttf";
    public static final String ROBOTO_BLACK = "roboto/roboto-black.ttf";
    public static final String ROBOTO_BLACKITALIC = "roboto/roboto-blackitalic.ttf";
    public static final String ROBOTO_BOLD = "roboto/roboto-bold.ttf";
    public static final String ROBOTO_BOLDCONDENSEDITALIC= "roboto/roboto-boldcondenseitalic.ttf";
    public static final String ROBOTO_BOLDITALIC= "roboto/roboto-bolditalic.ttf";
    public static final String ROBOTO_CONDENSED= "roboto/roboto-condensed.ttf";
    public static final String ROBOTO_CONDENSEDITALIC= "roboto/roboto-condenseditalic.ttf";
    public static final String ROBOTO_ITALIC= "roboto/roboto-italic.ttf";
    public static final String ROBOTO_MEDIUM= "roboto/roboto-medium.ttf";
    public static final String ROBOTO_MEDIUMITALIC= "roboto/roboto-mediumitalic.ttf";
    public static final String ROBOTO_THINITALIC= "roboto/roboto-thinitalic.ttf";

	public static final String GOTHAM_RND_LIGHT= "gothamrnd/gothamrnd_light.otf";
	public static final String GOTHAM_RND_BOOK= "gothamrnd/gothamrnd_book.otf";
	public static final String GOTHAM_RND_MEDIUM= "gothamrnd/gothamrnd_medium.otf";
	public static final String GOTHAM_RND_BOLD = "gothamrnd/gothamrnd_bold.otf";

	public static final String DEFAULT = "default";

	/**
	 * Creates a new Typeface from the assets on every call, with no caching here. The name must
	 * not be null, because contentEquals is called on it.
	 */
	public static Typeface get(String name, Context context) {
        String u_name = name;
		// DEFAULT is a key, not a path. It is replaced by ROBOTO_MEDIUM, so get(DEFAULT, context)
		// loads fonts/roboto/roboto-medium.ttf.
		if (name.contentEquals(DEFAULT)) {
			u_name = ROBOTO_MEDIUM;
		}
		// The fonts/ prefix is added here, so every constant must stay relative to that folder and
		// must not repeat the prefix.
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + u_name);
	}

}
